/*
 * Listener for an ad open that takes its parameters as a Bundle.
 */
package com.dalrira.news.common;

import android.os.Bundle;

public interface OnAdOpenListener {

    void onOpen(Bundle params);
}
