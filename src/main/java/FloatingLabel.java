/*
 * Animates and draws one short-lived effect at a time, either a number that drifts upward or a
 * sprite action played once. showText or showSprite arms the object by setting kind and its
 * position. After that, update is called once per tick to move or advance the effect and resets
 * kind to 0 when its lifetime or animation ends. draw renders whatever kind is current, offset by
 * the camera, and draws nothing while kind is 0.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingLabel {
  /**
   * Picks the branch taken in update and draw: 3 and 5 rise for lifeFrames ticks, 4 plays a sprite
   * action once, and 0 draws nothing.
   */
  public byte      kind            = 0;

  private AnimationLoader renderer;

  private int                x;

  private int                y;

  private String             label;

  private byte               lifeFrames;

  /**
   * For kind 5 this selects the draw style (1, 2 or 3); for kind 3 it is passed on to
   * drawOutlinedString.
   */
  private int                imageIndex;

  private int                animIndex;

  private int                actionIndex;

  private int                frameCount;

  private short              frameTime;

  private short              frame;

  public FloatingLabel(AnimationLoader renderer, GameScreen2 screen) {
    this.renderer = renderer;
  }

  public final void showText(int value, int x, int y, int imageIndex, int duration) {
    kind = 5 ;
    // The value is kept as its decimal string, so draw can use label.length() as the digit count
    // and parse it back; for 42 the length is 2.
    label = (new StringBuffer()).append(value).toString();
    this.x = x;
    this.y = y;
    this.imageIndex = imageIndex;
    // Stored as a byte, so durations from 128 to 255 turn negative, yet they still take that many
    // decrements to reach 0 through wraparound: 200 becomes -56, which needs 72 + 1 + 127 = 200
    // steps.
    lifeFrames = (byte) duration;
  }

  public final void showSprite(short spriteId, int actionId, int x, int y) {
    kind = 4;
    // Sprite and action are resolved to loader indices once, so update and draw pass only indices.
    // No lifeFrames is set; the action's length is the lifetime.
    animIndex = renderer.indexOfResourceType(spriteId);
    actionIndex = renderer.indexOfActionId(animIndex, actionId);
    frameCount = renderer.getActionFrameCount(animIndex, actionIndex);
    frameTime = 0;
    frame = 0;
    this.x = x;
    this.y = y;
  }

  public final void update() {
    if(kind == 3 ) {
      if(lifeFrames != 0) {
        y -= 2;
        lifeFrames--;
        return;
      }
    } else if(kind == 5 ) {
      // With duration 10, ten updates move the label 10 px right and 20 px up, and the eleventh
      // finds lifeFrames at 0 and falls through to clear kind.
      if(lifeFrames != 0) {
        x++;
        y -= 2;
        lifeFrames--;
        return;
      }
    } else if(kind == 4) {
      frameTime++;
      // The frame comes from the loader's timing for the action, and the effect ends on the update
      // that reaches frame frameCount - 1.
      frame = renderer.getFrameAtTime(animIndex, actionIndex, frameTime);
      if(frame < frameCount - 1)
        return;
    } else {
      // Any other kind only counts lifeFrames down and is cleared once it reaches 0.
      lifeFrames--;
      if(lifeFrames != 0)
        return;
    }
    kind = 0 ;
  }

  public final void draw(Graphics graphics, int cameraX, int cameraY) {
    if(kind == 3 ) {
      graphics.setFont(GameScreen.font);
      // The clip is widened to 240 by 320 here, because the other branches of draw set narrow
      // clips and leave them in place.
      graphics.setClip(0, 0, 240, 320);
      GraphicsUtil.drawOutlinedString(graphics, label, x - cameraX,
          y - cameraY, 33, 0xffffff, imageIndex);
    } else if(kind == 5 )
      switch (imageIndex) {
      case 2 :
        // Shows a single 15 by 15 cell left of the digits: the clip starts 15 * (length + 1) px
        // left of the anchor and the strip is drawn 150 px further left, so only its pixels 150 to
        // 164 appear. For label 42 the clip starts 45 px left.
        graphics.setClip(x - cameraX - 15 * label.length() - 15,
            y - cameraY, 15, 15);
        graphics.drawImage(ImageBank.images[GameScreen.numberImageId], x - cameraX
            - 15 * label.length() - 15 - 150, y - cameraY, 20);
        GraphicsUtil.drawDigits(graphics, ImageBank.images[GameScreen.numberImageId], x - cameraX,
            y - cameraY, Integer.parseInt(label), 15, 15,
            false);
        break;
      case 3 :
        GraphicsUtil.drawDigits(graphics, ImageBank.images[GameScreen.numberImageId], x - cameraX,
            y - cameraY, Integer.parseInt(label), 15, 15,
            false);
        break;
      case 1 :
        // Clips to the image's full width and top half, centred on x. On odd frameTick values the
        // image is lifted by half its height, so its two halves alternate each tick; with height
        // 40 the shift goes 0, 20, 0.
        graphics.setClip(x - cameraX
            - (ImageBank.images[GameScreen.levelUpImageId].getWidth()>> 1),
            y - cameraY,
            ImageBank.images[GameScreen.levelUpImageId].getWidth(),
            ImageBank.images[GameScreen.levelUpImageId].getHeight() >> 1);
        graphics.drawImage(ImageBank.images[GameScreen.levelUpImageId], x - cameraX
            - (ImageBank.images[GameScreen.levelUpImageId].getWidth() >> 1),
            y - cameraY - ImageBank.images[GameScreen.levelUpImageId].getHeight()
                / 2 * (GameScreen.frameTick % 2), 0);
      }
    else if(kind == 4 )
      if(x == 0 && y == 0)
        renderer.drawAction(graphics, x, y, animIndex, actionIndex,
            frame);
      else
        renderer.drawAction(graphics, x - cameraX, y - cameraY,
            animIndex, actionIndex, frame);
  }
}
