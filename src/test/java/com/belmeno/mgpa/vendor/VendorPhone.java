package com.belmeno.mgpa.vendor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import com.belmeno.mgpa.vendor.utils.BinderConnection;

import org.robolectric.RuntimeEnvironment;

/**
 * Sets up the Robolectric phone's vendor side for the tests.
 */
public final class VendorPhone {
    private VendorPhone() {
    }

    /**
     * Makes the binder answer a bind with the intent (its action and component; extras aside).
     */
    public static void bindable(Intent intent, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Installs the binder as the phone's standard game service (the one BinderConnection finds).
     */
    public static void installStandardService(IBinder binder) {
        ComponentName component = new ComponentName("vendorphone", "vendorphone.StandardGameService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BinderConnection.ACTION), info);
        bindable(new Intent(BinderConnection.ACTION).setComponent(component), binder);
    }

    /**
     * Runs what is posted to the main thread, such as service connections.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
