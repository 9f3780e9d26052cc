package com.obvaza.ano.AnoSdkTrustComp.overseas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Token requests against a stand-in of the outside integrity service. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stand-in for the integrity service (an outside service, not available here): it signs
     * nothing, and answers each request with a token naming the package and the nonce, or fails.
     */
    static class StandInService extends Binder {
        final boolean down;

        private StandInService(boolean down) {
            this.down = down;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IntegrityServiceStub.TRANSACTION_requestIntegrityToken) {
                return super.onTransact(code, data, reply, flags);
            }
            if (down) {
                throw new RemoteException("service is down");
            }
            data.enforceInterface(IntegrityServiceStub.DESCRIPTOR);
            Bundle request = data.readBundle(getClass().getClassLoader());
            IBinder callback = data.readStrongBinder();
            Bundle result = new Bundle();
            result.putString("token", request.getString("package.name") + "|"
                    + Base64.encodeToString(request.getByteArray("nonce"), Base64.NO_WRAP) + "|" + request.getLong("cloud.prj"));
            Parcel answer = Parcel.obtain();
            answer.writeInterfaceToken(TokenCallback.DESCRIPTOR);
            answer.writeBundle(result);
            callback.transact(TokenCallback.TRANSACTION_onRequestIntegrityToken, answer, null, FLAG_ONEWAY);
            answer.recycle();
            return true;
        }
    }

    private Task<String> request() throws InterruptedException {
        Task<String> task = IntegrityService.create(app).requestIntegrityToken(new IntegrityRequest(new byte[]{1, 2, 3}, 42L));
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(task.isComplete());
        return task;
    }

    /** Installs the stand-in service in the app (also used by examples.DalvolinExample). */
    public static void register(Application app, boolean down) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IntegrityClient.SERVICE_ACTION).setPackage(IntegrityClient.SERVICE_PACKAGE),
                new ComponentName(IntegrityClient.SERVICE_PACKAGE, "IntegrityService"), new StandInService(down));
    }

    @Test
    public void theServiceAnswersWithAToken() throws Exception {
        register(app, false);
        Task<String> task = request();
        assertEquals("com.brataza.cad|AQID|42", task.getResult());
        for (int i = 0; i < 100 && shadowOf(app).getUnboundServiceConnections().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aServiceThatCannotBeBoundGivesMinus9() throws Exception {
        shadowOf(app).declareActionUnbindable(IntegrityClient.SERVICE_ACTION);
        assertEquals(-9, ((IntegrityException) request().getException()).getErrorCode());
    }

    @Test
    public void aFailedRemoteCallGivesMinus100() throws Exception {
        register(app, true);
        assertEquals(-100, ((IntegrityException) request().getException()).getErrorCode());
    }
}
