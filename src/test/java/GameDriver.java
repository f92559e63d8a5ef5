import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless mode, plays it through GameCanvas's key events
 * while its own loop runs, and reads the canvas's fields.
 */
public class GameDriver {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static int up, down, left, right, fire;

	static GameMIDlet midlet;
	static GameCanvas canvas;

	/** Stops any earlier game and starts GameMIDlet as the host does. */
	static void start() throws Exception {
		stop();
		set("speedIndex", 2);
		canvas = null;
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; canvas == null && i < 200; i++) {
			Thread.sleep(20);
			canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		}
		up = canvas.getKeyCode(Canvas.UP);
		down = canvas.getKeyCode(Canvas.DOWN);
		left = canvas.getKeyCode(Canvas.LEFT);
		right = canvas.getKeyCode(Canvas.RIGHT);
		fire = canvas.getKeyCode(Canvas.FIRE);
	}

	@After
	public void stopGame() throws Exception {
		stop();
	}

	static void stop() throws Exception {
		Thread thread = (Thread) get("gameThread");
		set("running", Boolean.FALSE);
		if (thread != null)
			thread.join(5000);
		// The ended canvas's hideNotify set the shared flag; the next canvas starts shown.
		GameCanvas.hidden = false;
	}

	/** From the start, through the splashes and the title, to the main menu. */
	static void toMenu() throws Exception {
		waitFor("screen", 30);
		tap(fire);
		waitFor("screen", 50);
	}

	/** A new game, through the intro help and the first help message, to play in 朝歌. */
	static void newGame() throws Exception {
		start();
		toMenu();
		newGameFromMenu();
	}

	static void newGameFromMenu() throws Exception {
		tap(fire);
		waitFor("screen", 210);
		tap(fire);
		waitFor("subScreen", 220);
		tap(fire);
		waitFor("screen", 72);
	}

	/** A key pressed and released within one frame, then the frames that handle and draw it. */
	static void tap(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(3);
	}

	static void tap(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++)
			tap(keyCode);
	}

	static void frames(int count) throws Exception {
		int last = getInt("frameCount");
		for (int seen = 0, waited = 0; seen < count; waited++) {
			if (waited > 1000)
				throw new AssertionError("the game loop stopped");
			Thread.sleep(5);
			int now = getInt("frameCount");
			if (now != last) {
				seen++;
				last = now;
			}
		}
	}

	/** Waits up to 30 s for an int field of the canvas to hold value. */
	static void waitFor(String name, int value) throws Exception {
		for (int i = 0; getInt(name) != value && i < 3000; i++)
			Thread.sleep(10);
		if (getInt(name) != value)
			throw new AssertionError(name + " stayed " + getInt(name) + ", expected " + value);
	}

	/** Holds a key until an int field of the canvas holds value. */
	static void holdUntil(int keyCode, String name, int value) throws Exception {
		canvas.keyPressed(keyCode);
		try {
			waitFor(name, value);
		} finally {
			canvas.keyReleased(keyCode);
			frames(2);
		}
	}

	/** Holds a key for count frames. */
	static void hold(int keyCode, int count) throws Exception {
		canvas.keyPressed(keyCode);
		frames(count);
		canvas.keyReleased(keyCode);
		frames(2);
	}

	/** The game clock in minutes, days included. */
	static int minutes() {
		return ((GameCanvas.dayCount * 24 + GameCanvas.hour) * 6 + GameCanvas.tenMinutes) * 10 + GameCanvas.minute;
	}

	static Sprite player() throws Exception {
		return (Sprite) get("player");
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	private static Field field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
