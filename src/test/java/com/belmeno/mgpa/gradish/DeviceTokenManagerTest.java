package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import com.belmeno.mgpa.vendor.VendorPhone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceTokenManagerTest {

    /**
     * The phone's id provider: one row of the given columns.
     */
    public static class IdProvider extends ChannelProbeTest.StoreProvider {
        static String[] columns;
        static Object[] row;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }
    }

    private final List<String> results = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    private void fetch() {
        DeviceTokenManager.registerTools();
        DeviceTokenManager.fetchOaid(context, new OaidCallback() {
            @Override
            public void onResult(int code, String oaid) {
                results.add(code + ":" + oaid);
            }
        });
    }

    @Test
    public void vivoOaidReachesTheSdk() {
        ShadowBuild.setManufacturer("vivo");
        IdProvider.columns = new String[] {"value"};
        IdProvider.row = new Object[] {"vivo-oaid"};
        Robolectric.setupContentProvider(IdProvider.class, "com.vivo.vms.IdProvider");

        DeviceTokenManager.fetchOaid(context);

        assertEquals("vivo-oaid", OaidHelper.getOaid());
    }

    @Test
    public void samsungOaidComesFromItsBoundServiceWhichIsThenUnbound() {
        ShadowBuild.setManufacturer("samsung");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.samsung.android.deviceidservice";
        shadowOf(context.getPackageManager()).installPackage(info);
        VendorPhone.bindable(new Intent().setComponent(new ComponentName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService")), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.samsung.android.deviceidservice.IDeviceIdService");
                reply.writeNoException();
                reply.writeString(code == 1 ? "samsung-oaid" : null);
                return true;
            }
        });

        fetch();
        VendorPhone.idle();

        assertEquals(List.of("0:samsung-oaid"), results);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void meizuOaidIsReportedOnce() {
        ShadowBuild.setManufacturer("Meizu");
        IdProvider.columns = new String[] {"value", "code", "expired"};
        IdProvider.row = new Object[] {"meizu-oaid", 0, 1700000000000L};
        Robolectric.setupContentProvider(IdProvider.class, "com.meizu.flyme.openidsdk");

        fetch();

        assertEquals(List.of("0:meizu-oaid"), results);
    }

    @Test
    public void phoneOfNoKnownVendorIsNotSupported() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setBrand("acme");

        fetch();

        assertEquals(List.of("-12:null"), results);
    }
}
