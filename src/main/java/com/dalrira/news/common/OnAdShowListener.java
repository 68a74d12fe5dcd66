/*
 * Listener for an ad show that takes its parameters as a Bundle.
 */
package com.dalrira.news.common;

import android.os.Bundle;

public interface OnAdShowListener {

    void onShow(Bundle params);
}
