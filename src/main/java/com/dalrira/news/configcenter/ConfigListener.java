package com.dalrira.news.configcenter;

import android.os.Bundle;

/**
 * Receives the result of a config-centre sync on the thread that created the ConfigManager. The
 * output holds "result" and "error" and, per api key, a bundle whose "data" is a Bundle[] with
 * one typed bundle per row.
 */
public abstract class ConfigListener {
    public abstract void onConfigChanged(Bundle output);
}
