/*
 * Decides at startup whether the monitoring module may run, by loading cloud-control switches and
 * then reading them back. checkHawkEnabled first calls readCCIden. That method opens one JSON file
 * from three possible locations and hands its stream to paresCCJson, which passes each strategyMap
 * entry to CCInfo.e as an integer. Only after that does checkHawkEnabled call CCInfo.d and query
 * flags through CCInfo.c and CCInfo.a. All members are static, so the singleton returned by
 * getInstance holds no state of its own.
 */
package com.tencent.hawk.bridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.JsonReader;

import com.tencent.hawk.cloudctrol.CCInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class CC {
    private static String            sUserId;
    public static boolean            isTApmEnabled = true;

    private static CC                sInstance     = null;

    private CC() {

    }

    /**
     * Returns false for a null context or when the APM_MODULE switch is off. Otherwise it also
     * rejects x86 devices unless APM_ENABLE_X86 is set.
     */
    public static boolean checkHawkEnabled(Context context,
                                           String appid,
                                           String version,
                                           String channel) {

        if (context == null) {
            return false;
        }

        // The return value is ignored, so a missing or malformed config file still goes on to the
        // checks below with whatever CCInfo then holds.
        readCCIden(context);

        CCInfo.d();

        // Removes the private file CFG_NAME_JSON on every call. deleteFile only returns false when
        // the file is absent.
        context.deleteFile(Constant.CFG_NAME_JSON);

        boolean hawk = CCInfo.c("APM_MODULE");

        if (!hawk) {
            return false;
        }

        String strAbi = MetaInfo.getAbi();

        if (null != strAbi) {
            // The test is a case-insensitive substring match, so "x86", "X86" and "x86_64" all
            // match. A null ABI skips the check and leaves the module enabled.
            if (strAbi.toLowerCase(Locale.getDefault()).contains("x86")) {
                if (!CCInfo.c("APM_ENABLE_X86")) {
                    return false;
                }
            }
        }

        // Only a value other than 1 is saved, for example 0 is written under qcc_gray in the
        // APMCfg preferences. commit writes synchronously before true is returned. When the value
        // is 1, the stored key is left as it was.
        if (CCInfo.a("APM_QCC") != 1) {
            SharedPreferences prefs = context.getSharedPreferences(Constant.APM_CFG_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Constant.APM_QCC_GRAY_KEY, CCInfo.a("APM_QCC"));
                    editor.commit();
                }
            }
        }

        return true;
    }

    public static CC getInstance() {

        // Created lazily on the first call. The instance has no fields, so it serves only as a
        // handle.
        if (sInstance == null) {
            sInstance = new CC();
        }

        return sInstance;
    }

    public static void initCC(String usrId) {
        // Overwrites any earlier id, so the last call wins.
        sUserId = usrId;
    }

    @TargetApi(11)
    private static boolean paresCCJson(InputStream in) {

        JsonReader info = null;

        try {
            info = new JsonReader(new InputStreamReader(in, "utf-8"));
            // Lenient mode accepts relaxed JSON such as unquoted names or single-quoted strings.
            info.setLenient(true);
        } catch (UnsupportedEncodingException e) {
            HawkLogger.e("utf-8 reader failed " + e.getMessage());
            return false;
        }

        try {
            info.beginObject();

            while (true) {
                if (!info.hasNext()) {
                    info.endObject();
                    break;
                }

                String name = info.nextName();

                // Only strategyMap is read. Every other top-level value, including objects and
                // arrays, is skipped whole.
                if (name.equals("strategyMap")) {
                    info.beginObject();
                    while (true) {
                        if (!info.hasNext()) {
                            info.endObject();
                            break;
                        }

                        String key = info.nextName();
                        // nextString also accepts number tokens, so both {"APM_MODULE": 1} and
                        // {"APM_MODULE": "1"} yield "1". A nested object or array here throws
                        // IllegalStateException, which ends the parse.
                        String value = info.nextString();
                        HawkLogger.d("get last http cc: " + key + " " + value);
                        int intValue = 0;
                        // A value that fails to parse, such as "on" or "1.5", is logged and still
                        // stored as 0.
                        try {
                            intValue = Integer.parseInt(value);
                        } catch (Exception e) {
                            HawkLogger.w("paresCCJson " + e.getMessage());
                        }
                        CCInfo.e(key, intValue, Constant.INT_TYPE);
                    }
                } else {
                    info.skipValue();
                }
            }
        } catch (IOException | IllegalStateException e) {
            HawkLogger.e("standalone http cc, Exception occured: " + e.getMessage());
            // Entries passed to CCInfo.e before the error have already been handed over. CCInfo.b
            // is then called, the same call readCCIden makes before opening any file.
            CCInfo.b();
            return false;
        } finally {
            try {
                // Closing the reader also closes the file stream that readCCIden opened.
                info.close();
            } catch (IOException e) {
            }
        }

        HawkLogger.i("standalone http cc parse finished");

        return true;
    }

    // Looks for a CC file in /data/local/tmp, then external storage, then the app's private files.
    @TargetApi(11)
    public static boolean readCCIden(Context context) {

        // Runs before any source is opened, so it happens even when no file is found.
        CCInfo.b();

        FileInputStream in = null;

        File localFile = new File(Constant.APM_AL_FILE);
        // The tmp file is used only if it exists and opens. A failed open falls through to the
        // later locations.
        boolean debug = localFile.exists();

        if (debug) {
            HawkLogger.e("===========FOUND APM_CC in TMP==========");
            try {
                in = new FileInputStream(Constant.APM_AL_FILE);
            } catch (FileNotFoundException e) {
                HawkLogger.w("Failed to open local CC file ,use local cache");
            }
        }

        if (null != in) {
            HawkLogger.w("find local cc in " + Constant.APM_AL_FILE);
        } else {
            try {
                // Any exception here, including a denied storage permission, is logged and falls
                // through to the private file.
                File sdCard = Environment.getExternalStorageDirectory();
                if (sdCard != null) {
                    localFile = new File(sdCard, Constant.CC_STANDALONE_TEST_LOCAL);
                    if (localFile.exists()) {
                        in = new FileInputStream(localFile);
                    }
                }
            } catch (Exception e) {
                HawkLogger.e("open local cc file failed2, error: " + e.getMessage());
            }

            if (null != in) {
                HawkLogger.w("find local cc in __apm_cc");
            } else {
                try {
                    in = context.openFileInput(Constant.APM_STANDALONE_CC_HTTP);
                } catch (FileNotFoundException e) {
                    HawkLogger.i("CC file not found, use local cache");
                    // A missing private file is not treated as an error: true is returned without
                    // parsing anything.
                    return true;
                }
            }
        }

        if (null == in) {
            return false;
        }

        // The sources are never merged; the first one that opens is the only one parsed. True is
        // returned only after a full parse.
        if (!paresCCJson(in)) {
            HawkLogger.e("failed to parse standalone http cc json");
            return false;
        }

        return true;
    }
}
