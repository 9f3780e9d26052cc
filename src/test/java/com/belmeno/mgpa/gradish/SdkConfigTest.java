package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
    @Test
    public void theSdkDomainComesFromTheManifest() {
        assertEquals("http://127.0.0.1:18090", SdkConfig.INSTANCE.getConfig());
        assertEquals("http://127.0.0.1:18090", CloudConfigDownloader.getReportContext());
    }

    @Test
    public void theLocalConfigFileGivesDomainAndLogLevelAndExpires() {
        SdkConfig.INSTANCE.getConfig();
        File file = new File(SdkUtil.getCacheDir(), ".tgpaconfig");
        FileUtil.saveFile(file.getPath(), "{\"version\":\"2\",\"app\":{\"domain\":\"http://127.0.0.1:9\",\"logLevel\":3}}");

        assertTrue(LocalConfigManager.INSTANCE.loadLocalFile());
        assertEquals("http://127.0.0.1:9", LocalConfigManager.INSTANCE.getDomain());
        assertTrue(LocalConfigManager.INSTANCE.isLogEnabled());
        assertTrue(LocalConfigManager.INSTANCE.isConfigValid());

        file.setLastModified(System.currentTimeMillis() - 73L * 3600 * 1000);
        assertFalse(LocalConfigManager.INSTANCE.isConfigValid());
    }

    @Test
    public void chineseTextInALocalConfigFileLongerThanOneKilobyteIsReadWhole() {
        SdkConfig.INSTANCE.getConfig();
        File file = new File(SdkUtil.getCacheDir(), ".tgpaconfig");
        String head = "{\"version\":\"2\",\"app\":{\"domain\":\"http://127.0.0.1:9\",\"notice\":\"";
        String notice = "a".repeat(1023 - head.length()) + "资源更新中";
        FileUtil.saveFile(file.getPath(), head + notice + "\"}}");

        assertTrue(LocalConfigManager.INSTANCE.loadLocalFile());
        assertEquals(notice, LocalConfigManager.INSTANCE.getString("app.notice", null));
    }
}
