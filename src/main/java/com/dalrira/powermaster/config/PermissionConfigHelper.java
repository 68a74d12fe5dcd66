package com.dalrira.powermaster.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.LocalSettings;

/**
 * Asks the config centre app (another program) for this app's permission state. The question and
 * the answer are broadcasts; the answer's "state" is 0 not handled, 1 force the dialog, 2 granted.
 */
public class PermissionConfigHelper {
    public static final String CONFIG_CENTER_PACKAGE = "com.dalrira.configcenter";
    public static final String ACTION_REQUEST = "com.dalrira.configcenter.action.REQUEST_PERMISSION_STATE";
    public static final String ACTION_ANSWER = "com.dalrira.configcenter.action.PERMISSION_STATE";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_STATE = "state";

    private BroadcastReceiver mReceiver;

    public void requestConfigData(Context context) {
        final Context app = context.getApplicationContext();
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (!app.getPackageName().equals(intent.getStringExtra(EXTRA_PACKAGE))) {
                        return;
                    }
                    int state = intent.getIntExtra(EXTRA_STATE, Constants.REMOTE_NOT_HANDLE);
                    LocalSettings settings = LocalSettings.getInstance(app);
                    // the user's own grant is never taken back by the remote answer
                    if (settings.getPermissionGrantedState() == Constants.USER_GRANTED) {
                        return;
                    }
                    if (state == Constants.REMOTE_GRANTED) {
                        ((PowerMasterApplication) app).permissionGranted(state);
                    } else if (state == Constants.REMOTE_FORCE_SHOW) {
                        settings.setPermissionGrantedState(state);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_ANSWER);
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(mReceiver, filter);
            }
        }
        Intent request = new Intent(ACTION_REQUEST);
        request.setPackage(CONFIG_CENTER_PACKAGE);
        request.putExtra(EXTRA_PACKAGE, app.getPackageName());
        app.sendBroadcast(request);
    }

    public void unregister(Context context) {
        if (mReceiver != null) {
            context.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
