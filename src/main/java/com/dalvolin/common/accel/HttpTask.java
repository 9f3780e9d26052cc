/*
 * Runs one HTTP request off the calling thread and hands the outcome to a subclass hook. execute
 * queues a runnable on the given Executor. That runnable builds the URL from the endpoint address
 * and the subclass path, sends the request with retries, then calls onResult with the final
 * HttpResult on that same executor thread. Subclasses supply the path and the retry count, and may
 * turn off the bearer header or override onResult. Failures are not thrown to the caller: a bad
 * URL gives onResult null, and a failed send gives a result whose response is null.
 */
package com.dalvolin.common.accel;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dalvolin.common.IoUtils;
import com.dalvolin.common.Logger2;
import com.dalvolin.common.net.HttpClient;
import com.dalvolin.common.net.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;

/**
 * 网络访问任务
 *
 */
public abstract class HttpTask {

    /**
     * 请求结果
     */
    public static class HttpResult {

        /**
         * Null if connect threw; it may still be set when a later step failed.
         */
        public final HttpURLConnection connection;
        /**
         * Null when an IOException or RuntimeException occurred during the send.
         */
        public final HttpClient.Response response;

        public HttpResult(HttpURLConnection connection, HttpClient.Response response) {
            this.connection = connection;
            this.response = response;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "response=" + response +
                    '}';
        }

    }

    /**
     * 认证信息
     */
    public static class Credentials {

        public final String userId;
        public final String accessToken;
        public final String refreshToken;

        /**
         * @param userId 用户ID
         * @param accessToken 加速token
         */
        public Credentials(String userId, String accessToken) {
            // Leaves refreshToken null, so sendRequest sends no accessToken header for these
            // credentials.
            this(userId, accessToken, null);
        }

        /**
         * @param userId 用户ID
         * @param accessToken 加速token
         * @param refreshToken 续期token
         */
        public Credentials(String userId, String accessToken, String refreshToken) {
            this.userId = userId;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Credentials)) {
                return false;
            }
            Credentials other = (Credentials)obj;
            // Equal only when all three fields match pairwise, each compared through
            // IoUtils.objectsEqual.
            return IoUtils.objectsEqual(this.userId, other.userId)
                    && IoUtils.objectsEqual(this.accessToken, other.accessToken)
                    && IoUtils.objectsEqual(this.refreshToken, other.refreshToken);
        }

    }

    protected final DefaultEndpoint endpoint;
    protected final Credentials credentials;
    private final HttpClient.HttpMethod requestMethod;
    private final byte[] body;

    protected HttpTask(DefaultEndpoint endpoint, Credentials credentials, HttpClient.HttpMethod requestMethod, byte[] body) {
        this.endpoint = endpoint;
        this.credentials = credentials;
        this.requestMethod = requestMethod;
        this.body = body;
    }

    protected String getHost() {
        // Supplies the protocol argument of the URL built in buildUrl, read from the address's
        // scheme field rather than this Endpoint's own scheme.
        return endpoint.address.scheme;
    }

    /**
     * The file part of the URL, placed after host and port.
     */
    protected abstract String getPath();

    protected void onResult(HttpResult result) {
    }

    /**
     * Number of extra attempts after the first; zero or negative means a single attempt.
     */
    protected abstract int fetchWithRetry();

    public void execute(Executor executor) {
        // The retry sleeps and onResult also run on the executor thread, so that thread is held
        // for the whole retry cycle.
        executor.execute(new RequestRunnable());
    }

    /**
     * Return false to omit the Authorization header; the userId and accessToken headers are still
     * set.
     */
    protected boolean isAuthRequired() {
        return true;
    }

    private URL buildUrl() throws MalformedURLException {
        // An unknown protocol raises MalformedURLException, which RequestRunnable turns into a
        // null result.
        return new URL(getHost(), endpoint.address.host, endpoint.address.port, getPath());
    }

    private HttpResult sendRequest(URL url) {
        HttpClient.Response response = null;
        HttpURLConnection conn = null;
        try {
            // A fresh client is built for each attempt.
            HttpClient httpClient = new HttpClient(15000, 15000);
            conn = httpClient.connect(url, requestMethod, HttpClient.ContentType.JSON.value);
            if (isAuthRequired()) {
                // Authorization is added only when a token is present, and the log line masks its
                // value.
                if (!TextUtils.isEmpty(credentials.accessToken)) {
                    String value = "Bearer " + credentials.accessToken;
                    conn.addRequestProperty("Authorization", value);
                    Logger2.debug("DalvolinNet", String.format(
                            "Try HTTP request (%s): Authorization=%s", requestMethod, "******"
                    ));
                }
            }
            // Each header is skipped when its value is null or empty; the accessToken header
            // carries the refresh token.
            setHeader(conn, "userId", credentials.userId);
            setHeader(conn, "accessToken", credentials.refreshToken);
            // GET and DELETE read the response without writing a body; every other method sends
            // body.
            switch (requestMethod) {
                case GET:
                case DELETE:
                    response = HttpClient.readResponse(conn);
                    break;
                default:
                    response = HttpClient.readResponse(conn, this.body);
            }
        } catch (IOException | RuntimeException e) {
            // Do nothing; response stays null
        }
        // Never null: on failure response is null and conn may be null too.
        return new HttpResult(conn, response);
    }

    private static void setHeader(URLConnection conn, String headerName, String value) {
        if (!TextUtils.isEmpty(value)) {
            conn.setRequestProperty(headerName, value);
        }
    }

    public static class DefaultEndpoint extends Endpoint {

        public DefaultEndpoint(String subSchemeName, String dispatchPath, HttpEndpoint defaultEndpoint, Settings settings) {
            super(subSchemeName, dispatchPath, withDefaultIfNull(defaultEndpoint), settings);
        }

        private static HttpEndpoint withDefaultIfNull(HttpEndpoint defaultEndpoint) {
            // Falls back to the HR region endpoint from ServerInfo when no address is given.
            return defaultEndpoint != null ? defaultEndpoint : ServerInfo.getEndpoint(ServerInfo.Region.HR);
        }

    }

    private class RequestRunnable implements Runnable {

        private HttpResult fetchWithRetry() {
            URL url;
            try {
                url = buildUrl();
            } catch (IOException e) {
                e.printStackTrace();
                // onResult then receives null instead of a result.
                return null;
            }
            int retry = HttpTask.this.fetchWithRetry();
            // Backoff starts at 10 s and doubles: if fetchWithRetry returns 2 and every send
            // fails, three attempts run, with waits of 10 s and then 20 s between them.
            int delay = 10000;
            HttpResult result;
            while (true) {
                result = sendRequest(url);
                // Checked after sending, so the last attempt's result is returned whatever its
                // status.
                if (retry <= 0) {
                    break;
                }
                // 无响应或500错误时重试
                if (result.response == null || result.response.statusCode == 500) {
                    // Any other status code ends the loop at once.
                    SystemClock.sleep(delay);
                    --retry;
                    delay *= 2;
                    continue;
                }
                break;
            }
            return result;
        }

        @Override
        public void run() {
            HttpResult result = fetchWithRetry();
            // Called even when result is null.
            onResult(result);
        }
    }

}
