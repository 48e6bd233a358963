/*
 * Opens the in-game menu over the arithmetic game. FIRE on its first item resumes play, item 2
 * shows the game's two-page description, and item 3 leads out through the exit panel to the game
 * select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The left soft key in a game opens the menu over it: continue, sound, help, exit. */
public class InGameMenuTest {

    @After
    public void noException() {
        Phone.assertNoException();
    }

    @Test
    public void continueReturnsToTheGameHelpShowsItsDescriptionAndExitClosesIt() throws Exception {
        Phone.start();
        Phone.startGame(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        assertTrue(GameScreen.inGame);
        // vars[3] is the arithmetic game's time, so an unchanged value after ten frames shows that
        // play is held.
        int time = GameScreen2.vars[3];
        Phone.frames(10);
        assertEquals("the game stands still under the menu", time, GameScreen2.vars[3]);
        Phone.press(Phone.FIRE);
        Phone.waitState(-7);
        assertEquals(54, GameScreen2.currentState);
        Phone.frames(5);
        assertTrue("and goes on", GameScreen2.vars[3] < time);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        Phone.menu(2);
        Phone.waitState(1);
        assertEquals(2, GameScreen.dialog.getPageCount());
        // LEFT_SOFT on the description returns to the in-game menu, not to the game.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        Phone.menu(3);
        Phone.waitState(-8);
        Phone.frames(6);
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        assertTrue(!GameScreen.inGame);
    }
}
