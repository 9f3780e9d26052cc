package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

/**
 * Local task TAPD: the same upload as LOG, with the grant taken from the TGPA file-token
 * interface that the TAPD queries sit beside.
 */
public class UploadTapdFile extends UploadFile {
    public UploadTapdFile() {
        tokenLocation = ConfigConsts.UPLOADFILE_LOCATION_TGPA;
    }
}
