package com.dalrira.news.d.trial;

/**
 * For an AsyncTask, the callback arrives on the main thread via onPostExecute.
 */
public interface TimeCallback {

    /**
     * 获取到时间后的回调
     * @param mills 毫秒为单位的时戳, 如果获取失败则为0
     */
    void onTimeReceived(long mills);
}
