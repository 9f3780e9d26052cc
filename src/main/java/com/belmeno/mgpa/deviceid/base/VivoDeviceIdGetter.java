/*
 * Reads the OAID synchronously from a vivo content provider and reports it, or a failure code with
 * a null id, to the IDeviceIDGetter. The cursor is closed on every path, including after an
 * exception.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;
import com.belmeno.mgpa.deviceid.utils.OSUtil;

/**
 * vivo 通过读取ContentProvider获取oaid，而不是绑定厂商服务 <br/>
 */
public class VivoDeviceIdGetter extends BaseDeviceIdGetter {

    public VivoDeviceIdGetter(Context mContext, IDeviceIDGetter getter) {
        super(mContext, getter);
    }

    /**
     * True only on API 28 or higher when the system property is set to "1".
     */
    private boolean isVivoIdSupported() {
        if (Build.VERSION.SDK_INT < 28) {
            return false;
        }
        String v = OSUtil.getSysProperty("persist.sys.identifierid.supported", "");
        return !TextUtils.isEmpty(v) && v.equals("1");
    }

    public void fetchOaid() {
        // 查询接口的返回Cursor对象
        Cursor cursor = null;
        try {
            // The support check is only logged; the query below runs whatever it returns.
            LogUtil.debug("the device support to get id: " + isVivoIdSupported());
            // vivo的oaid读取方式
            Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
            cursor = context.getContentResolver().query(
                    uri, null, null, null, null);
            // A null cursor is taken to mean the device has no such provider.
            if (cursor == null) {
                getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
                return;
            }

            // Only the first row is read; a missing row and an empty value both give
            // OAID_GET_NULL.
            if (!cursor.moveToNext()) {
                getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
                return;
            }

            String oaid = cursor.getString(cursor.getColumnIndex("value"));
            if (!TextUtils.isEmpty(oaid)) {
                getter.onComplete(DeviceIDResult.SUCCESS, oaid);
            } else {
                getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
            }
        } catch (Exception e) {
            LogUtil.error("get device id exception.", e);
            getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
        } finally {
            // Cursor不为空，必须关闭
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
