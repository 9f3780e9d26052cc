/*
 * Reads the OAID from the Meizu com.meizu.flyme.openidsdk content provider with one query on the
 * calling thread and reports the result to the getter. A missing cursor is reported as vendor not
 * supported. An empty cursor or an empty value is reported as a null OAID. Exceptions are reported
 * as a get exception. The cursor is closed in a finally block.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

public class MeizuOaidGetter extends BaseDeviceIdGetter {
    public MeizuOaidGetter(Context context, IDeviceIDGetter iDeviceIDGetter) {
        super(context, iDeviceIDGetter);
    }

    /**
     * Feeds only the debug log. The query below runs whether or not the provider resolves.
     */
    private boolean isProviderPresent() {
        try {
            return this.context.getPackageManager().resolveContentProvider("com.meizu.flyme.openidsdk", 0) != null;
        } catch (Exception unused) {
            return false;
        }
    }

    public void requestDeviceId() {
        Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
        Cursor cursor = null;
        try {
            try {
                LogUtil.debug("the device support to get id: " + isProviderPresent());
                // Selection is null and "oaid" is passed in the selection-arguments slot.
                cursor = this.context.getContentResolver().query(uri, null, null, new String[]{"oaid"}, null);
                if (cursor == null) {
                    this.getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
                } else {
                    if (!cursor.moveToFirst()) {
                        this.getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
                    } else {
                        String oaid = cursor.getString(cursor.getColumnIndex("value"));
                        if (TextUtils.isEmpty(oaid)) {
                            this.getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
                        } else {
                            // Success is reported before the code and expired columns are read.
                            // Those two values only go to the debug log.
                            this.getter.onComplete(DeviceIDResult.SUCCESS, oaid);
                            int code = cursor.getInt(cursor.getColumnIndex("code"));
                            long expired = cursor.getLong(cursor.getColumnIndex("expired"));
                            LogUtil.debug("get device info code: %d, expired: %d", code, expired);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error("get device id exception.", e);
                this.getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
            }
        } finally {
            // Closed on every path, including after the catch has reported an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
