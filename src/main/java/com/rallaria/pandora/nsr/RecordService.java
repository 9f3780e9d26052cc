package com.rallaria.pandora.nsr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.media.record.MediaEncoder;
import com.rallaria.pandora.srp.media.record.MediaMuxerWrapper;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.Timer;

/**
 * One recording session of the Java recorder: a muxer with its encoders. The MediaProjection
 * session is a bound Service; the texture and surface sessions are plain objects. Results go to
 * the listener and, by code, to the "RecordStatus" observers: (1,1002) started, (1,1003) start
 * failed, (2,1000,{"type":..,"dest":..}) saved, (2,1001) nothing kept (too short or unwritten).
 */
public abstract class RecordService extends Service {
    private static final String TAG = "PSR RecordService";
    private static final String CHANNEL_ID = "psr_screen_record";
    private static final int NOTIFICATION_ID = 0x505352;

    protected static final Object sSync = new Object();
    protected static OnRecordListener mSRListener;
    /** Why the last recording was stopped (14 default, 15 Activity stopped). */
    public static int stopReason = RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT;

    protected MediaMuxerWrapper mMuxer;
    protected MediaEncoder mMediaEncoder;
    protected int mType = -1;
    protected int mDurationS;
    protected Timer mTimer;
    protected boolean mIsMuxerSuccess;
    protected int mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(3000);
    private String mStartFailReason;

    public RecordService() {
    }

    /** A session used in process, without the Service lifecycle. */
    public RecordService(Context context) {
        attachBaseContext(context);
    }

    public static void setRecordListener(final OnRecordListener listener) {
        mSRListener = listener == null ? null : new OnRecordListener() {
            @Override
            public void onRecordResult(int eventType, int resultCode, String returnValue) {
                EventCenter.notify(new EventSource("RecordStatus"), resultCode, Event.EventRank.NORMAL, returnValue);
                listener.onRecordResult(eventType, resultCode, returnValue);
            }
        };
    }

    public class RecordBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    protected void logVideoConfig(int bitRate, int width, int height, String path) {
        LogUtil.i(TAG, "video config: bitrate " + bitRate + ", " + width + "x" + height + ", path " + path);
    }

    /**
     * Puts this service in the foreground as a media projection service, which Android 14 needs
     * before a projection may be taken.
     */
    protected void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen recording",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Screen recording")
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private static void report(int eventID, int code, String info) {
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, code, info);
        }
    }

    /**
     * A start that fails after it began stops the session once the start in progress is done; the
     * muxer's stop then answers (1,1003), so the next start finds everything released.
     */
    private void stopOnStartFail(final String reason) {
        SRCommon.mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sSync) {
                    if (mIsMuxerSuccess && mMuxer != null) {
                        mStartFailReason = reason;
                        stopRecord();
                    }
                }
            }
        });
    }

    protected final MediaMuxerWrapper.MediaMuxerListener mMediaMuxerListener = new MediaMuxerWrapper.MediaMuxerListener() {
        @Override
        public void onMuxerStopped(String path, boolean written) {
            if (!mIsMuxerSuccess) {
                // the start already failed and was reported
                return;
            }
            mIsMuxerSuccess = false;
            if (mStartFailReason != null) {
                new File(path).delete();
                report(OnRecordListener.EVENT_ID_START_RECORD, 1003, mStartFailReason);
                mStartFailReason = null;
                return;
            }
            boolean longEnough = mDurationS * 1000L >= mDefaultMinDurationMS;
            LogUtil.i(TAG, "record stopped, reason " + stopReason + ", " + mDurationS + "s, written " + written);
            if (written && longEnough) {
                String result = path;
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", mType);
                    json.put("dest", path);
                    result = json.toString();
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
                report(OnRecordListener.EVENT_ID_END_RECORD, 1000, result);
            } else {
                new File(path).delete();
                report(OnRecordListener.EVENT_ID_END_RECORD, 1001, written ? "record too short" : "no video written");
            }
        }
    };

    protected final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onStartSuccess() {
            report(OnRecordListener.EVENT_ID_START_RECORD, 1002, "");
        }

        @Override
        public void onOffScreenSurfaceFail() {
            stopOnStartFail("create offscreen surface fail");
        }

        @Override
        public void onCreateWindowSurfaceFail() {
            stopOnStartFail("create window surface fail");
        }

        @Override
        public void onCreateVulkanDisplayFail() {
            stopOnStartFail("create vulkan display fail");
        }

        @Override
        public void onCreateVirtualDisplayFail() {
            stopOnStartFail("create virtual display fail");
        }

        @Override
        public void onGetGameEGLSurfaceFail() {
            stopOnStartFail("get game egl surface fail");
        }

        @Override
        public void onGetDefaultDisplayFail() {
            stopOnStartFail("get default display fail");
        }

        @Override
        public void onInitializeDisplayFail() {
            stopOnStartFail("initialize display fail");
        }

        @Override
        public void onCreateContextFail() {
            stopOnStartFail("create context fail");
        }

        @Override
        public void onAudioRecordFail() {
            // the video goes on without sound
            LogUtil.w(TAG, "audio record fail, recording video only");
        }
    };

    public abstract void pauseRecord();

    public abstract void resumeRecord();

    public abstract void startRecord(Intent intent);

    public abstract void stopRecord();

    public abstract void onPostRender();

    public abstract void clearAllOnPostRender();

    public abstract void setCaptureTexture(long textureId, int width, int height);
}
