/*
 * Binds the app chooser preference to an IrisDisplayList under the key "iris_readingmode". Add and
 * remove requests are stored by package name, whitelist checks are answered from the same list,
 * and check changes are forwarded to an optional outside listener. The owner must call onDestroy
 * to release the list.
 */
package com.ralsalia.iris.readingmode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.ralsalia.iris.App;
import com.ralsalia.iris.apps.AbsIrisAppChoosePreference;
import com.ralsalia.iris.apps.IrisDisplayList;

import java.util.List;

public class ReadingModeAppsPreference extends AbsIrisAppChoosePreference {

    /**
     * The field initializer runs after the superclass constructor, so getContext is already
     * available, and init is called in the constructor body before the list is used.
     */
    private IrisDisplayList mIrisDisplayList = new IrisDisplayList(getContext(), new Handler(Looper.getMainLooper()), "iris_readingmode");

    public ReadingModeAppsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIrisDisplayList.init();
    }

    @Override
    protected List<App.IrisResolveInfo> initIrisItemDatas() {
        return super.initIrisItemDatas();
    }

    @Override
    public void addIrisApp(App.IrisResolveInfo mIrisResolveInfo) {
        // Only the package name of the resolved activity is stored, so two entries from one
        // package map to the same list item.
        mIrisDisplayList.addIntoList(mIrisResolveInfo.getPackageInfo().activityInfo.packageName);
    }

    @Override
    public void removeIrisApp(App.IrisResolveInfo mIrisResolveInfo) {
        mIrisDisplayList.removeFromList(mIrisResolveInfo.getPackageInfo().activityInfo.packageName);
    }

    @Override
    public boolean isInWhiteList(String packageName) {
        // Returns false for any package while the list is not yet assigned.
        if (mIrisDisplayList == null) {
            return false;
        }
        return mIrisDisplayList.inWhitelist(packageName);
    }

    private CompoundButton.OnCheckedChangeListener mCheckChange;

    public void setmCheckChange(CompoundButton.OnCheckedChangeListener mCheckChange) {
        this.mCheckChange = mCheckChange;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The superclass handles the change first, and the outside listener set through
        // setmCheckChange is notified afterwards, if present.
        super.onCheckedChanged(buttonView, isChecked);
        if (mCheckChange != null) {
            mCheckChange.onCheckedChanged(buttonView, isChecked);
        }
    }

    public void onDestroy() {
        mIrisDisplayList.onDestroy();
    }
}
