package com.ralsalia.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The NXTVISION binder API for other apps: control calls and status callbacks. */
@RunWith(RobolectricTestRunner.class)
public class NxtvisionControlServiceTest {

    /** A client's callback, as another app's copy of the interface would receive it. */
    static class Client extends INEXTVISIONControllerCallback.Stub {
        final List<String> heard = new ArrayList<>();
        final boolean dead;

        Client(boolean dead) {
            this.dead = dead;
        }

        @Override
        public void onMultimediaEnhancementStatusChange(boolean open) throws RemoteException {
            if (dead) throw new RemoteException("client died");
            heard.add("enhancement " + open);
        }

        @Override
        public void onNxtvisionEnableStateChange(boolean enable) throws RemoteException {
            if (dead) throw new RemoteException("client died");
            heard.add("enable " + enable);
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IrisHost.awaitAppLists();
    }

    @Test
    public void everyLiveListenerHearsOfChangesWhenAnotherFails() throws Exception {
        IBinder binder = Robolectric.buildService(NxtvisionControlService.class).create().get()
                .onBind(new Intent());
        INEXTVISIONController controller =
                (INEXTVISIONController) binder.queryLocalInterface("com.ralsalia.iris.INEXTVISIONController");
        Client dead = new Client(true);
        Client live = new Client(false);
        controller.addNexvisionStatusListener(dead);
        controller.addNexvisionStatusListener(live);

        assertEquals(0, controller.controlMultimediaEnhancement(false));
        Settings.Secure.putInt(app.getContentResolver(), "night_display_activated", 1);
        IrisHost.idleAll();

        assertEquals(1, controller.isNxtvisionEnable());
        assertEquals(1, controller.controlMultimediaEnhancement(true));
        assertEquals("[enhancement false, enable false]", live.heard.toString());
    }

    @Test
    public void aListenerInAnotherAppHearsTheControllersCallsThroughItsBinder() throws Exception {
        Client live = new Client(false);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.ralsalia.iris.INEXTVISIONControllerCallback");
        data.writeInt(1);
        assertTrue(live.transact(INEXTVISIONControllerCallback.Stub.TRANSACTION_onNxtvisionEnableStateChange, data, null, IBinder.FLAG_ONEWAY));
        assertEquals("[enable true]", live.heard.toString());
    }
}
