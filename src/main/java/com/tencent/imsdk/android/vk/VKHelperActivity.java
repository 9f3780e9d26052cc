/*
 * Runs one VK sign-in inside a short-lived activity and hands the outcome back to the caller. The
 * static starters save the scopes and callback in static fields, then start this activity with an
 * extra that names the flow. onCreate reads that extra and starts either the VK SDK login or the
 * VK ID login. When a flow ends, its handler calls the saved callback, clears that flow's statics
 * and finishes. Calling a starter again before the flow ends replaces the saved callback and
 * scopes.
 */
package com.tencent.imsdk.android.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;

import com.tencent.imsdk.android.tools.log.IMLogger;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.auth.AuthCodeData;
import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 承载一次 VK 登录（{@code VK.login(...)}）或 VK ID 登录的 Activity。
 * 登录参数和回调通过静态字段传入，登录结束后把结果交给调用方的回调，
 * 清理静态状态并关闭自身。
 */
public class VKHelperActivity extends ComponentActivity {

    /**
     * Receives the VK ID outcome: onSuccess is called from onAuth and onFail from onFail, and each
     * call is followed by finishing the activity.
     */
    public interface VKIDAuthResultCallback {

        void onSuccess(AccessToken token);

        void onFail(VKIDAuthFail fail);
    }

    /**
     * Intent extra key whose value picks the flow; onCreate runs the VK ID flow only for the
     * "vkid" value, so a missing or other value runs the VK SDK flow.
     */
    private static final String EXTRA_USING_SDK = "using_sdk";

    private static final String EXTRA_USING_SDK_VK = "vk";

    private static final String EXTRA_USING_SDK_VKID = "vkid";

    /**
     * Written by startForLogin and read by the activity instance, which has no other link to the
     * caller.
     */
    static ActivityResultCallback mCallback;

    static Collection<VKScope> mScopes;

    private static VKIDAuthResultCallback sVKIDCallback;

    private static Collection<String> sVKIDScopes;

    /**
     * Called after the callback has run, so the statics no longer refer to a caller whose flow has
     * ended.
     */
    private static void clearVKIDState() {
        sVKIDCallback = null;
        sVKIDScopes = null;
    }

    private static void clearVKState() {
        mCallback = null;
        mScopes = null;
    }

    public static void startForLogin(Context context, Collection<VKScope> scopes,
            ActivityResultCallback callback) {
        mScopes = scopes;
        mCallback = callback;
        Intent intent = new Intent(context, VKHelperActivity.class);
        intent.putExtra(EXTRA_USING_SDK, EXTRA_USING_SDK_VK);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startForVKIDLogin(Context context, Collection<String> scopes,
            VKIDAuthResultCallback callback) {
        sVKIDCallback = callback;
        sVKIDScopes = scopes;
        Intent intent = new Intent(context, VKHelperActivity.class);
        intent.putExtra(EXTRA_USING_SDK, EXTRA_USING_SDK_VKID);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void startVKAuth() {
        VK.login(this, new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object o) {
                // The raw ActivityResultCallback type delivers an Object, so this cast sends it to
                // the typed overload below; any other result type would throw ClassCastException.
                onActivityResult((com.vk.api.sdk.auth.VKAuthenticationResult) o);
            }

            public void onActivityResult(VKAuthenticationResult t) {
                if (mCallback != null) {
                    mCallback.onActivityResult(t);
                }
                // The caller's callback runs first, and only then are the statics cleared and the
                // activity closed.
                clearVKState();
                finish();
            }
        }).launch(mScopes);
    }

    private void startVKIDAuth() {
        // A fresh set drops duplicate scopes, and a null scope collection yields an empty set.
        Set<String> scopes = new HashSet<>();
        if (sVKIDScopes != null) {
            // 直接透传调用方传入的 scope
            scopes.addAll(sVKIDScopes);
        }

        VKIDAuthParams.Builder paramsBuilder = new VKIDAuthParams.Builder();
        paramsBuilder.setScopes(scopes);
        VKIDAuthParams params = paramsBuilder.build();

        VKID.Companion.getInstance().authorize(this, new VKIDAuthCallback() {
            @Override
            public void onAuth(@NonNull AccessToken accessToken) {
                IMLogger.d("VKHelperActivity: VKID authorize success");
                if (sVKIDCallback != null) {
                    sVKIDCallback.onSuccess(accessToken);
                }
                clearVKIDState();
                finish();
            }

            @Override
            public void onAuthCode(@NonNull AuthCodeData authCodeData, boolean isCompletion) {
                IMLogger.d("VKHelperActivity: onAuthCode, isCompletion=" + isCompletion);
            }

            @Override
            public void onFail(@NonNull VKIDAuthFail vkidAuthFail) {
                IMLogger.w("VKHelperActivity: VKID authorize failed, " + vkidAuthFail);
                if (sVKIDCallback != null) {
                    sVKIDCallback.onFail(vkidAuthFail);
                }
                clearVKIDState();
                finish();
            }
        }, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flow is chosen from the extra set by the starter that launched this instance.
        String usingSDK = getIntent().getStringExtra(EXTRA_USING_SDK);
        if (EXTRA_USING_SDK_VKID.equals(usingSDK)) {
            startVKIDAuth();
        } else {
            startVKAuth();
        }
    }

}
