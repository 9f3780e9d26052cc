/*
 * Sends POST requests to a report server and turns one reply into configuration and storage
 * credentials. init builds a single instance, which reads the server base URL from the app
 * manifest. refresh then calls fetchConfig, which sends device and app details through post. post
 * opens connections with openConnection and openUploadConnection, retries, follows redirects and
 * reads the body with readResponse. fetchConfig stores that body through Fetcher, and
 * parseResponse copies its cosInfo entries into extraParams and hands them to CosTokenManager
 * under the static lock.
 */
package cos;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.JsonReader;

import com.tencent.hawk.bridge.Fetcher;
import com.tencent.hawk.bridge.HawkLogger;
import com.tencent.hawk.bridge.HawkNative;
import com.tencent.hawk.bridge.MetaInfo;
import com.tencent.hawk.bridge.RTState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PerfSightReporter {
    private static PerfSightReporter instance = null;
    /**
     * Default base URL, which the PERFSIGHT.REPORT_URL manifest value replaces when present; the
     * value NA keeps standalone reporting off.
     */
    private String reportUrl = "https://android.perfsight.wetest.net";
    private Context context = null;
    /**
     * Set only after an HTTP 200 reply; it holds the first value of each header, or null when the
     * reply had none.
     */
    public Map responseHeaders = null;
    private static Object lock = new Object();
    private String appId = "";
    private String userId = "";
    /**
     * Collects cosInfo entries across replies and is never cleared here, so a key sent once stays
     * until a later reply overwrites it.
     */
    private Map extraParams = new HashMap();
    private PerfSightReporter(Context context, String appId, String userId) {
        this.context = context;
        this.appId = appId;
        this.userId = userId;
        PackageManager packageManager = this.context.getPackageManager();
        if (packageManager != null) {
            try {
                // PackageManager.GET_META_DATA is needed for metaData to be filled.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
                // An absent or empty meta-data bundle returns here, before the NA check, so
                // enableStandaloneReport is not called on this path.
                if (applicationInfo.metaData == null || applicationInfo.metaData.isEmpty()) {
                    return;
                }

                this.reportUrl = applicationInfo.metaData.getString("PERFSIGHT.REPORT_URL", this.reportUrl);
                HawkLogger.d("getManifestTargetURL: " + this.reportUrl);
            } catch (PackageManager.NameNotFoundException e) {
                // After a lookup failure the default URL is kept and the NA check below still
                // runs.
                HawkLogger.d("getManifestTargetURL " + e.getMessage());
            }
        }

        if (!this.reportUrl.equals("NA")) {
            HawkNative.enableStandaloneReport();
        }

    }
    /**
     * Expects a JSON object and reads only its cosInfo member, taking each value inside as a
     * string; every other member is skipped whole.
     */
    private void parseResponse(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        JsonReader reader = null;

        try {
            reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            reader.beginObject();

            // The inner loop ends only through break fields, once the top-level object has no
            // members left, so the outer loop makes one pass.
            fields:
            while(true) {
                while(true) {
                    if (!reader.hasNext()) {
                        break fields;
                    }

                    String name = reader.nextName();
                    if (name.equals("cosInfo")) {
                        reader.beginObject();

                        while(reader.hasNext()) {
                            String key = reader.nextName();
                            // A nested object or array here makes nextString throw
                            // IllegalStateException, which is caught below; entries read before it
                            // stay in extraParams, and updateToken is not reached for that reply.
                            String value = reader.nextString();
                            synchronized(lock) {
                                this.extraParams.put(key, value);
                            }
                        }

                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
            }

            reader.endObject();
            synchronized(lock) {
                // The whole accumulated map is passed, so CosTokenManager also sees keys from
                // earlier replies; holding lock keeps another parse from adding to it during the
                // copy.
                CosTokenManager.getInstance().updateToken(this.extraParams);
            }
        } catch (IOException | IllegalStateException e) {
            HawkLogger.w(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }

        }

    }
    /**
     * Returns null rather than an empty map when the connection reports no headers, and drops any
     * key whose value list is empty.
     */
    private Map readHeaders(HttpURLConnection connection) {
        HashMap headers = new HashMap();
        Map headerFields = connection.getHeaderFields();
        if (headerFields != null && headerFields.size() != 0) {
            Iterator iterator = headerFields.keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                List values = (List)headerFields.get(key);
                if (values != null && values.size() >= 1) {
                    headers.put(key, values.get(0));
                }
            }

            return headers;
        } else {
            return null;
        }
    }

    /**
     * Only the first call builds the instance, and later calls with other arguments are ignored;
     * the constructor reads the package manager of the Context given, so that Context must not be
     * null.
     */
    public static void init(Context context, String appId, String userId) {
        if (instance == null) {
            instance = new PerfSightReporter(context, appId, userId);
        }

    }

    /**
     * Every field goes out as a request header, because post hands params to openUploadConnection,
     * which sets them with setRequestProperty; since no file is given, the body is a single zero
     * byte.
     */
    private void fetchConfig() {
        if (this.context != null) {
            HashMap params = new HashMap();
            params.put("platformId", "0");
            params.put("appId", this.appId);
            params.put("userId", this.userId);
            params.put("model", MetaInfo.getModel());
            params.put("osVersion", Integer.toString(MetaInfo.getOsLevel()));
            params.put("deviceId", RTState.getUniversalSessionId());
            params.put("appVersion", MetaInfo.getBuildStr() + "." + MetaInfo.getBuildInt());
            params.put("bundleId", MetaInfo.getPkgName());
            params.put("sdkVersion", Integer.toString(714));
            byte[] response = this.post(this.reportUrl + "/apmApi/android/networking", null, params);
            if (response != null && response.length > 0) {
                HawkLogger.d("netwk rt " + response.length);
                // The raw reply is stored before parsing, so it is kept even if parseResponse then
                // fails on it.
                Fetcher.storeStandaloneCC(this.context, response);
                this.parseResponse(response);
            }

        }
    }

    /**
     * Does nothing before init; after it, the whole request runs on the calling thread, which can
     * block for tens of seconds across retry pauses and timeouts.
     */
    public static void refresh() {
        PerfSightReporter reporter = instance;
        if (reporter != null) {
            reporter.fetchConfig();
        }

    }
    // installs a default SSL socket factory whose checks are done by the platform's trust store
    private static void installTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The wrapper below logs each call and forwards it to this manager, so a certificate
            // check fails exactly when it fails here.
            final X509TrustManager systemManager = (X509TrustManager) factory.getTrustManagers()[0];
            TrustManager[] managers = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    HawkLogger.d("checkClientTrusted");
                    systemManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    HawkLogger.d("checkServerTrusted");
                    systemManager.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return systemManager.getAcceptedIssuers();
                }
            }};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, managers, new SecureRandom());
            // Replaces the default factory for the whole process, so it also covers HTTPS
            // connections opened elsewhere; it runs again before every upload.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // On any failure the previous default factory stays in place.
            e.printStackTrace();
        }

    }
    /**
     * Returns the connection once the body is written, or null on any failure; the caller then
     * reads the response code from it.
     */
    protected HttpURLConnection openUploadConnection(String destUrl, File file, Map headers) {

        if (destUrl == null) {
            HawkLogger.e("destUrl is null.");
            return null;
        } else {
            installTrustManager();
            HttpURLConnection connection = this.openConnection(destUrl);
            if (connection == null) {
                HawkLogger.e("Failed to get HttpURLConnection object.");
                return null;
            } else {
                FileInputStream fileStream = null;

                try {
                    if (headers != null && headers.size() > 0) {
                        Iterator iterator = headers.entrySet().iterator();

                        while(iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry)iterator.next();
                            HawkLogger.d("key = " + (String)entry.getKey() + ", value = " + (String)entry.getValue());
                            // Each header value is URL-encoded as UTF-8, so a model name such as
                            // "Pixel 7" goes out as "Pixel+7".
                            connection.setRequestProperty((String)entry.getKey(), URLEncoder.encode((String)entry.getValue(), "utf-8"));
                        }
                    }

                    OutputStream outputStream = connection.getOutputStream();
                    if (file != null) {
                        fileStream = new FileInputStream(file);
                        HawkLogger.d("outputStream.write...");
                        byte[] buffer = new byte[1024];
                        int totalSize = 0;

                        int read;
                        // Copies the file in chunks of up to 1024 bytes, and totalSize counts the
                        // bytes sent, so a 2500-byte file goes out as reads of 1024, 1024 and 452.
                        while((read = fileStream.read(buffer)) != -1) {
                            totalSize += read;
                            outputStream.write(buffer, 0, read);
                        }

                        HawkLogger.i(destUrl + " outputStream.write done, totalSz: " + totalSize);
                    } else {
                        // With no file, the body is a single byte of value zero.
                        outputStream.write(0);
                    }

                    return connection;
                } catch (Throwable e) {
                    // Any failure while encoding headers, opening the stream or copying ends in
                    // the null return below.
                    HawkLogger.e("Failed to upload, please check your network. " + e.getMessage());
                } finally {
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (Exception ignored) {
                        }
                    }

                }

                return null;
            }
        }
    }

    protected HttpURLConnection openConnection(String url) {
        try {
            URL target = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)target.openConnection();
            // Waits up to 30 s to connect and up to 10 s between reads.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Redirects are not followed automatically, so post sees the 3xx code and handles
            // Location itself, counting each hop.
            connection.setInstanceFollowRedirects(false);
            return connection;
        } catch (Throwable e) {
            HawkLogger.e(e.getMessage());
            return null;
        }
    }

    protected boolean isRedirectCode(int code) {
        // 308 is not listed, so a 308 reply is retried like any other failure.
        return code == 301 || code == 302 || code == 303 || code == 307;
    }

    protected byte[] readResponse(HttpURLConnection connection) {
        if (connection == null) {
            return null;
        } else {
            BufferedInputStream stream = null;

            byte[] result;
            try {
                InputStream input;
                // Any status other than 200 reads the error stream instead, so the bytes returned
                // may be an error body.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    input = connection.getInputStream();
                } else {
                    input = connection.getErrorStream();
                }

                stream = new BufferedInputStream(input);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                int read;
                // The loop stops on a read that returns 0 or -1.
                while((read = stream.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }

                output.flush();
                result = output.toByteArray();
            } catch (Throwable e) {
                HawkLogger.w(e.getMessage());
                // Any read failure, a null stream included, returns null rather than partial data.
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            }

            return result;
        }
    }
    /**
     * Makes up to three attempts, pausing 10 to 20 s before each retry, and follows up to three
     * redirects.
     */
    public byte[] post(String url, File file, Map params) {
        HawkLogger.d("rqs url " + url);
        if (url == null) {
            HawkLogger.e("reportByPerfSight, Failed for no URL.");
            return null;
        } else {
            // tryCount counts attempts on the current URL, and a redirect resets it to 0.
            int tryCount = 0;
            int redirectCount = 0;
            // set after a redirect so the next pass does not count as a new try
            boolean skipTryCount = false;

            // Without redirects, passes one, two and three raise tryCount to 1, 2 and 3, pausing
            // before the second and third, then the loop ends and null is returned.
            while (tryCount < 3 && redirectCount < 3) {
                if (skipTryCount) {
                    skipTryCount = false;
                } else if (++tryCount > 1) {
                    HawkLogger.d("try time: " + tryCount);
                    // The pause is 10000 ms plus a random 0 to 9999 ms, so between 10 and just
                    // under 20 seconds.
                    SystemClock.sleep(new Random(System.currentTimeMillis()).nextInt(10000) + 10000L);
                }

                HttpURLConnection connection = this.openUploadConnection(url, file, params);
                if (connection == null) {
                    HawkLogger.e("Failed to execute post.");
                    // A failed open still uses up a try, because tryCount was already raised.
                    continue;
                }

                try {
                    int responseCode = connection.getResponseCode();
                    HawkLogger.i("ret code " + responseCode);
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        this.responseHeaders = this.readHeaders(connection);
                        // Headers are saved before the body is read, and a null body from
                        // readResponse is returned as it is.
                        return this.readResponse(connection);
                    }

                    if (this.isRedirectCode(responseCode)) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) {
                            HawkLogger.e("Failed to redirect: %d" + responseCode);
                            return null;
                        }
                        // Once redirectCount reaches 3 the loop condition fails and null is
                        // returned, so the Location of a third redirect is not requested.
                        ++redirectCount;
                        HawkLogger.i("redirect code: " + responseCode + " ,to: " + location);
                        // The redirected URL is used only for the rest of this call; reportUrl is
                        // not changed.
                        url = location;
                        tryCount = 0;
                        skipTryCount = true;
                    }
                } catch (IOException e) {
                    // An I/O error, or a status that is neither 200 nor a redirect, leads to
                    // another pass of the loop.
                    HawkLogger.e("getResponse " + e.getMessage());
                } finally {
                    try {
                        // Each pass disconnects its own connection, the 200 case too, after the
                        // return expression has read the body.
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
            }

            return null;
        }
    }
}
