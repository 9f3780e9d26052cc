/*
 * A setup-wizard screen for display enhancement. It places DisplayEnhancemntSetupFragment in the
 * fl_screen_color container and wires a Next text view. Tapping Next asks the setup wizard library
 * for the intent of the following wizard step, reporting RESULT_OK, and starts it.
 */
package com.ralsalia.iris.multimediaenhancement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.setupwizardlib.util.WizardManagerHelper;
import com.ralsalia.iris.BaseCMDsetupActivity;
import com.vng.pubgmobile.R;

public class DisplayEnhancemntSetupActivity extends BaseCMDsetupActivity implements View.OnClickListener {
    private TextView mTxtNext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispalyenhancement_suw);
        initView();
    }

    private void initView() {
        getFragmentManager().beginTransaction()
                .add(R.id.fl_screen_color, new DisplayEnhancemntSetupFragment())
                .commit();

        mTxtNext = findViewById(R.id.txt_next);
        mTxtNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.txt_next:
                returnToGoogleSetupWizard(this);
                break;
            default:
                break;
        }

    }

    public static void returnToGoogleSetupWizard(Activity activity) {
        try {
            // getNextIntent builds the next wizard step from the intent this activity was started
            // with. Any exception is only logged, so the user stays on this screen.
            Intent results = WizardManagerHelper.getNextIntent(activity.getIntent(), Activity.RESULT_OK);
            activity.startActivityForResult(results, 1000);
        } catch (Exception e) {
            Log.e("DisplayEnhancemntSetupA", "Exception when returnToGoogleSetupWizard");
        }
    }

}
