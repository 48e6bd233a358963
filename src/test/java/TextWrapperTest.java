/*
 * Checks how TextWrapper breaks text into lines and pages, fills in substitutions and switches
 * colours, by painting into a Graphics subclass that records each string drawn and comparing that
 * record with expected text. Phone.start runs once before all tests. The line pitch, the font
 * height plus 2, gives the expected y of each line and sets the page heights.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextWrapperTest {

    /** Records what TextWrapper draws: each string with its colour and line. */
    static class Paper extends Graphics {
        final List<String> drawn = new ArrayList<String>();
        int color;

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipHeight() {
            return 320;
        }

        public void drawString(String text, int x, int y, int anchor) {
            // The x position is not recorded, so these tests check only the colour (as hex) and
            // the vertical line of each string.
            drawn.add(text + "@" + Integer.toHexString(color) + "," + y);
        }
    }

    private static int line;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        line = GameScreen.font.getHeight() + 2;
    }

    private static TextWrapper wrapper(int width, int height, String text) {
        TextWrapper wrapper = new TextWrapper();
        // Substitution 0 is "QQ". In the first test's expected output, "%k0%" is replaced by it.
        wrapper.setSubstitution(0, "QQ");
        wrapper.setFont(GameScreen.font);
        wrapper.setSize(width, height);
        wrapper.setText(text);
        return wrapper;
    }

    @Test
    public void lineBreaksSubstitutionsAndColours() {
        TextWrapper wrapper = wrapper(200, 100, "ab%n%x%k0%d %c0%ef%c%gh");
        Paper paper = new Paper();
        wrapper.paint(paper, 0, 0, 20, -1, true);
        // The expected list shows "%n" ending the first line, "%c0%" switching to ff0000 for "ef",
        // and a bare "%c" returning to white for "gh".
        assertEquals("[ab@ffffff,0, xQQd @ffffff," + line + ", ef@ff0000," + line + ", gh@ffffff," + line + "]", paper.drawn.toString());
    }

    @Test
    public void pageBreaksAndPagesForAWidth() {
        TextWrapper pages = wrapper(200, 100, "one%p%two");
        assertEquals(2, pages.getPageCount());
        Paper paper = new Paper();
        // Page 1 (counted from zero) draws only "two", the text after the "%p%" break.
        pages.paint(paper, 0, 0, 20, 1, true);
        assertEquals(1, paper.drawn.size());
        assertEquals("two", paper.drawn.get(0).substring(0, 3));

        String thirty = "世博游戏堂由五个具有挑战性和独特创意的游戏组成您将控制可爱的海宝";
        int width = GameScreen.font.stringWidth("世博游戏堂世博游戏堂") + 4;
        // The width fits ten characters plus 4 pixels, so 30 characters wrap to three lines. A
        // height of 2*line-2 holds two lines, giving 2 pages. 3*line-2 holds all three lines on 1
        // page. line-2 (the font height) holds one line, giving 3 pages.
        assertEquals("three lines of ten, two lines a page", 2, wrapper(width, 2 * line - 2, thirty.substring(0, 30)).getPageCount());
        assertEquals(1, wrapper(width, 3 * line - 2, thirty.substring(0, 30)).getPageCount());
        assertEquals(3, wrapper(width, line - 2, thirty.substring(0, 30)).getPageCount());

        Paper empty = new Paper();
        wrapper(200, 100, "").paint(empty, 0, 0, 20, 0, true);
        assertEquals("an empty text is one blank page", 0, empty.drawn.size());
    }
}
