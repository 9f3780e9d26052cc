package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.belmeno.mgpa.gradish.CallbackDispatcher;
import com.belmeno.mgpa.gradish.DeviceTokenManager;
import com.belmeno.mgpa.gradish.OaidHelper;
import com.belmeno.mgpa.gradish.VendorRequest;
import com.belmeno.mgpa.gradish.VendorSync;
import com.belmeno.mgpa.superframe.SwitchState;
import com.belmeno.mgpa.superframe.VendorAbilityManager;
import com.belmeno.mgpa.superframe.VendorAbilityType;
import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.BinderConnection;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import vendorphone.StandardGameService;

/**
 * Plays the game that carries the SDK on a vivo phone whose vendor game service is the
 * StandardGameService stand-in and whose OAID provider gives an id: the vendor bridge sync, a
 * super-resolution request, frame interpolation through VendorAbilityManager and the OAID.
 * Run: mvn -q test -Dtest='examples.VendorExample'
 */
@RunWith(RobolectricTestRunner.class)
public class VendorExample {

    /**
     * The phone's vivo id provider.
     */
    public static class VivoIdProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
            cursor.addRow(new Object[] {"5f2c9a41-vivo-oaid"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void play() throws Exception {
        // The phone.
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("vivo");
        Robolectric.setupContentProvider(VivoIdProvider.class, "com.vivo.vms.IdProvider");
        StandardGameService vendorService = new StandardGameService(0, "{\"fps\":1,\"thermal\":1}");
        ComponentName component = new ComponentName("vendorphone", "vendorphone.StandardGameService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BinderConnection.ACTION), info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BinderConnection.ACTION).setComponent(component), component, vendorService);

        // The game.
        CallbackDispatcher.getInstance().registerCallback((key, value) -> System.out.println("game callback " + key + ": " + value));
        VendorSync.init();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("vendor bridge: " + VendorSync.getBridgeType());

        CallbackDispatcher.getInstance().putValue(KogKey.FPS.getKey(), "60");
        HashMap<String, String> ssp = new HashMap<>();
        ssp.put(KogKey.FPS_TARGET.getKeyStr(), "90");
        VendorSync.sendGameInfoToSsp(KogKey.FPS.getKey(), "58", ssp);
        System.out.println("vendor service got: " + vendorService.getGameInfo());

        vendorService.notifyGame("thermal", "3");
        vendorService.notifyGame("low_battery", "15");
        Thread.sleep(300);

        System.out.println("super resolution request: " + VendorRequest.executeRequest(VendorKey.SuperResolution,
                "{\"action\":\"isSupport\"}"));

        VendorAbilityManager abilities = new VendorAbilityManager();
        System.out.println("frame interpolation supported: " + abilities.isSupported(VendorAbilityType.VendorFrameInterpolation)
                + ", switch on: " + abilities.setAbilityState(VendorAbilityType.VendorFrameInterpolation, SwitchState.ON)
                + ", state: " + abilities.getAbilityState(VendorAbilityType.VendorFrameInterpolation));

        DeviceTokenManager.fetchOaid(app);
        System.out.println("oaid: " + OaidHelper.getOaid());
    }
}
