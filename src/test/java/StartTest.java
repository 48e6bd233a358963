/*
 * Starts the phone and checks it reaches main menu state -6, with the game world bound to the
 * displayed screen and no console exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLoadingAndTitleToTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(-6, GameScreen.currentState);
        assertSame(Phone.screen, GameScreen.gameWorld.game);
        Phone.assertNoException();
    }
}
