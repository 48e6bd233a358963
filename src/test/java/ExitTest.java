/*
 * Drives the exit paths from the main menu. Through Phone.messages, it checks whether a URL
 * request was made before the app quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Leaving the game: the exit panel, the closing picture and more games. */
public class ExitTest {

    /**
     * The exact line Phone records when the app asks the device to open the portal URL. It is
     * compared whole.
     */
    private static final String PORTAL = "MIDlet requests that the device handle the following URL: http://www.game-portal.example";

    @Before
    public void start() throws Exception {
        // Cleared before each start, so get(0) and isEmpty see only this test's requests.
        Phone.messages.clear();
        Phone.start();
    }

    @After
    public void noException() {
        Phone.assertNoException();
    }

    /**
     * Opens the exit panel and backs out to the menu with the right soft key. It then opens the
     * panel again and confirms with FIRE, reaching state -9, where closingImage is set.
     */
    private void openClosingPicture() throws Exception {
        Phone.menu(6);
        Phone.waitState(-8);
        // Six frames run before the key is pressed, here and on the second opening.
        Phone.frames(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
        Phone.menu(6);
        Phone.waitState(-8);
        Phone.frames(6);
        Phone.press(Phone.FIRE);
        Phone.waitState(-9);
        assertNotNull(Phone.screen.closingImage);
    }

    @Test
    public void backOnTheClosingPictureQuits() throws Exception {
        openClosingPicture();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitQuit();
        assertTrue(Phone.messages.isEmpty());
    }

    @Test
    public void confirmOnTheClosingPictureOpensThePortalAndQuits() throws Exception {
        openClosingPicture();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitQuit();
        assertEquals(PORTAL, Phone.messages.get(0));
    }

    @Test
    public void moreGamesOpensThePortalAndQuits() throws Exception {
        Phone.menu(2);
        Phone.waitQuit();
        assertEquals(PORTAL, Phone.messages.get(0));
    }
}
