package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ChannelProbe {
    private static final String TAG = "ChannelProbe";
    private static final String fileName = "fileprobe.tmp";
    public static String probeFilePath = "";
    /**
     * Movers checked in list order; probing stops at the first one that copies a file.
     */
    private final List channels = new ArrayList<>(3);
    private final String unInit = "unInit";
    /**
     * Holds an "unInit" key until loadMarks has read the marks file once; afterwards maps file md5
     * to target dir to probe time.
     */
    private final HashMap probeMarks = new HashMap<>();
    private static boolean probing = false;
    long startTime = System.currentTimeMillis();

    static {
        probeFilePath = SdkUtil.getPreDownloadDir() + File.separator + fileName;
    }

    public ChannelProbe() {
        probeMarks.put(unInit, new HashMap<>());
    }

    /**
     * Takes the store movers when the config lists this phone's store dir (the manufacturer), or
     * lists none.
     */
    private void reserveChannels(ArrayList list) {
        FileMover[] movers = {new HuaweiPreFileManager(), new XiaomiPreloadProvider(), new PreDownloadProvider()};
        for (FileMover mover : movers) {
            if (list == null || list.isEmpty() || list.contains(mover.getTargetDir())) {
                channels.add(mover);
            }
        }
    }

    /**
     * 异步探测预下载文件，只执行一次
     */
    public void start() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // The static flag makes probing run once per process, across all instances.
                if (!probing) {
                    probing = true;
                    try {
                        PreDownloadController extensionsControl = PreDownloadController.getInstance();
                        if (extensionsControl.isEnabled()) {
                            ProbeConfig mapper = extensionsControl.getProbeConfig();
                            if (mapper != null) {
                                // Per-platform channel lists take priority; the flat file map is
                                // used only when no channel lists are configured.
                                if (!mapper.channelFiles.isEmpty()) {
                                    ChannelProbe.this.probeChannelMap(mapper);
                                } else {
                                    ChannelProbe.this.probeFileMap(mapper);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        LogUtil.error("[ChannelPDProbe]", e);
                    }
                }
            }
        });
    }

    public void saveMarks() {
        try {
            JSONObject js = new JSONObject();
            Iterator<String> markIterator = probeMarks.keySet().iterator();
            while (markIterator.hasNext()) {
                String markKey = markIterator.next();
                HashMap childMark = (HashMap) probeMarks.get(markKey);
                if (childMark == null) {
                    continue;
                }
                JSONObject childJs = new JSONObject();
                Iterator<String> childIterator = childMark.keySet().iterator();
                while (childIterator.hasNext()) {
                    String childKey = childIterator.next();
                    childJs.put(childKey, childMark.get(childKey));
                }
                js.put(markKey, childJs);
            }
            // The old file is deleted before the encrypted JSON of all marks is written in its
            // place.
            if (FileUtil.isFileExsits(probeFilePath)) {
                FileUtil.deleteFile(probeFilePath);
            }
            String jsString = AESUtil.encryptToBase64(js.toString(), MGPANative.getKey());
            FileUtil.saveFile(probeFilePath, jsString);
        } catch (Exception e) {
            LogUtil.error("[saveProbeMarks]", e);
        }
    }

    private void probeChannelMap(ProbeConfig control) {
        HashMap channels = control.channelFiles;
        if (channels == null || channels.isEmpty()) {
            return;
        }
        loadMarks();
        reserveChannels(control.channelDirs);
        Iterator<String> platformKeys = channels.keySet().iterator();
        while (platformKeys.hasNext()) {
            String platform = platformKeys.next();
            List fileList = (List) channels.get(platform);
            if (fileList == null || fileList.isEmpty()) {
                continue;
            }
            // Null entries are skipped; a file with no channels may go to any mover, otherwise
            // only to movers matching its channels.
            for (ProbeConfig.ProbeFile k : (List<ProbeConfig.ProbeFile>) fileList) {
                if (k == null) {
                    continue;
                }
                if (k.channels.isEmpty()) {
                    probeFile(k);
                } else {
                    probeFileAllChannels(k);
                }
            }
        }
        saveMarks();
    }

    private void probeFileMap(ProbeConfig control) {
        HashMap files = control.files;
        if (files == null || files.isEmpty()) {
            return;
        }
        loadMarks();
        reserveChannels(control.channelDirs);
        Iterator<String> fileKeys = files.keySet().iterator();
        while (fileKeys.hasNext()) {
            String fileName = fileKeys.next();
            ProbeConfig.ProbeFile k = (ProbeConfig.ProbeFile) files.get(fileName);
            if (k == null) {
                continue;
            }
            if (k.channels.isEmpty()) {
                probeFile(k);
            } else {
                probeFileAllChannels(k);
            }
        }
        saveMarks();
    }

    /**
     * 全部输入检查一遍
     *
     * @param file 待检查文件
     */
    public void probeFileAllChannels(ProbeConfig.ProbeFile file) {
        LogUtil.d(TAG, "[probeSingleFileAllChannel]: " + file.fileName + "  " + file.md5);
        try {
            HashMap probeMark = (HashMap) probeMarks.get(file.md5);
            String originMd5 = file.md5;
            String originFileName = file.fileName;
            List channelProbes = new ArrayList(file.channels);
            // Each mover is matched against the file's channels by target dir; a matched channel
            // is removed so it is handled once.
            Iterator channelMover = channels.iterator();
            while (channelMover.hasNext()) {
                FileMover mover = (FileMover) channelMover.next();
                Iterator<ProbeConfig.ProbeChannel> channelProbe = channelProbes.iterator();
                while (channelProbe.hasNext()) {
                    ProbeConfig.ProbeChannel channel = channelProbe.next();
                    if (!channel.targetDir.equals(mover.getTargetDir())) {
                        continue;
                    }
                    channelProbe.remove();
                    // Already marked for this dir, so no copy is attempted and matching moves on
                    // to the next mover.
                    if (probeMark != null && probeMark.containsKey(mover.getTargetDir())) {
                        LogUtil.d(TAG, "[probeSingleFileAllChannel]: hadProbe：" + file.fileName + " in " + mover.getTargetDir());
                        break;
                    }
                    if (mover.isEnabled()) {
                        String originFilePath = mover.copyFile(originMd5, originFileName);
                        // An empty or "none" path means no copy happened, so nothing is reported
                        // or marked.
                        if (!StringUtil.isEmpty(originFilePath) && !"none".equals(originFilePath)) {
                            reportResult(originFileName, originMd5, originFilePath, mover.getTargetDir());
                            markProbed(file, mover.getTargetDir());
                        }
                    }
                    // At most one channel per mover is handled, whether or not the copy succeeded.
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.error("[probeSingleFileAllChannel]", e);
        }
    }

    /**
     * 只检查一个输入
     *
     * @param file 待检查文件
     */
    public void probeFile(ProbeConfig.ProbeFile file) {
        LogUtil.d(TAG, "[probeSingleFile]: " + file.fileName + "  " + file.md5);
        try {
            HashMap probeMark = (HashMap) probeMarks.get(file.md5);
            String originMd5 = file.md5;
            String originFileName = file.fileName;
            for (Object o : channels) {
                FileMover mover = (FileMover) o;
                // Movers already marked for this file are skipped, and the loop moves to the next
                // mover.
                if (probeMark != null && probeMark.containsKey(mover.getTargetDir())) {
                    LogUtil.d(TAG, "[probeSingleFile]: hadProbe：" + file.fileName + " in " + mover.getTargetDir());
                } else if (mover.isEnabled()) {
                    String originFilePath = mover.copyFile(originMd5, originFileName);
                    if (!StringUtil.isEmpty(originFilePath) && !"none".equals(originFilePath)) {
                        reportResult(originFileName, originMd5, originFilePath, mover.getTargetDir());
                        markProbed(file, mover.getTargetDir());
                        // Stops after the first successful copy, so a file is placed in one dir
                        // only.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("[probeSingleFile]", e);
        }
    }

    private void markProbed(ProbeConfig.ProbeFile file, String targetDir) {
        synchronized (probeMarks) {
            HashMap childMark = (HashMap) probeMarks.get(file.md5);
            if (childMark == null) {
                // A new child map is made for an md5 with no marks yet, then stored back.
                childMark = new HashMap();
            }
            childMark.put(targetDir, System.currentTimeMillis());
            probeMarks.put(file.md5, childMark);
        }
    }

    private void loadMarks() {
        try {
            // Loads only while the "unInit" placeholder is present, so the file is read at most
            // once per instance.
            if (probeMarks.containsKey(unInit)) {
                synchronized (probeMarks) {
                    // Clearing first drops the placeholder even if reading or decrypting fails
                    // below.
                    probeMarks.clear();
                    String jsString = FileUtil.readFile(probeFilePath);
                    if (!StringUtil.isEmpty(jsString)) {
                        jsString = AESUtil.decryptFromBase64(jsString, MGPANative.getKey());
                        JSONObject js = new JSONObject(jsString);
                        Iterator<String> keys = js.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            HashMap childMark = new HashMap();
                            JSONObject childJs = js.optJSONObject(key);
                            if (childJs == null) {
                                continue;
                            }
                            Iterator<String> childKeys = childJs.keys();
                            while (childKeys.hasNext()) {
                                String childKey = childKeys.next();
                                long time = childJs.getLong(childKey);
                                // Marks older than 14 days, 1000*3600*24*14 = 1,209,600,000 ms
                                // before startTime, are dropped so those dirs are probed again.
                                if (startTime - time > 1000L * 3600 * 24 * 14) {
                                    LogUtil.d(TAG, "[loadProbeMarks]: channel: " + childKey + " 刷新时间");
                                } else {
                                    childMark.put(childKey, time);
                                }
                            }
                            // Entries whose marks all expired are left out.
                            if (!childMark.isEmpty()) {
                                probeMarks.put(key, childMark);
                            }
                        }
                    }
                }
                return;
            } else {
                return;
            }
        } catch (Exception e) {
            LogUtil.error("[loadProbeMarks]", e);
        }
    }

    private void reportResult(String strFilePath, String fileMD5, String strMD5Code, String targetDir) {
        // State is "2" only when the path is "none", but callers report only non-"none" paths, so
        // they always send "1".
        String state = "1";
        if ("none".equals(strMD5Code)) {
            state = "2";
        }
        HashMap value = new HashMap();
        value.put("fileName", strFilePath);
        value.put("fileMD5", fileMD5);
        // The third argument is the copied file path and is sent as filePath; the first is sent as
        // fileName.
        value.put("filePath", strMD5Code);
        value.put("action", "2");
        value.put("state", state);
        value.put("channel", targetDir);
        BeaconReporter.report(value);
    }

    private void runAsync(Runnable task) {
        // Runs on the dispatcher's thread, not the caller's.
        MessageDispatcher.getInstance().post(task);
    }
}
