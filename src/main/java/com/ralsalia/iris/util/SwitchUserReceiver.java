/*
 * On the "com.ralsalia.iris.switch_user" action, starts the enhancement service for the current
 * platform: IrisEnhanceService when App.isQualcom is true, and MiravisionEnhanceService otherwise.
 * Any other action is only logged as an error.
 */
package com.ralsalia.iris.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralsalia.iris.App;
import com.ralsalia.iris.IrisEnhanceService;
import com.ralsalia.iris.MiravisionEnhanceService;

public class SwitchUserReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.ralsalia.iris.switch_user".equals(intent.getAction())) {
            if (!App.isQualcom) {
                Log.d("SwitchUserReceiver", "onReceive: ----------not--qualcom");
                context.startService(new Intent(context, MiravisionEnhanceService.class));
            } else {
                context.startService(new Intent(context, IrisEnhanceService.class));
            }
        } else {
            Log.e("SwitchUserReceiver", "Received unsupported intent");
        }
    }
}
