/*
 * Stand-in: a Wi-Fi drag broadcaster (a screen that multicasts what it shows to the phones in front
 * of it), on this machine only. It sends one media file and its description (the JSON the SDK reads
 * back as LogMedia) from stubs/data/multicast to the SDK's group 239.0.211.0:5354, round after round,
 * in the datagrams CPMulticastDetector puts together: a 26-byte header (little-endian: file number at
 * 3, datagram count at 7, datagram number at 9, size at 11, number of the file shown at 15; the 9-bit
 * angle x at 19-20), then the data. Datagrams 0..n-1 carry the media, 1024 bytes each (size = media
 * length); the last carries the description alone (size = its length).
 * It sends from 127.0.0.1 through interface lo with TTL 0, so no datagram leaves this machine, and it
 * stops by itself after 30 s.
 */
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class MulticastSender implements AutoCloseable {
    static final String GROUP = "239.0.211.0";
    static final int PORT = 5354, HEADER = 26, DATA = 1024;

    private final Thread thread;
    private volatile boolean stop;

    /** Starts sending NAME.png and NAME.json of stubs/data/multicast as file number uri at angle x. */
    public static MulticastSender start(String name, int uri, int x) throws IOException {
        Path dir = StubServer.DATA.resolve("multicast");
        return new MulticastSender(datagrams(Files.readAllBytes(dir.resolve(name + ".png")),
                Files.readAllBytes(dir.resolve(name + ".json")), uri, x));
    }

    static List<byte[]> datagrams(byte[] media, byte[] description, int uri, int x) {
        if (description.length > DATA) throw new IllegalArgumentException("description over " + DATA + " bytes");
        int n = (media.length + DATA - 1) / DATA;
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            boolean last = i == n;
            byte[] part = last ? description : media;
            int from = last ? 0 : i * DATA;
            int len = last ? description.length : Math.min(DATA, media.length - from);
            byte[] d = new byte[HEADER + len];
            put(d, 3, uri, 4);
            put(d, 7, n + 1, 2);
            put(d, 9, i, 2);
            put(d, 11, part.length, 4);
            put(d, 15, uri, 4);
            d[19] = (byte) (x >> 1);
            d[20] = (byte) ((x & 1) << 7);
            System.arraycopy(part, from, d, HEADER, len);
            out.add(d);
        }
        return out;
    }

    private static void put(byte[] d, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) d[at + i] = (byte) (value >> (8 * i));
    }

    private MulticastSender(List<byte[]> datagrams) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(loopback, 0));
        socket.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(loopback));
        socket.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 0);
        socket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
        InetAddress group = InetAddress.getByName(GROUP);
        long end = System.currentTimeMillis() + 30_000;
        thread = new Thread(() -> {
            try (MulticastSocket s = socket) {
                while (!stop && System.currentTimeMillis() < end) {
                    for (byte[] d : datagrams) s.send(new DatagramPacket(d, d.length, group, PORT));
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // stopped
            }
        }, "multicast-sender");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws InterruptedException {
        stop = true;
        thread.join();
    }
}
