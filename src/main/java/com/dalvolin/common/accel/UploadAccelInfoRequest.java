/*
 * Sends a user's acceleration info bytes as a POST through HttpTask on the shared ThreadPool
 * executor, then logs the result. The request path is built from the endpoint's scheme and the
 * user id, and the retry count is 3.
 */
package com.dalvolin.common.accel;

import com.dalvolin.common.Logger2;
import com.dalvolin.common.net.HttpClient;
import com.dalvolin.common.thread.ThreadPool;

/** 上报用户的游戏加速信息 */
public class UploadAccelInfoRequest extends HttpTask {
    private final String userId;

    UploadAccelInfoRequest(HttpTask.DefaultEndpoint endpoint, HttpTask.Credentials credentials, byte[] content) {
        super(endpoint, credentials, HttpClient.HttpMethod.POST, content);
        // The user id is taken from credentials once, at construction, for use in getPath.
        this.userId = credentials.userId;
    }

    @Override
    protected int fetchWithRetry() {
        return 3;
    }

    @Override
    protected String getPath() {
        // For example, scheme "https" and user id "u1" give "/api/v1/https/users/u1/gameAccel".
        return "/api/v1/" + endpoint.scheme + "/users/" + userId + "/gameAccel";
    }

    @Override
    protected String getHost() {
        // Returns the fixed string "https", whatever the endpoint is.
        return "https";
    }

    public static void upload(HttpTask.DefaultEndpoint endpoint, HttpTask.Credentials credentials, byte[] content) {
        (new UploadAccelInfoRequest(endpoint, credentials, content)).execute(ThreadPool.getExecutor());
    }

    @Override
    protected void onResult(HttpTask.HttpResult result) {
        // The base class handles the result before it is logged.
        super.onResult(result);
        Logger2.log("NimbusLog",
                String.format("[Accel-Info] upload user accel-info result = %s", result));
    }
}
