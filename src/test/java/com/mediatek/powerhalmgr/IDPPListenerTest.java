package com.mediatek.powerhalmgr;

import static org.junit.Assert.assertEquals;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDPPListenerTest {
    @Test
    public void aStateChangeFromThePowerHalReachesTheListener() throws Exception {
        final int[] state = {-1};
        IDPPListener.Stub listener = new IDPPListener.Stub() {
            @Override
            public void onStateChanged(int newState) {
                state[0] = newState;
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.mediatek.powerhalmgr.IDPPListener");
        data.writeInt(3);
        listener.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
        assertEquals(3, state[0]);
    }
}
