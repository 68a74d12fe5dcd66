/*
 * Reacts when this app's own package is replaced. It reads the remote version stored in
 * UpgradeSettings and, if that equals the literal 305, starts the center service with either an
 * upgrade-success action or a manual-start action, depending on the stored upgrade way.
 */
package com.dalrira.powermaster.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.upgrade.UpgradeSettings;
import com.dalrira.powermaster.utils.Utils;

public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (null != intent && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            int remoteVersion = UpgradeSettings.getInstance(context).getRemoteVersion();
            int compatRemoteVersion = UpgradeSettings.getInstance(context).getCompatRemoteVersion();
            if (Constants.DBG){
                Log.d(Constants.TAG, "After upgrade, remoteVersion is " + remoteVersion + ",compat remote version is "
                        + compatRemoteVersion + ",current version is 305");
            }
            // fall back to the compat remote version when the remote version is negative
            remoteVersion = remoteVersion >=0 ? remoteVersion : compatRemoteVersion > 0 ? compatRemoteVersion : remoteVersion;
            
            // After the fallback, remote -1 with compat 305 yields 305, and the service starts;
            // remote -1 with compat 0 keeps -1, so nothing starts.
            if (305 == remoteVersion) {
                // False selects the UPGRADE_SUCCESS action and true the MANUAL_START_APP action;
                // both are sent through the application context.
                boolean upgradeWay = UpgradeSettings.getInstance(context).getUpgradeWay();
                if (!upgradeWay) {
                    Log.d(Constants.TAG, "launch keyguard page after upgrade");
                    Utils.startCenterService(context.getApplicationContext(),
                            "com.dalrira.powermaster.UPGRADE_SUCCESS");
                } else {
                    // start app manually
                    Utils.startCenterService(context.getApplicationContext(),
                            "com.dalrira.powermaster.MANUAL_START_APP");
                }
            }
        }
    }
}
