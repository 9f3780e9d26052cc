package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.BatteryManager;
import android.provider.Settings;

import com.tencent.hawk.bridge.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoTest {

    @Test
    public void readsTheBatteryAndTheVendorPowerSaveSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -400);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -420);

        assertEquals(57, BatteryInfo.getCapacity(app));
        assertEquals(Constant.BatteryChargingType.Discharging.ordinal(), BatteryInfo.getChargingType(app));
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(Constant.BatteryChargingType.Plugged.ordinal(), BatteryInfo.getChargingType(app));

        assertFalse(BatteryInfo.isPowerSaveMode(app, "Xiaomi"));
        Settings.System.putInt(app.getContentResolver(), "POWER_SAVE_MODE_OPEN", 1);
        assertTrue(BatteryInfo.isPowerSaveMode(app, "Xiaomi"));
        assertFalse(BatteryInfo.isPowerSaveMode(app, "Huawei"));

        BatteryInfo.reportBatteryInfo(app);
        assertTrue(ShadowLog.getLogsForTag("HawkLogger").stream().anyMatch(l -> l.msg.equals("battery info : 5 57 -400 -420")));
    }
}
