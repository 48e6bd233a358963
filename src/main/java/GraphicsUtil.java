/*
 * Static drawing and geometry helpers for the MIDP Graphics API: a bounded random number, an
 * overlap test on [x, y, width, height] arrays, outlined text, a frame image stretched from its
 * nine tiles, and digits cut from a horizontal strip. The image helpers all narrow the clip to one
 * target cell and draw the whole source image shifted so the wanted tile falls in that cell.
 * drawScaledImage shrinks a rectangle by value/max and hands it to drawNinePatch, which ends with
 * one more applyClipRect call, so callers draw afterwards under that clip rather than their own.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Adds two values from GameScreen.random and takes the remainder by n, which keeps the sum's
     * sign, then drops the sign, giving 0 to |n|-1; for n = 5 and a sum of -7, -7 % 5 = -2 and the
     * result is 2. n = 0 is caught first because the remainder would throw ArithmeticException.
     */
    public static int randomInt(final int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs((GameScreen.random.nextInt() + GameScreen.random.nextInt()) % n);
    }

    /**
     * Compares doubled centres to avoid halving: 2*x + width is twice the centre, so each test
     * asks whether twice the centre gap is below the summed sizes, with the shift applied to the
     * difference. For {0, 0, 10, 10} against {10, 0, 10, 10} the term is |-20| = 20, not below 20,
     * so boxes sharing only an edge do not collide; at x = 9 it is 18 and they do. Null arrays
     * give 0.
     */
    public static byte collides(final int[] box, final int[] other) {
        if (box == null || other == null) {
            return 0;
        }
        if (Math.abs((box[0] - other[0] << 1) + box[2] - other[2]) < box[2] + other[2]) {
            if (Math.abs((box[1] - other[1] << 1) + box[3] - other[3]) < box[3] + other[3]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Four copies in the outline colour, one pixel left, right, up and down, then the text on top;
     * the text pass must come last or the outline would cover it, and the colour is left at
     * textColor.
     */
    public static void drawOutlinedString(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int textColor, final int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Below max the frame is drawn at value/max of its size, centred in the full rectangle: mode 1
     * shrinks the height, 2 the width, 3 both, any other mode draws nothing. With height 40, value
     * 1, max 4 in mode 1 it is 10 high and moved down 15. Multiplying before dividing stops the
     * fraction truncating to zero.
     */
    public static void drawScaledImage(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int value, final int max, final int mode) {
        if (value < max) {
            switch (mode) {
                case 1: {
                    drawNinePatch(graphics, image, x, y + (height - height * value / max) / 2, width, height * value / max);
                    return;
                }
                case 2: {
                    drawNinePatch(graphics, image, x + (width - width * value / max) / 2, y, width * value / max, height);
                    return;
                }
                case 3: {
                    drawNinePatch(graphics, image, x + (width - width * value / max) / 2, y + (height - height * value / max) / 2, width * value / max, height * value / max);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        drawNinePatch(graphics, image, x, y, width, height);
    }

    // The image is cut into a 3x3 grid of tiles: corners, edges and a centre fill.
    public static void drawNinePatch(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height) {
        // Each tile is a third of the image; the branch chosen depends on whether the target spans
        // at least two tiles each way.
        final int tileWidth = image.getWidth() / 3;
        final int tileHeight = image.getHeight() / 3;
        if (width >= tileWidth * 2 && height >= tileHeight * 2) {
            // Walks tile-sized cells, clipping each and drawing the whole image (anchor 20 is
            // TOP|LEFT) shifted so the right tile lands in it: at x + i for the first column, x +
            // i - tileWidth for middle columns, x + width - 3 * tileWidth for the last, which puts
            // the right tiles flush with the right edge; rows follow the same rule. With tileWidth
            // 8 and width 20, columns start at 0, 8 and 16, the last clipped to 4 pixels.
            for (int i = 0; i < width; i += tileWidth) {
                for (int j = 0; j < height; j += tileHeight) {
                    if (i == 0) {
                        if (j == 0) {
                            AnimationLoader.applyClipRect(graphics, x + i, y + j, tileWidth, tileHeight);
                            graphics.drawImage(image, x + i, y + j, 20);
                            continue;
                        }
                        if (height - j <= tileHeight) {
                            AnimationLoader.applyClipRect(graphics, x + i, y + j, tileWidth, height - j);
                            graphics.drawImage(image, x + i, y + height - tileHeight - (tileHeight << 1), 20);
                            continue;
                        }
                        AnimationLoader.applyClipRect(graphics, x + i, y + j, tileWidth, tileHeight);
                        graphics.drawImage(image, x + i, y + j - tileHeight, 20);
                    }
                    else if (width - i <= tileWidth) {
                        if (j == 0) {
                            AnimationLoader.applyClipRect(graphics, x + i, y + j, width - i, tileHeight);
                            graphics.drawImage(image, x + width - tileWidth - (tileWidth << 1), y + j, 20);
                            continue;
                        }
                        if (height - j <= tileHeight) {
                            AnimationLoader.applyClipRect(graphics, x + i, y + j, width - i, height - j);
                            graphics.drawImage(image, x + width - tileWidth - (tileWidth << 1), y + height - tileHeight - (tileHeight << 1), 20);
                            continue;
                        }
                        AnimationLoader.applyClipRect(graphics, x + i, y + j, width - i, tileHeight);
                        graphics.drawImage(image, x + width - tileWidth - (tileWidth << 1), y + j - tileHeight, 20);
                    }
                    else {
                        if (j == 0) {
                            AnimationLoader.applyClipRect(graphics, x + i, y + j, tileWidth, tileHeight);
                            graphics.drawImage(image, x + i - tileWidth, y + j, 20);
                            continue;
                        }
                        if (height - j <= tileHeight) {
                            AnimationLoader.applyClipRect(graphics, x + i, y + j, tileWidth, height - j);
                            graphics.drawImage(image, x + i - tileWidth, y + height - tileHeight - (tileHeight << 1), 20);
                            continue;
                        }
                        AnimationLoader.applyClipRect(graphics, x + i, y + j, tileWidth, tileHeight);
                        graphics.drawImage(image, x + i - tileWidth, y + j - tileHeight, 20);
                    }
                }
            }
        }
        else if (height < tileHeight * 2 && width >= tileWidth * 2) {
            // too short for three rows: top and bottom halves only
            int i = 0;
            // Each column is split: the upper height/2 + 1 rows come from the image's top, the
            // rest from its bottom, drawn at y - (3 * tileHeight - height) so the image's last row
            // meets the rectangle's bottom.
            while (i < width) {
                if (i == 0) {
                    AnimationLoader.applyClipRect(graphics, x, y, tileWidth, height / 2 + 1);
                    graphics.drawImage(image, x, y, 0);
                    AnimationLoader.applyClipRect(graphics, x, y + height / 2 + 1, tileWidth, height / 2);
                    graphics.drawImage(image, x, y - (tileHeight * 3 - height), 0);
                }
                else if (width - i <= tileWidth) {
                    AnimationLoader.applyClipRect(graphics, x + i, y, width - i, height / 2 + 1);
                    graphics.drawImage(image, x + width - tileWidth - tileWidth * 2, y, 0);
                    AnimationLoader.applyClipRect(graphics, x + i, y + height / 2 + 1, width - i, height / 2);
                    graphics.drawImage(image, x + width - tileWidth - tileWidth * 2, y - (tileHeight * 3 - height), 0);
                }
                else {
                    AnimationLoader.applyClipRect(graphics, x + i, y, tileWidth, height / 2 + 1);
                    graphics.drawImage(image, x + i - tileWidth, y, 0);
                    AnimationLoader.applyClipRect(graphics, x + i, y + height / 2 + 1, tileWidth, height / 2);
                    graphics.drawImage(image, x + i - tileWidth, y - (tileHeight * 3 - height), 0);
                }
                i += tileWidth;
            }
        }
        else if (width < tileWidth * 2 && height >= tileHeight * 2) {
            // too narrow for three columns: left and right halves only
            for (int i = 0; i < height; i += tileHeight) {
                if (i == 0) {
                    AnimationLoader.applyClipRect(graphics, x, y, width / 2 + 1, tileHeight);
                    graphics.drawImage(image, x, y, 0);
                    AnimationLoader.applyClipRect(graphics, x + width / 2 + 1, y, width / 2, tileHeight);
                    graphics.drawImage(image, x - (tileWidth * 3 - width), y, 0);
                }
                else if (height - i <= tileHeight) {
                    AnimationLoader.applyClipRect(graphics, x, y + i, width / 2 + 1, height - i);
                    graphics.drawImage(image, x, y + (height - tileHeight) - tileHeight * 2, 0);
                    AnimationLoader.applyClipRect(graphics, x + width / 2 + 1, y + i, width / 2, height - i);
                    graphics.drawImage(image, x - (tileWidth * 3 - width), y + (height - tileHeight) - tileHeight * 2, 0);
                }
                else {
                    AnimationLoader.applyClipRect(graphics, x, y + i, width / 2 + 1, tileHeight);
                    graphics.drawImage(image, x, y + i - tileHeight, 0);
                    AnimationLoader.applyClipRect(graphics, x + width / 2 + 1, y + i, width / 2, tileHeight);
                    graphics.drawImage(image, x - (tileWidth * 3 - width), y + i - tileHeight, 0);
                }
            }
        }
        else {
            // Under two tiles both ways: four quadrants, each cut from the matching corner of the
            // image.
            AnimationLoader.applyClipRect(graphics, x, y, width / 2 + 1, height / 2 + 1);
            graphics.drawImage(image, x, y, 0);
            AnimationLoader.applyClipRect(graphics, x + width / 2 + 1, y, width / 2, height / 2);
            graphics.drawImage(image, x - (tileWidth * 3 - width), y, 0);
            AnimationLoader.applyClipRect(graphics, x + width / 2, y + height / 2, width / 2, height / 2);
            graphics.drawImage(image, x - (tileWidth * 3 - width), y - (tileHeight * 3 - height), 0);
            AnimationLoader.applyClipRect(graphics, x, y + height / 2 + 1, width / 2, height / 2);
            graphics.drawImage(image, x, y - (tileHeight * 3 - height), 0);
        }
        // The final clip is the rectangle inset 3 pixels per side, set against the frame's
        // interior.
        AnimationLoader.applyClipRect(graphics, x + 3, y + 3, width - 6, height - 6);
    }

    // Draws value right-aligned at x, one digit cell of the digit strip per decimal place.
    public static void drawDigits(final Graphics graphics, final Image image, final int x, final int y, final int value, final int digitWidth, final int digitHeight, final boolean intersectClip) {
        // Zero gets its own cell because the loop below draws nothing for it.
        if (value == 0) {
            if (!intersectClip) {
                graphics.setClip(x - digitWidth, y, digitWidth, digitHeight);
            }
            else {
                AnimationLoader.clipToIntersection(graphics, x - digitWidth, y, digitWidth, digitHeight, AnimationLoader.clipRect[0], AnimationLoader.clipRect[1], AnimationLoader.clipRect[2], AnimationLoader.clipRect[3]);
            }
            graphics.drawImage(image, x - digitWidth, y, 20);
            return;
        }
        // divisor runs 1, 10, 100 while value / divisor is nonzero, so digit counts places from
        // the right; each cell is clipped and the strip shifted left by the digit times
        // digitWidth, with glyphs 0 to 9 left to right. For 305, width 8, x = 100: 5 fills 92..100
        // with the strip at 52, then 0 at 84, 3 at 76. Negative values draw nothing.
        for (int divisor = 1, digit = 0; value / divisor > 0; divisor *= 10, ++digit) {
            if (!intersectClip) {
                graphics.setClip(x - (digit + 1) * digitWidth, y, digitWidth, digitHeight);
            }
            else {
                AnimationLoader.clipToIntersection(graphics, x - (digit + 1) * digitWidth, y, digitWidth, digitHeight, AnimationLoader.clipRect[0], AnimationLoader.clipRect[1], AnimationLoader.clipRect[2], AnimationLoader.clipRect[3]);
            }
            graphics.drawImage(image, x - (digit + 1) * digitWidth - value / divisor % 10 * digitWidth, y, 20);
        }
    }
}
