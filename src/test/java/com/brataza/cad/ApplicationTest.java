package com.brataza.cad;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void theManifestApplicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
    }
}
