/*
 * Horizontal scroller around a LinearLayout of TextView tabs built from a ViewPager adapter's page
 * titles. Selection flows both ways. A tap calls setCurrentItem, and the pager's page-selected
 * callback calls selectTab. selectTab marks one tab selected, which switches its text color
 * through a ColorStateList. It also scrolls that tab toward the centre and invalidates, so onDraw
 * paints the underline beneath it. selected is the index shared by selectTab and onDraw.
 * setViewPager must run again whenever the adapter's count or titles change, because the tabs are
 * built only there.
 */
package com.dalrira.news.view.widget.smarttab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable strip of tabs over a ViewPager: one tab per page title, the selected tab underlined
 * and kept in view, a tap on a tab selects its page.
 */
public class SmartTabLayout extends HorizontalScrollView {
    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");
    private static final int COLOR_NORMAL = Color.parseColor("#555555");

    /**
     * The only child of this scroll view; tabs are added in adapter order, so a child's index
     * equals its page position.
     */
    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int tabPadding;
    private ViewPager viewPager;
    private OnTabClickListener onTabClickListener;
    /**
     * Index of the highlighted tab, read by onDraw; if it lies outside the tabs, getChildAt
     * returns null and no indicator is drawn.
     */
    private int selected = 0;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public interface OnTabClickListener {
        void onTabClicked(int position);
    }

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and the indicator is painted in onDraw, so drawing
        // must be enabled.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are fixed once from density: a 3dp bar and 14dp side padding, so density 2.0 gives
        // 6 px and 28 px.
        indicatorHeight = (int) (3 * density);
        tabPadding = (int) (14 * density);
        indicatorPaint.setColor(COLOR_SELECTED);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.onTabClickListener = listener;
    }

    /**
     * Builds the tabs from the pager's adapter; call again after the adapter's pages change.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detach from the previous pager first, or its page changes would keep moving these
            // tabs.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        tabStrip.removeAllViews();
        // With no pager or no adapter, the strip stays empty and no listener is attached.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        // The tab color comes from the selected state; every other state falls to the empty
        // catch-all entry.
        ColorStateList colors = new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}}, new int[]{COLOR_SELECTED, COLOR_NORMAL});
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy of i, so each click listener keeps its own page position.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(colors);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTabClickListener != null) {
                        // The click listener is notified even when the tapped page is already
                        // current.
                        onTabClickListener.onTabClicked(position);
                    }
                    // setCurrentItem only reports onPageSelected when the page actually changes,
                    // and selectTab then follows through pageListener.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // No page-selected event fires for the page that is already current, so the highlight is
        // set here directly.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        selected = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // This centres the tab. Example: view width 1080, tab left 900 and tab width 200 give
            // 900 minus 440, which is 460. Tabs near the start clamp to 0.
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
        // Requests a redraw so onDraw moves the underline to the new tab.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabStrip.getChildAt(selected);
        if (tab != null) {
            // The bar runs from the selected tab's left edge to its right edge, indicatorHeight
            // tall, along the bottom of this view.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
