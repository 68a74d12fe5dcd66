/*
 * Runs in the background as a started, unbound service that turns system and app broadcasts into
 * charging-keyguard, floating-view, notification, ad and upgrade work. Intents from
 * onStartCommand, the screen and alarm receiver and the permission-granted callback are all queued
 * on one HandlerThread, where parseIntent dispatches on the action, so most state here is touched
 * from that single thread. Setup that needs the granted permission lives in initNeedPermissionSdk,
 * reached from APP_START, from onCreate when the application is already initialized, or from the
 * permission-granted action. A second handler on the main thread only clears short-lived flags and
 * finishes a silent install after a delay.
 */
package com.dalrira.powermaster.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qihoo.sdk.report.c_2;
import com.qihoo.sdk.report.e_2;
import com.dalrira.news.d.trial.NoviceManager;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.advsource.AdvBusinessDelegate;
import com.dalrira.powermaster.advsource.AdvDiversityUtil;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.beans.RequestInfo;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.config.AppConfigCenter;
import com.dalrira.powermaster.config.PermissionConfigHelper;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.induction.FloatWindowManager;
import com.dalrira.powermaster.induction.InductionPhoneStateListener;
import com.dalrira.powermaster.induction.InductionUtils;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.upgrade.InstallHelper;
import com.dalrira.powermaster.upgrade.UpgradeSettings;
import com.dalrira.powermaster.utils.ChargeNotificationHelper;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.NotificationMgr;

import java.io.File;

/**
 * Registers with the application as a permission observer only while permission is still missing,
 * and removes itself in onDestroy.
 */
public class BusinessManagerService extends Service implements PowerMasterApplication.PermissionGrantedObserver{

	/**
	 * Action strings that other components send to this service; each one has a case in
	 * parseIntent.
	 */
	public static final String KEYGUARD_COVERED_ACTION = "com.dalrira.powermaster.KEYGUARD_COVERED";
	public static final String ACTION_NOTIFICATION_SWITCH_CHANGED = "com.dalrira.powermaster.NOTIFICATION_SWITCH_CHANGED";
	public static final String SETTING_CHANGED_ACTION = "com.dalrira.powermaster.SETTING_CHANGED";
	public static final String SETTING_EXTRA = "setting_extra";
	public static final String ACTION_PHONE_COMING = "com.dalrira.powermaster.PHONE_COMING";
	public static final String MANUAL_START_APP_ACTION = "com.dalrira.powermaster.MANUAL_START_APP";
	public static final String UPGRADE_SUCCESS_ACTION = "com.dalrira.powermaster.UPGRADE_SUCCESS";


	private static final String ACTION_PERMISSION_GRANTED = "com.dalrira.powermaster.PERMISSION_GRANTED";
	private static final String ACTION_CTS_ING = "qiku.intent.action.CTS_ING";
	/**
	 * These two actions are never broadcast; they travel only inside messages this service posts
	 * to its own handler, wrapped in an Intent so parseIntent can route them like any other
	 * action.
	 */
	private static final String PERIOD_CACHE_ADV = "period_cache_adv";
	private static final String ACCUMULATE_CHARGE_CURRENT = "accumulate_charge_current";
	/**
	 * Message what codes for the delayed ad-cache and current-sampling messages, so quitCacheAdv
	 * and quitAccumulateCurrent can remove just those; ordinary queued intents use what 0.
	 */
	private static final int CACHE_ADV = 1001;
	private static final int ACCUMULATE_CURRENT = 1002;
	/**
	 * 6 h is 21,600,000 ms, the minimum gap between two upgrade checks in checkUpgrade; HALF_HOUR
	 * (1,800,000 ms) is the period of the ad-cache chain.
	 */
	private static final long SYNC_INTERVAL = 6 * 60 * 60 * 1000;
	private static final int HALF_HOUR = 30 * 60 * 1000;
	private static final int ONE_HOUR = 2 * HALF_HOUR;
	public static final String ALARM_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";

	/**
	 * Count of leading characters silentInstallPackage drops from the stored apk URI string to get
	 * a file path, while Uri.parse still receives the full string.
	 */
	private static final int SCHEMA_LEN = 7;

	public static final String ACTION_SKIN_CHANGED = "com.dalrira.powermaster.SKIN_CHANGED";

	private static final long STATS_APP_ID = 0L;
	private static final String STATS_APP_KEY = "YOUR_STATS_APP_KEY";

	/**
	 * Created on the thread that runs onCreate, the main thread for a service, so its delayed
	 * runnables (plug-in flag, alarm flag, install timeout) run there and not on the handler
	 * thread.
	 */
	private final Handler mHandler = new Handler();

	private FloatWindowManager mFwManager;
	private PowerMasterApplication mApp;

	private ConfigSettings mRemoteSetting;
	private AdvBusinessDelegate advDelegate;
	private TelephonyManager mTelephonyManager;
	private InductionPhoneStateListener mPhoneStateListener;
	/**
	 * Backed by the HandlerThread started in onCreate; every queued intent and every delayed
	 * internal message is processed on it, one at a time.
	 */
	private Handler mMessageHandler;

	/**
	 * Time of the last ad request actually sent; the initial zero lets the first request pass the
	 * 5 s throttle.
	 */
	private long mLastRequestTime = 0;
	/**
	 * Written only by the camera availability callback, so it stays false until that callback
	 * first reports a camera as free, which blocks the induction view on power connect.
	 */
	private boolean mCameraAvailable;
	private CameraManager mCameraManager;
	private Object mCameraCallback;
	private boolean mPermissionGranted;
	/**
	 * Volatile because handleAlarm sets it on the handler thread while a runnable on the main
	 * thread clears it.
	 */
	private volatile boolean mAlarmComing;
	/**
	 * True while the charge-time listener is registered; BatteryStatsReceiver also uses it to
	 * choose between charge-time updates and plain notifications.
	 */
	private boolean isMonitorStarted;
	/**
	 * Set in handleScreenOff in the cases listed there, read and cleared by handleScreenOn and
	 * cleared on user present; only when it is set does screen-on restart the keyguard activity.
	 */
	private boolean mShouldCheck;
	private ChargeTimeHelper mChargeTimeHelper;

