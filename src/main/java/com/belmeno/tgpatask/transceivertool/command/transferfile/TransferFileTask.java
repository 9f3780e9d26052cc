/*
 * Uploads log files named by a task's parameters: validates and defaults the parameters, restricts
 * the source path to app-owned storage, and either fans out into one child task per file or zips
 * and uploads a single file. checkParamValid must run before executeTask, since it copies the map
 * entries into the *Param fields that executeTask reads. executeTask resolves the path, lists
 * matching files newest first, then branches on how many were found. The multi-file branch queues
 * new TransferFileTask instances with type "log", each holding one file, so each child later takes
 * the single-file branch. The single-file branch checks sizes, compresses into a zip under the
 * external files directory and hands it to ReportBase for upload; the result map collects report
 * fields throughout.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransferFileTask extends TNetCommandTask {

    /**
     * 上传文件地址或目录
     */
    private String logPathParam = "";

    /**
     * 上传鉴权码
     */
    private String authCodeParam = "";

    /**
     * 上传鉴权码
     */
    private String authCodesParam = "";

    /**
     * 上传域名
     */
    private String urlParam = "";

    /**
     * 上传文件名
     */
    private String destNameParam = "";

    /**
     * 上传方式
     */
    private String methodParam = "";

    /**
     * 上传文件数量
     */
    private int maxFileNumParam = 0;

    /**
     * 上传文件大小
     */
    private long maxFileSizeParam = 0;

    /**
     * 上传文件名后缀
     */
    private String suffixParam = "";

    /**
     * 构造函数
     *
     * @param name      子指令类型
     * @param taskID    子指令任务ID
     * @param type      TNET框架类型
     * @param data      子指令参数和结果
     * @param taskScene 测试场景类型
     */
    public TransferFileTask(String name, long taskID, String type,
                            Map<String, String> data, String taskScene) {
        // Copies the caller's map into a new one, so later defaults written by checkParamValid and
        // per-child edits never touch the caller's map.
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;   //直接获取子指令的功能属性即可

        result = new HashMap<>();
        this.data = new HashMap<>();

        this.data.putAll(data);

        // Every report key is pre-filled with an empty string so the map has a full set of fields
        // even when the task returns early. event_id is a fresh UUID, so each child task created
        // for a multi-file upload gets its own.
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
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
     * 判断文件是否在用户目录下
     *
     * @param path 文件路径
     * @return 是否在用户目录下
     */
    private boolean checkFileGDPR(String path) {
        // Returns false whenever the external files directory or package name is unavailable, so
        // no path is accepted without a reference directory.
        String fileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String packageName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if (fileDir == null || fileDir.length() == 0 || packageName == null || packageName.length() == 0) {
            return false;
        }

        // Plain substring test: any path containing "..", even inside a file name, is refused
        // before any resolution happens.
        if (path.contains("..")) {    //校验不能跳转到其他目录
            return false;
        }

        if (path.startsWith("/")) { //如果传入是绝对路径，只支持内部存储文件
            // Absolute paths pass only if they fall under the app data dir, the external files
            // dir, or the parent of the external files dir. The parent counts only when it is
            // named after the package; e.g. fileDir ".../com.x/files" has parent "com.x".
            File exPkgDir = new File(fileDir).getParentFile();
            String dataDir = TransceiverManager.getInstance().getAppContext().getApplicationInfo().dataDir;
            return isUnderDir(path, dataDir) || isUnderDir(path, fileDir)
                    || (exPkgDir != null && packageName.equals(exPkgDir.getName()) && isUnderDir(path, exPkgDir.getPath()));
        }

        // Relative paths without ".." are accepted here; executeTask later resolves them under the
        // external files directory.
        return true;
    }

    /**
     * 判断路径是否位于指定目录下
     *
     * @param path 文件路径
     * @param dir  目录
     * @return 是否位于目录下
     */
    private static boolean isUnderDir(String path, String dir) {
        // A null or empty dir never contains anything, so the caller's OR chain falls through to
        // the next candidate.
        if (dir == null || dir.length() == 0) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and symlinks, and the appended separator stops
            // "/data/app2" matching base "/data/app". The directory itself is not "under" itself.
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 压缩文件
     *
     * @param fileList 待压缩文件
     * @param zipPath 压缩文件路径 全路径=文件夹＋文件名
     * @param maxFileNumber 允许压缩文件个数
     * @return 错误码
     */
    private int compressFile(ArrayList<UploadFileInfo> fileList, String zipPath, int maxFileNumber) {
        // Writes up to maxFileNumber entries from fileList into a new zip at zipPath and returns
        // an ErrorCode key; failures are reported through the code, never thrown.
        ZipOutputStream out = null;
        FileInputStream ins = null;
        int retcode = ErrorCode.SUCCESS.getKey();
        File filetemp = new File(zipPath);
        try {
            out = new ZipOutputStream(new FileOutputStream(filetemp));
            int index = 0;
            for (UploadFileInfo v : fileList) {
                ins = new FileInputStream(v.fileHandle);
                // Entries are named by file name only. Two files with the same name from different
                // directories would make ZipOutputStream throw a duplicate-entry ZipException,
                // reported as ERROR_SYSTEM_IO.
                out.putNextEntry(new ZipEntry(v.fileHandle.getName()));
                byte[] datas = new byte[1024];
                int reads;
                while ((reads = ins.read(datas)) != -1) {
                    out.write(datas, 0, reads);
                }
                ins.close();
                index++;

                // Stops after maxFileNumber entries; e.g. with 5 files and a limit of 3, only the
                // first three in list order are zipped.
                if (index >= maxFileNumber) {
                    break;
                }
            }
            out.close();
        } catch (FileNotFoundException e) {
            // Raised when a source file or the zip target cannot be opened, including when the zip
            // directory could not be created.
            retcode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException e) {
            retcode = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (ins != null) {
                    ins.close();
                }
            } catch (IOException e) {
                // Close failures are only printed; retcode keeps whatever the try block produced.
                e.printStackTrace();
            }
        }

        return retcode;
    }

    /**
     * 获取排序后的文件列表
     *
     * @param path 目录路径
     * @return 文件列表
     */
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String path) {
        // Returns an empty list, never null, when nothing matches or the directory cannot be
        // listed.
        ArrayList<UploadFileInfo> todoList = new ArrayList<>();

        // Dropping a trailing slash makes "dir/" behave like "dir" for the existence check below.
        if (path != null && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        if (!FileUtil.checkFileExsits(path)) {
            //文件不存在，需要通配
            String[] onelevel = path.split("/");
            if (onelevel.length >= 3) {
                String reg = onelevel[onelevel.length - 1];     //通配文件名称
                Pattern r;
                try {
                    // An invalid regex ends the search with an empty list rather than an
                    // exception.
                    r = Pattern.compile(reg);
                } catch (Exception e) {
                    e.printStackTrace();
                    return todoList;
                }

                StringBuilder directorystr = new StringBuilder();
                for (int i = 0; i < onelevel.length - 1; i++) {
                    // Empty segments from the leading slash or doubled slashes are skipped, so the
                    // rebuilt directory always starts with a single "/".
                    if (onelevel[i].length() > 0) {
                        directorystr.append("/");
                        directorystr.append(onelevel[i]);
                    }
                }

                File file = new File(directorystr.toString());
                // If the rebuilt parent is a regular file, it is added as-is without being matched
                // against the pattern.
                if (file.isFile()) {    //是文件，添加文件本身
                    todoList.add(new UploadFileInfo(file));
                } else if (file.isDirectory()) {
                    File[] fileArry = file.listFiles();
                    if (fileArry != null) {
                        for (File filelist : fileArry) {
                            // matches() requires the whole file name to fit the pattern, and
                            // subdirectories are never descended into.
                            if (filelist.isFile() && r.matcher(filelist.getName()).matches()) {
                                todoList.add(new UploadFileInfo(filelist));
                            }
                        }
                    }
                }
            }
        } else {
            // An existing file yields a one-element list; an existing directory yields its direct
            // regular files only.
            File file = new File(path);
            if (file.isFile()) {    //是文件，添加文件本身
                todoList.add(new UploadFileInfo(file));
            } else if (file.isDirectory()) {
                File[] fileArry = file.listFiles();

                if (fileArry == null) {
                    return todoList;
                }

                for (File filelist : fileArry) {
                    if (filelist.isFile()) {
                        todoList.add(new UploadFileInfo(filelist));
                    }
                }
            }
        }

        // Order depends on UploadFileInfo's own comparison; after the reverse, callers that take
        // the first N entries get the newest N.
        Collections.sort(todoList);     //按时间从小到大顺序排列
        Collections.reverse(todoList);  //按时间从大到小逆序排列

        return todoList;
    }

    /**
     * 获取文件大小
     *
     * @param fileList      文件列表
     * @param maxFileNumber 允许统计的文件数量
     * @return 文件大小
     */
    private long getFileSize(ArrayList<UploadFileInfo> fileList, int maxFileNumber) {
        // Sums fileSize over the first maxFileNumber entries; a limit outside 1..10 returns 0,
        // which executeTask then rejects as a bad size.
        int index = 0;
        long filesize = 0;

        if (maxFileNumber < 1 || maxFileNumber > 10) {
            return filesize;
        }

        for (UploadFileInfo v : fileList) {
            if (index < maxFileNumber) {
                filesize += v.fileSize;
            } else {
                break;
            }
            index++;
        }

        return filesize;
    }

    /**
     * 校验当前子指令是否有效，校验子指令参数是否填写完整。
     *
     * @return 指令参数是否全部有效
     */
    @Override
    public boolean checkParamValid() {
        // Required keys are type, logPath, authCode, authCodes, url and destName; a missing or
        // empty value makes the task invalid. The others get defaults written back into data, so
        // child tasks copying data inherit them.
        if (data == null) {
            return false;
        }

        if (!data.containsKey("type")) {
            return false;
        }

        if (!data.containsKey("logPath") || data.get("logPath") == null
                || data.get("logPath").length() < 1) {
            return false;
        } else {
            logPathParam = data.get("logPath");
        }

        if (!data.containsKey("authCode") || data.get("authCode") == null
                || data.get("authCode").length() < 1) {
            return false;
        } else {
            authCodeParam = data.get("authCode");
        }

        if (!data.containsKey("authCodes") || data.get("authCodes") == null
                || data.get("authCodes").length() < 1) {
            return false;
        } else {
            authCodesParam = data.get("authCodes");
        }

        if (!data.containsKey("url") || data.get("url") == null
                || data.get("url").length() < 1) {
            return false;
        } else {
            urlParam = data.get("url");
        }

        if (!data.containsKey("destName") || data.get("destName") == null
                || data.get("destName").length() < 1) {
            return false;
        } else {
            destNameParam = data.get("destName");
        }

        if (!data.containsKey("bucket") || data.get("bucket") == null
                || data.get("bucket").length() < 1) {
            //设置默认bucket值
            data.put("bucket", "transceivertool");
        }

        // suffix is optional and may be null here; executeTask checks for null and empty before
        // using it.
        suffixParam = data.get("suffix");

        if (!data.containsKey("method") || data.get("method") == null
                || data.get("method").length() < 1) {
            //设置默认上传方法
            data.put("method", "tdm-binary");
        }
        methodParam = data.get("method");

        try {
            // Integer.parseInt throws on a missing (null) or non-numeric value, and the catch
            // falls back to 10. Out-of-range values are clamped to 10, e.g. "0" or "25" both
            // become 10.
            int maxFileNum = Integer.parseInt(data.get("maxFileNum"));   //单位为包/个
            if (maxFileNum < 1 || maxFileNum > 10) {
                maxFileNum = 10;
                data.put("maxFileNum", String.valueOf(maxFileNum));
            }
            maxFileNumParam = maxFileNum;
        } catch (Exception e) {
            //设置默认最大值
            data.put("maxFileNum", String.valueOf(10));
            maxFileNumParam = 10;
        }

        try {
            int maxFileSize = Integer.parseInt(data.get("maxFileSize"));
            // The limit is in bytes, at most 100 * 1024 * 1024 = 104857600; "0", a negative value
            // or anything unparsable becomes that maximum.
            if (maxFileSize < 1 || maxFileSize > 100 * 1024 * 1024) {
                maxFileSize = 100 * 1024 * 1024;
                data.put("maxFileSize", String.valueOf(maxFileSize));
            }
            maxFileSizeParam = maxFileSize;
        } catch (Exception e) {
            //设置默认最大值
            data.put("maxFileSize", String.valueOf(100 * 1024 * 1024));
            maxFileSizeParam = 100 * 1024 * 1024;
        }

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            //设置默认敏感信息
            data.put("sensitiveInfo", "");
        }

        return true;
    }

    /**
     * 当前指令的实现过程
     */
    @Override
    public void executeTask() {
        // The logged copy drops both auth code keys; data itself still holds them for the upload
        // and for child tasks.
        long beginTimeStamp = System.currentTimeMillis();
        //日志中不输出鉴权码
        Map<String, String> logData = new HashMap<>(data);
        logData.remove("authCode");
        logData.remove("authCodes");
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, logData.toString(), beginTimeStamp));
        try {
            // The path check runs before anything touches the file system or fills the result map.
            if (!checkFileGDPR(this.logPathParam)) {    //判断目录是否是用户目录
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: checkFileGDPR fail", taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                return;
            }

            result.put("filename", data.get("logPath"));
            result.put("client_path", data.get("logPath"));
            result.put("server_path", data.get("destName"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            // The task type must appear in the control config's released function list; otherwise
            // only errorCode is set before returning.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)) { //判断指令是否可用
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                this.errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            String fullpathFile;
            // Relative paths are joined to the external files directory, matching what
            // checkFileGDPR allowed for them.
            if (!logPathParam.startsWith("/")) {
                //表示采用相对目录
                fullpathFile = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + logPathParam;
            } else {
                //表示采用绝对目录
                fullpathFile = logPathParam;
            }
            ArrayList<UploadFileInfo> todoList = getFileListOrderByTimeDesc(fullpathFile);      //获取源文件列表
            if (todoList.size() == 0) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Get src filelist is empty", taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
            } else if (todoList.size() > 1) {  //遍历执行所有文件子指令
                // The first ";;"-separated element is never used; children take elements
                // 1..maxFileNum. E.g. "x;;a;;b" gives 3 elements, enough for maxFileNum 2 but not
                // 3.
                String[] authCodes = authCodesParam.split(";;");
                if (authCodes.length - 1 < maxFileNumParam) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: maxFileNum=%d,authcode.size=%d", taskID, maxFileNumParam, authCodes.length));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }

                // Takes the newest files up to maxFileNum; each child gets one file as logPath and
                // one auth code, so the child finds exactly one file and uploads it directly.
                for (int index = 0; index < todoList.size() && index < maxFileNumParam; index++) {
                    String destName;
                    if (suffixParam != null && !suffixParam.isEmpty()) {
                        // Names are numbered from 1; e.g. destName "log" with suffix ".zip" gives
                        // "log_1.zip", "log_2.zip", and so on.
                        destName = String.format(Locale.ENGLISH, "%s_%d%s", destNameParam, index + 1, suffixParam);
                    } else {
                        destName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, index + 1);
                    }

                    UploadFileInfo file = todoList.get(index);
                    String filename = file.fileHandle.getPath();
                    Map<String, String> exeParam = new HashMap<>(this.data);
                    exeParam.put("authCode", authCodes[index + 1]);
                    exeParam.put("destName", destName);
                    exeParam.put("logPath", filename);
                    // The child keeps this task's name, taskID and scene but copies the
                    // already-defaulted data, so it still needs its own parameter check before it
                    // runs.
                    TransferFileTask task = new TransferFileTask(this.name, this.taskID, "log", exeParam, this.taskScene);
                    TransceiverManager.getInstance().addTaskList(1, task);

                    LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d add task: logPath=%s,destName=%s", taskID, filename, destName));
                }

                // This parent task is DONE once the children are queued; the uploads and their
                // results belong to the children.
                this.status = TaskStatus.DONE.getKey();
                this.errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                // Only one file reaches this branch, so this is that file's size. It must be
                // between 1 and maxFileSizeParam bytes, so an empty file fails here.
                long filesize = getFileSize(todoList, this.maxFileNumParam);
                result.put("filesize", String.valueOf(filesize));
                if (filesize > this.maxFileSizeParam || (filesize < 1)) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Src fileSize is not ok: %d", taskID, filesize));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                    return;
                }

                String savedir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());  //保存待压缩文件的目录
                if (savedir == null || savedir.length() == 0) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: can not get exFileDir", taskID));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    return;
                }

                // Either form ends in "ENQSDK/zipfiles/"; e.g. "/x/files" becomes
                // "/x/files/ENQSDK/zipfiles/".
                if (!savedir.endsWith("/")) {
                    savedir = String.format("%s/ENQSDK/zipfiles/", savedir);
                } else {
                    savedir = String.format("%sENQSDK/zipfiles/", savedir);
                }
                File file = new File(savedir);
                if (!file.exists()) {
                    // A mkdirs failure is only logged; it later shows up as a compressFile error
                    // when the zip cannot be created.
                    LogUtil.v(tag, String.valueOf(file.mkdirs()));
                }

                String filefullpath = String.format("%s%s", savedir, this.destNameParam);
                // destName is joined to the zip directory and must stay inside it after
                // canonicalization; e.g. "../x" resolves outside and is rejected.
                String zipDirPath = file.getCanonicalPath() + File.separator;
                if (!new File(filefullpath).getCanonicalPath().startsWith(zipDirPath)) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: invalid destName %s", taskID, this.destNameParam));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }
                // errorCode is reused for the compression result and is replaced by the upload
                // result below.
                this.errorCode = compressFile(todoList, filefullpath, this.maxFileNumParam);
                long compressEndTimeStamp = System.currentTimeMillis();
                LogUtil.v(tag, String.valueOf(compressEndTimeStamp));
                if (this.errorCode == ErrorCode.SUCCESS.getKey() && FileUtil.checkFileExsits(filefullpath)) {
                    long compressFileSize = FileUtil.getFileSize(filefullpath);
                    // The zip must be non-empty and at most 20 * 1024 * 1024 = 20971520 bytes, a
                    // separate limit from maxFileSizeParam, which applies to the source.
                    if (compressFileSize > 20 * 1024 * 1024 || compressFileSize < 1) {
                        LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: compressed filesize is not ok: %d", taskID, compressFileSize));
                        this.status = TaskStatus.FAILED.getKey();
                        this.errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                        return;
                    }
                } else {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Compress zip file %s", taskID, filefullpath));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                    return;
                }

                ReportBase reportBase = ReportBase.getInstance();
                // The zip is uploaded under destNameParam using the single authCode, not the
                // authCodes list.
                this.errorCode = reportBase.upload2Cos(filefullpath, this.destNameParam, this.urlParam,
                        this.authCodeParam, this.methodParam);
                long uploadEndTimeStamp = System.currentTimeMillis();
                // upload_time spans only the upload, measured from the end of compression.
                result.put("upload_time", String.valueOf(uploadEndTimeStamp - compressEndTimeStamp));

                if (errorCode == ErrorCode.SUCCESS.getKey()) {
                    this.status = TaskStatus.DONE.getKey();
                } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                    // A null HTTP response is treated as a timeout and marked REDO, distinct from
                    // the FAILED status used for other upload errors.
                    this.status = TaskStatus.REDO.getKey();
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:response is null(timeout) ", taskID));
                } else {
                    this.status = TaskStatus.FAILED.getKey();
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Faild:cos server error(reporter invalid/auth fail/parse fail) ", taskID));
                }
            }
        } catch (Exception e) {
            // Catches anything thrown, including IOException from getCanonicalPath, so the task
            // always ends with a status and error code.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End ", taskID));
            // Runs after every early return as well, so event_code and event_total_time are always
            // reported.
            result.put("event_code", String.valueOf(this.errorCode));
            long endTimeStamp = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTimeStamp - beginTimeStamp));
        }
    }
}
