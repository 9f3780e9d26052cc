/*
 * The contract between a floating prompt and its owner: show the prompt, handle the open press and
 * the "got it" press, and finish with a dismissal.
 */
package com.ralsalia.iris.notification;

import android.content.Context;

public interface INotifyUser {

    //展示提醒弹窗
    void showNotification(Context context);

    //点击了开关
    void onClickOpen(Context context);

    //点击了gotit
    void onGotIt();

    //默认流程走完，dismiss
    void onDismiss();
}
