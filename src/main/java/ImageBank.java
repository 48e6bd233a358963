/*
 * A shared table of 128 image slots keyed by name. register hands out a slot and counts its
 * holders, release counts them down, and cleanUp frees the name and image of any slot nobody
 * holds. Images are created by loadNow, or one pending slot at a time by a loading screen's
 * loadPending walk. The pending list collects slots registered since the last walk. A walk sets
 * walked, which keeps the list fixed, and the first register after a walk empties it.
 */
import javax.microedition.lcdui.Image;

/**
 * ImageBank 所有画面共用的图片池: 按名字登记, 按id取图, 无人持有的图片在cleanUp时释放
 */
public final class ImageBank {

    public static Image[] images = new Image[128];

    // images registered since the last loading walk and not loaded yet
    public static int pendingCount;

    private static String[] names = new String[images.length];

    private static int[] holders = new int[images.length];

    private static int[] pending = new int[images.length];

    private static boolean walked;

    public static int register(final String name) {
        if (walked) {
            walked = false;
            pendingCount = 0;
        }
        int free = -1;
        // Scanning downward, free ends on the lowest empty slot, so a new name takes the smallest
        // free id. A name already present returns its id with one more holder and adds no pending
        // entry.
        for (int i = names.length - 1; i >= 0; --i) {
            if (name.equals(names[i])) {
                ++holders[i];
                return i;
            }
            if (names[i] == null) {
                free = i;
            }
        }
        names[free] = name;
        holders[free] = 1;
        pending[pendingCount++] = free;
        return free;
    }

    public static void release(final int id) {
        // An id of -1 is ignored, and the count is never taken below zero.
        if (id > -1 && holders[id] > 0) {
            --holders[id];
        }
    }

    public static void cleanUp() {
        for (int i = names.length - 1; i >= 0; --i) {
            if (names[i] != null && holders[i] <= 0) {
                names[i] = null;
                images[i] = null;
                drop(i);
            }
        }
    }

    public final void loadNow(final int id) {
        if (images[id] == null && names[id] != null) {
            try {
                images[id] = Image.createImage("/" + names[id] + ".png");
            } catch (Exception ex) {
                System.out.println(names[id] + ".png not exist!");
            }
        }
        drop(id);
    }

    // one step of a loading screen's walk over 0 .. pendingCount
    public final void loadPending(final int index) {
        walked = true;
        if (index < pendingCount) {
            this.loadNow(pending[index]);
        }
    }

    // a walk keeps its list still; between walks a loaded or freed image is no longer pending
    private static void drop(final int id) {
        if (walked) {
            return;
        }
        for (int i = pendingCount - 1; i >= 0; --i) {
            if (pending[i] == id) {
                // The last entry is moved into the hole, so the list does not keep its order.
                pending[i] = pending[--pendingCount];
            }
        }
    }
}
