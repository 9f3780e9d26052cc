/*
 * Receives an activity's callbacks after being attached to an exclusive Flutter app component and
 * its Lifecycle. Besides attach, detach and reattach, it gets activity results, new intents,
 * permission results, state save and restore, and the user-leave hint.
 */
package plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;

public interface ActivityListener {
    void attach(ExclusiveAppComponent<Activity> binding, Lifecycle lifecycle);

    void onDetachFromActivity();

    void onReattach();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onUserLeaveHint();
}
