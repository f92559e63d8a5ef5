/*
 * JUnit tests of the pause menu: the log list, its pages, the speed setting, the save and exit
 * dialogs, and continuing a save from the main menu. recordCount reads the emulator's in-memory
 * record store through GameState, so 0 means nothing saved and 9 means a full save. The continue
 * tests overwrite the fields after exiting, so only a load can bring the checked values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The pause menu, its pages, saving, exiting and continuing. */
public class SaveTest extends GameDriver {

	private static int recordCount() {
		// A separate GameState opens and closes the store just for the count.
		return new GameState(canvas).recordCount();
	}

	/** From play, the pause menu's entry (0 玉如意 .. 7 退出), opened. */
	private static void pauseAndPick(int entry) throws Exception {
		tap(RIGHT_SOFT);
		waitFor("screen", 210);
		// Down is tapped entry times from the top row, so entry 0 needs no move.
		tap(down, entry);
		tap(fire);
	}

	/** From play, 保存 and 是, then back to play. */
	private static void save() throws Exception {
		pauseAndPick(6);
		tap(fire);
		tap(RIGHT_SOFT);
	}

	private static void exitWithoutSaving() throws Exception {
		pauseAndPick(7);
		// One down selects the second choice, which leaves without saving.
		tap(down);
		tap(fire);
		waitFor("screen", 50);
	}

	@Test
	public void pauseMenuOpensWithEightEntriesAndReturnsToPlay() throws Exception {
		newGame();
		tap(RIGHT_SOFT);
		assertEquals(210, getInt("screen"));
		assertEquals(210, getInt("subScreen"));
		tap(up);
		// Up from the first entry wraps to the last one, entry 7.
		assertEquals(7, getInt("cursor"));
		tap(RIGHT_SOFT);
		assertEquals(72, getInt("screen"));
	}

	@Test
	public void logListsNewestFirstHighlightsTheSelectedRowAndOpensIt() throws Exception {
		newGame();
		// With one entry added after the new-game message, the list starts on the newest (index 1)
		// in the top row, and down goes to index 0.
		GameCanvas.eventLog.addElement(new LogEntry((short) 1, 3, 40));
		pauseAndPick(0);
		assertEquals(211, getInt("subScreen"));
		assertEquals(1, getInt("listIndex"));
		tap(down);
		assertEquals(0, getInt("listIndex"));
		Image screen = Image.createImage(128, 128);
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// Samples one pixel in the second row (y 19 + 13) and expects the highlight colour on it.
		screen.getRGB(pixel, 0, 1, 60, 19 + 13, 1, 1);
		assertEquals(0xff9900, pixel[0] & 0xffffff);
		tap(fire);
		assertEquals(220, getInt("subScreen"));
		assertEquals(50, getInt("eventKind"));
		tap(RIGHT_SOFT);
		assertEquals(210, getInt("subScreen"));
		for (int i = 0; i < 5; i++)
			GameCanvas.eventLog.addElement(new LogEntry((short) 2, 4, 41));
		tap(fire);
		// With 6 entries the list reopens on the newest, index 6, and right jumps to index 0.
		assertEquals(6, getInt("listIndex"));
		tap(right);
		assertEquals(0, getInt("listIndex"));
	}

	@Test
	public void pagesReturnToPlayOrToThePauseMenu() throws Exception {
		newGame();
		pauseAndPick(1);
		assertEquals(212, getInt("subScreen"));
		// Left wraps subCursor from 0 to 3, and right wraps it back to 0.
		tap(left);
		assertEquals(3, getInt("subCursor"));
		tap(right);
		assertEquals(0, getInt("subCursor"));
		tap(RIGHT_SOFT);
		tap(down);
		tap(fire);
		assertEquals(213, getInt("subScreen"));
		tap(fire);
		assertEquals(72, getInt("screen"));
		pauseAndPick(3);
		tap(right);
		// Right on the speed page raises speedIndex from the 2 set by GameDriver to 3.
		assertEquals(3, getInt("speedIndex"));
		tap(fire);
		assertEquals(210, getInt("subScreen"));
		tap(down);
		tap(fire);
		assertEquals(215, getInt("subScreen"));
		tap(RIGHT_SOFT);
		tap(down);
		tap(fire);
		assertEquals(216, getInt("subScreen"));
		tap(fire);
		assertEquals(72, getInt("screen"));
	}

	@Test
	public void saveDialogSavesOnYesOnly() throws Exception {
		newGame();
		pauseAndPick(6);
		// The second option saves nothing and shows no message. Fire twice then picks yes and
		// writes all nine records.
		tap(down);
		tap(fire);
		assertFalse(((Boolean) get("showMessage")).booleanValue());
		assertEquals(0, recordCount());
		tap(fire);
		tap(fire);
		assertEquals(9, recordCount());
	}

