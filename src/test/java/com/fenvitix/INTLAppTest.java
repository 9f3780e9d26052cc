package com.fenvitix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class INTLAppTest {
    @Test
    public void theApplicationInitializesTheSdkWithoutItsNativeLibrary() {
        // The SDK is a process-wide singleton: the first Application of this test run initialized it.
        assertTrue(INTLApp.getInstance().getAppContext() instanceof com.brataza.cad.Application);
    }
}
