package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.gradish.CloudConfigDownloader;
import com.belmeno.mgpa.gradish.ExternalStorageProbe;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Background pre-download of game packages: fetches the task list from the task server
 * (POST <server>/predownload/tasks), keeps it in the download dir, and downloads the packages one
 * after another on its own thread, telling the callback the total progress.
 */
public class BgPreDownloadManager {
    private static final String TASK_FILE = ".tasks";
    private static final BgPreDownloadManager instance = new BgPreDownloadManager();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile PreDownloadConfig config;
    private volatile PreDownloadJobInfo jobInfo;
    private volatile IBgPreDownloadCallback callback;
    private volatile boolean stopped = false;

    public static BgPreDownloadManager getInstance() {
        return instance;
    }

    /**
     * Creates the download dir and reads the tasks kept from the last fetch.
     */
    public boolean init(PreDownloadConfig config) {
        File dir = new File(config.downloadDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        this.config = config;
        try {
            String cached = FileUtil.readFile(new File(dir, TASK_FILE).getPath());
            if (!StringUtil.isEmpty(cached)) {
                setJobInfo(PreDownloadJobInfo.parse(cached));
            }
        } catch (Exception e) {
            LogUtil.debug("no cached pre-download tasks.");
        }
        return true;
    }

    public void setBgPreDownloadCallback(IBgPreDownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * The tasks as JSON; fromCache gives the known tasks, otherwise they are fetched first.
     */
    public String queryTask(boolean fromCache) {
        try {
            if (!fromCache) {
                fetchTasks();
            }
            PreDownloadJobInfo info = jobInfo;
            return info == null ? "" : info.toJson();
        } catch (Exception e) {
            LogUtil.error("query pre-download tasks failed: " + e.getMessage());
            return "";
        }
    }

    public PreDownloadJobInfo getTasks() {
        return jobInfo;
    }

    /**
     * Fetches the tasks in the background; with the SDK in control the downloads start at once.
     */
    public void updateTask() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchTasks();
                    IBgPreDownloadCallback cb = callback;
                    if (cb != null) {
                        cb.notifyCurrentBgDownloadInfo(jobInfo.toJson());
                    }
                    if (config.role == CtrlRole.SDK) {
                        start();
                    }
                } catch (Exception e) {
                    LogUtil.error("update pre-download tasks failed: " + e.getMessage());
                }
            }
        });
    }

    public void start() {
        download(null);
    }

    public void startHotfix(String downloadId) {
        download(downloadId);
    }

    public void stop() {
        stopped = true;
    }

    public void destroy() {
        stop();
        callback = null;
        jobInfo = null;
    }

    private void fetchTasks() throws Exception {
        String server = StringUtil.isEmpty(config.serverUrl) ? CloudConfigDownloader.getReportContext() : config.serverUrl;
        JSONObject request = new JSONObject();
        request.put("package", AppUtil.getGamePackageName());
        request.put("app_version", AppUtil.getAPPVersionName());
        request.put("test", config.isTest);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String response = HttpsUtil.post(server + "/predownload/tasks", request.toString(), headers);
        setJobInfo(PreDownloadJobInfo.parse(response));
        FileUtil.saveFile(new File(config.downloadDir, TASK_FILE).getPath(), response);
    }

    private void setJobInfo(PreDownloadJobInfo info) {
        for (PreDownloadJobInfo.PreDownloadPkgInfo pkg : info.fileTasks) {
            if (new PreDownloadPkg(pkg, new File(config.downloadDir)).isDownloaded()) {
                pkg.status = PreDownloadPkg.DownloadStatus.COMPLETE;
            }
        }
        jobInfo = info;
    }

    /**
     * Downloads the unfinished packages, or only the one with the given id.
     */
    private void download(final String onlyId) {
        stopped = false;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                PreDownloadJobInfo info = jobInfo;
                if (info == null) {
                    return;
                }
                long free = ExternalStorageProbe.getInstance().getAvailableExternalStorage();
                long needed = 0;
                for (PreDownloadJobInfo.PreDownloadPkgInfo pkg : info.fileTasks) {
                    if (pkg.status != PreDownloadPkg.DownloadStatus.COMPLETE && (onlyId == null || onlyId.equals(pkg.id))) {
                        needed += pkg.size;
                    }
                }
                if (config.minFreeSpace > 0 && free >= 0 && free - needed < config.minFreeSpace) {
                    LogUtil.debug("not enough storage for pre-download: %d", free);
                    return;
                }
                long total = 0;
                for (PreDownloadJobInfo.PreDownloadPkgInfo pkg : info.fileTasks) {
                    total += pkg.size;
                }
                final long totalSize = Math.max(total, 1);
                final long[] done = {0};
                for (PreDownloadJobInfo.PreDownloadPkgInfo pkg : info.fileTasks) {
                    if (pkg.status == PreDownloadPkg.DownloadStatus.COMPLETE) {
                        done[0] += pkg.size;
                        continue;
                    }
                    if (onlyId != null && !onlyId.equals(pkg.id)) {
                        continue;
                    }
                    long begin = System.currentTimeMillis();
                    new PreDownloadPkg(pkg, new File(config.downloadDir)).download(new PreDownloadPkg.ProgressListener() {
                        @Override
                        public boolean onBytes(long bytes) {
                            done[0] += bytes;
                            notifyProgress((int) Math.min(99, done[0] * 100 / totalSize));
                            return !stopped;
                        }
                    });
                    report(pkg, System.currentTimeMillis() - begin);
                    if (stopped || pkg.status == PreDownloadPkg.DownloadStatus.FAILED) {
                        notifyProgress(-1);
                        return;
                    }
                }
                notifyProgress(100);
            }
        });
    }

    private void notifyProgress(int progress) {
        IBgPreDownloadCallback cb = callback;
        if (cb != null && config.notifyProgress) {
            cb.onTotalProgressChange(progress);
        }
    }

    private void report(PreDownloadJobInfo.PreDownloadPkgInfo pkg, long durationMs) {
        IBgPreDownloadCallback cb = callback;
        if (cb != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", pkg.id);
            params.put("fileName", pkg.fileName);
            params.put("status", pkg.status.name());
            params.put("duration", String.valueOf(durationMs));
            cb.reportInGamePreDownload(params);
        }
    }
}
