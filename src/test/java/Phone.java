import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Runs the MIDlet suite in MicroEmulator headless and presses keys on its GameScreen, as a player would. */
final class Phone {

    /**
     * These are the negative key codes the game reads; digit keys are pressed by their char code,
     * such as '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set by start, and replaced by each later start.
     */
    static GameScreen screen;

    /** All the console printed since the phone started: MicroEmulator prints exceptions and carries on. */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** What MicroEmulator told the user, such as the URLs the MIDlet asked the phone to open. */
    static final List<String> messages = new ArrayList<String>();

    /** More arguments for MicroEmulator, such as "--rms", "file". */
    static final List<String> arguments = new ArrayList<String>();

    static {
        // The streams are teed so that assertNoException sees what MicroEmulator prints from its
        // own threads.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        Message.addListener((level, title, text, throwable) -> messages.add(text));
    }

    private static PrintStream tee(final PrintStream stream) {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                stream.write(b);
                // Emulator threads write while a test reads, so every access to console holds its
                // lock.
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true);
    }

    static void assertNoException() {
        synchronized (console) {
            // The console is never cleared, so an exception printed earlier in the same JVM fails
            // every later check too.
            String text = console.toString();
            if (text.contains("Exception") || text.contains("error:")) {
                throw new AssertionError("the console shows an exception:\n" + text);
            }
        }
    }

    /** Keys in the menu: moves down to entry index, then fire. */
    static void menu(int index) throws InterruptedException {
        for (int presses = 0; screen.menuIndex != index; ++presses) {
            // More than ten presses means the index is never reached, even with wrapping.
            if (presses > 10) {
                throw new AssertionError("no menu entry " + index);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Starts Main with the JAD properties given ("NAME: value") and waits for the main menu. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("expo", ".jad");
        jad.deleteOnExit();
        // MIDlet-1 names Main as the MIDlet class, and GAMEID "expo" is the id RankTest asks the
        // score server about.
        StringBuilder text = new StringBuilder("MIDlet-1: ExpoGames, /icon1.png, Main\nMIDlet-Name: ExpoGames\nGAMEID: expo\n");
        for (String property : properties) {
            text.append(property).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        List<String> args = new ArrayList<String>(arguments);
        // The 240 by 320 screen is what RankTest's pixel positions assume.
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        args.add("--usesystemclassloader");
        args.add("Main");
        args.add("--propertiesjad");
        args.add(jad.getPath());
        Headless.main(args.toArray(new String[0]));
        long end = System.currentTimeMillis() + 20000;
        while (!(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game never took the display");
            }
            Thread.sleep(20);
        }
        screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Fire is pressed until the menu state -6, however many presses the screens before it
        // take.
        waitState(-5);
        while (GameScreen.currentState != -6) {
            press(FIRE);
        }
        waitMenu();
    }

    /** A private field of the game's, read as a player would read it off the screen. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean messageActive() {
        return (Boolean) field(GameScreen.gameWorld, "messageActive");
    }

    /** Waits for the next frame to be updated: what it shows is what a key pressed now acts on. */
    static void nextFrame() throws InterruptedException {
        frames(1);
        Thread.sleep(10);
    }

    /** From the main menu with no score saved: new game, a name, then game choice's description and the game. */
    static void startGame(int choice) throws InterruptedException {
        menu(0);
        waitState(9);
        // Left soft accepts the name as it stands.
        press(LEFT_SOFT);
        waitState(3);
        frames(6);
        press(FIRE);
        waitState(7);
        while (GameScreen.selectedTab != choice) {
            press(RIGHT);
        }
        press(FIRE);
        waitState(10);
        press(FIRE);
        waitFor("game " + (choice + 1), () -> GameScreen2.currentState == 50 + choice);
    }

    /** Waits for the game's loop to stop and the phone to close the MIDlet. */
    static void waitQuit() throws InterruptedException {
        // The loop must have stopped and the current MIDlet must no longer be a Main.
        waitFor("the MIDlet to close", () -> !screen.running && !(MIDletBridge.getCurrentMIDlet() instanceof Main));
    }

    /** Presses and lets go of a key, a frame apart. */
    static void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        // The key stays down for two frames, so at least one whole update sees it held.
        frames(2);
        screen.keyReleased(key);
        // One frame after release keeps the next press from running into this one.
        frames(1);
    }

    static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; ++i) {
            // Each frame is waited for until frameTick changes, for at most 5 s. On timeout it
            // carries on without failing, so a stopped loop does not hang the test.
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
        // Twenty frames let the entries finish sliding in.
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
