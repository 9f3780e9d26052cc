package com.belmeno.mgpa.gradish;

public enum DownloadResult {
    VMP_SUCCESS(0),
    VMP_NETWORK_ERROR(1),
    VMP_PARSE_ERROR(2);

    private final int code;

    DownloadResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
