/*
 * Outcome of one protocol send: a success flag and a result text, false and empty until set;
 * NetworkReporter stores the text after a failure.
 */
package com.dalrira.news.sdk.report.network;

/**协议发送结果
 */
public class SendResult {
    private boolean success = false;
    private String result = "";

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
