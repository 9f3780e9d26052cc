/*
 * Keeps the current credentials as a single CosTokenBean behind a lazily created instance for the
 * whole process. updateToken reads a map of strings, such as the cosInfo values PerfSightReporter
 * parses, and replaces the stored bean only when every required field is present. updateToken is
 * synchronized on the instance, so two rebuilds never interleave.
 */
package cos;

import com.tencent.hawk.bridge.HawkLogger;

import java.util.Map;

import device.StringUtils2;

public class CosTokenManager {
    private static CosTokenManager instance;
    private CosTokenBean token = null;

    /**
     * Synchronized on the class so that two first callers cannot create two instances.
     */
    public static synchronized CosTokenManager getInstance() {
        if (instance == null) {
            instance = new CosTokenManager();
        }

        return instance;
    }

    /**
     * A rejected or failing update only logs and returns, leaving the previously stored bean in
     * place.
     */
    public synchronized void updateToken(Map map) {
        try {
            if (map == null || map.isEmpty()) {
                HawkLogger.d("[OPE_BIN] update token failed: map is empty");
                return;
            }

            // bucket, region, domain, tmpSecretId, tmpSecretKey and sessionToken must all pass the
            // blank check, so a map holding only bucket and region takes the else branch.
            if (!StringUtils2.isBlank((String) map.get("bucket")) && !StringUtils2.isBlank((String) map.get("region")) && !StringUtils2.isBlank((String) map.get("domain")) && !StringUtils2.isBlank((String) map.get("tmpSecretId")) && !StringUtils2.isBlank((String) map.get("tmpSecretKey")) && !StringUtils2.isBlank((String) map.get("sessionToken"))) {
                // A fresh bean is built rather than the old one edited, so no field from an
                // earlier token carries over.
                this.token = new CosTokenBean();
                this.token.bucket = (String) map.get("bucket");
                this.token.region = (String) map.get("region");
                this.token.domain = (String) map.get("domain");
                this.token.tmpSecretId = (String) map.get("tmpSecretId");
                this.token.tmpSecretKey = (String) map.get("tmpSecretKey");
                this.token.sessionToken = (String) map.get("sessionToken");
                // xcosStorageClass is optional, so storageClass may stay null.
                this.token.storageClass = (String) map.get("xcosStorageClass");
                this.token.logToken();
            } else {
                HawkLogger.d("[OPE_BIN]token field is empty");
            }
        } catch (Throwable e) {
            // A value that is not a String makes its cast throw ClassCastException, which ends up
            // here.
            HawkLogger.e("[OPE_BIN]update token failed");
            HawkLogger.e(e.getMessage());
        }
    }
}
