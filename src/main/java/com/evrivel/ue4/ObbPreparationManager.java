/*
 * Gets a game's OBB expansion files ready and reports the outcome through an
 * ObbPreparationCallback. prepareObbFiles stores the callback and activity. It sends devices below
 * API 36 straight to the Google Play download path, reports ready when the files are already
 * delivered, and otherwise tries a TouchShare download on a background thread. The TouchShare
 * result is handed back to the UI thread: success clears the download notification and reports
 * ready, and failure falls back to the Google path. One shared instance holds the callback, the
 * activity and an in-progress flag, and reset clears all three.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.gamespace.ts.TSErrorCode;
import com.gamespace.ts.TSFileType;
import com.vng.pubgmobile.DownloaderActivity;

import touchshare.TouchShareCallback;
import touchshare.TouchShareManager;

public class ObbPreparationManager
{
    private static final String TAG = "ObbPreparationManager";
    private static ObbPreparationManager sInstance;
    Context mContext;
    ObbPreparationCallback mCallback;
    private Activity mActivity;
    boolean mIsTouchShareObbDownloading = false;

    private ObbPreparationManager(Context context)
    {
        mContext = context;
    }

    /**
     * Keeps the application context rather than the one passed in, so the singleton does not hold
     * an Activity; later calls ignore their context argument.
     */
    public static synchronized ObbPreparationManager getInstance(Context context)
    {
        if(sInstance == null)
            sInstance = new ObbPreparationManager(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Log output goes only to the callback, so nothing is logged before prepareObbFiles sets one
     * or after reset clears it.
     */
    final void logDebug(String message)
    {
        if(mCallback != null)
            mCallback.onLogDebug(message);
    }

    final void clearObbNotification()
    {
        // Any exception here is printed and swallowed, so a failure to cancel does not stop the
        // onObbReady call that follows.
        try {
            DownloaderActivity.cancelDownload();
            NotificationManager notificationManager = (NotificationManager)mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public interface ObbPreparationCallback
    {
        void onObbReady();
        void onStartGoogleDownload();
        void onLogDebug(String message);
    }

    public void prepareObbFiles(Activity activity, ObbPreparationCallback callback)
    {
        mCallback = callback;
        mActivity = activity;

        if (Build.VERSION.SDK_INT < 36)
        {
            logDebug("Android version too low (API " + Build.VERSION.SDK_INT + "), requires Android 16 (API 36)+");
            startGoogleDownload(activity);
            return;
        }

        // hasAllObbFiles relies on mActivity, which is set just above; without it, the check
        // returns false.
        if (hasAllObbFiles())
        {
            logDebug("OBB files already exist");
            if(mCallback != null)
                mCallback.onObbReady();
            return;
        }

        tryTouchShareObbFirst(activity);
    }
    
    private void tryTouchShareObbFirst(final Activity activity)
    {
        logDebug("Checking TouchShare OBB availability");
        
        // The flag is set below and cleared only by reset, so after one attempt, whether it
        // succeeded or failed, later calls log and return until reset runs.
        if (mIsTouchShareObbDownloading) {
            logDebug("TouchShare OBB download already in progress");
            return;
        }
        
        mIsTouchShareObbDownloading = true;
        logDebug("TouchShare data found, attempting OBB download");
        
        Thread t = new Thread(new Runnable() {
            public void run() {
                TouchShareManager.getInstance(mContext).downloadFiles(activity, TSFileType.OBB, new TouchShareCallback() {
                    @Override
                    public void onLog(String message) {
                        logDebug("TouchShare: " + message);
                    }

                    @Override
                    public void onProgress(long total, long current, String fileName) {
                        logDebug("TouchShare progress: " + current + "/" + total + " bytes, file: " + fileName);
                    }

                    @Override
                    public void onResult(TSErrorCode code, int fileCount, int errorCount) {
                        logDebug("TouchShare OBB download result: " + code.toString() + ", copied: " + fileCount + ", failed: " + errorCount);

                        // The outcome is posted to the activity's UI thread, so the callback and
                        // the fallback run there whichever thread delivered onResult.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (code == TSErrorCode.OK) {
                                    logDebug("TouchShare OBB download successful");
                                    clearObbNotification();
                                     if (mCallback != null) {
                                        mCallback.onObbReady();
                                    }
                                } else {
                                    logDebug("TouchShare OBB download failed, fallback to Google");
                                    startGoogleDownload(activity);
                                }
                            }
                        });
                    }
                });
            }
        });
        t.start();
    }

     /**
      * Starts no download itself; it only logs and asks the callback to begin one.
      */
     public void startGoogleDownload(Activity activity)
     {
         logDebug("Starting Google Play OBB download activity");
         if(mCallback != null)
             mCallback.onStartGoogleDownload();
     }

     /**
      * If a TouchShare thread is still running, its result afterwards reaches no callback.
      */
     public void reset()
     {
         mIsTouchShareObbDownloading = false;
         mCallback = null;
         mActivity = null;
     }

    public boolean isTouchShareDownloading() {
        return mIsTouchShareObbDownloading;
    }

    /**
     * Returns false, without checking the files, when no activity has been set.
     */
    public boolean hasAllObbFiles()
    {
        if (mActivity == null)
            return false;
        return DownloadShim.expansionFilesDelivered(mActivity);
    }
}
