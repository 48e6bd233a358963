/*
 * Drives a MIDP game's full-screen canvas as a state machine keyed by small integer codes. run()
 * makes one pass per frame through key handling, the exit hook of the old state, the entry hook of
 * the new one, the per-state update and a synchronous repaint, then throttles to at least 62 ms
 * unless bulk loading is under way. keyPressed and keyReleased only record game actions, and
 * handleKeyInput hands them once to the current state's handler before clearing them. Screens
 * share static layout scratch values, one TextWrapper dialog, ImageBank ids and the sound state;
 * each state's init method sets these up and its paint and key methods read them. Settings, names,
 * scores and unlocks persist through RecordStorage in two blocks, score upload goes through
 * ScoreClient, and gameplay itself is delegated to GameScreen2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas supplies the paint, key and visibility callbacks, which only record input or request
 * states; run() is the loop that acts on what they record.
 */
public final class GameScreen extends Canvas implements Runnable {
    private Main app;
    /**
     * True from the moment a phone number is sent with startMobileUpdate until updatePhoneEntry
     * sees that upload report status 1.
     */
    private boolean phoneSending;
    /**
     * True while the score screen collects a phone number instead of offering the score upload;
     * key 20 turns it on, and deleting the last digit turns it off.
     */
    public boolean phoneInput;
    /**
     * Number of digits typed. The blinking underline sits under digit phoneCursor - 1, and the
     * number is sent only when this reaches 11.
     */
    public int phoneCursor;
    /**
     * Left x of the 11-digit phone number, centred using the glyph width of bitmap font 0.
     */
    public int phoneX;
    /**
     * Centre x of each of the three ranking columns, computed in initScoreSubmit from the widest
     * header.
     */
    private int[] columnX = new int[3];
    private ScoreClient network;
    /**
     * Ranking reply from ScoreClient.parseRanking, read as groups of three strings per row;
     * paintPhoneEntry draws the second and third string of each of the first three groups.
     */
    private String[] rankRows;
    /**
     * Player's own rank text as reported by ScoreClient, drawn under the ranking table.
     */
    private String myRank;
    /**
     * True once a score upload or a phone upload has reported success; it switches paintPhoneEntry
     * from the prompt view to the result view.
     */
    private boolean rankLoaded;
    public static Random random;
    /**
     * Keeps the frame loop alive; once false, run() leaves its inner loop and destroys the midlet.
     */
    public boolean running;
    /**
     * Written by hideNotify and showNotify on the platform's event thread and read by the loop
     * thread, hence volatile; while true the loop body, including its frame delay, is skipped.
     */
    public volatile boolean paused;
    /**
     * Frame counter that applyStateChange resets to 0 on every state change and that wraps to 0
     * after 2520. Blink and bob effects test it with small moduli, and 2520 is divisible by every
     * number from 1 to 10, so those cycles stay even across the wrap.
     */
    public static int frameTick;
    /**
     * Per-screen timer: init methods reset it and update methods advance it, and several screens
     * use it as an open or close animation step.
     */
    public static int frameCounter;
    /**
     * Page of the dialog shown on paged screens; the key handlers keep it between 0 and
     * getPageCount() - 1.
     */
    public int pageIndex;
    /**
     * Requested state. Handlers only write it, and the frame loop applies it on its next pass
     * through leaveState and applyStateChange, so a change never takes effect in the middle of a
     * frame.
     */
    public static int nextState;
    /**
     * State being shown; paint, handleKeyInput and updateState switch on it. It starts at -1,
     * which matches none of their cases.
     */
    public static int currentState;
    /**
     * State left by the last transition; handlePauseKey returns to it, so entering pause (-10)
     * records the screen to resume.
     */
    public int previousState;
    /**
     * Shared image loader: images registered with ImageBank are loaded through it, either at once
     * with loadNow or one per frame during loading.
     */
    public static ImageBank images;
    /**
     * Game logic and drawing for state -7; created at the end of loading and shut down when a game
     * is abandoned or the program quits.
     */
    public static GameScreen2 gameWorld;
    /**
     * One text panel reused by nearly every screen. Each init method sets its size, colour and
     * text, so a screen's paint shows whatever the most recent init put there.
     */
    public static TextWrapper dialog;
    public static TextWrapper smallDialog;
    public static SoundPlayer soundPlayer;
    public static RecordStorage recordStore;
    /**
     * True while a game is running, including while its menu, sound settings, intro, rank view or
     * pause is shown over it; many screens branch on it to draw the game behind them.
     */
    public static boolean inGame;
    /**
     * Shared layout scratch: each screen's init gives slideOffset, scrollY, dialogHalfWidth,
     * exitY, exitHeight, buttonGap and dialogTop its own meaning (slide counter, margin, row gap
     * or panel position), so a paint method relies on its own init having run last.
     */
    public static int slideOffset;
    public static int scrollY;
    public static int dialogHalfWidth;
    public static int exitY;
    public static int exitHeight;
    public static int buttonGap;
    public static int dialogTop;
    /**
     * Per visible menu row, the x handed to drawMenuItem, which is twice the row's centre; 240
     * centres a row, and updateMenu slides each row from off-screen to 240.
     */
    private static int[] itemOffsetX;
    /**
     * True for rows that slide in from the left (even rows), false for rows that slide in from the
     * right.
     */
    private static boolean[] itemDirection;
    /**
     * Set when the last menu row reaches its place; handleMenuKey ignores keys until then.
     */
    private static boolean menuAnimDone;
    private static int animIndex;
    /**
     * Rows already released into the slide; updateMenu releases one more per frame.
     */
    private static boolean[] itemActive;
    /**
     * Highlighted game on the game select grid, 0 to 4.
     */
    public static int selectedTab;
    /**
     * Time the current frame began, used by run() to pad the frame.
     */
    private static long frameStartMs;
    /**
     * Small proportional system font used for all system-text drawing.
     */
    public static Font font;
    /**
     * Vertical offset that centres system-font text inside a lineHeight row.
     */
    public static int textBaseline;
    public static int fontHeight;
    /**
     * Row height for system text, at least 20 pixels; most layouts are built from multiples of it.
     */
    public static byte lineHeight;
    /**
     * Read position in keyQueue while handleKeyInput drains it.
     */
    private int inputIndex;
    /**
     * keyReleased stores at most five releases per frame; further releases are dropped until
     * handleKeyInput clears the count.
     */
    private int keyQueueCount;
    private int[] keyQueue;
    /**
     * Latest pressed game action; a second press in the same frame overwrites the first, and -1
     * means none.
     */
    private int pendingKey;
    /**
     * True during the loading state; run() then skips its frame delay so loading steps follow each
     * other without waiting.
     */
    public boolean fastLoading;
    /**
     * Image count queued by the animation loader at loading step 0; the loading bar divides by
     * loadTotal + 3.
     */
    public int loadTotal;
    /**
     * Loading progress: 0 before the animation load starts, then one step per frame.
     */
    public int loadStep;
    /**
     * Whether music is wanted; every sound helper returns at once when it is false.
     */
    public static boolean soundOn;
    /**
     * Highlighted row index into menuItems, not an item code.
     */
    public byte menuIndex;
    /**
     * Direction of the bob on the sound prompt: false counts scrollY down, true counts it up.
     */
    public static boolean dialogBlink;
    /**
     * Per menu row, the row of the label sheet that holds that item's label.
     */
    private byte[] menuItemFrames;
    /**
     * Item codes of the rows currently in the menu, as chosen by buildMenuList.
     */
    private byte[] menuItems;
    /**
     * 0 for the main menu and 1 for the in-game menu; selects the column of the GameData label and
     * frame tables.
     */
    private byte menuStyle;
    /**
     * Frames left to draw each arrow highlighted; key handlers set an entry to 3 and update
     * methods count it down.
     */
    private byte[] arrowTimers;
    /**
     * Game chosen on the select screen; indexes game names and descriptions and is the rank tab
     * opened during a game.
     */
    public static byte savedChoice;
    /**
     * Play mode 0 or 1; picks the name-entry text, the mode description and which unlock array the
     * select screen shows.
     */
    public static byte mode;
    /**
     * Board data cache that initMenu empties on every menu entry that is not a return from pause.
     */
    public int[][][] boardCache = new int[10][][];
    /**
     * ImageBank id of the current full-screen picture (logo, splash or title background); -1 when
     * none is held.
     */
    public int imageId;
    /**
     * Second title image, the one that drops in over the background.
     */
    private int titleImageId;
    /**
     * Blinking prompt image shown once the title animation settles.
     */
    public static int pressImageId;
    /**
     * ImageBank ids of the three bitmap font strips used by drawText, indexed by fontIndex.
     */
    public static int[] fontImages;
    /**
     * Strip holding every arrow frame; drawNavArrow clips one frame out of it.
     */
    public static int arrowImageId;
    public static int uiImageId;
    /**
     * Strip of 19-pixel-wide soft-key icons; drawSoftKeyLabel selects one by clipping.
     */
    public static int softKeyImageId;
    /**
     * ImageBank ids: the GameData menu names and aliases first, then seven named extras. Code uses
     * 0 to 4 as locked game icons, 5 to 9 as open icons and 10 to 16 as the extras, which lines up
     * only when the two name lists hold ten entries together.
     */
    public static int[] menuImages;
    public static int levelUpImageId;
    public static int numberImageId;
    public static int digitImageId;
    /**
     * Label sheet used by drawMenuItem; rows are items and columns are the normal and selected
     * look.
     */
    private static int menuLabelsId;
    private static int menuFrameId;
    private static int menuSelectedFrameId;
    public static int talkFrameId;
    /**
     * ImageBank ids of the loading-screen images; drawLoadBar uses entries 0 and 1.
     */
    public static int[] loadImages;
    /**
     * Scrolling menu background; -1 means not registered, and releaseMenuImages restores -1.
     */
    private static int bgImageId = -1;
    /**
     * Music volume step 0 to 10, passed to SoundPlayer.setVolume and shown as soundLevel * 10;
     * persisted in save block 1.
     */
    public static byte soundLevel;
    /**
     * 1 while music is playing, 2 once it is stopped or freshly loaded and not yet started; 0 only
     * before the first command.
     */
    public static byte soundState;
    /**
     * 0 when the sound settings screen shows "on", 1 for "off"; indexes StringTable.onOffLabels.
     */
    private static byte soundSelect;
    /**
     * Highlighted row of the sound settings screen: 0 on/off, 1 volume.
     */
    private static byte soundRow;
    /**
     * Track to reload after a pause or when the canvas is hidden; -1 means none.
     */
    public static byte pendingSound;
    /**
     * Index into soundSlots of the player that selectSoundSlot last resumed.
     */
    private static byte activeSoundSlot;
    public static SoundPlayer[] soundSlots;
    public static byte[] soundSlotState;
    /**
     * Animation step reused by many screens: a slide speed on the menu, and an open (0 to 5) and
     * close (6 to 10) counter on panels.
     */
    public int animStep;
    /**
     * Second animation value reused per screen: title drop phase, menu step divisor, or the style
     * argument passed to drawScaledImage.
     */
    public int animPhase;
    /**
     * Open state of six levels in mode 0; entry n + 1 is opened by unlockLevel(n), and the array
     * is saved in block 2.
     */
    public byte[] openLevels;
    /**
     * Unlock state of five entries for mode 1, saved in block 2 after openLevels.
     */
    public byte[] unlockedFlags;
    /**
     * Refers to openLevels or unlockedFlags itself, chosen by mode in initGameSelect, so reading
     * it sees later unlocks.
     */
    private byte[] levelFlags;
    /**
     * Character indexes into StringTable.nameChars, one per name slot; initNameEntry replaces this
     * with four slots.
     */
    private int[] nameDigits = new int[3];
    /**
     * Name slot being edited, 0 to nameDigits.length - 1.
     */
    private byte digitCursor;
    /**
     * Two player names; name entry appends the chosen characters to the entry for currentPlayer,
     * and recordScore stores that entry beside a score.
     */
    public String[] playerNames;
    public static int currentPlayer;
    /**
     * Set by unlockLevel when a level opens for the first time; nothing shown here clears it.
     */
    public static boolean unlockedFlag;
    /**
     * Table entries kept per game; both score arrays below are sized from it, so it must be set
     * before the class initialises them.
     */
    public static int saveSlots = 1;
    /**
     * scores[game][slot], highest first within each game as kept by recordScore; saved in block 2
     * with scoreNames.
     */
    public static int[][] scores = new int[5][saveSlots];
    public static String[][] scoreNames = new String[5][saveSlots];
    /**
     * Sub-screen of the current screen, for example the reset question on the menu or the ranking
     * list on the rank screen.
     */
    private int subState;
    /**
     * Game whose ranking is highlighted or shown on the rank screen.
     */
    private int rankTab;
    /**
     * Sprites built at the end of loading; sprites[0] is drawn on the game info and mode info
     * screens.
     */
    public static Sprite[] sprites;
    private AnimationLoader spriteLoader;
    private int spriteCount;
    /**
     * Animation ids to build sprites from; spriteCount matches its length.
     */
    private short[] spriteIds;
    /**
     * Full-screen ARGB pixels drawn by drawPixelBuffer; drawBand shows only a clipped slice.
     */
    private int[] pixels;
    private int bufWidth;
    private int bufHeight;
    /**
     * How many menu rows fit between scrollY and the soft-key row.
     */
    private static int visibleRows;
    /**
     * Index of the first menu row on screen; the menu scrolls by changing it.
     */
    public int firstVisible;
    /**
     * Picture shown on the closing screen (-9).
     */
    public Image closingImage;
    /**
     * Score offered for upload, taken from the top table entry of the chosen game.
     */
    public int score;
    /**
     * Digits typed so far, at most 11, built by appending to the string.
     */
    public String phoneNumber;
    /**
     * Counts paint calls after a result arrives on the score screen, stopping at 5; until 5 a
     * success banner shows instead of the table.
     */
    public int rankTimer;

    /**
     * Sets up fonts, shared helpers, default progress and the translucent band, then leaves
     * currentState at -1 with nextState -4, so the first frame enters the loading screen through
     * applyStateChange.
     */
    public GameScreen(Main app, Display display) {
        this.app = app;
        this.setFullScreenMode(true);
        this.network = new ScoreClient(app);
        currentState = -1;
        nextState = -4;
        this.previousState = currentState;
        this.keyQueueCount = 0;
        this.keyQueue = new int[5];
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // Rows are at least 20 pixels tall. With a 16-pixel font lineHeight is 20, and the next
        // line gives textBaseline (20 - 16) >> 1 = 2, the offset that centres text in a row.
        lineHeight = (byte) Math.max(20, fontHeight + 2);
        textBaseline = (lineHeight - font.getHeight() >> 1) - 0;
        font.stringWidth("8");
        images = new ImageBank();
        this.spriteLoader = new AnimationLoader();
        soundPlayer = new SoundPlayer();
        soundState = 0;
        // Loads track 0 into the player without starting it; setSound(1) on the first screen that
        // asks for music starts it looping.
        soundPlayer.loadTrack(0);
        soundState = 0;
        inGame = false;
        (dialog = new TextWrapper()).setSubstitution(0, "A");
        dialog.setSubstitution(1, "B");
        dialog.setFont(font);
        (smallDialog = new TextWrapper()).setSubstitution(0, "A");
        smallDialog.setFont(font);
        this.playerNames = new String[2];
        // Names start empty rather than null, since saveData writes them with writeUTF.
        for (int idx = 0; idx < this.playerNames.length; ++idx) {
            this.playerNames[idx] = "";
        }
        // Blank score table, so saveData can write every cell with writeUTF and writeInt even
        // before block 2 was ever read.
        for (int idx = 0; idx < 5; ++idx) {
            for (int slot = 0; slot < saveSlots; ++slot) {
                GameScreen.scoreNames[idx][slot] = "";
                GameScreen.scores[idx][slot] = 0;
            }
        }
        // Every level starts open and every flag set; loadData(2) overwrites both arrays when a
        // stored record can be read.
        this.openLevels = new byte[6];
        for (int idx = 0; idx < this.openLevels.length; ++idx) {
            this.openLevels[idx] = 1;
        }
        this.unlockedFlags = new byte[5];
        for (int idx = 0; idx < this.unlockedFlags.length; ++idx) {
            this.unlockedFlags[idx] = 1;
        }
        GameScreen.random = new Random();
        GameScreen.recordStore = new RecordStorage("family");
        this.fastLoading = false;
        // Fills a 240x320 buffer with one ARGB value; drawBand later shows only a clipped strip of
        // it.
        this.initPixelBuffer(-1442512869, 240, 320);
        softKeyImageId = ImageBank.register("icon1");
        // Loaded immediately, because drawSoftKeyLabel reads this id directly on the screens that
        // show soft keys.
        images.loadNow(softKeyImageId);
        // Sets running so run() enters its frame loop.
        this.resume();
    }

    /**
     * Shuts down and drops the game world only when no game is active; while inGame is true the
     * world is kept.
     */
    private static void releaseGame() {
        if (!inGame && gameWorld != null) {
            gameWorld.shutdown();
            gameWorld = null;
        }
    }

    private void resume() {
        this.running = true;
        this.paused = false;
    }

    private void stopRunning() {
        this.running = false;
    }

    /**
     * When the canvas is hidden, every state except score submission (12) pauses and queues the
     * pause screen. Music that was playing is stopped and marked 2; otherwise the pending track,
     * if any, is reloaded.
     */
    public final void hideNotify() {
        if (currentState != 12) {
            this.paused = true;
            if (GameScreen.soundOn && GameScreen.soundState == 1) {
                GameScreen.soundPlayer.stop();
                GameScreen.soundState = 2;
            } else {
                // With trackIndex -1, any track index compares as different in playSound, so the
                // next request reloads.
                GameScreen.soundPlayer.trackIndex = -1;
                if (GameScreen.pendingSound > -1) {
                    GameScreen.soundPlayer.loadTrack(GameScreen.pendingSound);
                    GameScreen.soundState = 2;
                }
            }
            // applyStateChange has no entry hook for -10, so the interrupted screen keeps its
            // layout and is restored through previousState.
            GameScreen.nextState = -10;
        }
    }

