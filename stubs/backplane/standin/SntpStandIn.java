package backplane.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in time server: answers SNTP (RFC 4330) client requests on 127.0.0.1 at a free UDP port with
 * this machine's clock, so the trusted clock's NTP sampler can be pointed here ({@link #address()},
 * "127.0.0.1:port") instead of pool.ntp.org. The HTTP-Date host is {@link BackplaneStandIn#url()}.
 */
public final class SntpStandIn {
    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private DatagramSocket socket;
    private Thread thread;
    private final AtomicInteger answered = new AtomicInteger();

    public synchronized SntpStandIn start() throws SocketException {
        if (socket != null) return this;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        DatagramSocket s = socket;
        thread = new Thread(() -> serve(s), "sntp-standin");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public synchronized void stop() {
        if (socket == null) return;
        socket.close();
        thread.interrupt();
        socket = null;
    }

    public String host() { return "127.0.0.1"; }

    public synchronized int port() {
        if (socket == null) throw new IllegalStateException("not started");
        return socket.getLocalPort();
    }

    /** "127.0.0.1:port" */
    public String address() { return host() + ":" + port(); }

    /** Requests answered so far. */
    public int answered() { return answered.get(); }

    private void serve(DatagramSocket s) {
        byte[] buf = new byte[512];
        while (!s.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                s.receive(in);
                long received = System.currentTimeMillis();
                // 48-byte NTP header; mode 3 = client. Anything else is not answered.
                if (in.getLength() < 48 || (buf[0] & 0x7) != 3) continue;
                int version = (buf[0] >> 3) & 0x7;
                byte[] out = new byte[48];
                out[0] = (byte) ((version << 3) | 4);   // LI 0, client's version, mode 4 = server
                out[1] = 1;                              // stratum 1: a reference clock
                out[2] = buf[2];                         // poll, as asked
                out[3] = (byte) -20;                     // precision ~1 microsecond
                out[12] = 'L'; out[13] = 'O'; out[14] = 'C'; out[15] = 'L';
                writeTime(out, 16, received);            // reference timestamp
                System.arraycopy(buf, 40, out, 24, 8);   // originate = the client's transmit timestamp
                writeTime(out, 32, received);            // receive timestamp
                writeTime(out, 40, System.currentTimeMillis()); // transmit timestamp
                s.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                answered.incrementAndGet();
            } catch (IOException e) {
                if (s.isClosed()) return;
            }
        }
    }

    private static void writeTime(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (seconds >> (24 - 8 * i));
        for (int i = 0; i < 4; i++) b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
    }
}
