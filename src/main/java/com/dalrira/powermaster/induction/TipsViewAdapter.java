/*
 * Supplies a ViewPager with a fixed set of PagerView pages that repeat without end. The adapter
 * claims Integer.MAX_VALUE positions and maps each one to a prebuilt view by remainder.
 * instantiateItem picks that view, detaches it from any previous parent, fills it with tip text
 * and an image, and adds it to the container. The page count given at construction chooses between
 * the four-page and five-page content.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dalrira.powermaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewpager's adapter
 */
public class TipsViewAdapter extends PagerAdapter {
    private List<PagerView> pagerViews = new ArrayList<>();
    /**
     * Selects which fill routine runs; a count other than 4 or 5 still builds that many views but
     * leaves them unfilled.
     */
    private final int ITEM_COUNT;//viewpager item count

    public TipsViewAdapter(Context context, int count) {
        this.ITEM_COUNT = count;

        // One view is built per page up front and reused for every position that maps to it; count
        // must be positive, because instantiateItem takes the remainder by the list size.
        for (int i = 0; i < count; i++) {
            pagerViews.add(new PagerView(context));
        }
    }

    /**
     * getCount returns Integer.MAX_VALUE for infinitely sliding
     */
    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Maps the virtual position to a view index; for example, with five views position 12
        // gives 12 % 5 = 2.
        int newPosition = position % pagerViews.size();
        if (newPosition < 0) {//-1 % 4 = -1,-2 % 4 = -2,but both remainder should be 3
            newPosition = newPosition + pagerViews.size();
        }

        PagerView v = pagerViews.get(newPosition);
        // The same view serves many positions, so it may still be attached from an earlier one; a
        // View can have only one parent, so it is detached before being added.
        ViewParent vp = v.getParent();
        if (vp != null) {
            ViewGroup parent = (ViewGroup) vp;
            parent.removeView(v);
        }
        switch (ITEM_COUNT) {
            case 5: {
                fillFivePage(newPosition, v);
            }
            break;
            case 4: {
                fillFourPage(newPosition, v);
            }
            break;
        }

        container.addView(v);
        return v;
    }

    /**
     * Use this method to fill up view when display 4 page viewpager
     * @param newPosition
     * @param v
     */
    private void fillFourPage(int newPosition, PagerView v) {
        switch (newPosition) {
            case 0:
                v.setTipContent(R.string.tip_desc1);
                v.setIllustrationImage(R.drawable.tip1_image);
                break;
            case 1:
                v.setTipContent(R.string.tip_desc2);
                v.setIllustrationImage(R.drawable.tip2_image);
                break;
            case 2:
                v.setTipContent(R.string.tip_desc3);
                v.setIllustrationImage(R.drawable.tip3_image);
                break;
            case 3:
                v.setTipContent(R.string.tip_desc4);
                v.setIllustrationImage(R.drawable.tip4_image);
                break;
        }
    }

    /**
     * Use this method to fill up view when display 5 page viewpager
     * @param newPosition
     * @param v
     */
    private void fillFivePage(int newPosition, PagerView v) {

        // In the five-page layout, index 0 is an extra warning page with its own title, and the
        // four tips move to indices 1 to 4.
        switch (newPosition) {
            case 0:
                v.setTipContent(R.string.tip_warning);
                v.setTipTitle(R.string.warning_title);
                v.setIllustrationImage(R.drawable.express_box);
                break;
            case 1:
                v.setTipContent(R.string.tip_desc1);
                v.setIllustrationImage(R.drawable.tip1_image);
                break;
            case 2:
                v.setTipContent(R.string.tip_desc2);
                v.setIllustrationImage(R.drawable.tip2_image);
                break;
            case 3:
                v.setTipContent(R.string.tip_desc3);
                v.setIllustrationImage(R.drawable.tip3_image);
                break;
            case 4:
                v.setTipContent(R.string.tip_desc4);
                v.setIllustrationImage(R.drawable.tip4_image);
                break;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

}
