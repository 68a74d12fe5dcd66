/*
 * Application object holding app-wide state: two ad data slots, a camera flag and an init flag,
 * plus two one-shot observer lists. onCreate() either disables the whole package when a related
 * package is installed, or starts BusinessManagerService. sdkInitDone() and permissionGranted()
 * each notify their registered observers once and then drop the list. isPermissionGranted()
 * combines the stored permission state, the SDK-done flag and two Utils checks.
 */
package com.dalrira.powermaster.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PowerMasterApplication  extends Application {
    private boolean isInitialized = false;
    private BackupData mAdViewData = null;
    /**
     * A second slot beside mAdViewData that resetTempAdViewData() clears on its own.
     */
    private BackupData mTempAdViewData = null;
    private boolean isCameraTop = false;
    /**
     * Both lists are created lazily on the first add and set back to null after notification.
     */
    private List<PermissionGrantedObserver> mPermissionObserverList;
    private List<SdkInitStateObserver> mObserverList;
    private boolean mSdkInitDone;

    public void setCameraTop(boolean isCameraTop) {
        this.isCameraTop = isCameraTop;
    }

    public boolean  isCameraTop() {
        return isCameraTop;
    }

    public BackupData getAdViewData() {
        return mAdViewData;
    }

    public void setAdViewData(BackupData data) {
        mAdViewData = data;
    }

    public BackupData getTempAdViewData() {
        return mTempAdViewData;
    }

    public void setTempAdViewData(BackupData mTempAdViewData) {
        this.mTempAdViewData = mTempAdViewData;
    }

    public void resetTempAdViewData(){
        mTempAdViewData = null;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isOldPackageInstalled()) {
            Utils.setDisabled(true);
            // Passing flags 0 instead of PackageManager.DONT_KILL_APP lets the system kill the app
            // once it is disabled.
            disableAllComponent();
        } else {
            startService();
        }
    }

    private void startService() {
        Intent intent = new Intent();
        intent.setClass(this, BusinessManagerService.class);
        // The explicit class together with the action tells the service it was started from
        // application launch.
        intent.setAction(Constants.ACTION_APP_START);
        startService(intent);
    }

    private void disableAllComponent() {
        getPackageManager().setApplicationEnabledSetting(this.getPackageName(),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    /**
     * Checks whether the package this one supersedes is installed.
     * @return if old version package is installed, return true
     */
    private boolean isOldPackageInstalled() {
        // The check depends on which package name this build runs under; each name looks for a
        // different other package.
        return ("com.dalrira.powermaster".equals(getPackageName()) && Utils.isApkInstalled(this, "com.dalrira.advertisement"))
                || ("com.dalrira.powermasterintl".equals(getPackageName()) && Utils.isApkInstalled(this, "com.dalrira.powermaster"));
    }

    /**
     * Duplicates are not filtered, so an observer added twice is notified twice.
     */
    public void addSdkInitStateObserver(SdkInitStateObserver observer) {
        if(mObserverList  == null) {
            mObserverList  = new ArrayList<>();
        }

        mObserverList .add(observer);
    }

    public void sdkInitDone() {
        // Set before the observers are told, so they read it as done.
        mSdkInitDone = true;
        if (mObserverList != null) {
            for (SdkInitStateObserver observer : mObserverList) {
                observer.onSdkInitDone();
            }
        }

        // Dropping the list makes notification one-shot; an observer added afterwards goes into a
        // fresh list and is not notified unless sdkInitDone() runs again, so late callers must
        // check isSdkInitDone().
        mObserverList = null;
    }

    public boolean isSdkInitDone() {
        return mSdkInitDone;
    }

    public void addPermissionGrantObserver(PermissionGrantedObserver observer) {
        if(mPermissionObserverList  == null) {
            mPermissionObserverList  = new ArrayList<>();
        }

        mPermissionObserverList .add(observer);
    }

    public void removePermissionGrantObserver(PermissionGrantedObserver observer) {
        if (mPermissionObserverList != null) {
            // List.remove uses equals and does nothing if the observer is absent.
            mPermissionObserverList.remove(observer);
        }
    }

    public void permissionGranted(int state) {
        // The state is stored before observers run, so they read the new value, and they are
        // notified whatever the state is.
        LocalSettings.getInstance(this).setPermissionGrantedState(state);
        if (mPermissionObserverList != null) {
            for (PermissionGrantedObserver observer : mPermissionObserverList) {
                observer.onPermissionGranted();
            }
        }
        // Same one-shot rule as sdkInitDone(): later observers start a new list.
        mPermissionObserverList = null;
    }

    public boolean isPermissionGranted() {
        int permissionState = LocalSettings.getInstance(this).getPermissionGrantedState();
        // Checks run in order: an explicit user or remote grant wins outright, REMOTE_FORCE_SHOW
        // waits for the SDK, and CTA mode or a pending permission dialog blocks. For example,
        // REMOTE_FORCE_SHOW with the SDK done and neither block returns true.
        if (permissionState == Constants.USER_GRANTED
                || permissionState == Constants.REMOTE_GRANTED) {
            return true;
        }
        
        //If ad sdk init is not finished, will also wait
        if (permissionState == Constants.REMOTE_FORCE_SHOW && !mSdkInitDone) {
            return false;
        }
        
        if (Utils.isCTAMode()) {
            return false;
        }
        
        if (Utils.shouldShowPermissionDialog()) {
            return false;
        }
        
        return true;
    }

    public interface PermissionGrantedObserver {
        void onPermissionGranted();
    }
    
    public interface SdkInitStateObserver {
        void onSdkInitDone();
    }
}
