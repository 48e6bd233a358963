/*
 * Tests the ranking screens against a score server process run from stubs/ScoreServer.java on a
 * free loopback port. The game's SCORE-URL and SCORE-GATEWAY JAD properties both point at that
 * server. Setup records a best score of 800 for game 1. The tests then upload it from the menu and
 * check four things: the rows the game parsed, a pixel it painted, the id and key saved in store
 * "DataBase", and the top list the server returns over HTTP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ranking screens against the score server stand-in, started on a free loopback port. */
public class RankTest {

    private static Process server;
    private static int port;
    private static String url;
    private static final File users = new File("target/score-server-users");

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 picks a free port, and closing the socket releases it so the server
        // process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        // Deleting the users file makes the server start with no known users.
        users.delete();
        startServer();
        Phone.start("SCORE-URL: " + url, "SCORE-GATEWAY: " + url);
        // This is the score that openUpload expects on the upload question.
        Phone.screen.recordScore(1, 800);
        Phone.menu(4);
        Phone.waitState(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
    }

    private static void startServer() throws Exception {
        // Runs the server as a single-file source program with the same JDK that runs the tests,
        // appending its output and errors to target/score-server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", String.valueOf(port), users.getPath())
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/score-server.log"))).redirectErrorStream(true).start();
        // Polls until the server answers at all. A missing page raises FileNotFoundException from
        // URL.openStream, and that still proves the server is up. Other IO errors, such as a
        // refused connection, mean the test keeps waiting.
        Phone.waitFor("the score server", () -> {
            try {
                get("/score/nothing");
                return true;
            } catch (java.io.FileNotFoundException e) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @After
    public void noException() {
        Phone.assertNoException();
    }

    /**
     * The \A delimiter makes Scanner return the whole response body as one token.
     */
    static String get(String query) throws java.io.IOException {
        try (InputStream in = new URL(url + query).openStream(); Scanner text = new Scanner(in, "UTF-8")) {
            return text.useDelimiter("\\A").next();
        }
    }

    /** The game's top list as the server holds it, asked for by a user of its own with no score. */
    private static String topList() throws Exception {
        // Registers a fresh user and pulls its id and key out of the XML answer. It then sends
        // score 0 as user "test", signed with md5 of key + ":1", where 1 matches time=1. The
        // answer carries the top list, and its "test" rows never match the nick com.
        String user = get("/score/getid.jsp?gameid=expo");
        String id = user.replaceAll(".*<id>(.*)</id>.*", "$1");
        String key = user.replaceAll(".*<key>(.*)</key>.*", "$1");
        return get("/score/updateranking.jsp?id=" + id + "&gameid=expo&score=0&username=test&base64=0&time=1&md5=" + Signer.md5(key + ":1"));
    }

    private static Object field(String name) {
        return Phone.field(Phone.screen, name);
    }

    private static void openUpload() throws Exception {
        // Entry 2 opens the ranking screen (state 11), and RIGHT then FIRE reaches the upload
        // question (state 12) for the best score saved in setup.
        Phone.menu(2);
        Phone.waitState(11);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        assertEquals(800, Phone.screen.score);
    }

    private static void upload() throws Exception {
        // FIRE sends the score; once rankLoaded turns true, six more frames let the list be
        // painted.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ranking", () -> (Boolean) field("rankLoaded"));
        Phone.frames(6);
    }

    private static String[] savedUser() throws Exception {
        // Record 1 of "DataBase" holds two UTF strings, the phone's id and key; opening with
        // create false throws if the store is missing.
        RecordStore store = RecordStore.openRecordStore("DataBase", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return new String[] { in.readUTF(), in.readUTF() };
    }

    @Test
    public void theScoreUploadsAndTheTopListComesBack() throws Exception {
        openUpload();
        upload();
        // The parsed rows come in triples of nick, mobile and score, so rows[2] is the first
        // score.
        assertEquals("1", field("myRank"));
        String[] rows = (String[]) field("rankRows");
        assertEquals("com", rows[0]);
        assertEquals("800", rows[2]);
        // the list's last row stands on the screen: its score in the digits' colour, in its row of the panel
        Image shot = Image.createImage(240, 320);
        Phone.screen.paint(shot.getGraphics());
        // Index of the last visible row, capped at the fourth; one triple gives rows.length / 3 =
        // 1, so row 0.
        int row = Math.min(rows.length / 3, 3) - 1;
        // The panel is six lines tall and centred in the 320-pixel height. Rows start two lines
        // below its top, spaced by the first glyph height plus 4, and the sample is taken 6 pixels
        // into the row.
        int y = (320 - GameScreen.lineHeight * 6 >> 1) + (GameScreen.lineHeight << 1) + (GameData.glyphHeights[0] + 4) * row + 6;
        int[] painted = new int[1], digits = new int[1];
        // Compares the pixel painted at the score column with the top-left pixel of the digit font
        // image; hex strings make a mismatch readable.
        shot.getRGB(painted, 0, 1, ((int[]) field("columnX"))[2], y, 1, 1);
        ImageBank.images[GameScreen.fontImages[1]].getRGB(digits, 0, 1, 0, 0, 1, 1);
        assertEquals("score of row " + (row + 1), Integer.toHexString(digits[0]), Integer.toHexString(painted[0]));
        String[] user = savedUser();
        assertTrue(topList().contains("<Nick>com</Nick><Mobile>"));

        // the stand-in restarts and still knows the phone's id
        server.destroy();
        // Waiting for the old process to exit frees the port before the server restarts on it.
        server.waitFor();
        startServer();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        upload();
        // Joining both strings compares id and key together before and after the second upload.
        assertEquals("a later upload keeps its id and key", user[0] + user[1], String.join("", savedUser()));
        // Splitting on the tag and subtracting one counts its occurrences, so a single com entry
        // means the second upload updated the same user.
        assertEquals(1, topList().split("<Nick>com</Nick>").length - 1);

        // Two right soft presses go from the result back to state 11 and then to the menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
    }

    @Test
    public void theMobileNumberStandsBesideTheScore() throws Exception {
        openUpload();
        // A digit key on the upload question opens number entry without keeping that digit. The
        // char widens to its key code, 48 for '0'.
        Phone.press('0');
        assertTrue(Phone.screen.phoneInput);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("with no digit left back is the upload question", Phone.screen.phoneInput);
        Phone.press('0');
        // These ten digits give 1380013800, which is refused; one RIGHT_SOFT deletes the last
        // digit, and the two zeros below make the eleven digits 13800138000.
        for (char digit : "1380013800".toCharArray()) {
            Phone.press(digit);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertFalse("ten digits are not sent", (Boolean) field("phoneSending"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('0');
        Phone.press('0');
        assertEquals("13800138000", Phone.screen.phoneNumber);
        Phone.press(Phone.LEFT_SOFT);
        // LEFT_SOFT sends the number, and entry closes once the server has set it.
        Phone.waitFor("the number to be set", () -> !Phone.screen.phoneInput);
        upload();
        assertTrue(topList().contains("<Nick>com</Nick><Mobile>13800138000</Mobile><Score>800</Score>"));
        // The mobile number is the middle field of the first triple.
        assertEquals("13800138000", ((String[]) field("rankRows"))[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
    }
}
