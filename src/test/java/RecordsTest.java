/*
 * Checks what survives a restart when record store "family" is kept in files. Each test starts the
 * phone itself, quits through the exit entry, and may start again to read back what was saved.
 * Record 2 holds the score table as five pairs of a UTF name and an int score, one pair per game.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The record store "family" kept in files, as MicroEmulator keeps it when the README starts the game. */
public class RecordsTest {

    /**
     * Set once for the class, so a restart within a test reads the same files.
     */
    @BeforeClass
    public static void files() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.arguments.add("--rms");
        Phone.arguments.add("file");
    }

    /**
     * Starting before each test is needed because quit closes the MIDlet.
     */
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @After
    public void noException() {
        Phone.assertNoException();
    }

    /** Exit, then back on the closing picture: the MIDlet ends. */
    private static void quit() throws Exception {
        // Exit is entry 6, or entry 7 once game 2 has a score. State -8 is the closing picture;
        // six frames pass before FIRE reaches -9, where RIGHT_SOFT ends the MIDlet.
        Phone.menu(GameScreen.scores[2][0] == 0 ? 6 : 7);
        Phone.waitState(-8);
        Phone.frames(6);
        Phone.press(Phone.FIRE);
        Phone.waitState(-9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitQuit();
    }

    @Test
    public void theNameAndTheScoreTableLastARestart() throws Exception {
        // New game leads to name entry (state 9); one DOWN there gives the name BAAA that the
        // restart reads back.
        Phone.menu(0);
        Phone.waitState(9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(3);
        Phone.frames(6);
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        // Records 700 for game 2 directly, as the results screen would.
        Phone.screen.recordScore(2, 700);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
        quit();

        // The second start reads the name, the score table and the open levels back from the
        // files.
        Phone.start();
        assertEquals("BAAA", Phone.screen.playerNames[0]);
        assertEquals(700, GameScreen.scores[2][0]);
        assertEquals("BAAA", GameScreen.scoreNames[2][0]);
        assertEquals(1, Phone.screen.openLevels[1]);
        quit();
    }

    @Test
    public void withAScoreContinueOpensTheSelectAndNewGameClearsTheTable() throws Exception {
        // With a score saved, entry 5 opens help or about us, and the test accepts either.
        Phone.screen.recordScore(2, 300);
        Phone.menu(5);
        Phone.waitFor("help or about us", () -> GameScreen.currentState == 1 || GameScreen.currentState == 4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        // Entry 0, chosen directly, opens the game select (state 7) when a score exists.
        Phone.screen.menuIndex = 0;
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();

        // Entry 1 leaves the menu only after a further FIRE. That press moves to state 9, where
        // the score table has been cleared.
        Phone.menu(1);
        Phone.frames(6);
        assertEquals(-6, GameScreen.currentState);
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        assertEquals(0, GameScreen.scores[2][0]);
        // Each of the five games in record 2 reads as an empty name and a zero score.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameScreen.recordStore.readRecord("family", 2)));
        for (int game = 0; game < 5; ++game) {
            assertEquals("", saved.readUTF());
            assertEquals(0, saved.readInt());
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
        quit();
    }
}
