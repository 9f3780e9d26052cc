/*
 * Asks for one runtime permission through a floating panel and reports the outcome to a listener.
 * startActivity builds the panel on the main thread, shows and hides it, and keeps it in a static
 * field. onCreate reports a permission that is already held and finishes. Otherwise onStart, on
 * API 23 and up, asks the game activity with a fresh request code, and below that reports the
 * permission as granted. onRequestPermissionsResult forwards the first result and finishes.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.LinearLayout;

import com.rallaria.pandora.srp.ui.component.FloatPanel;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class RuntimePermissionDialog extends FloatPanel {
    private static final String TAG = "PSR RuntimePermissionDialog";
    public static RuntimePermissionDialog mPermissionDialog = null;
    private Context mContext;
    private PermissionUtil.OnCheckPermissionListener mPermissionListener;
    private String mPermission;
    /**
     * Static counter raised before each request, so successive requests use codes 2, 3 and so on
     * across instances.
     */
    private static int mRetCode = 1;

    public RuntimePermissionDialog(Context context, PermissionUtil.OnCheckPermissionListener listener,
            String permission) {
        super(context);
        mContext = context;
        mPermissionListener = listener;
        mPermission = permission;
    }

    /**
     * The newest dialog replaces any earlier one held in mPermissionDialog.
     */
    public static void startActivity(final Context context, final PermissionUtil.OnCheckPermissionListener listener,
            final String permission) {
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                mPermissionDialog = new RuntimePermissionDialog(context, listener, permission);
                mPermissionDialog.show();
                mPermissionDialog.hide();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        if (PermissionUtil.hasPermission(mContext, mPermission)) {
            if (mPermissionListener != null) {
                mPermissionListener.onResult(mPermission, true);
            }

            finish();
            return;
        }

        // An empty transparent layout is the content, so the panel has nothing to draw while it
        // waits.
        LinearLayout ll = new LinearLayout(mContext);
        setContentView(ll);
        setBackgroundResource(android.R.color.transparent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.i(TAG, "onDestroy");
    }

    @Override
    protected void onFloatPanelResult(int requestCode, int resultCode, Intent data) {
        super.onFloatPanelResult(requestCode, resultCode, data);

        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.w(TAG, "onRequestPermissionsResult is called");
        if (mPermissionListener != null) {
            // Empty arrays, which Android delivers when a request is interrupted, are reported as
            // a failure under a placeholder name.
            if (permissions.length > 0 && grantResults.length > 0) {
                mPermissionListener.onResult(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
            } else {
                mPermissionListener.onResult("permission not found", false);
            }
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already reported a held permission and finished.
        if (isFinishing()) {
            return;
        }

        String[] permissions = null;

        // Below API 23, permissions are granted at install time, so no request is made and success
        // is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.hasPermission(mContext, mPermission)) {
                permissions = new String[] { mPermission };
                mRetCode = mRetCode + 1;

                SRCommon.getGameActivity().requestPermissions(permissions, mRetCode);
            }
        }

        // Also reached when the permission became held between onCreate and onStart.
        if (permissions == null) {
            if (mPermissionListener != null) {
                mPermissionListener.onResult(mPermission, true);
            }

            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogUtil.i(TAG, "onStop");
    }
}
