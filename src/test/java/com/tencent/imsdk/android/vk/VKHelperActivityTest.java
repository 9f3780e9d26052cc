package com.tencent.imsdk.android.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.id.AccessToken;
import com.vk.id.VKIDAuthFail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VKHelperActivityTest {

    @Test
    public void vkLoginHandsTheResultToTheCaller() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> results = new ArrayList<>();
        VKHelperActivity.startForLogin(game, Collections.singletonList(VKScope.FRIENDS), results::add);

        VKHelperActivity screen = Robolectric.buildActivity(VKHelperActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        VKAuthenticationResult.Success success = (VKAuthenticationResult.Success) results.get(0);
        assertEquals(Collections.singletonList(VKScope.FRIENDS), success.scopes);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void vkIdLoginFromTheApplicationContextStartsANewTask() {
        Application app = RuntimeEnvironment.getApplication();
        List<AccessToken> tokens = new ArrayList<>();
        VKHelperActivity.startForVKIDLogin(app, Collections.singletonList("email"),
                new VKHelperActivity.VKIDAuthResultCallback() {
                    @Override
                    public void onSuccess(AccessToken token) {
                        tokens.add(token);
                    }

                    @Override
                    public void onFail(VKIDAuthFail fail) {
                    }
                });

        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        VKHelperActivity screen = Robolectric.buildActivity(VKHelperActivity.class, started).setup().get();

        assertEquals(Set.of("email"), tokens.get(0).getScopes());
        assertTrue(screen.isFinishing());
    }
}
