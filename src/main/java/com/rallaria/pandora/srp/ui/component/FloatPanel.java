/*
 * Shows a content view in a floating window over the current screen, with an activity-like
 * lifecycle. The constructor picks one of two display paths: a window attached through the game
 * activity's WindowManager (or the system one) using mWindowAttributes, or, when
 * isNeedPermissionPhone is set, a MiExToast that carries the view. show, hide and finish run their
 * work on the main thread, which fires onCreate/onStart/onStop/onDestroy and attaches, hides or
 * removes the shared FloatViewContainer. Subclasses must call super in each lifecycle hook or a
 * RuntimeException is thrown. Dialogs are cached per id, and key and touch events arrive through
 * the container listener methods.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rallaria.pandora.srp.ui.dialog.SupportDialog;
import com.rallaria.pandora.srp.util.FloatPanelUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Lifecycle and display flags are plain fields changed by the posted actions on the main thread;
 * only mFinishOnTouchOutside and mCalled are volatile.
 */
public class FloatPanel implements KeyEvent.Callback, FloatViewContainer.FloatContainerListener {

    private static final String TAG = "PSR FloatPanel";

    /**
     * Initial value of mResultCode until setResult is called.
     */
    public static final int RESULT_CANCELED = 0;
    /**
     * Set only after WindowManager.addView succeeds and cleared in finishInner; it decides whether
     * removeViewImmediate and updateViewLayout are attempted.
     */
    protected boolean mAttached;
    private boolean mShowing;
    /**
     * Guards onCreate so it runs once per instance, however often show is called.
     */
    private boolean mCreated;
    private volatile boolean mFinishOnTouchOutside;
    /**
     * Once true, finishInner and finishMiInner return early and showInner does not attach the view
     * again.
     */
    private boolean mFinished;
    /**
     * Used when the player's system UI visibility reads as -1, and by
     * setDefaultSystemUiVisibility.
     */
    private static final int mDefaultSystemUiVisibility = 5894;
    /**
     * Params passed to addView and updateViewLayout on the window path; on the toast path
     * getAttributes returns miToast.params instead.
     */
    private final WindowManager.LayoutParams mWindowAttributes = new WindowManager.LayoutParams();
    /**
     * Oriented screen size computed by setOrientation from mDisplayMetrics; stays 0 if no game
     * activity was available.
     */
    int mScreenWidth;
    int mScreenHeight;
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread whatever thread
     * calls in.
     */
    private Handler mUIHandler;
    private Context mContext;
    FloatViewContainer mViewContainer;
    WindowManager mWindowManager;
    private int mResultCode = RESULT_CANCELED;
    private Intent mResultData;
    private OnKeyListener mOnKeyListener;
    private FloatViewIntent mIntent;
    private DisplayMetrics mDisplayMetrics;
    private LayoutInflater mLayoutInflater;
    /**
     * Created lazily by showDialog and set to null again in onDestroy.
     */
    private SparseArray<ManagedDialog> mManagedDialogs;
    /**
     * Cleared before each lifecycle hook and set by the base hook, so checkSuperMethodCalled can
     * tell whether an override called super.
     */
    private volatile boolean mCalled;

    /**
     * Pairs a cached dialog with the args most recently passed to showDialog for its id.
     */
    private static class ManagedDialog {
        SupportDialog mDialog;
        Bundle mArgs;
    }

    /**
     * Edits whichever params object the active path uses; an already attached window only sees the
     * change when those params are next given to the window manager.
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        if (isNeedPermissionPhone) {
            miToast.setGravity(gravity, xOffset, yOffset);
        } else {
            mWindowAttributes.gravity = gravity;
            mWindowAttributes.x = xOffset;
            mWindowAttributes.y = yOffset;
        }
    }

    /**
     * On the window path copyFrom merges the given fields into the existing params object; on the
     * toast path the reference itself is replaced.
     */
    public void setAttributes(WindowManager.LayoutParams attributes) {
        if (isNeedPermissionPhone) {
            miToast.params = attributes;
        } else {
            mWindowAttributes.copyFrom(attributes);
        }
    }


    public FloatPanel(Context context) {
        init(context);
    }

    /**
     * The cutout mode field exists only from API 28, so older devices return before touching it;
     * it edits the object from getAttributes, so it applies to either path.
     */
    protected void fixAndroidPDisplayCutout(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        WindowManager.LayoutParams lp = getAttributes();
        if (lp != null) {
            lp.layoutInDisplayCutoutMode = 1; // 允许在Notch区显示
        }
    }

