/*
 * Packs a list of local files into one zip under the app's external file directory and uploads it
 * through the report uploader, recording event fields into the result map. The constructor copies
 * the params into data and pre-fills the result keys. checkParamValid must run before executeTask,
 * because it is what sets the authCode, url, destName and method fields; otherwise they stay empty
 * strings. executeTask calls uploadFilesToCos, which checks the target path, calls compressFile,
 * then uploads and maps the return code to a task status.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransferFileV2SubTask extends TNetCommandTask {
    /**
     * Caps the archive at 20 entries; later files in the list are left out, while filesize and
     * filenum still count the whole list.
     */
    private static final int DEFAUT_FILE_MAX_NUM = 20;

    private String authCodeParam = "";
    private String urlParam  = "";
    private String destNameParam = "";
    private String methodParam = "";
    private ArrayList<UploadFileInfo> uploadFileListParam;

    public TransferFileV2SubTask(String name, long taskid, String type, Map<String, String> params, String taskscene, ArrayList<UploadFileInfo> uploadFileList) {

        this.name = name;
        taskScene = taskscene;
        taskID   = taskid;
        this.type = type;
        // The list is stored by reference, so later changes by the caller are seen by this task.
        uploadFileListParam = uploadFileList;
        result = new HashMap<>();
        data = new HashMap<>();
        data.putAll(params);

        // Every reported key is put up front as an empty string, so the report has all keys even
        // when a step never runs.
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskid));

        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("filename", "");
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Writes each source file as an entry named by its bare file name, with no directories.
     * Returns SUCCESS or an error key instead of throwing. Two sources with the same name make
     * ZipOutputStream throw a ZipException, which lands in the IOException branch.
     */
    private int compressFile(ArrayList<UploadFileInfo> files, String zipFilePath, int maxfiles) {
        int ret = ErrorCode.SUCCESS.getKey();
        File zipFile = new File(zipFilePath);
        ZipOutputStream out = null;
        FileInputStream fis = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            int file_num = 0;
            for (UploadFileInfo fileInfo : files) {
                File src = fileInfo.fileHandle;
                fis = new FileInputStream(src);
                ZipEntry zipEntry = new ZipEntry(src.getName());
                out.putNextEntry(zipEntry);
                int len = 0;
                byte[] buffer = new byte[1024];
                while ((len = fis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                fis.close();
                file_num++;
                // The count is checked after writing, so with 25 files and maxfiles 20 exactly 20
                // entries are written.
                if (file_num >= maxfiles) {
                    break;
                }
            }
            out.close();
        } catch (FileNotFoundException e) {
            ret = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException e) {
            ret = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
                if(fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops a
     * sibling like ".../zipfiles2/x" from matching ".../zipfiles". If the path cannot be resolved,
     * the file counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sums the sizes recorded in each UploadFileInfo; the files on disk are not measured.
     */
    private long getFileSize(ArrayList<UploadFileInfo> srcfiles) {
        long total = 0;
        for(UploadFileInfo file : srcfiles) {
            total += file.fileSize;
        }
        return total;
    }

    private int uploadFilesToCos(ArrayList<UploadFileInfo> uploadFileList) {
        int ret = ErrorCode.SUCCESS.getKey();

        long filesize = this.getFileSize(uploadFileList);
        result.put("filesize", String.valueOf(filesize));
        result.put("filenum", String.valueOf(uploadFileList.size()));

        String exFileDir = null;
        exFileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        if (exFileDir == null || exFileDir.length() == 0) {
            LogUtil.debug("TaskId=%d Failed: can not get exFileDir", this.taskID);
            status = TaskStatus.FAILED.getKey();
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        String zipDir = null;
        // Normalises the slash, e.g. "/sdcard/app" and "/sdcard/app/" both give
        // "/sdcard/app/ENQSDK/zipfiles/".
        if (!exFileDir.endsWith("/")) {
            zipDir = String.format("%s/ENQSDK/zipfiles/",  exFileDir);
        } else{
            zipDir   = String.format("%sENQSDK/zipfiles/",  exFileDir);
        }
        File f = new File(zipDir);
        if(!f.exists()){
            f.mkdirs();
        }

        // The server-side name is also the local zip name, e.g. destName "log.zip" gives
        // ".../zipfiles/log.zip"; "../x.zip" resolves outside the directory and is rejected below.
        String zipFileName = String.format("%s%s",zipDir, this.destNameParam);
        if (!isInsideDir(f, new File(zipFileName))) {
            LogUtil.debug("TaskId=%d Failed: destName is outside zip dir: %s", this.taskID, this.destNameParam);
            status = TaskStatus.FAILED.getKey();
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        int ret_zip = compressFile(uploadFileList, zipFileName, DEFAUT_FILE_MAX_NUM);
        // Timing starts after compression, so upload_time excludes zipping.
        long upload_time_start = System.currentTimeMillis();
        if (ret_zip == ErrorCode.SUCCESS.getKey() && FileUtil.checkFileExsits(zipFileName)) {
            long filesize2 = FileUtil.getFileSize(zipFileName);
            // A zip with zero bytes is refused before any network call.
            if (filesize2 < 1) {
                LogUtil.debug("TaskId=%d Failed: compressed filesize is not ok: %d", this.taskID, filesize2);
                status = TaskStatus.FAILED.getKey();
                return ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
            }
            ret = ReportBase.getInstance().upload2Cos(zipFileName, this.destNameParam, this.urlParam, this.authCodeParam, methodParam);
            result.put("upload_time", String.valueOf(System.currentTimeMillis() - upload_time_start));
            if (ret == ErrorCode.SUCCESS.getKey()) {
                status = TaskStatus.DONE.getKey();
            } else {
                // A null response is logged as a timeout and set to REDO rather than FAILED; any
                // other non-success code fails the task.
                if (ret == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                    status = TaskStatus.REDO.getKey();
                    LogUtil.debug("TaskId=%d Fail:response is null(timeout) ", this.taskID);
                } else {
                    status = TaskStatus.FAILED.getKey();
                    LogUtil.debug("TaskId=%d Faild:cos server error(reporter invalid/auth fail/parse fail) ", this.taskID);
                }
            }
        } else {
            LogUtil.debug("TaskId=%d Failed: Compress zip file %s", this.taskID, zipFileName);
            status = TaskStatus.FAILED.getKey();
            ret = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
        }
        return ret;
    }

    @Override
    public boolean checkParamValid() {

        // The file list is checked first; an empty list fails validation at once.
        if (uploadFileListParam.size() <= 0) { return false; }

        if (data == null) {
            return false;
        }

        // Only the presence of "type" is required; its value is not read here.
        if (!data.containsKey("type")) {
            return false;
        }

        if (!data.containsKey("authCode") || data.get("authCode") == null || data.get("authCode").length() < 1) {
            return false;
        }
        // Each required value must be non-null and non-empty before it is copied into its field.
        authCodeParam = data.get("authCode");

        if (!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1) {
            return false;
        }
        urlParam = data.get("url");

        if (!data.containsKey("destName") || data.get("destName") == null || data.get("destName").length() < 1) {
            return false;
        }
        destNameParam = data.get("destName");

        // The bucket default is written back into data only; this class does not read it.
        if (!data.containsKey("bucket") || data.get("bucket") == null || data.get("bucket").length() < 1) {
            data.put("bucket", "transceivertoolsg");
        }

        if (!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        // methodParam is read after the default is applied, so it is never empty here.
        methodParam = data.get("method");

        // An empty string is accepted for sensitiveInfo; only a missing or null value is replaced.
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }

        return true;
    }

    @Override
    public void executeTask() {

        // Taken before the try so the finally block can compute the total time on every path,
        // including early return and exceptions.
        long startTimestamp = System.currentTimeMillis();
        try {
            String msg = data.toString();
            ArrayList<UploadFileInfo> fileList = uploadFileListParam;
            LogUtil.debug("TaskId=%d Begin: msg=%s, startTimeStamp=%d, filelist: %s", taskID, msg, startTimestamp, UploadFileInfo.getAllFileName(uploadFileListParam));
            // An empty list returns early, but the finally block still writes event_code and
            // event_total_time.
            if (fileList.size() == 0) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Get src filelist is empty", this.taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }
            int uploadTc = this.uploadFilesToCos(fileList);
            // uploadFilesToCos has already set status, so only the error code is copied here.
            errorCode = uploadTc;


        } catch (Exception ex) {
            // Any exception thrown by the steps above, including a null data map or file list,
            // ends as FAILED with an unknown-failure code.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.debug("TaskId=%d Fail:%s", this.taskID, ex.toString());
        } finally {
            LogUtil.debug("TaskId=%d End ", this.taskID);

            //report
            result.put("event_code", String.valueOf(errorCode));
            // Total time covers logging, compression and upload, measured from the start of
            // executeTask.
            long upload_netcommand_time = System.currentTimeMillis() - startTimestamp;
            result.put("event_total_time", String.valueOf(upload_netcommand_time));
        }
    }
}
