/*
 * Bound service that exposes an INEXTVISIONController so clients can switch multimedia enhancement
 * and learn whether it can be used. The inner controller uses the outer service's cmdUtil and
 * night-mode check to report a block state: 0 when usable, 1 when blocked by night mode, 2 when
 * blocked by reading mode. Enable-state changes reach registered remote callbacks from two
 * sources: the night-display setting observer and reading-mode changes from the command listener.
 * Writes to multimedia_enhancement are broadcast separately as status changes. onCreate sets
 * cmdUtil, which the controller methods use. onDestroy removes the preference listener, the
 * command listener and the observer.
 */
package com.ralsalia.iris;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;
import com.ralsalia.iris.util.IrisCmdListener;

import java.util.Locale;

public class NxtvisionControlService extends Service implements IrisCmdListener {

    private CmdInterface cmdUtil;
    private NxtvisionControlImpl mImpl;
    /**
     * Runs on the main looper and reacts only to the night-display setting. The enable state sent
     * is the inverse of night mode, so activating night mode broadcasts false.
     */
    private final ContentObserver mNightModeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            String path = uri == null ? null : uri.getLastPathSegment();
            if (path != null && path.equals(Settings.Secure.NIGHT_DISPLAY_ACTIVATED)){

                if (isNightModeActivated()){
                    if (mImpl != null){
                        mImpl.onEnableStateChange(false);
                    }
                }else {
                    if (mImpl != null){
                        mImpl.onEnableStateChange(true);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        // cmdUtil must be set here before any controller call, because isNxtvisionEnable and
        // controlMultimediaEnhancement use it. The observer watches only the exact setting URI,
        // not its descendants.
        cmdUtil = CmdFactory.getCMDer();
        cmdUtil.addCmdListener(this);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.NIGHT_DISPLAY_ACTIVATED),false,mNightModeObserver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // mImpl holds the controller from the latest bind. Enable-state broadcasts and the cleanup
        // in onDestroy reach only that one.
        mImpl = new NxtvisionControlImpl(getApplicationContext());
        return mImpl;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImpl != null) {
            mImpl.onDestory();
        }
        cmdUtil.removeCmdListener(this);
        getContentResolver().unregisterContentObserver(mNightModeObserver);

    }

    @Override
    public boolean interceptSDRTOHDRCloseCmd() {
        return false;
    }

    @Override
    public void onReadmodeChange(boolean isReadmode) {
        if (mImpl != null){
            // Reading mode on means Nxtvision is unusable, so the flag is inverted before it is
            // broadcast.
            mImpl.onEnableStateChange(!isReadmode);
        }
    }

    private class NxtvisionControlImpl extends INEXTVISIONController.Stub implements SharedPreferences.OnSharedPreferenceChangeListener {

        private Context mContext;

        private SharedPreferences sp;

        /**
         * RemoteCallbackList tracks callbacks by binder and drops those whose client process has
         * died. mLock serialises the broadcasts over it.
         */
        final RemoteCallbackList<INEXTVISIONControllerCallback> mCallbackList = new RemoteCallbackList<>();
        private final Object mLock = new Object();

        public NxtvisionControlImpl(Context context) {
            this.mContext = context;
            this.sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            this.sp.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public int controlMultimediaEnhancement(boolean open) {
            // Night mode is checked before reading mode, so the result is 1 when both are on. A
            // refused call writes nothing.
            Log.d(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "ON controlMultimediaEnhancement open is ? " + open);
            if (isNightModeActivated()){
                return 1;
            }
            if (cmdUtil.isOnReadingmode()){
                return 2;
            }

            // Each key is applied in its own edit, so listeners get three separate change events.
            // Only the multimedia_enhancement write causes a broadcast here.
            sp.edit().putBoolean("multimedia_enhancement", open).apply();
            sp.edit().putBoolean("sdr_to_hdr", open).apply();
            sp.edit().putBoolean("ultra_dimming", open).apply();

            return 0;
        }

        @Override
        public boolean isMultimediaEnhancementOpen() {
            // Reports the stored preference, not the state the commander currently holds.
            boolean ret = IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp);
            Log.d(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "isMultimediaEnhancementOpen return ? " + ret);
            if (App.isDebug) {
                Log.d(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "NOW has callback size = " + mCallbackList.getRegisteredCallbackCount());
            }
            return ret;
        }

        @Override
        public void addNexvisionStatusListener(INEXTVISIONControllerCallback callback) {
            // A null callback is ignored rather than registered.
            if (callback == null) return;
            mCallbackList.register(callback);
            if (App.isDebug) {
                Log.d(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "NOW has callback size = " + mCallbackList.getRegisteredCallbackCount());
            }
        }

        @Override
        public void removeStatusListener(INEXTVISIONControllerCallback callback) {
            if (callback == null) return;
            mCallbackList.unregister(callback);
            Log.d(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "NOW has callback size = " + mCallbackList.getRegisteredCallbackCount());

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Broadcasts share one lock because the callback list allows only one broadcast at a
            // time; a second beginBroadcast before finishBroadcast throws. A failing listener is
            // skipped, so the others still hear of the change.
            synchronized (mLock) {
                /*
                 * Multimedia enhancement
                 */
                if ("multimedia_enhancement".equals(s)) {
                    final boolean multimediaOpen = IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp);

                    int count = mCallbackList.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onMultimediaEnhancementStatusChange(multimediaOpen);
                        }catch (Exception e){
                            Log.e(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "callback remote listener MULTIMEDIA_ENHANCEMENT change error =" + e);
                        }
                    }
                    mCallbackList.finishBroadcast();
                }
            }
        }

        @Override
        public int isNxtvisionEnable() {
            // 0 = enabled, 1 = blocked by night mode, 2 = blocked by reading mode
            int blockState = isNightModeActivated() ? 1 : 0;

            // Reading mode overrides night mode, so the result is 2 when both are on. This is the
            // reverse of the order in controlMultimediaEnhancement.
            if (cmdUtil.isOnReadingmode()){
                blockState = 2;
            }
            Log.d(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "ON isNxtvisionEnable called and  enable is ? " + blockState);

            return blockState;
        }

        @Override
        public boolean noticeUserOnFirstViewFullScreenImage() {
            Log.d(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "noticeUserOnFirstViewFullScreenImage");
            return true;
        }

        /**
         * Uses the same lock and skip-on-error broadcast as the preference handler, so a
         * night-mode change and a preference change can never overlap in a broadcast.
         */
        private void onEnableStateChange(boolean enable){
            synchronized (mLock) {
                int count = mCallbackList.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onNxtvisionEnableStateChange(enable);
                    }catch (Exception e){
                        Log.e(String.format(Locale.ENGLISH, "iris@%s", NxtvisionControlService.class.getSimpleName()), "callback remote listener onNxtvisionEnableStateChange error =" + e);
                    }
                }
                mCallbackList.finishBroadcast();
            }
        }


        /**
         * Called from the service's onDestroy to remove the preference listener registered in the
         * constructor.
         */
        void onDestory() {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private boolean isNightModeActivated() {
        try {
            // Reads the setting for the current user, where 1 means active. An absent setting
            // reads as the default 0, so night mode counts as off.
            return Settings.Secure.getIntForUser(getContentResolver(), Settings.Secure.NIGHT_DISPLAY_ACTIVATED, 0) == 1;
        } catch (Settings.SettingNotFoundException e) {
        }
        return false;
    }


}
