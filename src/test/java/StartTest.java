/*
 * Drives the game from start through its menu screens by simulated key taps, checking screen,
 * cursor and setting values after each step. Each test calls start and then waits for the screen
 * value it expects, before any tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Start, main menu, settings, help, about and quit. */
public class StartTest extends GameDriver {

	@Test
	public void startShowsBothSplashesThenTitleThenMenuThatWraps() throws Exception {
		start();
		waitFor("screen", 10);
		waitFor("screen", 20);
		waitFor("screen", 30);
		// From the title (30) one down tap reaches the menu (50) at cursor 0. Up wraps to 5 and
		// down wraps back to 0.
		tap(down);
		waitFor("screen", 50);
		assertEquals(0, getInt("cursor"));
		tap(up);
		assertEquals(5, getInt("cursor"));
		tap(down);
		assertEquals(0, getInt("cursor"));
	}

	@Test
	public void settingsCycleTheSpeedAndTheClockFollows() throws Exception {
		start();
		toMenu();
		tap(down, 2);
		tap(fire);
		waitFor("screen", 90);
		tap(left, 2);
		assertEquals(0, getInt("speedIndex"));
		assertEquals(5, getInt("frameInterval"));
		// Left steps the speed index down, so from 0 it wraps to 4, which gives a frame interval
		// of 1.
		tap(left);
		assertEquals(4, getInt("speedIndex"));
		assertEquals(1, getInt("frameInterval"));
		tap(right);
		assertEquals(0, getInt("speedIndex"));
		tap(LEFT_SOFT);
		assertEquals(50, getInt("screen"));
		// Fire reopens the entry the cursor is still on, so the right soft key is checked too.
		tap(fire);
		tap(RIGHT_SOFT);
		assertEquals(50, getInt("screen"));
	}

	@Test
	public void helpPagesThroughNinePagesAndWraps() throws Exception {
		start();
		toMenu();
		tap(down, 3);
		tap(fire);
		waitFor("screen", 100);
		tap(right);
		tap(down);
		assertEquals(2, getInt("subCursor"));
		// Three up taps from page 2 go to 1, then 0, then wrap to 8, so the pages run 0 to 8.
		tap(up, 3);
		assertEquals(8, getInt("subCursor"));
		tap(left);
		assertEquals(7, getInt("subCursor"));
		tap(RIGHT_SOFT);
		assertEquals(50, getInt("screen"));
	}

	@Test
	public void aboutReturnsOnTheRightSoftKeyOnly() throws Exception {
		start();
		toMenu();
		tap(up, 2);
		tap(fire);
		waitFor("screen", 110);
		tap(fire);
		assertEquals(110, getInt("screen"));
		tap(RIGHT_SOFT);
		assertEquals(50, getInt("screen"));
	}

	@Test
	public void quitEndsTheLoopAndTheMidlet() throws Exception {
		start();
		toMenu();
		tap(up);
		canvas.keyPressed(fire);
		canvas.keyReleased(fire);
		Thread thread = (Thread) get("gameThread");
		thread.join(5000);
		assertFalse(thread.isAlive());
		// The MIDlet's private destroyed flag is read by reflection to show the midlet was
		// destroyed.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(midlet));
	}
}
