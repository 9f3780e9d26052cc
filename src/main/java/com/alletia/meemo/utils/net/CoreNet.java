package com.alletia.meemo.utils.net;

import com.alletia.common.log.TLog;
import com.alletia.meemo.utils.AppEnvInfo;
import com.alletia.meemo.utils.MMKVUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.network.CommonParamsInterceptor;
import app.network.LoggingInterceptor;
import app.network.PathTrackInterceptor;
import app.network.RequestBodyInterceptor;
import flags.FeatureFlags;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.chromium.net.CronetEngine;

/**
 * The SDK's client of the community server. Requests are JSON POSTs to a path under the env's
 * host; the server answers {@code {"code":0,"msg":"..","data":{..}}} and the callback gets the code,
 * the message and "data" parsed to the callback's type (the whole answer when there is no "data").
 * The host comes from the setting MMKV {@code core_net_host} (default http://127.0.0.1:8080).
 * Configuring also sets up the Cronet engine when the remote "proto_quic" flag is on.
 */
public class CoreNet {
    public static final CoreNet instance = new CoreNet();
    public static Env env = Env.RELEASE;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String TAG = "CoreNet";

    public enum Env {
        TEST, PRE, RELEASE;

        /** Base URL of host {@code index} (0 api, 1 and 2 the other hosts the env serves). */
        public String getHost(int index) {
            return MMKVUtil.INSTANCE.decodeString("core_net_host", "http://127.0.0.1:8080");
        }
    }

    public enum CronetType {PS, FALLBACK}

    private final Gson gson = new Gson();
    private volatile OkHttpClient client;
    private volatile CronetEngine cronetEngine;
    private volatile CronetType cronetType;

    public static CoreNet getInstance() {
        return instance;
    }

    public static CoreNet get() {
        return instance;
    }

    /** Whether requests may go over Cronet (the remote "proto_quic" flag). */
    public static boolean isEnabled() {
        return FeatureFlags.INSTANCE.getBoolean("proto_quic", false);
    }

    /** Picks the env by its index and builds the client. */
    public synchronized void configure(int envIndex) {
        env = Env.values()[envIndex];
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new CommonParamsInterceptor())
                .addInterceptor(new PathTrackInterceptor())
                .addInterceptor(new RequestBodyInterceptor())
                .addInterceptor(new LoggingInterceptor(TAG, Collections.<String>emptySet()))
                .build();
        TLog.i(TAG, "configure env:" + env.name());
        CronetManager.INSTANCE.initialize(AppEnvInfo.Companion.getContext(), (engine, type, error) -> {
            cronetEngine = engine;
            cronetType = type;
            TLog.i(TAG, "cronet engine:" + engine + " type:" + type);
        });
    }

    public boolean isInit() {
        return client != null;
    }

    public <T> void post(String path, Object body, INetCallback<T> callback, boolean async) {
        request(path, body, callback, async);
    }

    public <T> void request(String path, Object body, INetCallback<T> callback) {
        request(path, body, callback, true);
    }

    /** POSTs body as JSON; async runs it on the client's threads, else on the caller's. */
    public <T> void request(String path, Object body, INetCallback<T> callback, boolean async) {
        OkHttpClient c = client;
        if (c == null) {
            callback.onResponse(-1, "CoreNet not configured", null);
            return;
        }
        HttpUrl url = HttpUrl.get(env.getHost(0)).resolve(path);
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(gson.toJson(body), JSON)).build();
        Call call = c.newCall(request);
        if (!async) {
            try (Response response = call.execute()) {
                deliver(response, callback);
            } catch (IOException e) {
                callback.onResponse(-1, String.valueOf(e.getMessage()), null);
            }
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TLog.w(TAG, "request " + path + " failed: " + e);
                callback.onResponse(-1, String.valueOf(e.getMessage()), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    deliver(r, callback);
                } catch (IOException e) {
                    callback.onResponse(-1, String.valueOf(e.getMessage()), null);
                }
            }
        });
    }

    private <T> void deliver(Response response, INetCallback<T> callback) throws IOException {
        if (!response.isSuccessful()) {
            callback.onResponse(response.code(), response.message(), null);
            return;
        }
        T reply;
        int code;
        String msg;
        try {
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            code = answer.has("code") ? answer.get("code").getAsInt() : 0;
            msg = answer.has("msg") ? answer.get("msg").getAsString() : "";
            JsonElement data = answer.has("data") ? answer.get("data") : answer;
            reply = gson.fromJson(data, replyType(callback));
        } catch (RuntimeException e) {
            callback.onResponse(-2, "bad answer: " + e.getMessage(), null);
            return;
        }
        callback.onResponse(code, msg, reply);
    }

    /** The T the callback's class gives INetCallback, directly or through its superclass. */
    private static Type replyType(Object callback) {
        for (Class<?> c = callback.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == INetCallback.class) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    if (!(arg instanceof java.lang.reflect.TypeVariable)) return arg;
                }
            }
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) sup).getActualTypeArguments()[0];
                if (arg instanceof Class || arg instanceof ParameterizedType) return arg;
            }
        }
        return JsonElement.class;
    }
}
