package localserver;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Local replacement for the SNTP time servers (RFC 4330): answers each 48-byte client request on
 * UDP with this machine's clock.
 */
final class SntpResponder {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private SntpResponder() {
    }

    /**
     * False when the port is already in use.
     */
    static boolean start(String host, int port) throws Exception {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(host, port));
        } catch (BindException e) {
            System.err.println("localserver: udp " + port + " in use, taking it as already running");
            return false;
        }
        Thread t = new Thread(() -> {
            byte[] buf = new byte[48];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    if (packet.getLength() < 48) {
                        continue;
                    }
                    long received = System.currentTimeMillis();
                    byte[] reply = new byte[48];
                    reply[0] = (byte) ((buf[0] & 0x38) | 4); // no leap warning, client's version, mode 4 (server)
                    // The machine clock goes out as stratum 1, reference "LOCL", with zero root
                    // delay and dispersion, where a real SNTP server sends its true values.
                    reply[1] = 1; // stratum 1: a reference clock
                    reply[2] = buf[2];
                    reply[3] = (byte) -10; // precision about 1 ms
                    System.arraycopy("LOCL".getBytes("US-ASCII"), 0, reply, 12, 4);
                    // RFC 4330 makes the reference timestamp the time the clock was last set, not
                    // the request's arrival time as here.
                    writeTimestamp(reply, 16, received);
                    System.arraycopy(buf, 40, reply, 24, 8); // originate = the client's transmit time
                    writeTimestamp(reply, 32, received);
                    writeTimestamp(reply, 40, System.currentTimeMillis());
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (Exception e) {
                    if (!socket.isClosed()) {
                        System.err.println("localserver: sntp " + e);
                    }
                }
            }
        }, "localserver-sntp");
        t.setDaemon(true);
        t.start();
        return true;
    }

    private static void writeTimestamp(byte[] buf, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buf[offset + i] = (byte) seconds;
            seconds >>= 8;
            buf[offset + 4 + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
