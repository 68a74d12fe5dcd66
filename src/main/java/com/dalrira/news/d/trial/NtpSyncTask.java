package com.dalrira.news.d.trial;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

public class NtpSyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = NtpSyncTask.class.getSimpleName();

    private NtpClient ntpClient;
    private TimeCallback listener;

    public NtpSyncTask(TimeCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result;
        // Servers are tried in order, each with a 10-second timeout; the first success wins.
        result = ntpClient.requestTime("pool.ntp.org", 10000);
        if (!result) {
            Log.w(TAG, "NTP Server of pool.ntp.org failed");
            result = ntpClient.requestTime("cn.pool.ntp.org", 10000);
        }
        if (!result) {
            Log.w(TAG, "NTP Server of cn.pool.ntp.org failed");
            result = ntpClient.requestTime("202.120.2.101", 10000);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // Adds the time elapsed since the response arrived, measured on the monotonic clock,
            // so the value stays current even if this runs later.
            long now = ntpClient.getSyncedTime()
                    + (SystemClock.elapsedRealtime() - ntpClient.getSyncElapsedRealtime());
            listener.onTimeReceived(now);
        } else {
            Log.w(TAG, "Failed to request NTP time");
            // 0 signals failure, as TimeCallback documents.
            listener.onTimeReceived(0);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here, before doInBackground uses it.
        ntpClient = new NtpClient();

    }
}
