package com.dalrira.news.sdk.report.sender;

import android.content.Context;

import com.dalrira.news.sdk.report.util.PrefStore;
import com.dalrira.news.sdk.report.util.TagStore;
import com.dalrira.news.sdk.report.util.UploadUrlProvider;

import java.net.InetAddress;
import java.net.URL;

public class DataSender {

    /**
     * Records the date of the SDK's first start; uploads triggered by the network or the screen
     * wait for it.
     */
    public static void init(Context context) {
        if (!PrefStore.hasValue(context, PrefStore.PrefKey.StartDate.name())) {
            PrefStore.saveTime(context, PrefStore.PrefKey.StartDate.name());
        }
    }

    /**
     * Before a send: resolves the upload server and keeps its address as "LastIP", which the next
     * upload's header carries.
     */
    public static void prepare(Context context) throws Exception {
        String host = new URL(UploadUrlProvider.getUrl(context)).getHost();
        TagStore.save(context, "LastIP", InetAddress.getByName(host).getHostAddress());
    }
}
