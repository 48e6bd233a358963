import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** ScoreClient with the score server and the gateway pointed at a closed local port. */
public class ScoreClientTest {

    @BeforeClass
    public static void start() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Phone.start("SCORE-URL: http://127.0.0.1:" + closed, "SCORE-GATEWAY: http://127.0.0.1:" + closed);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void withNoServerTheUploadFailsAndTheScreenStillAnswers() throws Exception {
        Phone.menu(1);
        Phone.waitState(11);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        Phone.press(Phone.FIRE);
        Object network = Phone.field(Phone.screen, "network");
        Phone.waitFor("the upload to fail", () -> (Integer) Phone.field(network, "scoreStatus") != 0);
        assertEquals(-103, Phone.field(network, "scoreStatus"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
    }

    @Test
    public void aFailureIsReportedForFifteenPollsThenCleared() throws Exception {
        ScoreClient client = new ScoreClient(MIDletBridge.getCurrentMIDlet());
        client.startScoreUpload("com", 10);
        assertEquals("connecting", 0, client.pollScoreStatus());
        Phone.waitFor("the upload to fail", () -> (Integer) Phone.field(client, "scoreStatus") != 0);
        for (int poll = 0; poll < 15; ++poll) {
            assertEquals(-103, client.pollScoreStatus());
        }
        assertEquals(-1, client.pollScoreStatus());
        assertEquals(-1, client.pollScoreStatus());
    }

    @Test
    public void parseRankingReadsTheTopListAndThePlace() throws Exception {
        ScoreClient client = new ScoreClient(MIDletBridge.getCurrentMIDlet());
        assertNull("nothing to read before an upload", client.parseRanking());
        set(client, "response", "<State>0</State><ScoreTop count='3'><Nick>a</Nick><Mobile>13800000001</Mobile><Score>900</Score>"
            + "<Nick>b</Nick><Mobile></Mobile><Score>500</Score><Nick>com</Nick><Mobile>0</Mobile><Score>100</Score></ScoreTop>"
            + "<Ranking>5</Ranking>\0\0\0");
        set(client, "scoreStatus", 1);
        assertArrayEquals(new String[] { "a", "13800000001", "900", "b", "", "500", "com", "0", "100" }, client.parseRanking());
        assertEquals("5", client.ranking);
        assertEquals("read once", -1, client.pollScoreStatus());
    }

    @Test
    public void signerGivesTheLowerCaseHexMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Signer.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Signer.md5(""));
    }
}
