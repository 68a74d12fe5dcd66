/*
 * Hosts a three-tab swipe pager (main, charge, heat tracing) and feeds battery broadcasts to the
 * tab fragments that register as listeners. onCreate checks the app-level permission flag, builds
 * the pager, tab indicator and gift box, then applies the launch intent to pick the starting tab;
 * onNewIntent applies later intents the same way. The current tab lives in mTabIndex and is saved
 * to and restored from the instance state. Tab-show statistics are only sent once the permission
 * flag is set, and that flag can flip later through the application's permission-granted callback.
 */
package com.dalrira.powermaster.activities;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrira.android.widget.QkSwipeBackBaseFragmentActivity;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.MemoryCleaner;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.NotificationMgr;
import com.dalrira.powermaster.widgets.TabPageIndicator;
import com.dalrira.powermaster.widgets.WaveView;

import java.util.ArrayList;
import java.util.List;

import kjfjffjfj.jgjgjgk.gjkdj.dhlka;

public class SettingActivity extends QkSwipeBackBaseFragmentActivity implements PowerMasterApplication.PermissionGrantedObserver {
    /**
     * Tab positions double as pager positions, adapter item ids and the value of the TAB_INDEX
     * intent extra and saved-state key.
     */
    public static final String TAB_INDEX = "tab_index";
    public static final int TAB_INDEX_MAIN = 0;
    public static final int TAB_INDEX_CHARGE = 1;
    public static final int TAB_INDEX_HEAT_TRACING = 2;

    /**
     * An intent with this action always opens on the charge tab, whatever extras it carries.
     */
    private static final String LAUNCH_ACTION = "com.dalrira.powermaster.action.LAUNCH_CHARGE_SETTING";

    /**
     * Also used as the offscreen page limit and as the listener count at which the battery
     * receiver is registered.
     */
    private static final int TAB_COUNT = 3;
    private ViewPager mViewPager;
    /**
     * Last selected tab; it is the fallback when an intent has no TAB_INDEX extra and is saved
     * across recreation.
     */
    private int mTabIndex = TAB_INDEX_MAIN;

    /**
     * Set after the usage-access settings screen has been opened once, so later onStart calls on
     * this instance do not open it again.
     */
    private boolean mRequested;
    /**
     * Read once in initViews from the configuration layout direction.
     */
    private boolean mIsRtl;

    /**
     * Gates every statistics call in this class; set from the application at creation and set to
     * true later by onPermissionGranted.
     */
    private boolean mPermissionGranted;
    private PermissionGrantDialog mPermissionDialog;

    public interface OnBatteryInfoChangedListener {
        public void onBatteryInfoChanged(BatteryStats stats);
    }

    /**
     * Created lazily by the first registration; it stays null until a fragment registers.
     */
    private List<OnBatteryInfoChangedListener> mListenerList;

    private boolean mRegistered;
    /**
     * Builds one BatteryStats per broadcast and hands that same object to every registered
     * listener in registration order. Other actions are ignored.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    if (mListenerList != null) {
                        BatteryStats bi = new BatteryStats(intent);
                        int len = mListenerList.size();
                        for (int i = 0; i < len; ++i) {
                            OnBatteryInfoChangedListener l = mListenerList.get(i);
                            l.onBatteryInfoChanged(bi);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dhlka.ym(this);
        super.onCreate(savedInstanceState);
        setSwipeBackEnableOnCreate(false);
        setContentView(R.layout.activity_main);
        // The status bar color is set on Lollipop and later, and dark status bar icons are
        // requested only on Marshmallow and later.
        customStatusBar();

        // Must run before initViews, which reads mPermissionGranted to decide whether to record
        // the main screen show event.
        checkPermissionGranted();

        initViews(savedInstanceState);

        // Needs mViewPager, so it must run after initViews. A recreated screen keeps its restored
        // tab and does not count the launch intent again.
        if (savedInstanceState == null) {
            handleIntent(getIntent(), true);
        }

        // Starts the service only while the phone is charging; otherwise nothing is started here.
        startServiceOnly();
        
        UpgradeDialog.showUpgradeSuccessDialogIfNeed(this);
    }

    private void customStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.bg_bottom_panel));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    private void startServiceOnly() {
        boolean isCharging = Utils.isPhoneInCharging(this);
        if (isCharging) {
            Utils.startCenterService(this, BusinessManagerService.MANUAL_START_APP_ACTION);
        }
    }

    /**
     * When the permission is missing, this activity subscribes to the application and shows a
     * dialog that stays until onPermissionGranted dismisses it. The observer is removed again in
     * onDestroy.
     */
    private void checkPermissionGranted() {
        PowerMasterApplication app = (PowerMasterApplication) getApplication();
        mPermissionGranted = app.isPermissionGranted();
        if (!mPermissionGranted) {
            app.addPermissionGrantObserver(this);
            mPermissionDialog = new PermissionGrantDialog(this);
            mPermissionDialog.showPermissionDialog();
        }
    }

