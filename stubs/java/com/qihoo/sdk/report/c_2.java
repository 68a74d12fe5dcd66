package com.qihoo.sdk.report;

import android.content.Context;

/**
 * Stand-in for the outside stats configuration (not the real SDK): app id, key and switches are
 * accepted and not used.
 */
public class c_2 {
    /** App id. */
    public static void a(Context context, long appId) {
    }

    /** A switch of the agent. */
    public static void a(boolean on) {
    }

    /** App key. */
    public static void a(Context context, String appKey) {
    }
}
