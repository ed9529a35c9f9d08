package Furniture;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Builds the canvas on the first call to startApp and makes it current on every call, so that a
 * resume after pauseApp returns to the same game.
 */
public class Furniture_2 extends MIDlet {
	private GameCanvas canvas = null;

	protected final void startApp() throws MIDletStateChangeException {
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * The system can call this before startApp has built the canvas, so a null canvas is skipped.
	 */
	protected final void pauseApp() {
		if (canvas != null)
			canvas.pauseGame();
	}

	protected final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}
}
