/*
 * Shows only the checked entries of the reading mode app list, and refreshAfterChoose rebuilds
 * that filtered list after apps are picked elsewhere.
 */
package com.ralsalia.iris.readingmode;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsalia.iris.App;

import java.util.ArrayList;
import java.util.List;

public class ManageHeadReadingmodeAppsPreference extends ReadingModeAppsPreference {


    public ManageHeadReadingmodeAppsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected List<App.IrisResolveInfo> initIrisItemDatas() {
        List<App.IrisResolveInfo> checked = new ArrayList<>();
        // Keeps the order of the parent list and drops every entry whose isChecked is false, so an
        // empty parent list yields an empty result.
        for (App.IrisResolveInfo info : super.initIrisItemDatas()) {
            if (info.isChecked()) {
                checked.add(info);
            }
        }
        return checked;
    }

    public void refreshAfterChoose() {
        setdata(initIrisItemDatas());
    }

    @Override
    protected boolean dispalyNoSwitch() {
        return true;
    }
}
