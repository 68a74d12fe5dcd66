/*
 * Public entry points that do nothing while the SDK is disabled; otherwise they refresh the device
 * tag where needed and delegate to StatAgent.
 */
package com.dalrira.news.sdk.report;

import android.content.Context;

import java.util.HashMap;

public class EventFacade {

    /**
     * 初始化
     * @param context
     */
    public synchronized static void init(Context context) {
        if (!DeviceInfo.isSdkDisabled()) {
            DeviceInfo.logSdkVersion();
            DeviceInfo.reportDeviceInfo(context);
            StatAgent.init(context);
        }
    }

    /**
     * 事件上报
     * @param context
     * @param eventId
     * @param data
     */
    public static void reportEvent(Context context, String eventId, HashMap data) {
        if (!DeviceInfo.isSdkDisabled()) {
            DeviceInfo.reportDeviceInfo(context);
            // When enabled, the sequence number is written into the caller's own map, so the map
            // passed in is modified.
            if (ConfigGate.seqEnabled) {
                data.put("seq_2c890b26_616e", String.valueOf(ConfigGate.nextSequence(context)));
            }
            StatAgent.reportEvent(context, eventId, data);
        }
    }

    /**
     * 设置channel
     * @param context
     * @param channelName
     */
    public static void setTag(Context context, String channelName) {
        if (!DeviceInfo.isSdkDisabled()) {
            // Despite the method name, this sets the channel name, not the device tag.
            StatAgent.setChannelName(context, channelName);
        }
    }
}
