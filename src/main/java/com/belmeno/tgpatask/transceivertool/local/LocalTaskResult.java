package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;

public class LocalTaskResult {
    public ErrorCode errorCode;
    public String errorDesc;

    public LocalTaskResult(ErrorCode errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }
}
