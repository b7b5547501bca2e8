/*
 * Tests PortForwarder on loopback, with a local ServerSocket acting as the destination. Helpers
 * reply to each line with "dst:" plus the line, connect with retries, and send or read single
 * lines. The forwarder runs as a thread, started either through Main.main or directly. The tests
 * cover separate bridges per client, close propagation, a destination that is down, a source port
 * that is already taken, and stopServing.
 */
package com.lanvinix.portforwarder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PortForwarderTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void mainForwardsEachClientThroughItsOwnBridge() throws Exception {
        try (ServerSocket dst = destination()) {
            answerClients(dst);
            int port = freePort();
            // Main.main must return while forwarding continues, because the test goes on to
            // connect through the port.
            Main.main(new String[] {"127.0.0.1", "" + port, "127.0.0.1", "" + dst.getLocalPort()});
            try (Socket a = connect(port); Socket b = connect(port)) {
                send(a, "from a");
                send(b, "from b");
                // Reading b's reply before a's still works, because each reply waits in the buffer
                // of its own client connection.
                assertEquals("dst:from b", readLine(b));
                assertEquals("dst:from a", readLine(a));
            }
        }
    }

    @Test
    void destinationClosingEndsTheClientStream() throws Exception {
        try (ServerSocket dst = destination()) {
            int port = freePort();
            new PortForwarder(new InetSocketAddress(LOOPBACK, port), (InetSocketAddress) dst.getLocalSocketAddress()).start();
            try (Socket client = connect(port)) {
                // The destination accepts the forwarded connection and closes it at once. The
                // client must then see end of stream; if it never does, its 5 s read timeout fails
                // the test.
                dst.accept().close();
                assertEquals(-1, client.getInputStream().read());
            }
        }
    }

    @Test
    void destinationDownClosesOnlyThatClient() throws Exception {
        int port = freePort();
        // Nothing listens on dstPort yet, so the forwarder's connection to the destination fails.
        int dstPort = freePort();
        new PortForwarder(new InetSocketAddress(LOOPBACK, port), new InetSocketAddress(LOOPBACK, dstPort)).start();
        try (Socket client = connect(port)) {
            assertEquals(-1, client.getInputStream().read());
        }
        // A destination bound later to the same port is reached by a new client, which shows the
        // earlier failure left the forwarder serving.
        try (ServerSocket dst = new ServerSocket(dstPort, 50, LOOPBACK)) {
            answerClients(dst);
            try (Socket client = connect(port)) {
                send(client, "again");
                assertEquals("dst:again", readLine(client));
            }
        }
    }

    @Test
    void busySourcePortEndsServing() throws Exception {
        try (ServerSocket busy = destination()) {
            // The source address is already held by busy, so the forwarder cannot bind it and its
            // thread is expected to end. The destination port is never reached.
            PortForwarder pf = new PortForwarder((InetSocketAddress) busy.getLocalSocketAddress(), new InetSocketAddress(LOOPBACK, freePort()));
            pf.start();
            pf.join(5000);
            assertFalse(pf.isAlive());
        }
    }

    @Test
    void stopServingLetsThePendingAcceptForwardOneMoreClient() throws Exception {
        try (ServerSocket dst = destination()) {
            answerClients(dst);
            int port = freePort();
            PortForwarder pf = new PortForwarder(new InetSocketAddress(LOOPBACK, port), (InetSocketAddress) dst.getLocalSocketAddress());
            pf.start();
            // stopServing is called only once the thread is blocked in accept. The connection
            // already pending is still forwarded, and afterwards the thread ends.
            awaitAccepting(pf);
            pf.stopServing();
            try (Socket client = connect(port)) {
                send(client, "last");
                assertEquals("dst:last", readLine(client));
            }
            pf.join(5000);
            assertFalse(pf.isAlive());
        }
    }

    private static ServerSocket destination() throws IOException {
        // Port 0 picks a free port. The 5 s timeout stops accept from waiting forever, and its
        // exception also ends the answerClients loop.
        ServerSocket s = new ServerSocket(0, 50, LOOPBACK);
        s.setSoTimeout(5000);
        return s;
    }

    private static int freePort() throws IOException {
        // The socket is closed on return, so the forwarder can bind the port itself.
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    /** Answers the line each client sends with "dst:" and the line, one client after another. */
    private static void answerClients(ServerSocket dst) {
        // Any IOException, such as an accept timeout or the test closing dst, ends this thread.
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = dst.accept()) {
                        send(s, "dst:" + readLine(s));
                    }
                }
            } catch (IOException end) {
            }
        }).start();
    }

    /** Connects to the forwarder, retrying while it has not bound its port yet. */
    private static Socket connect(int port) throws Exception {
        // The retry deadline is 5 s, counted in nanoseconds.
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            try {
                Socket s = new Socket(LOOPBACK, port);
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                // After the deadline the last ConnectException is rethrown. Before it, the loop
                // retries every 50 ms.
                if (System.nanoTime() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    private static void awaitAccepting(Thread pf) throws InterruptedException {
        long end = System.nanoTime() + 5_000_000_000L;
        // Polls the thread's stack every 20 ms for a frame named "accept", and fails after 5 s.
        while (Arrays.stream(pf.getStackTrace()).noneMatch(f -> f.getMethodName().equals("accept"))) {
            if (System.nanoTime() > end) throw new AssertionError("forwarder never reached accept");
            Thread.sleep(20);
        }
    }

    private static void send(Socket s, String line) throws IOException {
        // The trailing newline lets readLine on the far side return.
        s.getOutputStream().write((line + "\n").getBytes(UTF_8));
    }

    private static String readLine(Socket s) throws IOException {
        // A new reader may buffer bytes beyond the line, so each socket here is read only once per
        // reply.
        return new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
    }
}
