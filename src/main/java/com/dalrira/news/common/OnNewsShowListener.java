/*
 * Listener for a news show that takes its parameters as a Bundle.
 */
package com.dalrira.news.common;

import android.os.Bundle;

public interface OnNewsShowListener {

    void onShow(Bundle params);
}
