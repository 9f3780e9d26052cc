package com.ralsalia.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.brataza.cad.Application;
import com.vng.pubgmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The program's start on Android older than 12 (the manifest allows API 24). */
@LazyApplication(LazyLoad.ON)
@RunWith(RobolectricTestRunner.class)
public class IrisStartTest {
    // android.os.Build fields that API 24-30 lack (added in API 31).
    private static final List<String> FROM_API_31 = Arrays.asList("SOC_MANUFACTURER", "SOC_MODEL", "MEDIA_PERFORMANCE_CLASS");

    @Test
    public void programAndLauncherStartBelowApi31() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        android.app.Application app = RuntimeEnvironment.getApplication();
        IrisEnhanceActivity launcher = Robolectric.buildActivity(IrisEnhanceActivity.class).setup().get();
        assertEquals(app.getString(R.string.iris_vivid), launcher.findPreference("screen_color").getSummary());
        assertEquals(IrisEnhanceService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Only SDK 35's android.jar is here, where such a read does not fail: look for one in
        // every program class the Application and the launcher reach.
        List<String> reads = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>(Arrays.asList(
                internalName(Application.class), internalName(IrisEnhanceActivity.class)));
        while (!queue.isEmpty()) {
            String name = queue.poll();
            URL url = getClass().getClassLoader().getResource(name + ".class");
            if (!seen.add(name) || url == null || !url.getPath().contains("/target/classes/")) continue;
            try (InputStream in = url.openStream()) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(int version, int access, String n, String sig, String superName, String[] interfaces) {
                        if (superName != null) queue.add(superName);
                        queue.addAll(Arrays.asList(interfaces));
                    }

                    @Override
                    public MethodVisitor visitMethod(int access, String m, String desc, String sig, String[] exceptions) {
                        return new MethodVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitFieldInsn(int opcode, String owner, String field, String d) {
                                if (owner.startsWith("android/os/Build") && FROM_API_31.contains(field)) {
                                    reads.add(name + " reads " + owner + "." + field);
                                }
                                queue.add(owner);
                            }

                            @Override
                            public void visitMethodInsn(int opcode, String owner, String method, String d, boolean itf) {
                                queue.add(owner);
                            }

                            @Override
                            public void visitTypeInsn(int opcode, String type) {
                                queue.add(type);
                            }
                        };
                    }
                }, ClassReader.SKIP_DEBUG);
            }
        }
        assertTrue(seen.contains(internalName(App.class)));
        assertEquals(new ArrayList<String>(), reads);
    }

    private static String internalName(Class<?> cls) {
        return cls.getName().replace('.', '/');
    }
}
