/*
 * JUnit tests that play a new game through GameDriver's key taps and check GameCanvas's static
 * fields. They cover meeting NPC 1, the talk menu, the dance, gifts, the shop, and the message a
 * high-favor character sends after a rest. The helpers meet, openTalkMenu and talk chain the key
 * sequences the tests start from. Each step waits for the screen or actionState value the game
 * reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Meeting, talking, dance, gift, the shop and the characters' messages. */
public class CharacterTest extends GameDriver {

	/** A new game, then up to NPC 1 (纣王) in 朝歌 with the given favor. */
	private static void meet(int favor) throws Exception {
		newGame();
		// Favor is set before walking in, so the meeting already sees it.
		GameCanvas.favor[0] = favor;
		// Seven left taps, then holding up until actionState becomes 10, bring the player to NPC
		// 1.
		tap(left, 7);
		holdUntil(up, "actionState", 10);
	}

	/** Meets NPC 1, returns from its page and opens the talk menu. */
	private static void openTalkMenu(int favor) throws Exception {
		meet(favor);
		// Three fire taps pass the character page (screen 210), return to play (72) and open the
		// talk menu (180).
		tap(fire);
		waitFor("screen", 210);
		tap(fire);
		waitFor("screen", 72);
		tap(fire);
		waitFor("screen", 180);
	}

	/** Picks the selected talk and waits until its reaction has returned to the menu. */
	private static void talk() throws Exception {
		// Both waits are needed, because a reaction passes through screen 200 before the menu
		// returns at 180.
		tap(fire);
		waitFor("screen", 200);
		waitFor("screen", 180);
	}

	@Test
	public void meetingUnlocksTheCharacterAndOpensItsPage() throws Exception {
		meet(0);
		tap(fire);
		waitFor("screen", 210);
		assertEquals(212, getInt("subScreen"));
		assertTrue(GameCanvas.unlocked[0]);
		tap(fire);
		waitFor("screen", 72);
	}

	@Test
	public void talkCostsStrengthAndTimeMovesFavorAndBacksOut() throws Exception {
		openTalkMenu(0);
		assertEquals(0, getInt("timeStep"));
		int before = minutes();
		tap(fire);
		assertEquals(21, getInt("cursor"));
		tap(down);
		talk();
		// Talking from favor 0 gives favor 2, costs 2 of the 100 strength and takes 15 minutes.
		assertEquals(2, GameCanvas.favor[0]);
		assertEquals(98, GameCanvas.strength);
		assertEquals(15, minutes() - before);
		tap(RIGHT_SOFT);
		assertEquals(10, getInt("actionState"));
		tap(RIGHT_SOFT);
		assertEquals(72, getInt("screen"));
		// timeStep is 0 while the menu is open and 1 again once back in play.
		assertEquals(1, getInt("timeStep"));
	}

	@Test
	public void usedUpActionGivesTheNeutralResultAndReturnsToTheMenu() throws Exception {
		openTalkMenu(0);
		// A count of 2 for action 1 makes this talk return result 2 and leave favor unchanged.
		GameCanvas.statCounts[0][1] = 2;
		tap(fire);
		tap(down);
		talk();
		assertEquals(2, getInt("talkResult"));
		assertEquals(0, GameCanvas.favor[0]);
		assertEquals(12, getInt("actionState"));
	}

	@Test
	public void favorStopsAt190ByTalkAndAt0() throws Exception {
		// From 189 the talk stops at 190, and a second talk leaves it there. The lowering talk
		// picked later ends at 0, not below.
		openTalkMenu(189);
		tap(fire);
		tap(down);
		talk();
		assertEquals(190, GameCanvas.favor[0]);
		talk();
		assertEquals(190, GameCanvas.favor[0]);
		tap(RIGHT_SOFT);
		tap(down, 3);
		tap(fire);
		tap(down, 2);
		talk();
		assertEquals(0, GameCanvas.favor[0]);
		waitFor("actionState", 10);
		assertEquals(12, getInt("cursor"));
	}

	@Test
	public void lockedEntriesAreSkippedAndShortStrengthRefusesATalk() throws Exception {
		// At favor 24 the cursor moves only among the entries it allows. Raising favor to 25 lets
		// down reach entry 13.
		openTalkMenu(24);
		tap(down);
		assertEquals(11, getInt("cursor"));
		tap(up);
		assertEquals(12, getInt("cursor"));
		// With strength 1 the talk is refused: the screen stays 180 and strength is unchanged.
		GameCanvas.strength = 1;
		tap(fire);
		tap(fire);
		assertEquals(180, getInt("screen"));
		assertEquals(1, GameCanvas.strength);
		GameCanvas.favor[0] = 25;
		tap(RIGHT_SOFT, 2);
		waitFor("actionState", 10);
		tap(fire);
		tap(down);
		assertEquals(13, getInt("cursor"));
	}

