package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one package into the download dir: to "<name>.tmp", then checked against its md5 and
 * renamed.
 */
public class PreDownloadPkg {
    public enum DownloadStatus {
        WAITING,
        DOWNLOADING,
        COMPLETE,
        FAILED
    }

    public interface ProgressListener {
        /**
         * Returns false to stop the download.
         */
        boolean onBytes(long bytes);
    }

    private final PreDownloadJobInfo.PreDownloadPkgInfo info;
    private final File target;

    public PreDownloadPkg(PreDownloadJobInfo.PreDownloadPkgInfo info, File dir) {
        this.info = info;
        this.target = new File(dir, info.fileName);
    }

    /**
     * A file already there with the package's md5 counts as complete.
     */
    public boolean isDownloaded() {
        return target.exists() && (info.md5.isEmpty() || info.md5.equalsIgnoreCase(FileUtil.calcMD5(target)));
    }

    public void download(ProgressListener listener) {
        info.status = DownloadStatus.DOWNLOADING;
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        boolean stopped = false;
        try {
            conn = (HttpURLConnection) new URL(info.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + conn.getResponseCode());
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (!listener.onBytes(n)) {
                    stopped = true;
                    break;
                }
            }
        } catch (IOException e) {
            info.status = DownloadStatus.FAILED;
            return;
        } finally {
            CloserUtil.close(out);
            CloserUtil.close(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (stopped) {
            tmp.delete();
            info.status = DownloadStatus.WAITING;
        } else if (tmp.renameTo(target) && isDownloaded()) {
            info.status = DownloadStatus.COMPLETE;
        } else {
            target.delete();
            info.status = DownloadStatus.FAILED;
        }
    }
}
