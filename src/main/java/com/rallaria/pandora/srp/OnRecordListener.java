package com.rallaria.pandora.srp;

/**
 * @description:Generic Java event listener interface
 */
public interface OnRecordListener {
    /** Started recording video */
    int EVENT_ID_START_RECORD = 1;
    /** Finished recording video */
    int EVENT_ID_END_RECORD = 2;
    /** End generating video */
    int EVENT_ID_GENERATE_VIDEO = 3;
    /** Display reminder popup */
    int EVENT_ID_SHOW_DIALOG = 4;
    /** Life cycle event of monitoring AR application */
    int EVENT_ID_LIFECYCLE = 5;
    /** callback after authentication attempt */
    int EVENT_ID_AUTH = 6;
    /** UI buttons status */
    int EVENT_ID_UI_CONTROL_STATUS = 7;
    /** manual mark event occurred */
    int EVENT_ID_MANUAL_MARK = 10;


    /** universally result callback 
     */
    void onRecordResult(int eventType, int resultCode, String returnValue);
}
