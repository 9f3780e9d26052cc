/*
 * An app-chooser preference whose selection is stored in an IrisDisplayList named
 * iris_multimedia_enhancement. Adding, removing and membership checks all go through that list by
 * package name. Check changes are handled by the base class first and then passed to an optional
 * external listener.
 */
package com.ralsalia.iris.multimediaenhancement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.ralsalia.iris.App;
import com.ralsalia.iris.apps.AbsIrisAppChoosePreference;
import com.ralsalia.iris.apps.IrisDisplayList;

import java.util.List;

public class MultiMediaEnhancementAppsPreference extends AbsIrisAppChoosePreference {
    private IrisDisplayList mIrisDisplayList;
    private CompoundButton.OnCheckedChangeListener mCheckChange;

    public MultiMediaEnhancementAppsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list posts to a main-looper Handler and is initialised right away, so membership
        // queries work as soon as the constructor returns.
        mIrisDisplayList = new IrisDisplayList(getContext()
                ,new Handler(Looper.getMainLooper())
                ,"iris_multimedia_enhancement");
        mIrisDisplayList.init();
    }

    @Override
    protected List<App.IrisResolveInfo> initIrisItemDatas() {

        return super.initIrisItemDatas();
    }

    @Override
    public void addIrisApp(App.IrisResolveInfo irisItemData) {
        // The package name of the item's resolved activity is the list key. Adding and removing
        // the same app therefore affect a single entry.
        mIrisDisplayList.addIntoList(irisItemData.getPackageInfo().activityInfo.packageName);
    }
    @Override
    public void removeIrisApp(App.IrisResolveInfo irisItemData){
        mIrisDisplayList.removeFromList(irisItemData.getPackageInfo().activityInfo.packageName);
    }

    @Override
    public boolean isInWhiteList(String packageName){
        // Returns false while the list field is not yet assigned.
        if (mIrisDisplayList==null)
            return false;
        return mIrisDisplayList.inWhitelist(packageName);
    }


    public void setmCheckChange(CompoundButton.OnCheckedChangeListener mCheckChange) {
        this.mCheckChange = mCheckChange;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The base handling runs before the external listener, so the listener sees the state
        // after the base has applied the change.
        super.onCheckedChanged(buttonView, isChecked);
        if (mCheckChange!=null){
            mCheckChange.onCheckedChanged(buttonView,isChecked);
        }
    }
}
