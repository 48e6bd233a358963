/*
 * Tests ScoreClient's score and mobile-number requests, which run on threads of their own and
 * report through status fields. Per the assertions, 0 means still running, -103 means a failure,
 * and 1 means an answer ready to parse. The phone's URLs point at a port that was freed and closed
 * again, so requests there cannot connect. Tests that need an answer point a client's baseUrl or
 * gateway at a small in-process HTTP server that returns the body they set and records each
 * request's username and X-Online-Host.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** ScoreClient with the score server and the gateway pointed at a closed local port, or at a server of the test's own. */
public class ScoreClientTest {

    /**
     * A port bound once and then released, so nothing listens on it.
     */
    private static int closed;

    /** What the server of the test's own answers, and the X-Online-Host and username of the last request it had. */
    private static volatile String body;
    /**
     * Volatile because the server thread writes these fields while the test thread reads them.
     */
    private static volatile String onlineHost, username;
    private static String server;

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Phone.start("SCORE-URL: http://127.0.0.1:" + closed, "SCORE-GATEWAY: http://127.0.0.1:" + closed);
        // Listens on the loopback address only, with a backlog of 50.
        ServerSocket http = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            while (true) {
                try (Socket socket = http.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    // Only the request line carries the query; the value runs up to the next & or
                    // the space before the HTTP version.
                    Matcher name = Pattern.compile("[?&]username=([^& ]*)").matcher(in.readLine());
                    if (name.find()) {
                        // Decoding lets a test compare against the raw name, which shows the
                        // client encoded it.
                        username = URLDecoder.decode(name.group(1), "UTF-8");
                    }
                    // Headers end at the blank line; the name is matched case-insensitively, and
                    // 14 is the length of "x-online-host:".
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("x-online-host:")) {
                            onlineHost = line.substring(14).trim();
                        }
                    }
                    byte[] bytes = body.getBytes("UTF-8");
                    // Answers HTTP/1.0 with a Content-Length, and closing the socket at the end of
                    // the try ends the response.
                    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes("UTF-8"));
                    socket.getOutputStream().write(bytes);
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread, so this blocking accept loop does not keep the JVM alive.
        serving.setDaemon(true);
        serving.start();
        server = "http://127.0.0.1:" + http.getLocalPort();
    }

    /** The status a request left once its thread has ended. */
    private static int status(ScoreClient client, String name) throws Exception {
        // Besides a non-zero status, waits until no thread is still in ScoreClient.run, so later
        // field reads such as savedMobile see the finished request.
        Phone.waitFor(name + " to end", () -> (Integer) Phone.field(client, name) != 0 && Thread.getAllStackTraces().values().stream()
            .noneMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("ScoreClient") && frame.getMethodName().equals("run"))));
        return (Integer) Phone.field(client, name);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void withNoServerTheUploadFailsAndTheScreenStillAnswers() throws Exception {
        // With no score saved, entry 1 opens ranking (11) and FIRE opens the upload question (12).
        // The next FIRE sends to the closed port, and the screen's client turns to -103.
        Phone.menu(1);
        Phone.waitState(11);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        Phone.press(Phone.FIRE);
        Object network = Phone.field(Phone.screen, "network");
        Phone.waitFor("the upload to fail", () -> (Integer) Phone.field(network, "scoreStatus") != 0);
        assertEquals(-103, Phone.field(network, "scoreStatus"));
        // Back keys still work after the failure.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
    }

    @Test
    public void aFailureIsReportedForFifteenPollsThenCleared() throws Exception {
        ScoreClient client = new ScoreClient(MIDletBridge.getCurrentMIDlet());
        client.startScoreUpload("com", 10);
        // The first poll returns 0 while the request is still connecting.
        assertEquals("connecting", 0, client.pollScoreStatus());
        Phone.waitFor("the upload to fail", () -> (Integer) Phone.field(client, "scoreStatus") != 0);
        // After the failure, fifteen polls return -103 and every later poll returns -1.
        for (int poll = 0; poll < 15; ++poll) {
            assertEquals(-103, client.pollScoreStatus());
        }
        assertEquals(-1, client.pollScoreStatus());
        assertEquals(-1, client.pollScoreStatus());
    }

    @Test
    public void parseRankingReadsTheTopListAndThePlace() throws Exception {
        ScoreClient client = new ScoreClient(MIDletBridge.getCurrentMIDlet());
        // Before any response, parsing returns null.
        assertNull("nothing to read before an upload", client.parseRanking());
        set(client, "response", "<State>0</State><ScoreTop count='3'><Nick>a</Nick><Mobile>13800000001</Mobile><Score>900</Score>"
            + "<Nick>b</Nick><Mobile></Mobile><Score>500</Score><Nick>com</Nick><Mobile>0</Mobile><Score>100</Score></ScoreTop>"
            + "<Ranking>5</Ranking>\0\0\0");
        set(client, "scoreStatus", 1);
        // Each entry becomes a nick, mobile and score triple. An empty Mobile tag gives "", and
        // the NUL characters after Ranking are ignored.
        assertArrayEquals(new String[] { "a", "13800000001", "900", "b", "", "500", "com", "0", "100" }, client.parseRanking());
        assertEquals("5", client.ranking);
        // Parsing consumes the ready status, so the next poll returns -1.
        assertEquals("read once", -1, client.pollScoreStatus());

        set(client, "response", "<State>0</State><ScoreTop count='1'><Nick>a</Nick><Mobile>1</Mobile><Score>9</Score>"
            + "<Nick>b</Nick><Mobile>2</Mobile><Score>8</Score></ScoreTop><Ranking>2</Ranking>");
        set(client, "scoreStatus", 1);
        // The count attribute caps the rows: count 1 with two entries yields only the first
        // triple.
        assertArrayEquals("no more rows than the count", new String[] { "a", "1", "9" }, client.parseRanking());
    }

    @Test
    public void throughTheGatewayTheUploadNamesTheHostAndARefusalFails() throws Exception {
        // A State of 1 is a refusal, and is reported as a failure.
        body = "<State>1</State><Message>bad id or signature</Message>";
        ScoreClient client = new ScoreClient(MIDletBridge.getCurrentMIDlet());
        set(client, "gateway", server);
        client.startScoreUpload("a b&c=d", 10);
        assertEquals("a refused upload", -103, status(client, "scoreStatus"));
        assertEquals("127.0.0.1:" + closed, onlineHost);
        assertEquals("a b&c=d", username);

        // An answer with no State tag also counts as a failure.
        body = "<html>busy</html>";
        ScoreClient untagged = new ScoreClient(MIDletBridge.getCurrentMIDlet());
        set(untagged, "baseUrl", server);
        untagged.startScoreUpload("com", 10);
        assertEquals("an answer with no State", -103, status(untagged, "scoreStatus"));
    }

    @Test
    public void aMobileNumberThatIsLostOrRefusedIsNotTakenAsSet() throws Exception {
        ScoreClient lost = new ScoreClient(MIDletBridge.getCurrentMIDlet());
        // The lost request goes to the closed port.
        lost.startMobileUpdate("13800000000");
        assertEquals(-103, status(lost, "mobileStatus"));
        body = "<State>1</State><Message>bad id or signature</Message>";
        ScoreClient refused = new ScoreClient(MIDletBridge.getCurrentMIDlet());
        set(refused, "baseUrl", server);
        refused.startMobileUpdate("13800000000");
        assertEquals(-103, status(refused, "mobileStatus"));
        // After a refusal savedMobile stays "0" and does not take the refused number.
        assertEquals("kept to be sent again", "0", Phone.field(refused, "savedMobile"));
    }

    @Test
    public void signerGivesTheLowerCaseHexMd5() {
        // Signer.md5 returns 32 lowercase hex characters; the second case is the empty input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Signer.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Signer.md5(""));
    }
}
