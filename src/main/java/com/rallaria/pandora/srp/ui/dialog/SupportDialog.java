package com.rallaria.pandora.srp.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog that a FloatPanel manages through showDialog/dismissDialog.
 */
public class SupportDialog extends Dialog {
    public SupportDialog(Context context) {
        super(context);
    }
}
