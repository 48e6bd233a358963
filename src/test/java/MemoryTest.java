/*
 * Plays the memory game from seed 4. One right pick scores the first row, then three wrong picks
 * spend the three lives, ending the game with 50 recorded as the first score for game index 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Game 4: pick the cards in the order the girl showed them; a wrong pick costs one of three lives. */
public class MemoryTest {

    @After
    public void noException() {
        Phone.assertNoException();
    }

    private static int[] cards(String name) {
        return (int[]) Phone.field(GameScreen.gameWorld, name);
    }

    /** Moves the cursor to the slot with the arrows and picks it. */
    private static void pick(int slot) throws Exception {
        int[] vars = GameScreen2.vars;
        Phone.waitFor("the cards", () -> vars[5] == 3 && vars[12] >= 9 && vars[8] == 0 && !Phone.messageActive());
        // Rows are slot / 3 on a three-wide grid. DOWN is pressed until the cursor's row matches,
        // then RIGHT until its slot does.
        while (vars[6] / 3 != slot / 3) {
            Phone.press(Phone.DOWN);
        }
        while (vars[6] != slot) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void rightPicksScoreTheRowAndWrongOnesCostTheLives() throws Exception {
        Phone.start();
        GameScreen.random = new Random(4);
        Phone.startGame(3);
        int[] vars = GameScreen2.vars;
        int[] shown = cards("cardValues");
        int[] dealt = cards("cardRevealed");
        assertEquals("one card in the first row", 1, vars[3]);
        Phone.waitFor("the deal", () -> vars[12] >= 9);
        int right = 0;
        // The right slot is the dealt card equal to the first shown card.
        while (dealt[right] != shown[0]) {
            ++right;
        }
        pick(right);
        assertEquals("marked", right, cards("cardMatched")[right]);
        // vars[13] reaches 50 for the row, while vars[14], the lives, stays at 3.
        Phone.waitFor("the row's score", () -> vars[13] == 50);
        assertEquals(3, vars[14]);

        for (int lives = 2; lives >= 0; --lives) {
            Phone.waitFor("the next deal", () -> vars[5] == 3 && vars[12] >= 9);
            int wrong = 0;
            // vars[7] indexes the shown card to pick next, so any dealt card that differs from it
            // is a wrong pick.
            while (dealt[wrong] == shown[vars[7]]) {
                ++wrong;
            }
            pick(wrong);
            assertEquals(lives, vars[14]);
        }
        Phone.waitFor("the results", () -> GameScreen2.currentState == 56);
        assertTrue(GameScreen.scores[3][0] == 50);
    }
}
