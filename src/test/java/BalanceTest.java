/*
 * Plays the balance game from seed 2, steering with balance() until the score vars[10] passes 800
 * and vars[3] and vars[0] are inside the loop's ranges. It then jumps clear of one lightning
 * strike and lets the next strike take the last life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Game 2: left and right keep the balance, fire jumps clear of the lightning. */
public class BalanceTest {

    /**
     * The key balance() is holding down, or -1 for none. It is kept between calls so that each
     * change of key is one release and one press.
     */
    private int held = -1;

    @After
    public void noException() {
        Phone.assertNoException();
    }

    /** Holds the key against the lean while he leans, lets go once he stands straight. */
    private void balance() throws InterruptedException {
        int[] vars = GameScreen2.vars;
        int want = vars[0] == 0 ? -1 : vars[1] == 3 ? Phone.RIGHT : Phone.LEFT;
        if (want != held) {
            if (held != -1) {
                // The old key is released and a frame passes before the new key goes down, so the
                // game never has both keys held in one frame.
                Phone.screen.keyReleased(held);
                Phone.frames(1);
            }
            if (want != -1) {
                Phone.screen.keyPressed(want);
            }
            held = want;
        }
        Phone.nextFrame();
    }

    @Test
    public void hisBalanceAndJumpsKeepHimUpUntilLightningStrikesHim() throws Exception {
        Phone.start();
        GameScreen.random = new Random(2);
        Phone.startGame(1);
        int[] vars = GameScreen2.vars;
        Sprite lee = GameScreen2.sprites[0];
        while (vars[10] <= 800 || vars[3] < 1 || vars[3] > 4 || vars[0] > 2) {
            balance();
            assertTrue("he keeps his balance", vars[0] < 4);
        }
        // FIRE is pressed here with keyPressed, and no keyReleased follows before the strike is
        // checked.
        Phone.screen.keyPressed(Phone.FIRE);
        Phone.waitFor("the strike", () -> GameScreen2.sprites[1].actionState == 2);
        assertEquals("jumping", 8, lee.actionState);
        Phone.waitFor("the tip after the strike", Phone::messageActive);
        // vars[16] is read as lives. Dodging the strike leaves it at 1, and the later shock takes
        // it to 0.
        assertEquals("no life lost", 1, vars[16]);
        Phone.press(Phone.FIRE);

        int score = vars[10];
        while (GameScreen2.sprites[1].actionState != 2) {
            balance();
        }
        assertTrue("the score climbs while he stands", vars[10] > score);
        Phone.waitFor("the shock", () -> GameScreen2.sprites[2].actionState == 2);
        assertEquals(0, vars[16]);
        Phone.waitFor("the results", () -> GameScreen2.currentState == 56);
    }
}
