/*
 * Runs the new-game path with no score saved. It backs out of the name entry, then enters a name
 * with the arrows and finds it in the family record store. It then walks the game select grid and
 * the pages of one game's description.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game with no score saved: the name entry, the mode text, the game select and a game's description. */
public class GameSelectTest {

    /**
     * One Phone serves both tests, and each test ends back at the menu, where the other begins.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @After
    public void noException() {
        Phone.assertNoException();
    }

    @Test
    public void backFromTheNameEntryReturnsToTheMenu() throws Exception {
        Phone.menu(0);
        Phone.waitState(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
    }

    @Test
    public void theNameIsStoredAndTheGameSelectLeadsToADescription() throws Exception {
        Phone.menu(0);
        Phone.waitState(9);
        // This arrow sequence spells BAAB, and LEFT_SOFT confirms it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("BAAB", Phone.screen.playerNames[0]);
        // Record 1 of the family store starts with one byte, followed by the name as a UTF string.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameScreen.recordStore.readRecord("family", 1)));
        saved.readByte();
        assertEquals("BAAB", saved.readUTF());

        Phone.waitState(3);
        assertEquals(0, GameScreen.mode);
        Phone.frames(6);
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        // Tabs move by one across and by three up or down, wrapping past the ends. From 0: RIGHT
        // gives 1, DOWN gives 4, RIGHT wraps to 0, LEFT goes back to 4, and UP gives 1.
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.selectedTab);
        Phone.press(Phone.DOWN);
        assertEquals(4, GameScreen.selectedTab);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameScreen.selectedTab);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals(1, GameScreen.selectedTab);

        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        // The chosen tab, 1, is kept in savedChoice. Its description has two pages, and DOWN stops
        // on the last page.
        assertEquals(1, GameScreen.savedChoice);
        assertEquals(2, GameScreen.dialog.getPageCount());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.screen.pageIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.screen.pageIndex);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.screen.pageIndex);
        // The right soft key backs out one screen at a time: from the description to the game
        // select, then to the menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
    }
}
