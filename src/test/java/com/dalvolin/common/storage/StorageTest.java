package com.dalvolin.common.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvolin.common.accel.SdkMode;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sdkModeUsesItsOwnDirectory() {
        assertEquals("app_cn.wsds.sdk.game.data", StorageDirectory.resolveDirectory(app, SdkMode.Mode.ROM).getName());
        assertEquals(app.getFilesDir(), StorageDirectory.resolveDirectory(app, null));
        assertEquals(new File(app.getFilesDir(), "a.bin"), StorageDirectory.getFile("a.bin"));
    }

    @Test
    public void aChildIsWrittenAndReadBackWithinTheLimit() throws Exception {
        StorageFile file = StorageFiles.fromFile(new File(app.getFilesDir(), "accel")).child("servers.json");
        OutputStream out = file.openOutput();
        out.write("[1,2,3]".getBytes());
        out.close();

        assertTrue(file.exists());
        assertArrayEquals("[1,2,3]".getBytes(), file.readAll());
        assertArrayEquals("[1,2,3]".getBytes(), file.readBytes(7));
        assertNull(file.readBytes(6));
        assertTrue(file.delete());
    }
}
