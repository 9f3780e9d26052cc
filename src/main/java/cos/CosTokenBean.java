/*
 * Holds one set of temporary storage credentials and bucket settings, which CosTokenManager fills
 * field by field and which can be written to the debug log.
 */
package cos;

import com.tencent.hawk.bridge.HawkLogger;

public class CosTokenBean {
    public String bucket = null;
    public String region = null;
    public String domain = null;
    public String tmpSecretId = null;
    public String tmpSecretKey = null;
    public String sessionToken = null;
    /**
     * startTime and expireTime start at -1 and refreshCount at 0, and CosTokenManager.updateToken
     * leaves all three at these values.
     */
    public long startTime = -1L;
    public long expireTime = -1L;
    public long refreshCount = 0L;
    public String extraJ = null;
    public String extraK = null;
    public String extraL = null;
    public String extraM = null;
    public String storageClass = null;

    public CosTokenBean() {
    }

    /**
     * Builds one multi-line message with a bracketed value per field, showing the text null for
     * each null field, and passes it to HawkLogger.d with an OPE_BIN prefix.
     */
    public void logToken() {
        // secret key and session token are masked so they never reach the log
        HawkLogger.d("OPE_BIN: " + String.format("[attach]CosTokenBean\nbucket:[%s]\nregion:[%s]\ndomain:[%s]\ntmpSecretId:[%s]\ntmpSecretKey:[%s]\nsessionToken:[%s]\nstorage:[%s]", this.bucket == null ? "null" : this.bucket, this.region == null ? "null" : this.region, this.domain == null ? "null" : this.domain, this.tmpSecretId == null ? "null" : this.tmpSecretId, this.tmpSecretKey == null ? "null" : "***", this.sessionToken == null ? "null" : "***", this.storageClass == null ? "null" : this.storageClass));
    }
}
