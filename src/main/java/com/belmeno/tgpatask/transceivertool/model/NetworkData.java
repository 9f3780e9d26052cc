package com.belmeno.tgpatask.transceivertool.model;

/**
 * One probe of an echo exchange. mResult starts true: NetUtil sets it to false only when the send
 * or the receive fails.
 */
public class NetworkData {
    public String mServerIP = "";
    public int mSequenceNumber = 0;
    public long mConnectTime = 0;
    public long mSendTime = 0;
    public long mRecvTime = 0;
    public String mRawContent = "";
    public int mRTT = 0;
    public boolean mResult = true;
}
