/*
 * Runs Server.main on a daemon thread on a port found free beforehand, then checks the line
 * protocol over loopback sockets. SHOW lines with a quoted message and a MAC are answered with OK,
 * AUTHERROR or PARSEERROR. All tests share one server and one captured console buffer that is
 * never cleared, so output builds up across tests. For that reason the assertions look for
 * substrings or compare sizes rather than exact contents.
 */
package ss.week8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server through Server.main on a free port and talks to it over real sockets.
 * The MACs are under the SECURITY_KEY that pom.xml sets for the tests.
 */
public class ServerTest {

    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    private static int port;

    /** Captures the console and starts the server as a user does. */
    @BeforeClass
    public static void startServer() throws IOException {
        System.setOut(new PrintStream(CONSOLE, true));
        // Port 0 makes the system pick a free port; the probe is closed so that Server.main can
        // bind the same number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[] {String.valueOf(port)});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so the endless accept loop doesn't keep the JVM running after the tests end.
        server.setDaemon(true);
        server.start();
    }

    /** Connects to the server on 127.0.0.1, waiting up to five seconds for it to listen. */
    private static Socket connect() throws Exception {
        for (int tries = 0; tries < 50; tries++) {
            try {
                Socket sock = new Socket("127.0.0.1", port);
                // A missing answer then fails the read after five seconds instead of hanging the
                // test.
                sock.setSoTimeout(5000);
                return sock;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("server not listening");
    }

    /** Sends one line and returns the answer. */
    private static String send(Socket sock, String line) throws IOException {
        sock.getOutputStream().write((line + "\n").getBytes());
        // A fresh reader each call drops anything it buffered past the first line, so each send
        // expects exactly one answer line.
        return new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine();
    }

    /** Two clients at once get OK for correctly MACed lines, and the messages are printed. */
    @Test
    public void correctMacIsShownToEachClient() throws Exception {
        try (Socket first = connect(); Socket second = connect()) {
            // Sending on the second connection first shows that clients don't wait on each other
            // in connection order.
            assertEquals("OK", send(second, "SHOW \"hello\" 48ae9e267cda"));
            assertEquals("OK", send(first, "SHOW \"bye\" 309dc4a6b11f"));
            // The sends are made one after another and each waits for OK, so the two messages
            // appear in this order.
            assertTrue(CONSOLE.toString().contains("hello\nbye\n"));
        }
    }

    /** A wrong MAC gets AUTHERROR and nothing is printed. */
    @Test
    public void wrongMacIsRefused() throws Exception {
        try (Socket sock = connect()) {
            // Size before the send; an unchanged size afterwards means nothing was printed.
            int printed = CONSOLE.size();
            assertEquals("AUTHERROR", send(sock, "SHOW \"bye\" 48ae9e267cda"));
            assertEquals(printed, CONSOLE.size());
        }
    }

    /** Malformed lines get PARSEERROR, and the connection goes on. */
    @Test
    public void malformedLinesGetParseError() throws Exception {
        try (Socket sock = connect()) {
            assertEquals("PARSEERROR", send(sock, "hello"));
            assertEquals("PARSEERROR", send(sock, "SHOW \"abc"));
            assertEquals("PARSEERROR", send(sock, "SHOW \"abc\"xy"));
            assertEquals("PARSEERROR", send(sock, "SHOW \"abc\""));
            assertEquals("OK", send(sock, "SHOW \"bye\" 309dc4a6b11f"));
        }
    }

    /** The server closes the connection once the client shuts its output. */
    @Test
    public void closingTheClientSideClosesTheConnection() throws Exception {
        try (Socket sock = connect()) {
            sock.shutdownOutput();
            // -1 means end of stream: the server closed its side after reading the end of input.
            assertEquals(-1, sock.getInputStream().read());
        }
    }

    /** Started without a port, the server prints its usage line. */
    @Test
    public void noPortPrintsUsage() throws IOException {
        // Runs on the test thread; with no argument, main returns before opening any socket.
        Server.main(new String[0]);
        assertTrue(CONSOLE.toString().contains(Server.USAGE));
    }
}
