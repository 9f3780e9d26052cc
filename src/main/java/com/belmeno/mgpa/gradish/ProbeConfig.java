package com.belmeno.mgpa.gradish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store pre-downloaded files to probe, from the cloud config's probeConfig:
 * {"channelDirs":["huawei"],"files":[{"fileName","md5","channels":[{"targetDir"}]}],
 * "channelFiles":{"platform":[file, ...]}}.
 */
public class ProbeConfig {
    public final HashMap channelFiles = new HashMap();
    public final HashMap files = new HashMap();
    public final ArrayList channelDirs = new ArrayList();

    public static class ProbeFile {
        public String fileName;
        public String md5;
        public List<ProbeChannel> channels = new ArrayList<>();

        ProbeFile(JSONObject json) {
            fileName = json.optString("fileName");
            md5 = json.optString("md5");
            JSONArray array = json.optJSONArray("channels");
            for (int i = 0; array != null && i < array.length(); i++) {
                ProbeChannel channel = new ProbeChannel();
                channel.targetDir = array.optJSONObject(i).optString("targetDir");
                channels.add(channel);
            }
        }
    }

    public static class ProbeChannel {
        public String targetDir;
    }

    public ProbeConfig(JSONObject json) {
        JSONArray dirs = json.optJSONArray("channelDirs");
        for (int i = 0; dirs != null && i < dirs.length(); i++) {
            channelDirs.add(dirs.optString(i));
        }
        JSONArray fileArray = json.optJSONArray("files");
        for (int i = 0; fileArray != null && i < fileArray.length(); i++) {
            ProbeFile file = new ProbeFile(fileArray.optJSONObject(i));
            files.put(file.fileName, file);
        }
        JSONObject platforms = json.optJSONObject("channelFiles");
        if (platforms != null) {
            Iterator<String> keys = platforms.keys();
            while (keys.hasNext()) {
                String platform = keys.next();
                List<ProbeFile> list = new ArrayList<>();
                JSONArray array = platforms.optJSONArray(platform);
                for (int i = 0; array != null && i < array.length(); i++) {
                    list.add(new ProbeFile(array.optJSONObject(i)));
                }
                channelFiles.put(platform, list);
            }
        }
    }
}
