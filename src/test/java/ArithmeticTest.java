/*
 * Plays the mental arithmetic game from seed 5 through the Phone harness. It gives one right
 * answer, then wrong first digits until the time runs out, then goes through the results back to
 * the game select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Game 5: the answers' digits typed on the number keys; right answers score, wrong digits cost time. */
public class ArithmeticTest {

    @After
    public void noException() {
        Phone.assertNoException();
    }

    @Test
    public void rightAnswersScoreWrongDigitsCostTimeAndTheGameEndsAtZero() throws Exception {
        Phone.start();
        GameScreen.random = new Random(5);
        Phone.startGame(4);
        int[] vars = GameScreen2.vars;
        Phone.waitFor("four sums", () -> vars[1] == 4);
        int[][] sums = (int[][]) Phone.field(GameScreen.gameWorld, "valueGrid");
        // Column 2 of each sum is its operation, so the four cells hold one sum of each kind, and
        // cell 0 is the addition checked next.
        for (int cell = 0; cell < 4; ++cell) {
            assertTrue(sums[cell][2] == cell);
        }
        int[] sum = sums[0];
        assertEquals(sum[0] + sum[1], sum[3]);
        // (d + 1) % 10 always differs from the first digit d (9 gives 0), so this press is always
        // wrong.
        Phone.press((char) ('0' + (String.valueOf(sum[3]).charAt(0) - '0' + 1) % 10));
        assertTrue("a wrong digit costs time", vars[3] < 1000 - 100);
        // Before typing again, the test waits for vars[9] to reach zero, as it does after every
        // wrong digit below.
        Phone.waitFor("the lock to end", () -> vars[9] <= 0);
        int before = vars[3];
        for (char digit : String.valueOf(sum[3]).toCharArray()) {
            Phone.press(digit);
        }
        assertEquals("the next sum", 1, vars[8]);
        assertEquals(70, vars[2]);
        assertTrue("a right answer gives time", vars[3] > before);

        while (GameScreen2.currentState == 54) {
            int answer = sums[vars[8]][3];
            char wrong = (char) ('0' + (String.valueOf(answer).charAt(0) - '0' + 1) % 10);
            int time = vars[3];
            // The wait also ends when the game leaves state 54, so the wrong digit that empties
            // the clock cannot hang the loop.
            Phone.waitFor("the lock to end", () -> vars[9] <= 0 || GameScreen2.currentState != 54);
            // A message can open mid-game. FIRE closes it, and the loop then re-reads the current
            // sum.
            if (Phone.messageActive()) {
                Phone.press(Phone.FIRE);
                continue;
            }
            Phone.press(wrong);
            assertTrue(vars[3] < time - 100 || vars[3] == 0);
        }
        Phone.waitState(-7);
        assertEquals(56, GameScreen2.currentState);
        assertEquals(0, vars[3]);

        Phone.frames(30);
        Phone.press(Phone.FIRE);
        assertTrue("the score message", Phone.messageActive());
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        assertTrue("after game 5 back to the game select", !GameScreen.inGame);
    }
}
