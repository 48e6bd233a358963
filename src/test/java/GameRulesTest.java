/*
 * Unit checks on what the games build on: AnimationLoader lookups and frame timing, Sprite frame
 * boxes with GraphicsUtil.collides, and GameScreen2's static buildProblem, formatEquation and
 * shuffle. The GameScreen2 methods are reached through reflection by call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/** The rules the five games rest on: animations, collisions, the sums and the card shuffle. */
public class GameRulesTest {

    /**
     * The method is found by its exact parameter types and invoked with a null target, so only
     * static methods work. setAccessible lets call reach methods that are not public.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameScreen2.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void anAnjHoldsItsActionsAndTheirFrameTimes() {
        AnimationLoader loader = new AnimationLoader();
        // The first argument equals the number of resource types passed, 2 here. Each type's index
        // is then found with indexOfResourceType.
        loader.load(2, new short[] { 27, 15 });
        int npc = loader.indexOfResourceType((short) 27);
        int lee = loader.indexOfResourceType((short) 15);
        int walk = loader.indexOfActionId(npc, 2);
        assertEquals(2, walk);
        assertEquals("an unknown action falls back to the first", 0, loader.indexOfActionId(npc, 99));
        assertEquals(3, loader.getActionFrameCount(npc, walk));
        int[] frames = new int[8];
        for (int time = 0; time < frames.length; ++time) {
            // Sampling ticks 0 to 7 of the three-frame walk gives 0,0,0,1,1,1,2,2, so each frame
            // lasts three ticks.
            frames[time] = loader.getFrameAtTime(npc, walk, time);
        }
        assertArrayEquals(new int[] { 0, 0, 0, 1, 1, 1, 2, 2 }, frames);
        // Action 17 of type 15 moves from frame 1 to frame 2 between ticks 11 and 12.
        assertEquals("the jump lasts twelve ticks", 1, loader.getFrameAtTime(lee, loader.indexOfActionId(lee, 17), 11));
        assertEquals(2, loader.getFrameAtTime(lee, loader.indexOfActionId(lee, 17), 12));
    }

    @Test
    public void anAnjMissingFromThePackageIsLeftOutAndTheRestLoad() {
        AnimationLoader loader = new AnimationLoader();
        // Type 14 has no file, so slot 0 of the animations array stays null, while type 27 in slot
        // 1 still loads and resolves action 2.
        loader.load(2, new short[] { 14, 27 });
        assertEquals("yazi_fei.anj is not in the package", null, ((Object[]) Phone.field(loader, "animations"))[0]);
        assertEquals(2, loader.indexOfActionId(loader.indexOfResourceType((short) 27), 2));
    }

    @Test
    public void spritesCollideByTheirPartFiftyBoxes() {
        AnimationLoader loader = new AnimationLoader();
        loader.load(1, new short[] { 10 });
        Sprite block = new Sprite((short) 10);
        block.attach(loader);
        block.posX = 100;
        block.posY = 200;
        // Boxes are {x, y, width, height}. A 40 by 20 frame with its bottom centre at (100, 200)
        // gives x = 100 - 20 = 80 and y = 200 - 20 = 180.
        assertArrayEquals("40 x 20, its bottom centre at the position", new int[] { 80, 180, 40, 20 }, block.getFrameBounds(50));
        assertEquals(null, block.getFrameBounds(51));
        // Spans 0..40 and 39..79 share one column and one row, so they collide (1). Boxes starting
        // at x 40 or y 20 only touch, giving 0, and a null box gives 0.
        assertEquals(1, GraphicsUtil.collides(new int[] { 0, 0, 40, 20 }, new int[] { 39, 19, 40, 20 }));
        assertEquals("touching is no collision", 0, GraphicsUtil.collides(new int[] { 0, 0, 40, 20 }, new int[] { 40, 0, 40, 20 }));
        assertEquals(0, GraphicsUtil.collides(new int[] { 0, 0, 40, 20 }, new int[] { 0, 20, 40, 20 }));
        assertEquals(0, GraphicsUtil.collides(null, new int[] { 0, 0, 1, 1 }));
    }

    @Test
    public void theSumsOfEachOperationHaveTheirDigitsAndWholeAnswers() throws Exception {
        GameScreen.random = new Random(6);
        Class<?>[] types = { byte.class, byte[].class };
        for (byte[] counts : GameData.digitCounts) {
            for (byte operation = 0; operation < 4; ++operation) {
                for (int round = 0; round < 20; ++round) {
                    // A sum comes back as {first, second, operation, answer}. counts holds two
                    // digit lengths per operation: index 2*operation for the first operand and
                    // 2*operation+1 for the second.
                    int[] sum = (int[]) call("buildProblem", types, operation, counts);
                    assertEquals(operation, sum[2]);
                    assertEquals(counts[2 * operation], String.valueOf(sum[0]).length());
                    assertEquals(counts[2 * operation + 1], String.valueOf(sum[1]).length());
                    int answer = operation == 0 ? sum[0] + sum[1] : operation == 1 ? sum[0] - sum[1] : operation == 2 ? sum[0] * sum[1] : sum[0] / sum[1];
                    assertEquals(answer, sum[3]);
                    assertTrue("no negative answers", sum[3] >= 0);
                    assertTrue("division comes out whole", operation != 3 || sum[0] % sum[1] == 0);
                }
            }
        }
        // The two operands go around the operation's symbol and end with =?, leaving the answer
        // out. Operation 0 prints +, and operation 3 prints ÷.
        assertEquals("12+7=?", call("formatEquation", new Class<?>[] { int[].class }, (Object) new int[] { 12, 7, 0, 19 }));
        assertEquals("12÷4=?", call("formatEquation", new Class<?>[] { int[].class }, (Object) new int[] { 12, 4, 3, 3 }));
    }

    @Test
    public void theShuffleFillsTheRowWithNoRepeats() throws Exception {
        GameScreen.random = new Random(7);
        for (int count = 1; count <= 9; ++count) {
            // -1 marks an empty slot. The first count slots must come back filled with distinct
            // values from 0 to 11.
            int[] cards = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
            call("shuffle", new Class<?>[] { int[].class, int.class }, cards, count);
            Set<Integer> seen = new HashSet<Integer>();
            for (int i = 0; i < count; ++i) {
                assertTrue(cards[i] >= 0 && cards[i] < 12);
                assertTrue("no repeats", seen.add(cards[i]));
            }
        }
        // A slot that already holds a card keeps it, and the newly filled slots avoid its value
        // and each other.
        int[] kept = { 5, -1, -1 };
        call("shuffle", new Class<?>[] { int[].class, int.class }, kept, 3);
        assertEquals("a card already there stays", 5, kept[0]);
        assertTrue(kept[1] != 5 && kept[2] != 5 && kept[1] != kept[2]);
    }
}