    @Override
    public void onPermissionGranted() {
        // Posted to the UI thread because it dismisses a dialog and updates the flag read by the
        // statistics calls.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPermissionGranted = true;
                if (mPermissionDialog != null) {
                    mPermissionDialog.dismissDialog();
                    mPermissionDialog = null;
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pager's current item, which initViews reads back into mTabIndex on
        // recreation.
        outState.putInt(TAB_INDEX, mViewPager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();
        checkUsageStatsPermission();
    }

    /**
     * Runs on every onStart but does nothing when MemoryCleaner says no check is needed or below
     * Marshmallow.
     */
    private void checkUsageStatsPermission() {
        if (!MemoryCleaner.shouldCheckUsagePermission(this)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager ops = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), getPackageName());
            boolean granted = false;
            if (mode == AppOpsManager.MODE_ALLOWED) {
                granted = true;
            } else if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted && !mRequested) {
                mRequested = true;
                try {
                    // Devices without a usage-access settings screen throw here; the error is only
                    // logged.
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    Log.e(Constants.TAG, e.toString());
                }
            }
        }
    }

    private void initViews(Bundle savedInstanceState) {
        mIsRtl = getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Is RTL ? " + mIsRtl);
        }
        initGiftBox();

        //app容器
        mViewPager = (ViewPager) findViewById(R.id.pager);
        if (mIsRtl) {
            // Mirrors the pager horizontally so swipes follow the right-to-left layout.
            mViewPager.setRotationY(180);
        }
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // A limit of 3 keeps all three tab fragments alive, so each can stay registered for
        // battery updates.
        mViewPager.setOffscreenPageLimit(TAB_COUNT);
        // The adapter is also the page listener, so tab switches update mTabIndex and notify the
        // selected fragment.
        mViewPager.setOnPageChangeListener(adapter);

        //app指示
        TabPageIndicator tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabIndicator.setHorizontalPadding(getHorizontalPadding());
        tabIndicator.setViewPager(mViewPager);

        // On recreation the restored tab also becomes the adapter's last position, so the next
        // swipe computes its wave direction from it. On a fresh start the main screen show event
        // is recorded only when permission is already granted.
        if (savedInstanceState != null) {
            mTabIndex = savedInstanceState.getInt(TAB_INDEX);
            adapter.setLastPosition(mTabIndex);
        } else if (mPermissionGranted){
            StatsUtil.statsShowEvent(this, Constants.MAIN_UI_SHOW);
        }
    }

    private void initGiftBox() {
        final ImageView giftBox = (ImageView) findViewById(R.id.link_appwall);
        ConfigSettings cs = ConfigSettings.getInstance(this);
        final boolean showGiftBox = cs.getHomeGiftBoxSwitch(
                getResources().getBoolean(R.bool.home_gift_box_default_switch));
        Log.d(Constants.TAG, "is home gift box show: " + showGiftBox);

        PowerMasterApplication app = (PowerMasterApplication) getApplication();
        // If the box is to be shown but the SDK is not ready, setup waits for the SDK callback and
        // then runs on the UI thread. Otherwise it runs now, including when the box is hidden.
        if (showGiftBox && !app.isSdkInitDone()) {
            app.addSdkInitStateObserver(new PowerMasterApplication.SdkInitStateObserver() {
                @Override
                public void onSdkInitDone() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DiversityTool.setGiftBox(SettingActivity.this, giftBox,
                                    showGiftBox, Constants.HOME_GIFT_BOX_CLICKED);
                        }
                    });
                }
            });
        } else {
            DiversityTool.setGiftBox(this, giftBox, showGiftBox, Constants.HOME_GIFT_BOX_CLICKED);
        }
    }

    /**
     * Measures the three tab titles joined together at the tab text size. Example: on a 1080 px
     * wide screen the limit is 756 px; titles measuring 600 px get the margin dimension, titles
     * measuring 800 px get 0.
     */
    private int getHorizontalPadding() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        Paint paint = new Paint();
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        //Compute the width:
        float totalWidth = paint.measureText(getString(R.string.tab_title_main) + getString(R.string.tab_title_charge)
                + getString(R.string.tab_title_heat_tracing));
        return (totalWidth < screenWidth * 0.7) ? getResources().getDimensionPixelSize(R.dimen.tab_horizontal_margin) : 0;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes false, so a new intent never records the main tab show event here; a tab change
        // is recorded through onPageSelected instead.
        handleIntent(intent, false);
    }

    /**
     * Opening with LAUNCH_ACTION always selects the charge tab. Otherwise the TAB_INDEX extra
     * wins, falling back to the current mTabIndex.
     * Any exception while reading the intent is logged and the tab is left unchanged.
     */
    private void handleIntent(Intent intent, boolean isStartOnCreate) {
        try {
            if (intent != null) {
                int tabIndex;
                if (LAUNCH_ACTION.equals(intent.getAction())) {
                    tabIndex = TAB_INDEX_CHARGE;
                } else {
                    tabIndex = intent.getIntExtra(TAB_INDEX, mTabIndex);
                    // The extra is present only for notification clicks. True cancels the custom
                    // notification, stores the click time and records an overheat click. False
                    // records a resident notification event.
                    if (intent.hasExtra(Constants.EXTRA_CLEAR_NOTIFICATION)) {
                        boolean clickNotification = intent.getBooleanExtra(Constants.EXTRA_CLEAR_NOTIFICATION, false);
                        if (clickNotification) {
                            NotificationMgr.cancelCustomNotification(this);
                            //update last click time.
                            LocalSettings.getInstance(this).setLastClickNotificationTime(System.currentTimeMillis());
                        }
                        if (clickNotification) {
                            StatsUtil.statsClickEvent(this, Constants.OVERHEAT_NOTIFICATION_CLICK);
                        } else {
                            StatsUtil.statsResidentNotificationEvent(this, 2);
                        }
                    }
                }

                // Opening on any other tab changes the pager's page, so onPageSelected records
                // that show event. Tab 0 is already the current page, so no page change happens
                // and it has to be recorded here.
                if (isStartOnCreate && tabIndex == TAB_INDEX_MAIN) {
                    statsEvent(tabIndex);
                }
                // Runs after the tab is chosen. A value outside 0 to 2 is clamped by the pager
                // rather than thrown.
                mViewPager.setCurrentItem(tabIndex);
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * The receiver is registered exactly when the third listener is added, so battery broadcasts
     * start only after all three tab fragments have registered.
     */
    public void registerBatteryInfoChangedListener(OnBatteryInfoChangedListener listener) {
        if (mListenerList == null) {
            mListenerList = new ArrayList<OnBatteryInfoChangedListener>();
        }
        mListenerList.add(listener);

        if (mListenerList.size() == TAB_COUNT) {
            registerBatteryInfoReceiver();
        }
    }

    /**
     * Clears every listener at once; the receiver itself stays registered until onDestroy.
     */
    public void unregisterBatteryInfoChangedListener() {
        if (mListenerList != null) {
            mListenerList.clear();
        }
    }

    private void registerBatteryInfoReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryInfoReceiver, filter);
        mRegistered = true;
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws, so the flag guards the call.
        if (mRegistered) {
            unregisterReceiver(mBatteryInfoReceiver);
        }
        unregisterBatteryInfoChangedListener();
        ((PowerMasterApplication) getApplication()).removePermissionGrantObserver(this);
        super.onDestroy();
    }

    /**
     * Builds the tab fragments and also serves as the page listener. mCurPos and mLastPosition
     * exist only to pick the fragment to notify and its wave direction.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private int mCurPos;
        private int mLastPosition;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returning the position makes each fragment's tag "android:switcher:<pager
         * id>:<position>", which updateFragmentState and getCurrentPagerFragment rebuild to find
         * it.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case TAB_INDEX_MAIN:
                    fragment = new MainFragment();
                    break;
                case TAB_INDEX_CHARGE:
                    fragment = new ChargeFragment();
                    break;
                case TAB_INDEX_HEAT_TRACING:
                    fragment = new HeatTracingFragment();
                    break;
                default:
                    throw new IllegalStateException("No fragment at position " + position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //Do nothing...
        }

        @Override
        public void onPageSelected(int position) {
            // mTabIndex still holds the previous tab here, so it becomes mLastPosition before
            // being overwritten with the new position.
            mLastPosition = mTabIndex;
            mCurPos = position;
            mTabIndex = position;
            statsEvent(mTabIndex);

            updateFragmentState();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //Do nothing...
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tabTitle = "";
            switch (position) {
                case TAB_INDEX_MAIN:
                    tabTitle = getString(R.string.tab_title_main);
                    break;
                case TAB_INDEX_CHARGE:
                    tabTitle = getString(R.string.tab_title_charge);
                    break;
                case TAB_INDEX_HEAT_TRACING:
                    tabTitle = getString(R.string.tab_title_heat_tracing);
                    break;
                default:
            }
            return tabTitle;
        }

        private void updateFragmentState() {
            // Rebuilds the tag under which the pager's fragment manager stores the page at
            // mCurPos; the lookup returns null if that fragment has not been created, and then
            // nothing is notified.
            final String tag = "android:switcher:" + mViewPager.getId() + ":" + mCurPos;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof HeatTracingFragment) {
                ((HeatTracingFragment) fragment).onSelect();
            } else if (fragment instanceof ChargeFragment) {
                final WaveView.OrientationType animatorOrientation;
                // Leaving the main tab (0) in left-to-right layout gives LEFTTORIGHT; coming from
                // the heat tracing tab (2) gives RIGHTTOLEFT. RTL inverts both, so leaving tab 0
                // in RTL gives RIGHTTOLEFT.
                if ((mLastPosition != 0) ^ mIsRtl) {
                    animatorOrientation = WaveView.OrientationType.RIGHTTOLEFT; //page animating:right --> left
                } else {
                    animatorOrientation = WaveView.OrientationType.LEFTTORIGHT; //page animating:left --> right
                }
                ((ChargeFragment) fragment).onSelect(animatorOrientation);
            }
        }

        void setLastPosition(int lastPosition) {
            mLastPosition = lastPosition;
        }
    }

    /**
     * Looks up the fragment at a position by the pager's tag scheme; returns null if it has not
     * been created yet.
     */
    public Fragment getCurrentPagerFragment(int position) {
        final String tag = "android:switcher:" + mViewPager.getId() + ":" + position;
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Maps a tab to its show event and records it; an unknown tab or a missing permission records
     * nothing.
     */
    private void statsEvent(int tabIndex) {
        String event = null;
        switch (tabIndex){
            case TAB_INDEX_MAIN: // power saving
                event = Constants.POWER_SAVE_TAB_SHOW;
                break;
            case TAB_INDEX_CHARGE: // power charge
                event = Constants.POWER_CHARGE_TAB_SHOW;
                break;
            case TAB_INDEX_HEAT_TRACING:
                event = Constants.TEMPERATURE_COOLING_TAB_SHOW; // 高温监测
                break;
            default:
                break;
        }
        if(event != null && mPermissionGranted) {
            StatsUtil.statsShowEvent(this, event);
        }
    }
}