	@Test
	public void exitDialogCancelsLeavesOrSavesAndLeaves() throws Exception {
		newGame();
		pauseAndPick(7);
		// The third option cancels and stays in the pause menu. The second leaves without saving.
		// After a new game, the first saves and leaves.
		tap(down, 2);
		tap(fire);
		assertEquals(210, getInt("screen"));
		assertFalse(((Boolean) get("showMessage")).booleanValue());
		tap(fire);
		tap(down);
		tap(fire);
		waitFor("screen", 50);
		assertEquals(0, recordCount());
		newGameFromMenu();
		pauseAndPick(7);
		tap(fire);
		waitFor("screen", 50);
		assertEquals(9, recordCount());
	}

	@Test
	public void continueRestoresEverySavedValueWithoutIntro() throws Exception {
		newGame();
		tap(down);
		tap(fire);
		waitFor("screen", 70);
		tap(down);
		tap(fire);
		waitFor("screen", 73);
		// Each value is set away from its new-game default so that a load can be told apart from
		// the reset below.
		GameCanvas.money = 777;
		GameCanvas.strength = 55;
		GameCanvas.favor = new int[] { 10, 20, 30, 40 };
		GameCanvas.inventory[3] = 9;
		GameCanvas.unlocked[2] = true;
		GameCanvas.helpSent[1] = true;
		GameCanvas.milestoneDone[3][4] = true;
		GameCanvas.statCounts[1][2] = 2;
		GameCanvas.saveFlag = true;
		GameCanvas.dayCount = 3;
		GameCanvas.hour = 11;
		GameCanvas.tenMinutes = 2;
		GameCanvas.minute = 0;
		GameCanvas.eventLog.addElement(new LogEntry((short) 2, 2, 41));
		save();
		exitWithoutSaving();
		GameCanvas.money = 0;
		GameCanvas.strength = 0;
		GameCanvas.favor = new int[4];
		GameCanvas.inventory = new int[24];
		GameCanvas.unlocked = new boolean[4];
		GameCanvas.helpSent = new boolean[2];
		GameCanvas.milestoneDone = new boolean[4][5];
		GameCanvas.statCounts = new int[4][17];
		GameCanvas.saveFlag = false;
		GameCanvas.dayCount = 9;
		GameCanvas.hour = 1;
		GameCanvas.lastLocation = 0;
		tap(down);
		tap(fire);
		waitFor("screen", 73);
		assertEquals(777, GameCanvas.money);
		assertEquals(55, GameCanvas.strength);
		assertEquals(40, GameCanvas.favor[3]);
		assertEquals(9, GameCanvas.inventory[3]);
		assertTrue(GameCanvas.unlocked[2]);
		assertTrue(GameCanvas.helpSent[1]);
		assertTrue(GameCanvas.milestoneDone[3][4]);
		assertEquals(2, GameCanvas.statCounts[1][2]);
		assertTrue(GameCanvas.saveFlag);
		assertEquals(72, GameCanvas.lastLocation);
		assertEquals(3, GameCanvas.dayCount);
		assertEquals(11, GameCanvas.hour);
		assertEquals(2, GameCanvas.tenMinutes);
		// The new-game message plus the added entry make 2.
		assertEquals(2, GameCanvas.eventLog.size());
		assertEquals(41, ((LogEntry) GameCanvas.eventLog.elementAt(1)).kind);
		assertFalse(((Boolean) get("firstRun")).booleanValue());
	}

	@Test
	public void secondSaveReplacesTheFirst() throws Exception {
		newGame();
		save();
		GameCanvas.money = 888;
		save();
		// Still 9 records after two saves, because the second save overwrites the first in place.
		assertEquals(9, recordCount());
		exitWithoutSaving();
		GameCanvas.money = 0;
		tap(down);
		tap(fire);
		waitFor("screen", 72);
		assertEquals(888, GameCanvas.money);
	}

	@Test
	public void continueWithoutASaveShowsNoRecordAndLoadsNothing() throws Exception {
		start();
		toMenu();
		GameCanvas.money = 123;
		tap(down);
		tap(fire);
		// With no records the menu stays at screen 50 and nothing is loaded. Down then moves the
		// cursor from continue to entry 2.
		assertEquals(50, getInt("screen"));
		assertEquals(123, GameCanvas.money);
		tap(down);
		assertEquals(2, getInt("cursor"));
	}
}
