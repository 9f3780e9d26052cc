// Stand-in for the TouchShare (gamespace) SDK's download callback (a vendor SDK, not served here).
package touchshare;

import com.gamespace.ts.TSErrorCode;

public interface TouchShareCallback {
    void onLog(String message);

    void onProgress(long total, long current, String fileName);

    void onResult(TSErrorCode code, int fileCount, int errorCount);
}
