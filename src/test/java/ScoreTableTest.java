/*
 * Calls GameScreen's recordScore and unlockLevel directly on the running phone. It checks the
 * tables they change: scores and scoreNames hold each game's best score and the name it was made
 * under, and openLevels with unlockedFlag mark a newly opened game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen.recordScore and unlockLevel, which the results screen calls. */
public class ScoreTableTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aScoreAtOrAboveTheBestReplacesItUnderThePlayersName() {
        // The name in playerNames[0] is the one stored beside a new best score.
        Phone.screen.playerNames[0] = "ABCD";
        Phone.screen.recordScore(3, 500);
        assertEquals(500, GameScreen.scores[3][0]);
        assertEquals("ABCD", GameScreen.scoreNames[3][0]);
        Phone.screen.playerNames[0] = "WXYZ";
        // A score of 499 against 500 is rejected, while an equal 500 replaces the name, so the
        // comparison is at-or-above.
        Phone.screen.recordScore(3, 499);
        assertEquals("a lower score is not kept", "ABCD", GameScreen.scoreNames[3][0]);
        Phone.screen.recordScore(3, 500);
        assertEquals("an equal one is", "WXYZ", GameScreen.scoreNames[3][0]);
        assertEquals(500, GameScreen.scores[3][0]);
    }

    @Test
    public void aScoreReachingTheThresholdOpensTheNextGame() {
        // Resetting both first keeps the test independent of earlier calls.
        Phone.screen.openLevels[2] = 0;
        GameScreen.unlockedFlag = false;
        // unlockScores[1][2] is the threshold at which game 1 opens level 2: one below leaves it
        // closed, and exactly that score opens it.
        Phone.screen.unlockLevel(1, GameData.unlockScores[1][2] - 1);
        assertEquals(0, Phone.screen.openLevels[2]);
        assertTrue(!GameScreen.unlockedFlag);
        Phone.screen.unlockLevel(1, GameData.unlockScores[1][2]);
        assertEquals(1, Phone.screen.openLevels[2]);
        assertTrue(GameScreen.unlockedFlag);
    }
}