	private ChargeNotificationHelper mChargeNtfHelper;
	/**
	 * Last percentage and truncated temperature seen by BatteryStatsReceiver; each
	 * monitorBatteryInfo resets both to 0, so the first broadcast after re-registering counts as a
	 * change.
	 */
	private int mLastPercentage;
	private int mLastTempValue;

	/**
	 * Loaded by checkNotificationSwitch and replaced by the extras of
	 * ACTION_NOTIFICATION_SWITCH_CHANGED; monitorBatteryInfo and the battery receiver read them.
	 */
	private boolean mTempSwitchOn;
	private boolean mOverheatSwitchOn;
	private PermissionConfigHelper mHelper;

	/**
	 * Running sum and sample count for the current check on "mt" hardware; only
	 * quitAccumulateCurrent, called on disconnect, resets them.
	 */
	private int currentSum = 0;
	private int counter = 0;
	/**
	 * True for 1000 ms after each power connect; handleScreenOn skips its ad request while it is
	 * set.
	 */
	private boolean isWhenPlugin = false;

	/**
	 * Lowers the handler thread to background priority and passes the message's Intent to
	 * parseIntent; returning true means the Handler's own handleMessage is not called. Every
	 * message on mMessageHandler therefore carries an Intent in obj, the internal CACHE_ADV and
	 * ACCUMULATE_CURRENT ones included.
	 */
	private Handler.Callback mCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			parseIntent((Intent) message.obj);
			return true;
		}
	};

	/**
	 * Posted on the handler thread 15 s after power connect on "qcom" hardware; a disconnect
	 * before then removes it, so the flag is read only during a charge.
	 */
	private Runnable qcomChargeTypeRunnable = new Runnable() {
		@Override
		public void run() {
			boolean isFastCharge = Utils.isQCFastCharging();
			mChargeTimeHelper.setFastCharge(isFastCharge);
		}
	};

	/**
	 * Binding is not supported; the service is driven only by start intents and its own receivers.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Converted to an internal intent so that the permission setup runs on the handler thread, in
	 * order with every other action.
	 */
	@Override
	public void onPermissionGranted(){
		sendMessage(new Intent(ACTION_PERMISSION_GRANTED));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = (PowerMasterApplication) getApplication();
		mRemoteSetting = ConfigSettings.getInstance(getApplicationContext());
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mFwManager = new FloatWindowManager(this);
		mPhoneStateListener = new InductionPhoneStateListener(this);
		//拨打电话的监听
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// mReceiver forwards to mMessageHandler, so the thread and handler must exist before
		// registerReceivers is called.
		HandlerThread thread = new HandlerThread(Constants.TAG + "-handlerThread");
		thread.start();
		mMessageHandler = new Handler(thread.getLooper(), mCallback);
		registerReceivers();
		mPermissionGranted = mApp.isPermissionGranted();
		mFwManager.setPermissionGranted(mPermissionGranted);
		// onPermissionGranted later queues ACTION_PERMISSION_GRANTED, which sets the flag and runs
		// the setup skipped here.
		if (!mPermissionGranted) {
			mApp.addPermissionGrantObserver(this);
		}
		mChargeTimeHelper = ChargeTimeHelper.getInstance(mApp);
		mChargeNtfHelper = new ChargeNotificationHelper(mApp);
		// APP_START comes once per process, so a service re-created in it sets up its own parts
		// again here: ad delegate, switches, battery monitor, ad cache and camera callback.
		if (mApp.isInitialized()) {
			// Posted instead of called so this setup runs on the handler thread, the same thread
			// the APP_START path uses.
			mMessageHandler.post(new Runnable() {
				@Override
				public void run() {
					initNeedPermissionSdk();
					registerAvailabilityCameraCallback();
				}
			});
		}
	}

	/**
	 * Needs Lollipop and does nothing on older versions. getCameraIdList is called first, so an
	 * exception from it or from the registration leaves no callback and mCameraAvailable false.
	 * The callback runs on mMessageHandler, so its updates share the handler thread with the rest
	 * of the state.
	 */
	private void registerAvailabilityCameraCallback() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mCameraManager = (CameraManager) mApp.getSystemService(Context.CAMERA_SERVICE);
			try {
				mCameraManager.getCameraIdList();
				mCameraCallback = new CameraManager.AvailabilityCallback() {
					@Override
					public void onCameraAvailable(String cameraId) {
						super.onCameraAvailable(cameraId);
						if (Constants.DBG) {
							Log.i(Constants.TAG, "******** Camera is free ********");
						}
						mCameraAvailable = true;
						// A freed camera brings back the induction view only when conditions
						// allow, induction is on and the charging keyguard is off.
						if (!isConditionDisallowed() && Utils.isInductionEnable(mApp)) {
							if (!Utils.isChargeKeyguardEnabled(mApp)) {
								showInduction();
							}
						}
					}

					@Override
					public void onCameraUnavailable(String cameraId) {
						super.onCameraUnavailable(cameraId);
						if (Constants.DBG) {
							Log.i(Constants.TAG, "******** Camera is in use ********");
						}
						mCameraAvailable = false;
						// A camera in use always removes both floating views, whatever the
						// switches say.
						removeFloatingView();
					}
				};
				mCameraManager.registerAvailabilityCallback((CameraManager.AvailabilityCallback) mCameraCallback,mMessageHandler);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A null intent is ignored. START_NOT_STICKY tells the system not to recreate the service
		// after it is killed.
		if (intent != null) {
			mMessageHandler.obtainMessage(0, -1, -1, intent).sendToTarget();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Dispatches one queued intent by its action on the handler thread; actions without a case
	 * have no effect.
	 */
	private void parseIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Constants.DBG) {
				Log.i(Constants.TAG, " action: " + action);
			}
			switch (action) {
				case KEYGUARD_COVERED_ACTION:
					Utils.startKeyguardActivity(this, Constants.STATUS_SCREEN_ON_WITH_LOCK);
					// Forced request, which bypasses the 5 s throttle in requestAdvInfo.
					doAdvRequest(true);
					break;
				case Intent.ACTION_POWER_CONNECTED:
					// Only the upgrade check needs permission; the rest of connect handling runs
					// either way.
					if (mPermissionGranted) {
						checkUpgrade();
					}
					handlePowerConnected();
					break;
				case Intent.ACTION_POWER_DISCONNECTED:
					handlePowerDisconnected();
					break;
				case Intent.ACTION_BOOT_COMPLETED:
					handleBootCompleted();
					break;
				case Intent.ACTION_SCREEN_OFF:
					handleScreenOff();
					break;
				case Intent.ACTION_SCREEN_ON:
					handleScreenOn();
					break;
				case Intent.ACTION_USER_PRESENT:
					handleUserPresent();
					break;
				case UPGRADE_SUCCESS_ACTION:
					handleUpgradeSuccess();
					break;
				case SETTING_CHANGED_ACTION:
					handleSettingChanged(intent);
					break;
				case ALARM_ALERT_ACTION:
					handleAlarm();
					break;
				case PERIOD_CACHE_ADV:
					// Each PERIOD_CACHE_ADV message fetches an ad only when the charging keyguard
					// is enabled, then always schedules the next one 30 minutes later, so the
					// chain repeats by itself.
					if (Utils.isChargeKeyguardEnabled(this)) {
						requestAdvInfo(false);
					}
					periodCacheAdv();
					break;
				case ACTION_PERMISSION_GRANTED:
					// The flag must be true before initNeedPermissionSdk runs, since that method
					// skips nearly all of its work without it.
					mPermissionGranted = true;
					mFwManager.setPermissionGranted(true);
					initNeedPermissionSdk();
					checkUpgrade();
					break;
				case MANUAL_START_APP_ACTION:
					syncConfigData();
					break;
				case ACTION_PHONE_COMING:
					mFwManager.removeInductionButton();
					mFwManager.removeTipsView();
					break;
				case ACCUMULATE_CHARGE_CURRENT:
					accumulateCurrent();
					break;
				case ACTION_NOTIFICATION_SWITCH_CHANGED:
					// Missing extras read as false; both false makes monitorBatteryInfo cancel
					// every notification and register no receiver.
					mTempSwitchOn = intent.getBooleanExtra(Constants.TEMP_SWITCH, false);
					mOverheatSwitchOn = intent.getBooleanExtra(Constants.OVERHEAT_SWITCH, false);
					boolean isCharging = Utils.isPhoneInCharging(this);
					monitorBatteryInfo(isCharging);
					break;
				case ACTION_SKIN_CHANGED:
					// The keyguard is restarted for a new skin only when an IntentActionObserver
					// is registered.
					IntentActionObserver observer = RegisterCenter.getIntentActionObserver();
					if (observer != null) {
						Utils.startKeyguardActivity(this, Constants.STATUS_SKIN_CHANGED);
						doAdvRequest(true);
					}
					break;
				case ACTION_CTS_ING:
					IntentActionObserver intentActionObserver = RegisterCenter.getIntentActionObserver();
					if(intentActionObserver != null) {
						intentActionObserver.onUserCloseKeyguard();
					}
					break;
				case Constants.ACTION_NOTIFICATION_DELETED:
					// A deleted notification is recorded as a click time, using the same setting
					// as a real click.
					LocalSettings.getInstance(this).setLastClickNotificationTime(System.currentTimeMillis());
					break;
				case Constants.ACTION_APP_START:
					initSDK();
					break;
			}
		}
	}

	private void initSDK() {
		// The flag lives on the application, so this runs once per process. A service re-created
		// in the same process sets itself up in onCreate.
		if (!mApp.isInitialized()) {
			mApp.setInitialized(true);
			initLockScreenSkin();
			initNeedPermissionSdk();
			registerAvailabilityCameraCallback();
		}
	}

	private void initLockScreenSkin() {
		// Only screens below the minimum height are changed; taller screens keep whatever skin
		// LocalSettings already holds.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int height = dm.heightPixels;
		// Screens shorter than 800 pixels default to the simple skin.
		if (height < Constants.SUPPORT_MIN_SCREEN_HEIGHT) {
			LocalSettings.getInstance(this).setLockScreenSkin(Constants.SIMPLE_SKIN);
        }
	}

	 /**
	  * requestRemoteConfig runs even without permission. Everything after it needs the granted
	  * flag. advDelegate is created here, or by the first ad request before it. The periodic ad
	  * cache starts here.
	  */
	 private void initNeedPermissionSdk() {
		Context context = getApplicationContext();
		requestRemoteConfig();
		 if(mPermissionGranted) {
			 DiversityTool.initAdvSdk(mApp);
			 mApp.sdkInitDone();
			 advDelegate = new AdvBusinessDelegate(mApp, 1);
			 advDelegate.initDelegate();
			 AppConfigCenter.init(context);
			 e_2.b(context, DiversityTool.getChannel(context));
			 c_2.a(context, STATS_APP_ID);
			 c_2.a(true);
			 e_2.a(Constants.DBG);
			 c_2.a(context, STATS_APP_KEY);
			 DiversityTool.init();
			 e_2.a(context);
			 StatsUtil.statsKeyguardSwitchEvent(this, Utils.isChargeKeyguardEnabled(this) ? 1
					 :0);
			 // A leftover ad id is reported once as a shown ad and then cleared.
			 if (!TextUtils.isEmpty(Utils.getAdvId(this))) {
				 StatsUtil.statsAdvRequestEvent(this, Constants.SHOW_AD, 3);
				 Utils.setAdvId(this, "");
			 }
			 e_2.a(this, Constants.START_CORE_SERVICE);
			 // Removing pending CACHE_ADV messages before starting a new chain keeps a single
			 // 30-minute chain when this method runs again after APP_START, a re-created service
			 // or a permission grant.
			 quitCacheAdv();
			 periodCacheAdv();
			 restoreAndReportUpgradeState();
			 // Switches are loaded before monitorBatteryInfo, which reads them.
			 checkNotificationSwitch();
			 boolean isCharging = Utils.isPhoneInCharging(this);
			 monitorBatteryInfo(isCharging);
		 }
	}

	private void requestRemoteConfig() {
		int state = LocalSettings.getInstance(this).getPermissionGrantedState();
		if (Constants.DBG) {
			Log.i(Constants.TAG, "State is " + state);
		}
		// At USER_GRANTED the helper is released. For any other state it is created at most once, and
		// only when that package is installed.
		if (state != Constants.USER_GRANTED) {
			if (Utils.isApkInstalled(this, PermissionConfigHelper.CONFIG_CENTER_PACKAGE) && mHelper == null) {
				mHelper = new PermissionConfigHelper();
				mHelper.requestConfigData(this);
			}
		} else if (mHelper != null) {
			mHelper.unregister(this);
			mHelper = null;
		}
	}

	/**
	 * Rebuilds battery monitoring on every call: last values are reset and the receiver dropped,
	 * then registered again for the current charging state and switches. Without permission it
	 * does nothing, so an earlier registration stays in place. Example: charging with only the
	 * overheat switch on takes the else branch, so the charge-time listener is removed and the
	 * receiver shows plain notifications.
	 */
	private void monitorBatteryInfo(boolean isCharging) {
		if (mPermissionGranted) {
			resetLastValue();
			unregisterBatteryStatsReceiver();
			//只有获取充电屏锁屏权限时才监听是否显示充电时间和高温预警
			if (isCharging && mTempSwitchOn) {
				NotificationMgr.cancelNotification(this);
				// The isMonitorStarted guard keeps the listener from being registered twice across
				// repeated calls.
				if (!isMonitorStarted) {
					//标志着显示充电时间的监听已经开启
					isMonitorStarted = true;
					mChargeTimeHelper.registerChargeTimeLeftListener(mChargeNtfHelper);
				}
				registerBatteryStatsReceiver();
			} else {
				// Only when both switches are off are the notifications cancelled and no receiver is
				// registered.
				boolean anySwitchOn = mOverheatSwitchOn || mTempSwitchOn;
				if (!anySwitchOn) {
					isMonitorStarted = false;
					NotificationMgr.cancelAll(this);
				} else {
					isMonitorStarted = false;
					mChargeTimeHelper.unregisterChargeTimeLeftListener(mChargeNtfHelper);
					NotificationMgr.cancelChargeNotification(mApp);
					registerBatteryStatsReceiver();
				}
			}
		}
	}

	private void resetLastValue() {
		mLastPercentage = 0;
		mLastTempValue = 0;
	}

	/**
	 * Remote config is reloaded only when online and the last sync is over 8 h (28,800,000 ms)
	 * old; the upgrade check runs whether or not the network is up, gated by its own 6 h interval.
	 */
	private void syncConfigData() {
		if (mPermissionGranted) {
			long time = LocalSettings.getInstance(this).getLastConfigSyncTime();
			if (Utils.isNetworkConnected(this)) {
				if (System.currentTimeMillis() - time > 8 * 60 * 60 * 1000) {
					AppConfigCenter.init(getApplicationContext());
				}
			}
			checkUpgrade();
		}
	}

	/**
	 * Fast-charge detection starts before the charge data is initialised; its result arrives later
	 * through setFastCharge, after 30 samples or the 15 s delay.
	 */
	private void startChargeLeftTimeMonitor() {
		checkChargeType();
		mChargeTimeHelper.initChargeData();
	}

	private void stopChargeLeftTimeMonitor() {
		//还原充电相关数据，并清除快充标志
		mChargeTimeHelper.saveChargeData();
		mChargeTimeHelper.setFastCharge(false);
	}

	/**
	 * Charge monitoring runs on every connect. A CTS run, an active call or an alarm on top then
	 * stops handling before any keyguard or floating view is shown.
	 */
	private void handlePowerConnected() {
		setPluginTag();
		//监听充电时间的变化
		startChargeLeftTimeMonitor();
		//监听电池的温度状态
		boolean isCharging = true;
		monitorBatteryInfo(isCharging);
		if (Utils.isCtsOngoing()) {
			return;
		}
		if (mPermissionGranted) {
			//上报用户充电行为
			e_2.a(this, Constants.POWER_CONNECTED);
		}
		//判断在充电的过程中电话是否被接通，如果接通了不显示充电屏锁屏
		if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			Log.i(Constants.TAG, "In call, stop show.");
		} else {
			//判断alarm是否正在运行，如果是，不显示充电屏锁屏
			if (Utils.isAlarmOnTop(this)) {
				return;
			}
			boolean enabled = Utils.isChargeKeyguardEnabled(this);
			if (enabled) {
				//设置充电连接状态，并显示锁屏布局
				Utils.setPowerConnectedState(true);
				launchKeyguard();
				IntentActionObserver intentActionObserver = RegisterCenter.getIntentActionObserver();
				if (intentActionObserver != null) {
					intentActionObserver.onPowerConnect();
				}
			} else {
				boolean inductionEnabled = Utils.isInductionEnable(this);
				boolean screenLocked = inductionEnabled && Utils.isScreenLocked(this);
				if (inductionEnabled && screenLocked) {
					//开启了小百助手
					if (!mCameraAvailable) {
						Log.i(Constants.TAG, "Top is camera, do not show");
					} else {
						// The state is read before and after initInductionState. If the same view
						// kind is already showing, the method returns so the view is not added
						// twice. Switching between button and tips removes the old view before the new
						// one is shown.
						int previousState = mFwManager.getState();
						initInductionState();
						boolean showing = mFwManager.isShowing();
						if (showing) {
							int currentState = mFwManager.getState();
							if (previousState == FloatWindowManager.STATE_BUTTON &&
								currentState == FloatWindowManager.STATE_TIPS) {
								mFwManager.removeInductionButton();
								//从半透明按钮到字的显示
							} else if (previousState == FloatWindowManager.STATE_TIPS &&
								currentState == FloatWindowManager.STATE_BUTTON) {
								mFwManager.removeTipsView();
								//实现从字到半透明按钮的显示
							} else {
								return;
							}
						}
						showInduction();
					}
				} else {
					Log.i(Constants.TAG, "Induction is disabled or screen not locked.");
				}
			}
		}
	}

	/**
	 * Each connect raises the flag and posts a main-thread runnable that clears it 1000 ms later.
	 */
	private void setPluginTag() {
		isWhenPlugin = true;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isWhenPlugin = false;
			}
		}, 1000);
	}

	/**
	 * 根据硬件厂商的类型，对是否是快充进行检测
	 */
	private void checkChargeType() {
		// The hardware prefix picks the method: "mt" samples current, "qcom" reads the flag after
		// 15 s, any other prefix clears fast charge, and a null string leaves the flag unchanged.
		String hardware = Utils.getHardwareType();
		if (hardware != null) {
			if (hardware.startsWith("mt")) {
				accumulateCurrent();
			} else if (hardware.startsWith("qcom")) {
				//延时15s后判断是否为快充
				mMessageHandler.postDelayed(qcomChargeTypeRunnable,15*1000);
			} else {
				mChargeTimeHelper.setFastCharge(false);
			}
		}
	}

	/**
	 * Picks tips or button; showInduction then shows whichever view matches this state.
	 */
	private void initInductionState() {
		if (InductionUtils.shouldShowTips(this)) {
			mFwManager.setState(FloatWindowManager.STATE_TIPS);
		} else {
			mFwManager.setState(FloatWindowManager.STATE_BUTTON);
		}
	}

	/**
	 * Undoes connect work: monitoring switches to not-charging, charge data is saved, floating
	 * views are removed, and pending current samples and the delayed qcom check are cancelled. A
	 * silent upgrade is tried here, while unplugged.
	 */
	private void handlePowerDisconnected() {
		boolean isCharging = false;
		monitorBatteryInfo(isCharging);
		stopChargeLeftTimeMonitor();
		Utils.setPowerConnectedState(false);
		removeFloatingView();
		tryToDoSilentUpgrade();
		quitAccumulateCurrent();
		mMessageHandler.removeCallbacks(qcomChargeTypeRunnable);
		IntentActionObserver intentActionObserver = RegisterCenter.getIntentActionObserver();
		if(intentActionObserver != null) {
			intentActionObserver.onPowerDisconnect();
		}
	}

	private void handleBootCompleted() {
		// Boot clears the last warning time to 0.
		Utils.setLastWarningTime(this, 0L);
		if (mPermissionGranted) {
			e_2.a(this, Constants.BOOT_COMPLETED);
		}
		// On boot while charging, locked, idle and outside CTS, the keyguard opens if enabled;
		// otherwise the induction view appears only when a camera is free.
		if (!isConditionDisallowed()) {
			if (Utils.isChargeKeyguardEnabled(this)) {
				Utils.startKeyguardActivity(this, Constants.STATUS_POWER_ON);
				doAdvRequest(false);
			} else {
				if (Utils.isInductionEnable(this)) {
					if (mCameraAvailable) {
						showInduction();
					}
				}
			}
		}
	}

	private void handleSettingChanged(Intent intent) {
		// True opens the keyguard with the manual status; false or a missing extra tells the
		// observer the user closed it.
		boolean showKeyguard = intent.getBooleanExtra(SETTING_EXTRA, false);
		if (showKeyguard) {
			Utils.startKeyguardActivity(this, Constants.STATUS_MANUAL_OPEN);
			doAdvRequest(false);
		} else {
			IntentActionObserver intentActionObserver = RegisterCenter.getIntentActionObserver();
			if(intentActionObserver != null) {
				intentActionObserver.onUserCloseKeyguard();
			}
		}
	}

	/**
	 * The keyguard is started at screen off only while charging with it enabled, outside CTS and
	 * calls. If the screen is still on and unlocked, or the secure camera is on top, only
	 * mShouldCheck is set for the next screen-on. With a registered observer and another camera
	 * activity on top, the camera is also marked as top, but the keyguard still starts.
	 */
	private void handleScreenOff() {
		removeFloatingView();
		IntentActionObserver intentActionObserver = RegisterCenter.getIntentActionObserver();
		if (intentActionObserver != null) {
			intentActionObserver.onScreenOff();
		}
		if (Utils.isPhoneInCharging(this) && Utils.isChargeKeyguardEnabled(this) && !Utils.isCtsOngoing()) {
			if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				Log.i(Constants.TAG, "In call, stop show.");
			} else {
				if (Utils.isScreenOn(this) && !Utils.isScreenLocked(this)) {
					mShouldCheck = true;
				} else {
					String topActivityName = Utils.getTopActivityName(this);
					if (topActivityName.contains("com.android.camera.SecureCameraActivity")) {
						mShouldCheck = true;
					} else {
						if (intentActionObserver != null) {
							if (topActivityName.contains("com.android.camera.")) {
								mShouldCheck = true;
								mApp.setCameraTop(true);
							}
						}
						Utils.startKeyguardActivity(this, Constants.STATUS_SCREEN_OFF);
						doAdvRequest(false);
					}
				}
			}
		}
	}

	private void handleScreenOn() {
		// Needs charging, a locked screen, an idle call and no CTS. With the keyguard enabled, it
		// is restarted only when mShouldCheck is set, it is not already on top and no camera is on
		// top. With it disabled, the induction view is shown unless already showing or an alarm
		// arrived within 3 s.
		if (!isConditionDisallowed()) {
			boolean isChargeKeyguardEnabled = Utils.isChargeKeyguardEnabled(this);
			if (isChargeKeyguardEnabled) {
				//充电屏锁屏为可用状态，则显示充电屏锁屏
				String topActivityName = Utils.getTopActivityName(this);
				boolean isLockScreen = mShouldCheck &&
					!topActivityName.equals(KeyguardActivity.class.getName());
				boolean cameraTop = topActivityName.contains("com.android.camera.");
				if (isLockScreen && !cameraTop) {
					Utils.startKeyguardActivity(this, Constants.STATUS_SCREEN_ON_WITH_LOCK);
				}
				mShouldCheck = false;
				IntentActionObserver intentActionObserver = RegisterCenter.getIntentActionObserver();
				if(intentActionObserver != null) {
					intentActionObserver.onScreenOn();
				}
				// Skipped within 1000 ms of plug-in, so this screen-on does not add a request to
				// the one launchKeyguard makes on connect.
				if(!isWhenPlugin) {
					doAdvRequest(false);
				}
			} else {
				boolean isInductionEnabled = Utils.isInductionEnable(this);
				if (isInductionEnabled) {
					if (!mFwManager.isShowing() && !mAlarmComing) {
						showInduction();
					}
					mAlarmComing = false;
				} else {
					Log.i(Constants.TAG, "Induction is disabled.");
				}
			}
		}
	}

	/**
	 * Unexpired cached ad data is handed to the observer and no network request is made; if no
	 * observer is registered, nothing is shown. Expired data is cleared before a new request.
	 */
	private void doAdvRequest(boolean isAdvForce) {
		BackupData data = mApp.getAdViewData();
		boolean isAdvExpired = AdvDiversityUtil.isAdvExpired(data);
		if (!isAdvExpired) {
			if (Constants.DBG) {
				Log.i(Constants.TAG, "******** Adv is not expired *********");
			}
			AdvDataObserver advDataObserver = RegisterCenter.getAdvDataObserver();
			if (advDataObserver != null) {
				if (Constants.DBG) {
					Log.i(Constants.TAG, "******** display cached Adv *********");
				}
				advDataObserver.onAdDataLoaded(data);
			}
		} else {
			mApp.setAdViewData(null);
			requestAdvInfo(isAdvForce);
		}
	}

	/**
	 * True when any one holds: CTS running, not charging, screen unlocked, or a call not idle.
	 */
	private boolean isConditionDisallowed() {
		return Utils.isCtsOngoing() || !Utils.isPhoneInCharging(this) || !Utils.isScreenLocked(this)
			|| mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * Unlocking clears mShouldCheck; while charging it also removes the floating views and resets
	 * the state to the button, so the next show starts from the button.
	 */
	private void handleUserPresent() {
		Utils.setLastPresentTime();
		mShouldCheck = false;
		if (Utils.isPhoneInCharging(this)) {
			removeFloatingView();
			mFwManager.setState(FloatWindowManager.STATE_BUTTON);
		}
		IntentActionObserver intentActionObserver = RegisterCenter.getIntentActionObserver();
		if(intentActionObserver != null) {
			intentActionObserver.onUserPresent();
		}

	}

	/**
	 * Blocks the induction view on screen-on for 3000 ms after an alarm; the main-thread runnable
	 * clears the flag.
	 */
	private void handleAlarm() {
		mAlarmComing = true;
		removeFloatingView();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAlarmComing = false;
			}
		}, 3000);
	}

	/**
	 * Records the upgrade; only with no call active does it open the keyguard (status -1,
	 * charging) or the settings screen (not charging).
	 */
	private void handleUpgradeSuccess() {
		mRemoteSetting.setUpgradeState(true);
		if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			boolean isCharging = Utils.isPhoneInCharging(this);
			if (isCharging) {
				Utils.startKeyguardActivity(this, -1);
				doAdvRequest(false);
			} else {
				launchMainActivity();
			}
		}
	}

	private void launchMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SettingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void removeFloatingView() {
		mFwManager.removeInductionButton();
		mFwManager.removeTipsView();
	}

	/**
	 * Skipped while this app's own package is on top and when the upgrade source is 1; only the
	 * silent way installs here.
	 */
	private void tryToDoSilentUpgrade() {
		String topPackageName = Utils.getTopPackageName(this);
		if (!topPackageName.equals(getPackageName())) {
			if (UpgradeSettings.getInstance(this).getUpgradeSource() == 1) {
				Log.i(Constants.TAG, "Upgrade from GP, just ignore.");
			} else {
				boolean isSilentInstall = UpgradeSettings.getInstance(this).getUpgradeWay();
				if (isSilentInstall) {
					silentInstallPackage();
				}
			}
		}
	}

	/**
	 * Picks the version to install: remoteVersion is used when it is at least 0 or the compat
	 * version is at most 0, otherwise the compat version. Example: remote -1 and compat 310 give
	 * 310; remote 310 gives 310. Installing then needs that version above 305, equal to the
	 * downloaded version, a non-null path, and an existing file.
	 */
	private void silentInstallPackage() {
		//获取之前下载的安装包版本
		int version = UpgradeSettings.getInstance(this).getDownloadedVersion();
		//获取远端推送的安装包版本
		int remoteVersion = UpgradeSettings.getInstance(this).getRemoteVersion();
		//获取兼容的远端安装包版本
		int newVersion = UpgradeSettings.getInstance(this).getCompatRemoteVersion();
		if (remoteVersion >= 0 || newVersion <= 0) {
			newVersion = remoteVersion;
		}
		//刚刚下载的apk的路径
		String apkPath = UpgradeSettings.getInstance(this).getApkPath();
		//远端版本高于当前版本，且与已下载的版本一致
		if (newVersion > 305 && version == newVersion && apkPath != null) {
			String path = apkPath.substring(SCHEMA_LEN);
			File pkg = new File(path);
			if (pkg.exists()) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						//设置安装状态为空闲态，上报结果并删除安装包
						LocalSettings.getInstance(mApp).setInstallState("idle");
						StatsUtil.statsUpgradeEvent(mApp, 0, 2, 3);
						Utils.deleteUpgradePkg(mApp);
					}
				};
				// Posted before the install starts; 30 s later, on the main thread, it sets the
				// state back to idle, reports and deletes the package whatever the install did.
				mHandler.postDelayed(runnable, 30 * 1000);
				//设置安装状态为安装中
				LocalSettings.getInstance(this).setInstallState("installing");
				InstallHelper.installPkg(this, Uri.parse(apkPath));
			}
		}
	}

	/**
	 * Stops without permission or network (the latter is reported), then applies
	 * isRequestAdAllowed and a 5 s throttle. Example: last request at 7,000 ms and now 10,000 ms
	 * gives 3,000, under 5,000, so it is skipped unless forced. A skin other than the two listed
	 * sends nothing but still updates mLastRequestTime.
	 */
	private void requestAdvInfo(boolean isAdvForce) {
		if (!mPermissionGranted) {
			return;
		}
		//如果当前网络不可用
		if (!Utils.isNetworkConnected(this)) {
			StatsUtil.statsAdvRequestEvent(this, Constants.REQUEST_ADV, Constants.RESULT_NO_NETWORK);
			return;
		}
		//判断此时是否请求广告
		boolean isRequestAllowed = isRequestAdAllowed();
		if (isRequestAllowed) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - mLastRequestTime > 5 * 1000 || isAdvForce) {
				mLastRequestTime = currentTime;
				int currentSkin = Utils.getCurrentSkin(this);
				switch (currentSkin) {
					case Constants.CITY_LIGHT_SKIN:
						String lockScreenMid = getResources().getString(R.string.screen_lock_mid_night_city_theme);
						executeAdvRequest(lockScreenMid);
						break;
					case Constants.SIMPLE_SKIN:
						String lockScreenSimpleMid = getResources().getString(R.string.screen_lock_mid_simple_theme);
						executeAdvRequest(lockScreenSimpleMid);
						break;
				}
			}
		}
	}

	/**
	 * Creates the ad delegate on demand when initNeedPermissionSdk has not created it yet.
	 */
	private void executeAdvRequest(String mid) {
		Log.i(Constants.TAG, "******** execute adv request mid: " + mid + "*********");
		RequestInfo info = new RequestInfo(mid, 1);
		if (advDelegate == null) {
			advDelegate = new AdvBusinessDelegate(mApp, 1);
			advDelegate.initDelegate();
		}
		advDelegate.doAdvRequest(info);
	}

	private boolean isRequestAdAllowed() {
		//debug模式下跳过新手保护的检查
		if (!Log.isLoggable("power_master", Log.VERBOSE)) {
			boolean isOverdue = Utils.isOverDue(this);
			boolean hasGrownUp = NoviceManager.isGrownUp(this);
			Log.d(Constants.TAG, "isOverdue: " + isOverdue + ",hasGrownUp: " + hasGrownUp);
			if (!isOverdue && !hasGrownUp) {
				StatsUtil.statsAdvRequestEvent(this, "requestAD", 4);
				return false;
			}
		}
		boolean magicWeatherAllow = Utils.isAdvRequestAllowedByNw(this);
		if (!magicWeatherAllow) {
			return false;
		}
		boolean isIntervalOverTime = Utils.isAdvShowIntervalTimeout(this);
		Log.d(Constants.TAG, "isIntervalOverTime: " + isIntervalOverTime);
		if (isIntervalOverTime) {
			// The display time is stored as soon as the interval has expired, even if the magic
			// switch then refuses the request.
			LocalSettings.getInstance(this).setDisplayTime(System.currentTimeMillis());
			boolean magicSwitch = mRemoteSetting.getMagicSwitch();
			Log.d(Constants.TAG, "whether should show magic AD: " + magicSwitch);
			return magicSwitch;
		} else {
			return false;
		}
	}

	private void showInduction() {
		// From M on, overlay permission is required. States other than the button and the tips
		// show nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			Log.w(Constants.TAG, "Do not have alert permission.");
			return;
		}
		int currentState = mFwManager.getState();
		switch (currentState) {
			case FloatWindowManager.STATE_BUTTON:
				mFwManager.showInductionButton();
				break;
			case FloatWindowManager.STATE_TIPS:
				mFwManager.showTipsView();
				break;
		}
	}

	/**
	 * If the keyguard is already in front only the ad is refreshed; otherwise it starts only on a
	 * locked screen with the install state idle.
	 */
	private void launchKeyguard() {
		boolean top = Utils.isChargeKeyguardInforground(this);
		if (top) {
			Log.d(Constants.TAG, "Keyguard is in foreground.");
			doAdvRequest(false);
		} else {
			boolean isScreenLocked = Utils.isScreenLocked(this);
			if (isScreenLocked && LocalSettings.getInstance(this).getInstallState().equals(Constants.INSTALL_IDLE)) {
				Utils.startKeyguardActivity(this, Constants.STATUS_SCREEN_ON_WITH_LOCK);
				doAdvRequest(false);
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(Constants.TAG, "Service stop now");
		// Quitting the looper drops pending messages, which ends the ad-cache chain and any
		// current sampling.
		mMessageHandler.getLooper().quit();
		// The camera callback is removed only when it was registered, which needs Lollipop and a
		// successful setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mCameraManager != null && mCameraCallback != null) {
			mCameraManager.unregisterAvailabilityCallback((CameraManager.AvailabilityCallback) mCameraCallback);
		}
		unregisterReceivers();
		unregisterBatteryStatsReceiver();
		mApp.removePermissionGrantObserver(this);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(ALARM_ALERT_ACTION);
		registerReceiver(mReceiver, filter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				sendMessage(intent);
			}
		}
	};

	private void registerBatteryStatsReceiver() {
		// The same receiver instance is reused. Callers unregister it first so it is not
		// registered twice. It runs on the handler thread, like the rest of the monitor state.
		if (mBatteryStatsReceiver == null) {
			mBatteryStatsReceiver = new BatteryStatsReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryStatsReceiver, filter, null, mMessageHandler);
	}

	private BroadcastReceiver mBatteryStatsReceiver = null;

	/**
	 * Registered on mMessageHandler, so it shares state with the handler thread. Example after a
	 * reset: first broadcast at 55% and 31 degrees differs from 0/0, so with monitoring on it
	 * updates the charge-left time and the overheat alert; with it off it only refreshes the
	 * notification.
	 */
	private class BatteryStatsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					BatteryStats stats = new BatteryStats(intent);
					int tempInteger = (int) stats.getTemperature(false);
					if (isMonitorStarted) {
						int percentage = stats.getPercentage();

						if (mLastPercentage != percentage || mLastTempValue != tempInteger) {
							//电量或温度变化时更新充电剩余时间
							mChargeTimeHelper.handleChargeLeftTime(percentage, tempInteger);
						}
						if (mLastTempValue != tempInteger) {
							NotificationMgr.showOverheatAlert(mApp, mOverheatSwitchOn, tempInteger);
						}
						// The percentage is tracked only while monitoring; the temperature is
						// tracked in both modes.
						mLastPercentage = percentage;
					} else if (mLastTempValue != tempInteger) {
						NotificationMgr.showNotification(mApp, mTempSwitchOn, mOverheatSwitchOn,
							tempInteger);
					}
					mLastTempValue = tempInteger;
				}
			}
		}
	}

	private void unregisterReceivers() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Safe when nothing is registered; clearing the field makes the next register build a new
	 * instance.
	 */
	private void unregisterBatteryStatsReceiver() {
		if (mBatteryStatsReceiver != null) {
			unregisterReceiver(mBatteryStatsReceiver);
		}
		mBatteryStatsReceiver = null;
	}

	/**
	 * Messages sent here keep what 0, so quitCacheAdv and quitAccumulateCurrent never remove them.
	 */
	private void sendMessage(Intent intent) {
		Message message = mMessageHandler.obtainMessage();
		message.obj = intent;
		mMessageHandler.sendMessage(message);
	}

	/**
	 * Queues the next PERIOD_CACHE_ADV 30 minutes ahead; parseIntent calls this again on each run,
	 * forming the chain.
	 */
	private void periodCacheAdv() {
		Message msg = mMessageHandler.obtainMessage();
		msg.obj = new Intent(PERIOD_CACHE_ADV);
		//noinspection ResourceType
		msg.what = CACHE_ADV;
		mMessageHandler.sendMessageDelayed(msg, HALF_HOUR);
	}

	/**
	 * Samples the current once per second via the handler until 30 samples, then compares the
	 * integer average. Example: sum -480,000 over 30 gives -16,000, which is at most -15,000, so
	 * fast charge is set; -300,000 gives -10,000, so it is cleared.
	 */
	private void accumulateCurrent() {
		currentSum += Utils.readChargeCurrent("/sys/devices/platform/battery_meter/FG_Current");
		counter++;
		if (counter < 30) {
			Message msg = mMessageHandler.obtainMessage();
			msg.obj = new Intent(ACCUMULATE_CHARGE_CURRENT);
			//noinspection ResourceType
			msg.what = ACCUMULATE_CURRENT;
			mMessageHandler.sendMessageDelayed(msg, 1000);
		} else {
			if (currentSum / counter <= - (15 * 1000)) {
				mChargeTimeHelper.setFastCharge(true);
			} else {
				mChargeTimeHelper.setFastCharge(false);
			}

		}
	}

	/**
	 * Removes only the pending ad-cache message, which stops the chain.
	 */
	private void quitCacheAdv() {
		mMessageHandler.removeMessages(CACHE_ADV);
	}

	/**
	 * Cancels pending samples and resets the sum and count for the next connect.
	 */
	private void quitAccumulateCurrent() {
		mMessageHandler.removeMessages(ACCUMULATE_CURRENT);
		currentSum = 0;
		counter = 0;
	}

	/**
	 * The time is saved before doUpgrade, so the next check waits 6 h even if this one fails.
	 */
	private void checkUpgrade() {
		long previousTime = LocalSettings.getInstance(mApp).getUpgradeSyncTime();
		long currentTime = System.currentTimeMillis();
		if (currentTime - previousTime > SYNC_INTERVAL) {
			LocalSettings.getInstance(mApp).setUpgradeSyncTime(currentTime);
			DiversityTool.doUpgrade(getApplicationContext());
		}
	}

	/**
	 * A non-idle install state means an install was left in progress; it is set back to idle and
	 * the result reported. Source 1 compares the remote version, and returns if at most 0; other
	 * sources compare the downloaded version, and return if 0. The result is 1 only when the
	 * version equals 305.
	 */
	private void restoreAndReportUpgradeState() {
		String installState = LocalSettings.getInstance(this).getInstallState();
		if (!installState.equals("idle")) {
			int version = UpgradeSettings.getInstance(this).getDownloadedVersion();
			int source = UpgradeSettings.getInstance(this).getUpgradeSource();
			LocalSettings.getInstance(this).setInstallState("idle");
			if (Constants.DBG) {
				Log.d(Constants.TAG, "Current version is 305,downloaded version is " + version + ",source is " + source);
			}
			int result = 0;
			if (source == 1) {
				version = UpgradeSettings.getInstance(this).getRemoteVersion();
				if (version <= 0) {
					return;
				} else {
					result = 305 == version ? 1 : 0;
				}
			} else {
				if (version == 0) {
					return;
				} else {
					result = 305 == version ? 1 : 0;
				}
			}
			reportUpgradeResult(result);
		}
	}

	/**
	 * Type is 2 for source 1, else 0 silent or 1 not silent. Success reports status 1 with error
	 * 0, failure status 2 with error 3; the package is deleted in both cases.
	 */
	private void reportUpgradeResult(int result) {
		boolean isSilent = UpgradeSettings.getInstance(mApp).getUpgradeWay();
		int upgradeType = UpgradeSettings.getInstance(this).getUpgradeSource() == 1
			? 2 : isSilent ? 0 : 1;
		int status = result == 0 ? 2 : 1;
		int errorCode = result == 0 ? 3 : 0;
		if (Constants.DBG) {
			Log.d(Constants.TAG, "************ do upgrade report ****************");
		}
		StatsUtil.statsUpgradeEvent(mApp, upgradeType, status, errorCode);
		Utils.deleteUpgradePkg(getApplicationContext());
	}

	/**
	 * Must run before monitorBatteryInfo, which reads these switches.
	 */
	private void checkNotificationSwitch() {
		mTempSwitchOn = LocalSettings.getInstance(this).getTemperatureNotificationSwitch();
		mOverheatSwitchOn = LocalSettings.getInstance(this).getOverheatAlertSwitch();
	}
}
