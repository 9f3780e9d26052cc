package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The packages to pre-download: {"tasks":[{"id","url","fileName","md5","size"}]}.
 */
public class PreDownloadJobInfo {
    public final List<PreDownloadPkgInfo> fileTasks = new ArrayList<>();

    public static class PreDownloadPkgInfo {
        public String id;
        public String url;
        public String fileName;
        public String md5;
        public long size;
        public volatile PreDownloadPkg.DownloadStatus status = PreDownloadPkg.DownloadStatus.WAITING;
    }

    public static PreDownloadJobInfo parse(String json) throws JSONException {
        PreDownloadJobInfo info = new PreDownloadJobInfo();
        JSONArray tasks = new JSONObject(json).getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            PreDownloadPkgInfo pkg = new PreDownloadPkgInfo();
            pkg.id = task.optString("id");
            pkg.url = task.getString("url");
            pkg.fileName = task.getString("fileName");
            pkg.md5 = task.optString("md5");
            pkg.size = task.optLong("size", 0);
            info.fileTasks.add(pkg);
        }
        return info;
    }

    public String toJson() throws JSONException {
        JSONArray tasks = new JSONArray();
        for (PreDownloadPkgInfo pkg : fileTasks) {
            tasks.put(new JSONObject().put("id", pkg.id).put("fileName", pkg.fileName)
                    .put("size", pkg.size).put("status", pkg.status.name()));
        }
        return new JSONObject().put("tasks", tasks).toString();
    }
}
