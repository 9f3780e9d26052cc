/*
 * Runnable that keeps a tip text and duration, and when run passes both to SrpUIController's
 * showFloatTips.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.ui.SrpUIController;

final class FloatTipsTask implements Runnable {
    final String text;
    final int duration;

    FloatTipsTask(String _text, int _duration) {
        text = _text;
        duration = _duration;
    }

    @Override
    public void run() {
        SrpUIController.getInstance().showFloatTips(text, duration);
    }
}
