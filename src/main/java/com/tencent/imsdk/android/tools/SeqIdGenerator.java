package com.tencent.imsdk.android.tools;

import java.util.UUID;

/**
 * The sequence id that ties together the reports of one SDK session.
 */
public class SeqIdGenerator {
    private static final SeqIdGenerator sInstance = new SeqIdGenerator();
    private final String mSeqId = UUID.randomUUID().toString();

    public static SeqIdGenerator getInstance() {
        return sInstance;
    }

    public String getCurrentSeqId() {
        return mSeqId;
    }
}
