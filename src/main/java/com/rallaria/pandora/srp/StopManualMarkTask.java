/*
 * Runnable that, when run, asks SrpUIController to stop manual marking for
 * ScreenRecordAssistant.mMainActivity, read at run time.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.ui.SrpUIController;

final class StopManualMarkTask implements Runnable {
    @Override
    public void run() {
        SrpUIController.getInstance().stopManualMark(ScreenRecordAssistant.mMainActivity);
    }
}
