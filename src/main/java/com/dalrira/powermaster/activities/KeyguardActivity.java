/*
 * Shows a lock-screen activity above the keyguard, with a skin fragment picked from the current
 * skin setting. onCreate registers a receiver for close-system-dialogs broadcasts, reads the
 * launch intent (which may finish the activity), adds or reuses the skin fragment, and asks for
 * permissions if they are missing. onStart schedules a delayed task that reports the show status
 * once and tries an upgrade at most once a day; onStop cancels it and, while the power state is
 * connected, schedules a check for a USB settings screen covering the lock screen. Full-screen
 * window and system UI flags are reapplied when the window is attached and whenever it regains
 * focus.
 */
package com.dalrira.powermaster.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.upgrade.InstallHelper;
import com.dalrira.powermaster.upgrade.UpgradeSettings;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;

public class KeyguardActivity extends Activity implements View.OnSystemUiVisibilityChangeListener,
        PowerMasterApplication.PermissionGrantedObserver{

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day: the minimum gap between two upgrade attempts made
     * by mShowStatsTask.
     */
    private static final long SYNC_INTERVAL = 24 * 3600 * 1000;
    private static final String USB_SETTING_SUFFIX = "UsbSettings";
    /**
     * Fragment tags let initFragment find a fragment that is already added, so a recreated
     * activity reuses it instead of stacking a second one in the container.
     */
    private static final String CITY_NIGHT_TAG = "city_night";
    private static final String SIMPLE_TAG = "simple";

    private Context mContext;
    private PowerMasterApplication mApp;
    private Fragment mFragment;
    private BroadcastReceiver mReceiver;
    private boolean isManualStart;
    /**
     * Flags last applied by makeFullScreen; onSystemUiVisibilityChange restores them when the
     * navigation bar reappears.
     */
    private int mLastSystemUiVis;
    /**
     * Status from the launching intent, -1 when absent; the show task resets it to -1 so a later
     * onStart without a new intent reports nothing.
     */
    private int mShowStatus;

    private Handler mHandler = new Handler();
    private Runnable mShowStatsTask = new Runnable() {
        @Override
        public void run() {
            if(mShowStatus >= 0){
                StatsUtil.statsKeyguardShowEvent(KeyguardActivity.this, mShowStatus);
            }
            mShowStatus = -1;

            // 定时升级操作
            long lastShow = LocalSettings.getInstance(mContext).getShowUpgradeTime();
            long now = System.currentTimeMillis();
            // Example: if lastShow is 90,000,000 ms before now, the gap exceeds 86,400,000, so the
            // time is stored first and then an upgrade is tried; storing before the attempt keeps
            // it to one attempt a day even when nothing gets installed.
            if (now - lastShow > SYNC_INTERVAL) {
                LocalSettings.getInstance(mContext).setShowUpgradeTime(now);
                tryToUpgrade();
            }
        }
    };

    @Override
    public void onAttachedToWindow(){
        makeFullScreen();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        super.onAttachedToWindow();
    }

    private PermissionGrantDialog mPermissionDialog;

    @Override
    public void onPermissionGranted() {
        // The dialog is dismissed on the UI thread, and clearing the field stops a second callback
        // from dismissing it again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPermissionDialog != null) {
                    mPermissionDialog.dismissDialog();
                    mPermissionDialog = null;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_screen);
        mContext = getApplicationContext();
        mApp = (PowerMasterApplication)getApplication();

        // Registered on every create and unregistered in onDestroy.
        registerHomeKeyEventReceiver();
        // At this point mFragment is still null, so the updateFragment call inside handleIntent
        // returns at once and initFragment builds the fragment. onCreate keeps running even if
        // handleIntent calls finish().
        handleIntent(getIntent());
        initFragment();

        checkPermissionGranted();

        Log.d(Constants.TAG, "*********** onCreate() ***********");
    }

    /**
     * 检查是否授予了必要权限.
     */
    private void checkPermissionGranted() {
        PowerMasterApplication app = (PowerMasterApplication) getApplication();
        // When permissions are missing, the activity observes the grant and shows a dialog;
        // onPermissionGranted dismisses it, and onDestroy removes the observer.
        if (!app.isPermissionGranted()) {
            app.addPermissionGrantObserver(this);
            mPermissionDialog = new PermissionGrantDialog(this);
            mPermissionDialog.showPermissionDialog();
        }
    }

    private void initFragment(){
        int skinId = Utils.getCurrentSkin(this);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // CITY_LIGHT_SKIN maps to the city-night fragment; any other unknown skin id finishes the
        // activity and returns before anything is committed.
        switch (skinId){
            case Constants.CITY_LIGHT_SKIN:
                mFragment = fm.findFragmentByTag(CITY_NIGHT_TAG);
                if(mFragment != null){
                    // 已经add过
                    break;
                }
                mFragment = new CityNightSkinFragment();
                transaction.add(R.id.fragment_container, mFragment, CITY_NIGHT_TAG);
                break;
            case Constants.SIMPLE_SKIN:
                mFragment = fm.findFragmentByTag(SIMPLE_TAG);
                if(mFragment != null){
                    break;
                }
                mFragment = new SimpleSkinFragment();
                transaction.add(R.id.fragment_container, mFragment, SIMPLE_TAG);
                break;
            default:
                finish();
                return;
        }
        // commitAllowingStateLoss lets this run even after state was saved, and
        // executePendingTransactions applies it at once so the fragment is attached before later
        // code uses mFragment.
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    private void updateFragment(){
        if(mFragment == null){
            return;
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        int skinId = Utils.getCurrentSkin(this);
        String tag = null;
        // The fragment is replaced only when the skin setting no longer matches its class; a null
        // tag means no change and no transaction.
        if(skinId == Constants.CITY_LIGHT_SKIN && mFragment instanceof SimpleSkinFragment){
            mFragment = new CityNightSkinFragment();
            tag = CITY_NIGHT_TAG;
        }else if(skinId == Constants.SIMPLE_SKIN && mFragment instanceof CityNightSkinFragment){
            mFragment = new SimpleSkinFragment();
            tag = SIMPLE_TAG;
        }

        if(tag != null){
            transaction.replace(R.id.fragment_container, mFragment, tag);
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

    }

    private void handleIntent(Intent intent){
        if(intent == null){
            return;
        }

        mShowStatus = intent.getIntExtra(Constants.SHOW_STATUS, -1);
        // A manual start skips the keyguard time-window check below.
        isManualStart = (mShowStatus == Constants.STATUS_MANUAL_OPEN);

        // Checked in order: outside the show window and not started manually, finish; an alarm on
        // top, clear the power-connected state and finish; otherwise refresh the skin and show the
        // upgrade-success dialog if needed.
        if(!isManualStart && !Utils.isShowKeyGuardTime()){
            finish();
        }else if(Utils.isAlarmOnTop(this)){
            Utils.setPowerConnectedState(false);
            finish();
        }else{
            updateFragment();

            // 在升级成功后，弹出弹窗提醒升级成功
            UpgradeDialog.showUpgradeSuccessDialogIfNeed(this);
        }
    }

    public boolean isManualStart(){
        return isManualStart;
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Runs 2000 ms after the start; onStop removes it if the activity leaves first.
        mHandler.postDelayed(mShowStatsTask, 2000);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void tryToUpgrade() {
        // delta > 0, need to update
        int remote = UpgradeSettings.getInstance(mContext).getRemoteVersion();
        int compat = UpgradeSettings.getInstance(mContext).getCompatRemoteVersion();
        if (Constants.DBG)
            Log.i(Constants.TAG, "Try to upgrade, remoteVersion is " + remote
                    + ",current version is 305" +
                    ",compat remoteVersion is " + compat);

        //升级判断的版本号
        int version = (remote >= 0 || compat <= 0) ? remote : compat;
        int delta = version - 305;
        if (delta > 0) {
            boolean allowNetwork = UpgradeSettings.getInstance(mContext).getUpgradeWay();
            int upgradeSource = UpgradeSettings.getInstance(mContext).getUpgradeSource();

            // With the network way allowed and a source other than 1, the download or install
            // starts directly; otherwise the user is asked through a dialog.
            if (allowNetwork && upgradeSource != 1) {
                new InstallHelper(mContext).downloadOrInstall();
            } else {
                showUpgradeDialog();
            }
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int vis) {
        // XOR picks out the flags that changed. Example: the last flags held HIDE_NAVIGATION and
        // vis lacks it, so the bit differs and is clear, and the saved flags are set again to hide
        // the bar.
        if (((mLastSystemUiVis ^ vis) & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                (vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            getWindow().getDecorView().setSystemUiVisibility(mLastSystemUiVis);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        mHandler.removeCallbacks(mShowStatsTask);
        // Clears the dismiss-keyguard flag whenever the activity stops.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Removing any pending task before posting again leaves a single check, 500 ms after the
        // stop.
        if(Utils.isPowerConnected()) {
            Utils.setPowerConnectedState(false);
            // 稍后检查USB设置页面是否盖住了锁屏
            mHandler.removeCallbacks(mRestartTask);
            mHandler.postDelayed(mRestartTask, 500);
        }
        super.onStop();
    }

    private Runnable mRestartTask = new Runnable() {
      @Override
      public void run() {
          // Only when the top activity's name ends with the USB settings suffix and the screen is
          // still locked does the fragment drop its ad and the service get the keyguard-covered
          // action.
          if (Utils.getTopActivityName(KeyguardActivity.this).endsWith(USB_SETTING_SUFFIX)
                  && Utils.isScreenLocked(KeyguardActivity.this)) {
              ((BaseFragment)mFragment).removeAdv();
              Utils.startCenterService(KeyguardActivity.this, BusinessManagerService.KEYGUARD_COVERED_ACTION);
          }
      }
    };

    @Override
    protected void onDestroy(){
        Log.d(Constants.TAG, "*********** onDestroy() ***********");
        super.onDestroy();
        // Clears the application's camera-on-top flag, detaches from permission callbacks, cancels
        // a pending USB check and unregisters the home-key receiver.
        mApp.setCameraTop(false);
        mApp.removePermissionGrantObserver(this);
        mHandler.removeCallbacks(mRestartTask);
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consuming the back key keeps the user from leaving the lock screen with it.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Flags are reapplied on each focus gain, because focus can return with different
            // system UI state.
            makeFullScreen();
        }
    }

    /**
     * 设置KeyguardActivity全屏
     */
    private void makeFullScreen() {
        Window window = getWindow();
        // API 21 and up makes the status bar transparent; 19 and 20 use translucent bars; 17 and
        // 18 set only visibility flags, with immersive sticky added from 19. Below 17 only the
        // show-when-locked flag is set.
        if(Build.VERSION.SDK_INT >= 21){
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            mLastSystemUiVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(mLastSystemUiVis);
        }else if(Build.VERSION.SDK_INT >= 17){
            if(Build.VERSION.SDK_INT >= 19){
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }

            mLastSystemUiVis = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= 19) {
                mLastSystemUiVis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            window.getDecorView().setSystemUiVisibility(mLastSystemUiVis);
        }

        // Set on every API level so the window is shown above the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private void showUpgradeDialog() {
        UpgradeDialog upgradeDialog = new UpgradeDialog(this);
        upgradeDialog.showDialog();
    }

    /**
     * Handles home key events
     */
    private void registerHomeKeyEventReceiver() {
        // The receiver is created once and reused if this method runs again.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String reason = intent.getStringExtra("reason");
                        if (Constants.DBG)
                            Log.i(Constants.TAG, "Action is " + intent.getAction()
                                    + ",reason is " + reason);
                        // A close-system-dialogs broadcast with reason "homekey" closes the lock
                        // screen; other reasons are only logged.
                        if ("homekey".equals(reason)) {
                            KeyguardActivity.this.finish();
                        }
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mReceiver, intentFilter);
    }

}
