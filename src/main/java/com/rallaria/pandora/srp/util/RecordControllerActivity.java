package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * The activity layer (ScreenRecordAssistant.enableActivityLayer): recording is started and stopped
 * from this short-lived Activity instead of the caller. Codes: 1 start, 2 start from the expand
 * dialog, 103 stop.
 */
public class RecordControllerActivity extends Activity {
    private static final String TAG = "PSR RecordControllerActivity";
    private static final String EXTRA_CODE = "com.rallaria.pandora.srp.util.RecordControllerActivity.EXTRA_CODE";

    public static void recordHandler(int code, Context context) {
        Intent intent = new Intent(context, RecordControllerActivity.class);
        intent.putExtra(EXTRA_CODE, code);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int code = getIntent().getIntExtra(EXTRA_CODE, 0);
        LogUtil.i(TAG, "recordHandler code: " + code);
        IRecorderProtocol recorder = ScreenRecordAssistant.mScreenRecordMgr;
        if (recorder != null) {
            if (code == 1 || code == 2) {
                recorder.prepareRecordEnv(code);
            } else if (code == 103) {
                recorder.stopRecord(RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT);
            }
        }
        finish();
    }
}
