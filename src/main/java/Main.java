/*
 * MIDlet entry point: field initializers build the display, the GameScreen engine and the AppState
 * canvas, the constructor starts the engine on its own thread, and startApp shows the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	private Display display = Display.getDisplay(this);

	private GameScreen engine = new GameScreen(this, display);

	public AppState canvas = new AppState(this, engine);

	private Thread thread = new Thread(engine);

	public Main() {
		thread.start();
	}

	public void startApp() {
		display.setCurrent(canvas);
	}

	public void destroyApp(boolean isunconditional) {
		this.notifyDestroyed();
	}

	public void pauseApp() {
	}

}
