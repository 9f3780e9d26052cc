/*
 * Plain data record describing one cut-and-merge job, handed to native code as an element of the
 * array passed to MMCodecSdk.VideoCutMerge. All fields are public, and any field left unset keeps
 * its Java default (null, 0 or false). Each constructor sets only the one field it takes.
 */
package com.rallaria.pandora.srp.sdk;

import java.util.Arrays;

public class VideoCutAudioInfo {
    public int eventID;
    public String title;
    public int priority;
    public float speed;
    public String srcAudioFilePath;
    public String srcVideoPath;
    public String destVideoPath;
    public String headerVideoPath;
    public String tailVideoPath;
    public String extraInfo;
    /**
     * 输入的时间段列表
     */
    public Timestamp[] timestamps;
    /**
     * 输出的实际时间段列表
     */
    public Timestamp[] actualTimestamps;
    /**
     * 是否有封面
     */
    public boolean withCover;

    public VideoCutAudioInfo() {
    }

    public VideoCutAudioInfo(String destVideoPath) {
        this.destVideoPath = destVideoPath;
    }

    public VideoCutAudioInfo(Timestamp[] timestamps) {
        this.timestamps = timestamps;
    }

    /**
     * Lists every field except eventID, headerVideoPath, tailVideoPath and withCover;
     * Arrays.toString prints a null array as "null".
     */
    @Override
    public String toString() {
        return "VideoCutAudioInfo{" +
                ", title='" + title + '\'' +
                ", priority=" + priority +
                ", speed=" + speed +
                ", srcAudioFilePath='" + srcAudioFilePath + '\'' +
                ", srcVideoPath='" + srcVideoPath + '\'' +
                ", destVideoPath='" + destVideoPath + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                ", tss=" + Arrays.toString(timestamps) +
                ", actualTimestamps=" + Arrays.toString(actualTimestamps) +
                '}';
    }
}
