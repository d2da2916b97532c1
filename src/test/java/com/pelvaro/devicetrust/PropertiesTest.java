/*
 * Initializes Properties with the application context, then runs its suspend getProperties from
 * Java through runBlocking. It checks which keys the result holds for a filter enabling Hardware
 * and Region.
 */
package com.pelvaro.devicetrust;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device trust collects the device's properties on the device: the device's name always, the
 * other categories as the filter enables them.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

    @Test
    public void collectsTheEnabledCategoriesOnly() throws InterruptedException {
        Properties.INSTANCE.initialize(ApplicationProvider.getApplicationContext());
        Filter filter = new Filter(new HashSet<>(Arrays.asList("Hardware", "Region")));

        // The lambda passes runBlocking's continuation straight to the suspend function, so the
        // call blocks until the map is ready.
        Map<String, ?> properties = BuildersKt.<Map<String, ?>>runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> Properties.INSTANCE.getProperties(filter, "1.0", false, continuation));

        // The name key is present although no Name category is in the filter.
        assertTrue(properties.containsKey("REMOTE_NAME"));
        assertTrue(properties.containsKey("REMOTE_HARDWARE_MODEL"));
        assertTrue(properties.containsKey("REMOTE_REGION_LANGUAGE"));
        // Power, cellular and OS keys stay out because the filter leaves their categories
        // disabled.
        assertFalse(properties.containsKey("REMOTE_POWER_AC"));
        assertFalse(properties.containsKey("REMOTE_CELLULAR_CARRIER"));
        assertFalse(properties.containsKey("REMOTE_OS_VERSION"));
    }
}
