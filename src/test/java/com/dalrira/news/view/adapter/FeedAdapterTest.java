/*
 * Builds one list that holds each kind of feed item and shows it through FeedAdapter in a
 * RecyclerView inside a Robolectric activity. The items are news rows with different numbers of
 * small and big images, a video news item, ads with one, two or three images or with their own
 * view, and a refresh tool item. The helpers images, news and ad build these items, and text reads
 * a TextView out of a laid-out row. After the main looper is idled, the test checks each
 * position's view type, the position its show listener reported, the bound title and origin, and a
 * few details specific to each layout.
 */
package com.dalrira.news.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.model.FeedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FeedAdapter's choice of row layout for each kind of item, and each layout bound with the item's
 * texts, including the kinds (small image, video, ads) that the local 360 feed does not send
 * during the novice period.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h3000dp")
public class FeedAdapterTest {

    /**
     * Adds the small images first with setSize(0), then the big ones with setSize(1). Each URL
     * carries its index so that no two images are equal. The same item is returned so calls can be
     * chained.
     */
    private static FeedData images(FeedData item, int small, int big) {
        for (int i = 0; i < small; i++) {
            item.addImage(new FeedData.Image("http://feed.news.example/img/s" + i + ".png").setSize(0));
        }
        for (int i = 0; i < big; i++) {
            item.addImage(new FeedData.Image("http://feed.news.example/img/b" + i + ".png").setSize(1));
        }
        return item;
    }

    private static FeedData news(String title, int small, int big) {
        FeedData item = images(FeedData.createNewsData().setTitle(title).setOrigin("City Daily"), small, big);
        // Sets the item's time one hour in the past (3600_000 ms), which gives the row a time to
        // show in txtTime.
        item.setTime(System.currentTimeMillis() - 3600_000L);
        return item;
    }

    private static FeedData ad(String title, int small) {
        // Ads get only small images, because the big count passed on is always 0.
        return images(FeedData.createAdData().setTitle(title).setDescription("About " + title)
                .setActionTxt("Install").setOrigin("Sponsor"), small, 0);
    }

    private static String text(View row, int id) {
        // The id must name a TextView inside the row, or the cast or the call on a null view
        // throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void picksOneLayoutPerKindOfItemAndBindsIt() {
        List<FeedData> items = new ArrayList<>();
        items.add(news("No image", 0, 0));
        items.add(news("One big image", 0, 1));
        items.add(news("Two small images", 2, 0));
        // Per the expected types below, three small images plus one big image give type 24, not
        // the 22 expected for the item with a single big image.
        items.add(news("Three small beat a big one", 3, 1));
        FeedData video = news("Video wins over images", 3, 1);
        // This item has the same images as the one before it, but the video flag makes the
        // expected type 25 instead of 24.
        video.setVideoNews(true);
        items.add(video);
        items.add(ad("Ad with one image", 1));
        items.add(ad("Ad with three images", 3));
        items.add(ad("Ad with two images", 2));
        items.add(ad("Ad with its own view", 1).setHasView(true));
        items.add(FeedData.createToolRefreshData());
        // Only the first item is marked viewed. The checks below expect row 0 to be selected and
        // row 1 not.
        items.get(0).setViewed(true);
        final Map<FeedData, Integer> shownAt = new HashMap<>();
        for (FeedData item : items) {
            // Each listener records the position at which its item was reported shown, using the
            // item itself as the map key.
            item.setOnShowListener((context, view, position, data) -> shownAt.put(data, position));
        }

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FeedAdapter adapter = new FeedAdapter(items, activity);
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        // Idling lets the RecyclerView lay out and bind its rows. findViewByPosition returns null
        // for any row not laid out, and the tall screen set in @Config leaves room for all ten
        // rows.
        shadowOf(Looper.getMainLooper()).idle();

        // Lists the expected view type for each position, in the same order as items. The title is
        // passed as the assertion message so a failure names the item.
        int[] types = {21, 22, 23, 24, 25, 11, 12, 13, 15, 1};
        for (int i = 0; i < types.length; i++) {
            assertEquals(items.get(i).getTitle(), types[i], adapter.getItemViewType(i));
            View row = rv.getLayoutManager().findViewByPosition(i);
            // The refresh tool item (type 1) is not checked for a show callback.
            if (types[i] != 1) {
                assertEquals(items.get(i).getTitle(), Integer.valueOf(i), shownAt.get(items.get(i)));
            }
            // The ad with its own view (15) and the refresh item (1) skip the text checks. Every
            // other row must put the title in txtText and the origin in txtOrigin: "Sponsor" for
            // ads, "City Daily" for news.
            if (types[i] != 15 && types[i] != 1) {
                assertEquals(items.get(i).getTitle(), text(row, R.id.txtText));
                assertEquals(items.get(i).isTypeAd() ? "Sponsor" : "City Daily", text(row, R.id.txtOrigin));
            }
        }
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        assertTrue(lm.findViewByPosition(0).isSelected());
        assertFalse(lm.findViewByPosition(1).isSelected());
        assertEquals(View.VISIBLE, lm.findViewByPosition(0).findViewById(R.id.txtTime).getVisibility());
        assertEquals(View.VISIBLE, lm.findViewByPosition(2).findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, lm.findViewByPosition(6).findViewById(R.id.image3).getVisibility());
        assertEquals("About Ad with one image", text(lm.findViewByPosition(5), R.id.txtDesc));
        assertEquals("Install", text(lm.findViewByPosition(5), R.id.btnAction));
        // The refresh row is itself the TextView, so its text is read from the row and not from a
        // child view.
        assertEquals(activity.getString(R.string.qk_news_sdk_refresh_here),
                ((TextView) lm.findViewByPosition(9)).getText().toString());
    }
}
