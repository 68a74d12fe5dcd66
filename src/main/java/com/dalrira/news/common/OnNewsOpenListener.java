package com.dalrira.news.common;

import android.os.Bundle;

public interface OnNewsOpenListener {

    /**
     * @return true to cancel the open
     */
    boolean onOpen(Bundle params);
}
