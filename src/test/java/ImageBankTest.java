/*
 * Exercises ImageBank's holder counting and pending list against images in the package. Every slot
 * the tests register is released again before cleanUp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageBankTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void cleanUpFreesOnlyImagesThatNobodyHolds() {
        // The same name registered twice gives one id with two holders, so one release keeps the
        // image through cleanUp.
        int id = ImageBank.register("title1");
        assertEquals(id, ImageBank.register("title1"));
        GameScreen.images.loadNow(id);
        ImageBank.release(id);
        ImageBank.cleanUp();
        assertNotNull("one holder is left", ImageBank.images[id]);
        assertNotNull("the soft-key icon is held for good", ImageBank.images[GameScreen.softKeyImageId]);
        assertNotNull(ImageBank.images[GameScreen.uiImageId]);
        ImageBank.release(id);
        ImageBank.cleanUp();
        assertNull(ImageBank.images[id]);
        // Logo1 has no .png in the package, so loadNow leaves its slot empty, but the registration
        // still has to be released.
        int missing = ImageBank.register("Logo1");
        GameScreen.images.loadNow(missing);
        assertNull("a name with no file leaves its slot empty", ImageBank.images[missing]);
        ImageBank.release(missing);
        ImageBank.cleanUp();
    }

    @Test
    public void aLoadingWalkLoadsEveryPendingImageWhilePendingCountHoldsStill() {
        int[] ids = { ImageBank.register("title1"), ImageBank.register("title2"), ImageBank.register("a") };
        int count = ImageBank.pendingCount;
        assertEquals(3, count);
        // The steps go one past the last index, which loadPending ignores. Because the walk has
        // set walked, loading does not shrink the list.
        for (int step = 0; step <= count; ++step) {
            GameScreen.images.loadPending(step);
            assertEquals(count, ImageBank.pendingCount);
        }
        for (int id : ids) {
            assertNotNull(ImageBank.images[id]);
            ImageBank.release(id);
        }
        // The first register after a walk resets pendingCount to 0. title1 is still named, so it
        // is found again and adds no pending entry.
        ImageBank.release(ImageBank.register("title1"));
        assertEquals("the next registration starts a new list", 0, ImageBank.pendingCount);
        ImageBank.cleanUp();
    }
}
