package Furniture;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Builds a fresh canvas and makes it current on every call to startApp.
 */
public class Furniture_2 extends MIDlet {
	private GameCanvas canvas = null;

	protected final void startApp() throws MIDletStateChangeException {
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
