// Stand-in for the host game's expansion-file downloader activity (part of the game, not here).
// The game's Google Play download is not run here, so there is never a download to cancel.
package com.vng.pubgmobile;

import android.app.Activity;

public class DownloaderActivity extends Activity {
    public static void cancelDownload() {
    }
}
