/*
 * Wraps text into lines and pages that fit a width by height box, with inline tags, and paints it
 * either all at once or one more character per call. setText runs parseTags, which expands %kN%
 * from values given earlier to setSubstitution and records colour changes as colour and
 * start-position entries. It then runs layoutText, which stores each line as a start and end index
 * pair and groups lines into pages. paint draws either one page centred vertically or, for a
 * negative page, only the lines inside the clip, switching colour in mid-line at the recorded
 * positions. The shared cursor is the parse index, the layout index and, afterwards, the reveal
 * position, while setFont and setSize rerun the layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper {
  public int                    width;
  public int                    height;

  public int                    color;

  private StringBuffer          text;

  /**
   * Field initialisers run before the constructor body, so this font is already set when the
   * constructor's setSize triggers updateLayout.
   */
  private Font                  font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  private int                   usableWidth;

  private int                   linesPerPage;

  /**
   * Counts pages rather than lines: it grows each time a full page, a %p% tag or the end of layout
   * closes a page.
   */
  private int                   lineCount;

  /**
   * pageStarts[p] is the first line of page p and pageStarts[p + 1] is one past its last line.
   */
  private int[]                 pageStarts;

  /**
   * Two entries per line: segmentBounds[2L] is the first character index of line L and
   * segmentBounds[2L + 1] its last, inclusive.
   */
  private int[]                 segmentBounds;

  private int                   lineWidth;

  private int                   tokenLength;

  private int                   tokenWidth;

  private int                   cursor;

  private int                   linesInPage;

  /**
   * Lines on all closed pages; in scroll mode paint uses it as the total line count.
   */
  private int                   totalLines;

  private int                   boundIndex;

  /**
   * Works as the page counter during layout; after setText it holds the page paint last drew, so a
   * page change can restart the reveal.
   */
  private int                   currentPage;

  private int                   drawColor;

  private String[]              substitutions;

  private int[]                 tagColors;

  /**
   * colorStack[i] is a colour that takes effect at text position stackEnd[i], where -1 means the
   * default color. parseTags appends entries in non-decreasing position order, and stackDepth
   * counts the entries in use.
   */
  private int[]                 colorStack;

  private int                   stackDepth;

  private int[]                 stackEnd;

  private int                   stackTop;

  private int                   textLength;

  private char                  currentChar;

  private int                   segStart;

  private int                   segEnd;

  private String                segment;

  private int                   partWidth;

  private int                   xOffset;

  public TextWrapper() {
    setSize(24, 22);
    color = 0xffffff;
    tagColors = new int[2];
    // 16711680 is 0xFF0000, pure red in the RGB form Graphics.setColor takes, so %c0% and %c1%
    // give the same colour.
    tagColors[0] = 16711680;
    tagColors[1] = 16711680;
    resetColorStack();
  }

  private void updateLayout() {
    usableWidth = width - 4;
    // Lines are spaced font height + 2 apart with no gap after the last, hence the + 2 on height:
    // height 22 with a 12 px font gives 24 / 14 = 1 line.
    linesPerPage = (height + 2) / (font.getHeight() + 2);
    if(text != null)
      layoutText();
  }

  /**
   * When back is 1, a three-character %n% sits at cursor, so the line ends at cursor - 1 and the
   * next starts at cursor + 3; with back 0 the line ends at cursor and the next starts at cursor +
   * 1.
   */
  private void breakLine(int back) {
    linesInPage++;
    lineWidth = 0;
    segmentBounds[++boundIndex] = cursor - back;
    segmentBounds[++boundIndex] = cursor + 1 + (back << 1);
    if(linesInPage == linesPerPage) {
      lineCount++;
      totalLines += linesInPage;
      pageStarts[++currentPage] = totalLines;
      linesInPage = 0;
    }
  }

  public final void setText(String value) {
    text = new StringBuffer(value);
    // Tags are parsed before textLength is read, because parsing deletes tags and inserts
    // substitutions, which changes the length.
    parseTags();
    textLength = text.length();
    layoutText();
    // -2 differs from every page number from -1 upward, so the next paint sees a page change and
    // resets the reveal to its first line.
    currentPage = -2;
    cursor = 0;
  }

  /**
   * Substitutions only take effect when setText parses the text, so this must be called first. The
   * array grows to index + 1 and keeps the old entries; setting index 3 on a length-2 array leaves
   * slot 2 null.
   */
  public final void setSubstitution(int index, String value) {
    if(substitutions == null)
      substitutions = new String[index + 1];
    else if(index >= substitutions.length) {
      String[] grown = new String[index + 1];
      System.arraycopy(substitutions, 0, grown, 0, substitutions.length);
      substitutions = grown;
    }
    substitutions[index] = value;
  }

  private void resetColorStack() {
    // One base entry always exists, colour -1 from position 0, so paint's search for the colour at
    // a line start always finds an entry.
    stackDepth = 1;
    colorStack = new int[5];
    stackEnd = new int[5];
    for(int idx = 4; idx >= 0; idx--) {
      if(idx == 0) {
        colorStack[idx] = -1;
        stackEnd[idx] = 0;
      } else {
        colorStack[idx] = -1;
        stackEnd[idx] = -1;
      }
    }
    stackTop = 0;
  }

  // Replaces %kN% with substitution N and turns %cN% / %c% into colour changes
  private void parseTags() {
    for(resetColorStack(), cursor = 0; cursor < text.length(); cursor++)
      if(text.charAt(cursor) == 37) {
        // %kN% needs at least four characters from cursor. After the digits, tokenWidth holds N
        // (or -1 if there are none) and tokenLength the tag length so far, so the closing % is
        // checked at cursor + tokenLength.
        if(cursor < text.length() - 3 && text.charAt(cursor + 1) == 107) {
          tokenLength = 2;
          parseTagNumber();
          if(substitutions != null && tokenWidth >= 0 && tokenWidth < substitutions.length && cursor + tokenLength < text.length() && text.charAt(cursor + tokenLength) == 37) {
            text.delete(cursor, cursor + tokenLength + 1);
            text.insert(cursor, substitutions[tokenWidth]);
            // Stepping back makes the loop re-examine the first inserted character, so any tags
            // inside a substitution are parsed as well.
            cursor--;
          }
        } else if(cursor < text.length() - 2 && text.charAt(cursor + 1) == 99) {
          if(text.charAt(cursor + 2) == 37) {
            // Each tag is deleted as soon as it is found, so recorded positions index the text
            // after parsing, which is the text layout and paint work on.
            pushColor(-1, cursor);
            text.delete(cursor, cursor + 3);
            cursor--;
          } else {
            tokenLength = 2;
            parseTagNumber();
            // A colour number out of range or a missing closing % leaves the tag in the text; %n%
            // and %p% are never matched here, so they remain for layoutText.
            if(tokenWidth >= 0 && tokenWidth < tagColors.length && cursor + tokenLength < text.length() && text.charAt(cursor + tokenLength) == 37) {
              pushColor(tagColors[tokenWidth], cursor);
              text.delete(cursor, cursor + tokenLength + 1);
              cursor--;
            }
          }
        }
      }
  }

  private void pushColor(int colorValue, int position) {
    // A colour equal to the last entry adds nothing, so repeated tags of one colour collapse into
    // a single run.
    if(stackDepth > 0 && colorStack[stackDepth - 1] == colorValue)
      return;
    // Both arrays grow together by five, with new slots set to -1, so each colour stays aligned
    // with its position.
    if(stackDepth == colorStack.length) {
      int[] oldColors = colorStack;
      colorStack = new int[oldColors.length + 5];
      for(int idx = colorStack.length - 1; idx >= 0; idx--)
        if(idx >= oldColors.length)
          colorStack[idx] = -1;
        else
          colorStack[idx] = oldColors[idx];
      int[] oldEnds = stackEnd;
      stackEnd = new int[oldEnds.length + 5];
      for(int idx = stackEnd.length - 1; idx >= 0; idx--)
        if(idx >= oldEnds.length)
          stackEnd[idx] = -1;
        else
          stackEnd[idx] = oldEnds[idx];
    }
    colorStack[stackDepth] = colorValue;
    stackEnd[stackDepth] = position;
    stackDepth++;
  }

  // Splits the text into lines and pages; %n% forces a new line, %p% a new page
  private void layoutText() {
    boolean handled = false;
    // Here + binds tighter than <<, so segmentBounds gets 2 * (textLength + 1) slots, one start
    // and end pair for each possible line.
    pageStarts = new int[textLength + 2];
    segmentBounds = new int[textLength + 1 << 1];
    cursor = 0;
    tokenLength = 0;
    tokenWidth = 0;
    lineWidth = 0;
    linesInPage = 0;
    totalLines = 0;
    currentPage = 0;
    boundIndex = 0;
    pageStarts[currentPage] = 0;
    segmentBounds[boundIndex] = 0;
    lineCount = 0;
    while(cursor < textLength) {
      currentChar = text.charAt(cursor);
      if(currentChar == 37 && cursor < textLength - 2) {
        char tagChar = text.charAt(cursor + 1);
        if(tagChar == 110) {
          if(text.charAt(cursor + 2) == 37) {
            // A %n% or %p% that ends the text stops layout, so it adds no empty trailing line or
            // page.
            if(cursor == textLength - 3)
              break;
            breakLine(1);
            handled = true;
            cursor += 3;
          }
        } else if(tagChar == 112 && text.charAt(cursor + 2) == 37) {
          if(cursor == textLength - 3)
            break;
          // %p% closes the current line and page together, no matter how few lines the page holds.
          linesInPage++;
          lineWidth = 0;
          segmentBounds[++boundIndex] = cursor - 1;
          cursor += 3;
          segmentBounds[++boundIndex] = cursor;
          lineCount++;
          totalLines += linesInPage;
          pageStarts[++currentPage] = totalLines;
          linesInPage = 0;
          handled = true;
        }
      }
      if(!handled) {
        if(currentChar == 32) {
          lineWidth += font.charWidth(currentChar);
          // A space that overflows ends the line before it, and the next line starts at that
          // space, which is measured again there. A space that fills the line exactly ends it and
          // is skipped.
          if(lineWidth > usableWidth) {
            cursor--;
            breakLine(0);
          } else if(lineWidth == usableWidth)
            breakLine(0);
          cursor++;
        } else {
          // A word runs until a space, a % or the end of the text, so a tag right after a word is
          // laid out on its own.
          tokenLength = 1;
          tokenWidth = font.charWidth(currentChar);
          if(cursor + tokenLength < textLength)
            do {
              char nextChar = text.charAt(cursor + tokenLength);
              if(nextChar == 32 || nextChar == 37)
                break;
              tokenWidth += font.charWidth(nextChar);
              tokenLength++;
            } while(cursor + tokenLength < textLength);
          // A word wider than a whole line is split character by character wherever the next
          // character would overflow.
          if(tokenWidth > usableWidth) {
            for(int idx = 0; idx < tokenLength; idx++) {
              currentChar = text.charAt(cursor);
              tokenWidth = font.charWidth(currentChar);
              if(lineWidth + tokenWidth > usableWidth) {
                cursor--;
                breakLine(0);
              } else
                lineWidth += tokenWidth;
              cursor++;
            }
          } else if(lineWidth + tokenWidth > usableWidth) {
            cursor--;
            breakLine(0);
            cursor += tokenLength;
            lineWidth = tokenWidth;
          } else {
            cursor += tokenLength;
            lineWidth += tokenWidth;
          }
        }
      } else
        handled = false;
    }
    // Leftover text forms one last page, and its open line counts as one more line that ends at
    // the last character laid out.
    if(linesInPage != 0 || lineWidth != 0) {
      lineCount++;
      totalLines += linesInPage + 1;
      segmentBounds[++boundIndex] = cursor - 1;
      pageStarts[++currentPage] = totalLines;
    }
  }

  /**
   * Reads decimal digits from cursor + tokenLength into tokenWidth and moves tokenLength past
   * them; with no digit there, tokenWidth is -1. For %c12%, tokenLength goes from 2 to 4 and
   * tokenWidth becomes 12.
   */
  private void parseTagNumber() {
    if(cursor + tokenLength < text.length() && Character.isDigit(text.charAt(cursor + tokenLength))) {
      tokenWidth = 0;
      while(cursor + tokenLength < text.length() && Character.isDigit(text.charAt(cursor + tokenLength))) {
        tokenWidth = tokenWidth * 10 + Character.digit(text.charAt(cursor + tokenLength), 10);
        tokenLength++;
      }
    } else
      tokenWidth = -1;
  }

  public final void setFont(Font newFont) {
    if(font == newFont)
      return;
    font = newFont;
    updateLayout();
  }

  public final void setSize(int newWidth, int newHeight) {
    if(width == newWidth && height == newHeight)
      return;
    width = newWidth;
    height = newHeight;
    updateLayout();
  }

  public final int getPageCount() {
    // Empty text still reports one page.
    return Math.max(1, lineCount);
  }

  /**
   * Returns true once everything requested has been drawn. With showAll false it draws only up to
   * the reveal cursor, moves the cursor one character on and returns false, so calling it every
   * frame types the page out until it returns true.
   */
  public final boolean paint(Graphics graphics, int x, int y, int alignment, int page, boolean showAll) {
    boolean complete = true;
    graphics.setFont(font);
    int firstLine;
    int lastLine;
    int topOffset;
    if(page >= 0) {
      firstLine = pageStarts[page];
      lastLine = pageStarts[page + 1];
      // Here - binds tighter than >>, so the free height is halved: height 100, a 12 px font and 3
      // lines give a 3 * 14 - 2 = 40 px block and an offset of 30.
      topOffset = height - ((lastLine - firstLine) * (font.getHeight() + 2) - 2) >> 1;
    } else {
      firstLine = Math.max(0, (graphics.getClipY() - y + 2) / (font.getHeight() + 2));
      if(firstLine > totalLines)
        return true;
      lastLine = Math.min(totalLines, (graphics.getClipY() + graphics.getClipHeight() - y + font.getHeight() + 1) / (font.getHeight() + 2));
      if(lastLine < 0)
        return true;
      topOffset = 0;
    }
    int pageOffset = topOffset;
    if(page != currentPage) {
      // On a page change the reveal restarts one character past the start of the first line.
      cursor = segmentBounds[firstLine << 1] + 1;
      currentPage = page;
    }
    // Find the colour in effect at the start of the first visible line
    int depth = stackDepth;
    // Entry 0 starts at position 0, so this walk down stops there at the latest.
    do {
      stackTop = depth - 1;
      if(stackTop < 0 || stackEnd[stackTop] <= segmentBounds[firstLine << 1])
        break;
      depth = stackTop;
    } while(true);
    if(colorStack[stackTop] != -1)
      drawColor = colorStack[stackTop];
    else
      drawColor = color;
    graphics.setColor(drawColor);
    for(int line = firstLine; line < lastLine; line++) {
      segStart = segmentBounds[line << 1];
      segEnd = segmentBounds[(line << 1) + 1];
      if(segStart <= segEnd) {
        int offset;
        if((alignment & Graphics.RIGHT) == Graphics.RIGHT)
          offset = (width - 2) - font.stringWidth(text.toString().substring(segStart, segEnd));
        else if((alignment & Graphics.HCENTER) == Graphics.HCENTER)
          offset = (width - 4 - font.stringWidth(text.toString().substring(segStart, segEnd))) >> 1;
        else
          offset = 2;
        xOffset = offset;
        // An entry whose position is at or before this line's start becomes current; only one step
        // is taken per check.
        if(stackTop + 1 < stackDepth && stackEnd[stackTop + 1] - 1 < segStart)
          stackTop++;
        boolean hasPart;
        int partLength;
        findPart: {
          // If the next colour change falls inside this line, the first part ends just before it.
          if(stackTop + 1 < stackDepth && stackEnd[stackTop + 1] <= segEnd) {
            partLength = stackEnd[stackTop + 1] - segStart;
            hasPart = true;
            break findPart;
          }
          hasPart = false;
          partLength = 0;
        }
        while(true) {
          // No colour change left in this line: draw the rest of it
          if(!hasPart) {
            partLength = segEnd - segStart + 1;
            hasPart = true;
          }
          partWidth = partLength;
          // setColor is called only when the colour actually changes.
          if(colorStack[stackTop] != -1) {
            if(drawColor != colorStack[stackTop]) {
              drawColor = colorStack[stackTop];
              graphics.setColor(drawColor);
            }
          } else if(drawColor != color) {
            drawColor = color;
            graphics.setColor(drawColor);
          }
          // A partial part is drawn up to but not including cursor, and paint then returns at
          // once, leaving later parts and lines undrawn this call.
          if(!showAll && cursor <= segStart + partWidth) {
            segment = text.toString().substring(segStart, cursor);
            cursor++;
            complete = false;
          } else
            segment = text.toString().substring(segStart, segStart + partWidth);
          if(page >= 0)
            graphics.drawString(segment, x + xOffset, y + pageOffset + (line - firstLine) * (font.getHeight() + 2), 20);
          else
            graphics.drawString(segment, x + xOffset, y + line * (font.getHeight() + 2), 20);
          if(!complete)
            return complete;
          // For example, a line from 10 to 14 with a change at 13 draws 3 characters, moves
          // segStart to 13, steps stackTop, and draws the last 14 - 13 + 1 = 2 in the new colour.
          if(segEnd - segStart - partWidth > 0) {
            xOffset += font.stringWidth(segment);
            segStart += partWidth;
            if(stackTop + 1 < stackDepth && stackEnd[stackTop + 1] - 1 < segStart)
              stackTop++;
            if(stackTop + 1 < stackDepth && stackEnd[stackTop + 1] <= segEnd) {
              partLength = stackEnd[stackTop + 1] - segStart;
              hasPart = true;
            } else
              hasPart = false;
          } else
            break;
        }
      }
    }
    return complete;
  }
}
