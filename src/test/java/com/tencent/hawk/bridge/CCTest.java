package com.tencent.hawk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CCTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void armDevice() {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
    }

    private void ccFile(String json) throws Exception {
        try (FileOutputStream out = app.openFileOutput(Constant.APM_STANDALONE_CC_HTTP, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private boolean enabled() {
        return CC.checkHawkEnabled(app, "appid", "1.0", "channel");
    }

    @Test
    public void withoutCloudControlApmIsOn() {
        assertTrue(enabled());
        assertEquals(-1, app.getSharedPreferences(Constant.APM_CFG_NAME, 0).getInt(Constant.APM_QCC_GRAY_KEY, -1));
    }

    @Test
    public void theCloudControlFileSwitchesApmAndKeepsTheGrayLevel() throws Exception {
        ccFile("{\"code\":0,\"strategyMap\":{\"APM_MODULE\":\"1\",\"APM_QCC\":\"3\"}}");
        assertTrue(enabled());
        assertEquals(3, app.getSharedPreferences(Constant.APM_CFG_NAME, 0).getInt(Constant.APM_QCC_GRAY_KEY, -1));

        ccFile("{\"strategyMap\":{\"APM_MODULE\":\"0\"}}");
        assertFalse(enabled());
    }

    @Test
    public void x86DevicesNeedTheirOwnSwitch() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64"});
        assertFalse(enabled());
        ccFile("{\"strategyMap\":{\"APM_ENABLE_X86\":\"1\"}}");
        assertTrue(enabled());
    }
}
