package com.fenvitix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatCloseButtonTest {
    @Test
    public void theButtonSitsBottomRightAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        final int[] closed = {0};
        FloatCloseButton button = new FloatCloseButton(activity, () -> closed[0]++);
        button.addToRoot(root);

        assertSame(root, button.getParent());
        assertEquals(View.VISIBLE, button.getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        assertEquals(Gravity.END | Gravity.BOTTOM, params.gravity);
        assertEquals((int) (20 * activity.getResources().getDisplayMetrics().density), params.rightMargin);
        button.performClick();
        assertEquals(1, closed[0]);
    }
}
