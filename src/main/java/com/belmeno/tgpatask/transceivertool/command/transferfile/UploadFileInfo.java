/*
 * Holds one candidate upload: the file plus its modification time and size, read once at
 * construction. Sorting and batching decisions use these stored values, not fresh reads of the
 * file.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import java.io.File;
import java.util.ArrayList;

class UploadFileInfo implements Comparable<UploadFileInfo> {
    public File fileHandle;
    public long modifyTime;
    public long fileSize;

    /**
     * Later changes to the file on disk are not reflected in these values.
     */
    UploadFileInfo(File file) {
        fileHandle = file;
        modifyTime = file.lastModified();
        fileSize = file.length();
    }

    /**
     * Each name is followed by ";", including the last one.
     */
    public static String getAllFileName(ArrayList<UploadFileInfo> fileList) {
        StringBuilder allFileName = new StringBuilder();
        for(UploadFileInfo fileName : fileList) {
            allFileName.append(fileName.fileHandle.getName());
            allFileName.append(";");
        }
        return allFileName.toString();
    }

    @Override
    public int compareTo(UploadFileInfo other) {
        return Long.compare(modifyTime, other.modifyTime);
    }
}
