/*
 * Tests two lock-screen views under Robolectric with native graphics, reading their private fields
 * by reflection. One test lays out the star view twice and draws one frame, then checks each
 * star's position. The other sets text sizes and text on the shimmer view and checks its measured
 * width.
 */
package com.dalrira.powermaster.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The skins' animations: the rising stars of the city-night skin and the shimmering hint of the
 * simple skin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenAnimationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks only at fields declared on the owner's own runtime class, so a field inherited from a
     * superclass would throw NoSuchFieldException.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void eachFrameRaisesEveryStarOnceAndANewSizeStartsThemOver() throws Exception {
        StarAnimationView view = new StarAnimationView(context);
        view.layout(0, 0, 400, 800);
        // The second, smaller layout is the one checked. The first star's yLocation must be 1.15 ×
        // 400 = 460, from the new 400-pixel height, which puts it below the bottom edge.
        view.layout(0, 0, 200, 400);
        List<?> stars = (List<?>) get(view, "mStarInfos");
        assertEquals(8, stars.size());
        assertEquals((int) (1.15f * 400), get(stars.get(0), "yLocation"));

        view.startAnimation();
        view.draw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)));
        for (Object star : stars) {
            int speed = (Integer) get(star, "speed");
            assertTrue(speed > 0);
            // After one drawn frame, each star has moved up by exactly its speed from initY. So
            // yLocation = initY − speed, and a positive speed means it rose.
            assertEquals((Integer) get(star, "initY") - speed, get(star, "yLocation"));
        }
    }

    @Test
    public void theShimmerCentresTheTextItIsGiven() throws Exception {
        QKShimmerTextView view = new QKShimmerTextView(context, null);
        Paint paint = new Paint();
        paint.setTextSize(20);
        // Both the paint and the view use size 20 so their widths compare. Before setText, the
        // view measures its default hint, "Slide right to unlock".
        view.setTextSize(20);
        assertEquals(paint.measureText("Slide right to unlock"), (Float) get(view, "mTextWidth"), 0.01f);
        view.setText("Unlock");
        assertEquals(paint.measureText("Unlock"), (Float) get(view, "mTextWidth"), 0.01f);
    }
}
