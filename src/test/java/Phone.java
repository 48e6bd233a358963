import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet suite in MicroEmulator headless and presses keys on its GameScreen, as a player would. */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen screen;

    /** Starts Main with the JAD properties given ("NAME: value") and waits for the main menu. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("expo", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder("MIDlet-1: ExpoGames, /icon1.png, Main\nMIDlet-Name: ExpoGames\nGAMEID: expo\n");
        for (String property : properties) {
            text.append(property).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--usesystemclassloader", "Main", "--propertiesjad", jad.getPath() });
        long end = System.currentTimeMillis() + 20000;
        while (!(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game never took the display");
            }
            Thread.sleep(20);
        }
        screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitState(-5);
        while (GameScreen.currentState != -6) {
            press(FIRE);
        }
        waitMenu();
    }

    /** Presses and lets go of a key, a frame apart. */
    static void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        frames(2);
        screen.keyReleased(key);
        frames(1);
    }

    static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; ++i) {
            int tick = GameScreen.frameTick;
            long end = System.currentTimeMillis() + 5000;
            while (GameScreen.frameTick == tick && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
    }

    static void waitState(int state) throws InterruptedException {
        waitFor("state " + state, () -> GameScreen.currentState == state);
    }

    /** Waits for the main menu's entries to finish sliding in, when keys start to count. */
    static void waitMenu() throws InterruptedException {
        waitState(-6);
        frames(20);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.currentState + ")");
                }
                Thread.sleep(5);
            }
        } catch (InterruptedException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
