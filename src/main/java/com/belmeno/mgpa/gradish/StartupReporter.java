/*
 * Reports values read from the installed APK file at most once per successful run, on a single
 * background thread. startReporting installs a logger and queues ReportTask, which calls
 * reportHashes. That method reads tagged values from the APK at sourceDir through ShortcutSupport
 * and stops when one marker value is present or when both hash values are empty. Otherwise
 * sendReport adds device, app and identity fields and sends a beacon event. The static reported
 * flag, set after a run finishes without throwing, stops later calls from reporting again.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DateUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.EngineUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StartupReporter {
    private static final String timestampKey = SdkConstants.NAME +"_TIMZ";
    /**
     * Volatile so that startReporting on any thread sees the value written on the executor thread.
     */
    private static volatile boolean reported = false;

    /**
     * One thread runs queued tasks in order, so a second queued ReportTask sees the flag set by
     * the first if that one finished without throwing.
     */
    private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    static String getTimestampKey() {
        return timestampKey;
    }

    static void reportStoredData() {
        reportHashes();
    }

    public static boolean isReported() {
        return reported;
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void initReporter() {
        // Initializes the reporter with the downloader's report context; sendReport uses this as a
        // fallback.
        Reporter.init(CloudConfigDownloader.getReportContext(), true, "com.tdatamaster.tdm.TDataMaster");
        BeaconReporter.onReporterInit();
    }


    private static void reportHashes() {
        Context context = AppUtil.getAppContext();
        String apkPath = getApkPath(context);
        if (apkPath == null) {
            return ;
        }

        // A non-empty value under this id ends the method before any other value is read.
        final String fyHash = ShortcutSupport.readValue(new File(apkPath), 1903261812);
        if (!TextUtils.isEmpty(fyHash)) {
            //no need to report
            LogUtil.debug("fy no need to report!");
            return;
        }

        String hash = ShortcutSupport.readValue(new File(apkPath), 1868786530);
        String hashB = ShortcutSupport.readValue(new File(apkPath), -2012129793);

        // Both values are sent even if only one exists; String.valueOf turns a null one into the
        // text "null".
        if (TextUtils.isEmpty(hash) && TextUtils.isEmpty(hashB)) {
            LogUtil.debug("no data is found to report!");
            return ;
        }
        HashMap reportParams = new HashMap<>();
        reportParams.put("hash", String.valueOf(hash));
        reportParams.put("hash_b", String.valueOf(hashB));
        sendReport(reportParams);
    }

    /**
     * Checking the flag here avoids queuing work after success; the task checks again because
     * several calls can queue tasks before the first one finishes.
     */
    public static void startReporting() {
        if (isReported()) {
            LogUtil.debug("this startup has already reported data!");
            return ;
        }
        //app not reported, need to upload now
        TimzLogger.setLogger(new Logger2() {
            @Override
            public void debug(String message) {
                LogUtil.d(StartupReporter.getTimestampKey(), message);
            }
        });

        if (reportExecutor != null) {
            reportExecutor.execute(new ReportTask());
        }
    }

    private static void sendReport(HashMap reportParams) {
        // Adds the common fields to the caller's map, replacing any entries with the same keys.
        reportParams.put("event_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
        reportParams.put("report_time", DateUtil.getCurrentTimeStampMillis());
        reportParams.put("version_code", String.valueOf(4204));
        reportParams.put("version_name", "4.2.0.4");
        reportParams.put("vmp_number", BeaconReporter.getVmpNumber());
        reportParams.put("uuid", generateUuid());
        reportParams.put("open_id", SharedPrefUtil.getUserId());
        reportParams.put("uid", String.valueOf(UidProvider.getUidBody()));
        reportParams.put("xid", String.valueOf(UidProvider.getXidBody()));
        reportParams.put("oaid", OaidHelper.getOaid());
        reportParams.put("manufacturer", DeviceUtil.getProductManufacture());
        reportParams.put("model", DeviceUtil.getProductModel());
        reportParams.put("plat_type", "Android");
        reportParams.put("sdk_tag", EngineUtil.getGameEngineType().getSdkTag());
        reportParams.put("install_sign", DataRecorder.getInstallSign());
        reportParams.put("main_version", AppUtil.getAPPVersionName());
        reportParams.put("sub_version", String.valueOf(AppUtil.getAPPVersionCode()));
        reportParams.put("bundle_id", AppUtil.getGamePackageName());
        reportParams.put("os_version", Build.VERSION.RELEASE);

        // Initializes on demand because this path can run before the rest of the SDK has started
        // the reporter.
        if (!Reporter.hadInit()) {
            // sdk不启动，则只能主动进行初始化
            initReporter();
        }
		// If the first send fails, it sends again with third argument 2, waits one second on this
		// background thread, then repeats the first call; the results of these retries are not
		// checked.
		if (!Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, reportParams, 1)) {
			Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, reportParams, 2);
			SystemClock.sleep(1000);
			Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, reportParams, 1);
		}
    }

    /**
     * Returns null when the application info is missing or reading it throws, which makes
     * reportHashes skip the report.
     */
    private static String getApkPath(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo == null) {
                return null;
            }
            return applicationInfo.sourceDir;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    private static class ReportTask implements Runnable {
        @Override
        public void run() {
            if (isReported()) {
                LogUtil.debug("this startup has already reported data!");
                return ;
            }

            try
            {
                reportStoredData();
                // Set whenever reportStoredData returns normally, including its early returns when
                // nothing is found; a thrown error leaves it false, so a later startReporting can
                // try again.
                reported = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
