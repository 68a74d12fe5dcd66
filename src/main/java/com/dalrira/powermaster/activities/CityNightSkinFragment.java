/*
 * Fills the night-city lock-screen skin: it takes the view built by the base class, finds the star
 * and slide-hint views in it, and runs both animations only between startSkinAnimation and
 * stopSkinAnimation.
 */
package com.dalrira.powermaster.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.widgets.SlideIndicationView;
import com.dalrira.powermaster.widgets.StarAnimationView;

/**
 * Skin 0: rising stars over the night city, the gauge in its own colours, slide up to unlock.
 */
public class CityNightSkinFragment extends BaseFragment {
    private StarAnimationView mStarView;
    private SlideIndicationView mSlideIndication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both views are looked up here, so the start and stop calls below need onCreateView to
        // have run first.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        mStarView = (StarAnimationView) root.findViewById(R.id.star_view);
        mSlideIndication = (SlideIndicationView) root.findViewById(R.id.slide_indication);
        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_city_night_skin;
    }

    /**
     * True: this skin unlocks by an upward slide, where SimpleSkinFragment returns false.
     */
    @Override
    protected boolean isSlideUp() {
        return true;
    }

    @Override
    protected void startSkinAnimation() {
        mStarView.startAnimation();
        mSlideIndication.startIndicationAnimation();
    }

    @Override
    protected void stopSkinAnimation() {
        mStarView.stopAnimation();
        mSlideIndication.onFinishedGoingToSleep();
    }
}
