package com.dalrira.powermaster.advsource;

import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.RequestInfo;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;
import com.holaverse.ad.AdManager;

/**
 * Loads the lock screen's ads from the Hola ad SDK. A loaded ad is kept on the application (so
 * the next lock screen shows it while it is fresh) and handed to the registered AdvDataObserver.
 */
public class AdvBusinessDelegate {
    /** A loaded ad is shown within this time or dropped. */
    static final long ADV_VALID_TIME = 30 * 60 * 1000L;

    private final PowerMasterApplication mApp;
    private boolean mInitialized;

    public AdvBusinessDelegate(PowerMasterApplication app, int adCount) {
        mApp = app;
    }

    public void initDelegate() {
        mInitialized = true;
    }

    public void doAdvRequest(final RequestInfo info) {
        if (!mInitialized) {
            return;
        }
        final int adSpace;
        try {
            adSpace = Integer.parseInt(info.getMid());
        } catch (NumberFormatException e) {
            Log.e(Constants.TAG, "bad ad mid " + info.getMid());
            return;
        }
        AdManager.getInstance().request(mApp, adSpace, new AdManager.OnAdLoadListener() {
            @Override
            public void onAdLoaded(int adId) {
                BackupData data = new BackupData(Constants.HOLA_AD_TYPE);
                data.setAd(adId, System.currentTimeMillis() + ADV_VALID_TIME);
                mApp.setAdViewData(data);
                // kept until the ad is shown; a loaded ad never shown is reported at the next start
                Utils.setAdvId(mApp, String.valueOf(adId));
                StatsUtil.statsAdvRequestEvent(mApp, Constants.REQUEST_ADV, Constants.RESULT_HAS_AD);
                AdvDataObserver observer = RegisterCenter.getAdvDataObserver();
                if (observer != null) {
                    observer.onAdDataLoaded(data);
                }
            }

            @Override
            public void onError() {
                BackupData data = new BackupData(Constants.HOLA_AD_TYPE);
                data.setAd(0, 0);
                StatsUtil.statsAdvRequestEvent(mApp, Constants.REQUEST_ADV, Constants.RESULT_NO_AD);
                AdvDataObserver observer = RegisterCenter.getAdvDataObserver();
                if (observer != null) {
                    observer.onAdFailLoaded(data);
                }
            }
        });
    }
}
