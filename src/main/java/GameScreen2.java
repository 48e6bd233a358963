/*
 * Runs five mini-game stages (states 50 to 54) plus loading (40), a two-player handover (57),
 * results (56) and an end screen (58) as a small state machine driven by the host screen. The host
 * calls enterPendingState to run a state's entry method when pendingState differs from
 * currentState, then update, paint and the key handlers dispatch on currentState to per-stage
 * methods. The stages share a pool of sprites, a pool of floating labels and the static vars
 * array, whose size and slot meanings selectLevelAssets and each entry method set per stage.
 * Loading is spread over frames through loadStep and then hands over to playState. Every stage
 * stores earnedScore and requests 56 in single mode or 57 in two-player mode, and 57 either sends
 * player 2 back to the same stage or moves on to 56.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {

    /**
     * Host screen object; its menuIndex, firstVisible, animStep, animPhase, pageIndex and
     * playerNames fields are read or written here, and its unlockLevel and recordScore methods
     * receive the single-player result.
     */
    public GameScreen game;
    /**
     * State requested for the next enterPendingState call; reset sets it to 40 and stage or result
     * logic sets it to a stage, 56 or 57. It takes effect only when it differs from currentState.
     */
    public int pendingState;
    /**
     * State that paint, update and the key handlers dispatch on. It is static so the static
     * helpers can see it; reset sets it to -1 so that any pending state counts as a change.
     */
    public static int currentState;
    /**
     * State that was current before the last switch; the player-switch state returns here so the
     * second player replays the same stage.
     */
    public int previousState;
    /**
     * Stage state chosen by selectLevelAssets (50 to 54); loading hands over to it in its last
     * step.
     */
    public int playState;
    /**
     * Pooled sprites built during loading, spriteCount long. Slot 0 is the player or main object
     * in every stage; a slot whose actionState is 0 is skipped by painting and updates and can be
     * taken by spawnSprite.
     */
    public static Sprite[] sprites;
    private AnimationLoader loader;
    /**
     * Pooled floating labels and effects, particleCount long; kind 0 marks a free entry,
     * spawnParticle and spawnEffect take the first free one, and a new label is dropped when all
     * are busy.
     */
    public FloatingLabel[] particles;
    private byte particleCount;
    private byte spriteCount;
    private int spriteTypeCount;
    /**
     * Sprite type ids handed to the animation loader; entry 0 also seeds every pooled sprite
     * before spawnSprite gives it a real id.
     */
    private short[] spriteTypes;
    /**
     * Stage-specific level value. Ice blocks counts it up from 1 per cleared round; the duck stage
     * counts it down from 5 as score thresholds pass, so a lower value is harder there; the number
     * stage starts it at 3.
     */
    public int difficulty;
    /**
     * Per-stage scratch array; its length comes from selectLevelAssets and the same index means
     * different things in each stage, as set by each entry method.
     */
    public static int[] vars;
    /**
     * Left margin and gap of the 3x3 memory grid; with 30 and 40-pixel cells the columns start at
     * x 30, 100 and 170.
     */
    private int offsetX;
    /**
     * ImageBank handles for imageNames in the same order, so stage code reads fixed positions such
     * as imageIds[1]; released entries become -1.
     */
    private int[] imageIds;
    private int barRightId;
    private int barLeftId;
    private int barFillId;
    private int barIconId;
    private int pressId;
    private int[] endImageIds;
    /**
     * Holds level image names during loading and is reused as the result menu's label list in
     * state 56, where enterResults and handleResultKey overwrite it.
     */
    private String[] imageNames;
    /**
     * Duck stage only: row 0 holds the sprite ids for ordinary spawns, row 1 the two ids for the
     * lane spawns.
     */
    private int[][] spawnTable;
    /**
     * Loading step; updateLoading advances it once per frame until loaded is true, and
     * paintLoading shows it as the bar's progress.
     */
    public int loadStep;
    /**
     * Images waiting in ImageBank; the load bar's total is this plus four for the steps that load
     * no image.
     */
    private int imageLoadCount;
    private boolean loaded;
    private String message;
    /**
     * While true most stage logic pauses, the dialog is drawn and the action key pages through it;
     * advanceMessage clears it after the last page.
     */
    private boolean messageActive;
    /**
     * Set when balance or memory starts; their game logic runs only while it is true.
     */
    private boolean inPlay;
    /**
     * Shared end flag; updateGameOver sets it for the memory stage, and balance and memory stop
     * their game logic once it is set.
     */
    public static boolean levelComplete;
    /**
     * Memory stage: the sequence to remember. The first vars[3] entries hold distinct picture
     * indices from shuffle; the rest stay -1.
     */
    private int[] cardValues;
    /**
     * Memory stage: the picture in each of the nine grid cells after dealCards; all nine end up
     * distinct.
     */
    private int[] cardRevealed;
    /**
     * Memory stage: a cell's own index once it has been picked correctly, -1 otherwise; it blocks
     * re-picking and places the match mark.
     */
    private int[] cardMatched;
    /**
     * Number stage: one int[4] per row holding left operand, right operand, operator 0 to 3 and
     * the part of the answer still to type.
     */
    private int[][] valueGrid;
    /**
     * Formatted equation text per row, rebuilt by formatEquation whenever a row's problem changes.
     */
    private String[] valueLabels;
    /**
     * Number stage: true while a row holds a problem that has not been answered; updateNumberGame
     * refills rows whose flag is false.
     */
    private boolean[] filled;
    /**
     * Decimal digits of the selected row's answer not yet typed; handleDigitKey compares the first
     * character with each digit key and drops it on a match.
     */
    private String currentInput;
    /**
     * Score of the stage just finished, copied from the stage's score slot before moving to
     * results or the player switch.
     */
    private int earnedScore;
    /**
     * Frames since the results screen opened, capped at 30; drives the sliding banner and gates
     * the first key press.
     */
    private int animTicks;
    /**
     * Frame style for the result menu box, drawn at random when results open.
     */
    private int bannerIndex;
    /**
     * Vertical wobble of the selected result-menu label; updateResults moves it one step per frame
     * between -3 and 3.
     */
    private byte blinkOffset;
    private boolean menuDirection;
    /**
     * ImageBank handle of the result banner image; releaseResults sets it to -1.
     */
    private int resultTextId;
    /**
     * Seven level values written by tickDifficulty and tickEvent; index 3 selects the alarm frame
     * in paintAlarm.
     */
    private final int[] slotLevels;
    /**
     * Balance meter (vars[14]) values that move the lean level vars[0] up or down; a level changes
     * when the meter crosses the entry at its current level.
     */
    private final int[] thresholds;
    /**
     * Sprite state set at each lean step; setSpriteState maps states 4 to 6 to facing-dependent
     * actions.
     */
    private final byte[] leanStates;
    /**
     * Read by updateBalance: when set and the player has not been hit, a stage message opens and
     * the flag clears.
     */
    public static boolean alertPending;
    /**
     * Set by checkPlayerHit once the player touches an obstacle; while set, alertPending no longer
     * opens a message.
     */
    private static boolean hitFlag;
    /**
     * Start coordinates as x, y pairs indexed by sprite slot, so slot n starts at positions[2n],
     * positions[2n+1].
     */
    public int[] positions;
    /**
     * 0 for the single-player result flow with banner and menus, 1 for the two-player scoreboard.
     */
    private int resultMode;
    /**
     * Number stage: each row's full answer, used to restore the row after a wrong digit and to
     * work out the typed prefix.
     */
    private int[] originalValues;
    /**
     * Counts level-ups in the duck stage and round ends in the memory stage; every third opens a
     * message.
     */
    private short comboCount;
    /**
     * Two-player winner: 0 or 1, or -1 on a tie.
     */
    private byte winnerSide;
    /**
     * Both players' stage scores; enterPlayerSwitch stores earnedScore at the current player's
     * index.
     */
    private int[] playerScores;
    /**
     * Ice blocks: running sums of leftward and rightward landing offsets; once they differ by 32
     * or more a close landing no longer scores.
     */
    private int leftHits;
    private int rightHits;
    /**
     * When true the number stage ignores digit keys.
     */
    private boolean inputLocked;
    /**
     * Width of the widest result-menu label in the current font; the selection arrow sits left of
     * it so every row shares one arrow column.
     */
    private int maxLabelWidth;
    private int menuIndex;
    /**
     * Result flow step: 0 banner animation, 1 message shown, 2 retry menu, 3 cleared menu.
     */
    private int menuState;
    /**
     * Set on the first result key press; once the message closes it chooses between the cleared
     * menu and the retry menu.
     */
    private boolean canProceed;

    /**
     * Sets defaults only; images, sprites and vars are not ready until the loading state has run.
     */
    public GameScreen2(GameScreen game) {
        particleCount = 0;
        spriteCount = 0;
        difficulty = 5;
        barRightId = -1;
        barLeftId = -1;
        barFillId = -1;
        barIconId = -1;
        pressId = -1;
        cardValues = new int[9];
        cardRevealed = new int[9];
        cardMatched = new int[9];
        earnedScore = 0;
        animTicks = 0;
        bannerIndex = 1;
        blinkOffset = 0;
        menuDirection = false;
        // Lane and alarm levels before any wind; index 3 starts at 3.
        slotLevels = new int[]{2, 2, 2, 3, 5, 5, 5};
        thresholds = new int[]{22, 42, 59, 73};
        leanStates = new byte[]{2, 4, 5, 6};
        this.game = game;
        // The animation loader is created once here and shared by every pooled sprite and label.
        if (loader == null) {
            loader = new AnimationLoader();
        }
    }

    /**
     * Frees the level's images and requests the loading state; setting current and previous to -1
     * makes the next enterPendingState run loadLevel even if 40 was already current.
     */
    public final void reset() {
        previousState = -1;
        currentState = -1;
        pendingState = 40;
        if (imageIds != null) {
            // Entries already at -1 are skipped so no handle is released twice.
            for (int i = imageIds.length - 1; i >= 0; --i) {
                if (imageIds[i] != -1) {
                    ImageBank.release(imageIds[i]);
                    imageIds[i] = -1;
                }
            }
        }

        // Dropping these arrays makes loadLevel and the stages rebuild them for the next level.
        imageIds = null;
        imageNames = null;
        spawnTable = null;
        valueGrid = null;
    }

    /**
     * Frees level images, the host's menu images and everything left in ImageBank when the game
     * closes.
     */
    public final void shutdown() {
        if (imageIds != null) {
            for (int i = imageIds.length - 1; i >= 0; --i) {
                if (imageIds[i] != -1) {
                    ImageBank.release(imageIds[i]);
                    imageIds[i] = -1;
                }
            }
        }

        imageIds = null;
        GameScreen.releaseMenuImages();
        System.out.println("Game.Close");
        ImageBank.cleanUp();
    }

    /**
     * Frees only the level images and their names, leaving spawnTable and valueGrid, and does
     * nothing when they are already gone.
     */
    private void releaseLevelImages() {
        if (imageIds != null) {
            for (int i = imageIds.length - 1; i >= 0; --i) {
                if (imageIds[i] != -1) {
                    ImageBank.release(imageIds[i]);
                    imageIds[i] = -1;
                }
            }

            imageIds = null;
            imageNames = null;
        }
    }

    /**
     * Runs the entry method of pendingState once per change; frameTick is zeroed first so the new
     * state's animations start from frame 0.
     */
    public final void enterPendingState() {
        if (pendingState != currentState) {
            GameScreen.frameTick = 0;
            switch (pendingState) {
                case 40:
                    loadLevel();
                    break;
                case 50:
                    enterIceBlocks();
                    break;
                case 51:
                    enterBalance();
                    break;
                case 52:
                    enterDuck();
                    break;
                case 53:
                    enterMemoryGame();
                    break;
                case 54:
                    enterNumberGame();
                    break;
                case 56:
                    enterResults();
                    break;
                case 57:
                    enterPlayerSwitch();
                    break;
                case 58:
                    loadEndImages();
                    break;
                default:
                    break;
            }

            // The old state is kept in previousState before the switch, so the player switch can
            // later send play back to the stage.
            previousState = currentState;
            currentState = pendingState;
        }
    }

    /**
     * Draws the current state; states without a case draw nothing.
     */
    public final void paint(Graphics g) {
        switch (currentState) {
            case 40:
                paintLoading(g);
                break;
            case 50:
                paintIceBlocks(g);
                break;
            case 51:
                paintBalance(g);
                break;
            case 52:
                paintDuck(g);
                break;
            case 53:
                paintMemory(g);
                break;
            case 54:
                paintNumberGame(g);
                break;
            case 56:
                paintResults(g);
                break;
            case 57:
                paintPlayerSwitch(g);
                break;
            case 58:
                paintEnd(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a stage scene by index 0 to 4, in the same order as states 50 to 54; the result and
     * player-switch screens use it with savedChoice as their backdrop.
     */
    private void paintStage(Graphics g, int stage) {
        switch (stage) {
            case 0:
                paintIceBlocks(g);
                break;
            case 1:
                paintBalance(g);
                break;
            case 2:
                paintDuck(g);
                break;
            case 3:
                paintMemory(g);
                break;
            case 4:
                paintNumberGame(g);
                break;
            default:
                break;
        }
    }

    /**
     * Routes key presses to the current state. In the memory grid and result menus 2 and 8 move up
     * and down and 4 and 6 left and right; 5 acts and 10 hands control back to the host; loading
     * ignores keys.
     */
    public final void handleKey(int key) {
        switch (currentState) {
            case 40:
                return;
            case 50:
                handleIceBlocksKey(key);
                break;
            case 51:
                handleBalanceKey(key);
                break;
            case 52:
                handleDuckKey(key);
                break;
            case 53:
                handleMemoryKey(key);
                break;
            case 54:
                handleNumberKey(key);
                break;
            case 56:
                handleResultKey(key);
                break;
            case 57:
                skipPlayerSwitch(key);
                break;
            case 58:
                handleEndKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Only the two stages that act while a key is held use key releases.
     */
    public final void handleKeyRelease(int key) {
        switch (currentState) {
            case 50:
                return;
            case 51:
                releaseBalanceKey(key);
                break;
            case 52:
                releaseDuckKey(key);
                break;
            case 54:
                return;
            default:
                break;
        }
    }

    /**
     * Advances the current state by one frame; the end screen (58) has no per-frame logic.
     */
    public final void update() {
        switch (currentState) {
            case 40:
                updateLoading();
                break;
            case 50:
                updateIceBlocks();
                break;
            case 51:
                updateBalance();
                break;
            case 52:
                updateDuck();
                break;
            case 53:
                updateMemory();
                break;
            case 54:
                updateNumberGame();
                break;
            case 56:
                updateResults();
                break;
            case 57:
                updatePlayerSwitch();
                break;
            default:
                break;
        }
    }

    /**
     * Entry for state 40: picks the stage's assets, registers its images and the HUD images with
     * ImageBank without loading them yet, and resets the loading counters and both players'
     * scores.
     */
    private void loadLevel() {
        messageActive = false;
        selectLevelAssets();
        loadStep = 0;
        countSpriteTypes();
        if (imageNames != null) {
            imageIds = new int[imageNames.length];

            for (int i = imageNames.length - 1; i >= 0; --i) {
                imageIds[i] = ImageBank.register(imageNames[i]);
            }
        }

        GameScreen.levelUpImageId = ImageBank.register("en_levelup");
        barRightId = ImageBank.register("ui1");
        barLeftId = ImageBank.register("ui2");
        barFillId = ImageBank.register("ui4");
        ImageBank.register("ui5");
        barIconId = ImageBank.register("t1");
        pressId = ImageBank.register("press");
        // Counted now for the bar; updateLoading recounts after the animation loader may have
        // added more.
        imageLoadCount = ImageBank.pendingCount;
        loaded = false;
        GameScreen.unlockedFlag = false;
        // A new level always starts with player 1.
        GameScreen.currentPlayer = 0;
        playerScores = new int[2];

        for (int i = 0; i < playerScores.length; ++i) {
            playerScores[i] = 0;
        }
    }

    /**
     * Shows the caption and bar while loading and a blinking prompt afterwards.
     */
    private void paintLoading(Graphics g) {
        if (!loaded) {
            GameScreen.drawBackground(g);
        }

        if (loaded) {
            // % binds before >>, so this is (frameTick % 8) >> 2: zero for ticks 0 to 3 and one
            // for 4 to 7, showing the prompt for half of each eight-frame cycle.
            if (GameScreen.frameTick % 8 >> 2 == 0) {
                g.drawImage(ImageBank.images[GameScreen.pressImageId], 120, 291, 3);
            }
        } else {
            g.setFont(GameScreen.font);
            GraphicsUtil.drawOutlinedString(g, "加载中", 120, 160 - GameScreen.lineHeight, 17, 4388863, 84735);
        }

        // The bar's total matches the number of steps updateLoading runs.
        GameScreen.drawLoadBar(g, 160, loadStep, imageLoadCount + 4);
    }

    /**
     * One loading step per frame: step 0 loads the sprite animations, steps 1 to imageLoadCount +
     * 1 load pending images by index loadStep - 1, then the sprite pool, the label pool and the
     * finish follow. With 5 pending images, steps 1 to 6 load, 7 builds sprites, 8 builds labels
     * and 9 finishes.
     */
    private void updateLoading() {
        if (loadStep == 0) {
            loader.load(spriteTypeCount, spriteTypes);
            // Loading the animations can register more images, so the count is refreshed before
            // the image steps rely on it.
            imageLoadCount = ImageBank.pendingCount;
            GameScreen.setSound((byte) 2);
            GameScreen.soundState = 1;
        } else if (loadStep <= imageLoadCount + 1) {
            GameScreen.images.loadPending(loadStep - 1);
        } else if (loadStep == imageLoadCount + 2) {
            sprites = new Sprite[spriteCount];

            for (int i = 0; i < sprites.length; ++i) {
                // Every slot starts with the first listed type; spawnSprite later gives each slot
                // its real id.
                sprites[i] = new Sprite(spriteTypes[0]);
                sprites[i].attach(loader);
            }
        } else if (loadStep == imageLoadCount + 3) {
            particles = new FloatingLabel[particleCount];

            for (int i = 0; i < particleCount; ++i) {
                particles[i] = new FloatingLabel(loader, this);
            }
        } else if (loadStep == imageLoadCount + 4) {
            loaded = true;
            endLoading();
            // Once loaded, the stage chosen by selectLevelAssets is entered on the next state
            // switch.
            pendingState = playState;
        }

        // loadStep stops at the finishing step so the bar stays full.
        if (!loaded) {
            ++loadStep;
        }
    }

    /**
     * Frees the host's menu images, which the stage does not draw.
     */
    private void endLoading() {
        GameScreen.releaseMenuImages();
    }

    /**
     * Entry for the duck stage (52). Unless the host is in its state -10, it frees every sprite
     * and resets vars: 0 rise key held, 1 vertical velocity, 2 score, 3 time left out of 1000, 4
     * hit blink frames, 5 shield frames, 6 bonus cooldown; 7 and 8 are the scroll counters.
     */
    private void enterDuck() {
        if (GameScreen.currentState != -10) {
            GameScreen.soundState = 1;
            GameScreen.playSound((byte) 3);

            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].actionState = 0;
            }

            vars[0] = 0;
            vars[1] = -8;
            difficulty = 5;
            vars[2] = 0;
            vars[3] = 1000;
            vars[4] = 0;
            vars[5] = 0;
            vars[6] = 0;
            comboCount = 0;
            // The player takes slot 0 at (25, 170); its speed of 10 caps the vertical velocity in
            // updateDuck.
            spawnSprite(0, 2, 3, 3, 25, 170, 0, 10, 0, 0, 0);
        }
    }

    /**
     * Draws the scrolling scene, then obstacles with any bonus icon, the player, its shield
     * bubble, the countdown digit, labels, message and HUD.
     */
    private void paintDuck(Graphics g) {
        // The far layer moves 3 pixels per scroll step and wraps every third of its width; a
        // second copy one width to the right fills the gap.
        g.drawImage(ImageBank.images[imageIds[3]], -(vars[7] % (ImageBank.images[imageIds[3]].getWidth() / 3)) * 3, 0, 20);
        g.drawImage(ImageBank.images[imageIds[3]], -(vars[7] % (ImageBank.images[imageIds[3]].getWidth() / 3)) * 3 + ImageBank.images[imageIds[3]].getWidth(), 0, 20);

        int i;
        // Ground strips are tiled 240 / width + 2 times so the shifted row always covers the
        // screen; with 80-pixel tiles, 5 copies start at x 0 minus vars[7] % 80.
        for (i = 0; i < 240 / ImageBank.images[imageIds[0]].getWidth() + 2; ++i) {
            g.drawImage(ImageBank.images[imageIds[0]], 0 + i * ImageBank.images[imageIds[0]].getWidth() - vars[7] % ImageBank.images[imageIds[0]].getWidth(), 320, 36);
        }

        for (i = 0; i < 240 / ImageBank.images[imageIds[4]].getWidth() + 2; ++i) {
            g.drawImage(ImageBank.images[imageIds[4]], i * ImageBank.images[imageIds[4]].getWidth() - vars[7] % ImageBank.images[imageIds[4]].getWidth(), 320 - ImageBank.images[imageIds[0]].getHeight(), 36);
        }

        for (i = 1; i < spriteCount; ++i) {
            if (sprites[i].actionState != 0) {
                sprites[i].paint(g, 0, 0);
                // The bonus sheet holds 32-pixel frames; frame bonusType - 1 shows through a 32x24
                // clip above the sprite.
                if (sprites[i].bonusType != 0) {
                    AnimationLoader.applyClipRect(g, sprites[i].posX + 8, sprites[i].posY - 12, 32, 24);
                    g.drawImage(ImageBank.images[imageIds[1]], sprites[i].posX + 8 - 32 * (sprites[i].bonusType - 1), sprites[i].posY - 12, 20);
                }
            }
        }

        // While hit blink frames remain the player is drawn only on even frames, except once
        // results are pending so it stays visible in the results backdrop.
        if (vars[4] <= 0 || GameScreen.frameTick % 2 != 0 || pendingState == 56) {
            sprites[0].paint(g, 0, 0);
        }

        // The shield bubble shows only in the live stage: it cycles frames while more than 30
        // shield frames remain, blinks from 3 to 30, and holds a single frame for the last two.
        if (currentState == 52) {
            if (vars[5] > 30) {
                g.setClip(sprites[0].posX - 31, sprites[0].posY - 60, 62, 60);
                g.drawImage(ImageBank.images[imageIds[2]], sprites[0].posX - GameScreen.frameTick % 3 * 62 - 31, sprites[0].posY - 60, 0);
            } else if (vars[5] > 2) {
                if (GameScreen.frameTick % 4 / 2 == 0) {
                    g.setClip(sprites[0].posX - 31, sprites[0].posY - 60, 62, 60);
                    g.drawImage(ImageBank.images[imageIds[2]], sprites[0].posX - GameScreen.frameTick % 12 / 4 * 62 - 31, sprites[0].posY - 60, 0);
                }
            } else if (vars[5] > 0) {
                g.setClip(sprites[0].posX - 31, sprites[0].posY - 60, 62, 60);
                g.drawImage(ImageBank.images[imageIds[2]], sprites[0].posX - (5 - vars[4]) * 62 - 31, sprites[0].posY - 60, 0);
            }
        }

        // The countdown digit appears once vars[3] drops below 400 and shows vars[3] / 40, so 250
        // shows 6.
        if (vars[3] / 40 < 10) {
            GraphicsUtil.drawDigits(g, ImageBank.images[GameScreen.numberImageId], sprites[0].posX + 5, sprites[0].posY - 40, vars[3] / 40, 15, 15, false);
        }

        for (i = 0; i < particleCount; ++i) {
            if (particles[i].kind != 0) {
                particles[i].draw(g, 0, 0);
            }
        }

        if (messageActive) {
            g.setClip(0, 0, 240, 320);
            paintMessage(g);
        }

        // The bar shows time left as a percent of 1000.
        paintHud(g, 0, 0, vars[3] / 10, vars[2], false);
        if (GameScreen.currentState == -7 && currentState == 52) {
            GameScreen.drawSoftKeyLabel(g, 2, 238, 318, (byte) 3);
        }
    }

    /**
     * One duck frame: spawns obstacles, moves sprites, applies the rise and fall velocity, checks
     * player collisions, drains time and advances the scroll counters; all of it pauses while a
     * message is open.
     */
    private void updateDuck() {
        GameScreen.setSound((byte) 1);
        if (!messageActive) {
            if (vars[6] > 0) {
                --vars[6];
            }

            // Every seventh frame up to five spawn tries are made just past the right edge at a
            // random height from y 110.
            if (GameScreen.frameTick % 7 == 0) {
                for (int attempt = 0; attempt < 5; ++attempt) {
                    short spriteId = (short) spawnTable[0][GraphicsUtil.randomInt(spawnTable[0].length)];
                    int bonusType;
                    // A bonus needs the cooldown to have run out and a roll of at most 3; a second
                    // roll below 60 makes it type 1, otherwise type 2, and each starts a 200-frame
                    // cooldown.
                    if (vars[6] <= 0 && GraphicsUtil.randomInt(100) <= 3) {
                        bonusType = GraphicsUtil.randomInt(100) < 60 ? 1 : 2;
                        vars[6] = 200;
                    } else {
                        bonusType = 0;
                    }
                    int spawnX = 240 + GraphicsUtil.randomInt(100) + 20;
                    int spawnY = 110 + GraphicsUtil.randomInt(184);

                    int slot;
                    if ((slot = spawnSprite(-1, spriteId, 3, 4, spawnX, spawnY, 9, 10, 0, 0, bonusType)) <= -1) {
                        break;
                    }
                    // keep the new sprite only if it does not overlap one of the same kind
                    if (findOverlap(slot, sprites, new int[]{spriteId}) <= -1) {
                        break;
                    }

                    sprites[slot].actionState = 0;
                }
            }

            // Lane obstacles start only after difficulty has left 5, and a larger difficulty value
            // means a longer period: at 4 the first wave comes every 45 frames and the second
            // every 60.
            if (difficulty != 5) {
                if (GameScreen.frameTick % (5 + difficulty * 10) == 0) {
                    for (int attempt = 0; attempt < 5; ++attempt) {
                        short spriteId;
                        int speed;
                        // The slower id (speed 6) is chosen when randomInt(100) falls below 60 +
                        // 10 * difficulty, the faster one (speed 13) otherwise; bonusType 9 marks
                        // it as harmful in checkCollisions.
                        if (GraphicsUtil.randomInt(100) < 60 + difficulty * 10) {
                            spriteId = (short) spawnTable[1][0];
                            speed = 6;
                        } else {
                            spriteId = (short) spawnTable[1][1];
                            speed = 13;
                        }

                        int slot;
                        if ((slot = spawnSprite(-1, spriteId, 3, 4, 240 + GraphicsUtil.randomInt(100) + 40, 126 + GraphicsUtil.randomInt(7) * 24, 9, speed, 0, 0, 9)) <= -1) {
                            break;
                        }
                        if (findOverlap(slot, sprites, new int[]{spriteId}) <= -1) {
                            break;
                        }

                        // An overlapping placement is freed and the next try draws another spot.
                        sprites[slot].actionState = 0;
                    }
                }

                if (GameScreen.frameTick % (20 + difficulty * 10) == 0) {
                    for (int attempt = 0; attempt < 3; ++attempt) {
                        short spriteId;
                        int speed;
                        if (GraphicsUtil.randomInt(100) < 60 + difficulty * 10) {
                            spriteId = (short) spawnTable[1][0];
                            speed = 6;
                        } else {
                            spriteId = (short) spawnTable[1][1];
                            speed = 13;
                        }

                        int slot;
                        if ((slot = spawnSprite(-1, spriteId, 3, 4, 240 + GraphicsUtil.randomInt(100) + 40, 126 + GraphicsUtil.randomInt(7) * 24, 9, speed, 0, 0, 9)) <= -1) {
                            break;
                        }
                        if (findOverlap(slot, sprites, new int[]{spriteId}) <= -1) {
                            break;
                        }

                        sprites[slot].actionState = 1;
                    }
                }
            }

            updateSprites();
            moveSprites(true);
            // Holding the key accelerates upward by 1 per frame to -speed and releasing
            // accelerates downward to +speed; with speed 10 a full reversal takes 20 frames.
            if (vars[0] != 0) {
                if (vars[1] > -sprites[0].speed) {
                    vars[1]--;
                }
            } else if (vars[1] < sprites[0].speed) {
                vars[1]++;
            }

            if (vars[4] > 0) {
                --vars[4];
            }

            if (vars[5] > 0) {
                --vars[5];
            }

            // Reaching the top (110) or bottom (286) limit stops the player dead.
            sprites[0].posY += vars[1];
            if (sprites[0].posY < 110) {
                sprites[0].posY = 110;
                vars[1] = 0;
            } else if (sprites[0].posY > 286) {
                sprites[0].posY = 286;
                vars[1] = 0;
            }

            // Only collisions with the player slot matter in this stage.
            checkCollisions(0);
            // Time drains 4 per frame, so a full 1000 lasts 250 frames without pickups; when it
            // runs out the score is kept and the stage ends.
            if (vars[3] <= 0) {
                vars[3] = 0;
                earnedScore = vars[2];
                sprites[0].setAction(12);
                if (GameScreen.mode == 0) {
                    pendingState = 56;
                } else {
                    pendingState = 57;
                }
            } else {
                vars[3] -= 4;
            }

            // vars[7] counts scroll steps from 1 to 2520 and wraps to 1; vars[8] advances on every
            // second step.
            if (vars[7] < 2520) {
                vars[7]++;
            } else {
                vars[7] = 1;
            }

            if (vars[7] % 2 == 0) {
                vars[8]++;
                if (vars[8] > 2520) {
                    vars[8] = 1;
                }
            }
        }
    }

    /**
     * Keys 2 and 5 set the rise flag, except that key 5 pages an open message and key 2 then does
     * nothing. Key 10 hands control to the host's state -6 with its list reset to the top.
     */
    private void handleDuckKey(int key) {
        switch (key) {
            case 2:
            case 5:
                if (messageActive) {
                    if (key == 5) {
                        advanceMessage();
                    }
                } else {
                    vars[0] = 1;
                }
                break;
            case 10:
                game.menuIndex = 0;
                GameScreen.nextState = -6;
                game.firstVisible = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Releasing either rise key clears the flag so the player falls again.
     */
    private static void releaseDuckKey(int key) {
        switch (key) {
            case 2:
            case 5:
                vars[0] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Entry for ice blocks (50). It builds one sound player per effect track of this stage, frees
     * all sprites and resets vars: 0 stack tilt, 1 phase, 2 score, 4 top-of-stack slot, 5
     * falling-block slot, 6, 7 and 8 crane direction, speed and top speed, 9 fall speed, 10 drop
     * cooldown, 11, 12 and 13 base direction, speed and top speed, 14 blocks stacked this round.
     */
    private void enterIceBlocks() {
        if (GameScreen.currentState != -10) {
            GameScreen.soundSlots = new SoundPlayer[GameData.effectTracks[GameScreen.savedChoice].length];
            GameScreen.soundSlotState = new byte[GameData.effectTracks[GameScreen.savedChoice].length];

            for (int i = 0; i < GameScreen.soundSlots.length; ++i) {
                GameScreen.soundSlots[i] = new SoundPlayer();
                GameScreen.soundSlots[i].loadTrack(GameData.effectTracks[GameScreen.savedChoice][i]);
                GameScreen.soundSlotState[i] = 2;
            }

            GameScreen.playSound((byte) 6);

            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].actionState = 0;
            }

            vars[0] = 0;
            vars[1] = 1;
            difficulty = 1;
            vars[2] = 0;
            vars[8] = 6;
            vars[13] = 0;
            vars[3] = 1000;
            vars[4] = 1;
            vars[5] = 2;
            vars[6] = 1;
            vars[7] = 4;
            vars[9] = 3;
            vars[10] = 0;
            vars[11] = 1;
            vars[12] = 0;
            vars[14] = 0;
            // Crane at the top, base at the bottom, and the first block with a random block id
            // hanging under the crane.
            spawnSprite(0, 9, 2, 2, 120, 94, 0, 0, 0, 0, 0);
            spawnSprite(1, 8, 2, 2, 120, 302, 0, 0, 0, 0, 0);
            spawnSprite(2, 10 + GraphicsUtil.randomInt(3), 2, 2, 120, 90, 0, 4, 0, 0, 0);
            comboCount = 0;
            leftHits = 0;
            rightHits = 0;
        }
    }

    /**
     * Draws the backdrop, every active sprite, labels, message and the score-only HUD.
     */
    private void paintIceBlocks(Graphics g) {
        GameScreen.drawBackdrop(g, imageIds[0], imageIds[0], imageIds[0], false);

        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i].actionState != 0) {
                sprites[i].paint(g, 0, 0);
            }
        }

        for (int i = 0; i < particleCount; ++i) {
            if (particles[i].kind != 0) {
                particles[i].draw(g, 0, 0);
            }
        }

        if (messageActive) {
            g.setClip(0, 0, 240, 320);
            paintMessage(g);
        }

        paintHud(g, 0, 0, vars[3] / 10, vars[2], true);
        if (GameScreen.currentState == -7 && currentState == 50) {
            GameScreen.drawSoftKeyLabel(g, 2, 238, 318, (byte) 3);
        }
    }

    /**
     * One ice-blocks frame, driven by the phase in vars[1]: 1 swinging, 2 falling, 3 clearing the
     * screen after a round, 4 tower collapse, 5 missed block, 6 finished, 7 bringing the base back
     * for the next round.
     */
    private void updateIceBlocks() {
        GameScreen.setSound((byte) 2);
        updateSprites();
        if (!messageActive) {
            if (vars[10] > 0) {
                --vars[10];
            }

            if (vars[1] == 1) {
                if (sprites[0].actionState != 2) {
                    setSpriteState(0, (byte) 2);
                }

                // Slowing by 1 per frame from speed v covers (v + 1) * v / 2 pixels, so the crane
                // starts braking that far from the edge plus 10. With top speed 6 it brakes past x
                // 209 on the right or before x 31 on the left, and reverses once its speed reaches
                // 0.
                if (vars[6] > 0 && sprites[0].posX > 240 - (vars[8] + 1) * vars[8] / 2 - 10) {
                    if (vars[7] > 0) {
                        --vars[7];
                    } else {
                        vars[6] *= -1;
                    }
                } else if (vars[6] < 0 && sprites[0].posX < (vars[8] + 1) * vars[8] / 2 + 10) {
                    if (vars[7] > 0) {
                        --vars[7];
                    } else {
                        vars[6] *= -1;
                    }
                } else if (vars[7] < vars[8]) {
                    ++vars[7];
                }

                // The hanging block moves with the crane by the same signed step.
                sprites[0].posX += vars[7] * vars[6];
                sprites[vars[5]].posX += vars[7] * vars[6];
            } else if (vars[1] == 2) {
                setSpriteState(0, (byte) 9);
                // Fall speed grows by 2 per frame while below 15; from 3 it tops out at 15.
                if (vars[9] < 15) {
                    vars[9] += 2;
                }

                sprites[vars[5]].posY += vars[9];
                int hit;
                // The falling block lands on the first sprite it overlaps; anything other than the
                // top of the stack ends in a collapse (phase 4).
                if ((hit = findOverlap(vars[5], sprites, null)) != -1) {
                    landing: {
                        if (hit == vars[4]) {
                            // First block on the base: a flat bonus of 50 times the round number,
                            // and the block rests half the base frame's height above it.
                            if (sprites[vars[4]].spriteId == 8) {
                                int bonus = difficulty * 50;
                                GameScreen.selectSoundSlot((byte) 1);
                                vars[2] += bonus;
                                if (vars[2] > 50000) {
                                    vars[2] = 50000;
                                }

                                spawnParticle(bonus, sprites[vars[5]].posX, sprites[vars[5]].posY - 16, 2, 10);
                                sprites[vars[5]].posY = sprites[vars[4]].posY - (sprites[vars[4]].getFrameBounds(50)[3] >> 1) - 4;
                                vars[4] = vars[5];
                                vars[5] = spawnSprite(-1, 10 + GraphicsUtil.randomInt(3), 2, 2, sprites[0].posX, 90, 0, 4, 0, 0, 0);
                                vars[1] = 1;
                                vars[10] = 10;
                            } else {
                                // Offsets over 12 pixels only add to the tilt and lead to a
                                // collapse.
                                if (Math.abs(sprites[vars[5]].posX - sprites[vars[4]].posX) > 12) {
                                    vars[0] += sprites[vars[5]].posX - sprites[vars[4]].posX;
                                } else {
                                    int offset;
                                    if ((offset = sprites[vars[5]].posX - sprites[vars[4]].posX) > 0) {
                                        rightHits += offset;
                                    } else if (offset < 0) {
                                        leftHits -= offset;
                                    }

                                    // A close landing scores while the left and right tallies stay
                                    // within 32: 60 - 6 * |offset| + 15 * difficulty, so offset 5
                                    // in round 1 gives 45. The block sits one frame height above
                                    // the old top and becomes the new top.
                                    int drift = sprites[vars[5]].posX - sprites[vars[4]].posX;
                                    vars[0] += drift;
                                    if (Math.abs(leftHits - rightHits) < 32) {
                                        int points = 60 - Math.abs(drift) * 6 + difficulty * 15;
                                        vars[2] += points;
                                        if (vars[2] > 50000) {
                                            vars[2] = 50000;
                                        }

                                        spawnParticle(points, sprites[vars[5]].posX, sprites[vars[5]].posY - 16, 2, 10);
                                        sprites[vars[5]].posY = sprites[vars[4]].posY - sprites[vars[4]].getFrameBounds(50)[3];
                                        vars[4] = vars[5];
                                        vars[10] = 10;
                                        // The ninth close landing of a round clears it: phase 3
                                        // slides the stack away and a message opens, and no new
                                        // block is hung.
                                        vars[14]++;
                                        if (vars[14] > 8) {
                                            vars[14] = 0;
                                            vars[1] = 3;
                                            setMessage(GameScreen.savedChoice);
                                            GameScreen.selectSoundSlot((byte) 2);
                                            break landing;
                                        }

                                        // Otherwise the next block hangs under the crane at y 90.
                                        vars[5] = spawnSprite(-1, 10 + GraphicsUtil.randomInt(3), 2, 2, sprites[0].posX, 90, 0, 4, 0, 0, 0);
                                        vars[1] = 1;
                                        GameScreen.selectSoundSlot((byte) 1);
                                        break landing;
                                    }
                                }

                                vars[1] = 4;
                            }
                        } else {
                            vars[1] = 4;
                        }
                    }

                    // On a collapse every active block tips toward the side the tilt points to.
                    if (vars[1] == 4) {
                        for (int i = 2; i < sprites.length; ++i) {
                            if (sprites[i].spriteId >= 10 && sprites[i].spriteId <= 12 && sprites[i].actionState != 0) {
                                if (vars[0] > 0) {
                                    sprites[i].facing = 1;
                                } else {
                                    sprites[i].facing = 3;
                                }

                                setSpriteState(i, (byte) 3);
                            }
                        }
                    }
                } else if (sprites[vars[5]].posY > 305) {
                    vars[1] = 5;
                }
            } else if (vars[1] == 3) {
                // Phase 3 slides every sprite except the crane left by 8 per frame until all are
                // at x -10 or less, then frees the blocks, parks the base at the right edge and
                // moves to phase 7.
                boolean allGone = true;

                for (int i = 1; i < sprites.length; ++i) {
                    if (sprites[i].posX > -10) {
                        sprites[i].posX -= 8;
                        allGone = false;
                    }
                }

                if (allGone) {
                    vars[1] = 7;
                    spawnParticle(0, 120, 160, 1, 15);

                    for (int i = 2; i < sprites.length; ++i) {
                        if (sprites[i].actionState != 0) {
                            setSpriteState(i, (byte) 0);
                        }
                    }

                    sprites[1].posX = 240;
                }
            } else if (vars[1] == 4) {
                // Phase 4: each tipping block drifts 3 pixels toward the tilt and falls 1 pixel
                // per frame faster up to 18; past y 305 it switches to state 7. The phase ends
                // once no block 10 to 12 is active.
                boolean allFallen = true;

                for (int i = 2; i < sprites.length; ++i) {
                    if (sprites[i].actionState != 0 && sprites[i].spriteId >= 10 && sprites[i].spriteId <= 12) {
                        allFallen = false;
                        if (sprites[i].actionState != 7) {
                            if (sprites[i].speed < 18) {
                                ++sprites[i].speed;
                            }

                            if (vars[0] > 0) {
                                sprites[i].posX = sprites[i].posX + 3;
                            } else {
                                sprites[i].posX = sprites[i].posX - 3;
                            }

                            sprites[i].posY += sprites[i].speed;
                            if (sprites[i].posY > 305) {
                                sprites[i].facing = 1;
                                setSpriteState(i, (byte) 7);
                            }
                        }
                    }
                }

                if (allFallen) {
                    vars[1] = 6;
                }
            } else if (vars[1] == 5) {
                if (sprites[vars[5]].actionState != 0) {
                    if (sprites[vars[5]].actionState != 7) {
                        sprites[vars[5]].facing = 1;
                        setSpriteState(vars[5], (byte) 7);
                    }
                } else {
                    vars[1] = 6;
                }
            } else if (vars[1] == 6) {
                earnedScore = vars[2];
                if (GameScreen.mode == 0) {
                    pendingState = 56;
                } else {
                    pendingState = 57;
                }
            } else if (vars[1] == 7) {
                if (sprites[1].posX > 120) {
                    sprites[1].posX -= 8;
                } else {
                    vars[1] = 1;
                    vars[5] = spawnSprite(-1, 10 + GraphicsUtil.randomInt(3), 2, 2, sprites[0].posX, 90, 0, 4, 0, 0, 0);
                    vars[4] = 1;
                    vars[0] = 0;
                    difficulty++;
                    switch (difficulty) {
                        case 2:
                            vars[8] = 8;
                            vars[13] = 0;
                            break;
                        case 3:
                            vars[8] = 10;
                            vars[13] = 0;
                            break;
                        case 4:
                            vars[8] = 6;
                            vars[13] = 1;
                            break;
                        case 5:
                            vars[8] = 8;
                            vars[13] = 1;
                            break;
                        default:
                            vars[8] = 8;
                            vars[13] = 2;
                            break;
                    }
                }
            }

            // From round 4 the base also swings, eased like the crane, and carries every sprite in
            // state 2 except the falling one.
            if (vars[13] != 0 && (vars[1] == 1 || vars[1] == 2)) {
                if (vars[11] > 0 && sprites[1].posX > 240 - (vars[13] + 1) * vars[13] / 2 - 10) {
                    if (vars[12] > 0) {
                        --vars[12];
                    } else {
                        vars[11] *= -1;
                    }
                } else if (vars[11] < 0 && sprites[1].posX < (vars[13] + 1) * vars[13] / 2 + 10) {
                    if (vars[12] > 0) {
                        --vars[12];
                    } else {
                        vars[11] *= -1;
                    }
                } else if (vars[12] < vars[13]) {
                    ++vars[12];
                }

                for (int i = 1; i < sprites.length; ++i) {
                    if (sprites[i].actionState == 2 && i != vars[5]) {
                        sprites[i].posX += vars[12] * vars[11];
                    }
                }
            }
        }
    }

    /**
     * Key 5 pages an open message or drops the block, but only while swinging and after the
     * 10-frame cooldown that follows a landing.
     */
    private void handleIceBlocksKey(int key) {
        switch (key) {
            case 5:
                if (messageActive) {
                    advanceMessage();
                } else if (vars[1] == 1 && vars[10] <= 0) {
                    vars[1] = 2;
                    GameScreen.selectSoundSlot((byte) 0);
                }
                break;
            case 10:
                game.menuIndex = 0;
                GameScreen.nextState = -6;
                game.firstVisible = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Entry for the number stage (54). It sets up sound players, frees all sprites and resets
     * vars: 0 typed-prefix value, 1 live problems, 2 score, 3 time, 8 selected row, 9 lockout
     * frames after a wrong digit, 10 problems left before the next message, 11 refill threshold,
     * 12 size level into GameData.digitCounts.
     */
    private void enterNumberGame() {
        if (GameScreen.currentState != -10) {
            GameScreen.soundSlots = new SoundPlayer[GameData.effectTracks[GameScreen.savedChoice].length];
            GameScreen.soundSlotState = new byte[GameData.effectTracks[GameScreen.savedChoice].length];

            int i;
            for (i = 0; i < GameScreen.soundSlots.length; ++i) {
                GameScreen.soundSlots[i] = new SoundPlayer();
                GameScreen.soundSlots[i].loadTrack(GameData.effectTracks[GameScreen.savedChoice][i]);
                GameScreen.soundSlotState[i] = 2;
            }

            for (i = 0; i < sprites.length; ++i) {
                sprites[i].actionState = 0;
            }

            vars[0] = -1;
            vars[1] = 0;
            vars[2] = 0;
            vars[12] = 0;
            vars[3] = 1000;
            vars[4] = 240;
            vars[5] = 0;
            vars[6] = -50;
            vars[7] = 0;
            vars[8] = 0;
            vars[9] = 0;
            vars[10] = 12;
            vars[11] = 3;
            difficulty = 3;
            filled = new boolean[4];

            for (i = 0; i < filled.length; ++i) {
                filled[i] = false;
            }

            valueGrid = new int[4][];
            valueLabels = new String[4];
            spawnSprite(0, 22, 2, 2, 120, 176, 0, 0, 0, 0, 0);
            originalValues = new int[4];
        }
    }

    /**
     * Draws the backdrop, the four equation rows (only under the host's state -7 with no message
     * open), the slot 0 sprite, labels, HUD and message.
     */
    private void paintNumberGame(Graphics g) {
        GameScreen.drawBackdrop(g, imageIds[0], imageIds[0], imageIds[0], false);
        int i;
        if (!messageActive && GameScreen.currentState == -7 && currentState == 54) {
            for (i = 0; i < 4; ++i) {
                // Rows are 1.5 glyph heights apart starting at y 230.
                paintLabel(g, 120, 230 + i * (GameData.glyphHeights[1] * 3 >> 1), i);
            }
        }

        sprites[0].paint(g, 0, 0);

        for (i = 0; i < particleCount; ++i) {
            if (particles[i].kind != 0) {
                particles[i].draw(g, 0, 0);
            }
        }

        paintHud(g, 0, 0, vars[3] / 10, vars[2], false);
        if (messageActive) {
            g.setClip(0, 0, 240, 320);
            paintMessage(g);
        }

        // The wrong-digit lockout counts down here, once per painted frame.
        if (vars[9] > 0) {
            --vars[9];
        }

        if (GameScreen.currentState == -7 && currentState == 54) {
            GameScreen.drawSoftKeyLabel(g, 2, 238, 318, (byte) 3);
        }
    }

    /**
     * Refills rows when fewer than vars[11] are live, opens a message each time the vars[10]
     * countdown reaches zero, and drains time.
     */
    private void updateNumberGame() {
        GameScreen.setSound((byte) 1);
        if (vars[1] < vars[11]) {
            // All empty rows fill in the same frame because vars[1] is not rechecked inside the
            // loop: at the start all four fill, leaving vars[1] at 4 and vars[10] at 8.
            for (int i = 0; i < 4; ++i) {
                if (!filled[i]) {
                    setFillCell((byte) i);
                }
            }
        }

        // At zero the next interval is (vars[12] + 3) * 12 problems and the size level rises up to
        // 4; the first time that is 36 problems.
        if (vars[10] == 0) {
            spawnParticle(0, 120, 160, 1, 12);
            setMessage(GameScreen.savedChoice);
            vars[10] = (vars[12] + 3) * 12;
            if (vars[12] < 4) {
                vars[12]++;
            }
        }

        updateSprites();
        if (!messageActive) {
            // Time drains 2 per frame while difficulty is below 2, otherwise 1.
            if (difficulty < 2) {
                vars[3] -= 2;
            } else if (difficulty < 1) {
                vars[3] -= 3;
            } else {
                vars[3] -= 1;
            }

            if (vars[3] < 0) {
                vars[3] = 0;
                earnedScore = vars[2];
                if (GameScreen.mode == 0) {
                    pendingState = 56;
                } else {
                    pendingState = 57;
                }

                vars[3] = 0;
            }
        }
    }

    private void handleNumberKey(int key) {
        // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so subtracting KEY_NUM0 gives the digit.
        if (!inputLocked && !messageActive && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            handleDigitKey(key - Canvas.KEY_NUM0);
        }

        switch (key) {
            case 5:
                if (messageActive) {
                    advanceMessage();
                }
                break;
            case 10:
                game.menuIndex = 0;
                GameScreen.nextState = -6;
                game.firstVisible = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Entry for balance (51). vars: 0 lean level 0 to 4, 1 side faced (1 or 3, random), 2 signed
     * marker offset, 3 alarm countdown, 4 wind on, 5 wind side or -1, 6 wind strength, 7 banner
     * frames, 8 held direction or -1, 9 hold counter, 10 score, 11 frames to next wind change, 12
     * wind warm-up, 13 wind level, 14 balance meter, 15 push momentum, 16 icon index.
     */
    private void enterBalance() {
        if (GameScreen.currentState != -10) {
            GameScreen.soundState = 1;
            GameScreen.playSound((byte) 4);
            inPlay = true;
            levelComplete = false;
            alertPending = false;
            hitFlag = false;
            int baseX = 20 + 3 * GameData.glyphWidths[0];
            // x, y pairs for slots 0 to 5: three sprites centred near the bottom and three icons
            // 20 pixels apart at the top left.
            positions = new int[]{120, 232, 120, 269, 120, 232, baseX + 16, 9, baseX + 36, 9, baseX + 56, 9};
            int side = GraphicsUtil.randomInt(2);
            GameScreen.frameCounter = 0;
            vars[0] = 0;
            vars[1] = side == 0 ? 3 : 1;
            vars[2] = 0;
            vars[3] = 50;
            vars[4] = 0;
            vars[5] = -1;
            vars[6] = 0;
            vars[7] = 0;
            vars[8] = -1;
            vars[9] = 0;
            vars[10] = 0;
            vars[11] = 0;
            vars[12] = 0;
            vars[13] = 0;
            vars[14] = 0;
            vars[15] = 0;
            vars[16] = 1;
            vars[17] = 10 * (GraphicsUtil.randomInt(4) + 1);
            vars[18] = 30 + GraphicsUtil.randomInt(60);
            vars[19] = 0;
            int slot = 0;
            spawnSprite(slot, 15, 2, 2, positions[0], positions[1], 0, 0, 0, 0, 0);
            ++slot;
            spawnSprite(slot, 17, 0, 0, positions[2], positions[3], 0, 0, 0, 0, 0);
            ++slot;
            spawnSprite(slot, 16, 0, 0, positions[4], positions[5], 0, 0, 0, 0, 0);
            ++slot;

            // Slots 3 to 5 take the icon positions positions[6] to positions[11].
            for (int i = 0; i < 3; ++i) {
                spawnSprite(slot, 18, 0, 1, positions[2 * slot], positions[2 * slot + 1], 0, 0, 0, 0, 0);
                ++slot;
            }
        }
    }

    /**
     * Sprite 15 is drawn 8 pixels lower in state 7; ids 23 to 26 are drawn only in the live stage,
     * not when this scene is a backdrop.
     */
    private void paintBalance(Graphics g) {
        GameScreen.drawBackdrop(g, imageIds[0], imageIds[0], imageIds[0], false);

        for (int i = 0; i < spriteCount; ++i) {
            int yOffset = sprites[i].spriteId == 15 && sprites[i].actionState == 7 ? 8 : 0;
            if (currentState == 51 || sprites[i].spriteId != 23 && sprites[i].spriteId != 24 && sprites[i].spriteId != 25 && sprites[i].spriteId != 26) {
                sprites[i].paint(g, 0, 0 + yOffset);
            }
        }

        paintStatus(g);
        paintAlarm(g);
        if (vars[7] > 0) {
            // The banner shows while vars[7] counts down, one per paint.
            drawBanner(g, 120, 160, "升级", vars[7]);
            --vars[7];
        }

        paintHud(g, 0, 0, 0, vars[10], true);
        if (messageActive) {
            g.setClip(0, 0, 240, 320);
            paintMessage(g);
        }

        if (GameScreen.currentState == -7 && currentState == 51) {
            GameScreen.drawSoftKeyLabel(g, 2, 238, 318, (byte) 3);
        }
    }

    /**
     * During a message only slots from 6 up animate. Otherwise score, wind and lean advance only
     * while slot 0 is not in state 8 and slots 1 and 2 are not in state 2, so they pause during a
     * hit.
     */
    private void updateBalance() {
        GameScreen.setSound((byte) 1);
        if (messageActive) {
            for (int i = 6; i < spriteCount; ++i) {
                sprites[i].update();
            }
        } else {
            if (inPlay && !levelComplete) {
                if (sprites[0].actionState != 8 && sprites[1].actionState != 2 && sprites[2].actionState != 2) {
                    tickDifficulty();
                    updateLanes();
                }

                // The alarm keeps counting even while a hit pauses the lean.
                tickEvent();
            }

            // Sprites with id 17 are the only ones tested against the player.
            for (int i = 0; i < spriteCount; ++i) {
                if (sprites[i].spriteId == 17) {
                    checkPlayerHit(0, i);
                }

                sprites[i].update();
            }

            // When slot 2 reports it is waiting, the player resumes the state saved at the hit and
            // slot 2 is hidden.
            if (sprites[2].waiting) {
                setSpriteState(0, sprites[0].nextState);
                setSpriteState(2, (byte) 0);
                sprites[2].waiting = false;
            }

            if (alertPending && !hitFlag && sprites[0].actionState != 8) {
                setMessage(GameScreen.savedChoice);
                alertPending = false;
            }

            if (levelComplete) {
                earnedScore = vars[10];
                if (GameScreen.mode == 0) {
                    pendingState = 56;
                } else {
                    pendingState = 57;
                }
            }
        }
    }

    /**
     * Keys 4 and 6 push toward side 3 and side 1; key 5 starts state 8, saving the current state
     * and action to resume, and only below lean level 3.
     */
    private void handleBalanceKey(int key) {
        switch (key) {
            case 4:
                if (!messageActive && inPlay && !levelComplete && sprites[2].actionState != 2 && sprites[0].actionState != 8 && vars[0] < 4) {
                    vars[8] = 3;
                    vars[9] = 0;
                }
                break;
            case 5:
                if (messageActive) {
                    advanceMessage();
                } else if (inPlay && !levelComplete && sprites[2].actionState != 2 && sprites[0].actionState != 8 && vars[0] < 3) {
                    sprites[0].nextState = sprites[0].actionState;
                    sprites[0].resumeAction = (byte) sprites[0].actionId;
                    setSpriteState(0, (byte) 8);
                }
                break;
            case 6:
                if (!messageActive && inPlay && !levelComplete && sprites[2].actionState != 2 && sprites[0].actionState != 8 && vars[0] < 4) {
                    vars[8] = 1;
                    vars[9] = 0;
                }
                break;
            case 10:
                game.menuIndex = 0;
                GameScreen.nextState = -6;
                game.firstVisible = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Releasing either direction clears the held direction.
     */
    private static void releaseBalanceKey(int key) {
        switch (key) {
            case 4:
                vars[8] = -1;
                break;
            case 6:
                vars[8] = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Entry for memory (53). vars: 0 bar fill 0 to 15, 1 bar direction, 2 hint frames, 3 cards to
     * remember (starts at 1), 4 cards shown, 5 phase, 6 cursor cell, 7 cards found, 8 wrong-pick
     * flash, 9 flash counter, 10 delay, 11 rounds cleared, 12 cells dealt, 13 score, 14 lives, 15
     * pause after a correct pick.
     */
    private void enterMemoryGame() {
        if (GameScreen.currentState != -10) {
            GameScreen.soundState = 1;
            GameScreen.playSound((byte) 5);
            // Slot 0 at (120, 262), slot 1 at the grid centre (120, 160), and three life icons at
            // x 24, 44 and 64.
            positions = new int[]{120, 262, 120, 160, 24, 9, 44, 9, 64, 9};
            inPlay = true;
            levelComplete = false;
            vars[0] = 0;
            vars[1] = 0;
            vars[2] = 0;
            vars[4] = 0;
            vars[5] = 1;
            vars[6] = 0;
            vars[7] = 0;
            vars[8] = 0;
            vars[9] = 10;
            vars[10] = 0;
            vars[11] = 0;
            vars[12] = 0;
            vars[13] = 0;
            vars[3] = 1;
            vars[14] = 3;
            vars[15] = 10;
            comboCount = 0;
            int slot = 0;
            spawnSprite(slot, 19, 2, 2, positions[0], positions[1], 0, 0, 0, 0, 0);
            ++slot;
            spawnSprite(slot, 21, 0, 0, positions[2], positions[3], 0, 0, 0, 0, 0);
            ++slot;

            for (int i = 0; i < 3; ++i) {
                spawnSprite(slot, 18, 2, 1, positions[2 * slot], positions[2 * slot + 1], 0, 0, 0, 0, 0);
                ++slot;
            }

            for (int i = 0; i < cardRevealed.length; ++i) {
                cardRevealed[i] = -1;
                cardValues[i] = -1;
                cardMatched[i] = -1;
            }

            // Only the first vars[3] entries get pictures; the others stay -1.
            shuffle(cardValues, vars[3]);
            offsetX = 30;
        }
    }

    /**
     * Layers are drawn bottom to top, with the life icons last so they sit over the HUD.
     */
    private void paintMemory(Graphics g) {
        paintBackground(g);
        // The hint and the counter show only in the live stage under the host's state -7 and never
        // over a message.
        if (!messageActive && GameScreen.currentState == -7 && currentState == 53) {
            paintHint(g);
        }

        sprites[0].paint(g, 0, 0);
        if (!messageActive && GameScreen.currentState == -7 && currentState == 53) {
            paintCounter(g);
        }

        if (messageActive) {
            g.setClip(0, 0, 240, 320);
            paintMessage(g);
        }

        if (!messageActive) {
            paintTimerBar(g);
        }

        paintHud(g, 0, 0, 0, vars[13], true);

        for (int i = 2; i < 5; ++i) {
            sprites[i].paint(g, 0, 0);
        }

        if (GameScreen.currentState == -7 && currentState == 53) {
            GameScreen.drawSoftKeyLabel(g, 2, 238, 318, (byte) 3);
        }
    }

    /**
     * Bar, round and game-over logic run only outside messages and before the stage ends; sprites
     * animate every frame.
     */
    private void updateMemory() {
        GameScreen.setSound((byte) 1);
        if (!messageActive && inPlay && !levelComplete) {
            advanceBar();
            updateRound();
            updateGameOver();
        }

        for (int i = 0; i < spriteCount; ++i) {
            sprites[i].update();
        }
    }

    /**
     * The cursor walks the 3x3 grid with wrap-around: up adds 6 and down adds 3 modulo 9, left
     * adds 8 and right adds 1, so from cell 1 up lands on 7. Moves and picks need all nine cells
     * dealt, the round unfinished and no flash running.
     */
    private void handleMemoryKey(int key) {
        switch (key) {
            case 2:
                if (!messageActive && vars[3] != vars[7] && vars[12] >= cardRevealed.length && vars[8] == 0) {
                    vars[6] = (vars[6] + 9 - 3) % 9;
                }
                break;
            case 4:
                if (!messageActive && vars[3] != vars[7] && vars[12] >= cardRevealed.length && vars[8] == 0) {
                    vars[6] = (vars[6] + 9 - 1) % 9;
                }
                break;
            case 5:
                if (messageActive) {
                    advanceMessage();
                } else if (vars[3] != vars[7] && vars[12] >= cardRevealed.length && vars[8] == 0 && cardMatched[vars[6]] == -1) {
                    pickCard(vars[6], vars[7]);
                }
                break;
            case 6:
                if (!messageActive && vars[3] != vars[7] && vars[12] >= cardRevealed.length && vars[8] == 0) {
                    vars[6] = (vars[6] + 1) % 9;
                }
                break;
            case 8:
                if (!messageActive && vars[3] != vars[7] && vars[12] >= cardRevealed.length && vars[8] == 0) {
                    vars[6] = (vars[6] + 3) % 9;
                }
                break;
            case 10:
                game.menuIndex = 0;
                GameScreen.nextState = -6;
                game.firstVisible = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Entry for state 57: sets the dialog text by which player just played, picks a frame style,
     * centres the box vertically and stores the player's score.
     */
    private void enterPlayerSwitch() {
        if (GameScreen.currentState != -10) {
            GameScreen.dialog.setSize(200, GameScreen.lineHeight << 1);
            GameScreen.dialog.color = 59391;
            if (GameScreen.currentPlayer == 0) {
                GameScreen.dialog.setText("请换玩家2进行游戏");
            } else {
                GameScreen.dialog.setText("请主持人评分");
            }

            game.animPhase = GraphicsUtil.randomInt(3) + 1;
            game.animStep = 0;
            // Subtraction binds before the shift, so the top is half of 320 minus the box height.
            GameScreen.dialogTop = 320 - (GameScreen.dialog.height + (GameScreen.lineHeight << 1)) >> 1;
            playerScores[GameScreen.currentPlayer] = earnedScore;
        }
    }

    /**
     * Draws the finished stage, the dialog frame scaled by the animation step, the text and the
     * soft-key label.
     */
    private void paintPlayerSwitch(Graphics g) {
        paintStage(g, GameScreen.savedChoice);
        int step;
        // animStep 0 to 5 opens the frame and 6 to 10 closes it; step 7 draws at size 3 of 5.
        if (game.animStep > 5) {
            step = 10 - game.animStep;
        } else {
            step = game.animStep;
        }

        GraphicsUtil.drawScaledImage(g, ImageBank.images[GameScreen.uiImageId], 10, GameScreen.dialogTop, 220, GameScreen.dialog.height + (GameScreen.lineHeight << 1), step, 5, game.animPhase);
        GameScreen.dialog.paint(g, 240 - GameScreen.dialog.width >> 1, GameScreen.dialogTop + GameScreen.lineHeight + GameScreen.textBaseline, 17, -1, true);
        GameScreen.drawSoftKeyLabel(g, 2, 238, 318, (byte) 1);
    }

    /**
     * The action or exit key starts the closing half if it has not begun.
     */
    private void skipPlayerSwitch(int key) {
        switch (key) {
            case 5:
            case 10:
                if (game.animStep < 6) {
                    game.animStep = 6;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The opening stops at step 5 and waits for a key; after the close at step 10 the first pass
     * sends player 2 back to the previous stage and the second goes to results.
     */
    private void updatePlayerSwitch() {
        if (GameScreen.pendingSound > -1) {
            GameScreen.setSound((byte) 1);
        }

        if (GameScreen.pendingSound > -1) {
            GameScreen.setSound((byte) 1);
        }

        if (game.animStep != 5) {
            if (game.animStep == 10) {
                game.animStep = 0;
                GameScreen.currentPlayer++;
                if (GameScreen.currentPlayer == 1) {
                    // Returning to previousState re-runs that stage's entry method, so player 2
                    // starts from a fresh stage.
                    pendingState = previousState;
                    return;
                }

                GameScreen.currentPlayer = 1;
                pendingState = 56;
                return;
            }

            if (game.animStep < 10) {
                game.animStep++;
            }
        }
    }

    /**
     * Entry for results (56). Single mode unlocks levels by score, records the score and queues
     * track 1 when checkLimit passes, else queues track 2. Two-player mode opens a winner or tie
     * message. Both then set up the result menu.
     */
    private void enterResults() {
        if (GameScreen.currentState != -10) {
            bannerIndex = GraphicsUtil.randomInt(3) + 1;
            animTicks = 0;
            resultTextId = ImageBank.register("gameover");
            GameScreen.images.loadNow(resultTextId);
            GameScreen.soundState = 2;
            imageNames = null;
            menuState = 0;
            if (GameScreen.mode == 0) {
                game.unlockLevel(GameScreen.savedChoice, earnedScore);
                // checkLimit passes once the score reaches the first value of the level's row in
                // GameScreen.scores.
                if (checkLimit(GameScreen.savedChoice, earnedScore) != -1) {
                    if (GameScreen.soundOn) {
                        GameScreen.pendingSound = 1;
                        GameScreen.soundPlayer.loadTrack(1);
                    }

                    game.recordScore(GameScreen.savedChoice, earnedScore);
                } else if (GameScreen.soundOn) {
                    GameScreen.pendingSound = 2;
                    GameScreen.soundPlayer.loadTrack(2);
                }

                imageNames = StringTable.retryMenu;
                resultMode = 0;
            } else {
                resultMode = 1;
                if (playerScores[0] == playerScores[1]) {
                    winnerSide = -1;
                    showMessage((byte) 8, -1);
                } else {
                    winnerSide = (byte) (playerScores[0] > playerScores[1] ? 0 : 1);
                    showMessage((byte) 7, winnerSide);
                }

                if (GameScreen.soundOn) {
                    GameScreen.pendingSound = 1;
                    GameScreen.soundPlayer.loadTrack(1);
                }

                imageNames = StringTable.retryMenu;
            }

            // The widest label fixes where the selection arrow is drawn.
            maxLabelWidth = 0;
            if (imageNames != null) {
                for (int i = 0; i < imageNames.length; ++i) {
                    maxLabelWidth = Math.max(maxLabelWidth, GameScreen.font.stringWidth(imageNames[i]));
                }
            }

            menuIndex = 0;
        }
    }

    /**
     * Draws the stage backdrop, then either the single-player banner, message and menus, or the
     * two-player scoreboard.
     */
    private void paintResults(Graphics g) {
        g.setFont(GameScreen.font);
        paintStage(g, GameScreen.savedChoice);
        GameScreen.setSound((byte) 3);
        if (resultMode == 0) {
            if (menuState == 0) {
                // The banner image's top 20 rows slide in from the left and its bottom 20 from the
                // right, 25 pixels per tick; at tick 0 each half is 200 pixels out, and at tick 8
                // both line up at x 54.
                if (animTicks < 9) {
                    g.setClip(54 - (8 - animTicks) * 25, 150, 132, 20);
                    g.drawImage(ImageBank.images[resultTextId], 54 - (8 - animTicks) * 25, 150, 20);
                    g.setClip(54 + (8 - animTicks) * 25, 170, 132, 20);
                    g.drawImage(ImageBank.images[resultTextId], 54 + (8 - animTicks) * 25, 150, 20);
                } else if (animTicks < 22) {
                    g.setClip(54, 150, 132, 41);
                    g.drawImage(ImageBank.images[resultTextId], 54, 150, 20);
                } else if (animTicks <= 30) {
                    g.setClip(54, 150, 132, 41);
                    g.drawImage(ImageBank.images[resultTextId], 54, 150, 20);
                    g.setClip(0, 0, 240, 320);
                }
            } else if (menuState == 1) {
                if (messageActive) {
                    paintMessage(g);
                }
            } else if (menuState == 2 || menuState == 3) {
                // The menu box is centred: its height is lineHeight * (labels + 2), and the shift
                // halves 320 minus that.
                int top = 320 - GameScreen.lineHeight * (imageNames.length + 2) >> 1;
                g.setClip(0, 0, 240, 320);
                GraphicsUtil.drawScaledImage(g, ImageBank.images[GameScreen.uiImageId], 10, top - 4, 220, GameScreen.lineHeight * (imageNames.length + 2) + 8, 0, 0, bannerIndex);

                for (int i = 0; i < imageNames.length; ++i) {
                    int shift;
                    if (i == menuIndex) {
                        // The arrow sits 13 pixels left of the widest label and is centred on a
                        // 12-pixel height within the row.
                        GameScreen.drawNavArrow(g, (240 - maxLabelWidth >> 1) - 9 - 4, top + GameScreen.lineHeight * (i + 1) + (GameScreen.lineHeight - 12 >> 1), 1, true);
                        shift = blinkOffset;
                    } else {
                        shift = 0;
                    }

                    g.setClip(0, 0, 240, 320);
                    g.setColor(59391);
                    g.drawString(imageNames[i], 120, top + GameScreen.textBaseline + GameScreen.lineHeight * (i + 1) + shift, 17);
                }
            }

            // The soft-key label appears only after 30 ticks, when keys start being accepted.
            if (animTicks < 30) {
                return;
            }
        } else if (resultMode == 1) {
            // Two-player scoreboard inside a frame four lines high.
            GraphicsUtil.drawScaledImage(g, ImageBank.images[GameScreen.uiImageId], 8, 50 - GameScreen.lineHeight, 224, GameScreen.lineHeight << 2, 5, 5, 5);
            g.setClip(0, 0, 240, 320);
            g.setColor(59391);

            for (int i = 0; i < 2; ++i) {
                g.setClip(0, 0, 240, 320);
                // Each row shows the player label, name and a right-aligned score, each vertically
                // centred in its line.
                g.drawString("玩家" + (i + 1), 30, 50 + i * GameScreen.lineHeight + GameScreen.textBaseline, 20);
                GameScreen.drawText(g, game.playerNames[i], 30 + GameScreen.font.stringWidth("玩家" + (i + 1)) + 6, 50 + i * GameScreen.lineHeight + (GameScreen.lineHeight - GameData.glyphHeights[0] >> 1), 20, 0);
                GameScreen.drawText(g, String.valueOf(playerScores[i]), 210, 50 + i * GameScreen.lineHeight + (GameScreen.lineHeight - GameData.glyphHeights[1] >> 1), 24, 1);
            }

            if (messageActive) {
                paintMessage(g);
            }
        } else {
            return;
        }

        GameScreen.drawSoftKeyLabel(g, 2, 238, 318, (byte) 1);
    }

    /**
     * Keys 2 and 8 move the menu cursor with wrap-around; keys 5 and 10 step the result flow
     * forward.
     */
    private void handleResultKey(int key) {
        switch (key) {
            case 2:
                if (resultMode == 0 && (menuState == 2 || menuState == 3)) {
                    menuIndex = (menuIndex + imageNames.length - 1) % imageNames.length;
                }
                break;
            case 5:
            case 10:
                if (resultMode == 0) {
                    if (menuState == 0) {
                        if (animTicks < 30) {
                            break;
                        }

                        // The first press after the banner opens the score message through
                        // triggerMessage and moves to step 1.
                        canProceed = true;
                        triggerMessage();
                        if (messageActive) {
                            menuState = 1;
                        } else if (GameScreen.savedChoice == 4 && canProceed) {
                            releaseResults();
                            GameScreen.inGame = false;
                            GameScreen.nextState = 7;
                        } else {
                            if (canProceed) {
                                if (GameScreen.unlockedFlag) {
                                    showMessage((byte) 5, earnedScore);
                                } else {
                                    showMessage((byte) 10, earnedScore);
                                }

                                menuState = 1;
                            } else {
                                imageNames = StringTable.retryMenu;
                                menuState = 2;
                            }
                        }

                        // Without an unlock the stored score is cleared once the message is set
                        // up.
                        if (!GameScreen.unlockedFlag) {
                            earnedScore = 0;
                        }
                        break;
                    } else if (menuState != 1) {
                        // Retry menu: entry 0 replays the stage, entry 1 frees the level and hands
                        // control to the host's state -6.
                        if (menuState == 2) {
                            if (menuIndex == 0) {
                                pendingState = 50 + GameScreen.savedChoice;
                                GameScreen.unlockedFlag = false;
                            } else if (menuIndex == 1) {
                                releaseLevelImages();
                                GameScreen.inGame = false;
                                GameScreen.nextState = -6;
                                game.firstVisible = 0;
                            }

                            AnimationLoader.setClipRect(0, 0, 240, 320);
                            releaseResults();
                            break;
                        }

                        if (menuState != 3) {
                            break;
                        }

                        // Cleared menu: entry 1 replays, entry 0 frees the level and goes on to
                        // the host's state 7.
                        if (menuIndex == 1) {
                            pendingState = 50 + GameScreen.savedChoice;
                            GameScreen.unlockedFlag = false;
                            releaseResults();
                            break;
                        }

                        if (menuIndex != 0) {
                            break;
                        }

                        releaseLevelImages();
                        releaseResults();
                        System.out.println(" 重新选关卡");
                    } else {
                        // Once the message closes the cleared or retry menu follows, except for
                        // the last stage (index 4), which goes straight to the host's state 7.
                        advanceMessage();
                        if (messageActive) {
                            break;
                        }

                        if (GameScreen.savedChoice != 4) {
                            if (canProceed) {
                                imageNames = StringTable.clearedMenu;
                                menuState = 3;
                                break;
                            }

                            imageNames = StringTable.retryMenu;
                            menuState = 2;
                            break;
                        }

                        releaseResults();
                    }

                    GameScreen.inGame = false;
                    GameScreen.nextState = 7;
                } else {
                    // Two-player: once the message closes, everything is freed and the host takes
                    // over in state 7.
                    advanceMessage();
                    if (messageActive) {
                        break;
                    }

                    releaseResults();
                    GameScreen.inGame = false;
                    GameScreen.nextState = 7;
                }
                break;
            case 8:
                if (resultMode == 0 && (menuState == 2 || menuState == 3)) {
                    menuIndex = (menuIndex + 1) % imageNames.length;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the banner timer and the label wobble: blinkOffset goes 0, -1, -2, -3, then up to 3 and
     * back, turning at -3 and 3.
     */
    private void updateResults() {
        GameScreen.setSound((byte) 3);
        if (animTicks < 30) {
            ++animTicks;
        }

        if (menuDirection) {
            ++blinkOffset;
            if (blinkOffset <= 2) {
                return;
            }

            menuDirection = false;
        } else {
            --blinkOffset;
            if (blinkOffset >= -2) {
                return;
            }

            menuDirection = true;
        }
    }

    /**
     * Frees the banner image, the host's menu images and any other ImageBank entries.
     */
    private void releaseResults() {
        ImageBank.release(resultTextId);
        resultTextId = -1;
        GameScreen.releaseMenuImages();
        ImageBank.cleanUp();
    }

    /**
     * Loads the end screen's images at once instead of through the frame-by-frame loader.
     */
    private void loadEndImages() {
        endImageIds = new int[GameData.backgroundNames.length];

        for (int i = endImageIds.length - 1; i >= 0; --i) {
            endImageIds[i] = ImageBank.register(GameData.backgroundNames[i]);
            GameScreen.images.loadNow(endImageIds[i]);
        }
    }

    private void paintEnd(Graphics g) {
        GameScreen.drawBackdrop(g, endImageIds[0], endImageIds[1], endImageIds[2], true);
        // Image 3 is centred at the top; below it image 4 is a strip of three 95x69 frames, each
        // shown for 3 frames.
        g.drawImage(ImageBank.images[endImageIds[3]], 240 - ImageBank.images[endImageIds[3]].getWidth() >> 1, 50, 20);
        int animY = 50 + ImageBank.images[endImageIds[3]].getHeight() + 10;
        g.setClip(72, animY, 95, 69);
        g.drawImage(ImageBank.images[endImageIds[4]], 72 - 95 * (GameScreen.frameTick / 3 % 3), animY, 20);
        GameScreen.drawSoftKeyLabel(g, 2, 238, 318, (byte) 1);
    }

    /**
     * Either key frees the end images and hands control to the host's state -6.
     */
    private void handleEndKey(int key) {
        switch (key) {
            case 5:
            case 10:
                releaseEndImages();
                GameScreen.inGame = false;
                GameScreen.nextState = -6;
                game.firstVisible = 0;
                break;
            default:
                break;
        }
    }

    private void releaseEndImages() {
        if (endImageIds != null) {
            for (int i = endImageIds.length - 1; i >= 0; --i) {
                ImageBank.release(endImageIds[i]);
                endImageIds[i] = -1;
            }

            endImageIds = null;
        }
    }

    /**
     * Sets loading data from savedChoice: sprite types, image names, pool sizes, the state to
     * enter and a fresh vars array long enough for that stage's slots. An unknown choice returns
     * and keeps the previous settings.
     */
    private void selectLevelAssets() {
        int[] initialVars;
        switch (GameScreen.savedChoice) {
            case 0:
                spriteTypes = new short[]{8, 9, 10, 11, 12};
                imageNames = new String[]{"bg1_1"};
                spriteCount = 25;
                particleCount = 6;
                playState = 50;
                AnimationLoader.setClipRect(0, 0, 240, 320);
                initialVars = new int[15];
                break;
            case 1:
                spriteTypes = new short[]{15, 17, 16, 18};
                imageNames = new String[]{"bg2_1", "pingheng", "jingbao", "pingheng1"};
                spriteCount = 12;
                particleCount = 3;
                playState = 51;
                AnimationLoader.setClipRect(0, 0, 240, 320);
                initialVars = new int[20];
                initialVars[11] = 3;
                initialVars[16] = 3;
                break;
            case 2: {
                short[] types = new short[8];
                types[0] = 6;
                types[2] = 2;
                types[3] = 3;
                types[4] = 4;
                types[5] = 5;
                types[6] = 13;
                types[7] = 7;
                spriteTypes = types;
                imageNames = new String[]{"bg06_2", "liwu", "qipao", "bg06_1", "bg06_3"};
                spriteCount = 25;
                particleCount = 10;
                playState = 52;
                // Three ids for ordinary spawns and two for the lane spawns.
                spawnTable = new int[][]{{3, 4, 5}, {6, 7}};
                initialVars = new int[9];
                initialVars[3] = 1000;
                break;
            }
            case 3:
                spriteTypes = new short[]{19, 21, 18};
                imageNames = new String[]{"bg3_1", "quanshu", "zhujuan1", "hand", "duicuo", "bg3_2", "bg3_3"};
                spriteCount = 10;
                particleCount = 5;
                playState = 53;
                AnimationLoader.setClipRect(0, 0, 240, 320);
                initialVars = new int[21];
                break;
            case 4: {
                short[] types = new short[2];
                types[0] = 22;
                spriteTypes = types;
                imageNames = new String[]{"bg5_1"};
                spriteCount = 7;
                particleCount = 5;
                playState = 54;
                AnimationLoader.setClipRect(0, 0, 240, 320);
                initialVars = new int[13];
                initialVars[0] = -1;
                initialVars[3] = 1000;
                initialVars[4] = -50;
                initialVars[6] = 240;
                initialVars[8] = -1;
                initialVars[10] = 10;
                initialVars[11] = 3;
                break;
            }
            default:
                return;
        }

        vars = initialVars;
    }

    private void countSpriteTypes() {
        spriteTypeCount = spriteTypes.length;
    }

    /**
     * Sets up a pooled sprite and returns its slot, or -1 when none fits. Index -1 takes the first
     * slot whose actionState is not positive; a given index must lie inside the pool. The mode
     * sets the target that moveSprites steers toward, and restore applies the new values.
     */
    private static int spawnSprite(int index, int spriteId, int initState, int initActionId, int x, int y, int mode, int speed, int unused, int layer, int bonusType) {
        if (index == -1) {
            index = 0;

            // Running past the last slot throws, which becomes the -1 result.
            try {
                // the first free slot; running off the end means no slot is free
                for (; sprites[index].actionState > 0; index++) {
                }
            } catch (Exception e) {
                return -1;
            }
        } else if (index >= sprites.length) {
            return -1;
        }

        sprites[index].setSpriteId((short) spriteId);
        sprites[index].initState = (byte) initState;
        sprites[index].initActionId = initActionId;
        sprites[index].initX = x;
        sprites[index].initY = y;
        sprites[index].initSpeed = (byte) speed;
        sprites[index].initMode = (byte) mode;
        sprites[index].layer = (byte) layer;
        sprites[index].initBonusType = bonusType;
        int jitter = 0;
        // Mode 1 aims at (120, 172). Mode 2 adds a random jitter and shares mode 3, which mirrors
        // the start across the screen: from (300, 200) the target is (-30, 120). A start inside
        // the screen aims at (-30, -30).
        switch (mode) {
            case 1:
                sprites[index].targetX = 120;
                sprites[index].targetY = 172;
                break;
            case 2:
                jitter = GraphicsUtil.randomInt(41) - 20;
            case 3:
                if (x < 0) {
                    sprites[index].targetX = 270;
                    sprites[index].targetY = 320 - y - jitter;
                } else if (x > 240) {
                    sprites[index].targetX = -30;
                    sprites[index].targetY = 320 - y - jitter;
                } else if (y < 0) {
                    sprites[index].targetX = 240 - x - jitter;
                    sprites[index].targetY = 350;
                } else if (y > 320) {
                    sprites[index].targetX = 240 - x - jitter;
                    sprites[index].targetY = -30;
                } else {
                    sprites[index].targetX = -30;
                    sprites[index].targetY = -30;
                }
                break;
            // Mode 4 aims through the player: the offset to slot 0 is stretched by |240 / dx| + 1,
            // so dx -200 and dy 10 give 2 steps and a target 400 left and 20 down. Targets ending
            // near the screen sides are pushed to -32 or 272 so the path leaves the screen.
            case 4: {
                int dx = sprites[0].posX - sprites[index].initX;
                int dy = sprites[0].posY - sprites[index].initY;
                int steps = Math.abs(240 / dx) + 1;
                sprites[index].targetX = sprites[index].initX + dx * steps;
                sprites[index].targetY = sprites[index].initY + dy * steps;
                if (sprites[index].targetX < 50 && sprites[index].targetX > -32) {
                    sprites[index].targetX = -32;
                } else if (sprites[index].targetX > 190 && sprites[index].targetX < 272) {
                    sprites[index].targetX = 272;
                }
                break;
            }
            default:
                break;
        }

        sprites[index].restore();
        return index;
    }

    /**
     * Returns the first other active sprite within 65 pixels in x and 80 in y whose frame bounds
     * collide, limited to the listed ids when ids is not null; -1 if none. The cheap distance
     * check comes first so distant sprites skip the bounds test.
     */
    private static int findOverlap(int index, Sprite[] list, int[] ids) {
        for (int i = 0; i < list.length; ++i) {
            if (index != i && list[i].actionState != 0 && Math.abs(list[i].posX - list[index].posX) < 65 && Math.abs(list[i].posY - list[index].posY) < 80
                    && GraphicsUtil.collides(list[i].getFrameBounds(50), list[index].getFrameBounds(50)) > 0) {
                if (ids == null) {
                    return i;
                }

                for (int j = 0; j < ids.length; ++j) {
                    if (list[i].spriteId == ids[j]) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Advances every active sprite and visible label by one frame.
     */
    private void updateSprites() {
        int i;
        for (i = 0; i < spriteCount; ++i) {
            if (sprites[i].actionState != 0) {
                sprites[i].update();
            }
        }

        for (i = 0; i < particleCount; ++i) {
            if (particles[i].kind != 0) {
                particles[i].update();
            }
        }
    }

    /**
     * Tests moving sprites (state above 1) near the given slot for a real overlap and applies the
     * duck stage's rules; other stages do nothing here.
     */
    private void checkCollisions(int index) {
        for (int i = 0; i < spriteCount; ++i) {
            if (index != i && sprites[i].actionState > 1 && Math.abs(sprites[i].posX - sprites[index].posX) < 64 && Math.abs(sprites[i].posY - sprites[index].posY) < 64
                    && GraphicsUtil.collides(sprites[i].getFrameBounds(50), sprites[index].getFrameBounds(50)) > 0) {
                switch (GameScreen.savedChoice) {
                    case 2:
                        // Harmful sprites cost time only when no hit blink or shield is running,
                        // so one touch is charged at most once per 20 frames.
                        if (sprites[i].bonusType > 2) {
                            if (vars[4] < 1 && vars[5] < 1) {
                                penalizeTime();
                            }
                            break;
                        }

                        // Pickups show an effect; type 1 refills time to full and type 2 gives 100
                        // shield frames. State 1 takes the sprite out of collisions and movement.
                        spawnEffect((short) 0, 2, sprites[i].posX + 10, sprites[i].posY);
                        if (sprites[i].bonusType == 1) {
                            vars[3] = 1000;
                            spawnEffect((short) 13, 2, sprites[i].posX + 10, sprites[i].posY - 8);
                        } else if (sprites[i].bonusType == 2) {
                            vars[5] = 100;
                        }

                        scoreHit();
                        setSpriteState(i, (byte) 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the time bar unless hidden, then the score. The fill is one image per pixel column
     * from 112 * percent / 100 down to 0: at 50 percent, 57 copies at offsets 5 to 61, with the
     * right cap at 55.
     */
    private void paintHud(Graphics g, int x, int y, int percent, int score, boolean hideBar) {
        g.setClip(0, 0, 240, 320);
        if (!hideBar) {
            g.setClip(0, 0, 240, 320);
            int barX = x + 6 + 12 + 3 * GameData.glyphWidths[0];
            g.drawImage(ImageBank.images[barLeftId], barX, y, 20);
            if (percent > 0) {
                g.drawImage(ImageBank.images[barIconId], barX + 3, y + 4, 20);
            }

            for (int px = 112 * percent / 100; px >= 0; --px) {
                g.drawImage(ImageBank.images[barFillId], barX + px + 5, y + 3, 20);
            }

            g.drawImage(ImageBank.images[barRightId], barX + 111 * percent / 100, y - 2, 20);
        }

        // Score digits are right aligned at x 238.
        GraphicsUtil.drawDigits(g, ImageBank.images[GameScreen.digitImageId], 238, y, score, 11, 14, true);
    }

    // moves active sprites by their mode; returns how many stopped or left the screen
    private int moveSprites(boolean finish) {
        int count = 0;

        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i].actionState > 1) {
                switch (sprites[i].mode) {
                    // Modes 1 to 5 steer to the target; on arrival, and only when finish is set,
                    // the sprite stops in state 1 with action 1 and is counted.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (!stepToward(sprites[i], sprites[i].targetX, sprites[i].targetY, sprites[i].speed) && finish) {
                            sprites[i].actionState = 1;
                            sprites[i].setAction(1);
                            break;
                        }
                        continue;
                    // Modes 6 to 9 move straight up, right, down or left and free the sprite once
                    // it is past the screen margin.
                    case 6:
                        sprites[i].posY -= sprites[i].speed;
                        if (finish && sprites[i].posY < -30) {
                            sprites[i].actionState = 0;
                            break;
                        }
                        continue;
                    case 7:
                        sprites[i].posX += sprites[i].speed;
                        if (finish && sprites[i].posX > 270) {
                            sprites[i].actionState = 0;
                            break;
                        }
                        continue;
                    case 8:
                        sprites[i].posY += sprites[i].speed;
                        if (finish && sprites[i].posY > 350) {
                            sprites[i].actionState = 0;
                            break;
                        }
                        continue;
                    case 9:
                        sprites[i].posX -= sprites[i].speed;
                        if (finish && sprites[i].posX < -50) {
                            sprites[i].actionState = 0;
                            break;
                        }
                        continue;
                    // Mode 10 falls: ids below 13 land at y 308, are freed and leave an effect
                    // with id + 2; others stop in state 1 at y 310 after passing 320.
                    case 10:
                        sprites[i].posY += sprites[i].speed;
                        if (sprites[i].spriteId < 13) {
                            if (finish && sprites[i].posY > 308) {
                                sprites[i].posY = 308;
                                sprites[i].actionState = 0;
                                spawnEffect((short) (sprites[i].spriteId + 2), 2, sprites[i].posX, sprites[i].posY);
                                break;
                            }
                            continue;
                        }

                        if (finish && sprites[i].posY > 320) {
                            sprites[i].actionState = 1;
                            sprites[i].setAction(1);
                            sprites[i].posY = 310;
                            break;
                        }
                        continue;
                    default:
                        continue;
                }

                // Only the cases that break out reach this count; continue skips it.
                ++count;
            }
        }

        return count;
    }

    /**
     * Shows a sprite effect in the first free label; with none free it is dropped.
     */
    private void spawnEffect(short effectId, int actionId, int x, int y) {
        for (int i = 0; i < particleCount; ++i) {
            if (particles[i].kind == 0) {
                particles[i].showSprite(effectId, actionId, x, y);
                return;
            }
        }
    }

    /**
     * Moves one step toward the target and returns whether it is still short. Speed is split
     * between the axes in proportion to the remaining distances and each part is capped so it
     * cannot overshoot: from (0, 0) to (30, 10) at speed 8, y gets 10 * 8 / 40 = 2 and x gets 6.
     */
    private static boolean stepToward(Sprite sprite, int targetX, int targetY, int speed) {
        if (sprite.posX == targetX && sprite.posY == targetY) {
            return false;
        }

        int stepY = Math.abs(targetY - sprite.posY) * speed / (Math.abs(targetX - sprite.posX) + Math.abs(targetY - sprite.posY));
        int stepX;
        if ((stepX = speed - stepY) > Math.abs(sprite.posX - targetX)) {
            stepX = Math.abs(sprite.posX - targetX);
        }

        if (stepY > Math.abs(sprite.posY - targetY)) {
            stepY = Math.abs(sprite.posY - targetY);
        }

        if (sprite.posX > targetX) {
            sprite.posX = sprite.posX - stepX;
        } else if (sprite.posX < targetX) {
            sprite.posX = sprite.posX + stepX;
        }

        if (sprite.posY > targetY) {
            sprite.posY = sprite.posY - stepY;
        } else if (sprite.posY < targetY) {
            sprite.posY = sprite.posY + stepY;
        }

        if (sprite.posX == targetX && sprite.posY == targetY) {
            return false;
        }
        return true;
    }

    /**
     * Shows a number in the first free label; kind and duration go to showText.
     */
    private void spawnParticle(int value, int x, int y, int kind, int duration) {
        for (int i = 0; i < particleCount; ++i) {
            if (particles[i].kind == 0) {
                particles[i].showText(value, x, y, kind, duration);
                return;
            }
        }
    }

    /**
     * Starts 20 blink frames and takes 150 + 40 * (5 - difficulty) time: 150 at difficulty 5, 310
     * at 1.
     */
    private void penalizeTime() {
        vars[4] = 20;
        vars[3] -= 150 + (5 - difficulty) * 40;
    }

    /**
     * A pickup scores (6 - difficulty) * 10, 10 at 5 and 50 at 1, capped at 50000. Passing the row
     * 4 threshold in GameData.levelUpScores for the current level lowers difficulty by one, and
     * every third level-up opens a message. Each pickup also adds 65 time, capped at 1000.
     */
    private void scoreHit() {
        int points = (6 - difficulty) * 10;
        vars[2] += points;
        if (vars[2] > 50000) {
            vars[2] = 50000;
        }

        spawnParticle(points, sprites[0].posX + 10, sprites[0].posY - 40, 2, 9);
        boolean levelUp = false;
        switch (difficulty) {
            case 2:
                if (vars[2] > GameData.levelUpScores[4][0]) {
                    difficulty = 1;
                    levelUp = true;
                }
                break;
            case 3:
                if (vars[2] > GameData.levelUpScores[4][1]) {
                    difficulty = 2;
                    levelUp = true;
                }
                break;
            case 4:
                if (vars[2] > GameData.levelUpScores[4][2]) {
                    difficulty = 3;
                    levelUp = true;
                }
                break;
            case 5:
                if (vars[2] > GameData.levelUpScores[4][3]) {
                    difficulty = 4;
                    levelUp = true;
                }
                break;
            default:
                break;
        }

        if (levelUp) {
            spawnParticle(0, sprites[0].posX, sprites[0].posY - 10, 1, 16);
            comboCount++;
            if (comboCount > 2) {
                comboCount = 0;
                setMessage(GameScreen.savedChoice);
            }
        }

        vars[3] += 65;
        if (vars[3] > 1000) {
            vars[3] = 1000;
        }
    }

    /**
     * Handles one digit unless the lockout runs. A match drops the first answer digit, and vars[0]
     * becomes the typed prefix by dividing off ten to the power of the remaining length: answer
     * 347 with 47 left gives (347 - 47) / 100 = 3.
     */
    private void handleDigitKey(int digit) {
        if (vars[9] <= 0) {
            if (digit == Integer.parseInt(currentInput.substring(0, 1))) {
                if (currentInput.length() > 1) {
                    currentInput = currentInput.substring(1);
                    valueGrid[vars[8]][3] = Integer.parseInt(currentInput);
                    // A leading one followed by as many zeros as digits remain gives that power of
                    // ten.
                    vars[0] = (originalValues[vars[8]] - valueGrid[vars[8]][3]) / Integer.parseInt("1000000000000000000".substring(0, currentInput.length() + 1));
                    valueLabels[vars[8]] = formatEquation(valueGrid[vars[8]]);
                    return;
                }

                // Last digit: the full answer floats up, the row is marked empty and scores (6 -
                // difficulty) * 20 + 10, which is 70 at difficulty 3.
                spawnParticle(originalValues[vars[8]], 190, 160, 3, 12);
                setSpriteState(0, (byte) 10);
                filled[vars[8]] = false;
                vars[0] = -1;
                int points = (6 - difficulty) * 20 + 10;
                vars[2] += points;
                if (vars[2] > 50000) {
                    vars[2] = 50000;
                }

                // A 200 time bonus with a difficulty step applies only when the threshold has
                // fallen to 2 and no problems are live; otherwise 100 is added. Both cap at 1000.
                if (vars[11] <= 2) {
                    if (vars[1] <= 0) {
                        --difficulty;
                        vars[11] = 3;
                        vars[3] += 200;
                    }
                } else {
                    vars[3] += 100;
                }

                if (vars[3] > 1000) {
                    vars[3] = 1000;
                }

                // After row 3 the batch is done: the live count drops by 4 so the next update
                // refills all rows, and 100 more time is added.
                vars[8]++;
                if (vars[8] > 3) {
                    GameScreen.selectSoundSlot((byte) 1);
                    vars[1] -= 4;
                    vars[8] = 0;
                    spawnEffect((short) 0, 2, 190, 130);
                    spawnEffect((short) 0, 2, 50, 140);
                    spawnEffect((short) 0, 2, 130, 160);
                    vars[3] += 100;
                    if (vars[3] > 1000) {
                        vars[3] = 1000;
                    }
                } else {
                    GameScreen.selectSoundSlot((byte) 0);
                }

                // The next row's answer becomes the input; after a wrap, that row is refilled next
                // frame and setFillCell sets the input again.
                currentInput = (new StringBuffer()).append(valueGrid[vars[8]][3]).toString();
                return;
            }

            // Wrong digit: the row's answer is restored in full, time drops by 100 + 30 * (6 -
            // difficulty), 190 at difficulty 3, and digits are ignored for 10 painted frames.
            GameScreen.selectSoundSlot((byte) 2);
            valueGrid[vars[8]][3] = originalValues[vars[8]];
            valueLabels[vars[8]] = formatEquation(valueGrid[vars[8]]);
            vars[0] = 0;
            vars[3] -= 100 + (6 - difficulty) * 30;
            vars[9] = 10;
            if (vars[3] < 0) {
                vars[3] = 0;
            }

            currentInput = (new StringBuffer()).append(valueGrid[vars[8]][3]).toString();
            setSpriteState(0, (byte) 11);
        }
    }

    /**
     * The selected row (vars[8]) uses text style 2, the others style 1.
     */
    private void paintLabel(Graphics g, int x, int y, int cell) {
        if (cell > -1) {
            if (vars[8] == cell) {
                GameScreen.drawText(g, valueLabels[cell], x, y, 17, 2);
                return;
            }
            GameScreen.drawText(g, valueLabels[cell], x, y, 17, 1);
        }
    }

    /**
     * Builds a new problem for a row; the row index doubles as the operator, so rows hold
     * addition, subtraction, multiplication and division in order. Digit counts come from
     * GameData.digitCounts at size level vars[12].
     */
    private void setFillCell(byte cell) {
        valueGrid[cell] = buildProblem(cell, GameData.digitCounts[vars[12]]);
        originalValues[cell] = valueGrid[cell][3];
        valueLabels[cell] = formatEquation(valueGrid[cell]);
        filled[cell] = true;
        ++vars[1];
        --vars[10];
        // The input follows the selected row, which can differ from the row just filled.
        currentInput = (new StringBuffer()).append(valueGrid[vars[8]][3]).toString();
    }

    /**
     * Formats a problem as left operand, operator sign, right operand and "=?"; the answer is not
     * shown, and null gives an empty string.
     */
    private static String formatEquation(int[] problem) {
        if (problem == null) {
            return "";
        }

        String text = (new StringBuffer(String.valueOf(""))).append(problem[0]).toString();
        if (problem[2] == 0) {
            text = (new StringBuffer(String.valueOf(text))).append("+").append(problem[1]).toString();
        } else if (problem[2] == 1) {
            text = (new StringBuffer(String.valueOf(text))).append("-").append(problem[1]).toString();
        } else if (problem[2] == 2) {
            text = (new StringBuffer(String.valueOf(text))).append("×").append(problem[1]).toString();
        } else if (problem[2] == 3) {
            text = (new StringBuffer(String.valueOf(text))).append("÷").append(problem[1]).toString();
        }

        return (new StringBuffer(String.valueOf(text))).append("=?").toString();
    }

    /**
     * While the hint counter is between 1 and 30, shows the picture of sequence card vars[4] cut
     * from a 4-column sheet of 40x48 pictures: value 6 is column 2, row 1.
     */
    private void paintHint(Graphics g) {
        if (vars[2] > 0 && vars[2] <= 30) {
            if (sprites[0].actionState != 0) {
                setSpriteState(0, (byte) 0);
            }

            int column = cardValues[vars[4] - 1] % 4;
            int row = cardValues[vars[4] - 1] / 4;
            g.setClip(sprites[0].posX - 20 + 4, sprites[0].posY - 48 + 1, 40, 48);
            g.drawImage(ImageBank.images[imageIds[1]], sprites[0].posX - 20 - 40 * column + 4, sprites[0].posY - 48 - 48 * row + 1, 20);
        }
    }

    /**
     * Drives the sequence display from painting, so it advances only while the host is in its
     * state -7. Every 50 frames the next card comes up, drawn as its number while the counter is
     * above 30 and as its picture below that; after the last card the phase moves to 2.
     */
    private void paintCounter(Graphics g) {
        if (vars[5] == 1) {
            g.setClip(0, 0, 240, 320);
            if (vars[2] == 0) {
                if (sprites[0].actionState != 2) {
                    setSpriteState(0, (byte) 2);
                }

                if (vars[4] < vars[3]) {
                    vars[4]++;
                    vars[2] = 50;
                } else {
                    vars[5] = 2;
                }
            } else {
                vars[2]--;
            }

            if (vars[2] > 30) {
                GameScreen.drawText(g, String.valueOf(vars[4]), 118, 235, 17, 2);
            }
        }
    }

    /**
     * Once the show phase is over and lives remain, draws the bar and the cards; the filled
     * segments are the last vars[0] of 15 slots, 18 pixels wide.
     */
    private void paintTimerBar(Graphics g) {
        if (vars[14] < 1) {
            return;
        }

        if (vars[5] >= 2) {
            g.setClip(0, 0, 240, 320);

            for (int i = 15 - vars[0]; i < 15; ++i) {
                g.drawImage(ImageBank.images[imageIds[2]], i * 18, 0, 0);
            }

            paintCards(g);
        }
    }

    /**
     * Phase 2: the bar fills one segment per frame, and when full the cards are dealt and phase 3
     * begins. After a cleared round (vars[1] is 1) it drains instead and then returns to phase 1.
     */
    private void advanceBar() {
        if (vars[5] >= 2 && vars[5] == 2) {
            if (vars[1] == 0) {
                if (vars[0] < 15) {
                    vars[0]++;
                } else {
                    dealCards();
                    vars[12] = 0;
                    vars[5] = 3;
                }
            } else if (vars[0] > 0) {
                vars[0]--;
            } else {
                vars[1] = 0;
                vars[5] = 1;
            }
        }
    }

    /**
     * Blinks text on even ticks and raises it as ticks count down: at 10 it sits at y, at 2 it is
     * 16 pixels higher.
     */
    private static void drawBanner(Graphics g, int x, int y, String text, int ticks) {
        g.setClip(0, 0, 240, 320);
        if (ticks % 2 == 0) {
            GameScreen.drawText(g, text, x, y - (20 - 2 * ticks), 17, 0);
        }
    }

    /**
     * Builds {left, right, operator, answer} with operand lengths digitCounts[2 * op] and
     * digitCounts[2 * op + 1]. Multiplication with left operands over two digits draws each left
     * digit with randomInt(5) + 1. Subtraction redraws until left is at least right, division
     * until it divides evenly: 84 / 7 stays, 85 / 7 is redrawn. An operator above 3 leaves the
     * answer 0.
     */
    private static int[] buildProblem(byte operation, byte[] digitCounts) {
        int[] problem = new int[4];
        String[] digits = new String[4];

        for (int i = digits.length - 1; i >= 0; --i) {
            digits[i] = "";
        }

        problem[2] = operation;
        byte base = (byte) (2 * operation);

        for (int i = 0; i < digitCounts[base]; ++i) {
            if (operation == 2 && digitCounts[base] > 2) {
                digits[0] = digits[0] + (GraphicsUtil.randomInt(5) + 1);
            } else {
                digits[0] = digits[0] + (GraphicsUtil.randomInt(9) + 1);
            }
        }

        problem[0] = Integer.parseInt(digits[0]);

        for (int i = 0; i < digitCounts[base + 1]; ++i) {
            digits[1] = digits[1] + (GraphicsUtil.randomInt(9) + 1);
        }

        problem[1] = Integer.parseInt(digits[1]);
        if (operation == 0) {
            problem[3] = problem[0] + problem[1];
        } else if (operation == 1) {
            while (problem[0] < problem[1]) {
                digits[0] = "";
                for (int i = 0; i < digitCounts[base]; ++i) {
                    digits[0] = digits[0] + (GraphicsUtil.randomInt(9) + 1);
                }

                problem[0] = Integer.parseInt(digits[0]);
                digits[1] = "";
                for (int i = 0; i < digitCounts[base + 1]; ++i) {
                    digits[1] = digits[1] + (GraphicsUtil.randomInt(9) + 1);
                }

                problem[1] = Integer.parseInt(digits[1]);
            }

            problem[3] = problem[0] - problem[1];
        } else if (operation != 2) {
            if (operation != 3) {
                return problem;
            }

            while (problem[0] % problem[1] != 0) {
                digits[0] = "";
                for (int i = 0; i < digitCounts[base]; ++i) {
                    digits[0] = digits[0] + (GraphicsUtil.randomInt(9) + 1);
                }

                problem[0] = Integer.parseInt(digits[0]);
                digits[1] = "";
                for (int i = 0; i < digitCounts[base + 1]; ++i) {
                    digits[1] = digits[1] + (GraphicsUtil.randomInt(9) + 1);
                }

                problem[1] = Integer.parseInt(digits[1]);
            }

            problem[3] = problem[0] / problem[1];
        } else {
            problem[3] = problem[0] * problem[1];
        }

        return problem;
    }

    /**
     * Returns 0 when the score reaches the level's first entry in GameScreen.scores, otherwise -1.
     */
    private static int checkLimit(int level, int score) {
        if (score >= GameScreen.scores[level][0]) {
            return 0;
        }
        return -1;
    }

    /**
     * Sets the marker offset from the lean level, negative when facing side 3, and draws the gauge
     * with the marker 12 pixels per level from x 117, so level 2 facing 3 puts it at 93. The
     * offset freezes once the level reaches 4.
     */
    private void paintStatus(Graphics g) {
        if (vars[0] < 4) {
            if (vars[1] == 3) {
                vars[2] = -vars[0];
            } else {
                vars[2] = vars[0];
            }
        }

        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageBank.images[imageIds[1]], 76, 100, 20);
        g.drawImage(ImageBank.images[imageIds[3]], 116 + vars[2] * 12 + 1, 96, 20);
    }

    /**
     * Draws alarm frame slotLevels[3] from a strip of 15-pixel frames, and while the countdown is
     * between 1 and 49 the value vars[3] / 10 + 1 (4 at 35), 10 pixels higher on counts ending in
     * 9.
     */
    private void paintAlarm(Graphics g) {
        g.setClip(112, 80, 15, 15);
        g.drawImage(ImageBank.images[imageIds[2]], 112 - 15 * slotLevels[3], 80, 20);
        if (vars[3] > 0 && vars[3] < 50) {
            int digitY;
            if (vars[3] % 10 == 9) {
                digitY = 55;
            } else {
                digitY = 65;
            }

            GraphicsUtil.drawDigits(g, ImageBank.images[GameScreen.digitImageId], 125, digitY, vars[3] / 10 + 1, 11, 14, true);
        }
    }

    /**
     * Adds 10 score per frame up to 50000 and starts the banner at 1000, 5000, 10000 and 15000,
     * which are hit exactly because the score moves in tens. Past 3000 it runs the wind cycle.
     */
    private void tickDifficulty() {
        vars[10] += 10;
        if (vars[10] > 50000) {
            vars[10] = 50000;
        }

        if (vars[10] == 5000 || vars[10] == 10000 || vars[10] == 15000 || vars[10] == 1000) {
            vars[7] = 10;
        }

        if (vars[10] > 3000) {
            // When the cycle timer hits zero the wind toggles between off and a random side, with
            // a 20-frame warm-up and a multiple of 40 frames until the next change. Its level
            // grows across the 5000 and 7000 score bands, and its strength is 4 plus the level.
            if (vars[11] == 0) {
                if (vars[5] == -1) {
                    if (GraphicsUtil.randomInt(2) == 0) {
                        vars[5] = 3;
                    } else {
                        vars[5] = 1;
                    }
                } else {
                    vars[5] = -1;
                }

                vars[12] = 20;
                vars[11] = 40 * (GraphicsUtil.randomInt(3) + 1);
                if (vars[10] < 5000) {
                    vars[13] = 1;
                } else if (vars[10] < 7000) {
                    vars[13] = GraphicsUtil.randomInt(2) + 1;
                } else {
                    vars[13] = GraphicsUtil.randomInt(3) + 1;
                }

                vars[6] = 4 + vars[13];

                // Resets the lanes around index 3, then marks the windward ones: side 3 sets the
                // level lanes left of 3 to 0, side 1 the level lanes right of 3 to 3. Level 2 from
                // side 3 zeroes indices 1 and 2.
                for (int i = 0; i < slotLevels.length; ++i) {
                    if (i < 3) {
                        slotLevels[i] = 2;
                    } else if (i > 3) {
                        slotLevels[i] = 5;
                    }
                }

                if (vars[5] == 3) {
                    for (int i = 3 - vars[13]; i < 3; ++i) {
                        slotLevels[i] = 0;
                    }
                } else if (vars[5] == 1) {
                    for (int i = 3 + vars[13]; i > 3; --i) {
                        slotLevels[i] = 3;
                    }
                }

                vars[4] = 0;
            } else {
                vars[11]--;
                vars[12]--;
                // Wind turns on when the warm-up reaches exactly 0, and only if a side is set.
                if (vars[5] <= -1 || vars[12] != 0) {
                    return;
                }

                vars[4] = 1;
            }
        }
    }

    /**
     * After score 800 the alarm counts down; at 0 slot 1 becomes active in state 2 and the
     * countdown reloads with a multiple of 60 frames past score 2000, a multiple of 100 before. In
     * the last 50 frames the alarm frame cycles 2, 1, 0.
     */
    private void tickEvent() {
        if (vars[10] > 800) {
            if (vars[3] == 0) {
                slotLevels[3] = 3;
                setSpriteState(1, (byte) 2);
                if (vars[10] > 2000) {
                    vars[3] = 60 * (GraphicsUtil.randomInt(3) + 1);
                } else {
                    vars[3] = 100 * (GraphicsUtil.randomInt(5) + 1);
                }
            } else {
                --vars[3];
                if (vars[3] > 0 && vars[3] <= 50) {
                    int phase;
                    if ((phase = vars[3] % 3) == 0) {
                        slotLevels[3] = 2;
                    } else if (phase == 1) {
                        slotLevels[3] = 1;
                    } else {
                        slotLevels[3] = 0;
                    }
                }
            }
        }
    }

    /**
     * Moves the meter vars[14] and the lean level. Pushing against the side faced lowers the meter
     * by 3 + momentum, plus the wind strength when the wind comes from the pushed side or minus 1
     * otherwise; at level 0 the player flips sides. Otherwise the meter rises by 2 idle or 4
     * pushing the same way, plus wind and momentum, raising the level past each threshold.
     */
    private void updateLanes() {
        int push = 0;
        int windSide = -1;
        if (vars[4] == 1) {
            windSide = vars[5];
        }

        if (vars[0] < 4) {
            if (vars[8] != vars[1] && vars[8] != -1) {
                // Holding the key builds momentum by one per frame up to 5; the hold counter
                // cycles from 0 to 10.
                if (vars[9] < 10) {
                    vars[9]++;
                    if (vars[15] < 5) {
                        vars[15]++;
                    }
                } else {
                    vars[9] = 0;
                }

                if (vars[4] == 1) {
                    push = windSide == vars[8] ? vars[6] : -1;
                }

                // The level drops by one when the meter falls below the threshold at the current
                // level.
                vars[14] -= 3 + vars[15] + push;
                if (vars[0] > 0) {
                    if (vars[14] < thresholds[vars[0]]) {
                        vars[0]--;
                        sprites[0].facing = (byte) vars[1];
                        setSpriteState(0, leanStates[vars[0]]);
                    }
                    return;
                }

                setSpriteState(0, (byte) 2);
                if (vars[1] == 3) {
                    vars[1] = 1;
                } else {
                    vars[1] = 3;
                }
            } else {
                if (vars[4] == 1) {
                    push = vars[6];
                }

                // Idle against wind from another side, the meter drops by strength - 3 - momentum,
                // which can be negative, so weak wind still lets it rise.
                if (windSide != vars[1] && push > 0 && vars[8] == -1) {
                    vars[14] -= push - 3 - vars[15];
                    if (vars[0] > 0) {
                        if (vars[14] < thresholds[vars[0]]) {
                            vars[0]--;
                            sprites[0].facing = (byte) vars[1];
                            setSpriteState(0, leanStates[vars[0]]);
                        }
                    } else {
                        setSpriteState(0, (byte) 2);
                        if (vars[1] == 3) {
                            vars[1] = 1;
                        } else {
                            vars[1] = 3;
                        }
                    }
                } else {
                    if (vars[8] == -1) {
                        vars[14] += 2 + push + vars[15];
                    } else {
                        vars[14] += 4 + push + vars[15];
                    }

                    // Idle from rest without wind the meter rises 2 per frame, passes 22 after 12
                    // frames and the level becomes 1; level 4 stops further lean changes.
                    if (vars[0] < thresholds.length && vars[14] > thresholds[vars[0]]) {
                        sprites[0].facing = (byte) vars[1];
                        setSpriteState(0, leanStates[vars[0]]);
                        vars[0]++;
                    }
                }

                // Momentum fades by one per frame when not pushing against the lean.
                if (vars[15] <= 0) {
                    return;
                }

                vars[15]--;
            }
        }
    }

    /**
     * On a touch outside state 8 the player's state and action are saved to resume, the player is
     * hidden, slot 2 enters state 2 and icon slot 2 + vars[16] is hidden, counting vars[16] down
     * to 0.
     */
    private void checkPlayerHit(int player, int other) {
        if (sprites[other].actionState != 0 && sprites[player].actionState != 0 && GraphicsUtil.collides(sprites[player].getFrameBounds(50), sprites[other].getFrameBounds(50)) > 0) {
            System.out.println(new StringBuffer("碰到 gamesprite[index_main].state = ").append(sprites[player].actionState).toString());
            if (sprites[player].actionState != 8) {
                hitFlag = true;
                sprites[player].nextState = sprites[player].actionState;
                sprites[player].resumeAction = (byte) sprites[player].actionId;
                setSpriteState(player, (byte) 0);
                setSpriteState(2, (byte) 2);
                setSpriteState(2 + vars[16], (byte) 0);
                if (vars[16] > 0) {
                    vars[16]--;
                }
            }
        }
    }

    /**
     * Sets a sprite's state and picks its action: 0, 2, 9, 10 and 11 map to fixed actions, 8 to
     * 17, 4 to 6 to actions 7 to 9 or, facing side 3, to 10, 11 and 13, 7 to 15 or 16 and 3 to 3
     * or 4 by facing. Other states change only actionState.
     */
    private static void setSpriteState(int index, byte state) {
        sprites[index].actionState = state;
        byte facing = sprites[index].facing;
        int action;
        if (state == 2) {
            action = 2;
        } else if (state == 0) {
            action = 0;
        } else if (state == 8) {
            action = 17;
        } else if (state >= 4 && state <= 6) {
            if (facing == 3) {
                if (state == 6) {
                    action = 13;
                } else {
                    action = 10 + (state - 4);
                }
            } else {
                action = 7 + (state - 4);
            }
        } else if (state == 7) {
            if (facing == 3) {
                action = 15;
            } else {
                action = 16;
            }
        } else if (state == 8) {
            action = 13;
        } else if (state == 9) {
            action = 18;
        } else if (state == 10) {
            action = 5;
        } else if (state == 11) {
            action = 6;
        } else {
            if (state != 3) {
                return;
            }
            if (facing == 1) {
                action = 3;
            } else {
                action = 4;
            }
        }

        sprites[index].setAction(action);
    }

    /**
     * Holds after a correct pick while vars[15] counts down. When every card of the round is found
     * it scores 50 per card, starts the bar draining, adds a card every fifth round up to 6, draws
     * a new sequence and waits 30 frames; every third round end opens a message.
     */
    private void updateRound() {
        if (vars[15] > 0) {
            --vars[15];
            return;
        }

        if (vars[14] > 0) {
            if (vars[7] == vars[3]) {
                vars[1] = 1;
                vars[5] = 2;
                vars[7] = 0;
                int points = vars[3] * 50;
                vars[13] += points;
                if (vars[13] > 50000) {
                    vars[13] = 50000;
                }

                vars[2] = 0;
                vars[11]++;
                if (vars[11] % 5 == 0 && vars[3] < 6) {
                    vars[3]++;
                }

                vars[4] = 0;

                for (int i = 0; i < cardRevealed.length; ++i) {
                    cardRevealed[i] = -1;
                    cardValues[i] = -1;
                    cardMatched[i] = -1;
                }

                shuffle(cardValues, vars[3]);
                vars[12] = 0;
                vars[6] = 0;
                vars[7] = 0;
                vars[10] = 30;
            }

            if (vars[10] > 0) {
                --vars[10];
                if (vars[10] == 0) {
                    ++comboCount;
                    if (comboCount % 3 == 0) {
                        comboCount = 0;
                        setMessage(GameScreen.savedChoice);
                    }
                }
            }
        }
    }

    /**
     * With no lives left it waits 30 frames, then ends the stage with the memory score.
     */
    private void updateGameOver() {
        if (vars[14] == 0) {
            if (vars[10] == 0) {
                vars[1] = 1;
                vars[5] = 2;
                vars[7] = 0;
                vars[10] = 30;
            }

            if (vars[10] > 0) {
                --vars[10];
                if (vars[10] == 0) {
                    levelComplete = true;
                }
            }

            if (levelComplete) {
                earnedScore = vars[13];
                if (GameScreen.mode == 0) {
                    pendingState = 56;
                } else {
                    pendingState = 57;
                }
            }
        }
    }

    private void paintBackground(Graphics g) {
        GameScreen.drawBackdrop(g, imageIds[0], imageIds[5], imageIds[6], true);
    }

    /**
     * A pick is right when the cell's picture is the next card of the sequence: the cell is
     * marked, the count advances and a 10-frame pause starts. A wrong pick hides the rightmost
     * life icon, costs a life and starts the flash; the sequence position stays.
     */
    private void pickCard(int slot, int step) {
        if (cardRevealed[slot] == cardValues[step]) {
            cardMatched[slot] = slot;
            if (vars[7] < vars[3]) {
                vars[7]++;
            }

            vars[15] = 10;
        } else {
            if (sprites[1 + vars[14]].actionState == 2) {
                setSpriteState(1 + vars[14], (byte) 0);
            }

            vars[14]--;
            vars[8] = 1;
        }
    }

    /**
     * Puts each sequence card in a random empty cell, then fills the remaining cells with distinct
     * pictures not yet in the grid; with 2 cards, two cells hold the sequence and seven hold other
     * pictures.
     */
    private void dealCards() {
        for (int dealt = 0; dealt < vars[3]; ++dealt) {
            int cell;
            while (cardRevealed[cell = GraphicsUtil.randomInt(9)] > -1) {
            }

            cardRevealed[cell] = cardValues[dealt];
        }

        shuffle(cardRevealed, cardRevealed.length);
    }

    // fills every -1 entry with a random value 0..11 not used elsewhere in the first count entries
    private static void shuffle(int[] values, int count) {
        // Each value is redrawn until it matches no other of the first count entries, so count
        // must not exceed 12 for the retries to end.
        for (int i = 0; i < count; ++i) {
            if (values[i] == -1) {
                pick: while (true) {
                    values[i] = GraphicsUtil.randomInt(12);
                    int j = -1;
                    do {
                        if (j >= count - 1) {
                            break pick;
                        }
                    } while (i == ++j || values[i] != values[j]);
                }
            }
        }
    }

    /**
     * In phase 3, draws dealt cards through 40x48 windows at x = offsetX + column * (40 +
     * offsetX), y = 88 + row * 48, so cell 5 sits at (170, 136). While dealing, slot 1 moves to
     * the next cell in state 2; once all nine are dealt, marks, the cursor and the number of the
     * next card to find are drawn.
     */
    private void paintCards(Graphics g) {
        if (vars[5] == 3) {
            for (int card = 0; card < vars[12]; ++card) {
                int column = cardRevealed[card] % 4;
                int row = cardRevealed[card] / 4;
                int cellX = card % 3;
                int cellY = card / 3;
                g.setClip(offsetX + cellX * (40 + offsetX), 88 + cellY * 48, 40, 48);
                g.drawImage(ImageBank.images[imageIds[1]], offsetX + cellX * (40 + offsetX) - 40 * column, 88 + cellY * 48 - 48 * row, 20);
            }

            int cursorX = vars[6] % 3;
            int cursorY = vars[6] / 3;
            if (vars[12] < cardRevealed.length && sprites[1].actionState == 0) {
                int nextX = vars[12] % 3;
                int nextY = vars[12] / 3;
                sprites[1].posX = offsetX + nextX * (40 + offsetX) + 25;
                sprites[1].posY = 88 + nextY * 48 + 42;
                setSpriteState(1, (byte) 2);
            }

            if (vars[12] >= cardRevealed.length) {
                paintRevealed(g);
                paintCardBack(g, offsetX + cursorX * (40 + offsetX), 88 + cursorY * 48);
                if (vars[7] < vars[3]) {
                    GameScreen.drawText(g, (new StringBuffer(String.valueOf(vars[7] + 1))).toString(), 120, 300, 33, 1);
                }
            }

            sprites[1].paint(g, 0, 0);
        }
    }

    /**
     * Matched cells get the left half of a two-frame 29x29 mark, hidden on odd pause frames so it
     * blinks after a pick. A wrong pick flashes the right half on even counts while vars[9] counts
     * from 10 to 0, then clears the flash.
     */
    private void paintRevealed(Graphics g) {
        g.setClip(0, 0, 240, 320);

        for (int i = 0; i < cardMatched.length; ++i) {
            if (cardMatched[i] > -1) {
                int cellX = cardMatched[i] % 3;
                int cellY = cardMatched[i] / 3;
                if (vars[15] % 2 == 0) {
                    g.setClip(offsetX + cellX * (40 + offsetX) + 8, 88 + cellY * 48 + 24, 29, 29);
                    g.drawImage(ImageBank.images[imageIds[4]], offsetX + cellX * (40 + offsetX) + 8, 88 + cellY * 48 + 24, 20);
                }
            }
        }

        if (vars[8] == 1) {
            if (vars[9] > 0) {
                vars[9]--;
            } else {
                vars[8] = 0;
                vars[9] = 10;
            }

            int cellX = vars[6] % 3;
            int cellY = vars[6] / 3;
            if (vars[9] % 2 == 0) {
                g.setClip(offsetX + cellX * (40 + offsetX) + 8, 88 + cellY * 48 + 24, 29, 29);
                g.drawImage(ImageBank.images[imageIds[4]], offsetX + cellX * (40 + offsetX) + 8 - 29, 88 + cellY * 48 + 24, 20);
            }
        }
    }

    /**
     * Draws image 3 with its top 42 pixels above the cursor cell's top.
     */
    private void paintCardBack(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageBank.images[imageIds[3]], x, y - 42, 20);
    }

    /**
     * Opens a random message from the level's row of GameData.messageTable, resets paging, sizes
     * the small dialog 226 wide and two lines high, and moves the host's sprite 0 just above the
     * box.
     */
    private void setMessage(int level) {
        int pick = GraphicsUtil.randomInt(GameData.messageTable[level].length);
        message = StringTable.messages[GameData.messageTable[level][pick]];
        messageActive = true;
        game.pageIndex = 0;
        GameScreen.smallDialog.setSize(226, GameScreen.lineHeight << 1);
        GameScreen.smallDialog.setText(message);
        GameScreen.smallDialog.color = 0;
        GameScreen.sprites[0].posY = 320 - GameScreen.lineHeight - 69 + 15;
    }

    /**
     * Opens a fixed message, replacing the first '#' with the value, or with the space-padded
     * player name for message 7. A value of -1 leaves the text as is; any other value needs a '#'
     * in the text.
     */
    private void showMessage(byte messageId, int value) {
        String text = StringTable.messages[GameData.messageTable[messageId][0]];
        if (value > -1) {
            int mark = text.indexOf("#");
            if (messageId == 7) {
                String name = new StringBuffer(" ").append(game.playerNames[value]).append(" ").toString();
                text = (new StringBuffer(String.valueOf(text.substring(0, mark)))).append(name).append(text.substring(mark + 1)).toString();
            } else {
                text = (new StringBuffer(String.valueOf(text.substring(0, mark)))).append(value).append(text.substring(mark + 1)).toString();
            }
        }

        message = text;
        messageActive = true;
        game.pageIndex = 0;
        GameScreen.smallDialog.setSize(226, GameScreen.lineHeight << 1);
        GameScreen.smallDialog.setText(message);
        GameScreen.smallDialog.color = 0;
        GameScreen.sprites[0].posY = 320 - GameScreen.lineHeight - 69 + 15;
    }

    /**
     * The dialog box sits 69 pixels plus one line above the bottom; the press arrow alternates
     * between two 13-pixel frames every 2 frames, and the host's sprite 0 is animated from here
     * too.
     */
    private void paintMessage(Graphics g) {
        int boxY = 320 - GameScreen.lineHeight - 69;
        g.drawImage(ImageBank.images[GameScreen.talkFrameId], 3, boxY, 20);
        GameScreen.smallDialog.paint(g, 6, boxY + 18 + GameScreen.textBaseline, 20, game.pageIndex, true);
        int arrowY = boxY + 69 - 10 - 5;
        g.setClip(219, arrowY, 13, 10);
        g.drawImage(ImageBank.images[pressId], 219 - (GameScreen.frameTick >> 1) % 2 * 13, arrowY, 20);
        GameScreen.sprites[0].paint(g, 0, 0);
        GameScreen.sprites[0].update();
    }

    /**
     * Turns the page and closes the message after its last page.
     */
    private void advanceMessage() {
        game.pageIndex++;
        if (game.pageIndex > GameScreen.smallDialog.getPageCount() - 1) {
            messageActive = false;
        }
    }

    /**
     * Opens the score message (id 10) with earnedScore.
     */
    private void triggerMessage() {
        showMessage((byte) 10, earnedScore);
    }
}
