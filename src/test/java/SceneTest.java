/*
 * JUnit tests of play in the scenes: new-game setup, walking and collision, travel times on the
 * map, resting, the day rollover and both endings. Each test starts a game through GameDriver and
 * sets GameCanvas's static clock or favor fields directly to reach these cases quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, walking, travel, rest, the clock and the ending. */
public class SceneTest extends GameDriver {

	@Test
	public void newGameShowsHelpThenPlaysInChaogeAndOpensTheFirstMessage() throws Exception {
		// Money is set before start to show that a new game resets it to 200.
		GameCanvas.money = 5;
		start();
		toMenu();
		tap(fire);
		waitFor("screen", 210);
		assertEquals(215, getInt("subScreen"));
		tap(fire);
		waitFor("subScreen", 220);
		assertEquals(200, GameCanvas.money);
		assertEquals(100, GameCanvas.strength);
		assertEquals(1, GameCanvas.dayCount);
		assertEquals(8, GameCanvas.hour);
		assertNotNull(get("npc1"));
		assertNotNull(get("board2"));
		assertEquals(210, getInt("screen"));
		assertEquals(50, getInt("eventKind"));
		tap(fire);
		assertEquals(72, getInt("screen"));
	}

	@Test
	public void walkingMovesSixPxAFrameAndDrawsTheLowerSpriteInFront() throws Exception {
		newGame();
		Sprite player = player();
		assertEquals(102, player.getX());
		tap(left);
		// One left tap moves the player 6 px, from x 102 to 96.
		assertEquals(96, player.getX());
		assertEquals(112, player.getY());
		tap(right);
		int[] order = (int[]) get("sceneOrder");
		// sceneOrder is the draw order. Here the player (0) is drawn after part 11, and after
		// walking up it is drawn before it.
		assertTrue(indexOf(order, 0) > indexOf(order, 11));
		canvas.keyPressed(up);
		frames(8);
		int walkFrame = player.frame;
		canvas.keyReleased(up);
		frames(2);
		assertTrue(walkFrame != 0);
		assertEquals(0, player.frame);
		assertTrue(indexOf(order, 0) < indexOf(order, 11));
	}

	@Test
	public void wallsClampAndSlantedWallsDeflect() throws Exception {
		newGame();
		Sprite player = player();
		tap(down);
		// Down from 102,112 lands at 98,116, so the slanted wall shifts the player 4 px left; this
		// spot sets actionState 1.
		assertEquals(98, player.getX());
		assertEquals(116, player.getY());
		assertEquals(1, getInt("actionState"));
		hold(down, 6);
		// Holding keys longer stops at the walls: y 124, then x 122, then y 16.
		assertEquals(124, player.getY());
		hold(right, 12);
		assertEquals(122, player.getX());
		hold(up, 25);
		assertEquals(16, player.getY());
	}

	@Test
	public void anNpcStopsThePlayer() throws Exception {
		newGame();
		tap(left, 7);
		hold(up, 8);
		// NPC 1 stops the player at 60,80.
		assertEquals(60, player().getX());
		assertEquals(80, player().getY());
	}

	@Test
	public void travelAddsTheDistanceAndLoadsTheChosenPlace() throws Exception {
		newGame();
		tap(down);
		tap(fire);
		waitFor("screen", 70);
		assertEquals(72, GameCanvas.lastLocation);
		tap(RIGHT_SOFT);
		assertEquals(210, getInt("screen"));
		tap(RIGHT_SOFT);
		tap(up);
		assertEquals(74, GameCanvas.textPos);
		tap(down, 2);
		int before = minutes();
		tap(fire);
		waitFor("screen", 73);
		// Travel to 73 takes 15 minutes, and from 73 to 74 takes 25. One extra minute is allowed
		// for the clock running during the wait.
		assertTrue(minutes() - before - 15 <= 1);
		tap(down, 2);
		assertEquals(1, getInt("actionState"));
		tap(fire);
		waitFor("screen", 70);
		assertEquals(73, GameCanvas.textPos);
		tap(down);
		before = minutes();
		tap(fire);
		waitFor("screen", 74);
		assertTrue(minutes() - before - 25 <= 1);
		assertNotNull(get("npc3"));
	}

	@Test
	public void restTakesEightHoursRefillsStrengthAndRingsTheWaitingHelp() throws Exception {
		newGame();
		GameCanvas.strength = 40;
		holdUntil(left, "actionState", 3);
		// Resting at hour 20 adds 8 hours, ending at 4 the next day, and refills strength to 100.
		GameCanvas.hour = 20;
		tap(fire);
		assertEquals(180, getInt("screen"));
		assertEquals(4, GameCanvas.hour);
		assertEquals(2, GameCanvas.dayCount);
		waitFor("eventKind", 51);
		assertEquals(100, GameCanvas.strength);
		waitFor("screen", 210);
		assertEquals(220, getInt("subScreen"));
	}

	@Test
	public void clockCarriesIntoANewDayAndClearsTheDailyCounts() throws Exception {
		newGame();
		GameCanvas.statCounts[0][0] = 3;
		// Set to 23:59 so that the next minute starts day 2 with hour and tenMinutes at 0 and the
		// daily counts cleared.
		GameCanvas.hour = 23;
		GameCanvas.tenMinutes = 5;
		GameCanvas.minute = 9;
		waitFor("dayCount", 2);
		assertEquals(0, GameCanvas.hour);
		assertEquals(0, GameCanvas.tenMinutes);
		assertEquals(0, GameCanvas.statCounts[0][0]);
	}

	@Test
	public void day41EndsTheGameAndOpensTheMenu() throws Exception {
		newGame();
		// Day 40 at 23:59 rolls into day 41, which shows screen 140 and then returns to the menu.
		GameCanvas.dayCount = 40;
		GameCanvas.hour = 23;
		GameCanvas.tenMinutes = 5;
		GameCanvas.minute = 9;
		waitFor("screen", 140);
		waitFor("screen", 50);
	}

	@Test
	public void endingNeedsAllFourFavorsAt200() throws Exception {
		newGame();
		// Three favors at 200 keep play going. Screen 140 comes once the fourth also reaches 200.
		GameCanvas.favor = new int[] { 200, 200, 200, 199 };
		frames(3);
		assertEquals(72, getInt("screen"));
		GameCanvas.favor[3] = 200;
		waitFor("screen", 140);
	}

	private static int indexOf(int[] order, int part) {
		for (int i = 0; i < order.length; i++)
			if (order[i] == part)
				return i;
		// -1 when part is not in the order.
		return -1;
	}
}