    /**
     * Returns the live params object, so callers' changes affect every later addView or
     * updateViewLayout.
     */
    public final WindowManager.LayoutParams getAttributes() {
        if (isNeedPermissionPhone) {
            return miToast.params;
        }else {
            return mWindowAttributes;
        }

    }

    /**
     * 获取一个FloatViewIntent
     *
     * @return A FloatViewIntent
     */
    public FloatViewIntent getIntent() {
        return this.mIntent;
    }

    /**
     * 设置一个FloatViewIntent
     *
     * @param newIntent 新的Intent
     */
    public void setIntent(FloatViewIntent newIntent) {
        this.mIntent = newIntent;
    }

    /**
     * Changes only mWindowAttributes; an attached window picks it up through
     * refreshWindowAttributes.
     */
    protected void focusWindow() {
        mWindowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i(TAG, getClass().getSimpleName() + " focusWindow is called! ");
    }

    protected void unFocusWindow() {
        mWindowAttributes.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i(TAG, getClass().getSimpleName() + " unFocusWindow is called! ");
    }

    public void setOnKeyListener(OnKeyListener l) {
        mOnKeyListener = l;
    }

    protected void setBackground(Drawable background) {
        mViewContainer.setBackgroundDrawable(background);
    }

    protected void setBackgroundResource(int resid) {
        mViewContainer.setBackgroundResource(resid);
    }

