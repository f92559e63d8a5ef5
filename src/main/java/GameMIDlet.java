/*
 * Creates the game canvas on the first startApp call only, shows it and starts its loop. quit ends
 * the MIDlet once that loop has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private GameCanvas canvas = null;

	public void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startLoop();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Called by GameCanvas when its loop ends.
	 */
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
