/*
 * Checks that LocationHelper registers no further location listeners when asked again after more
 * than an hour without a fix. The count after the second call must equal both the first count and
 * the number of providers.
 */
package com.dalrira.news.utils.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    @Test
    public void anHourWithNoFixLeavesOneListenerPerProvider() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        LocationHelper.lastUpdateTime = 0L;

        LocationHelper.getLocation(app);
        int listeners = shadowOf(manager).getLocationUpdateListeners().size();
        // Subtracting 3600001 ms puts the last update one millisecond more than an hour in the
        // past.
        LocationHelper.lastUpdateTime -= 3600001L;
        LocationHelper.getLocation(app);

        assertEquals(manager.getAllProviders().size(), listeners);
        assertEquals(listeners, shadowOf(manager).getLocationUpdateListeners().size());
    }
}
