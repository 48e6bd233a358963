/*
 * A full-screen black canvas shown ahead of the game. When the platform shows it, showNotify
 * clears the shared suspended flag and makes the GameScreen given to the constructor the current
 * Display screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * AppState 启动时先显示的画面: 显示后放开GameScreen的帧循环, 并把Display交给GameScreen
 */
public final class AppState extends Canvas {

    // holds GameScreen.run's frame loop until the game is shown
    public static volatile boolean suspended = true;

    public Image cache;

    private Main app;

    private GameScreen engine;

    public AppState(final Main app, final GameScreen engine) {
        this.app = app;
        this.engine = engine;
        this.setFullScreenMode(true);
    }

    protected final void showNotify() {
        // The flag is cleared before the GameScreen is made current, so its frame loop is already
        // released when that screen appears.
        suspended = false;
        Display.getDisplay(this.app).setCurrent(this.engine);
    }

    protected final void paint(final Graphics graphics) {
        // Colour 0 is black, and the fill covers the whole canvas.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    }
}
