/*
 * Drives the main menu by pressing keys through Phone and reading GameScreen's static state, on
 * one phone started for the whole class. Tests return to the main menu state (-6), so later tests
 * can start from there. The @After check fails a test if the shared console has shown an
 * exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu with no score saved: new game, ranking, more games, sound, help, about us, exit. */
public class MenuTest {

    /**
     * Phone.start writes a JAD, boots the emulator and presses through to a menu that accepts
     * keys, so every test here shares one running MIDlet.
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
    public void upAndDownMoveThroughTheEntriesAndWrapAtBothEnds() throws Exception {
        assertEquals(0, Phone.screen.menuIndex);
        // Up from entry 0 wraps to the last entry, index 6, so this menu has seven entries.
        Phone.press(Phone.UP);
        assertEquals(6, Phone.screen.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.screen.menuIndex);
        // From 0, six downs visit 1 to 6 in order and a seventh wraps back to 0.
        for (int entry = 1; entry <= 6; ++entry) {
            Phone.press(Phone.DOWN);
            assertEquals(entry, Phone.screen.menuIndex);
        }
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.screen.menuIndex);
        // Wrapping down also scrolls the list back to the top.
        assertEquals(0, Phone.screen.firstVisible);
    }

    @Test
    public void helpAndAboutUsShowTheirTextsUntilConfirm() throws Exception {
        // Help is entry 4 and shows state 1; about us is entry 5 and shows state 4; each dialog
        // has one page.
        Phone.menu(4);
        Phone.waitState(1);
        assertEquals(1, GameScreen.dialog.getPageCount());
        Phone.press(Phone.DOWN);
        assertEquals("one page: down stays on it", 0, Phone.screen.pageIndex);
        Phone.press(Phone.FIRE);
        assertEquals("only the left soft key closes it", 1, GameScreen.currentState);
        Phone.press(Phone.LEFT_SOFT);
        // waitMenu is needed here because keys are ignored until the entries have slid back in.
        Phone.waitMenu();
        Phone.menu(5);
        Phone.waitState(4);
        assertEquals(1, GameScreen.dialog.getPageCount());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
    }

    @Test
    public void soundSettingsTurnTheMenuMusicOnAndSaveTheLevel() throws Exception {
        Phone.menu(3);
        Phone.waitState(2);
        assertTrue(!GameScreen.soundOn);
        // RIGHT on the first row turns sound on; DOWN moves to the level row, where four RIGHTs
        // and a LEFT leave level 3.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        for (int step = 0; step < 4; ++step) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.LEFT);
        assertEquals(3, GameScreen.soundLevel);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        assertTrue(GameScreen.soundOn);
        // Closing with sound on starts the menu music player, and the level is saved as the first
        // byte of record 1 in store "family".
        assertEquals(Player.STARTED, GameScreen.soundPlayer.getState());
        assertEquals(3, GameScreen.recordStore.readRecord("family", 1)[0]);

        Phone.menu(3);
        Phone.waitState(2);
        // A single LEFT turns sound off again, and closing stops the player.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        assertTrue(!GameScreen.soundOn);
        assertTrue(GameScreen.soundPlayer.getState() != Player.STARTED);
    }

    @Test
    public void hidingTheGamePausesItUntilTheLeftSoftKey() throws Exception {
        // Showing another displayable hides the game canvas, as an incoming call would; the sleep
        // lets the emulator deliver the hide before the canvas is shown again.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(Phone.screen);
        Phone.waitState(-10);
        // In pause state -10 FIRE does nothing, and only the left soft key goes back to the menu
        // state -6.
        Phone.press(Phone.FIRE);
        assertEquals(-10, GameScreen.currentState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(-6);
    }
}
