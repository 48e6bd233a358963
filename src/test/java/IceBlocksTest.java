/*
 * Plays the ice block game from seed 1 over three tests that share one session, so their
 * alphabetical order is the play order. Ten square drops clear level one, then a far drop topples
 * the stack. Finally the results are checked, game 1 is replayed, and the test leaves for the game
 * select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game 1: the hook swings a block, fire drops it onto the board or the stack. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IceBlocksTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        GameScreen.random = new Random(1);
        Phone.startGame(0);
    }

    @After
    public void noException() {
        Phone.assertNoException();
    }

    /** Drops the hanging block once it stands within the given distances of the stack's top. */
    private static void drop(int nearest, int farthest) throws Exception {
        int[] vars = GameScreen2.vars;
        // Each frame compares the x of sprite vars[5] with that of sprite vars[4]. A drop also
        // needs vars[1] at 1 and vars[10] at most zero, and 300 frames without all of that fail
        // the test.
        for (int frame = 0; ; ++frame) {
            if (frame > 300) {
                throw new AssertionError("the block never stood " + nearest + " to " + farthest + " off the stack");
            }
            Phone.nextFrame();
            int dx = Math.abs(GameScreen2.sprites[vars[5]].posX - GameScreen2.sprites[vars[4]].posX);
            if (vars[1] == 1 && vars[10] <= 0 && dx >= nearest && dx <= farthest) {
                break;
            }
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the block to land", () -> vars[1] != 2);
    }

    @Test
    public void a_squareLandingsScoreAndNineOnTheStackClearTheLevel() throws Exception {
        drop(0, 3);
        // The first drop lands on the board for 50 points. After that, vars[14] counts stacked
        // blocks modulo 9, so the ninth block brings it back to 0 and sets vars[1] to 3.
        assertEquals("on the board", 50, GameScreen2.vars[2]);
        for (int block = 1; block <= 9; ++block) {
            int score = GameScreen2.vars[2];
            drop(0, 3);
            assertTrue(GameScreen2.vars[2] > score);
            assertEquals(block % 9, GameScreen2.vars[14]);
        }
        assertEquals(3, GameScreen2.vars[1]);
        assertTrue("the level's tip", Phone.messageActive());
        Phone.press(Phone.FIRE);
        assertTrue(!Phone.messageActive());
        Phone.waitFor("the next level", () -> GameScreen2.vars[1] == 1);
        Phone.frames(1); // the frame that set vars[1] raises the difficulty after it
        assertEquals(2, GameScreen.gameWorld.difficulty);
        assertEquals("the hook swings faster", 8, GameScreen2.vars[8]);
    }

    @Test
    public void b_aBlockOffTheStackTopplesItAndEndsTheGame() throws Exception {
        drop(0, 3);
        // A block that stands 20 to 35 off the top does not hold, and vars[1] becomes 4.
        drop(20, 35);
        assertEquals(4, GameScreen2.vars[1]);
        Phone.waitFor("the results", () -> GameScreen2.currentState == 56);
    }

    @Test
    public void c_theResultsRecordTheScoreThenPlayAgainOrChooseAnotherGame() throws Exception {
        int score = GameScreen2.vars[2];
        // scores[0][0] and scoreNames[0][0] are the first score entry for game index 0.
        assertEquals("recorded under the player's name", score, GameScreen.scores[0][0]);
        assertEquals(Phone.screen.playerNames[0], GameScreen.scoreNames[0][0]);
        assertTrue("gameover", ImageBank.images[(Integer) Phone.field(GameScreen.gameWorld, "resultTextId")] != null);
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.messageActive());
        assertEquals("本次游戏得分" + score + "分。", Phone.field(GameScreen.gameWorld, "message"));
        Phone.press(Phone.FIRE);
        // After the score message, the result menu is clearedMenu. DOWN then FIRE picks its second
        // item, which restarts game 1 with the score at 0.
        assertEquals(StringTable.clearedMenu, Phone.field(GameScreen.gameWorld, "imageNames"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("game 1 anew", () -> GameScreen2.currentState == 50 && GameScreen2.vars[2] == 0);

        drop(0, 3);
        drop(20, 35);
        Phone.waitFor("the results", () -> GameScreen2.currentState == 56);
        Phone.frames(30);
        // The three FIREs open the score message, close it, then pick clearedMenu's first item,
        // which leads to state 7 outside the game.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        assertTrue(!GameScreen.inGame);
    }
}
