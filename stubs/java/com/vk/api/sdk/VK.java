// Stand-in for the VK Android SDK's VK entry (a sign-in service; com.vk:android-sdk-core is not
// served here). There is no VK app or account on this device: a login signs in a local user at
// once, with a new access token for the scopes asked.
package com.vk.api.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;
import java.util.UUID;

public final class VK {

    public static ActivityResultLauncher<Collection<VKScope>> login(ComponentActivity activity,
            ActivityResultCallback<VKAuthenticationResult> callback) {
        return activity.registerForActivityResult(new ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
            @Override
            public Intent createIntent(Context context, Collection<VKScope> scopes) {
                return new Intent();
            }

            @Override
            public SynchronousResult<VKAuthenticationResult> getSynchronousResult(Context context, Collection<VKScope> scopes) {
                return new SynchronousResult<>(new VKAuthenticationResult.Success(UUID.randomUUID().toString(), scopes));
            }

            @Override
            public VKAuthenticationResult parseResult(int resultCode, Intent intent) {
                return null;
            }
        }, callback);
    }
}
