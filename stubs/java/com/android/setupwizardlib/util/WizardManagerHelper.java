// Stand-in for the AOSP setup-wizard library's WizardManagerHelper (a platform prebuilt that no
// registry serves): the intent that moves the setup wizard to its next step.
package com.android.setupwizardlib.util;

import android.content.Intent;

public class WizardManagerHelper {

    public static Intent getNextIntent(Intent originalIntent, int resultCode) {
        Intent intent = new Intent("com.android.wizard.NEXT");
        if (originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.android.setupwizard.ResultCode", resultCode);
        return intent;
    }
}
