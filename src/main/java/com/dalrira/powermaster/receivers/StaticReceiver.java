/*
 * Receives broadcasts and drops them when the intent is null or Utils reports the receiver
 * disabled. Otherwise it hands the same intent to BusinessManagerService.
 */
package com.dalrira.powermaster.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.Utils;

/**
 * Forwards the received intent to BusinessManagerService once the device is provisioned.
 */
public class StaticReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || Utils.isDisabled()) {
            return;
        }

        if (Utils.isDeviceProvisioned(context)) {
            startService(context, intent);
        }

    }
    
    private void startService(Context context, Intent intent) {
        // Retargeting the received intent keeps its action and extras for the service.
        intent.setClass(context, BusinessManagerService.class);
        context.startService(intent);
    }

}