	@Test
	public void danceRaisesFavorThenPaysAfterAnHour() throws Exception {
		// A dance from favor 25 adds 5 favor, costs 10 strength and sets its daily count to 1. The
		// player is 45 px wide during the dance and 15 px after. Money ends at 400 from the
		// starting 200, and at least 75 minutes pass.
		openTalkMenu(25);
		int before = minutes();
		tap(down);
		tap(fire);
		waitFor("timeStep", 10);
		assertEquals(45, player().width);
		assertEquals(30, GameCanvas.favor[0]);
		assertEquals(90, GameCanvas.strength);
		assertEquals(1, GameCanvas.statCounts[0][16]);
		waitFor("screen", 72);
		assertEquals(400, GameCanvas.money);
		assertEquals(15, player().width);
		assertTrue(minutes() - before >= 75);
	}

	@Test
	public void giftRaisesFavorByTheItemsTierAndEmptiesTheSlot() throws Exception {
		openTalkMenu(100);
		// Item 15 given at favor 100 adds 16 favor, costs 5 strength and clears slot 0.
		GameCanvas.inventory[0] = 15;
		tap(down, 4);
		tap(fire);
		assertEquals(16, getInt("actionState"));
		talk();
		assertEquals(116, GameCanvas.favor[0]);
		assertEquals(0, GameCanvas.inventory[0]);
		assertEquals(95, GameCanvas.strength);
	}

	@Test
	public void ownTreasureAt190Gives200AndUnlocksTheNightThatEndsInRest() throws Exception {
		// At 190 the own treasure lifts favor to 200 and makes entry 64 reachable. Its night then
		// adds at least 15 + 480 minutes.
		openTalkMenu(190);
		GameCanvas.inventory[0] = 15;
		tap(down, 5);
		tap(fire);
		tap(up, 2);
		assertEquals(63, getInt("cursor"));
		tap(RIGHT_SOFT);
		tap(up);
		tap(fire);
		talk();
		assertEquals(200, GameCanvas.favor[0]);
		tap(RIGHT_SOFT);
		tap(down);
		tap(fire);
		tap(up, 2);
		assertEquals(64, getInt("cursor"));
		int before = minutes();
		tap(fire);
		waitFor("actionState", 64);
		waitFor("screen", 72);
		assertTrue(minutes() - before >= 15 + 480);
	}

	/** A new game, then to the merchant in 陈塘关 until his greeting is typed out. */
	private static void openShop() throws Exception {
		// Goes through the map (screen 70) to screen 74, walks to the merchant and waits until
		// textPos reaches 40.
		newGame();
		tap(down);
		tap(fire);
		waitFor("screen", 70);
		tap(up);
		tap(fire);
		waitFor("screen", 74);
		tap(left, 11);
		holdUntil(up, "actionState", 8);
		tap(fire);
		assertEquals(180, getInt("screen"));
		waitFor("textPos", 40);
	}

	@Test
	public void shopSellsForMoneyIntoAFreeSlot() throws Exception {
		openShop();
		tap(fire);
		// The first item costs 100 of the 200 and goes into slot 0. The second is dearer than the
		// 100 left, so nothing changes. With every slot filled, even 1000 buys nothing and
		// buySuccess is false.
		assertEquals(100, GameCanvas.money);
		assertEquals(1, GameCanvas.inventory[0]);
		tap(down);
		tap(fire);
		assertEquals(100, GameCanvas.money);
		assertEquals(0, GameCanvas.inventory[1]);
		GameCanvas.money = 1000;
		for (int i = 0; i < GameCanvas.inventory.length; i++)
			GameCanvas.inventory[i] = 5;
		tap(fire);
		assertEquals(1000, GameCanvas.money);
		assertFalse(((Boolean) get("buySuccess")).booleanValue());
		tap(RIGHT_SOFT);
		assertEquals(74, getInt("screen"));
	}

	@Test
	public void confirmHeldOverTwoFramesBuysOnce() throws Exception {
		openShop();
		// Fire held across two frames counts as one purchase, so money drops only once, to 100.
		hold(fire, 2);
		assertEquals(100, GameCanvas.money);
		assertEquals(1, GameCanvas.inventory[0]);
		assertEquals(0, GameCanvas.inventory[1]);
	}

	@Test
	public void characterAt190SendsItsMessageOnceAfterARest() throws Exception {
		newGame();
		GameCanvas.favor[0] = 190;
		GameCanvas.helpSent[1] = true;
		// Resting with favor 190 logs one message of kind 40 and opens it. A second rest, with six
		// more frames, leaves the log size unchanged.
		holdUntil(left, "actionState", 3);
		tap(fire);
		waitFor("eventKind", 40);
		waitFor("screen", 210);
		assertEquals(220, getInt("subScreen"));
		int messages = GameCanvas.eventLog.size();
		assertEquals(40, ((LogEntry) GameCanvas.eventLog.lastElement()).kind);
		tap(fire);
		tap(left);
		assertEquals(3, getInt("actionState"));
		tap(fire);
		waitFor("screen", 72);
		frames(6);
		assertEquals(messages, GameCanvas.eventLog.size());
		assertEquals(72, getInt("screen"));
	}
}
