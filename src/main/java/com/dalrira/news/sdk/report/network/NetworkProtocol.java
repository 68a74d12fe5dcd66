/*
 * Sends one upload body over HttpURLConnection and reports the outcome in a SendResult.
 * ProtocolFactory builds it only for type 1, and the id keeps that type. The url is read from
 * UploadUrlProvider on each call, so a changed url applies from the next send.
 */
package com.dalrira.news.sdk.report.network;

import android.content.Context;

import com.dalrira.news.sdk.report.util.UploadUrlProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Upload protocol 1: the package posted as a form to the upload url; HTTP 200 is success.
 */
public class NetworkProtocol {
    private final long id;

    NetworkProtocol(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * This never throws. A bad url, a timeout or an I/O error is caught, and the exception text
     * becomes the result. Success is set only after a response code has arrived.
     */
    public SendResult send(Context context, String body) {
        SendResult result = new SendResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(UploadUrlProvider.getUrl(context)).openConnection();
            // Connecting and reading each give up after 15 seconds, and a timeout lands in the
            // catch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Codes of 400 and up give their text through the error stream, which can be null.
            // Lower codes use the input stream.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    text.write(buf, 0, n);
                }
                in.close();
            }
            // Only exactly 200 counts as success, so a 204 fails even though its body is read. The
            // result is the code and the body, e.g. "200 ok".
            result.setSuccess(code == HttpURLConnection.HTTP_OK);
            result.setResult(code + " " + text.toString("UTF-8"));
        } catch (Exception e) {
            result.setResult(e.toString());
        } finally {
            // Disconnecting in finally releases the connection after a failure as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
