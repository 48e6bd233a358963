/*
 * Checks that up makes the duck rise and letting go makes it sink. From seed 3, it then steers
 * toward the nearest fish ahead until vars[2] turns non-zero, requiring state 52 throughout, and
 * ends at the results with vars[3] at zero.
 */
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Game 3: up or fire makes the duck swim up, letting go lets it sink; it catches fish until the time is up. */
public class DuckTest {

    @After
    public void noException() {
        Phone.assertNoException();
    }

    @Test
    public void theDuckSwimsCatchesFishAndTheTimeRunsOut() throws Exception {
        Phone.start();
        GameScreen.random = new Random(3);
        Phone.startGame(2);
        Sprite duck = GameScreen2.sprites[0];
        int[] vars = GameScreen2.vars;
        int start = duck.posY;
        Phone.screen.keyPressed(Phone.UP);
        Phone.frames(15);
        assertTrue("up swims up", duck.posY < start);
        Phone.screen.keyReleased(Phone.UP);
        int top = duck.posY;
        Phone.frames(15);
        assertTrue("letting go sinks", duck.posY > top);

        boolean up = false;
        while (vars[2] == 0) {
            Sprite fish = null;
            for (Sprite sprite : GameScreen2.sprites) {
                // A target is a sprite whose actionState is above 1, whose spriteId is 3 to 5, and
                // which lies right of the duck. The one with the smallest posX is chosen.
                if (sprite.actionState > 1 && sprite.spriteId >= 3 && sprite.spriteId <= 5 && sprite.posX > duck.posX
                    && (fish == null || sprite.posX < fish.posX)) {
                    fish = sprite;
                }
            }
            // A smaller posY is higher, as the first check showed, so FIRE is held only while the
            // target is above the duck. With no target, the duck sinks.
            boolean want = fish != null && fish.posY < duck.posY;
            if (want != up) {
                if (want) {
                    Phone.screen.keyPressed(Phone.FIRE);
                } else {
                    Phone.screen.keyReleased(Phone.FIRE);
                }
                up = want;
            }
            Phone.nextFrame();
            assertTrue("the time lasts for a catch", GameScreen2.currentState == 52);
        }
        Phone.screen.keyReleased(Phone.FIRE);
        Phone.waitFor("the time to run out", () -> GameScreen2.currentState == 56);
        assertTrue(vars[3] == 0);
    }
}