    /**
     * Synchronized so code and data change together; this overload also clears any earlier result
     * data.
     */
    public final void setResult(int resultCode) {
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = null;
        }
    }

    public final void setResult(int resultCode, Intent resultData) {
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = resultData;
        }
    }

    /**
     * 是否根据显示决定Hide或Finish逻辑
     */
    public boolean isManualManage() {
        return false;
    }

    /******************************** dialog method begin. ***********************************/

    /**
     * 显示Dialog，该方法对应{@link #dismissDialog} 方法:<br>
     * 在第一次显示该id对应的dialog时，{@link #onCreateDialog(int, android.os.Bundle)}会被调用<br>
     * 相同id的Dialog在界面中只会存在一个实例
     *
     * @param id Dialog id
     */
    public final void showDialog(int id) {
        showDialog(id, null);
    }

    /**
     * @param id Dialog id
     * @return true if the dialog was shown
     */
    public final boolean showDialog(int id, Bundle args) {
        // The first show of an id calls onCreateDialog through createDialog; a null result returns
        // false and caches nothing, so the next call tries again. Later calls reuse the instance:
        // showDialog(3, a) creates and shows, then showDialog(3, b) shows the same dialog with
        // mArgs set to b.
        if (mManagedDialogs == null) {
            mManagedDialogs = new SparseArray<ManagedDialog>();
        }
        ManagedDialog md = mManagedDialogs.get(id);
        if (md == null) {
            md = new ManagedDialog();
            md.mDialog = createDialog(id, null, args);
            if (md.mDialog == null) {
                return false;
            }
            mManagedDialogs.put(id, md);
        }

        md.mArgs = args;
        md.mDialog.show();
        return true;
    }

    /**
     * The state argument is not read; a null from onCreateDialog is passed straight back.
     */
    private SupportDialog createDialog(Integer dialogId, Bundle state, Bundle args) {
        final SupportDialog dialog = onCreateDialog(dialogId, args);
        if (dialog == null) {
            return null;
        }
        return dialog;

    }

    /**
     * 隐藏对应id的Dialog
     *
     * @param id Dialog id
     */
    public final void dismissDialog(int id) {
        // Keeps the cached dialog, so a later showDialog with this id shows the same instance; an
        // unknown id does nothing.
        if (mManagedDialogs == null) {
            return;
        }

        final ManagedDialog md = mManagedDialogs.get(id);
        if (md == null) {
            return;
        }

        md.mDialog.dismiss();
    }

    /**
     * 移除对应id的Dialog，之后如想再使用Dialog则必须{@link #showDialog(int)}
     *
     * @param id Dialog id
     */
    public final void removeDialog(int id) {
        // Dismisses and drops the entry, so the next showDialog for this id calls onCreateDialog
        // again.
        if (mManagedDialogs == null) {
            return;
        }
        final ManagedDialog md = mManagedDialogs.get(id);
        if (md != null) {
            md.mDialog.dismiss();
            mManagedDialogs.remove(id);
        }
    }

    /**
     * 创建指定id的dialog
     *
     * @param id Dialog id
     * @return Your Dialog Instance
     */
    protected SupportDialog onCreateDialog(int id) {
        // Default returns null, which makes showDialog return false.
        return null;
    }

    /**
     * showDialog calls this overload; by default it drops args and delegates to the one-argument
     * version.
     */
    protected SupportDialog onCreateDialog(int id, Bundle args) {
        return onCreateDialog(id);
    }

    /******************************** dialog method end. ***********************************/

    /**
     * 设置当前的布局
     *
     * @param layoutResID 布局资源ID
     */
    public void setContentView(int layoutResID) {
        // The container exists from the constructor on, so this is usable before show;
        // onContentChange runs after the content is in place.
        mViewContainer.setContentView(layoutResID);
        onContentChange();
    }

    protected void onContentChange() {

    }

    /**
     * 设置当前的布局View
     *
     * @param view 布局View
     */
    public void setContentView(View view) {
        mViewContainer.setContentView(view);
        onContentChange();
    }

    /**
     * 设置当前的布局View
     *
     * @param view   布局View
     * @param params ViewGroup.LayoutParams
     */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mViewContainer.setContentView(view, params);
        onContentChange();
    }

    /**
     * 查找对应id的子View
     *
     * @param id 指定ID对应的View
     */
    public View findViewById(int id) {
        return mViewContainer.findViewById(id);
    }

    /**
     * 获取一个Context
     *
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Inflater is built from mContext on first use and cached.
     */
    public LayoutInflater getLayoutInflater() {
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(mContext);
        }
        return mLayoutInflater;
    }

    public View getViewContainer() {
        return mViewContainer;
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    /**
     * Always posts, even on the main thread; delay is in milliseconds and a null runnable is
     * ignored.
     */
    public void runOnUIThread(final Runnable runnable, long delay) {
        if (runnable == null) {
            return;
        }
        mUIHandler.postDelayed(runnable, delay);
    }

    /**
     * Runs inline when already on the main thread, so show or finish called there take effect
     * before returning; other threads post it.
     */
    public void runOnUIThread(final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mUIHandler.post(runnable);
        }
    }

    /**
     * Order matters: the WindowManager is picked first because getRealMetrics reads its display,
     * and setOrientation needs those metrics. With the game activity's WindowManager,
     * mActivityDialogMode is set and isNeedPermissionPhone is never queried, so it stays false and
     * the window path is used.
     */
    private void init(Context context) {
        mContext = context;
        mUIHandler = new Handler(Looper.getMainLooper());
        mViewContainer = new FloatViewContainer(context);
        mViewContainer.setFloatContainerListener(this);
        if (SRCommon.getGameActivity() != null) {
            mWindowManager = SRCommon.getGameActivity().getWindowManager();
        }
        if (mWindowManager == null){
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }else {
            mActivityDialogMode = true;
        }
        mDisplayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(mDisplayMetrics);
        setOrientation(null);
        if(!mActivityDialogMode)
        isNeedPermissionPhone = FloatPanelUtil.isNeedPermissionPhone(context);
        if (isNeedPermissionPhone)
            initMiExToast(context);
        else{
            LogUtil.i(TAG, "initFloatViewContainer is called!");
            initFloatViewContainer(context);
        }
    }

    /**
     * Creates the toast wrapper that showMiExToast later hands the container to.
     */
    private void initMiExToast(Context context) {
        LogUtil.i(TAG, "initMiExToast");
        miToast = new MiExToast(context);
        miToast.setDuration(0);
    }

    /**
     * True when the game activity supplied the WindowManager; chooses the window type and flags
     * below.
     */
    private boolean mActivityDialogMode;
    /**
     * Activity mode uses an application window on the game activity, fullscreen, copying the
     * player's system UI visibility; otherwise a toast-type window laid out in screen. Both cover
     * the full screen with a top-left origin, so x and y are absolute pixel offsets.
     */
    private void initFloatViewContainer(Context context) {
        WindowManager.LayoutParams params = mWindowAttributes;
        params.x = 0;
        params.y = 0;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        if (mActivityDialogMode){
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }else{
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if (mActivityDialogMode){
            int systemUiVisibility = FloatPanelUtil.getUnityPlayerSystemUiVisibility();
            LogUtil.i(TAG, "systemUiVisibility:"+systemUiVisibility);
            if (systemUiVisibility == -1){
                systemUiVisibility = mDefaultSystemUiVisibility;
                LogUtil.i(TAG, "systemUiVisibility original:"+systemUiVisibility);
            }
            mWindowAttributes.systemUiVisibility = systemUiVisibility;
        }
        // Assigned rather than ORed, so this is the whole initial flag set; FLAG_NOT_FOCUSABLE is
        // absent, so the window starts focusable.
        params.flags = (mActivityDialogMode ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * A null configuration means read the game activity's current one; with no activity it logs
     * and leaves the sizes unchanged. Example with raw metrics 1080x2340: landscape gives width
     * 2340 and height 1080, portrait gives 1080 and 2340, and an undefined orientation keeps the
     * raw values. The metrics are read only once, in init, so rotation only swaps them.
     */
    protected void setOrientation(Configuration configuration) {
        if (configuration == null) {
            Context activity = SRCommon.getGameActivity();
            if (activity == null) {
                LogUtil.e(TAG, "please invoke ScreenRecordAssistant#initScreenRecord first");
                return;
            }
            configuration = activity.getResources().getConfiguration();
        }
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mScreenWidth = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                mScreenHeight = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mScreenWidth = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                mScreenHeight = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                break;
            default:
                mScreenWidth = mDisplayMetrics.widthPixels;
                mScreenHeight = mDisplayMetrics.heightPixels;
                break;
        }
    }

    protected int getScreenWidth() {
        return mScreenWidth;
    }

    protected int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * 判断当前是否还在展示
     *
     * @return True if the FloatPanel is showing.
     */
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * 判断当前是否已经结束前台显示
     *
     * @return True if the FloatPanel is finishing.
     */
    public boolean isFinishing() {
        return mFinished;
    }

    /**
     * 显示当前的FloatPanel
     * 该方法并不一定会将FloatPane添加到window中，可能只是更改该FloatPane的状态
     */
    public void show() {
        runOnUIThread(mShowAction);
    }

    private Runnable mShowAction = new Runnable() {
        @Override
        public void run() {
            if(isNeedPermissionPhone){
                showMiExToast();
            }else {
                showInner();
            }
        }
    };

    /**
     * A manual hide, which makes the container GONE.
     */
    public void hide() {
        hide(true);
    }

    /**
     * 关闭当前的FloatPanel
     * 该方法只是关闭显示，并不会移除
     */
    void hide(final boolean manual) {
        // On the window path manual=false leaves the container visible but takes away focus, to be
        // restored by the next show; the toast path ignores the flag.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(isNeedPermissionPhone){
                    hideMiInner(manual);
                }else{
                    hideInner(manual);
                }

            }
        });
    }

    /**
     * 关闭当前FloatPanel
     */
    public void finish() {
        runOnUIThread(mFinishAction);
    }

    private Runnable mFinishAction = new Runnable() {
        @Override
        public void run() {
            if(isNeedPermissionPhone){
                finishMiInner();
            }else{
                finishInner();
            }
        }
    };

    /**
     * Called when FloatPanel is destroyed.
     */
    protected void onDestroy() {
        // Dismisses every cached dialog still showing and discards the cache; overrides must call
        // super.
        mCalled = true;
        if (mManagedDialogs != null) {
            for (int i = 0, size = mManagedDialogs.size(); i < size; i++) {
                ManagedDialog md = mManagedDialogs.valueAt(i);
                if (md.mDialog.isShowing()) {
                    md.mDialog.dismiss();
                }
            }
            mManagedDialogs = null;
        }
    }

    /**
     * Called when FloatPanel is started.
     */
    protected void onStart() {
        // Base hooks only mark mCalled, which checkSuperMethodCalled requires.
        mCalled = true;
    }

    /**
     * Called when FloatPanel is stopped.
     */
    protected void onStop() {
        mCalled = true;
    }

    /**
     * Called then FloatPanel is created.
     */
    protected void onCreate() {
        mCalled = true;
    }

    /**
     * 向UI线程中发起创建
     */
    void dispatchOnCreate() {
        // Checked here and again inside mCreateAction, because two posted create actions could be
        // queued before either runs.
        if (!mCreated) {
            runOnUIThread(mCreateAction);
        }
    }

    /**
     * 向UI线程发起销毁
     */
    void dispatchOnDestroy() {
        runOnUIThread(mDestroyAction);
    }

    /**
     * 向UI线程发起NewIntent
     */
    void dispatchOnNewIntent(final FloatViewIntent intent) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onNewIntent(intent);
            }
        });
    }

    protected void onNewIntent(FloatViewIntent newIntent) {

    }

    void dispatchOnStart() {
        runOnUIThread(mStartAction);
    }

    void dispatchOnStop() {
        runOnUIThread(mStopAction);
    }

    void dispatchPanelResult(final int requestCode, final int resultCode, final Intent data) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onFloatPanelResult(requestCode, resultCode, data);
            }
        });
    }

    protected void onFloatPanelResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * mCreated is set only after the super check passes, so a failing onCreate is attempted again
     * on the next show.
     */
    private Runnable mCreateAction = new Runnable() {
        @Override
        public void run() {
            if (!mCreated) {
                mCalled = false;
                onCreate();
                checkSuperMethodCalled("onCreate()");
                mCreated = true;
            }
        }
    };
    private Runnable mStartAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onStart();
            checkSuperMethodCalled("onStart()");
        }

    };
    private Runnable mStopAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onStop();
            checkSuperMethodCalled("onStop()");
        }
    };
    private Runnable mDestroyAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onDestroy();
            checkSuperMethodCalled("onDestroy()");
        }
    };

    /**
     * Throws when the hook just run did not reach the base implementation.
     */
    private void checkSuperMethodCalled(String method) {
        if (!mCalled) {
            throw new RuntimeException("FloatPanel " + getClass().getName() + " did not call through to super." + method);
        }
    }

    /**
     * If already showing it only makes the container visible. Otherwise onCreate (first time) and
     * onStart are dispatched; since this runs on the main thread they run inline before the view
     * is added.
     */
    private void showInner() {
        if (mViewContainer == null)
            return;
        if (mShowing) {
            mViewContainer.setVisibility(View.VISIBLE);
            return;
        }
        dispatchOnCreate();
        dispatchOnStart();
        if (mFinished) { //如果已经被CLOSE，则直接finish即可
            finishInner();
            return;
        }
        if (!mAttached) {
            final WindowManager.LayoutParams p = getAttributes();
            // The finally makes the container visible even if addView throws; the exception still
            // propagates and mShowing and mAttached stay false.
            try {
                mWindowManager.addView(mViewContainer, p);
                mShowing = true;
                mAttached = true;
            } finally {
                mViewContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Still attached after hide(false): if the window had focus then, focus is restored
            // DELAY_DEFAULT ms later and the cache is reset to -1.
            mShowing = true;
            if (windowFocusableCache == FOCUS) {
                this.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        focusWindow();
                        refreshWindowAttributes();
                        windowFocusableCache = -1;
                    }
                }, DELAY_DEFAULT);
            }
        }
        mViewContainer.setVisibility(View.VISIBLE);
    }

    private final int FOCUS = 1;
    private final int NOT_FOCUS = 0;
    /**
     * FOCUS means the window lost focus through a non-manual hide and showInner should give it
     * back; -1 means nothing to restore.
     */
    private int windowFocusableCache = -1;
    /**
     * Milliseconds, as used with postDelayed.
     */
    protected static final int DELAY_DEFAULT = 500;

    /**
     * manual makes the container GONE; otherwise it stays attached and visible but is made not
     * focusable when it was focusable, recording FOCUS for showInner. Example: hide(false) on a
     * focusable window sets the flag and updates the layout, then show() clears it 500 ms later.
     * onStop is dispatched only when the container was not already GONE.
     */
    private void hideInner(boolean manual) {
        mShowing = false;
        if (mViewContainer != null && mViewContainer.getVisibility() != View.GONE) {
            if (!manual) {
                if ((windowFocusableCache = getWindowFocusStatus()) == FOCUS) {
                    unFocusWindow();
                    refreshWindowAttributes();
                }
            } else {
                mViewContainer.setVisibility(View.GONE);
            }
            dispatchOnStop();
        }

        LogUtil.i(TAG, "hideInner:"+manual);
    }

    /**
     * Always sets GONE whatever manual is, since the toast path has no focus handling.
     */
    private void hideMiInner(boolean manual) {
        mShowing = false;
        if (mViewContainer == null || mViewContainer.getVisibility() == View.GONE) {
            return;
        }
        mViewContainer.setVisibility(View.GONE);
        dispatchOnStop();
    }

    /**
     * Reads only mWindowAttributes: NOT_FOCUS when FLAG_NOT_FOCUSABLE is set, FOCUS otherwise.
     */
    private int getWindowFocusStatus() {
        if (mWindowAttributes == null) {
            return -1;
        }
        boolean focusable = (mWindowAttributes.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return focusable ? NOT_FOCUS : FOCUS;
    }

    /**
     * mFinished is set only if removal does not throw, but onDestroy runs directly in the finally
     * either way and the show flags are cleared.
     */
    private void finishInner() {
        if (mViewContainer == null || mFinished) {
            return;
        }

        try {
            if (mAttached) {
                mWindowManager.removeViewImmediate(mViewContainer);
            }
            mFinished = true;
        } catch (Exception e) {
            LogUtil.w(TAG, e.getMessage(), e);
        } finally {
            mDestroyAction.run();
            mShowing = false;
            mAttached = false;
        }
    }

    /**
     * onDestroy is dispatched before the toast is hidden; mFinished and mShowing change only when
     * the toast exists.
     */
    private void finishMiInner() {
        if (mViewContainer == null || mFinished) {
            return;
        }
        dispatchOnDestroy();
        if (miToast != null) {
            miToast.hide();
            mFinished = true;
            mShowing = false;
        }
    }


    /**
     * Decided once in init; each show, hide, finish and attribute call branches on it.
     */
    public boolean isNeedPermissionPhone = false;
    private MiExToast miToast;

    /**
     * Same early return and create/start order as showInner, but the toast attaches the container;
     * mShowing is set only when miToast exists.
     */
    private void showMiExToast() {
        if (mViewContainer == null) {
            return;
        }
        if (mShowing) {
            mViewContainer.setVisibility(View.VISIBLE);
            return;
        }
        dispatchOnCreate();
        dispatchOnStart();
        if (miToast != null) {
            miToast.setView(mViewContainer);
            miToast.show();
            mShowing = true;
            mViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /*
     * 将当前的窗口属性重新应用到已添加的窗口上
     */
    private void refreshWindowAttributes() {
        if (mWindowAttributes == null) {
            return;
        }
        if (mFinished || !mAttached) {
            return;
        }
        try {
            mWindowManager.updateViewLayout(mViewContainer, mWindowAttributes);
            LogUtil.i(TAG, "refreshWindowAttributes is called! isfocusable:" + getWindowFocusStatus());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "refreshWindowAttributes fail because: " + e.getMessage());
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setOrientation(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (null != mOnKeyListener) {
            if (mOnKeyListener.onKey(event.getKeyCode(), event)) {
                return true;
            }
        }
        return event.dispatch(this, mViewContainer != null
                ? mViewContainer.getKeyDispatcherState() : null, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return onTouchEvent(ev);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Default finishes the panel, removing it and firing onDestroy.
     */
    public void onBackPressed() {
        //默认回收
        finish();
    }

    @Override
    public void onTouchOutside() {
        if (mFinishOnTouchOutside) {
            finish();
        }
    }

    /**
     * Writes only mWindowAttributes, so an attached window sees it at its next layout update.
     */
    public void setDefaultSystemUiVisibility() {
        mWindowAttributes.systemUiVisibility = mDefaultSystemUiVisibility;
    }

    /**
     * Sets whether this FloatPanel is finished when touched outside the window's
     * bounds. If true, the panel will be finished when touched outside; if false,
     * it will not be finished when touched outside of its window's
     * bounds. Default is false.
     *
     * @param finish Whether the panel is finished when touched outside its
     *               bounds.
     *
     */
    public void setFinishOnTouchOutside(boolean finish) {
        // Acts only on a change; the flag goes to the active path's params and is not pushed to an
        // already attached window here.
        if (finish != mFinishOnTouchOutside) {
            if (finish) {
                getAttributes().flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            }
            if (!finish) {
                getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            }
            mFinishOnTouchOutside = finish;
        }
    }

    /**
     * Returning true stops the event before the panel's own key handling.
     */
    public interface OnKeyListener {
        boolean onKey(int keyCode, KeyEvent event);
    }

}
