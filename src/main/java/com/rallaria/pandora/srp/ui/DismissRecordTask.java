/*
 * Runnable that asks the controller to close the record dialog, or the expand dialog when no
 * record dialog exists.
 */
package com.rallaria.pandora.srp.ui;

class DismissRecordTask implements Runnable {

    final SrpUIController controller;

    DismissRecordTask(SrpUIController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.dismissRecordDialog();
    }
}
