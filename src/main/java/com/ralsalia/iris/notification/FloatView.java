/*
 * The floating prompt view used by FloatNotification. Its single button moves through two steps:
 * the first press asks the owner to turn the feature on, and later presses confirm with "got it".
 * A main-looper Handler schedules this view as a Runnable that dismisses the prompt after 10 s
 * unless the timer is restarted. Taps are ignored while the owner marks an animation as running.
 */
package com.ralsalia.iris.notification;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vng.pubgmobile.R;

public class FloatView extends FrameLayout implements View.OnClickListener ,Runnable{
    private TextView tvContent;
    private TextView tvBt;
    private INotifyUser mINotifyUser ;
    /**
     * True until the first button press has been handled. It selects between opening and
     * confirming.
     */
    private boolean firstStep;
    private Handler mDissHandle;

    private boolean isEyeConfortModeAnaimating;
    public void setEyeConfortModeAnaimating(boolean eyeConfortModeAnaimating) {
        isEyeConfortModeAnaimating = eyeConfortModeAnaimating;
    }
    public FloatView(Context context,INotifyUser iNotifyUser) {
        super(context);
        mINotifyUser = iNotifyUser;
        firstStep=true;
        initView();
    }

    private void initView() {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.view_float_notification,null);
        addView(inflate);
        tvContent = inflate.findViewById(R.id.tv_content);
        tvBt = inflate.findViewById(R.id.bt_notification);
        tvBt.setOnClickListener(this);
        mDissHandle = new Handler(Looper.getMainLooper());
        // The 10 s auto-dismiss starts as soon as the view is built, before it is attached to a
        // window.
        mDissHandle.postDelayed(this,10000);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onClick(View v) {
        // While the owner's animation runs, taps are dropped entirely and firstStep stays
        // unchanged.
        if (isEyeConfortModeAnaimating){
            return ;
        }
        int id = v.getId();
        switch (id){
            case R.id.bt_notification:{
                if (firstStep){
                    openIris(getContext());
                }else {
                    onGotIt();
                }
                break;
            }
        }
    }

    @Override
    public void run() {
        onDismiss();
    }

    /**
     * Cancels any pending auto-dismiss and schedules a new one, so the prompt stays up 10 s from
     * this call.
     */
    public void updateShowingTime(){
        if (mDissHandle.hasCallbacks(this))
            mDissHandle.removeCallbacks(this);
        mDissHandle.postDelayed(this,10000);
    }

    private void onGotIt(){
        mINotifyUser.onGotIt();

    }

    private void openIris(Context context){
        mINotifyUser.onClickOpen(context);
        firstStep = false;
    }

    public void showGotIt(){
        tvContent.setText(R.string.iris_notifi_user_canturnoff);
        tvBt.setText(R.string.iris_notifi_user_got_it);
    }

    /**
     * Pending dismiss callbacks are removed after notifying the owner, so a manual dismissal is
     * not followed by a second one from the timer.
     */
    private void onDismiss(){
        mINotifyUser.onDismiss();
        if (mDissHandle!=null&mDissHandle.hasCallbacks(this))
            mDissHandle.removeCallbacks(this);

    }
}
