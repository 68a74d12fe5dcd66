/*
 * Runs TipsAnimController on a TextView inside a FrameLayout, with a 300 ms linear animation and a
 * top margin of 40. After a second of main-looper time, the test checks that the tips have moved
 * up to y 0 and that their surrounding area is GONE.
 */
package com.dalrira.news.view.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TipsAnimControllerTest {

    @Test
    public void hidingMovesTheTipsUpAndHidesTheirArea() {
        FrameLayout area = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView tips = new TextView(area.getContext());
        area.addView(tips);
        TipsAnimController controller = new TipsAnimController(tips, area, 300, new LinearInterpolator())
                .setTopViewMarginTop(40);
        controller.run();
        // One second of looper time is well past the 300 ms duration, so the animation and its end
        // actions have finished before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, tips.getY(), 0f);
        assertEquals(View.GONE, area.getVisibility());
    }
}
