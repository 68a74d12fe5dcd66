/*
 * Fills the simple lock-screen skin: after the base class builds the view, it finds the shimmer
 * hint and gives the inherited level gauge six colours from resources. The shimmer runs only
 * between startSkinAnimation and stopSkinAnimation.
 */
package com.dalrira.powermaster.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.widgets.QKShimmerTextView;

/**
 * Skin 1: a plain background, the gauge in green, slide right to unlock under a shimmering hint.
 */
public class SimpleSkinFragment extends BaseFragment {
    private QKShimmerTextView mShimmerText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        mShimmerText = (QKShimmerTextView) root.findViewById(R.id.shimmer_text);
        Resources res = getResources();
        // The gauge is coloured here, in onCreateView, so it has these colours before any
        // animation starts.
        mLevelGauge.initGaugeView(res.getColor(R.color.gauge_front_dash), res.getColor(R.color.gauge_back_dash),
                res.getColor(R.color.gauge_inner_circle), res.getColor(R.color.gauge_inner_arc),
                res.getColor(R.color.gauge_outer_arc_start), res.getColor(R.color.gauge_outer_arc_end));
        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_simple_skin;
    }

    /**
     * False: this skin unlocks by a sideways slide, where CityNightSkinFragment returns true.
     */
    @Override
    protected boolean isSlideUp() {
        return false;
    }

    @Override
    protected void startSkinAnimation() {
        mShimmerText.start();
    }

    @Override
    protected void stopSkinAnimation() {
        mShimmerText.end();
    }
}
