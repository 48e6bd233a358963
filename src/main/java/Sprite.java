/*
 * Holds one animated object's position, animation and state and plays it through an
 * AnimationLoader: attach looks up the animation by spriteId and restore copies the init* spawn
 * values into the live fields. update advances the frame each call and, when an action reaches its
 * last frame, picks the next action from GameScreen.savedChoice, the category set by setStateType
 * and actionState. paint draws the frame and any overlaid effect relative to a camera offset;
 * attach must come before the methods that read frameData.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public AnimationLoader frameData;
    private int animIndex;
    private int actionIndex;
    private int effectIndex;
    private int effectSubIndex;
    private short effectTimer;
    public int effectLength;
    private short effectFrame;
    public int targetX;
    public int targetY;
    /**
     * Shared buffer returned by getFrameBounds; each call overwrites it, so callers must copy
     * values they keep.
     */
    public int[] bounds;
    public boolean effectPlaying;
    public byte stateType;
    public byte actionState;
    public int posX;
    public int posY;
    public int yOffset;
    public byte facing;
    public short frameTick;
    public int frameCount;
    public short frameIndexCurrent;
    public int actionId;
    public short spriteId;
    public int bonusType;
    public byte mode;
    public int initX;
    public int initY;
    public int initActionId;
    public byte initFacing;
    public byte initState;
    public byte initSpeed;
    public byte initMode;
    public byte layer;
    public byte layerIndex;
    public short extra;
    public int initBonusType;
    public boolean waiting;
    public byte nextState;
    public byte speed;
    public byte resumeAction;

    public Sprite(short idIndex) {
        targetX = -1000;
        targetY = -1000;
        effectPlaying = false;
        stateType = -1;
        actionState = 0;
        posX = -1;
        posY = -1;
        yOffset = 0;
        facing = 0;
        frameTick = 0;
        frameCount = 0;
        frameIndexCurrent = 0;
        actionId = 0;
        spriteId = 0;
        bonusType = -1;
        mode = 0;
        initX = -1;
        initY = -1;
        initActionId = -1;
        initFacing = 2;
        initState = 0;
        initSpeed = 0;
        initMode = 0;
        layer = -1;
        layerIndex = -1;
        extra = 0;
        initBonusType = -1;
        nextState = -1;
        speed = 0;
        spriteId = idIndex;
        bounds = new int[4];
        waiting = false;
        resumeAction = -1;
        nextState = -1;
        setStateType(idIndex);
    }

    /**
     * Groups ids into the categories update branches on: 15 to 0, 17 to 1, 16 to 2, 18 to 3, 23
     * through 27 to 4, anything else -1.
     */
    private void setStateType(final short spriteId) {
        if (spriteId == 15) {
            this.stateType = 0;
        } else if (spriteId == 17) {
            this.stateType = 1;
        } else if (spriteId == 16) {
            this.stateType = 2;
        } else if (spriteId == 18) {
            this.stateType = 3;
        } else if (spriteId == 23 || spriteId == 24 || spriteId == 25 || spriteId == 26 || spriteId == 27) {
            this.stateType = 4;
        } else {
            this.stateType = -1;
        }
    }

    /**
     * A spriteId of -1 leaves the animation unlooked-up and the live fields untouched.
     */
    public final void attach(final AnimationLoader frameData) {
        this.frameData = frameData;
        if (this.spriteId == -1) {
            return;
        }
        this.animIndex = frameData.indexOfResourceType(this.spriteId);
        this.restore();
    }

    /**
     * Restarts at frame 0 and caches the action's index and frame count, which update uses to spot
     * the last frame.
     */
    public final void setAction(final int action) {
        this.actionId = action;
        this.frameTick = 0;
        this.frameIndexCurrent = 0;
        this.actionIndex = this.frameData.indexOfActionId(this.animIndex, this.actionId);
        this.frameCount = this.frameData.getActionFrameCount(this.animIndex, this.actionIndex);
    }

    /**
     * Fills bounds with the part's rectangle in world coordinates, or returns null if the current
     * frame lacks partId. A zero width or height marks a point, moved left by half the width and
     * up by the height: 0 wide, 12 high at posY 100 gives y 88.
     */
    public final int[] getFrameBounds(final int partId) {
        final int partIndex = this.frameData.indexOfPart(this.animIndex, this.actionIndex, this.frameIndexCurrent, partId);
        if (partIndex == -1) {
            return null;
        }
        this.bounds[0] = this.posX + this.frameData.getPartX(this.animIndex, this.actionIndex, this.frameIndexCurrent, partIndex);
        this.bounds[1] = this.posY + this.frameData.getPartY(this.animIndex, this.actionIndex, this.frameIndexCurrent, partIndex);
        this.bounds[2] = this.frameData.getPartWidth(this.animIndex, this.actionIndex, this.frameIndexCurrent, partIndex);
        this.bounds[3] = this.frameData.getPartHeight(this.animIndex, this.actionIndex, this.frameIndexCurrent, partIndex);
        if (this.bounds[2] == 0 || this.bounds[3] == 0) {
            this.bounds[0] -= this.bounds[2] >> 1;
            this.bounds[1] -= this.bounds[3];
        }
        return this.bounds;
    }

    /**
     * actionState 0 hides the main animation; yOffset lifts only it, while the effect is drawn at
     * the plain position and over it.
     */
    public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        if (this.actionState != 0) {
            this.frameData.drawAction(graphics, this.posX - offsetX, this.posY - this.yOffset - offsetY, this.animIndex, this.actionIndex, this.frameIndexCurrent);
        }
        if (this.effectPlaying) {
            this.frameData.drawAction(graphics, this.posX - offsetX, this.posY - offsetY, this.effectIndex, this.effectSubIndex, this.effectFrame);
        }
    }

    /**
     * Keeps actionId, frameTick and the current frame while re-looking up the action in the new
     * animation; the category is recomputed and yOffset cleared.
     */
    public final void setSpriteId(final short spriteId) {
        this.spriteId = spriteId;
        if (this.frameData != null) {
            this.animIndex = this.frameData.indexOfResourceType(spriteId);
            this.actionIndex = this.frameData.indexOfActionId(this.animIndex, this.actionId);
            this.frameCount = this.frameData.getActionFrameCount(this.animIndex, this.actionIndex);
        }
        this.setStateType(spriteId);
        this.yOffset = 0;
    }

    public final void restore() {
        this.posX = this.initX;
        this.posY = this.initY;
        this.actionId = this.initActionId;
        this.facing = this.initFacing;
        this.actionState = this.initState;
        this.speed = this.initSpeed;
        this.mode = this.initMode;
        this.bonusType = this.initBonusType;
        this.setAction(this.initActionId);
    }

    /**
     * Frozen while savedChoice is 1 and actionState is 0. The effect runs on its own timer and
     * ends when its frame reaches effectLength - 1.
     */
    public final void update() {
        if (GameScreen.savedChoice == 1 && this.actionState == 0) {
            return;
        }
        if (this.effectPlaying) {
            ++this.effectTimer;
            this.effectFrame = this.frameData.getFrameAtTime(this.effectIndex, this.effectSubIndex, this.effectTimer);
            if (this.effectFrame >= this.effectLength - 1) {
                this.effectPlaying = false;
            }
        }
        ++this.frameTick;
        this.frameIndexCurrent = this.frameData.getFrameAtTime(this.animIndex, this.actionIndex, this.frameTick);
        // At the last frame (every tick if frameCount is 0 or 1), in savedChoice 1 category 0
        // turns state 6 into action 16 or 15 by facing in state 7, completes the level when state
        // 7 ends, and sends state 8 to resumeAction and nextState; other categories but 4 in state
        // 2 complete the level when category 2 and vars[16] is 0, else wait for category 2, loop
        // for category 3, or return to idle, id 17 raising alertPending.
        if (this.frameIndexCurrent >= this.frameCount - 1) {
            if (GameScreen.savedChoice == 1) {
                if (this.stateType == 0) {
                    if (this.actionState == 6) {
                        if (this.facing == 3) {
                            this.setAction(16);
                            this.actionState = 7;
                        } else {
                            this.setAction(15);
                            this.actionState = 7;
                        }
                    } else if (this.actionState == 7) {
                        GameScreen2.levelComplete = true;
                    } else if (this.actionState == 8) {
                        this.setAction(this.resumeAction);
                        this.actionState = this.nextState;
                    }
                } else if (this.stateType != 4 && this.actionState == 2) {
                    if (this.stateType == 2 && GameScreen2.vars[16] == 0) {
                        GameScreen2.levelComplete = true;
                        this.setAction(2);
                    } else if (this.stateType == 2) {
                        this.waiting = true;
                    } else if (this.stateType != 3) {
                        if (this.spriteId == 17) {
                            GameScreen2.alertPending = true;
                        }
                        this.setAction(0);
                        this.actionState = 0;
                    }
                }
            } else if (GameScreen.savedChoice == 3) {
                if (this.spriteId == 21) {
                    if (this.actionState == 2) {
                        this.setAction(0);
                        this.actionState = 0;
                        if (this.spriteId == 21) {
                            ++GameScreen2.vars[12];
                        }
                    }
                } else if (this.spriteId == 18 && this.actionState == 1) {
                    this.setAction(0);
                    this.actionState = 0;
                }
            } else if (this.actionState == 1 || this.actionState == 7) {
                this.setAction(0);
                this.actionState = 0;
            } else if (this.actionState == 10 || this.actionState == 11 || this.actionState == 8) {
                this.setAction(2);
                this.actionState = 2;
            }
            // state 7 holds on its last frame
            if (this.actionState != 7) {
                this.frameTick = 0;
                this.frameIndexCurrent = 0;
            }
        }
    }
}
