/*
 * Checks two caches. PageCache keeps a page number per channel that starts at 1 and moves away
 * from 1 upward or downward by the direction passed to updatePageNum. UidKeeper derives the uid
 * from the device id and changes only its in-memory copy on reset.
 */
package com.dalrira.news.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.dalrira.news.utils.DeviceUtils;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {

    @Test
    public void pagesCountAwayFromOneInEachDirection() {
        // Released before getInstance so the counts checked below do not carry over from other
        // tests run in the same process.
        PageCache.release();
        PageCache cache = PageCache.getInstance();

        assertEquals(1, cache.getPageNum("news", 2));
        cache.updatePageNum("news", 2);
        assertEquals(2, cache.getPageNum("news", 2));
        assertEquals(2, cache.getPageNum("news", 2));
        // After reaching 2, a step in direction 1 yields -2 rather than 1, -1 or 0, and
        // getLastPageNum reports that same -2. A second read without an update does not advance
        // the count, and sports, never updated, still starts at 1.
        cache.updatePageNum("news", 1);
        assertEquals(-2, cache.getPageNum("news", 1));
        assertEquals(-2, cache.getLastPageNum());
        assertEquals(1, cache.getPageNum("sports", 2));
    }

    @Test
    public void uidComesFromTheDeviceAndResetsInMemoryOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String expected = UUID.nameUUIDFromBytes(DeviceUtils.getUniqueId(context).getBytes()).toString();
        // The static uid field is cleared by reflection, so getUid must derive it again from the
        // device id instead of returning one cached by an earlier test.
        java.lang.reflect.Field uid = UidKeeper.class.getDeclaredField("uid");
        uid.setAccessible(true);
        uid.set(null, null);

        assertEquals(expected, UidKeeper.getUid(context));
        String reset = UidKeeper.resetUid();
        assertNotEquals(expected, reset);
        assertEquals(reset, UidKeeper.getUid(context));
        // The preference file still holds the device-derived uid, so resetUid changed only the
        // value in memory.
        assertEquals(expected, context.getSharedPreferences("com.dalrira.news.prefer.UID", Context.MODE_PRIVATE)
                .getString("uid", null));
    }
}
