package com.dalrira.news.d.trial;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client. Each call sends one request, and the results are kept in fields for later
 * reads.
 */
public class NtpClient {

    private long syncedTime;
    private long syncElapsedRealtime;
    private long roundTripDelay;

    /**
     * Reads an unsigned 32-bit big-endian value at the given offset.
     */
    private long readTimestamp(byte[] buffer, int offset) {
        // @formatter:off
        int ch1 = buffer[offset+0];  if ((ch1 & 0x80) == 0x80) ch1 = (ch1&0x7F)+0x80;
        // Bytes are signed in Java; this maps negative values to 128..255. Example: (byte)0xF0 is
        // -16 and becomes 240.
        int ch2 = buffer[offset+1];  if ((ch2 & 0x80) == 0x80) ch2 = (ch2&0x7F)+0x80;
        int ch3 = buffer[offset+2];  if ((ch3 & 0x80) == 0x80) ch3 = (ch3&0x7F)+0x80;
        int ch4 = buffer[offset+3];  if ((ch4 & 0x80) == 0x80) ch4 = (ch4&0x7F)+0x80;
        // @formatter:on
        return ((long) ch1 << 24) + ((long) ch2 << 16) + ((long) ch3 << 8) + ((long) ch4);
    }

    /**
     * NTP timestamps are 32-bit seconds since 1900 followed by a 32-bit fraction. The offset is
     * 70*365*86400 + 17*86400 = 2,208,988,800 seconds.
     */
    private void writeTimestamp(byte[] buffer, int offset, long time) {
        // 70 years plus 17 leap days
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += 70L * 365L * 24L * 60L * 60L + 17L * 24L * 60L * 60L;
        // seconds:
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds >> 0);

        // Example: 500 ms gives 0x80000000, which is half of the 32-bit range.
        long fraction = milliseconds * 0x100000000L / 1000L;
        // encode fraction
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        // low order bits should be random data
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }

    /**
     * Inverse of writeTimestamp: a fraction of 0x80000000 reads back as 500 ms.
     */
    private long readNtpTime(byte[] buffer, int offset) {
        long seconds = readTimestamp(buffer, offset);
        long fraction = readTimestamp(buffer, offset + 4);
        seconds -= 70L * 365L * 24L * 60L * 60L + 17L * 24L * 60L * 60L;
        return seconds * 1000L + (fraction * 1000L) / 0x100000000L;
    }

    /**
     * Returns the time computed from the NTP transaction.
     *
     * @return time value computed from NTP server response.
     */
    public long getSyncedTime() {
        return syncedTime;
    }

    /**
     * Returns false on any failure, including a timeout. The fields then keep their previous
     * values.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            // 48 bytes is the fixed NTP header size. The same buffer is reused for the reply.
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // set mode = 3 (client) and version = 3
            // mode is in low 3 bits of first byte
            // version is in bits 3-5 of first byte
            buffer[0] = 0x1B;

            // get current time and write it to the request packet
            long requestTicks = System.currentTimeMillis();
            // The monotonic clock times the round trip, so wall-clock changes during the request
            // don't affect it.
            long requestTime = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTicks);

            socket.send(request);

            // read the Ntp response packet
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = SystemClock.elapsedRealtime();
            // Wall-clock time at receipt, derived from the monotonic delta instead of reading
            // currentTimeMillis again.
            long responseTicks = requestTicks + (responseTime - requestTime);
            // extract the results
            long originateTime = readNtpTime(buffer, 24);
            long receiveTime = readNtpTime(buffer, 32);
            long transmitTime = readNtpTime(buffer, 40);
            // The server's processing time is removed from the measured round trip.
            long roundTripTime = responseTime - requestTime - (transmitTime - receiveTime);
            // receiveTime = originateTime + transit + skew
            // responseTicks = transmitTime + transit - skew
            // so the skew is
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTicks)) / 2;
            // Example: local send 1000, server receive 1600, server send 1610, local receive 1020
            // give offset ((1600-1000)+(1610-1020))/2 = 595, so the synced time is 1615.
            syncedTime = responseTicks + clockOffset;
            syncElapsedRealtime = responseTime;
            roundTripDelay = roundTripTime;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }

    /**
     * 读取了ntp时间后的系统运行时间
     */
    public long getSyncElapsedRealtime() {
        return syncElapsedRealtime;
    }

}
