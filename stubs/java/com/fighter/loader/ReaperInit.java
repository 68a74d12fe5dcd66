package com.fighter.loader;

import android.content.Context;

/**
 * Stand-in for the Reaper ad SDK's entry point (not the real SDK).
 */
public class ReaperInit {
    public static ReaperApi init(Context context) {
        return new ReaperApi();
    }
}
