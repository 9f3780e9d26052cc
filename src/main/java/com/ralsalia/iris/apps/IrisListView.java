/*
 * ListView that replaces the height spec in onMeasure so it sizes itself to fit all of its rows
 * instead of a fixed height.
 */
package com.ralsalia.iris.apps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class IrisListView extends ListView {

    public IrisListView(Context context) {
        super(context);
    }

    public IrisListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IrisListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IrisListView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 fits the size bits of a MeasureSpec, whose top two bits hold the
        // mode; AT_MOST with that bound makes ListView add up its rows' heights.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
    }
}
