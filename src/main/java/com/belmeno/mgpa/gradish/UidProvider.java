/*
 * Supplies two ids from native code, a uid and an xid, each expected to be 66 characters: a
 * two-character header followed by a 64-character body. The loaders cache each non-null native
 * result under the class lock. The getters first check that the native library loads and an app
 * context exists; the prefixed and body-saving getters also require their report switch. They then
 * validate the length, return the full id or its body, and save the body in shared preferences.
 * Failures come back as short negative codes rather than exceptions.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

/**
 * Provide unique id service.
 */
public abstract class UidProvider {

    private static String uidCache = null;
    private static String xidCache = null;


    /**
     * A null native result is not cached, so the next call asks native code again. A value of the
     * wrong length is cached and rejected by each caller's length check.
     */
    private static synchronized String loadUid(Context context) {
        if (uidCache == null) {
            uidCache = MGPANative.yje(context);
        }
        return uidCache;
    }

    private static synchronized String loadXid(Context context) {
        if (xidCache == null) {
            xidCache = MGPANative.zkf(context);
        }
        return xidCache;
    }

    /**
     * Get unique id with prefix
     *
     * @return the full 66-character unique id, including its two-character header; the id without header is saved as "UID"
     */
    public static String getUidWithPrefix() {
        // Codes: -9 means the library did not load, -10 no app context, -13 the uid report switch
        // is off, -11 no uid, -12 the uid is not 66 characters.
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }

        Context context = AppUtil.getAppContext();
        if (context == null) {
            return "-10";
        }

        if (!isUniqueIdOpen()) {
            return "-13";
        }

        String uid = loadUid(context);
        if (uid == null) {
            return "-11";
        } else if (uid.length() != 66) {
            LogUtil.error("UID length is not right, ple check! errorid: " + uid);
            return "-12";
        } else {
            // Saves the 64-character body, not the full id, so "UID" holds the same value getUid
            // returns.
            SharedPrefUtil.put("UID", uid.substring(2));
            return uid;
        }
    }

    /**
     * Get unique id without its two-character header and save it as "UID".
     *
     * @return the unique id from index 2 to the end
     */
    public static String getUid() {

        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }

        Context context = AppUtil.getAppContext();
        if (context == null) {
            return "-10";
        }

        if (!isUniqueIdOpen()) {
            return "-13";
        }

        String uid = loadUid(context);
        if (uid == null) {
            return "-11";
        } else if (uid.length() != 66) {
            LogUtil.error("UID length is not right, ple check! errorid: " + uid);
            return "-12";
        } else {
            String result = uid.substring(2);
            SharedPrefUtil.put("UID", result);
            return result;
        }
    }

    /**
     * The interface for debugId report, debugId is differnet from unionid/uniqueid.
     */
    public static synchronized String getDebugId() {

        // Needs no app context; unlike the uid and xid, the debug id is read from native code on
        // each call and is not length-checked.
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }

        if (!isDebugIdOpen()) {
            return "-13";
        }

        String debugId = MGPANative.dbg();
        if (debugId == null) {
            return "-11";
        } else {
            return debugId;
        }
    }

    /**
     * @return area code of the unique id, the first character of the full id
     */
    public static String getUidRegion() {

        if (AppUtil.getAppContext() == null) {
            return "-2";
        }

        String uid = getUidWithPrefix();
        // Every error code from getUidWithPrefix is at most three characters, so a length of 66
        // means a real id; any error becomes -1.
        if (uid.length() == 66) {
            return uid.substring(0, 1);
        }
        return "-1";
    }

    /**
     * @return version id of the unique id, the second character of the full id
     */
    public static String getUidVersion() {

        if (AppUtil.getAppContext() == null) {
            return "-2";
        }

        String uid = getUidWithPrefix();
        if (uid.length() == 66) {
            // As in getUidRegion, an error code fails the length check and becomes -1; otherwise
            // the character at index 1 is returned.
            return uid.substring(1, 2);
        }
        return "-1";
    }


    /**
     * @return two-character header of the full xid, region code (first character) and version id (second character)
     */
    public static String getUidHeader() {
        Context context = AppUtil.getAppContext();
        if (context == null) {
            return "-2";
        }

        // The header comes from the xid, so this depends on the safe unique id switch, not the uid
        // switch.
        String uid = getXidWithPrefix();
        if (uid.length() == 66) {
            return uid.substring(0, 2);
        }
        return "-1";
    }

    /**
     * Return unique id body without its two-character header
     */
    public static String getUidBody() {

        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }

        Context context = AppUtil.getAppContext();
        if (context == null) {
            return "-10";
        }

        // Unlike getUid, this checks no report switch and saves nothing to shared preferences.
        String uid = loadUid(context);
        if (uid == null) {
            return "-11";
        } else if (uid.length() != 66) {
            return "-12";
        }
        return uid.substring(2);
    }

    /**
     * Return xid body without its two-character header
     */
    public static String getXidBody() {

        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }

        Context context = AppUtil.getAppContext();
        if (context == null) {
            return "-10";
        }

        // Like getUidBody, this checks no report switch and saves nothing, unlike getXid.
        String xid = loadXid(context);
        if (xid == null) {
            return "-11";
        } else if (xid.length() != 66) {
            return "-12";
        }
        return xid.substring(2);
    }

    private static boolean isDebugIdOpen() {
        return DataRecorder.isDebugIdReportOpen();
    }

    /**
     * Gates getXidWithPrefix and getXid, and through the former getUidHeader.
     */
    private static boolean isSafeUniqueIdOpen() {
        return DataRecorder.isSafeUniqueIdReportOpen();
    }

    private static boolean isUniqueIdOpen() {
        return DataRecorder.isUniqueIdReportOpen();
    }

    public static String getXidWithPrefix() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }

        Context context = AppUtil.getAppContext();
        if (context == null) {
            return "-10";
        }

        if (!isSafeUniqueIdOpen()) {
            return "-13";
        }

        String uid = loadXid(context);
        if (uid == null) {
            return "-11";
        } else if (uid.length() != 66) {
            return "-12";
        } else {
            // Stored under "XID", separate from the uid's "UID" entry; getXid below saves the same
            // body.
            SharedPrefUtil.put("XID", uid.substring(2));
            return uid;
        }
    }

    public static String getXid() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }

        Context context = AppUtil.getAppContext();
        if (context == null) {
            return "-10";
        }

        if (!isSafeUniqueIdOpen()) {
            return "-13";
        }

        String uid = loadXid(context);
        if (uid == null) {
            return "-11";
        } else if (uid.length() != 66) {
            return "-12";
        } else {
            String result = uid.substring(2);
            SharedPrefUtil.put("XID", result);
            return result;
        }
    }
}
