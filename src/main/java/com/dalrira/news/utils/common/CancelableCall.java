/*
 * Adapts a Retrofit Call to Cancelable, pairing it with a caller-chosen tag; cancel is a no-op
 * when the call is null.
 */
package com.dalrira.news.utils.common;

import retrofit2.Call;

public class CancelableCall implements Cancelable {
    private Call call;
    private String tag;

    public CancelableCall(Call call, String tag) {
        this.call = call;
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