    /**
     * Unpauses but leaves nextState at -10, so the pause screen stays until its confirm key.
     */
    public final void showNotify() {
        if (currentState != 12) {
            this.paused = false;
        }
    }

    public final void keyPressed(int key) {
        // Converts the raw key code to a game action; a later press in the same frame replaces
        // this one.
        this.pendingKey = KeyMapper.toGameAction(key);
    }

    public final void keyReleased(int key) {
        // Releases beyond five in one frame are dropped.
        if (this.keyQueueCount < 5) {
            this.keyQueue[this.keyQueueCount++] = KeyMapper.toGameAction(key);
        }
    }

    /**
     * Dispatches to the current state's painter; a state code without a case draws only the black
     * margins.
     */
    public final void paint(Graphics graphics) {
        // black out everything outside the 240x320 play field
        graphics.setColor(0);
        // The margins matter only on displays larger than 240x320; on a 240x320 display both
        // rectangles have zero size and draw nothing.
        graphics.fillRect(240, 0, this.getWidth() - 240, this.getHeight());
        graphics.fillRect(0, 320, this.getWidth(), this.getHeight() - 320);
        switch (currentState) {
            case -12: {
                this.paintSplash(graphics);
                break;
            }
            case -2: {
                this.paintLogo(graphics);
                break;
            }
            case -5: {
                this.paintTitle(graphics);
                break;
            }
            case -4: {
                this.paintLoadingBar(graphics);
                break;
            }
            case -6: {
                this.paintMenu(graphics);
                break;
            }
            case -9: {
                this.paintClosingImage(graphics);
                break;
            }
            case -7: {
                paintGame(graphics);
                break;
            }
            case -10: {
                paintPause(graphics);
                break;
            }
            case -8: {
                this.paintExitConfirm(graphics);
                break;
            }
            case 11: {
                this.paintRank(graphics);
                break;
            }
            case 2: {
                this.paintSoundSettings(graphics);
                break;
            }
            case 9: {
                this.paintNameEntry(graphics);
                break;
            }
            case 1: {
                this.paintIntro(graphics);
                break;
            }
            case 10: {
                this.paintGameInfo(graphics);
                break;
            }
            case 3: {
                this.paintModeInfo(graphics);
                break;
            }
            case 7: {
                this.paintGameSelect(graphics);
                break;
            }
            case 4: {
                this.paintCredits(graphics);
                break;
            }
            case -3: {
                paintSoundPrompt(graphics);
                break;
            }
            case 12: {
                this.paintPhoneEntry(graphics);
                break;
            }
            case 14: {
                paintQuitPrompt(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Entry hook: runs the init method for nextState, then records the old state in previousState
     * and makes nextState current. Because currentState is updated only after the switch, an init
     * method that checks currentState == -10 sees the pause state and skips resetting its screen
     * on return from pause.
     */
    private void applyStateChange() {
        // This call comes before the unchanged-state return, so it runs on every frame spent in
        // the game state, not only on entry.
        if (GameScreen.nextState == -7 && GameScreen.inGame) {
            GameScreen.gameWorld.enterPendingState();
        }
        if (GameScreen.nextState == currentState) {
            return;
        }
        // Timers driven by frameTick restart from 0 on each new screen.
        GameScreen.frameTick = 0;
        switch (GameScreen.nextState) {
            case -2: {
                this.resetTimers();
                break;
            }
            case -12: {
                this.loadLogoScreen();
                break;
            }
            case -5: {
                initTitle();
                break;
            }
            case -4: {
                this.loadGameImages();
                break;
            }
            case -6: {
                this.initMenu();
                break;
            }
            case -9: {
                this.loadClosingImage();
                break;
            }
            case -7: {
                this.beginGame();
                break;
            }
            case -8: {
                this.initExitConfirm();
                break;
            }
            case 11: {
                this.initRank();
                break;
            }
            case 2: {
                this.initSoundSettings();
                break;
            }
            case 9: {
                this.initNameEntry();
                break;
            }
            case 1: {
                this.initIntro();
                break;
            }
            case 10: {
                this.initGameInfo();
                break;
            }
            case 3: {
                this.initModeInfo();
                break;
            }
            case 7: {
                this.initGameSelect();
                break;
            }
            case 4: {
                this.initCredits();
                break;
            }
            case -3: {
                initSoundPrompt();
                break;
            }
            case 12: {
                this.initScoreSubmit();
                break;
            }
            case 14: {
                initQuitPrompt();
                break;
            }
        }
        // previousState becomes the state being left, which is what handlePauseKey restores.
        this.previousState = currentState;
        currentState = GameScreen.nextState;
    }

    /**
     * Passes the frame's pressed key, and in the game also the queued releases, to the current
     * state's handler; releases are discarded in every other state.
     */
    private void handleKeyInput() {
        this.inputIndex = 0;
        switch (currentState) {
            case -2: {
                if (this.pendingKey > -1) {
                    break;
                }
                break;
            }
            case -10: {
                if (this.pendingKey > -1) {
                    this.handlePauseKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -7: {
                if (this.pendingKey > -1) {
                    sendGameKey(this.pendingKey);
                }
                // Releases are forwarded in the order they arrived, after the press.
                while (this.inputIndex < this.keyQueueCount) {
                    releaseGameKey(this.keyQueue[this.inputIndex++]);
                }
                break;
            }
            case -9: {
                // handleQuitKey is called even when no key was pressed; -1 matches none of its
                // cases.
                this.handleQuitKey(this.pendingKey);
                break;
            }
            case 2: {
                if (this.pendingKey > -1) {
                    this.handleSoundKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -3: {
                if (this.pendingKey > -1) {
                    handleSoundPrompt(this.pendingKey);
                    break;
                }
                break;
            }
            case 14: {
                if (this.pendingKey > -1) {
                    this.handleWebKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 10: {
                if (this.pendingKey > -1) {
                    this.handleGameInfoKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 7: {
                if (this.pendingKey > -1) {
                    this.handleGameSelectKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 12: {
                if (this.pendingKey > -1) {
                    this.handlePhoneKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -8: {
                if (this.pendingKey > -1) {
                    this.handleExitKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 11: {
                if (this.pendingKey > -1) {
                    this.handleRankKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 9: {
                if (this.pendingKey > -1) {
                    this.handleNameKey(this.pendingKey);
                    break;
                }
                break;
            }
            case -5: {
                if (this.pendingKey > -1) {
                    this.advanceTitle();
                    break;
                }
                break;
            }
            case -6: {
                if (this.pendingKey > -1) {
                    this.handleMenuKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 3: {
                if (this.pendingKey > -1) {
                    this.handleModeInfoKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 4: {
                if (this.pendingKey > -1) {
                    this.handleCreditsKey(this.pendingKey);
                    break;
                }
                break;
            }
            case 1: {
                if (this.pendingKey > -1) {
                    this.handleIntroKey(this.pendingKey);
                    break;
                }
                break;
            }
        }
        // Both inputs are cleared every frame, so a key that a state ignores is lost rather than
        // handled later.
        this.keyQueueCount = 0;
        this.pendingKey = -1;
    }

    /**
     * Per-frame logic of the current state; the rank screen (11) has none, and loading (-4) does
     * one loading step per frame.
     */
    private void updateState() {
        GameScreen.frameTick = ((GameScreen.frameTick < 2520) ? (GameScreen.frameTick + 1) : 0);
        switch (currentState) {
            case -12: {
                updateSplash();
                break;
            }
            case -2: {
                updateLogo();
                break;
            }
            case -5: {
                this.updateTitle();
                break;
            }
            case -4: {
                this.loadSprites();
                break;
            }
            case -3: {
                animateSoundPrompt();
                break;
            }
            case -6: {
                this.updateMenu();
                break;
            }
            case -9: {
                updateClosingImage();
                break;
            }
            case -7: {
                updateGame();
                break;
            }
            case -10: {
                updatePause();
                break;
            }
            case -8: {
                this.updateExitConfirm();
                break;
            }
            case 2: {
                this.updateSoundSettings();
                break;
            }
            case 9: {
                this.updateNameEntry();
                break;
            }
            case 7: {
                this.updateGameSelect();
                break;
            }
            case 10: {
                this.updateGameInfo();
                break;
            }
            case 12: {
                this.updatePhoneEntry();
                break;
            }
            case 11: {
                break;
            }
            case 3: {
                this.updateModeInfo();
                break;
            }
            case 4: {
                this.updateCredits();
                break;
            }
            case 1: {
                this.updateIntro();
                break;
            }
        }
    }

    // runs the clean-up step of the state that is about to be left
    private void leaveState() {
        // Nothing is torn down when the requested state equals the current one.
        if (GameScreen.nextState == currentState) {
            return;
        }
        switch (currentState) {
            case -7: {
                this.leaveGame();
                break;
            }
            case -5: {
                unloadTitle();
                break;
            }
            case -3: {
                // Leaving the sound prompt commits the choice into soundLevel, saves block 1 and
                // loads the press image.
                this.initSoundChoice();
                break;
            }
            case -4: {
                // Restores the frame delay once loading is over.
                this.endFastLoading();
                break;
            }
            case -2: {
                this.unloadLogo();
                break;
            }
            case -12: {
                // Leaving the splash releases its image and loads the loading-screen images.
                loadCommonImages();
                break;
            }
            case 7: {
                break;
            }
        }
    }

    /**
     * Per frame: input, exit hook, enter hook, update, then a synchronous repaint. A state
     * requested by a key handler therefore takes effect before the same frame's update and paint.
     * Once running becomes false the loop ends and the midlet is destroyed.
     */
    public final void run() {
        while (true) {
            // wait until the application is no longer suspended, then run the frame loop
            if (!AppState.suspended) {
                while (this.running) {
                    if (!this.paused) {
                        // Timestamp of the frame start, so the delay below also counts the time
                        // spent on input, update and paint.
                        GameScreen.frameStartMs = System.currentTimeMillis();
                        this.handleKeyInput();
                        this.leaveState();
                        this.applyStateChange();
                        this.updateState();
                        this.repaint();
                        this.serviceRepaints();
                        // During loading frames are not padded, so loading steps run back to back.
                        if (!this.fastLoading) {
                            // Busy-waits until 52 ms have passed since the frame began, then
                            // sleeps 10 ms more, giving at least 62 ms per frame.
                            while (System.currentTimeMillis() - GameScreen.frameStartMs < 52L) {
                                Thread.yield();
                            }
                            try {
                                Thread.sleep(10L);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                // Reached only after stopRunning; the midlet is destroyed from the loop thread.
                this.app.destroyApp(true);
                return;
            }
            // While suspended, checks the flag again every 10 ms.
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Entry hook of the logo sequence; from pause the counter is kept so the sequence continues
     * where it was.
     */
    private void resetTimers() {
        if (currentState != -10) {
            GameScreen.frameCounter = 0;
        }
        this.imageId = -1;
    }

    /**
     * Every 30 frames swaps to the next numbered logo, releasing the previous one first:
     * frameCounter 0 loads Logo1, 30 loads Logo2, 60 Logo3. The first name whose image does not
     * load ends the sequence by moving to the splash state -12.
     */
    private void updateLogo() {
        this.app.canvas.cache = null;
        if (GameScreen.frameCounter % 30 == 0) {
            if (this.imageId > -1) {
                ImageBank.release(this.imageId);
                ImageBank.cleanUp();
                this.imageId = -1;
            }
            this.imageId = ImageBank.register("Logo" + (GameScreen.frameCounter / 30 + 1));
            images.loadNow(this.imageId);
            if (ImageBank.images[this.imageId] == null) {
                GameScreen.nextState = -12;
            }
        }
        ++GameScreen.frameCounter;
    }

    private void paintLogo(Graphics graphics) {
        if (this.imageId >= 0 && ImageBank.images[this.imageId] != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            // (240 - width) >> 1 centres the image; a 200-pixel-wide logo lands at x 20. Anchor 20
            // is TOP|LEFT.
            graphics.drawImage(ImageBank.images[this.imageId], 240 - ImageBank.images[this.imageId].getWidth() >> 1, 320 - ImageBank.images[this.imageId].getHeight() >> 1, 20);
        }
    }

    private void unloadLogo() {
        ImageBank.release(this.imageId);
        ImageBank.cleanUp();
        this.imageId = -1;
    }

    private void loadLogoScreen() {
        // Entry hook of the splash; frameCounter restarts so updateSplash can time it.
        this.imageId = ImageBank.register("Logosoco");
        images.loadNow(this.imageId);
        GameScreen.frameCounter = 0;
    }

    private void paintSplash(Graphics graphics) {
        if (this.imageId >= 0 && ImageBank.images[this.imageId] != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the middle of the 240x320
            // field.
            graphics.drawImage(ImageBank.images[this.imageId], 120, 160, 3);
        }
    }

    private void updateSplash() {
        // Moves on to loading after 31 frames, or at once when imageId is -1.
        if (GameScreen.frameCounter > 30 || this.imageId == -1) {
            GameScreen.nextState = -4;
        }
        ++GameScreen.frameCounter;
    }

    /**
     * Exit hook of the splash: releases its image and loads the loading images immediately.
     */
    private void loadCommonImages() {
        ImageBank.release(this.imageId);
        this.imageId = -1;
        GameScreen.loadImages = new int[GameData.loadingImageNames.length];
        for (int idx = 0; idx < GameScreen.loadImages.length; ++idx) {
            GameScreen.loadImages[idx] = ImageBank.register(GameData.loadingImageNames[idx]);
            images.loadNow(GameScreen.loadImages[idx]);
        }
    }

    /**
     * Registers the font, arrow, UI, number, digit and talk-frame images without loading them;
     * loadSprites then loads queued images one per frame. Coming back from pause skips the
     * registration but still turns on fastLoading.
     */
    private void loadGameImages() {
        if (currentState != -10) {
            GameScreen.fontImages = new int[3];
            // Font ids are registered from index 2 down to 0.
            for (int idx = 2; idx >= 0; --idx) {
                GameScreen.fontImages[idx] = ImageBank.register(GameData.fontImageNames[idx]);
            }
            GameScreen.arrowImageId = ImageBank.register("icon2");
            GameScreen.uiImageId = ImageBank.register("ui");
            // Only animation 27 is prepared, and the single sprite built from it is placed in
            // loadSprites.
            this.spriteIds = new short[] { 27 };
            this.spriteCount = this.spriteIds.length;
            GameScreen.numberImageId = ImageBank.register("number1");
            GameScreen.digitImageId = ImageBank.register("digit1");
            GameScreen.talkFrameId = ImageBank.register("talkFrame");
            this.loadStep = 0;
        }
        this.fastLoading = true;
    }

    /**
     * Fills at most 219 columns of the 220-pixel frame, in proportion to loadStep over loadTotal +
     * 3. With loadTotal 4 and loadStep 3 the bar is 220 * 3 / 7 - 1 = 93 columns wide.
     */
    private void paintLoadingBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawRect(10, 162, 220, 8);
        for (int idx = 0; idx < 220 * this.loadStep / (this.loadTotal + 3) - 1; ++idx) {
            // The grey level repeats every 64 columns: column 0 gives 64 + (32 << 2) = 192 and
            // column 32 gives 64, so the bar shows bright-dark-bright bands.
            int shade = 64 + (Math.abs(32 - (idx & 0x3F)) << 2);
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(idx + 11, 164, 1, 5);
        }
    }

    // loads one resource per frame so the loading bar can advance
    private void loadSprites() {
        // Step 0 starts the animation load, which queues images in ImageBank, and fixes loadTotal
        // from the queue. With four queued images and pendingCount staying at 4, steps 1 to 5 pass
        // indexes 0 to 4 to loadPending, step 6 (loadTotal + 2) builds the sprites, and step 7
        // reads or creates both save blocks, builds the game world and moves to the title.
        if (this.loadStep == 0) {
            this.spriteLoader.load(this.spriteCount, this.spriteIds);
            ++this.loadStep;
            this.loadTotal = ImageBank.pendingCount;
            return;
        }
        if (this.loadStep <= ImageBank.pendingCount + 1) {
            GameScreen.images.loadPending(this.loadStep - 1);
            ++this.loadStep;
            return;
        }
        if (this.loadStep == this.loadTotal + 2) {
            GameScreen.sprites = new Sprite[this.spriteCount];
            for (int idx = 0; idx < GameScreen.sprites.length; ++idx) {
                GameScreen.sprites[idx] = new Sprite(this.spriteIds[idx]);
                GameScreen.sprites[idx].attach(this.spriteLoader);
            }
            ++this.loadStep;
            // Places the first sprite near the right edge, one row above the bottom, and starts
            // its action 2.
            GameScreen.sprites[0].posX = 210;
            GameScreen.sprites[0].posY = 320 - lineHeight;
            GameScreen.sprites[0].setAction(2);
            GameScreen.sprites[0].actionState = 2;
        } else {
            // A missing or unreadable block is replaced by writing the current values, so later
            // loads find a record.
            if (!this.loadData(1)) {
                this.saveData(1);
            }
            if (!this.loadData(2)) {
                this.saveData(2);
            }
            // The game world is created only now, after the sprites and saved data it may read
            // exist.
            GameScreen.gameWorld = new GameScreen2(this);
            GameScreen.nextState = -5;
        }
    }

    private void endFastLoading() {
        this.fastLoading = false;
    }

    /**
     * Sets up the music question: soundOn starts true, the panel slides in over 10 frames through
     * slideOffset, and scrollY bobs the chosen option. dialogHalfWidth becomes half the wider
     * option label plus 20 pixels, which places the arrow left of the options.
     */
    private static void initSoundPrompt() {
        if (currentState != -10) {
            GameScreen.frameCounter = 0;
            soundOn = true;
            dialogBlink = false;
            GameScreen.dialog.setSize(240, 320);
            GameScreen.dialog.setText("\u662f\u5426\u9700\u8981\u97f3\u4e50\uff1f");
            GameScreen.dialog.color = 16777215;
            GameScreen.slideOffset = 10;
            GameScreen.scrollY = 0;
            GameScreen.dialogHalfWidth = (Math.max(font.stringWidth("\u662f"), font.stringWidth("\u5426")) >> 1) + 12 + 8;
        }
    }

    /**
     * Counts slideOffset from 10 to 0, and swings scrollY between -3 and 3 one pixel per frame:
     * with dialogBlink false it counts down until -3, then it counts up until 3.
     */
    private static void animateSoundPrompt() {
        if (GameScreen.slideOffset > 0) {
            --GameScreen.slideOffset;
        }
        if (dialogBlink) {
            ++GameScreen.scrollY;
            if (GameScreen.scrollY <= 2) {
                return;
            }
            dialogBlink = false;
        } else {
            --GameScreen.scrollY;
            if (GameScreen.scrollY >= -2) {
                return;
            }
            dialogBlink = true;
        }
    }

    private static void paintSoundPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // slideOffset * 10 starts the question 100 pixels right of its place and brings it home as
        // slideOffset reaches 0.
        GameScreen.dialog.paint(graphics, GameScreen.slideOffset * 10, 160 - lineHeight, 17, -1, true);
        int yesOffset = 0;
        int noOffset = 0;
        // Only the highlighted option is moved by the bob.
        if (GameScreen.soundOn) {
            yesOffset = GameScreen.scrollY;
        }
        else {
            noOffset = GameScreen.scrollY;
        }
        graphics.setFont(GameScreen.font);
        graphics.setColor(16777215);
        // The two options slide in from opposite sides, 15 pixels per remaining step, so at the
        // start they sit 150 pixels off centre.
        graphics.drawString("\u662f", 120 - GameScreen.slideOffset * 15, 160 + yesOffset + lineHeight, 17);
        graphics.drawString("\u5426", 120 + GameScreen.slideOffset * 15, 160 + (lineHeight << 1) + noOffset + textBaseline, 17);
        // The arrow appears only once the slide has finished.
        if (GameScreen.slideOffset < 1) {
            int arrowX;
            int arrowBaseY;
            int arrowDy;
            if (GameScreen.soundOn) {
                arrowX = 120 - GameScreen.dialogHalfWidth;
                arrowBaseY = 160 + lineHeight;
                arrowDy = lineHeight - 12 >> 1;
            }
            else {
                arrowX = 120 - GameScreen.dialogHalfWidth;
                arrowBaseY = 157 + (lineHeight << 1) + (lineHeight - 12 >> 1);
                arrowDy = textBaseline;
            }
            drawNavArrow(graphics, arrowX, arrowBaseY + arrowDy, 1, true);
        }
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
    }

    /**
     * Music on restores a default level of 6 if the stored level is 0, music off forces level 0;
     * the level is saved in block 1 and applied to the player.
     */
    private void initSoundChoice() {
        if (GameScreen.soundOn) {
            if (GameScreen.soundLevel == 0) {
                GameScreen.soundLevel = 6;
            }
        }
        else {
            GameScreen.soundLevel = 0;
        }
        this.saveData(1);
        GameScreen.soundPlayer.setVolume(GameScreen.soundLevel);
        GameScreen.pressImageId = ImageBank.register("en_press");
        GameScreen.images.loadNow(GameScreen.pressImageId);
    }

    /**
     * Keys are ignored until the slide has finished. The row keys 2 and 8 toggle the choice and
     * restart the bob; 5 and 10 accept it and go to the title.
     */
    private static void handleSoundPrompt(int key) {
        if (GameScreen.slideOffset > 0) {
            return;
        }
        switch (key) {
            case 2:
            case 8: {
                GameScreen.soundOn = !GameScreen.soundOn;
                GameScreen.dialogBlink = false;
                GameScreen.scrollY = 0;
                break;
            }
            case 5:
            case 10: {
                GameScreen.nextState = -5;
                break;
            }
        }
    }

    /**
     * Reloads the loading images and the two title images, repeats the sound-level rule of
     * initSoundChoice and saves it, releases any menu images, and starts the dropping logo 128
     * pixels above the screen.
     */
    private void initTitle() {
        GameScreen.dialogBlink = false;
        GameScreen.scrollY = 0;
        GameScreen.loadImages = new int[GameData.loadingImageNames.length];
        for (int idx = 0; idx < GameScreen.loadImages.length; ++idx) {
            GameScreen.loadImages[idx] = ImageBank.register(GameData.loadingImageNames[idx]);
            GameScreen.images.loadNow(GameScreen.loadImages[idx]);
        }
        if (GameScreen.soundOn) {
            if (GameScreen.soundLevel == 0) {
                GameScreen.soundLevel = 6;
            }
        }
        else {
            GameScreen.soundLevel = 0;
        }
        this.saveData(1);
        GameScreen.soundPlayer.setVolume(GameScreen.soundLevel);
        GameScreen.pressImageId = ImageBank.register("en_press");
        GameScreen.images.loadNow(GameScreen.pressImageId);
        releaseMenuImages();
        this.imageId = ImageBank.register("title1");
        GameScreen.images.loadNow(this.imageId);
        this.titleImageId = ImageBank.register("title2");
        GameScreen.images.loadNow(this.titleImageId);
        this.animStep = 0;
        this.animPhase = 0;
        GameScreen.scrollY = -128;
    }

    /**
     * The drop advances inside paint. Phase 0 lowers the logo 50 pixels per paint from -128 (to
     * -78, -28, 22, 72, 122, 172) and clamps it at 192; phase 1 raises it 60 pixels to 132, which
     * is below 192 - lineHeight, so phase 2 rests it at 192 - lineHeight, 172 when lineHeight is
     * 20.
     */
    private void paintTitle(Graphics graphics) {
        graphics.drawImage(ImageBank.images[this.imageId], 0, 0, 20);
        if (this.animPhase == 0) {
            GameScreen.scrollY += 50;
            if (GameScreen.scrollY > 192) {
                GameScreen.scrollY = 192;
                ++this.animPhase;
            }
        }
        else if (this.animPhase == 1) {
            GameScreen.scrollY -= 60;
            if (GameScreen.scrollY < 192 - lineHeight) {
                ++this.animPhase;
            }
        }
        else if (this.animPhase == 2) {
            GameScreen.scrollY = 192 - lineHeight;
        }
        graphics.drawImage(ImageBank.images[this.titleImageId], 120, GameScreen.scrollY, 17);
        // Once the logo rests, the press image shows for 5 frames and hides for 5.
        if (this.animPhase == 2 && GameScreen.frameTick % 10 < 5) {
            graphics.drawImage(ImageBank.images[GameScreen.pressImageId], 120, 320 - ImageBank.images[GameScreen.pressImageId].getHeight() - 5, 17);
        }
    }

    private void updateTitle() {
        this.app.canvas.cache = null;
        // Starts the music looping if it is not already playing.
        this.setSound((byte)1);
    }

    private void advanceTitle() {
        // Any key goes to the menu, but only after the logo has come to rest.
        if (this.animPhase == 2) {
            GameScreen.nextState = -6;
        }
    }

    /**
     * Exit hook of the title: releases both title images and returns the menu to its first page.
     */
    private void unloadTitle() {
        ImageBank.release(this.imageId);
        this.imageId = -1;
        ImageBank.release(this.titleImageId);
        this.titleImageId = -1;
        ImageBank.cleanUp();
        this.firstVisible = 0;
    }

    /**
     * A fresh start releases the current picture and resets the game world; a return to a running
     * game keeps both.
     */
    private void beginGame() {
        if (!GameScreen.inGame) {
            ImageBank.release(this.imageId);
            this.imageId = -1;
            GameScreen.gameWorld.reset();
        }
        this.menuIndex = 0;
        GameScreen.inGame = true;
    }

    /**
     * Game logic, drawing and keys all belong to GameScreen2 while in state -7.
     */
    private static void updateGame() {
        GameScreen.gameWorld.update();
    }

    private static void paintGame(Graphics graphics) {
        GameScreen.gameWorld.paint(graphics);
    }

    /**
     * Leaving a running game for its menu keeps the menu images; they are released only once the
     * game is over.
     */
    private void leaveGame() {
        if (GameScreen.inGame) {
            return;
        }
        releaseMenuImages();
    }

    private static void sendGameKey(int keyCode) {
        GameScreen.gameWorld.handleKey(keyCode);
    }

    private static void releaseGameKey(int keyCode) {
        GameScreen.gameWorld.handleKeyRelease(keyCode);
    }

    /**
     * Builds the menu for the current situation: the in-game list over the game or the main list
     * over the scrolling background. It sets the slide speed and vertical layout, and returns at
     * once when coming back from pause.
     */
    private void initMenu() {
        if (GameScreen.currentState == -10) {
            return;
        }
        if (!GameScreen.inGame) {
            // Forcing soundState to 1 lets playSound reload track 0 when another track is loaded;
            // the following updateMenu then starts it looping through setSound(1).
            GameScreen.soundState = 1;
            playSound((byte)0);
        }
        for (int idx = 0; idx < this.boardCache.length; ++idx) {
            if (this.boardCache[idx] != null) {
                this.boardCache[idx] = null;
            }
        }
        // Here dialogHalfWidth is the 2-pixel gap between menu rows.
        GameScreen.dialogHalfWidth = 2;
        this.subState = 0;
        GameScreen.dialog.setSize(220, lineHeight << 1);
        GameScreen.dialog.color = 59391;
        // Text of the reset question shown in subState 1.
        GameScreen.dialog.setText("\u8bb0\u5f55\u5c06\u88ab\u5220\u9664");
        GameScreen.frameCounter = 0;
        int slot = 0;
        int rowLimit;
        if (GameScreen.inGame) {
            this.menuStyle = 1;
            this.buildMenuList();
            GameScreen.menuImages = new int[3];
            GameScreen.menuImages[0] = ImageBank.register("menu_20");
            GameScreen.menuImages[1] = ImageBank.register("ui01");
            GameScreen.menuImages[2] = ImageBank.register("ui02");
            for (int idx = 0; idx < GameScreen.menuImages.length; ++idx) {
                GameScreen.images.loadNow(GameScreen.menuImages[idx]);
            }
            GameScreen.menuLabelsId = GameScreen.menuImages[0];
            GameScreen.menuFrameId = GameScreen.menuImages[2];
            GameScreen.menuSelectedFrameId = GameScreen.menuImages[1];
            // The slide speed is (rowLimit / 10) << 2: 192 pixels per frame in game and 96 on the
            // main menu.
            this.animPhase = 10;
            rowLimit = 480;
        }
        else {
            this.menuStyle = 0;
            this.buildMenuList();
            if (GameScreen.menuImages == null) {
                // Menu images are registered once and kept until releaseMenuImages; later entries
                // reuse them.
                GameScreen.menuImages = new int[GameData.menuImageNames.length + GameData.menuImageAliases.length + 7];
                for (int idx = 0; idx < GameData.menuImageNames.length; ++idx) {
                    GameScreen.menuImages[slot] = ImageBank.register(GameData.menuImageNames[idx]);
                    ++slot;
                }
                for (int idx = 0; idx < GameData.menuImageAliases.length; ++idx) {
                    GameScreen.menuImages[slot] = ImageBank.register(GameData.menuImageAliases[idx]);
                    ++slot;
                }
                GameScreen.menuImages[slot++] = ImageBank.register("menuBg1");
                GameScreen.menuImages[slot++] = ImageBank.register("selectBg");
                GameScreen.menuImages[slot++] = ImageBank.register("menu_10");
                GameScreen.menuImages[slot++] = ImageBank.register("ui01");
                GameScreen.menuImages[slot++] = ImageBank.register("ui02");
                GameScreen.menuImages[slot++] = ImageBank.register("menuBg2");
                GameScreen.menuImages[slot] = ImageBank.register("menuBg3");
                for (int idx = 0; idx < GameScreen.menuImages.length; ++idx) {
                    GameScreen.images.loadNow(GameScreen.menuImages[idx]);
                }
            }
            if (GameScreen.bgImageId == -1) {
                GameScreen.bgImageId = ImageBank.register("bg06_3");
                GameScreen.images.loadNow(GameScreen.bgImageId);
            }
            // Labels come from index 12, the plain frame from 14 and the selected frame from 13,
            // the third to fifth named extras.
            GameScreen.menuLabelsId = GameScreen.menuImages[12];
            GameScreen.menuFrameId = GameScreen.menuImages[14];
            GameScreen.menuSelectedFrameId = GameScreen.menuImages[13];
            // The highlight returns to the top only when arriving from the title; other returns
            // keep the last row.
            if (GameScreen.currentState == -5) {
                this.menuIndex = 0;
            }
            this.animPhase = 10;
            rowLimit = 240;
        }
        this.animStep = rowLimit / this.animPhase << 2;
        // Centres the list vertically above the soft-key row. With 8 items, lineHeight 20 and a
        // gap of 2, the block is 7 * 22 + 20 = 174 pixels and scrollY = (320 - 20 - 174) >> 1 =
        // 63.
        GameScreen.scrollY = 320 - lineHeight - ((this.menuItemFrames.length - 1) * (lineHeight + GameScreen.dialogHalfWidth) + lineHeight) >> 1;
        // Rows that fit between scrollY and the soft-key row, using the unselected item height
        // plus the gap.
        GameScreen.visibleRows = (320 - lineHeight - GameScreen.scrollY) / (GameData.itemHeights[0] + GameScreen.dialogHalfWidth);
    }

    private void paintMenu(Graphics graphics) {
        graphics.setFont(GameScreen.font);
        if (GameScreen.inGame) {
            paintGame(graphics);
        }
        else {
            // The band behind the rows is sized for visibleRows rows, not the full list.
            this.drawBackground(graphics);
            this.drawBand(graphics, GameScreen.scrollY - GameScreen.dialogHalfWidth, (GameScreen.dialogHalfWidth + GameData.itemHeights[0]) * GameScreen.visibleRows + GameScreen.dialogHalfWidth);
        }
        int slot = 0;
        // Only rows firstVisible to firstVisible + visibleRows - 1 are drawn; itemOffsetX is
        // indexed by screen row, item - firstVisible, so scrolling keeps the slide positions.
        for (int limit = Math.min(this.firstVisible + GameScreen.visibleRows, this.menuItems.length), item = this.firstVisible; item < limit; ++item) {
            boolean selected = false;
            if (this.menuIndex == item) {
                selected = true;
            }
            graphics.setClip(0, 0, 240, 320);
            this.drawMenuItem(graphics, GameScreen.menuLabelsId, GameScreen.menuFrameId, GameScreen.menuSelectedFrameId, GameScreen.itemOffsetX[item - this.firstVisible], GameScreen.scrollY + (item - this.firstVisible) * (GameScreen.dialogHalfWidth + GameData.itemHeights[0]), this.menuItemFrames[item], selected);
        }
        // subState 1 is the reset-records question; its panel grows with frameCounter for five
        // frames, then the text and the right soft key appear.
        if (this.subState == 1) {
            if (GameScreen.frameCounter >= 5) {
                GraphicsUtil.drawScaledImage(graphics, ImageBank.images[GameScreen.uiImageId], 3, GameScreen.scrollY - GameScreen.dialogHalfWidth, 234, GameScreen.dialog.height + (lineHeight << 2), 14 - GameScreen.frameCounter, 5, this.animStep);
                GameScreen.dialog.paint(graphics, 240 - GameScreen.dialog.width >> 1, GameScreen.scrollY - GameScreen.dialogHalfWidth + (GameScreen.dialog.height + (lineHeight << 2) >> 1), 17, -1, true);
                drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
            }
            else {
                GraphicsUtil.drawScaledImage(graphics, ImageBank.images[GameScreen.uiImageId], 3, GameScreen.scrollY - GameScreen.dialogHalfWidth, 234, GameScreen.dialog.height + (lineHeight << 2), GameScreen.frameCounter, 5, this.animStep);
            }
        }
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
    }

    private void handleMenuKey(int key) {
        if (!GameScreen.menuAnimDone) {
            return;
        }
        switch (key) {
            case 2: {
                // Moving up past the first row wraps to the last and scrolls so the last page is
                // in view; moving onto the top visible row scrolls up by one while rows remain
                // above it.
                if (--this.menuIndex < 0) {
                    this.menuIndex = (byte)(this.menuItems.length - 1);
                    this.firstVisible = Math.max(0, this.menuItems.length - GameScreen.visibleRows);
                    return;
                }
                if (this.firstVisible > 0 && this.menuIndex == this.firstVisible) {
                    --this.firstVisible;
                    return;
                }
                break;
            }
            case 8: {
                if (this.subState == 0) {
                    // Moving down past the last row wraps to the top. With 8 items and 5 visible
                    // rows, reaching index 4 (firstVisible + 4) shifts the window by one so the
                    // next row comes into view.
                    ++this.menuIndex;
                    if (this.menuIndex > this.menuItems.length - 1) {
                        this.firstVisible = 0;
                        this.menuIndex = 0;
                        return;
                    }
                    if (this.firstVisible + GameScreen.visibleRows < this.menuItems.length && this.menuIndex == this.firstVisible + GameScreen.visibleRows - 1) {
                        ++this.firstVisible;
                        return;
                    }
                    break;
                }
                break;
            }
            case 5:
            case 10: {
                if (this.subState == 0) {
                    // Dispatches on the item code stored in menuItems, not on the row index;
                    // buildMenuList decides which codes are present.
                    switch (this.menuItems[this.menuIndex]) {
                        case 0: {
                            if (GameScreen.inGame) {
                                GameScreen.nextState = -7;
                                // Resumes the running game in the state GameScreen2 was in.
                                GameScreen.gameWorld.pendingState = GameScreen2.currentState;
                            }
                            else {
                                GameScreen.mode = 0;
                                GameScreen.nextState = 7;
                            }
                            break;
                        }
                        case 1: {
                            if (this.subState == 0) {
                                // With any saved score, a new game first asks whether to wipe the
                                // records (subState 1); with none it goes straight to name entry.
                                boolean hasScore = false;
                                for (int idx = 0; idx < 5; ++idx) {
                                    if (GameScreen.scores[idx][0] > 0) {
                                        hasScore = true;
                                        break;
                                    }
                                }
                                if (hasScore) {
                                    this.animStep = 3;
                                    GameScreen.frameCounter = 0;
                                    this.subState = 1;
                                    break;
                                }
                                GameScreen.mode = 0;
                                GameScreen.nextState = 9;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        case 2: {
                            GameScreen.mode = 1;
                            GameScreen.nextState = 9;
                            break;
                        }
                        case 3: {
                            GameScreen.nextState = 11;
                            break;
                        }
                        case 9: {
                            GameScreen.nextState = 14;
                            break;
                        }
                        case 10: {
                            // Opens the web page through the platform, then shuts the program
                            // down; a ConnectionNotFoundException is ignored and the shutdown
                            // still happens.
                            try {
                                this.app.platformRequest("http://www.game-portal.example");
                            }
                            catch (ConnectionNotFoundException ex) {}
                            releaseGame();
                            this.stopRunning();
                            this.app.destroyApp(true);
                            break;
                        }
                        case 4: {
                            GameScreen.nextState = 2;
                            break;
                        }
                        case 5: {
                            GameScreen.nextState = 1;
                            break;
                        }
                        case 6: {
                            GameScreen.nextState = 4;
                            break;
                        }
                        case 7: {
                            GameScreen.nextState = -8;
                            break;
                        }
                    }
                    return;
                }
                if (this.subState == 1) {
                    // Reads block 2 first, so openLevels and unlockedFlags hold the stored values,
                    // then clears every score and name, opens level 0 and saves; the other unlock
                    // entries keep their stored values.
                    this.loadData(2);
                    for (int idx = 0; idx < 5; ++idx) {
                        for (int slot = 0; slot < saveSlots; ++slot) {
                            GameScreen.scores[idx][slot] = 0;
                            GameScreen.scoreNames[idx][slot] = "";
                        }
                    }
                    this.openLevels[0] = 1;
                    this.saveData(2);
                    GameScreen.mode = 0;
                    GameScreen.nextState = 9;
                    return;
                }
                break;
            }
            case 11: {
                // Back dismisses the reset question.
                this.subState = 0;
                break;
            }
        }
    }

    // slides the menu rows in from alternating sides, one more row each frame
    private void updateMenu() {
        // In game, command 2 stops the music while the menu is over the game; otherwise command 1
        // keeps it looping.
        this.setSound((byte)(GameScreen.inGame ? 2 : 1));
        // frameCounter stops at 5; it drives the opening of the reset panel.
        if (GameScreen.frameCounter < 5) {
            ++GameScreen.frameCounter;
        }
        if (GameScreen.menuAnimDone) {
            return;
        }
        for (int idx = 0; idx < GameScreen.itemDirection.length; ++idx) {
            if (GameScreen.itemActive[idx]) {
                // Rows move by animStep per frame and snap to 240 once they pass it by more than
                // half a step. With animStep 96 an even row goes from -120 to -24, 72, 168 and
                // 264, and the next step, past 288, snaps it to 240; odd rows come from 720 the
                // same way.
                if (GameScreen.itemDirection[idx]) {
                    GameScreen.itemOffsetX[idx] += this.animStep;
                    if (GameScreen.itemOffsetX[idx] > 240 + (this.animStep >> 1)) {
                        GameScreen.itemOffsetX[idx] = 240;
                        if (idx == GameScreen.itemDirection.length - 1) {
                            // Finishing depends only on the last row snapping into place.
                            GameScreen.menuAnimDone = true;
                        }
                    }
                }
                else {
                    GameScreen.itemOffsetX[idx] -= this.animStep;
                    if (GameScreen.itemOffsetX[idx] < 240 - (this.animStep >> 1)) {
                        GameScreen.itemOffsetX[idx] = 240;
                        if (idx == GameScreen.itemDirection.length - 1) {
                            GameScreen.menuAnimDone = true;
                        }
                    }
                }
            }
        }
        if (GameScreen.frameTick % 1 == 0) {
            ++GameScreen.animIndex;
            if (GameScreen.animIndex > GameScreen.itemDirection.length - 1) {
                GameScreen.animIndex = GameScreen.itemDirection.length - 1;
            }
            GameScreen.itemActive[GameScreen.animIndex] = true;
        }
    }

    /**
     * Prepares four name slots under a prompt panel; the panel opens over five frames and
     * confirmation starts its close. Returns at once when coming back from pause.
     */
    private void initNameEntry() {
        if (GameScreen.currentState == -10) {
            return;
        }
        GameScreen.dialog.setSize(220, lineHeight << 2);
        GameScreen.dialog.color = 59391;
        GameScreen.currentPlayer = 0;
        String text;
        if (GameScreen.mode == 0) {
            text = "\u8f93\u5165\u540d\u5b57";
        }
        else {
            // Mode 1 puts the player number where the text has '#': currentPlayer 0 shows as 1.
            int hashIndex = "\u8bf7\u4e3a\u73a9\u5bb6#\u8f93\u5165\u540d\u5b57".indexOf("#");
            text = "\u8bf7\u4e3a\u73a9\u5bb6#\u8f93\u5165\u540d\u5b57".substring(0, hashIndex) + (GameScreen.currentPlayer + 1) + "\u8bf7\u4e3a\u73a9\u5bb6#\u8f93\u5165\u540d\u5b57".substring(hashIndex + 1);
        }
        GameScreen.dialog.setText(text);
        GameScreen.scrollY = 320 - lineHeight - GameScreen.dialog.height >> 1;
        GameScreen.dialogHalfWidth = 4;
        this.animStep = 3;
        GameScreen.frameCounter = 0;
        this.digitCursor = 0;
        // Four slots, each starting at character index 0.
        this.nameDigits = new int[4];
        this.playerNames = new String[2];
        for (int idx = 0; idx < this.playerNames.length; ++idx) {
            this.playerNames[idx] = "";
        }
        // Centres the four slots: with 12-pixel glyphs and a 4-pixel gap, (240 - 16 * 4) >> 1 =
        // 88.
        GameScreen.slideOffset = 240 - (GameData.glyphWidths[0] + GameScreen.dialogHalfWidth) * this.nameDigits.length >> 1;
        this.subState = 0;
    }

    private void paintNameEntry(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        int frame;
        // The panel frame follows frameCounter while opening (0 to 5) and 14 - frameCounter while
        // closing, so frameCounter 6 gives 8 and 10 gives 4.
        if (GameScreen.frameCounter > 5) {
            frame = 14 - GameScreen.frameCounter;
        }
        else {
            frame = GameScreen.frameCounter;
        }
        GraphicsUtil.drawScaledImage(graphics, ImageBank.images[GameScreen.uiImageId], 3, GameScreen.scrollY - GameScreen.dialogHalfWidth, GameScreen.dialog.width + 10, GameScreen.dialog.height + (lineHeight << 1), frame, 5, this.animStep);
        if (this.subState == 0) {
            GameScreen.dialog.paint(graphics, 0, GameScreen.scrollY + GameScreen.textBaseline, 17, -1, true);
        }
        else {
            GameScreen.dialog.paint(graphics, 0, GameScreen.scrollY + (GameScreen.dialog.height >> 1) + GameScreen.textBaseline, 17, -1, true);
        }
        if (this.subState == 0) {
            for (int idx = 0; idx < this.nameDigits.length; ++idx) {
                drawText(graphics, new StringBuffer().append(StringTable.nameChars[this.nameDigits[idx]]).toString(), GameScreen.slideOffset + (GameData.glyphWidths[0] + GameScreen.dialogHalfWidth) * idx + (GameData.glyphWidths[0] >> 1), GameScreen.scrollY + (GameScreen.dialog.height >> 1) + lineHeight + GameScreen.textBaseline, 17, 0);
            }
            // The cursor underline under slot digitCursor blinks every other frame.
            if (GameScreen.frameTick % 2 == 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(GameScreen.slideOffset + (GameData.glyphWidths[0] + GameScreen.dialogHalfWidth) * this.digitCursor, GameScreen.scrollY + (GameScreen.dialog.height >> 1) + (lineHeight << 1), GameData.glyphWidths[0], 1);
            }
        }
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
        if (this.subState == 0) {
            drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
        }
    }

    private void handleNameKey(int key) {
        switch (key) {
            case 2: {
                if (this.subState == 0) {
                    // Row keys step the slot's character, wrapping between the first and last
                    // entry of StringTable.nameChars.
                    if (this.nameDigits[this.digitCursor] > 0) {
                        --this.nameDigits[this.digitCursor];
                    }
                    else {
                        this.nameDigits[this.digitCursor] = StringTable.nameChars.length - 1;
                    }
                    break;
                }
                break;
            }
            case 8: {
                if (this.subState == 0) {
                    if (this.nameDigits[this.digitCursor] < StringTable.nameChars.length - 1) {
                        ++this.nameDigits[this.digitCursor];
                    }
                    else {
                        this.nameDigits[this.digitCursor] = 0;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Column keys move between slots and stop at either end.
                if (this.subState == 0 && this.digitCursor > 0) {
                    --this.digitCursor;
                    break;
                }
                break;
            }
            case 6: {
                if (this.subState == 0 && this.digitCursor < this.nameDigits.length - 1) {
                    ++this.digitCursor;
                    break;
                }
                break;
            }
            case 5:
            case 10: {
                // Confirm acts only in mode 0; in mode 1 it is ignored.
                if (GameScreen.mode != 0) {
                    break;
                }
                if (this.subState == 0) {
                    // Accepted once while the panel is open: jumping frameCounter to 6 starts the
                    // close in updateNameEntry, and the four characters are appended to the
                    // current player's name, which is saved in block 1.
                    if (GameScreen.frameCounter < 6) {
                        GameScreen.frameCounter = 6;
                        for (int idx = 0; idx < this.nameDigits.length; ++idx) {
                            this.playerNames[GameScreen.currentPlayer] += StringTable.nameChars[this.nameDigits[idx]];
                        }
                        this.saveData(1);
                    }
                    break;
                }
                this.subState = 0;
                break;
            }
            case 11: {
                if (this.subState == 0) {
                    GameScreen.nextState = -6;
                    break;
                }
                break;
            }
        }
    }

    /**
     * frameCounter climbs to 5 and holds there while the panel is open. After confirm sets 6 it
     * climbs on to 10, and at 10 the screen moves to the mode description (state 3).
     */
    private void updateNameEntry() {
        this.setSound((byte)1);
        if (GameScreen.frameCounter != 5) {
            if (GameScreen.frameCounter == 10) {
                this.animStep = 0;
                GameScreen.nextState = 3;
            }
            else if (GameScreen.frameCounter < 10) {
                ++GameScreen.frameCounter;
            }
        }
    }

    /**
     * Lays out the five-game grid and loads the menu images if they were released; returns at once
     * when coming back from pause.
     */
    private void initGameSelect() {
        if (GameScreen.currentState == -10) {
            return;
        }
        // Coming from the menu or the mode description resets the highlight; arriving from
        // elsewhere, such as the exit confirmation after a game, reloads track 0 when music is on.
        if (GameScreen.currentState == -6 || GameScreen.currentState == 3) {
            GameScreen.selectedTab = 0;
        }
        else if (GameScreen.soundOn) {
            GameScreen.pendingSound = -1;
            GameScreen.soundPlayer.loadTrack(0);
            GameScreen.soundState = 2;
        }
        GameScreen.buttonGap = 15;
        GameScreen.dialogHalfWidth = 15;
        GameScreen.scrollY = 75;
        // (240 - 2 * 15 - 183) >> 1 = 13: three 61-pixel icons (183) and two 15-pixel gaps,
        // centred.
        GameScreen.slideOffset = 240 - (GameScreen.buttonGap << 1) - 183 >> 1;
        GameScreen.dialog.setSize(220, lineHeight * 3);
        GameScreen.dialog.setText("\u52a0\u6cb9\uff0c\u66f4\u591a\u7cbe\u5f69\u7684\u6e38\u620f\u7b49\u7740\u4f60");
        GameScreen.dialog.color = 59391;
        GameScreen.dialogTop = 320 - (GameScreen.dialog.height + (lineHeight << 1)) >> 1;
        int menuSlot = 0;
        if (GameScreen.menuImages == null) {
            GameScreen.menuImages = new int[GameData.menuImageNames.length + GameData.menuImageAliases.length + 7];
            for (int idx = 0; idx < GameData.menuImageNames.length; ++idx) {
                GameScreen.menuImages[menuSlot] = ImageBank.register(GameData.menuImageNames[idx]);
                ++menuSlot;
            }
            for (int idx = 0; idx < GameData.menuImageAliases.length; ++idx) {
                GameScreen.menuImages[menuSlot] = ImageBank.register(GameData.menuImageAliases[idx]);
                ++menuSlot;
            }
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menuBg1");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("selectBg");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menu_10");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("ui01");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("ui02");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menuBg2");
            GameScreen.menuImages[menuSlot] = ImageBank.register("menuBg3");
            for (int idx = 0; idx < GameScreen.menuImages.length; ++idx) {
                GameScreen.images.loadNow(GameScreen.menuImages[idx]);
            }
            if (GameScreen.bgImageId == -1) {
                GameScreen.bgImageId = ImageBank.register("bg06_3");
                GameScreen.images.loadNow(GameScreen.bgImageId);
            }
        }
        this.subState = 0;
        this.pageIndex = 0;
        // Mode 0 shows openLevels and mode 1 unlockedFlags.
        this.levelFlags = ((GameScreen.mode == 0) ? this.openLevels : this.unlockedFlags);
        this.arrowTimers = new byte[2];
    }

    private void paintGameSelect(Graphics graphics) {
        this.drawBackground(graphics);
        this.drawBand(graphics, GameScreen.scrollY - 4, (61 + (GameScreen.dialogHalfWidth * 3 >> 1)) * 2 + 4);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(11623424);
        graphics.setFont(GameScreen.font);
        GraphicsUtil.drawOutlinedString(graphics, StringTable.gameNames[GameScreen.selectedTab], 120, 10, 17, 4388863, 84735);
        // Icons 0 to 2 form the first row and 3 and 4 the second, shifted 30 pixels right; the row
        // pitch is 61 + (15 * 3 >> 1) = 83. Icon 4 therefore sits at x 13 + 30 + 76 = 119, y 75 +
        // 8 + 83 = 166.
        int offX = 0;
        for (int idx = 0; idx < 5; ++idx) {
            if (idx > 2) {
                offX = 30;
            }
            Image image;
            int x;
            int y;
            int dy;
            if (idx == GameScreen.selectedTab) {
                // The highlighted game draws its open icon (5 + idx) lowered by dialogHalfWidth /
                // 2, then the selection frame (index 11) 12 pixels left and 8 up of the icon cell
                // at the same lowering.
                graphics.drawImage(ImageBank.images[GameScreen.menuImages[5 + idx]], GameScreen.slideOffset + offX + idx % 3 * (61 + GameScreen.buttonGap), GameScreen.scrollY + 8 + idx / 3 * (61 + (GameScreen.dialogHalfWidth * 3 >> 1)) + (GameScreen.dialogHalfWidth >> 1), 20);
                image = ImageBank.images[GameScreen.menuImages[11]];
                x = GameScreen.slideOffset + offX + idx % 3 * (61 + GameScreen.buttonGap) - 12;
                y = GameScreen.scrollY + 8 + idx / 3 * (61 + (GameScreen.dialogHalfWidth * 3 >> 1)) - 8;
                dy = GameScreen.dialogHalfWidth >> 1;
            }
            else {
                int imageSlot;
                // Other games show the open icon only when their flag is above 0, and the locked
                // icon at the same index otherwise.
                if (this.levelFlags[idx] > 0) {
                    imageSlot = 5 + idx;
                }
                else {
                    imageSlot = idx;
                }
                image = ImageBank.images[GameScreen.menuImages[imageSlot]];
                x = GameScreen.slideOffset + offX + idx % 3 * (61 + GameScreen.buttonGap);
                y = GameScreen.scrollY + 8;
                dy = idx / 3 * (61 + (GameScreen.dialogHalfWidth * 3 >> 1));
            }
            graphics.drawImage(image, x, y + dy, 20);
        }
        // The text panel is drawn only in these sub-screens, with the same open and close frame
        // rule as the mode description.
        if (this.subState == 1 || this.subState == 2 || this.subState == 4 || this.subState == 5 || this.subState == 6) {
            int frame;
            if (this.animStep > 5) {
                frame = 10 - this.animStep;
            }
            else {
                frame = this.animStep;
            }
            GraphicsUtil.drawScaledImage(graphics, ImageBank.images[GameScreen.uiImageId], 6, GameScreen.dialogTop, 228, GameScreen.dialog.height + (lineHeight << 1), frame, 5, this.animPhase);
            GameScreen.dialog.paint(graphics, 240 - GameScreen.dialog.width >> 2, GameScreen.dialogTop + lineHeight + GameScreen.textBaseline, 17, this.pageIndex, true);
            if (GameScreen.dialog.getPageCount() > 1) {
                // The page indicator and its arrows appear only for text longer than one page.
                int pageWidth = drawText(graphics, new StringBuffer().append(this.pageIndex + 1).append(" / ").append(GameScreen.dialog.getPageCount()).toString(), 120, 300 + (20 - GameData.glyphHeights[0] >> 1), 17, 0);
                drawNavArrow(graphics, 120 - (pageWidth >> 1) - 4 - 12, 305, 0, this.arrowTimers[0] > 0);
                drawNavArrow(graphics, 120 + (pageWidth >> 1) + 4, 305, 2, this.arrowTimers[1] > 0);
            }
        }
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
        if (this.subState == 0 || this.subState == 1) {
            drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
        }
    }

    private void handleGameSelectKey(int key) {
        switch (key) {
            case 4: {
                if (this.subState == 0) {
                    // Column keys step through the games with wrap-around.
                    GameScreen.selectedTab = (GameScreen.selectedTab + StringTable.gameNames.length - 1) % StringTable.gameNames.length;
                    break;
                }
                break;
            }
            case 8: {
                if (this.subState == 0) {
                    // Row keys move by 3 modulo 5 to switch grid rows: from 3, down gives 6 % 5 =
                    // 1, and from 1, up gives (1 + 2) % 5 = 3.
                    GameScreen.selectedTab = (GameScreen.selectedTab + 3) % 5;
                    break;
                }
                if (this.subState == 1) {
                    if (this.pageIndex < GameScreen.dialog.getPageCount() - 1) {
                        ++this.pageIndex;
                    }
                    this.arrowTimers[1] = 3;
                    break;
                }
                break;
            }
            case 6: {
                if (this.subState == 0) {
                    GameScreen.selectedTab = (GameScreen.selectedTab + 1) % StringTable.gameNames.length;
                    break;
                }
                break;
            }
            case 5:
            case 10: {
                if (this.subState == 0) {
                    // The highlighted game is remembered for the info screen, the intro text and
                    // the in-game rank view.
                    GameScreen.savedChoice = (byte)GameScreen.selectedTab;
                    GameScreen.nextState = 10;
                    break;
                }
                if (this.subState == 1) {
                    this.pageIndex = 0;
                    this.subState = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (this.subState == 0) {
                    GameScreen.selectedTab = (GameScreen.selectedTab + 5 - 3) % 5;
                    break;
                }
                if (this.subState == 1) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                    }
                    this.arrowTimers[0] = 3;
                    break;
                }
                break;
            }
            case 11: {
                if (this.subState == 0) {
                    // Clearing inGame first makes the menu rebuild the main list.
                    GameScreen.inGame = false;
                    GameScreen.nextState = -6;
                    break;
                }
                break;
            }
        }
    }

    private void updateGameSelect() {
        this.setSound((byte)1);
        // animStep stops at 5; a value above 5 counts on to 10 and stops there.
        if (this.animStep != 5 && this.animStep != 10 && this.animStep < 10) {
            ++this.animStep;
        }
    }

    /**
     * Shows the chosen game's description with the sprite beside it; returns at once when coming
     * back from pause.
     */
    private void initGameInfo() {
        if (GameScreen.currentState == -10) {
            return;
        }
        GameScreen.dialog.setSize(200, lineHeight << 2);
        String text = StringTable.gameDescriptions[GameScreen.savedChoice];
        GameScreen.dialog.setText(text);
        GameScreen.dialog.color = 59391;
        if (GameScreen.menuImages == null) {
            int menuSlot = 0;
            GameScreen.menuImages = new int[GameData.menuImageNames.length + GameData.menuImageAliases.length + 7];
            for (int idx = 0; idx < GameData.menuImageNames.length; ++idx) {
                GameScreen.menuImages[menuSlot] = ImageBank.register(GameData.menuImageNames[idx]);
                ++menuSlot;
            }
            for (int idx = 0; idx < GameData.menuImageAliases.length; ++idx) {
                GameScreen.menuImages[menuSlot] = ImageBank.register(GameData.menuImageAliases[idx]);
                ++menuSlot;
            }
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menuBg1");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("selectBg");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menu_10");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("ui01");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("ui02");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menuBg2");
            GameScreen.menuImages[menuSlot] = ImageBank.register("menuBg3");
            for (int idx = 0; idx < GameScreen.menuImages.length; ++idx) {
                GameScreen.images.loadNow(GameScreen.menuImages[idx]);
            }
            if (GameScreen.bgImageId == -1) {
                GameScreen.bgImageId = ImageBank.register("bg06_3");
                GameScreen.images.loadNow(GameScreen.bgImageId);
            }
        }
        this.arrowTimers = new byte[2];
        GameScreen.scrollY = 5;
        GameScreen.slideOffset = 10;
        this.pageIndex = 0;
        this.subState = 0;
        GameScreen.sprites[0].posY = 320 - lineHeight;
    }

    private void paintGameInfo(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setFont(GameScreen.font);
        graphics.setColor(59391);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(StringTable.gameNames[GameScreen.savedChoice], 120, GameScreen.scrollY, 17);
        // Centres the text panel below the title: with lineHeight 20 and an 80-pixel dialog,
        // panelY = 5 + (220 >> 1) - 40 = 75.
        int panelY = GameScreen.scrollY + (320 - lineHeight - GameScreen.dialog.height >> 1) - (lineHeight << 1);
        if (this.subState == 0) {
            this.drawBand(graphics, panelY, GameScreen.dialog.height + 4);
            GameScreen.dialog.paint(graphics, 240 - GameScreen.dialog.width >> 1, panelY + GameScreen.textBaseline, 20, this.pageIndex, true);
        }
        if (this.subState == 0) {
            GameScreen.sprites[0].paint(graphics, 0, 0);
        }
        if (this.subState == 1) {
            int boxY = 320 - (lineHeight << 1) >> 1;
            GraphicsUtil.drawNinePatch(graphics, ImageBank.images[GameScreen.uiImageId], 0, boxY, 240, lineHeight << 2);
            GameScreen.dialog.paint(graphics, 0, boxY + (lineHeight >> 2), 17, this.pageIndex, true);
        }
        // Footer: a white 20-pixel strip with a coloured 16-pixel bar inside it, holding the page
        // indicator.
        graphics.setClip(0, 300, 240, 20);
        graphics.setColor(16777215);
        graphics.fillRect(0, 300, 240, 20);
        graphics.setColor(1554941);
        graphics.fillRect(0, 302, 240, 16);
        int pageWidth = drawText(graphics, new StringBuffer().append(this.pageIndex + 1).append(" / ").append(GameScreen.dialog.getPageCount()).toString(), 120, 300 + (20 - GameData.glyphHeights[0] >> 1), 17, 0);
        // Arrows sit 4 pixels either side of the page text; the left one also subtracts its
        // 12-pixel width.
        drawNavArrow(graphics, 120 - (pageWidth >> 1) - 4 - 12, 305, 0, this.arrowTimers[0] > 0);
        drawNavArrow(graphics, 120 + (pageWidth >> 1) + 4, 305, 2, this.arrowTimers[1] > 0);
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
    }

    private void handleGameInfoKey(int key) {
        switch (key) {
            case 2: {
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                }
                this.arrowTimers[0] = 3;
                break;
            }
            case 8: {
                // Paging stops at the last page but still flashes the arrow.
                if (this.pageIndex < GameScreen.dialog.getPageCount() - 1) {
                    ++this.pageIndex;
                }
                this.arrowTimers[1] = 3;
                break;
            }
            case 5:
            case 10: {
                if (this.subState == 0) {
                    // Confirm starts the game; back returns to the select screen.
                    GameScreen.nextState = -7;
                    break;
                }
                break;
            }
            case 11: {
                if (this.subState == 0) {
                    GameScreen.nextState = 7;
                    break;
                }
                break;
            }
        }
    }

    private void updateGameInfo() {
        this.setSound((byte)1);
        // Arrow highlights fade after 3 frames, and the sprite animates every frame.
        for (int idx = this.arrowTimers.length - 1; idx >= 0; --idx) {
            if (this.arrowTimers[idx] > 0) {
                --this.arrowTimers[idx];
            }
        }
        GameScreen.sprites[0].update();
    }

    /**
     * Shows the text for the chosen mode in a panel that opens over five frames; returns at once
     * when coming back from pause.
     */
    private void initModeInfo() {
        if (GameScreen.currentState == -10) {
            return;
        }
        GameScreen.dialog.setSize(200, lineHeight * 3);
        GameScreen.dialog.setText(StringTable.modeTexts[GameScreen.mode]);
        GameScreen.dialog.color = 59391;
        this.pageIndex = 0;
        GameScreen.scrollY = 320 - (GameScreen.dialog.height + (lineHeight << 2)) >> 1;
        this.arrowTimers = new byte[2];
        // Picks the style value that drawScaledImage receives for this panel at random.
        this.animPhase = GraphicsUtil.randomInt(3) + 1;
        this.animStep = 0;
        GameScreen.sprites[0].posY = 320 - lineHeight;
    }

    private void paintModeInfo(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        int frame;
        // Open steps 0 to 5 are used as they are, close steps map to 10 - animStep, so step 7
        // draws frame 3.
        if (this.animStep > 5) {
            frame = 10 - this.animStep;
        }
        else {
            frame = this.animStep;
        }
        GraphicsUtil.drawScaledImage(graphics, ImageBank.images[GameScreen.uiImageId], 10, GameScreen.scrollY, 220, GameScreen.dialog.height + (lineHeight << 1), frame, 5, this.animPhase);
        GameScreen.dialog.paint(graphics, 240 - GameScreen.dialog.width >> 1, GameScreen.scrollY + lineHeight + GameScreen.textBaseline, 20, this.pageIndex, true);
        GameScreen.sprites[0].paint(graphics, 0, 0);
        graphics.setClip(0, 300, 240, 20);
        graphics.setColor(16777215);
        graphics.fillRect(0, 300, 240, 20);
        graphics.setColor(1554941);
        graphics.fillRect(0, 302, 240, 16);
        int pageWidth = drawText(graphics, new StringBuffer().append(this.pageIndex + 1).append(" / ").append(GameScreen.dialog.getPageCount()).toString(), 120, 300 + GameScreen.textBaseline, 17, 0);
        drawNavArrow(graphics, 120 - (pageWidth >> 1) - 4 - 12, 305, 0, this.arrowTimers[0] > 0);
        drawNavArrow(graphics, 120 + (pageWidth >> 1) + 4, 305, 2, this.arrowTimers[1] > 0);
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
    }

    private void handleModeInfoKey(int key) {
        // Keys are ignored until the panel is fully open.
        if (this.animStep < 5) {
            return;
        }
        switch (key) {
            case 2: {
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                }
                this.arrowTimers[0] = 3;
                break;
            }
            case 5:
            case 10: {
                // start closing the panel; updateModeInfo moves on when it is shut
                if (this.animStep < 6) {
                    this.animStep = 6;
                }
                break;
            }
            case 8: {
                if (this.pageIndex < GameScreen.dialog.getPageCount() - 1) {
                    ++this.pageIndex;
                }
                this.arrowTimers[1] = 3;
                break;
            }
        }
    }

    /**
     * animStep opens from 0 to 5 and waits at 5; after confirm sets 6 it closes to 10, then resets
     * and moves to game select (7).
     */
    private void updateModeInfo() {
        if (this.animStep != 5) {
            if (this.animStep == 10) {
                this.animStep = 0;
                GameScreen.nextState = 7;
            }
            else if (this.animStep < 10) {
                ++this.animStep;
            }
        }
        for (int idx = this.arrowTimers.length - 1; idx >= 0; --idx) {
            if (this.arrowTimers[idx] > 0) {
                --this.arrowTimers[idx];
            }
        }
        GameScreen.sprites[0].update();
    }

    /**
     * Two rows, on/off and volume, centred at mid-screen with a 35-pixel margin; returns at once
     * when coming back from pause.
     */
    private void initSoundSettings() {
        if (GameScreen.currentState == -10) {
            return;
        }
        this.arrowTimers = new byte[4];
        GameScreen.slideOffset = 35;
        GameScreen.scrollY = 160 - lineHeight;
        GameScreen.dialogHalfWidth = 4;
        GameScreen.soundRow = 0;
        System.out.println(new StringBuffer().append("bSound = ").append(GameScreen.soundOn).toString());
        // The on/off row starts from the current soundOn value.
        GameScreen.soundSelect = (GameScreen.soundOn ? ((byte)0) : ((byte)1));
    }

    private void paintSoundSettings(Graphics graphics) {
        graphics.setFont(GameScreen.font);
        if (!GameScreen.inGame) {
            this.drawBackground(graphics);
            this.drawBand(graphics, GameScreen.scrollY - lineHeight, lineHeight << 2);
        }
        else {
            paintGame(graphics);
            // In game the panel is drawn over the game instead of the band, a 15-pixel margin
            // wider on each side than the text margin.
            GraphicsUtil.drawScaledImage(graphics, ImageBank.images[GameScreen.uiImageId], GameScreen.slideOffset - 15, GameScreen.scrollY - (lineHeight << 1), 240 - (GameScreen.slideOffset - 15 << 1), lineHeight * 5, 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        int y;
        if (!GameScreen.inGame) {
            y = 15;
        }
        else {
            y = GameScreen.scrollY - (lineHeight << 1) + GameScreen.textBaseline + 4;
        }
        GraphicsUtil.drawOutlinedString(graphics, StringTable.menuTitles[3], 120, y, 17, 0, 16777215);
        graphics.setColor(16777215);
        // boxWidth = 240 - ((35 - 8) << 1) = 186 starting at x 27, so the highlight is centred; it
        // moves down one lineHeight per soundRow.
        int boxWidth = 240 - (GameScreen.slideOffset - (GameScreen.dialogHalfWidth << 1) << 1);
        graphics.drawRoundRect(GameScreen.slideOffset - (GameScreen.dialogHalfWidth << 1), GameScreen.scrollY + lineHeight * GameScreen.soundRow, boxWidth, lineHeight, 20, 20);
        graphics.setColor(59391);
        graphics.drawString("\u58f0\u97f3", GameScreen.slideOffset, GameScreen.scrollY + GameScreen.textBaseline, 20);
        graphics.drawString("\u97f3\u91cf", GameScreen.slideOffset, GameScreen.scrollY + lineHeight + GameScreen.textBaseline, 20);
        // The value column is right-aligned: rightX = 35 + 186 - 26 = 195, the label is centred 4
        // pixels left of it, and the left arrow sits a further label width plus 17 pixels to the
        // left.
        int rightX = GameScreen.slideOffset + boxWidth - 4 - 12 - 10;
        int labelWidth = GameScreen.font.stringWidth(StringTable.onOffLabels[GameScreen.soundSelect]);
        int centerX = rightX - 4 - (labelWidth >> 1);
        int leftX = rightX - labelWidth - 8 - 9;
        graphics.drawString(StringTable.onOffLabels[GameScreen.soundSelect], centerX, GameScreen.scrollY + GameScreen.textBaseline, 17);
        // The volume is shown as soundLevel * 10, from 0 to 100.
        graphics.drawString(new StringBuffer().append(GameScreen.soundLevel * 10).toString(), centerX, GameScreen.scrollY + lineHeight + GameScreen.textBaseline, 17);
        drawNavArrow(graphics, leftX, GameScreen.scrollY + (lineHeight - 9 >> 1), 3, this.arrowTimers[0] > 0);
        drawNavArrow(graphics, rightX, GameScreen.scrollY + (lineHeight - 9 >> 1), 1, this.arrowTimers[1] > 0);
        // Each volume arrow is hidden once the level reaches its end.
        if (GameScreen.soundLevel > 0) {
            drawNavArrow(graphics, leftX, GameScreen.scrollY + lineHeight + (lineHeight - 9 >> 1), 3, this.arrowTimers[2] > 0);
        }
        if (GameScreen.soundLevel < 10) {
            drawNavArrow(graphics, rightX, GameScreen.scrollY + lineHeight + (lineHeight - 9 >> 1), 1, this.arrowTimers[3] > 0);
        }
        drawSoftKeyLabel(graphics, 2, 2, 318, (byte)1);
    }

    private void updateSoundSettings() {
        if (this.arrowTimers != null) {
            for (int idx = this.arrowTimers.length - 1; idx >= 0; --idx) {
                if (this.arrowTimers[idx] > 0) {
                    --this.arrowTimers[idx];
                }
            }
        }
    }

    private void handleSoundKey(int key) {
        switch (key) {
            case 2:
            case 8: {
                // With two rows, both row keys just toggle between them.
                if (++GameScreen.soundRow > 1) {
                    GameScreen.soundRow = 0;
                    break;
                }
                break;
            }
            case 4: {
                // On row 0 either column key toggles on and off, flashing its own arrow.
                if (GameScreen.soundRow == 0) {
                    if (++GameScreen.soundSelect > 1) {
                        GameScreen.soundSelect = 0;
                    }
                    this.arrowTimers[0] = 3;
                    break;
                }
                // Volume changes apply to the player immediately and stop at 0 and 10.
                if (GameScreen.soundLevel > 0) {
                    --GameScreen.soundLevel;
                    GameScreen.soundPlayer.setVolume(GameScreen.soundLevel);
                }
                this.arrowTimers[2] = 3;
                break;
            }
            case 6: {
                if (GameScreen.soundRow == 0) {
                    if (++GameScreen.soundSelect > 1) {
                        GameScreen.soundSelect = 0;
                    }
                    this.arrowTimers[1] = 3;
                    break;
                }
                if (GameScreen.soundLevel < 10) {
                    ++GameScreen.soundLevel;
                    GameScreen.soundPlayer.setVolume(GameScreen.soundLevel);
                }
                this.arrowTimers[3] = 3;
                break;
            }
            case 10: {
                // Music counts as on only when "on" is selected and the level is above 0. Out of
                // game it starts looping at once; in game nothing starts here. Turning it off
                // stops the player either way, and only soundLevel is saved in block 1.
                GameScreen.soundOn = (GameScreen.soundSelect == 0 && GameScreen.soundLevel != 0);
                if (GameScreen.soundOn) {
                    if (!GameScreen.inGame) {
                        GameScreen.soundPlayer.setVolume(GameScreen.soundLevel);
                        GameScreen.soundPlayer.loop(-1);
                        GameScreen.soundState = 1;
                    }
                }
                else {
                    GameScreen.soundPlayer.stop();
                    GameScreen.soundState = 2;
                }
                System.out.println(new StringBuffer().append(" bSound = ").append(GameScreen.soundOn).toString());
                this.saveData(1);
                GameScreen.nextState = -6;
                break;
            }
        }
    }

    /**
     * Shows the current game's description in game, or the general text otherwise; returns at once
     * when coming back from pause.
     */
    private void initIntro() {
        if (GameScreen.currentState == -10) {
            return;
        }
        GameScreen.dialog.setSize(208, 260);
        GameScreen.dialog.color = 59391;
        String text;
        if (GameScreen.inGame) {
            text = StringTable.gameDescriptions[GameScreen.savedChoice];
        }
        else {
            text = "\u4e16\u535a\u6e38\u620f\u5802\u75315\u4e2a\u5177\u6709\u6311\u6218\u6027\u548c\u72ec\u7279\u521b\u610f\u7684\u6e38\u620f\u7ec4\u6210\uff0c\u60a8\u5c06\u63a7\u5236\u53ef\u7231\u7684\u6d77\u5b9d\u5728\u4e16\u535a\u573a\u9986\u4e0a\u4e00\u5c55\u8eab\u624b\u3002\u5728\u6311\u6218\u60a8\u7684\u89c2\u5bdf\u529b\uff0c\u64cd\u4f5c\u529b\uff0c\u8bb0\u5fc6\u529b\uff0c\u53cd\u5e94\u529b\u548c\u7efc\u5408\u80fd\u529b\u7684\u540c\u65f6\uff0c\u8fd8\u80fd\u6b23\u8d4f\u5230\u4e2d\u56fd\u9986\uff0c\u82ac\u5170\u9986\u7b49\u4eae\u4e3d\u7684\u4e16\u535a\u573a\u9986\u3002\u6bcf\u4e2a\u6e38\u620f\u5f00\u59cb\u65f6\uff0c\u90fd\u4f1a\u6709\u8be6\u7ec6\u7684\u64cd\u4f5c\u8bf4\u660e\u3002\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u6392\u884c\u699c\uff0c\u5c06\u5355\u4e2a\u6e38\u620f\u7684\u79ef\u5206\u6210\u7ee9\u8fdb\u884c\u4e0a\u4f20\u3002\u8fd0\u8425\u65b9\u6309\u7167\u4e0a\u4f20\u79ef\u5206\u7684\u6392\u540d\u8fdb\u884c\u62bd\u5956\uff0c\u5c06\u628a\u5177\u6709\u4e16\u535a\u7eaa\u5ff5\u610f\u4e49\u7684\u793c\u54c1\u56de\u9988\u7ed9\u73a9\u5bb6\u3002\u8be5\u6e38\u620f\u53ca\u76f8\u5173\u6d3b\u52a8\u7684\u6700\u7ec8\u89e3\u91ca\u6743\u5f52\u793a\u4f8b\u5185\u5bb9\u516c\u53f8\u6240\u6709\uff01\u795d\u60a8\u5728\u4e16\u535a\u73a9\u5f97\u6109\u5feb\uff01";
        }
        GameScreen.dialog.setText(text);
        this.pageIndex = 0;
        // In game the panel opens from step 0 over the game; out of game it starts fully open at
        // 5.
        this.animStep = (GameScreen.inGame ? 0 : 5);
        this.animPhase = 3;
        this.arrowTimers = new byte[2];
        GameScreen.scrollY = 20;
    }

    private void paintIntro(Graphics graphics) {
        if (GameScreen.inGame) {
            paintGame(graphics);
            GraphicsUtil.drawScaledImage(graphics, ImageBank.images[GameScreen.uiImageId], 6, GameScreen.scrollY, 228, GameScreen.dialog.height, this.animStep, 5, this.animPhase);
        }
        else {
            this.drawBackground(graphics);
            this.drawBand(graphics, GameScreen.scrollY, GameScreen.dialog.height + Math.abs(GameScreen.textBaseline));
        }
        // Text is drawn only once the panel is fully open.
        if (this.animStep == 5) {
            graphics.setClip(0, 0, 240, 320);
            GameScreen.dialog.paint(graphics, 16, GameScreen.scrollY + GameScreen.textBaseline, 20, this.pageIndex, true);
        }
        if (GameScreen.dialog.getPageCount() > 1) {
            int pageWidth = drawText(graphics, new StringBuffer().append(this.pageIndex + 1).append(" / ").append(GameScreen.dialog.getPageCount()).toString(), 120, 300 + (20 - GameData.glyphHeights[0] >> 1), 17, 0);
            drawNavArrow(graphics, 120 - (pageWidth >> 1) - 4 - 12, 305, 0, this.arrowTimers[0] > 0);
            drawNavArrow(graphics, 120 + (pageWidth >> 1) + 4, 305, 2, this.arrowTimers[1] > 0);
        }
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
    }

    private void handleIntroKey(int key) {
        switch (key) {
            case 2: {
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                }
                this.arrowTimers[0] = 3;
                break;
            }
            case 8: {
                if (this.pageIndex < GameScreen.dialog.getPageCount() - 1) {
                    ++this.pageIndex;
                }
                this.arrowTimers[1] = 3;
                break;
            }
            case 10: {
                // Confirm returns to the menu; there is no back-key case.
                GameScreen.nextState = -6;
                break;
            }
        }
    }

    private void updateIntro() {
        if (!GameScreen.inGame) {
            this.setSound((byte)1);
        }
        // animStep opens to 5 and holds there.
        if (this.animStep != 5 && this.animStep < 10) {
            ++this.animStep;
        }
        for (int idx = this.arrowTimers.length - 1; idx >= 0; --idx) {
            if (this.arrowTimers[idx] > 0) {
                --this.arrowTimers[idx];
            }
        }
    }

    /**
     * The dialog text is set on every entry, but the page and arrow timers are kept on return from
     * pause.
     */
    private void initCredits() {
        GameScreen.dialog.setSize(220, 260);
        GameScreen.dialog.setText("\u5173\u4e8e\u6211\u4eec%n%%n%\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5185\u5bb9\u516c\u53f8%n%\u5ba2\u670d\u7535\u8bdd\uff1a010-5550100%n%\u5ba2\u670d\u90ae\u7bb1\uff1asupport@content-provider.example%n%\u6e38\u620f\u5f00\u53d1\uff1a\u793a\u4f8b\u5f00\u53d1\u516c\u53f8%n%www.game-studio.example");
        GameScreen.dialog.color = 59391;
        if (GameScreen.currentState != -10) {
            this.pageIndex = 0;
            this.arrowTimers = new byte[2];
        }
    }

    private void paintCredits(Graphics graphics) {
        this.drawBackground(graphics);
        this.drawBand(graphics, 20, GameScreen.dialog.height + Math.abs(GameScreen.textBaseline));
        GameScreen.dialog.paint(graphics, 10, 20 + GameScreen.textBaseline, 20, this.pageIndex, true);
        graphics.setClip(0, 300, 240, 20);
        graphics.setColor(16777215);
        graphics.fillRect(0, 300, 240, 20);
        graphics.setColor(1554941);
        graphics.fillRect(0, 302, 240, 16);
        int pageWidth = drawText(graphics, new StringBuffer().append(this.pageIndex + 1).append(" / ").append(GameScreen.dialog.getPageCount()).toString(), 120, 300 + (20 - GameData.glyphHeights[0] >> 1), 17, 0);
        drawNavArrow(graphics, 120 - (pageWidth >> 1) - 4 - 12, 305, 0, this.arrowTimers[0] > 0);
        drawNavArrow(graphics, 120 + (pageWidth >> 1) + 4, 305, 2, this.arrowTimers[1] > 0);
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
    }

    private void handleCreditsKey(int key) {
        switch (key) {
            case 2: {
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                }
                this.arrowTimers[0] = 3;
                break;
            }
            case 8: {
                if (this.pageIndex < GameScreen.dialog.getPageCount() - 1) {
                    ++this.pageIndex;
                }
                this.arrowTimers[1] = 3;
                break;
            }
            // Confirm returns to the menu; there is no back-key case.
            case 10: {
                GameScreen.nextState = -6;
                break;
            }
        }
    }

    private void updateCredits() {
        if (!GameScreen.inGame) {
            this.setSound((byte)1);
        }
        for (int idx = this.arrowTimers.length - 1; idx >= 0; --idx) {
            if (this.arrowTimers[idx] > 0) {
                --this.arrowTimers[idx];
            }
        }
    }

    /**
     * Builds the quit question in a panel four rows high; returns at once when coming back from
     * pause.
     */
    private void initExitConfirm() {
        if (GameScreen.currentState == -10) {
            return;
        }
        GameScreen.dialog.setSize(220, 160);
        GameScreen.dialog.setText("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f");
        GameScreen.dialog.color = 16777215;
        GameScreen.exitHeight = lineHeight << 2;
        // Centres the panel above the soft-key row: with lineHeight 20, (320 - 20 - 80) >> 1 =
        // 110.
        GameScreen.exitY = 320 - lineHeight - GameScreen.exitHeight >> 1;
        this.animStep = 0;
        this.animPhase = 3;
    }

    private void paintExitConfirm(Graphics graphics) {
        // The menu stays visible under the question.
        this.paintMenu(graphics);
        GraphicsUtil.drawScaledImage(graphics, ImageBank.images[GameScreen.uiImageId], 10, GameScreen.exitY, 220, GameScreen.exitHeight, this.animStep, 5, this.animPhase);
        if (this.animStep == 5) {
            GameScreen.dialog.paint(graphics, 10, GameScreen.exitY + (GameScreen.exitHeight - lineHeight >> 1), 17, -1, true);
        }
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
    }

    private void handleExitKey(int key) {
        // Keys are ignored until the panel is fully open.
        if (this.animStep != 5) {
            return;
        }
        switch (key) {
            case 5:
            case 10: {
                if (GameScreen.inGame) {
                    // Leaving a game puts track 0 back if another track is playing, shuts the game
                    // world down and returns to game select.
                    if (GameScreen.soundOn && GameScreen.soundPlayer.trackIndex != 0 && GameScreen.soundState == 1) {
                        GameScreen.soundPlayer.loadTrack(0);
                        GameScreen.soundState = 2;
                    }
                    GameScreen.gameWorld.shutdown();
                    this.menuIndex = 0;
                    GameScreen.nextState = 7;
                    GameScreen.inGame = false;
                    break;
                }
                // Outside a game, confirming goes to the closing picture (-9).
                GameScreen.nextState = -9;
                break;
            }
            case 11: {
                GameScreen.nextState = -6;
                break;
            }
        }
    }

    private void updateExitConfirm() {
        if (!GameScreen.inGame) {
            this.setSound((byte)1);
        }
        if (this.animStep != 5 && this.animStep < 10) {
            ++this.animStep;
        }
    }

    private static void paintPause(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(GameScreen.font);
        graphics.setColor(16777215);
        // Anchor 33 is HCENTER|BOTTOM, so the text sits just above the screen's centre line.
        graphics.drawString("\u6682\u505c", 120, 160, 33);
        drawSoftKeyLabel(graphics, 2, 238, 306, (byte)1);
    }

    private void handlePauseKey(int key) {
        if (key == 10) {
            // Out of game the menu track is reloaded through playSound; in game the pending track
            // is reloaded.
            if (!GameScreen.inGame) {
                playSound((byte)0);
            }
            else {
                GameScreen.soundPlayer.trackIndex = -1;
                if (GameScreen.pendingSound > -1) {
                    GameScreen.soundPlayer.loadTrack(GameScreen.pendingSound);
                    GameScreen.soundState = 2;
                }
            }
            // Returns to the interrupted screen, whose init sees currentState -10 and, where it
            // checks for it, keeps its layout.
            GameScreen.nextState = this.previousState;
        }
    }

    private void updatePause() {
        // Stops the music if it is playing.
        this.setSound((byte)2);
    }

    /**
     * Out of game opens the game grid at game 0; in game opens the list view of the game being
     * played. Returns at once when coming back from pause.
     */
    private void initRank() {
        if (GameScreen.currentState == -10) {
            return;
        }
        if (!GameScreen.inGame) {
            this.rankTab = 0;
        }
        else {
            this.rankTab = GameScreen.savedChoice;
        }
        this.subState = ((!GameScreen.inGame) ? 0 : 1);
        GameScreen.dialogHalfWidth = 15;
        GameScreen.scrollY = 75;
        GameScreen.buttonGap = 15;
        // Same grid layout as game select: x starts at 13, rows 83 pixels apart.
        GameScreen.slideOffset = 240 - (GameScreen.buttonGap << 1) - 183 >> 1;
        GameScreen.dialog.setSize(230, 320);
        GameScreen.dialog.color = 16777215;
        int menuSlot = 0;
        if (GameScreen.menuImages == null) {
            GameScreen.menuImages = new int[GameData.menuImageNames.length + GameData.menuImageAliases.length + 7];
            for (int idx = 0; idx < GameData.menuImageNames.length; ++idx) {
                GameScreen.menuImages[menuSlot] = ImageBank.register(GameData.menuImageNames[idx]);
                ++menuSlot;
            }
            for (int idx = 0; idx < GameData.menuImageAliases.length; ++idx) {
                GameScreen.menuImages[menuSlot] = ImageBank.register(GameData.menuImageAliases[idx]);
                ++menuSlot;
            }
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menuBg1");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("selectBg");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menu_10");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("ui01");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("ui02");
            GameScreen.menuImages[menuSlot++] = ImageBank.register("menuBg2");
            GameScreen.menuImages[menuSlot] = ImageBank.register("menuBg3");
            for (int idx = 0; idx < GameScreen.menuImages.length; ++idx) {
                GameScreen.images.loadNow(GameScreen.menuImages[idx]);
            }
            if (GameScreen.bgImageId == -1) {
                GameScreen.bgImageId = ImageBank.register("bg06_3");
                GameScreen.images.loadNow(GameScreen.bgImageId);
            }
        }
    }

    private void paintRank(Graphics graphics) {
        if (!GameScreen.inGame) {
            this.drawBackground(graphics);
        }
        else {
            paintGame(graphics);
        }
        graphics.setFont(GameScreen.font);
        graphics.setColor(59391);
        if (!GameScreen.inGame) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(StringTable.gameNames[this.rankTab], 120, 10, 17);
        }
        if (this.subState == 0) {
            this.drawBand(graphics, GameScreen.scrollY - 4, (61 + (GameScreen.dialogHalfWidth * 3 >> 1)) * 2 + 4);
            int offX = 0;
            // Unlike game select, every game shows its open icon here.
            for (int idx = 0; idx < 5; ++idx) {
                if (idx > 2) {
                    offX = 30;
                }
                Image image;
                int x;
                int y;
                int dy;
                if (idx == this.rankTab) {
                    graphics.drawImage(ImageBank.images[GameScreen.menuImages[5 + idx]], GameScreen.slideOffset + offX + idx % 3 * (61 + GameScreen.buttonGap), GameScreen.scrollY + 8 + idx / 3 * (61 + (GameScreen.dialogHalfWidth * 3 >> 1)) + (GameScreen.dialogHalfWidth >> 1), 20);
                    image = ImageBank.images[GameScreen.menuImages[11]];
                    x = GameScreen.slideOffset + offX + idx % 3 * (61 + GameScreen.buttonGap) - 12;
                    y = GameScreen.scrollY + 8 + idx / 3 * (61 + (GameScreen.dialogHalfWidth * 3 >> 1)) - 8;
                    dy = GameScreen.dialogHalfWidth >> 1;
                }
                else {
                    image = ImageBank.images[GameScreen.menuImages[5 + idx]];
                    x = GameScreen.slideOffset + offX + idx % 3 * (61 + GameScreen.buttonGap);
                    y = GameScreen.scrollY + 8;
                    dy = idx / 3 * (61 + (GameScreen.dialogHalfWidth * 3 >> 1));
                }
                graphics.drawImage(image, x, y + dy, 20);
            }
        }
        else if (this.subState == 1) {
            // Centres a list ten glyph rows tall: with 14-pixel glyphs, (320 - 10 * 18) >> 1 = 70.
            int x = 320 - 10 * (GameData.glyphHeights[0] + 4) >> 1;
            this.drawBand(graphics, x - 4, lineHeight * 6 + 8);
            GameScreen.dialog.paint(graphics, 0, x + GameScreen.textBaseline, 17, -1, true);
        }
        // Soft keys are drawn only in state 11, so paintPhoneEntry can reuse this view without
        // them.
        if (GameScreen.currentState == 11) {
            byte side;
            if (this.subState == 0) {
                side = 1;
            }
            else if (this.subState == 1) {
                side = 4;
            }
            else {
                drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
                return;
            }
            drawSoftKeyLabel(graphics, 2, 238, 318, side);
            drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
        }
    }

    private void handleRankKey(int key) {
        switch (key) {
            case 2: {
                if (this.subState == 0) {
                    // Grid navigation works as on game select, and only in the grid view.
                    this.rankTab = (this.rankTab + 5 - 3) % 5;
                }
                break;
            }
            case 8: {
                if (this.subState == 0) {
                    this.rankTab = (this.rankTab + 3) % 5;
                }
                break;
            }
            case 4: {
                if (this.subState == 0) {
                    this.rankTab = (this.rankTab + StringTable.gameNames.length - 1) % StringTable.gameNames.length;
                }
                break;
            }
            case 6: {
                if (this.subState == 0) {
                    this.rankTab = (this.rankTab + 1) % StringTable.gameNames.length;
                    break;
                }
                break;
            }
            case 5:
            case 10: {
                // Starts score submission with the top table score of the highlighted game and an
                // empty phone number.
                if (this.subState == 0) {
                    GameScreen.nextState = 12;
                    this.score = GameScreen.scores[this.rankTab][0];
                    this.phoneNumber = "";
                    break;
                }
                if (this.subState == 1) {
                    break;
                }
                break;
            }
            case 11: {
                // Back leaves for the menu from the grid or from an in-game list; an out-of-game
                // list returns to the grid.
                if (this.subState != 0) {
                    if (this.subState != 1) {
                        break;
                    }
                    if (!GameScreen.inGame) {
                        this.subState = 0;
                        break;
                    }
                }
                GameScreen.nextState = -6;
                break;
            }
        }
    }

    private void loadClosingImage() {
        try {
            // Reads the resource at once; on IOException the trace is printed and closingImage
            // keeps its previous value.
            this.closingImage = Image.createImage("/a.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void paintClosingImage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Anchor 0 places the image by its top-left corner.
        graphics.drawImage(this.closingImage, 0, 0, 0);
    }

    private void updateClosingImage() {
        // Stops the music if it is playing.
        this.setSound((byte)2);
    }

    private void handleQuitKey(int key) {
        switch (key) {
            case 5:
            case 10: {
                // Confirm opens the web page and shuts the program down even when the request
                // fails.
                try {
                    this.app.platformRequest("http://www.game-portal.example");
                }
                catch (ConnectionNotFoundException ex) {
                    System.out.println(ex);
                }
                releaseGame();
                this.stopRunning();
                this.app.destroyApp(true);
                return;
            }
            case 11: {
                // Back stops the music and ends the loop; run() then destroys the midlet.
                stopSound();
                releaseGame();
                this.stopRunning();
                break;
            }
        }
    }

    public static void drawSoftKeyLabel(Graphics graphics, int x, int rightX, int y, byte side) {
        // Bob offset per two frames: ((frameTick >> 1) & 3) runs 0, 1, 2, 3, giving 1, 0, -1, 0
        // over an 8-frame cycle.
        int offset = Math.abs((GameScreen.frameTick >> 1 & 3) - 2) - 1;
        if (side == 1) {
            // The icon strip is drawn by its bottom-left corner (anchor 36) and clipped to a 19x16
            // cell: side 1 shows image columns 0 to 18 at x, side 2 columns 19 to 37 ending at
            // rightX, side 3 columns 38 to 56 at x.
            graphics.setClip(x, y - 16 - offset, 19, 16);
            graphics.drawImage(ImageBank.images[GameScreen.softKeyImageId], x, y - offset, 36);
        }
        else if (side == 2) {
            graphics.setClip(rightX - 19, y - 16 - offset, 19, 16);
            graphics.drawImage(ImageBank.images[GameScreen.softKeyImageId], rightX - 38, y - offset, 36);
        }
        else if (side == 3) {
            graphics.setClip(x, y - 16 - offset, 19, 16);
            graphics.drawImage(ImageBank.images[GameScreen.softKeyImageId], x - 38, y - offset, 36);
        }
        else if (side == 4) {
            graphics.setFont(GameScreen.font);
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 240, 320);
            // Side 4 draws a text label instead of an icon, bottom-right aligned at x.
            graphics.drawString("\u8bbe\u7f6e", x, y - offset - GameScreen.textBaseline - 2, 36);
        }
    }

    /**
     * Clips one frame out of the arrow strip. Directions 0 and 2 use 12x9 frames in strip rows 0
     * and 1, active in columns 0 to 11 and inactive in 12 to 23; directions 3 and 1 use 9x18
     * frames starting at strip x 24 and 33 when active and 42 and 51 when not. Any other direction
     * draws nothing.
     */
    public static void drawNavArrow(Graphics graphics, int x, int y, int direction, boolean active) {
        int drawX;
        int drawY;
        switch (direction) {
            case 0: {
                if (active) {
                    graphics.setClip(x, y + 3, 12, 9);
                    drawX = x;
                    drawY = y + 3;
                    break;
                }
                graphics.setClip(x, y + 3, 12, 9);
                drawX = x - 12;
                drawY = y + 3;
                break;
            }
            case 2: {
                if (active) {
                    graphics.setClip(x, y + 3, 12, 9);
                    drawX = x;
                    drawY = y - 9 + 3;
                    break;
                }
                graphics.setClip(x, y + 3, 12, 9);
                drawX = x - 12;
                drawY = y - 9 + 3;
                break;
            }
            case 3: {
                if (active) {
                    graphics.setClip(x, y - 3, 9, 18);
                    drawX = x - 24;
                    drawY = y - 3;
                    break;
                }
                graphics.setClip(x, y - 3, 9, 18);
                drawX = x - 42;
                drawY = y - 3;
                break;
            }
            case 1: {
                if (active) {
                    graphics.setClip(x, y - 3, 9, 18);
                    drawX = x - 33;
                    drawY = y - 3;
                    break;
                }
                graphics.setClip(x, y - 3, 9, 18);
                drawX = x - 51;
                drawY = y - 3;
                break;
            }
            default: {
                return;
            }
        }
        graphics.drawImage(ImageBank.images[GameScreen.arrowImageId], drawX, drawY, 0);
    }

    public static void drawBackground(Graphics graphics) {
        // Tiles the background with one spare tile and scrolls it left one pixel per frame: a
        // 64-pixel image takes 240 / 64 + 2 = 5 tiles, shifted by frameTick % 64.
        for (int idx = 0; idx < 240 / ImageBank.images[GameScreen.bgImageId].getWidth() + 2; ++idx) {
            graphics.drawImage(ImageBank.images[GameScreen.bgImageId], idx * ImageBank.images[GameScreen.bgImageId].getWidth() - GameScreen.frameTick % ImageBank.images[GameScreen.bgImageId].getWidth(), -6, 20);
        }
        // Needs the menu images loaded, since it reads entries 10, 15 and 16.
        drawBackdrop(graphics, GameScreen.menuImages[10], GameScreen.menuImages[15], GameScreen.menuImages[16], true);
    }

    /**
     * Switches music to trackIndex when it differs from the loaded one. The new track is loaded,
     * not started, and only while soundState is 1; pendingSound is cleared and soundState becomes
     * 2.
     */
    public static void playSound(byte trackIndex) {
        if (!GameScreen.soundOn) {
            return;
        }
        if (GameScreen.soundPlayer.trackIndex != trackIndex) {
            GameScreen.soundPlayer.stop();
            GameScreen.soundPlayer.release();
        }
        if (GameScreen.soundPlayer.trackIndex != trackIndex && GameScreen.soundState == 1) {
            GameScreen.pendingSound = -1;
            GameScreen.soundPlayer.loadTrack(trackIndex);
            GameScreen.soundState = 2;
        }
    }

    private static void stopSound() {
        // Stops and releases the player, tolerating a player already set to null, and marks the
        // music stopped.
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.stop();
            GameScreen.soundPlayer.release();
        }
        GameScreen.soundState = 2;
    }

    // command 1 loops the music, 2 stops it, 3 plays it once
    public static void setSound(byte command) {
        if (!GameScreen.soundOn) {
            return;
        }
        byte newState;
        // soundState 1 means playing, and each command is ignored when it would not change that.
        if (command == 2) {
            if (GameScreen.soundState != 1) {
                return;
            }
            GameScreen.soundPlayer.stop();
            newState = 2;
        }
        else if (command == 1) {
            if (GameScreen.soundState == 1) {
                return;
            }
            GameScreen.soundPlayer.setVolume(GameScreen.soundLevel);
            GameScreen.soundPlayer.loop(-1);
            newState = 1;
        }
        else {
            if (command != 3 || GameScreen.soundState == 1) {
                return;
            }
            GameScreen.soundPlayer.setVolume(GameScreen.soundLevel);
            GameScreen.soundPlayer.loop(1);
            newState = 1;
        }
        GameScreen.soundState = newState;
    }

    // block 1 holds settings and player names, block 2 the score table and unlocks
    private void saveData(int block) {
        // Block 1: volume byte, then both player names. Block 2: name and score for each game and
        // slot in row order, then six openLevels bytes and five unlockedFlags bytes; loadData must
        // read the same order.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            if (block == 1) {
                out.writeByte(GameScreen.soundLevel);
                out.writeUTF(this.playerNames[0]);
                out.writeUTF(this.playerNames[1]);
            }
            else if (block == 2) {
                for (int row = 0; row < GameScreen.scoreNames.length; ++row) {
                    for (int col = 0; col < GameScreen.scoreNames[row].length; ++col) {
                        out.writeUTF(GameScreen.scoreNames[row][col]);
                        out.writeInt(GameScreen.scores[row][col]);
                    }
                }
                for (int idx = 0; idx < this.openLevels.length; ++idx) {
                    out.writeByte(this.openLevels[idx]);
                }
                for (int idx = 0; idx < this.unlockedFlags.length; ++idx) {
                    out.writeByte(this.unlockedFlags[idx]);
                }
            }
        }
        catch (Exception ex) {}
        // The record is written even after an exception, holding the bytes written before it.
        GameScreen.recordStore.writeRecord("family", block, buffer.toByteArray());
    }

    /**
     * Reads fields in exactly the order saveData writes them. Returns false when no record exists
     * or any read fails; fields read before the failure keep their new values.
     */
    private boolean loadData(int block) {
        try {
            byte[] data;
            if ((data = GameScreen.recordStore.readRecord("family", block)) == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (block == 1) {
                GameScreen.soundLevel = in.readByte();
                this.playerNames[0] = in.readUTF();
                this.playerNames[1] = in.readUTF();
                System.out.println(new StringBuffer().append("\u8bfb\u53d6\u73a9\u5bb6\u4e00").append(this.playerNames[0]).toString());
                System.out.println(new StringBuffer().append("\u8bfb\u53d6\u73a9\u5bb6\u4e8c").append(this.playerNames[1]).toString());
            }
            else if (block == 2) {
                for (int row = 0; row < GameScreen.scoreNames.length; ++row) {
                    for (int col = 0; col < GameScreen.scoreNames[row].length; ++col) {
                        GameScreen.scoreNames[row][col] = in.readUTF();
                        GameScreen.scores[row][col] = in.readInt();
                    }
                }
                for (int idx = 0; idx < this.openLevels.length; ++idx) {
                    this.openLevels[idx] = in.readByte();
                    System.out.println(new StringBuffer().append("byOpenLevel[ ").append(idx).append(" ]  =").append(this.openLevels[idx]).toString());
                }
                for (int idx = 0; idx < this.unlockedFlags.length; ++idx) {
                    this.unlockedFlags[idx] = in.readByte();
                }
                return true;
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Inserts value into level's table, highest first: the first entry that value equals or beats
     * is replaced, lower entries shift down and the last drops off, and the table is saved only
     * when something changed. With one slot holding 500, a value of 500 replaces it and 480 leaves
     * it.
     */
    public final void recordScore(int level, int value) {
        byte insertAt = -1;
        byte cursor = 0;
        while (cursor < GameScreen.scores[level].length) {
            if (value >= GameScreen.scores[level][cursor]) {
                insertAt = cursor;
                break;
            }
            ++cursor;
        }
        if (insertAt > -1) {
            for (int idx2 = GameScreen.scores[level].length - 1; idx2 > insertAt; --idx2) {
                GameScreen.scores[level][idx2] = GameScreen.scores[level][idx2 - 1];
                GameScreen.scoreNames[level][idx2] = GameScreen.scoreNames[level][idx2 - 1];
            }
            GameScreen.scores[level][insertAt] = value;
            // The entry takes the current player's name.
            GameScreen.scoreNames[level][insertAt] = this.playerNames[GameScreen.currentPlayer];
            this.saveData(2);
        }
    }

    /**
     * Opens level + 1 once score reaches the third entry of GameData.unlockScores[level]. level
     * must be at most 4, since openLevels has six entries; unlockedFlags, with five, is updated
     * only when the index fits.
     */
    public final void unlockLevel(int level, int score) {
        if (score >= GameData.unlockScores[level][2]) {
            int nextLevel = level + 1;
            if (this.openLevels[nextLevel] <= 0) {
                this.openLevels[nextLevel] = 1;
                GameScreen.unlockedFlag = true;
            }
            if (nextLevel < this.unlockedFlags.length && this.unlockedFlags[nextLevel] <= 0) {
                this.unlockedFlags[nextLevel] = 1;
            }
        }
    }

    /**
     * x is twice the row's centre, so 240 centres a row on the screen. The selected frame is moved
     * left and up by half the size difference between the two frames, and its label comes from the
     * second column of the label sheet; the label row is frame times the label height, clipped to
     * a box centred in the frame.
     */
    private void drawMenuItem(Graphics graphics, int labelsId, int frameId, int selectedFrameId, int x, int y, byte frame, boolean selected) {
        int frameIdx = 0;
        if (selected) {
            frameIdx = 1;
        }
        int left = x - GameData.itemWidths[frameIdx] >> 1;
        int top = y;
        int offsetX = 0;
        if (selected) {
            left -= GameData.itemWidths[1] - GameData.itemWidths[0] >> 1;
            top -= GameData.itemHeights[1] - GameData.itemHeights[0] >> 1;
            offsetX = GameData.labelWidths[this.menuStyle];
        }
        drawFrameImage(graphics, left, top, frameId, selectedFrameId, (byte)frameIdx);
        int innerX = GameData.itemWidths[frameIdx] - GameData.labelWidths[this.menuStyle] >> 1;
        int innerY = GameData.itemHeights[frameIdx] - GameData.labelHeights[this.menuStyle] >> 1;
        graphics.setClip(left + innerX, top + innerY, GameData.labelWidths[this.menuStyle], GameData.labelHeights[this.menuStyle]);
        graphics.drawImage(ImageBank.images[labelsId], left + innerX - offsetX, top + innerY - GameData.labelHeights[this.menuStyle] * frame, 20);
    }

    private static void drawFrameImage(Graphics graphics, int x, int y, int normalId, int selectedId, byte frame) {
        int id;
        if (frame == 0) {
            id = normalId;
        }
        else {
            id = selectedId;
        }
        graphics.drawImage(ImageBank.images[id], x, y, 20);
    }

    // picks the menu entries for the current situation and resets the slide-in animation
    private void buildMenuList() {
        GameScreen.itemOffsetX = null;
        GameScreen.itemDirection = null;
        GameScreen.menuAnimDone = false;
        GameScreen.animIndex = 0;
        byte[] items;
        if (!GameScreen.inGame) {
            boolean hasScore = false;
            for (int idx = 0; idx < 5; ++idx) {
                if (GameScreen.scores[idx][0] > 0) {
                    hasScore = true;
                    break;
                }
            }
            if (hasScore) {
                // Main-menu codes: 0 appears only when some game has a score, followed by 1, 3,
                // 10, 4, 5, 6 and 7; the in-game list is 0, 4, 5 and 7. handleMenuKey maps each
                // code to its action.
                items = new byte[] { 0, 1, 3, 10, 4, 5, 6, 7 };
            }
            else {
                items = new byte[] { 1, 3, 10, 4, 5, 6, 7 };
            }
        }
        else {
            items = new byte[] { 0, 4, 5, 7 };
        }
        this.menuItems = items;
        this.menuItemFrames = new byte[this.menuItems.length];
        GameScreen.itemOffsetX = new int[this.menuItems.length];
        GameScreen.itemDirection = new boolean[this.menuItems.length];
        GameScreen.itemActive = new boolean[this.menuItems.length];
        for (int idx = this.menuItemFrames.length - 1; idx >= 0; --idx) {
            // Looks up each row's label-sheet row for this menu style.
            this.menuItemFrames[idx] = GameData.menuFrameTable[this.menuItems[idx]][this.menuStyle];
            if (idx % 2 == 0) {
                GameScreen.itemDirection[idx] = true;
                GameScreen.itemOffsetX[idx] = -120;
            }
            else {
                GameScreen.itemDirection[idx] = false;
                GameScreen.itemOffsetX[idx] = 720;
            }
            // Only row 0 starts active; updateMenu releases the others one per frame.
            GameScreen.itemActive[idx] = idx == GameScreen.animIndex;
        }
    }

    /**
     * Releases every menu image and the background and clears their ids, so the next screen that
     * needs them registers them again.
     */
    public static void releaseMenuImages() {
        if (GameScreen.menuImages != null) {
            for (int idx = GameScreen.menuImages.length - 1; idx >= 0; --idx) {
                ImageBank.release(GameScreen.menuImages[idx]);
            }
        }
        GameScreen.menuImages = null;
        if (GameScreen.bgImageId > -1) {
            ImageBank.release(GameScreen.bgImageId);
        }
        GameScreen.bgImageId = -1;
        ImageBank.cleanUp();
    }

    public static void drawBackdrop(Graphics graphics, int firstId, int secondId, int thirdId, boolean animate) {
        int id = firstId;
        if (animate) {
            // frameTick * 2 / 5 % 4 runs 0, 0, 0, 1, 1, 2, 2, 2, 3, 3 over ten frames, and 3 is
            // folded to 1, so the images cycle first, second, third, second for 3, 2, 3 and 2
            // frames.
            int phase = GameScreen.frameTick * 2 / 5 % 4;
            if (phase == 3) {
                phase = 1;
            }
            if (phase == 1) {
                id = secondId;
            }
            else if (phase != 0) {
                id = thirdId;
            }
        }
        // Anchor 36 pins the image's bottom-left corner to the bottom of the 320-pixel field.
        graphics.drawImage(ImageBank.images[id], 0, 320, 36);
    }

    // draws text from a bitmap font strip; letters, digits and extra glyphs map to frames
    public static int drawText(Graphics graphics, String text, int x, int y, int flags, int fontIndex) {
        // Returns -1 for null text; otherwise draws each character into its own glyph cell and
        // returns the text's width.
        if (text == null) {
            return -1;
        }
        int drawX = x;
        int drawY = y;
        int textWidth;
        if ((flags & Graphics.HCENTER) > 0) {
            // For centring, half of length times glyph width is taken off x: five 10-pixel glyphs
            // start 25 pixels left of x.
            textWidth = text.length() * GameData.glyphWidths[fontIndex] >> 1;
            drawX = x - textWidth;
        }
        else if ((flags & Graphics.RIGHT) > 0) {
            textWidth = text.length() * GameData.glyphWidths[fontIndex];
            drawX = x - textWidth;
        }
        if ((flags & Graphics.VCENTER) > 0) {
            drawY = y - GameData.glyphHeights[fontIndex] >> 1;
        }
        else if ((flags & Graphics.BOTTOM) > 0) {
            drawY = y - GameData.glyphHeights[fontIndex];
        }
        // Letters are matched in lower case.
        String lower = text.toLowerCase();
        int count = 0;
        for (int pos = 0; pos < lower.length(); ++pos) {
            if ((lower.charAt(pos) >= 'a' && lower.charAt(pos) <= 'z') || (lower.charAt(pos) >= 'A' && lower.charAt(pos) <= 'Z')) {
                if (GameData.letterFrames[fontIndex] > -1) {
                    int origin;
                    if (lower.charAt(pos) >= 'a') {
                        origin = 97;
                    }
                    else {
                        origin = 65;
                    }
                    int frameNum = GameData.letterFrames[fontIndex] + (lower.charAt(pos) - origin);
                    graphics.setClip(drawX + GameData.glyphWidths[fontIndex] * pos, drawY, GameData.glyphWidths[fontIndex], GameData.glyphHeights[fontIndex]);
                    // The strip is offset so frame frameNum falls inside cell pos: with 10-pixel
                    // glyphs, pos 2 and frame 5, the cell starts at drawX + 20 and the strip at
                    // drawX - 30, showing strip columns 50 to 59.
                    graphics.drawImage(ImageBank.images[GameScreen.fontImages[fontIndex]], drawX + GameData.glyphWidths[fontIndex] * (pos - frameNum), drawY, 20);
                    continue;
                }
            }
            else if (lower.charAt(pos) >= '0' && lower.charAt(pos) <= '9' && GameData.digitFrames[fontIndex] > -1) {
                int frameNum = GameData.digitFrames[fontIndex] + (lower.charAt(pos) - '0');
                graphics.setClip(drawX + GameData.glyphWidths[fontIndex] * pos, drawY, GameData.glyphWidths[fontIndex], GameData.glyphHeights[fontIndex]);
                graphics.drawImage(ImageBank.images[GameScreen.fontImages[fontIndex]], drawX + GameData.glyphWidths[fontIndex] * (pos - frameNum), drawY, 20);
                continue;
            }
            // Characters without a letter or digit range in this font are looked up in
            // StringTable.fontGlyphs; a character not found draws nothing but still takes a cell.
            for (int idx = 0; idx < StringTable.fontGlyphs[fontIndex].length; ++idx) {
                if (StringTable.fontGlyphs[fontIndex][idx] == lower.charAt(pos)) {
                    int frameNum = GameData.glyphFrames[fontIndex] + idx;
                    graphics.setClip(drawX + GameData.glyphWidths[fontIndex] * pos, drawY, GameData.glyphWidths[fontIndex], GameData.glyphHeights[fontIndex]);
                    graphics.drawImage(ImageBank.images[GameScreen.fontImages[fontIndex]], drawX + GameData.glyphWidths[fontIndex] * (pos - frameNum), drawY, 20);
                    break;
                }
            }
        }
        // Every character counts one glyph width, drawn or not.
        return lower.length() * GameData.glyphWidths[fontIndex];
    }

    public static void drawLoadBar(Graphics graphics, int y, int value, int max) {
        // max must not be 0, or the division below throws ArithmeticException.
        graphics.drawImage(ImageBank.images[GameScreen.loadImages[0]], 54, y, 20);
        // The clip width sets the fill: value 1 of 2 shows 66 of 132 pixels from x 54.
        graphics.setClip(54, y, 132 * value / max, 9);
        // Stamps loadImages[1] at 126 successive x positions from 57, and the clip trims them to
        // the fill.
        for (int idx = 0; idx < 126; ++idx) {
            graphics.drawImage(ImageBank.images[GameScreen.loadImages[1]], 57 + idx, y + 2, 20);
        }
    }

    // fills a translucent ARGB buffer used as a dimming band behind panels
    private void initPixelBuffer(int fill, int width, int height) {
        this.pixels = null;
        // The buffer holds width * height pixels, one row of width per scan line.
        this.pixels = new int[width * height];
        this.bufWidth = width;
        this.bufHeight = height;
        for (int idx = 0; idx < this.pixels.length; ++idx) {
            this.pixels[idx] = fill;
        }
    }

    private void drawPixelBuffer(Graphics graphics, int y) {
        // Centres the buffer horizontally and draws at most the clip height, with alpha blending
        // on.
        graphics.drawRGB(this.pixels, 0, this.bufWidth, 240 - this.bufWidth >> 1, y, this.bufWidth, Math.min(this.bufHeight, graphics.getClipHeight()), true);
    }

    /**
     * Clips to the band so only its slice of the pixel buffer shows, then adds a 2-pixel line at
     * its top and bottom edges.
     */
    private void drawBand(Graphics graphics, int y, int height) {
        graphics.setClip(0, y, 240, height);
        this.drawPixelBuffer(graphics, y);
        graphics.setColor(10790052);
        graphics.fillRect(0, y, 240, 2);
        graphics.fillRect(0, y + height - 2, 240, 2);
    }

    /**
     * Stops the previously active slot if it is playing, then resumes the chosen slot at the
     * current volume and records it as active with slot state 3.
     */
    public static void selectSoundSlot(byte slot) {
        if (!GameScreen.soundOn) {
            return;
        }
        if (GameScreen.soundSlots[GameScreen.activeSoundSlot].getState() == Player.STARTED) {
            GameScreen.soundSlots[GameScreen.activeSoundSlot].stop();
        }
        GameScreen.soundSlots[slot].setVolume(GameScreen.soundLevel);
        GameScreen.soundSlots[slot].resume();
        GameScreen.soundSlotState[slot] = 3;
        GameScreen.activeSoundSlot = slot;
    }

    /**
     * Sets the upload prompt and lays out the ranking columns and phone number; returns at once
     * when coming back from pause.
     */
    private void initScoreSubmit() {
        if (GameScreen.currentState == -10) {
            return;
        }
        GameScreen.dialog.setSize(230, 320);
        GameScreen.dialog.color = 16777215;
        GameScreen.dialog.setText(new StringBuffer().append("\u5f97\u5206    ").append(this.score).append("%n%").append("%n%").append("\u4e0a\u4f20\u79ef\u5206\uff0c\u6709\u673a\u4f1a\u83b7\u5f97\u5927\u5956\uff0c\u662f\u5426\u4e0a\u4f20\uff1f").toString());
        int labelWidth = GameScreen.font.stringWidth(StringTable.rankHeaders[0]);
        for (int idx = 1; idx < StringTable.rankHeaders.length; ++idx) {
            labelWidth = Math.max(labelWidth, GameScreen.font.stringWidth(StringTable.rankHeaders[idx]));
        }
        // Centres three columns of the widest header width: with headers 40 pixels wide, gap is
        // (240 - 120) / 3 = 40 and the centres are 40, 120 and 200.
        int gap = (240 - 3 * labelWidth) / 3;
        for (int idx = 0; idx < this.columnX.length; ++idx) {
            this.columnX[idx] = (gap >> 1) + (labelWidth + gap) * idx + (labelWidth >> 1);
        }
        this.rankLoaded = false;
        this.rankTimer = 0;
        this.phoneSending = false;
        this.phoneInput = false;
        // Centres 11 glyphs: with 12-pixel glyphs, (240 - 132) >> 1 = 54.
        this.phoneX = 240 - GameData.glyphWidths[0] * 11 >> 1;
    }

    private void paintPhoneEntry(Graphics graphics) {
        // The rank view is drawn underneath; paintRank skips its soft keys because the state is
        // 12.
        this.paintRank(graphics);
        graphics.setFont(GameScreen.font);
        graphics.setClip(0, 0, 240, 320);
        // A panel six rows tall, centred: with lineHeight 20 it is 120 pixels high and starts at y
        // 100.
        int panelH = lineHeight * 6;
        int panelY = 320 - panelH >> 1;
        this.drawBand(graphics, panelY - 4, panelH + 8);
        if (this.phoneInput) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            GameScreen.dialog.paint(graphics, 0, panelY + 4, 17, -1, true);
            // The cursor underline shows for 4 frames and hides for 4.
            if (GameScreen.frameTick / 4 % 2 == 0) {
                graphics.fillRect(this.phoneX + (this.phoneCursor - 1) * GameData.glyphWidths[0], panelY + (panelH >> 1) + (lineHeight * 3 >> 1) + GameData.glyphHeights[0], GameData.glyphWidths[0], 1);
            }
            drawText(graphics, this.phoneNumber, this.phoneX, panelY + (panelH >> 1) + (lineHeight * 3 >> 1), 20, 0);
        }
        else if (!this.rankLoaded && !this.phoneSending) {
            GameScreen.dialog.paint(graphics, 0, panelY + 4, 17, -1, true);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("\u6309\u20180\u2019\u8bbe\u7f6e\u624b\u673a\u53f7", 120, 320 - lineHeight + GameScreen.textBaseline, 17);
        }
        graphics.setClip(0, 0, 240, 320);
        // A banner reports either upload while it is in progress (status 0), and failure (status
        // -103) or throttling otherwise.
        if (this.network.pollScoreStatus() == 0 || this.network.pollMobileStatus() == 0) {
            graphics.setColor(8388352);
            graphics.fillRect(0, 160, 240, 20);
            graphics.setColor(0);
            graphics.drawString("\u8fde\u63a5\u4e2d", 120, 160 + GameScreen.textBaseline, 17);
        }
        else if (this.network.pollScoreStatus() == -103 || this.network.pollMobileStatus() == -103 || ScoreClient.isThrottled()) {
            graphics.setColor(8388352);
            graphics.fillRect(0, 160, 240, 20);
            graphics.setColor(0);
            graphics.drawString("\u8fde\u63a5\u5931\u8d25", 120, 160 + GameScreen.textBaseline, 17);
        }
        if (this.rankLoaded) {
            // rankTimer advances here in paint, once per repaint, up to 5.
            if (this.rankTimer < 5) {
                ++this.rankTimer;
            }
            if (this.rankTimer == 5 && !this.phoneInput) {
                graphics.setColor(16777215);
                graphics.drawString(StringTable.rankTitles[1], 120, panelY + GameScreen.textBaseline, 17);
                graphics.drawString(StringTable.rankHeaders[0], this.columnX[0], panelY + lineHeight + GameScreen.textBaseline, 17);
                graphics.drawString(StringTable.rankHeaders[3], this.columnX[1], panelY + lineHeight + GameScreen.textBaseline, 17);
                graphics.drawString(StringTable.rankHeaders[2], this.columnX[2], panelY + lineHeight + GameScreen.textBaseline, 17);
                if (this.rankRows != null) {
                    int rowSpacing = GameData.glyphHeights[0] + 4;
                    for (int row = 0; row < 3; ++row) {
                        GraphicsUtil.drawDigits(graphics, ImageBank.images[GameScreen.digitImageId], this.columnX[0], panelY + (lineHeight << 1) + rowSpacing * row, row + 1, 11, 14, false);
                        if (this.rankRows.length >= 3 * (row + 1)) {
                            // For names longer than six characters, only the part from index 7 is
                            // drawn.
                            if (this.rankRows[3 * row + 1].length() > 6) {
                                drawText(graphics, this.rankRows[3 * row + 1].substring(7), this.columnX[1], panelY + (lineHeight << 1) + rowSpacing * row, 17, 0);
                            }
                            drawText(graphics, this.rankRows[3 * row + 2], this.columnX[2], panelY + (lineHeight << 1) + rowSpacing * row, 17, 1);
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    GraphicsUtil.drawOutlinedString(graphics, new StringBuffer().append("\u5f53\u524d\u6392\u540d:").append(this.myRank).toString(), 120, panelY + panelH - lineHeight, 17, 16776960, 16711680);
                }
            }
            else {
                graphics.setColor(8388352);
                graphics.fillRect(0, 160, 240, lineHeight);
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                String msg;
                if (this.phoneInput) {
                    msg = "\u8bbe\u7f6e\u6210\u529f";
                }
                else {
                    msg = "\u8fde\u63a5\u6210\u529f";
                }
                graphics.drawString(msg, 120, 160 + GameScreen.textBaseline, 17);
            }
        }
        if (this.phoneInput) {
            if (this.phoneCursor == 11) {
                drawSoftKeyLabel(graphics, 2, 238, 318, (byte)4);
            }
        }
        else {
            if (!this.rankLoaded) {
                drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
            }
        }
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
    }

    // key 20 is digit 0, keys 21..29 are digits 1..9
    private void handlePhoneKey(int key) {
        // Keys are ignored while a score upload is in progress.
        if (this.network.pollScoreStatus() == 0) {
            return;
        }
        switch (key) {
            case 5:
            case 10: {
                if (this.phoneInput) {
                    // The phone number is sent only when all 11 digits are in.
                    if (this.phoneNumber != null && this.phoneCursor == 11) {
                        this.network.startMobileUpdate(this.phoneNumber);
                        this.phoneSending = true;
                    }
                    return;
                }
                if (!this.rankLoaded) {
                    // Without a ranking yet, confirm uploads the score.
                    this.network.startScoreUpload("com", this.score);
                    this.rankTimer = 0;
                }
                return;
            }
            case 11: {
                if (this.phoneInput) {
                    // Back deletes the last digit; deleting the last one restores the upload
                    // prompt and leaves phone input.
                    this.phoneCursor = this.phoneNumber.length();
                    if (this.phoneCursor > 0) {
                        --this.phoneCursor;
                        this.phoneNumber = this.phoneNumber.substring(0, this.phoneCursor);
                    }
                    if (this.phoneCursor == 0) {
                        GameScreen.dialog.setText(new StringBuffer().append("\u5f97\u5206    ").append(this.score).append("%n%").append("%n%").append("\u4e0a\u4f20\u79ef\u5206\uff0c\u6709\u673a\u4f1a\u83b7\u5f97\u5927\u5956\uff0c\u662f\u5426\u4e0a\u4f20\uff1f").toString());
                        this.phoneInput = false;
                    }
                    return;
                }
                // Back is ignored while the result banner is still showing; otherwise it returns
                // to the rank screen.
                if (this.rankTimer != 5 && this.rankLoaded) {
                    return;
                }
                GameScreen.nextState = 11;
                return;
            }
            case 20: {
                if (this.phoneInput) {
                    if (this.phoneNumber.length() < 11) {
                        // Appends the digit value key - 20, here 0, as text.
                        this.phoneNumber += key - 20;
                        ++this.phoneCursor;
                    }
                    return;
                }
                // Outside phone input, key 20 switches to phone input with its own prompt text.
                if (!this.rankLoaded && !this.phoneInput) {
                    this.phoneInput = true;
                    GameScreen.dialog.setText("\u8f93\u5165\u624b\u673a\u53f7\u7801%n%%n%\u63d0\u793a\uff1a\u4f1a\u6709\u673a\u4f1a\u83b7\u5f97\u5927\u5956");
                    this.rankTimer = 0;
                    this.phoneCursor = this.phoneNumber.length();
                }
                return;
            }
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29: {
                // Digits 1 to 9 are accepted only during phone input and up to 11 digits.
                if (this.phoneInput && this.phoneNumber.length() < 11) {
                    this.phoneNumber += key - 20;
                    ++this.phoneCursor;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Applies upload results: a finished phone upload shows its success banner and then returns to
     * the upload prompt, and a finished score upload loads the ranking.
     */
    private void updatePhoneEntry() {
        if (!this.rankLoaded) {
            this.setSound((byte)1);
        }
        if (this.phoneInput) {
            // When the phone upload finishes, the success banner starts and the score prompt text
            // is restored for afterwards.
            if (this.phoneSending && this.network.pollMobileStatus() == 1) {
                this.rankTimer = 0;
                this.rankLoaded = true;
                this.phoneSending = false;
                GameScreen.dialog.setText("\u5f97\u5206    " + this.score + "%n%%n%\u4e0a\u4f20\u79ef\u5206\uff0c\u6709\u673a\u4f1a\u83b7\u5f97\u5927\u5956\uff0c\u662f\u5426\u4e0a\u4f20\uff1f");
            }
            else if (!this.phoneSending && this.network.pollMobileStatus() == 1 && this.rankTimer >= 5) {
                this.phoneInput = false;
                this.rankLoaded = false;
            }
        }
        else if (!this.rankLoaded && this.network.pollScoreStatus() == 1) {
            // Stores the parsed rows and the player's own rank; paintPhoneEntry shows them after
            // its 5-frame banner.
            this.rankRows = this.network.parseRanking();
            this.myRank = this.network.ranking;
            this.rankLoaded = true;
            this.phoneSending = false;
        }
    }

    /**
     * Asks whether to quit and open the web page; this init has no pause check, so the prompt is
     * rebuilt on every entry.
     */
    private static void initQuitPrompt() {
        GameScreen.dialog.setSize(220, 300);
        GameScreen.dialog.color = 16777215;
        GameScreen.dialog.setText("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff0c\u5e76\u8bbf\u95ee\u7f51\u9875\uff1f");
    }

    private static void paintQuitPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.dialog.paint(graphics, 10, 160, 17, -1, true);
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)1);
        drawSoftKeyLabel(graphics, 2, 238, 318, (byte)2);
    }

    private void handleWebKey(int key) {
        switch (key) {
            case 10: {
                try {
                    // If the request throws ConnectionNotFoundException, the prompt stays up;
                    // otherwise the music is stopped and its player dropped, and the loop ends so
                    // run() destroys the midlet.
                    this.app.platformRequest("http://www.game-portal.example");
                    stopSound();
                    GameScreen.soundPlayer = null;
                    releaseGame();
                    this.stopRunning();
                    return;
                }
                catch (ConnectionNotFoundException ex) {
                    break;
                }
            }
            case 11: {
                // Back returns to the menu.
                GameScreen.nextState = -6;
                return;
            }
            default:
                break;
        }
    }
}
