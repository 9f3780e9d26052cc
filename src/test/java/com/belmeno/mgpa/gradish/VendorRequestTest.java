package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;

import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.VendorPhone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendorphone.StandardGameService;

@RunWith(RobolectricTestRunner.class)
public class VendorRequestTest {

    @Before
    public void setUp() {
        VendorPhone.installStandardService(new StandardGameService(0, "s"));
        new ConfigParser().load("{\"config\":{\"vendorList\":[\"standard_binder_v2\"]}}");
        VendorSync.init();
        VendorPhone.idle();
    }

    @After
    public void tearDown() {
        DataRecorder.FeatureStatus.superResolution = true;
    }

    @Test
    public void superResolutionRequestIsAnsweredByTheVendor() throws Exception {
        assertEquals(VendorBridgeType.STANDARD_BINDER_V2, VendorSync.getBridgeType());

        JSONObject result = new JSONObject(VendorRequest.executeRequest(VendorKey.SuperResolution,
                "{\"action\":\"setSwitchState\",\"switchState\":\"true\"}"));

        assertEquals(11, result.getInt("code"));
        assertEquals("get result sync success!", result.getString("msg"));
        assertEquals("true", new JSONObject(result.getJSONObject("body").getString("11")).getString("switchState"));
    }

    @Test
    public void closedFeatureAndUnansweredRequestsSayWhy() throws Exception {
        JSONObject unanswered = new JSONObject(VendorRequest.executeRequest(VendorKey.FrameInterpolation, "{\"action\":\"x\"}"));
        assertEquals("get result sync fail", unanswered.getString("msg"));

        DataRecorder.FeatureStatus.superResolution = false;
        JSONObject closed = new JSONObject(VendorRequest.executeRequest(VendorKey.SuperResolution, "{\"action\":\"isSupport\"}"));
        assertEquals("cloud config is closed!", closed.getString("msg"));
    }
}
