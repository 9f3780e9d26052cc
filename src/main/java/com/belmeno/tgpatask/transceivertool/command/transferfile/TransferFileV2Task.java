/*
 * Turns one transfer-file command into upload subtasks. checkParamValid must run first: it
 * validates the message, expands the semicolon-separated log paths and fills the *Param fields
 * that executeTask reads. executeTask calls prepare to gate the task and fill the result map, then
 * collects files by exact path or wildcard within the modification-time window, keeps the newest
 * ones and batches them by size and count. It queues one TransferFileV2SubTask per batch on
 * TransceiverManager, each with its own auth code and numbered destination name.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class TransferFileV2Task extends TNetCommandTask{
    /**
     * Upper bound used twice: a larger maxFileNum is clamped to it, and more files than this found
     * in total fails the task.
     */
    private static final int DEFAUT_TOTAL_FILE_MAX_NUM = 100;
    private static final int DEFAUT_TASK_FILE_MAX_NUM = 20;
    /**
     * 80 MiB (83,886,080 bytes): a file above this is uploaded alone, and a batch is closed once
     * its running total passes it.
     */
    private static final long DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE = 80*1024*1024;
    /**
     * Seven days, 604,800,000 ms; the int product fits below Integer.MAX_VALUE, so it widens to
     * long without overflow.
     */
    private static final long DEFAULT_FILE_MODIFY_TIME_INTERVAL = 7*24*3600*1000;

    /**
     * Parsed copies of the message, set by checkParamValid; executeTask uses them, so their
     * defaults apply if it was never called.
     */
    private String urlParam = "";
    private String logPathParam = "";
    private String authCodesParam = "";
    private String destNameParam = "";
    private long startTimeParam = 0;
    private long endTimeParam = 0;
    private int maxFileNumParam = 0;
    private String suffixParam = "";

    /**
     * Constructor.
     *
     * @param taskName  task name
     * @param msg       task message
     */
    public TransferFileV2Task(String taskName, long taskID, String taskType, Map<String, String> msg,
                              String taskScene) {
        name = taskName;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = taskType;
        // Every reporting key is put in up front as an empty string, so the result has the same
        // key set even when the task fails before prepare fills them.
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(msg);
        this.result.put("taskScene", taskScene);
        this.result.put("taskid", String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", taskName);
        this.result.put("network_type", "");
        this.result.put("client_addr", "");
        this.result.put("filename", "");
        this.result.put("filesize", "");
        this.result.put("client_path", "");
        this.result.put("server_path", "");
        this.result.put("upload_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    /**
     * Checks every entry of the semicolon-separated list. One failing entry rejects the whole
     * list.
     */
    private boolean checkFileGDPR(String filePath){    //打包时绝对路径精确到包名即可
        String basePath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String packageName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if (basePath == null || basePath.length() == 0 || packageName == null || packageName.length() == 0){
            return false;
        } else if(filePath.contains("..")){
            return false;
        }
        for (String item : filePath.split(";")) {
            if (item == null || item.trim().isEmpty()) {
                continue;
            }
            String normalized = item.replace("\\", "/");
            // An absolute entry passes if it is under basePath plus "/" or has the package name as
            // a full segment, e.g. "/sdcard/x/com.example.app/a.log" with package
            // "com.example.app"; relative entries pass as they are.
            if (normalized.startsWith("/") && !normalized.startsWith(basePath + "/")
                    && !hasPathSegment(normalized, packageName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches whole segments only, so with segment "com.example.app" the path
     * "/x/com.example.app.bak/a" does not match.
     */
    private boolean hasPathSegment(String path, String segment) {
        for (String part : path.split("/")) {
            if (part.equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both bounds are inclusive. A missing file reports lastModified 0, so it falls outside any
     * window that starts after 0.
     */
    private boolean checkFileModifyTime(File fileHandle, long startTime, long endTime){
        if(fileHandle == null) {
            return false;
        }

        long fileModifyTime = fileHandle.lastModified();
        return fileModifyTime >= startTime && fileModifyTime <= endTime;
    }

    private long getAllFileSize(ArrayList<UploadFileInfo> allFileList) {
        long fileSize = 0;
        for (UploadFileInfo fileInfo : allFileList) {
            fileSize += fileInfo.fileSize;
        }
        return fileSize;
    }

    /**
     * A regular file is taken only if it lies inside the window; a file outside it yields an empty
     * list instead of falling through to the directory branch. A directory is scanned one level
     * deep with no name filter.
     */
    private ArrayList<UploadFileInfo> getFileList(String logPath, long startTime, long endTime) {
        ArrayList<UploadFileInfo> fileList = new ArrayList<>();
        File srcFile = new File(logPath);
        /* just get one file */
        if (srcFile.isFile() && checkFileModifyTime(srcFile, startTime, endTime)){
            fileList.add(new UploadFileInfo(srcFile));
            return fileList;
        }
        else if (srcFile.isDirectory()){
            return getFileList(srcFile, null, startTime, endTime);
        } else {
            return fileList;
        }
    }

    /**
     * Returns files gathered from every entry in the list, with duplicates kept if entries
     * overlap. An existing path is taken directly. Otherwise its last segment is treated as a
     * wildcard inside the parent directory.
     */
    private ArrayList<UploadFileInfo> getUploadFileList(String logPath, long startTime, long endTime) {
        ArrayList<UploadFileInfo> fileList = new ArrayList<>();
        String[] files = null;

        if (logPath == null || logPath.isEmpty()) {
            return fileList;
        }

        files = logPath.split(";");
        for (String item : files) {
            if (item == null || item.trim().isEmpty()){
                continue;
            }

            if (item.contains("\\")) {
                item = item.replace("\\", "/");
            }

            // Dropping a trailing "/" makes the last segment a name, so "logs/" and "logs" resolve
            // alike.
            if (item.endsWith("/")){
                item = item.substring(0, item.length()-1);
            }

            if (FileUtil.checkFileExsits(item)) {
                fileList.addAll(getFileList(item, startTime, endTime));
                continue;
            }

            // checkParamValid has made every entry absolute or prefixed with the storage dir and a
            // separator, so a "/" is present here once backslashes are converted.
            int lastPathIndex = item.lastIndexOf("/");
            String regDirPath = item.substring(0, lastPathIndex);
            // If the parent directory does not exist, the entry adds nothing, and no error is
            // reported.
            if (FileUtil.checkDirExsits(regDirPath)) {
                // Dots are escaped before "*" and "?" add their own dots, which must stay
                // unescaped; "app?.log" becomes "app.\.log" and "*.log" becomes ".*\.log". Other
                // regex characters pass through unchanged.
                String filePattern = item.substring(lastPathIndex + 1)
                        .replace(".", "\\.")
                        .replace("*", ".*")
                        .replace("?", ".");
                try {
                    Pattern match = Pattern.compile(filePattern);
                    File regDirFileHandle = new File(regDirPath);
                    fileList.addAll(getFileList(regDirFileHandle, match, startTime, endTime));
                }catch (Exception ex) {
                    LogUtil.d(tag, "Pattern compilation failed for: " + filePattern);
                    continue;
                }
            }
        }

        return fileList;
    }

    /**
     * Runs inside executeTask: it first gates on the task type, then on the path check, and only
     * then copies the raw logPath and destName strings, not the expanded paths, into the result.
     */
    private ErrorCode prepare() {
        // Check config.
        if(TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type) == false) {
            LogUtil.e(tag, String.format("forbidden task type %s", type));
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
        }

        if (!checkFileGDPR(this.logPathParam)){
            LogUtil.debug("TaskId=%d Failed: checkFileGDPR fail", taskID);
            return ErrorCode.ERROR_PRIVATE_FILE;
        }

        this.result.put("filename", this.data.get("logPath"));
        this.result.put("client_path", this.data.get("logPath"));
        this.result.put("server_path", this.data.get("destName"));

        this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
        this.result.put("client_addr", TransceiverManager.getInstance().localIp4);

        return ErrorCode.SUCCESS;
    }

    /**
     * Returns false when type, logPath, authCodes, url or destName is missing or empty. Fields set
     * before a failing check, such as logPathParam, keep their values.
     */
    @Override
    public boolean checkParamValid() {
        if (this.data == null) {
            return false;
        } else if (this.data.containsKey("type") == false) {
            return false;
        }

        if ((this.data.containsKey("logPath") == false) ||(this.data.get("logPath") == null) || (this.data.get("logPath").length() < 1)) {
            return false;
        } else {
            //Concatenated source file path.
            String[] items = this.data.get("logPath").split(";");
            StringBuilder filePaths = new StringBuilder();
            boolean first = true;
            String filesStoreDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            String fileSeparator = File.separator;

            // Blank entries are dropped and relative ones are put under the external files dir, so
            // "a.log;/abs/b.log" becomes "<dir>/a.log;/abs/b.log".
            for (String item : items) {
                if (item == null || item.trim().isEmpty()) {
                    continue;
                }

                if (first == false) {
                    filePaths.append(";");
                }
                if (item.startsWith("/")) {
                    filePaths.append(item);
                } else {
                    filePaths.append(filesStoreDir).append(fileSeparator).append(item);
                }
                first = false;
            }
            logPathParam = filePaths.toString();

            long currentTimeMillis = System.currentTimeMillis();
            try {
                // An end time in the future is clamped to now, and a missing end time means now.
                if (this.data.containsKey("endTime") == true) {
                    long tmpEndTime = Long.parseLong(this.data.get("endTime"));
                    if (tmpEndTime > currentTimeMillis) {
                        endTimeParam = currentTimeMillis;
                    } else {
                        endTimeParam = tmpEndTime;
                    }
                } else {
                    endTimeParam = currentTimeMillis;
                }

                if (this.data.containsKey("startTime") == true) {
                    long tmpStartTime = Long.parseLong(this.data.get("startTime"));
                    // A start time at or after the end time, or a missing one, becomes end minus
                    // seven days.
                    if (tmpStartTime >= endTimeParam) {
                        startTimeParam = endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL;
                    } else {
                        startTimeParam = tmpStartTime;
                    }
                } else {
                    startTimeParam = endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL;
                }
            } catch (Exception ex) {
                LogUtil.debug("parse start/end time exception!");
            }

            // Clamps to 1..100. Missing or non-numeric values become 10, because parseInt(null)
            // throws. The clamped value is written back into data, so subtask messages copied from
            // it carry it too.
            try {
                int fileNumber = Integer.parseInt(this.data.get("maxFileNum"));
                if (fileNumber < 1) {
                    this.data.put("maxFileNum", String.valueOf(10));
                    maxFileNumParam = 10;
                } else if (fileNumber >= DEFAUT_TOTAL_FILE_MAX_NUM) {
                    this.data.put("maxFileNum", String.valueOf(DEFAUT_TOTAL_FILE_MAX_NUM));
                    maxFileNumParam = DEFAUT_TOTAL_FILE_MAX_NUM;
                } else {
                    this.data.put("maxFileNum", String.valueOf(fileNumber));
                    maxFileNumParam = fileNumber;
                }
            } catch (Exception ex) {
                this.data.put("maxFileNum", String.valueOf(10));
                maxFileNumParam = 10;
            }

            if ((this.data.containsKey("authCodes") == false) ||(this.data.get("authCodes") == null) || (this.data.get("authCodes").length() < 1)) {
                return false;
            }
            authCodesParam = this.data.get("authCodes");

            if ((this.data.containsKey("url") == false) ||(this.data.get("url") == null) || (this.data.get("url").length() < 1)) {
                return false;
            }
            urlParam = this.data.get("url");

            if ((this.data.containsKey("destName") == false) ||(this.data.get("destName") == null) || (this.data.get("destName").length() < 1)) {
                return false;
            }
            destNameParam = this.data.get("destName");

            // May be null; every use checks for null and empty.
            suffixParam = this.data.get("suffix");

            // The defaults are written into data, so each subtask map copied from it includes
            // bucket and sensitiveInfo.
            if ((this.data.containsKey("bucket") == false) || this.data.get("bucket") == null || this.data.get("bucket").length() < 1) {
                this.data.put("bucket", "transceivertoolsg");
            }

            if ((this.data.containsKey("sensitiveInfo") == false) || this.data.get("sensitiveInfo") == null) {
                this.data.put("sensitiveInfo", "");
            }
        }

        return true;
    }

    /**
     * Sets status and errorCode on every path. The finally block records event_code and total time
     * even after the early returns.
     */
    @Override
    public void executeTask() {
        long currentTimeMillis = System.currentTimeMillis();
        long startTimeStamp = currentTimeMillis;
        long endTimeStamp = startTimeStamp;

        long srcFileSize = 0;
        try{
            // Auth codes are kept out of the log.
            HashMap<String, String> logMsg = new HashMap<>(data);
            logMsg.remove("authCodes");
            LogUtil.i(tag , String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, logMsg.toString(), startTimeStamp));

            //Prepare some foundation data.
            ErrorCode retCode = prepare();
            if (retCode != ErrorCode.SUCCESS) {
                this.status = TaskStatus.FAILED.getKey();
                errorCode = retCode.getKey();
                return;
            }

            // Get file list.
            ArrayList<UploadFileInfo> fileList = getUploadFileList(logPathParam, startTimeParam, endTimeParam);
            if (fileList.size() == 0) {
                LogUtil.debug("TaskId=%d Failed: Get src filelist is empty", taskID);
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            } else if (fileList.size() > DEFAUT_TOTAL_FILE_MAX_NUM){
                LogUtil.debug("TaskId=%d Failed: Get src filelist is too large, more then 100.", taskID);
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }

            // Newest first, the reverse of UploadFileInfo.compareTo, so the trim below keeps the
            // most recent files.
            Collections.sort(fileList, new Comparator<UploadFileInfo>() {
                @Override
                public int compare(UploadFileInfo left, UploadFileInfo right) {
                    return Long.compare(right.modifyTime, left.modifyTime);
                }
            });

            if (fileList.size() > maxFileNumParam) {
                fileList.subList(maxFileNumParam, fileList.size()).clear();
            }

            LogUtil.debug("TaskId=%d, all file name: %s.", taskID, UploadFileInfo.getAllFileName(fileList));
            srcFileSize = getAllFileSize(fileList);

            // Split subtask.
            ArrayList<UploadFileInfo> taskFileList = null;
            long fileSize = 0;
            long avgFileSize = srcFileSize/10;

            avgFileSize = Math.max(avgFileSize, DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE);

            // Index 0 of the ";;" split is never used. "a;;b;;c" gives codes b and c, so at most
            // two subtasks, named destName_1 and destName_2.
            String[] authCodes = authCodesParam.split(";;");
            int rightPos = 1;

            // The loop stops once the codes run out; files not yet queued are then dropped without
            // an error.
            for(int i = 0; (i < fileList.size()) && (rightPos <= authCodes.length - 1); i++) {
                if (taskFileList == null){
                    taskFileList = new ArrayList<>();
                    fileSize = 0;
                }

                UploadFileInfo currentUploadFile = fileList.get(i);
                long currentFileSize = currentUploadFile.fileSize;

                String authCode;
                String destFileName;
                // A large file takes the next code and number at once, while a batch still being
                // filled keeps waiting and later gets a higher number.
                if (currentFileSize > DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE) {
                    // Large files are uploaded on their own.
                    ArrayList<UploadFileInfo> separateList = new ArrayList<>();
                    separateList.add(currentUploadFile);
                    authCode = authCodes[rightPos];
                    if (suffixParam != null && !suffixParam.isEmpty()) {
                        destFileName = String.format(Locale.ENGLISH, "%s_%d%s", destNameParam, rightPos, suffixParam);
                    } else {
                        destFileName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, rightPos);
                    }
                    String separateFilePath = currentUploadFile.fileHandle.getPath();

                    Map<String, String> taskMsg = new HashMap<>(this.data);
                    taskMsg.put("authCode", authCode);
                    taskMsg.put("destName", destFileName);
                    taskMsg.put("logPath", separateFilePath);
                    TransceiverManager.getInstance().addTaskList(-1,
                            new TransferFileV2SubTask(name, taskID, "log",
                            taskMsg, taskScene, separateList));
                    LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, separateFilePath, destFileName);

                    rightPos++;
                    continue;
                }

                fileSize = fileSize + currentFileSize;
                taskFileList.add(currentUploadFile);

                // A batch is closed when the total exceeds 80 MiB or it reaches 20 files. Files of
                // 50 MB then 40 MB close one batch at 90 MB, so a batch can pass the limit by up
                // to one file.
                if (fileSize <= DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE && taskFileList.size() < DEFAUT_TASK_FILE_MAX_NUM) {
                    continue;
                }

                authCode = authCodes[rightPos];
                if (suffixParam != null && !suffixParam.isEmpty()) {
                    destFileName = String.format(Locale.ENGLISH, "%s_%d%s", destNameParam, rightPos, suffixParam);
                } else {
                    destFileName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, rightPos);
                }
                // A batch subtask is given the whole expanded path list as logPath; its actual
                // files come from taskFileList.
                String multipleFilePath = logPathParam;

                Map<String, String> taskMsg = new HashMap<>(this.data);
                taskMsg.put("authCode", authCode);
                taskMsg.put("destName", destFileName);
                taskMsg.put("logPath", multipleFilePath);
                TransceiverManager.getInstance().addTaskList(-1,
                        new TransferFileV2SubTask(name, taskID, "log",
                        taskMsg, taskScene, taskFileList));
                LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, multipleFilePath, destFileName);

                rightPos++;
                // The list now belongs to the queued subtask. Clearing the reference makes the
                // next iteration start a new list instead of adding to that one.
                taskFileList = null;
            }

            // Queues the last partial batch if a code is left, using the same test as the loop
            // condition.
            if ((taskFileList != null) && (taskFileList.size() > 0) && rightPos < authCodes.length) {
                String authCode = authCodes[rightPos];
                String destFileName;
                if (suffixParam != null && !suffixParam.isEmpty()) {
                    destFileName = String.format(Locale.ENGLISH, "%s_%d%s", destNameParam, rightPos, suffixParam);
                } else {
                    destFileName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, rightPos);
                }
                String multipleFilePath = logPathParam;

                Map<String, String> taskMsg = new HashMap<>(this.data);
                taskMsg.put("authCode", authCode);
                taskMsg.put("destName", destFileName);
                taskMsg.put("logPath", multipleFilePath);
                TransceiverManager.getInstance().addTaskList(-1,
                        new TransferFileV2SubTask(name, taskID, "log",
                        taskMsg, taskScene, taskFileList));
                LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, multipleFilePath, destFileName);
            }

            // Reported as DONE even if some files were dropped because the codes ran out.
            this.status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.debug("TaskId=%d Fail:%s", taskID, e.toString());
        } finally {
            endTimeStamp = System.currentTimeMillis();
            LogUtil.debug("TaskId=%d End, total time: %d", taskID, endTimeStamp - startTimeStamp);
            this.result.put("event_code",  String.valueOf(errorCode));
            this.result.put("event_total_time",  String.valueOf(endTimeStamp - startTimeStamp));
        }
    }

    /**
     * Scans only the top level of the directory. The time window is checked before the name
     * pattern, and the pattern must match the whole name. A null listFiles result gives an empty
     * list.
     */
    private ArrayList<UploadFileInfo> getFileList(File srcDirHandle, Pattern logPattern, long startTime, long endTime){
        ArrayList<UploadFileInfo> uploadFiles = new ArrayList<>();
        if (srcDirHandle == null || !srcDirHandle.isDirectory()) {
            return uploadFiles;
        }
        File[] list = srcDirHandle.listFiles();
        if(list == null || list.length == 0){
            return uploadFiles;
        }

        for(File logFile : list) {
            if (logFile.isFile() && checkFileModifyTime(logFile, startTime, endTime)) {
                if (logPattern == null) {
                    uploadFiles.add(new UploadFileInfo(logFile));
                } else if (logPattern.matcher(logFile.getName()).matches()) {
                    uploadFiles.add(new UploadFileInfo(logFile));
                }
            }
        }
        return uploadFiles;
    }

}
