// Stand-in for the TouchShare (gamespace) SDK, which copies game files from a nearby device (a
// vendor SDK and a device, not served here). There is no nearby device: every download reports
// NO_SOURCE with no file copied.
package touchshare;

import android.app.Activity;
import android.content.Context;

import com.gamespace.ts.TSErrorCode;
import com.gamespace.ts.TSFileType;

public class TouchShareManager {
    private static TouchShareManager sInstance;

    public static synchronized TouchShareManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TouchShareManager();
        }
        return sInstance;
    }

    public void downloadFiles(Activity activity, TSFileType type, TouchShareCallback callback) {
        callback.onLog("no nearby device offers " + type);
        callback.onResult(TSErrorCode.NO_SOURCE, 0, 0);
    }
}
