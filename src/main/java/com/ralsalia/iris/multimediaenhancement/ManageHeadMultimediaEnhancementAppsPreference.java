/*
 * The list of apps that have multimedia enhancement enabled. It takes the parent's app items and
 * keeps only the checked ones, so unchecked apps never appear here.
 */
package com.ralsalia.iris.multimediaenhancement;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsalia.iris.App;

import java.util.ArrayList;
import java.util.List;

public class ManageHeadMultimediaEnhancementAppsPreference extends MultiMediaEnhancementAppsPreference {
    public ManageHeadMultimediaEnhancementAppsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<App.IrisResolveInfo> initIrisItemDatas() {
        // Filtering keeps the parent's order. An empty parent list or one with no checked items
        // yields an empty list.
        List<App.IrisResolveInfo> irisItemDatas = super.initIrisItemDatas();
        List<App.IrisResolveInfo> checkedItemDatas= new ArrayList<>();
        for (App.IrisResolveInfo irisItemData:irisItemDatas){
            if (irisItemData.isChecked()){
                checkedItemDatas.add(irisItemData);
            }
        }
        return checkedItemDatas;
    }

    /**
     * Rebuilds the filtered list and pushes it to the view, picking up apps chosen elsewhere.
     */
    public void refreshAfterChoose() {
        setdata(initIrisItemDatas());
    }

    @Override
    protected boolean dispalyNoSwitch() {
        return true;
    }
}
