/*
 * Declares a file-moving component: enabled and overwrite switches, moving or copying files into a
 * target directory, and removing files apart from an exclusion list.
 */
package com.belmeno.mgpa.gradish;

import java.util.List;

public interface FileMover {
    public static final String fileMoverKey = SdkConstants.NAME + "_IFileMover";

    void setEnabled(boolean isEnable);
    boolean isEnabled();
    boolean removeFiles(List exclude);
    void moveFile(String path, boolean fileType, String targetDir);
    String copyFile(String md5, String fileName);
    void setOverwrite(boolean isOverride);
    String getTargetDir();
}
