/*
 * Base for the lock-screen skin fragments. onCreate registers the fragment with RegisterCenter,
 * for screen, power and keyguard events and for ad data, and with ChargeTimeHelper for charge-time
 * updates; onDestroy undoes these. onCreateView binds the shared views, the card list and the news
 * feed. onStart and onStop register the battery receiver and run the skin animations. Battery
 * broadcasts and helper callbacks update mLevel, mCharging, mFastCharge and mLeftTime, and
 * updateChargeState turns them into the status text. Observer callbacks go through runOnUi, which
 * drops the work once the fragment is detached or its view is gone.
 */
package com.dalrira.powermaster.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.recyclerview.RecyclerAdapter;
import com.dalrira.powermaster.widgets.CustomRecyclerView;
import com.dalrira.powermaster.widgets.CustomRelativeLayout;
import com.dalrira.powermaster.widgets.ExtendTimeView;
import com.dalrira.powermaster.widgets.LevelGaugeView;

/**
 * A skin of the charging lock screen. It shows the charge state from the battery broadcasts and
 * ChargeTimeHelper, the cards that the service's ad requests deliver, the news feed under the
 * top panel, and unlocks on a swipe. The skins give the layout, the unlock direction and their
 * own animations.
 */
public abstract class BaseFragment extends Fragment implements IntentActionObserver, AdvDataObserver,
        ChargeTimeHelper.ChargeTimeLeftListener {
    /**
     * Milliseconds the gauge takes to animate to a new level.
     */
    private static final int LEVEL_ANIMATION_DURATION = 1000;

    protected Activity mActivity;
    protected LevelGaugeView mLevelGauge;
    private TextView mLevelText;
    private TextView mChargeState;
    private ExtendTimeView mExtendTimeView;
    private CustomRecyclerView mCardList;
    private RecyclerAdapter mAdapter;
    private NewsListView mNewsListView;
    /**
     * Starts at -1, so the first battery broadcast always counts as a change and computes the time
     * left and animates the gauge.
     */
    private int mLevel = -1;
    private boolean mCharging;
    private boolean mFastCharge;
    /**
     * Charge time left in milliseconds; updateChargeState shows it as hours and minutes.
     */
    private long mLeftTime;

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryStats stats = new BatteryStats(intent);
            int level = stats.getPercentage();
            // Any non-zero plug type counts as charging.
            mCharging = stats.getPlugType() != 0;
            // Only a level change recomputes the time left and animates the gauge; a plug change
            // at the same level only refreshes the text below.
            if (level != mLevel) {
                mLevel = level;
                mLeftTime = ChargeTimeHelper.getInstance(mActivity).calculateChargeLeftTime(level);
                mLevelGauge.setBatteryLevel(level);
                mLevelGauge.startAnimation(LEVEL_ANIMATION_DURATION, mLevelText);
            }
            updateChargeState();
        }
    };

    protected abstract int getLayoutId();

    /**
     * Passed to the root CustomRelativeLayout as the unlock swipe direction.
     */
    protected abstract boolean isSlideUp();

    /**
     * Called from both onStart and onScreenOn, and stopSkinAnimation from both onStop and
     * onScreenOff, so either may run twice in a row.
     */
    protected abstract void startSkinAnimation();

    protected abstract void stopSkinAnimation();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the receiver, the helper calls and finish; onDestroy uses it to unregister from
        // ChargeTimeHelper.
        mActivity = getActivity();
        // Uses setters, so this skin takes the place of any earlier registered observer; onDestroy
        // clears the slot only while it still holds this fragment.
        RegisterCenter.setIntentActionObserver(this);
        RegisterCenter.setAdvDataObserver(this);
        ChargeTimeHelper.getInstance(mActivity).registerChargeTimeLeftListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        mLevelGauge = (LevelGaugeView) root.findViewById(R.id.level_gauge);
        mLevelText = (TextView) root.findViewById(R.id.battery_level);
        mChargeState = (TextView) root.findViewById(R.id.charge_state);
        mExtendTimeView = (ExtendTimeView) root.findViewById(R.id.extend_time);
        mCardList = (CustomRecyclerView) root.findViewById(R.id.card_list);
        // The card list is a vertical linear list; its adapter also gets the battery_info frame
        // from the same layout.
        mCardList.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new RecyclerAdapter(mActivity, mCardList, (FrameLayout) root.findViewById(R.id.battery_info));
        mCardList.setAdapter(mAdapter);
        ((CustomRelativeLayout) root).setReference(mCardList, mActivity, isSlideUp());

        mNewsListView = (NewsListView) root.findViewById(R.id.news_list_view);
        // The news request gets the application context, which outlives this fragment.
        Context appContext = mActivity.getApplicationContext();
        // The channel comes from the manifest meta-data through DiversityTool.getChannel and falls
        // back to "default".
        mNewsListView.loadNews(new NewsRequest.Builder(appContext)
                .setChannel(DiversityTool.getChannel(appContext))
                .setAdSource(Constants.AD_SOURCE_HOLA)
                .build());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state at once
        // and the gauge fills without waiting for a change.
        mActivity.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        startSkinAnimation();
    }

    @Override
    public void onStop() {
        // Pairs with the register in onStart; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        mActivity.unregisterReceiver(mBatteryReceiver);
        mLevelGauge.stopAnimation();
        stopSkinAnimation();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases the news feed together with the views that hold it.
        mNewsListView.release();
        mExtendTimeView.stopAnimation();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A skin that replaced this one has registered itself already.
        if (RegisterCenter.getIntentActionObserver() == this) {
            RegisterCenter.setIntentActionObserver(null);
        }
        if (RegisterCenter.getAdvDataObserver() == this) {
            RegisterCenter.setAdvDataObserver(null);
        }
        ChargeTimeHelper.getInstance(mActivity).unregisterChargeTimeLeftListener(this);
        super.onDestroy();
    }

    /**
     * Drops the ads from the card list, e.g. while another screen covers the lock screen.
     */
    public void removeAdv() {
        // Before onCreateView has run there is no adapter and nothing to remove.
        if (mAdapter == null) {
            return;
        }
        // Walks backwards so removals don't shift the indices still to visit; with ads at 1 and 2
        // of 4 items, 2 is removed first and then 1.
        for (int i = mAdapter.getItemCount() - 1; i >= 0; i--) {
            int type = mAdapter.getItem(i).getViewType();
            if (type == Constants.ADV_VIEW_TYPE || type == Constants.HOLA_AD_TYPE) {
                mAdapter.remove(i);
            }
        }
    }

    private void updateChargeState() {
        String state;
        // Checks run in order: not charging comes first, then full at 100 or more, and otherwise
        // the charge speed and time left.
        if (!mCharging) {
            state = getString(R.string.not_charging);
        } else if (mLevel >= 100) {
            state = getString(R.string.charge_full);
        } else {
            // Integer division floors the value: 5,400,000 ms gives 90 minutes, which shows as 1
            // hour and 30 minutes.
            long minutes = mLeftTime / 60000;
            state = getString(mFastCharge ? R.string.charge_type_fast : R.string.charge_type_normal) + ", "
                    + getString(R.string.charge_left_time, minutes / 60, minutes % 60);
        }
        mChargeState.setText(state);
    }

    /**
     * The activity is read fresh, so a detached fragment posts nothing. isAdded and the view are
     * checked again when the task runs, because detaching or destroying the view can happen
     * between the post and the run.
     */
    private void runOnUi(final Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && getView() != null) {
                        task.run();
                    }
                }
            });
        }
    }

    @Override
    public void onChargeTimeChanged(final long chargeLeftTime, int chargeLevel, int temperature) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mLeftTime = chargeLeftTime;
                // Truncates to whole minutes, and that same number feeds both the label and the
                // progress value.
                int minutes = (int) (chargeLeftTime / 60000);
                mExtendTimeView.updateProgress(getString(R.string.extend_time_progress, minutes), minutes);
                updateChargeState();
            }
        });
    }

    @Override
    public void onChargeTypeChanged(final boolean isFastCharge, final long chargeLeftTime, int level) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Stored for updateChargeState, which picks the fast or normal label from it.
                mFastCharge = isFastCharge;
                mLeftTime = chargeLeftTime;
                updateChargeState();
            }
        });
    }

    @Override
    public void onAdDataLoaded(final BackupData data) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Each loaded ad is appended to the card list; onAdFailLoaded does nothing.
                mAdapter.add(data);
            }
        });
    }

    @Override
    public void onAdFailLoaded(BackupData data) {
    }

    @Override
    public void onUserCloseKeyguard() {
        // Dismissing the keyguard ends the lock screen by finishing the host activity, as
        // onUserPresent does.
        finishActivity();
    }

    @Override
    public void onUserPresent() {
        finishActivity();
    }

    @Override
    public void onPowerConnect() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mCharging = true;
                updateChargeState();
            }
        });
    }

    @Override
    public void onPowerDisconnect() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mCharging = false;
                // With power gone, the extend-time animation stops; onDestroyView also stops it.
                mExtendTimeView.stopAnimation();
                updateChargeState();
            }
        });
    }

    @Override
    public void onScreenOff() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Screen off pauses the animations but keeps the battery receiver registered;
                // onScreenOn restarts them.
                mLevelGauge.stopAnimation();
                stopSkinAnimation();
            }
        });
    }

    @Override
    public void onScreenOn() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mLevelGauge.startAnimation(LEVEL_ANIMATION_DURATION, mLevelText);
                startSkinAnimation();
            }
        });
    }

    private void finishActivity() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Finishes the activity cached in onCreate, which hosts this skin.
                mActivity.finish();
            }
        });
    }
}
