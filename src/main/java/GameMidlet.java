/*
 * Starts the game: the constructor creates the GameCanvas, and startApp makes it the current
 * display and starts it. The static exit() shuts the MIDlet down through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	// --- Static (global) fields ---
	private static GameMidlet instance;
	public static Display display = null;
	public static GameCanvas canvas = null;

	public GameMidlet() {
		// Kept so the static exit() can reach this MIDlet without a reference being passed in.
		instance = this;
		// Create the game canvas with a reference to this MIDlet
		canvas = new GameCanvas(this);
	}

	protected void startApp() {
		if (canvas != null) {
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	protected void pauseApp() {
		return;
	}

	protected void destroyApp(boolean unconditional) {
		return;
	}

	public static void exit() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
		// Cleared after shutdown, so exit() relies on the constructor having run and is meant to
		// be called once.
		instance = null;
	}

}
