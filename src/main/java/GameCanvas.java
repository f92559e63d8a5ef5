/*
 * Runs a fullscreen MIDP game on a 128 by 128 canvas, driven by one worker thread. Each pass of
 * run polls a key bitmask that keyPressed and keyReleased fill, lets handleInput and tick advance
 * a state machine keyed by the int screen, and repaints only when needRepaint is set. The pause
 * pages use subScreen and the in-scene activities use actionState. Screen 40 is a loader that
 * calls one numbered step of the target screen's loader per frame, so assets are released and
 * created over about a hundred frames. The game clock, money, strength, per-character favor,
 * inventory and event log live in static fields, which saveGame hands to the GameState object.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state below is held in static fields, so every method reads and writes the same values
 * whichever instance calls it; the only instance fields are midlet, state and mapData.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		state = new GameState(this);
		try {
			background = Image.createImage("/res/monternet.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		random = new Random();
		// speedIndex starts at 2, so frameIntervalFor gives 3: the game clock gains one minute
		// every third frame, about every half second at the loop's pace.
		frameInterval = frameIntervalFor(speedIndex);
		// cursor starts at 11 because tick lowers it once per frame on screens 10 and 20. At 10
		// the image is painted, at 9 it is dropped, at 8 (screen 10 only) the next image is
		// loaded, and at 0 the next screen begins.
		cursor = 11;
		screen = 10;
	}

	public void startLoop() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void run() {
		// 1000 / 6 in integer math is 166 ms, the target length of one frame, so the loop runs at
		// about six frames per second.
		final int frameMs = 1000 / 6;
		while (running) {
			// While hidden is set, no frame work is done; the loop only rechecks running and
			// hidden until showNotify clears the flag.
			if (!hidden) {
				now = System.currentTimeMillis();
				// Input is handled before tick, so a screen change made by a key press is ticked
				// and painted in the same frame.
				handleInput();
				tick();
				// frameCount cycles from 1 to 100 and back to 1. Blink effects use its parity, and
				// the clock uses its remainder by frameInterval.
				frameCount = frameCount < 100 ? frameCount + 1 : 1;
				if (needRepaint) {
					// serviceRepaints returns only after the pending paint has run, so paint sees
					// this frame's state before the next handleInput changes it.
					repaint();
					serviceRepaints();
					// Cleared here; tick sets it again for screens that redraw every frame.
					needRepaint = false;
				}
				// now is reused. Until this line it holds the frame's start time, which
				// updateEvent and updateRest compare with lastTick; from here on it holds the
				// elapsed milliseconds.
				now = System.currentTimeMillis() - now;
				// The loader screen 40 skips the sleep, so its hundred steps run as fast as
				// loading allows; every other screen sleeps for the rest of the 166 ms.
				if (now < frameMs && screen != 40) {
					synchronized (this) {
						try {
							Thread.sleep(frameMs - now);
						} catch (InterruptedException ex) {
						}
					}
				}
			}
		}
		// Reached once running turns false, which the main menu's last entry does.
		midlet.quit();
	}

	// Key bits: 0x100 fire, 0x40000000 left soft key, 0x20000000 right soft key,
	// 2 up, 0x40 down, 4 left, 0x20 right
	public void handleInput() {
		// pollKeys reports every key pressed since the last poll, including one already released,
		// so a tap shorter than a frame still counts once.
		int keys = pollKeys();
		// Screens not listed here, such as 10, 20, 40, 140, 190 and 200, take no input at all.
		switch (screen) {
		case 30:
			// Any set bit leaves the title screen for the main menu on its first entry; clearKeys
			// keeps the same press from also acting in the menu on the next frame.
			if (keys != 0) {
				cursor = 0;
				screen = 50;
				clearKeys();
			}
			break;
		case 50:
			updateMainMenu(keys);
			break;
		case 70:
			updateExitMenu(keys);
			break;
		case 72:
			updatePlayerMove(keys);
			break;
		case 73:
			updatePlayerMove(keys);
			break;
		case 74:
			updatePlayerMove(keys);
			break;
		case 90:
			updateSettings(keys);
			break;
		case 100:
			if ((keys & 0x20000000) != 0) {
				screen = 50;
				clearKeys();
			}
			updateScrollMenu(keys);
			break;
		case 110:
			if ((keys & 0x20000000) != 0) {
				screen = 50;
				clearKeys();
			}
			break;
		case 180:
			updateActionMenu(keys);
			break;
		case 210:
			updatePauseMenu(keys);
			break;
		default:
			break;
		}
	}

	/**
	 * While the no-record popup is pending (showMessage), input is ignored; drawMainMenu clears
	 * the flag after drawing the popup once.
	 */
	private void updateMainMenu(int keys) {
		if (!showMessage) {
			if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0) {
				switch (cursor) {
				// A new game: firstRun makes the scene-72 loader call resetGame and open the help
				// pages before play starts.
				case 0:
					firstRun = true;
					openScreen(screen, 72);
					break;
				case 1:
					// With no saved record only the popup flag is set, and the menu stays open.
					if (state.recordCount() == 0) {
						lastTick = System.currentTimeMillis();
						showMessage = true;
					} else {
						// The reads run in this fixed order between openRecord and closeRecord.
						// targetScreen is not assigned in this method, so openScreen loads
						// whatever screen it holds after the reads.
						state.openRecord();
						state.readHeader();
						state.readSettings();
						state.readActors();
						state.readFavors();
						state.readClock();
						state.closeRecord();
						firstRun = false;
						openScreen(screen, targetScreen);
					}
					break;
				case 2:
					subCursor = 0;
					screen = 90;
					break;
				case 3:
					subCursor = 0;
					screen = 100;
					break;
				case 4:
					screen = 110;
					break;
				case 5:
					// Stopping the loop makes run fall through to midlet.quit.
					running = false;
					break;
				default:
					break;
				}
			} else if ((keys & 2) != 0)
				cursor = cursor > 0 ? cursor - 1 : 5;
			else if ((keys & 0x40) != 0)
				cursor = cursor < 5 ? cursor + 1 : 0;
			// clearing after every handled frame makes a held key move the selection only once;
			// the cursor wraps between 0 and 5 in both directions.
			clearKeys();
		}
	}

	/**
	 * Shared by screen 90 and pause page 214; any confirm or back key leaves. The switch reads
	 * screen, not subScreen: from 90 it returns to the main menu, and inside the pause menu screen
	 * is 210, so subScreen becomes 210 and the pause list shows again.
	 */
	private void updateSettings(int keys) {
		if ((keys & 0x20000000) != 0 || (keys & 0x40000000) != 0 || (keys & 0x100) != 0) {
			switch (screen) {
			case 90:
				screen = 50;
				break;
			case 210:
				subScreen = screen;
				break;
			default:
				break;
			}
		} else if ((keys & 4) != 0) {
			// Left and right cycle speedIndex from 0 to 4 with wrap and recompute frameInterval:
			// index 0 gives 5 frames per game minute, and index 4 gives 1.
			speedIndex = speedIndex > 0 ? speedIndex - 1 : 4;
			frameInterval = frameIntervalFor(speedIndex);
		} else if ((keys & 0x20) != 0) {
			speedIndex = speedIndex < 4 ? speedIndex + 1 : 0;
			frameInterval = frameIntervalFor(speedIndex);
		}
		clearKeys();
	}

	/**
	 * Shared by help on screen 100 and pause page 215. subCursor pages from 0 to 8 and wraps,
	 * matching the nine cases of drawHelp; up and left both go back, and down and right both go
	 * forward.
	 */
	private void updateScrollMenu(int keys) {
		if ((keys & 2) != 0 || (keys & 4) != 0)
			subCursor = subCursor > 0 ? subCursor - 1 : 8;
		else if ((keys & 0x40) != 0 || (keys & 0x20) != 0)
			subCursor = subCursor < 8 ? subCursor + 1 : 0;
		clearKeys();
	}

	/**
	 * textPos holds the chosen destination scene, 72 to 74, with wrap. Confirming charges travel
	 * time through getSceneDistance from lastLocation (30 minutes from 72 to 74, for example),
	 * then loads the scene with 70 stored as returnScreen.
	 */
	private void updateExitMenu(int keys) {
		if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0) {
			addMinutes(getSceneDistance(lastLocation, textPos));
			openScreen(screen, textPos);
		} else if ((keys & 2) != 0 || (keys & 4) != 0)
			textPos = textPos > 72 ? textPos - 1 : 74;
		else if ((keys & 0x40) != 0 || (keys & 0x20) != 0)
			textPos = textPos < 74 ? textPos + 1 : 72;
		else if ((keys & 0x20000000) != 0) {
			// The right soft key opens the pause list at its first entry; returnScreen lets the
			// pause menu come back to this map.
			cursor = 0;
			returnScreen = screen;
			subScreen = 210;
			screen = 210;
		}
		clearKeys();
	}

	/**
	 * Direction keys are not cleared here, so a held key walks on every frame; the soft and
	 * confirm keys are cleared so that each acts once.
	 */
	private void updatePlayerMove(int keys) {
		// With an event waiting, the right soft key opens that event instead of the pause menu;
		// returnScreen is set so the message page's keys can come back to this scene.
		if ((keys & 0x20000000) != 0) {
			if (!eventPending) {
				cursor = 0;
				returnScreen = screen;
				subScreen = 210;
				screen = 210;
			} else {
				returnScreen = screen;
				eventPending = false;
				goToEvent();
			}
			clearKeys();
		} else if ((keys & 0x100) == 0 && (keys & 0x40000000) == 0) {
			// On a new direction, the walk sequence for dirIndex starts at frame 0. While the same
			// direction is held the frame advances, and a wrap back to frame 0 is bumped to 1, so
			// frame 0 appears only on turning or standing still. dirIndex 0 is up, 1 down, 2 left
			// and 3 right.
			if ((keys & 2) != 0) {
				dirIndex = 0;
				if (lastDir != dirIndex) {
					player.setFrameSequence(walkFrames[0]);
					player.setFrame(0);
				} else {
					player.nextFrame();
					if (player.frame == 0)
						player.setFrame(1);
				}
				// lastDir survives between frames so the turn test above can compare against it;
				// movePlayer then takes three steps in this direction.
				lastDir = dirIndex;
				movePlayer(screen);
			} else if ((keys & 0x40) != 0) {
				dirIndex = 1;
				if (lastDir != dirIndex) {
					player.setFrameSequence(walkFrames[1]);
					player.setFrame(0);
				} else {
					player.nextFrame();
					if (player.frame == 0)
						player.setFrame(1);
				}
				lastDir = dirIndex;
				movePlayer(screen);
			} else if ((keys & 4) != 0) {
				dirIndex = 2;
				if (lastDir != dirIndex) {
					player.setFrameSequence(walkFrames[2]);
					player.setFrame(0);
				} else {
					player.nextFrame();
					if (player.frame == 0)
						player.setFrame(1);
				}
				lastDir = dirIndex;
				movePlayer(screen);
			} else if ((keys & 0x20) != 0) {
				dirIndex = 3;
				if (lastDir != dirIndex) {
					player.setFrameSequence(walkFrames[3]);
					player.setFrame(0);
				} else {
					player.nextFrame();
					if (player.frame == 0)
						player.setFrame(1);
				}
				lastDir = dirIndex;
				movePlayer(screen);
			} else
				player.setFrame(0);
		} else {
			// A confirm key acts on whatever zone or character the last movement or contact check
			// armed in actionActive and actionState.
			triggerAction();
			clearKeys();
		}
	}

	/**
	 * Dispatches on subScreen, the open pause page. Going back to the list is done by subScreen =
	 * screen, since screen is 210 for every page; leaving the pause menu restores screen from
	 * returnScreen.
	 */
	private void updatePauseMenu(int keys) {
		switch (subScreen) {
		case 210:
			// With no dialog open, up and down move over the eight entries 0 to 7 with wrap, and
			// the right soft key resumes the game.
			if (!showMessage) {
				if ((keys & 0x20000000) != 0)
					screen = returnScreen;
				else if ((keys & 2) != 0)
					cursor = cursor > 0 ? cursor - 1 : 7;
				else if ((keys & 0x40) != 0)
					cursor = cursor < 7 ? cursor + 1 : 0;
				else if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0)
					switch (cursor) {
					case 0:
						listSize = eventLog.size();
						// The log uses pages of six: 20 entries give (20 - 1) / 6 = 3, so pages
						// 0..3. listIndex starts at the newest entry.
						listPages = listSize > 0 ? (listSize - 1) / 6 : 0;
						// subCursor is the page shown; page 0 holds the newest six entries.
						subCursor = 0;
						listIndex = listSize - 1 > 0 ? listSize - 1 : 0;
						subScreen = 211;
						break;
					case 1:
						subCursor = 0;
						subScreen = 212;
						break;
					case 2:
						subCursor = 0;
						subScreen = 213;
						break;
					case 3:
						subCursor = 0;
						subScreen = 214;
						break;
					case 4:
						subCursor = 0;
						subScreen = 215;
						break;
					case 5:
						subScreen = 216;
						break;
					case 6:
						// The save entry opens a yes/no dialog with yes preselected; the answer is
						// read in the showMessage branch below.
						showMessage = true;
						yesSelected = true;
						break;
					case 7:
						// The exit entry opens a three-option dialog: subCursor 0 saves and quits
						// to the menu, 1 quits without saving, and 2 cancels.
						showMessage = true;
						subCursor = 0;
						break;
					default:
						break;
					}
			} else if ((keys & 0x20000000) != 0)
				showMessage = false;
			else if ((keys & 2) != 0)
				switch (cursor) {
				// Inside a dialog, up and down either flip yesSelected in the save dialog or cycle
				// the three exit options.
				case 6:
					yesSelected = !yesSelected;
					break;
				case 7:
					subCursor = subCursor > 0 ? subCursor - 1 : 2;
					break;
				default:
					break;
				}
			else if ((keys & 0x40) != 0)
				switch (cursor) {
				case 6:
					yesSelected = !yesSelected;
					break;
				case 7:
					subCursor = subCursor < 2 ? subCursor + 1 : 0;
					break;
				default:
					break;
				}
			else if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0)
				switch (cursor) {
				case 6:
					// Either answer closes the dialog and leaves the player on the pause list;
					// only yes writes the record.
					if (yesSelected) {
						saveGame();
						showMessage = false;
					} else
						showMessage = false;
					break;
				case 7:
					// Both quitting options load the main menu through openScreen, so the step
					// loader releases the scene's assets; option 0 saves first.
					switch (subCursor) {
					case 0:
						saveGame();
						openScreen(screen, 50);
						break;
					case 1:
						openScreen(screen, 50);
						break;
					case 2:
						showMessage = false;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			break;
		// In the log list, left moves to newer pages and right to older ones. Paging keeps the
		// highlighted row by moving listIndex by six, clamped at 0 on the oldest page.
		case 211:
			if ((keys & 0x20000000) != 0) {
				subScreen = screen;
			} else if ((keys & 0x100) == 0 && (keys & 0x40000000) == 0) {
				if ((keys & 4) != 0) {
					// Left from page 0 wraps to the last page with the oldest entry, index 0,
					// highlighted; right from the last page wraps back to page 0 and the newest
					// entry.
					if (subCursor > 0) {
						subCursor--;
						listIndex += 6;
					} else {
						subCursor = listPages;
						listIndex = 0;
					}
				} else if ((keys & 0x20) != 0) {
					if (subCursor < listPages) {
						subCursor++;
						listIndex = listIndex - 6 > 0 ? listIndex - 6 : 0;
					} else {
						subCursor = 0;
						listIndex = listSize - 1;
					}
				} else if ((keys & 2) != 0) {
					// Page subCursor covers the indices from listSize - 1 - subCursor * 6 down to
					// the larger of 0 and listSize - (subCursor + 1) * 6. With 20 entries, page 1
					// is 13 down to 8. Up moves toward newer entries and wraps to the oldest one
					// on the page.
					if (listIndex < Math.abs(listSize - 1 - subCursor * 6))
						listIndex++;
					else
						listIndex = listSize - (subCursor + 1) * 6 > 0 ? listSize - (subCursor + 1) * 6 : 0;
				} else if ((keys & 0x40) != 0) {
					// Down moves toward older entries. From the oldest row of the page it wraps to
					// the page's newest row, mirroring the up rule above.
					if (listIndex > (listSize - (subCursor + 1) * 6 > 0 ? listSize - (subCursor + 1) * 6 : 0))
						listIndex--;
					else
						listIndex = Math.abs(listSize - 1 - subCursor * 6);
				}
			} else if (listSize > 0) {
				// A confirm on a non-empty log copies the highlighted entry into the event fields
				// that drawMessage shows on page 220; with an empty log nothing happens.
				LogEntry entry = (LogEntry) eventLog.elementAt(listIndex);
				eventCharId = entry.charId;
				eventDay = entry.day;
				eventKind = entry.kind;
				subScreen = 220;
			}
			break;
		// Character page: left and right pick one of four portraits, and a confirm key resumes the
		// game at returnScreen.
		case 212:
			if ((keys & 0x20000000) != 0) {
				subScreen = screen;
			} else if ((keys & 4) != 0) {
				subCursor = subCursor > 0 ? subCursor - 1 : 3;
			} else if ((keys & 0x20) != 0) {
				subCursor = subCursor < 3 ? subCursor + 1 : 0;
			} else if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0) {
				screen = returnScreen;
			}
			break;
		// Inventory page: subCursor is one of the four six-slot pages drawn by drawInventory.
		case 213:
			if ((keys & 0x20000000) != 0) {
				subScreen = screen;
			} else if ((keys & 4) != 0) {
				subCursor = subCursor > 0 ? subCursor - 1 : 3;
			} else if ((keys & 0x20) != 0) {
				subCursor = subCursor < 3 ? subCursor + 1 : 0;
			} else if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0) {
				screen = returnScreen;
			}
			break;
		case 214:
			updateSettings(keys);
			break;
		case 215:
			// On the first run the help can be left only with a confirm key, which ends firstRun
			// and queues the first help message; the right soft key is ignored, and
			// drawPauseScreen hides its label.
			if (firstRun) {
				if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0) {
					firstRun = false;
					checkHelpMessage();
					screen = returnScreen;
				}
			} else if ((keys & 0x20000000) != 0) {
				subScreen = screen;
			} else if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0) {
				screen = returnScreen;
			}
			// Help pages scroll on every frame this page is open, whichever branch ran above.
			updateScrollMenu(keys);
			break;
		case 216:
			if ((keys & 0x20000000) != 0) {
				subScreen = screen;
			} else if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0) {
				screen = returnScreen;
			}
			break;
		case 220:
			if ((keys & 0x20000000) != 0) {
				subScreen = screen;
			} else if ((keys & 0x100) != 0 || (keys & 0x40000000) != 0) {
				screen = returnScreen;
			}
			break;
		default:
			break;
		}
		clearKeys();
	}

	/**
	 * tier is the last top-menu entry the current favor allows: below 25 only entries 11 and 12,
	 * below 50 up to 13, below 100 up to 14, below 150 up to 16, and otherwise 17. Favor 60 gives
	 * tier 14, so the cursor cycles 11, 12, 13, 14. Tier 15 is never produced, so entries 15 and
	 * 16 unlock together.
	 */
	private void updateActionMenu(int keys) {
		int tier;
		if (favorLevel < 25)
			tier = 12;
		else if (favorLevel < 50)
			tier = 13;
		else if (favorLevel < 100)
			tier = 14;
		else if (favorLevel < 150)
			tier = 16;
		else
			tier = 17;
		// actionState selects the activity: 8 is the shop, 10 the top menu, and 12, 14, 15, 16 and
		// 17 the submenus, whose value equals the top-menu entry that opened them.
		switch (actionState) {
		case 8:
			// Shop input waits until drawDialogue has typed the whole literal (textPos reaches its
			// length), and also while a purchase popup is pending.
			if (textPos < "\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u53ef\u4ee5\u79f0\u7684\u4e0a\u662f\u96c6\u5929\u4e0b\u4e4b\u5927\u5168\uff0c\u4f46\u5f97\u770b\u60a8\u7684\u91d1\u94f6\u662f\u5426\u591f\u5206\u91cf\uff0c\u4e00\u5206\u4ef7\u94b1\u4e00\u5206\u8d27\u3002"
					.length() || showMessage)
				break;
			// The shop has five pages of six items. cursor is the item number 1 to 30 and
			// subCursor the page 0 to 4, kept in step: changing page moves cursor by 6 and
			// wrapping moves it by 24, so item 2 on page 0 becomes item 26 on page 4.
			if ((keys & 4) != 0) {
				if (subCursor > 0) {
					subCursor--;
					cursor -= 6;
				} else {
					subCursor = 4;
					cursor += 24;
				}
			} else if ((keys & 0x20) != 0) {
				if (subCursor < 4) {
					subCursor++;
					cursor += 6;
				} else {
					subCursor = 0;
					cursor -= 24;
				}
			} else if ((keys & 2) != 0)
				cursor = cursor > 1 + subCursor * 6 ? cursor - 1 : 6 + subCursor * 6;
			else if ((keys & 0x40) != 0)
				cursor = cursor < 6 + subCursor * 6 ? cursor + 1 : 1 + subCursor * 6;
			else if ((keys & 0x20000000) != 0) {
				// Back clears actionState, so the shop reopens only when a movement step overlaps
				// npc3 again.
				actionState = 0;
				screen = returnScreen;
			} else if ((keys & 0x40000000) != 0 || (keys & 0x100) != 0) {
				// A purchase needs enough money and a free slot; prices are zero-based, so item n
				// costs ItemTable.prices[n - 1]. Every outcome raises showMessage, and drawShop
				// shows one popup and clears the flag.
				if (money - ItemTable.prices[cursor - 1] < 0)
					notEnoughMoney = true;
				else {
					if (countFreeSlots() > 0) {
						addItem(cursor);
						money -= ItemTable.prices[cursor - 1];
						buySuccess = true;
					} else
						buySuccess = false;
					notEnoughMoney = false;
				}
				showMessage = true;
			}
			clearKeys();
			break;
		// Top menu. Keys other than confirm only move the cursor or exit. A confirm falls through
		// to the code below, which stores the chosen entry in both actionState and savedCursor so
		// the submenus can return to it.
		case 10:
			if ((keys & 0x40000000) == 0 && (keys & 0x100) == 0) {
				if ((keys & 0x20000000) != 0) {
					// Leaving restores timeStep to 1, restarting the clock that triggerAction
					// stopped with timeStep 0 when the menu opened.
					actionActive = false;
					actionState = 0;
					timeStep = 1;
					screen = returnScreen;
					clearKeys();
				} else if ((keys & 2) != 0) {
					// Up from 11 wraps to tier and down from tier wraps to 11, which keeps locked
					// entries out of reach.
					cursor = cursor > 11 ? cursor - 1 : tier;
					clearKeys();
				} else if ((keys & 0x40) != 0) {
					cursor = cursor < tier ? cursor + 1 : 11;
					clearKeys();
				}
				break;
			}
			actionState = (short) cursor;
			savedCursor = (short) cursor;
			switch (cursor) {
			case 11:
				actionActive = false;
				actionState = 0;
				timeStep = 1;
				screen = returnScreen;
				break;
			case 12:
				// Opening a submenu moves cursor to its first real entry: 21, 31, 41 or 61. The
				// submenu's own exit entry is 20, 30, 40 or 60.
				cursor = 21;
				break;
			case 13:
				// Entry 13 acts at once: it costs 10 strength, counts toward today's stats and
				// opens the 190 screen with cursor 13, which later leads to triggerAction's case
				// 13.
				if (strength - getActionCost(cursor) < 0)
					notEnoughStrength = true;
				else {
					incrementStat(talkTarget, cursor);
					strength -= getActionCost(cursor);
					lastTick = System.currentTimeMillis();
					cursor = 13;
					screen = 190;
				}
				break;
			case 14:
				cursor = 31;
				break;
			case 15:
				cursor = 41;
				break;
			case 16:
				// Entry 16 opens the gift list: textPos is the inventory slot 0 to 23 and
				// subCursor its page.
				subCursor = 0;
				textPos = 0;
				cursor = 16;
				break;
			case 17:
				cursor = 61;
				break;
			default:
				break;
			}
			clearKeys();
			break;
		case 12:
			// If favor changed tier since the menu opened, lastMenuTier no longer matches, and the
			// player is sent back to the top menu on entry 12.
			if (tier != lastMenuTier) {
				actionState = 10;
				savedCursor = 12;
				cursor = 12;
				lastMenuTier = tier;
			}
			if ((keys & 0x40000000) == 0 && (keys & 0x100) == 0) {
				if ((keys & 0x20000000) != 0) {
					actionState = 10;
					cursor = savedCursor;
					clearKeys();
				} else if ((keys & 2) != 0) {
					// Entries 20 to 29 wrap. Entries 21 to 26 are drawn as the first panel, and 27
					// to 29 with the exit 20 as the second.
					cursor = cursor > 20 ? cursor - 1 : 29;
					clearKeys();
				} else if ((keys & 0x40) != 0) {
					cursor = cursor < 29 ? cursor + 1 : 20;
					clearKeys();
				}
				break;
			}
			// Any entry other than the exit costs getActionCost's default of 2 strength and counts
			// toward today's stat for that entry. It then opens screen 190 with cursor still
			// naming the entry, which updateEvent uses for the favor change.
			if (cursor != 20) {
				if (strength - getActionCost(cursor) < 0)
					notEnoughStrength = true;
				else {
					incrementStat(talkTarget, cursor);
					strength -= getActionCost(cursor);
					lastTick = System.currentTimeMillis();
					screen = 190;
				}
			} else {
				actionState = 10;
				cursor = savedCursor;
			}
			clearKeys();
			break;
		case 14:
			if (tier != lastMenuTier) {
				actionState = 10;
				savedCursor = 12;
				cursor = 12;
				lastMenuTier = tier;
			}
			if ((keys & 0x40000000) == 0 && (keys & 0x100) == 0) {
				if ((keys & 0x20000000) != 0) {
					actionState = 10;
					cursor = savedCursor;
					clearKeys();
				} else if ((keys & 2) != 0) {
					cursor = cursor > 30 ? cursor - 1 : 34;
					clearKeys();
				} else if ((keys & 0x40) != 0) {
					cursor = cursor < 34 ? cursor + 1 : 30;
					clearKeys();
				}
				break;
			}
			if (cursor != 30) {
				if (strength - getActionCost(cursor) < 0)
					notEnoughStrength = true;
				else {
					incrementStat(talkTarget, cursor);
					strength -= getActionCost(cursor);
					lastTick = System.currentTimeMillis();
					screen = 190;
				}
			} else {
				actionState = 10;
				cursor = savedCursor;
			}
			clearKeys();
			break;
		case 15:
			if (tier != lastMenuTier) {
				actionState = 10;
				savedCursor = 12;
				cursor = 12;
				lastMenuTier = tier;
			}
			if ((keys & 0x40000000) == 0 && (keys & 0x100) == 0) {
				if ((keys & 0x20000000) != 0) {
					actionState = 10;
					cursor = savedCursor;
					clearKeys();
				} else if ((keys & 2) != 0) {
					if (cursor > 40)
						cursor--;
					else
						cursor = 43;
					clearKeys();
				} else if ((keys & 0x40) != 0) {
					if (cursor < 43)
						cursor++;
					else
						cursor = 40;
					clearKeys();
				}
				break;
			}
			// These entries are not counted in statCounts; their favor changes are all negative,
			// and updateEvent consults the daily count only for positive ones.
			if (cursor != 40) {
				if (strength - getActionCost(cursor) < 0)
					notEnoughStrength = true;
				else {
					strength -= getActionCost(cursor);
					lastTick = System.currentTimeMillis();
					screen = 190;
				}
			} else {
				actionState = 10;
				cursor = savedCursor;
			}
			clearKeys();
			break;
		case 16:
			if (tier != lastMenuTier) {
				actionState = 10;
				savedCursor = 12;
				cursor = 12;
				lastMenuTier = tier;
			}
			if ((keys & 0x40000000) == 0 && (keys & 0x100) == 0) {
				if ((keys & 0x20000000) != 0) {
					actionState = 10;
					cursor = savedCursor;
					clearKeys();
				}
			} else {
				// A confirm on an empty slot does nothing. On a filled slot it costs 5 strength
				// and opens 190 with cursor still 16; the slot is emptied only after the result
				// has been shown.
				if (inventory[textPos] != 0) {
					if (strength - getActionCost(16) < 0) {
						notEnoughStrength = true;
					} else {
						strength -= getActionCost(16);
						lastTick = System.currentTimeMillis();
						screen = 190;
					}
				}
				clearKeys();
			}
			// Navigation also runs after the confirm handling in the same call. The four pages of
			// six slots work like the shop: changing page moves textPos by 6 and wrapping moves it
			// by 18, so slot 3 on page 0 becomes slot 21 on page 3.
			if ((keys & 4) != 0) {
				if (subCursor > 0) {
					subCursor--;
					textPos -= 6;
				} else {
					subCursor = 3;
					textPos += 18;
				}
			} else if ((keys & 0x20) != 0) {
				if (subCursor < 3) {
					subCursor++;
					textPos += 6;
				} else {
					subCursor = 0;
					textPos -= 18;
				}
			} else if ((keys & 2) != 0)
				textPos = textPos > subCursor * 6 ? textPos - 1 : 5 + subCursor * 6;
			else if ((keys & 0x40) != 0)
				textPos = textPos < 5 + subCursor * 6 ? textPos + 1 : subCursor * 6;
			clearKeys();
			break;
		case 17:
			if (tier != lastMenuTier) {
				actionState = 10;
				savedCursor = 12;
				cursor = 12;
				lastMenuTier = tier;
			}
			if ((keys & 0x40000000) == 0 && (keys & 0x100) == 0) {
				if ((keys & 0x20000000) != 0) {
					actionState = 10;
					cursor = savedCursor;
					clearKeys();
				} else if ((keys & 2) != 0) {
					// Entry 64 is reachable only at maxFavor: up from the exit wraps to 64 instead
					// of 63, and down passes 63 on to 64.
					if (cursor > 60)
						cursor--;
					else
						cursor = favorLevel != maxFavor ? 63 : 64;
					clearKeys();
				} else if ((keys & 0x40) != 0) {
					if (favorLevel == maxFavor) {
						if (cursor < 64)
							cursor++;
						else
							cursor = 60;
					} else if (cursor < 63)
						cursor++;
					else
						cursor = 60;
					clearKeys();
				}
				break;
			}
			switch (cursor) {
			case 60:
				actionState = 10;
				cursor = savedCursor;
				break;
			case 61:
				if (strength - getActionCost(cursor) < 0)
					notEnoughStrength = true;
				else {
					incrementStat(talkTarget, cursor);
					strength -= getActionCost(cursor);
					lastTick = System.currentTimeMillis();
					screen = 190;
				}
				break;
			case 62:
				if (strength - getActionCost(cursor) < 0)
					notEnoughStrength = true;
				else {
					incrementStat(talkTarget, cursor);
					strength -= getActionCost(cursor);
					lastTick = System.currentTimeMillis();
					screen = 190;
				}
				break;
			case 63:
				if (strength - getActionCost(cursor) < 0)
					notEnoughStrength = true;
				else {
					incrementStat(talkTarget, cursor);
					strength -= getActionCost(cursor);
					lastTick = System.currentTimeMillis();
					screen = 190;
				}
				break;
			case 64:
				// Entry 64 spends no strength. It compares money with getBonus(64) and otherwise
				// opens screen 190 like the other entries.
				if (money - getBonus(cursor) < 0) {
					lastTick = System.currentTimeMillis();
					notEnoughMoney = true;
				} else {
					lastTick = System.currentTimeMillis();
					screen = 190;
				}
				break;
			default:
				break;
			}
			clearKeys();
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame logic by screen. Menu-like screens only request a repaint on every frame; the
	 * scenes run updateGameplay, screen 180 runs updateIdle, and 190 and 200 run updateEvent.
	 */
	public void tick() {
		switch (screen) {
		case 10:
			if (cursor == 10) {
				needRepaint = true;
			} else if (cursor == 9) {
				background = null;
				System.gc();
			} else if (cursor == 8) {
				try {
					background = Image.createImage("/res/bbbox.png");
				} catch (IOException ex) {
				}
			} else if (cursor == 0) {
				// screen 20 is entered with cursor 11, which the decrement below turns into 10 in
				// this same frame.
				screen = 20;
				cursor = 11;
			}
			cursor--;
			break;
		case 20:
			if (cursor == 10) {
				needRepaint = true;
			} else if (cursor == 9) {
				background = null;
				System.gc();
			} else if (cursor == 0) {
				// openScreen sets cursor to -1 and the decrement below makes it -2, so the
				// loader's steps -2 and -1 match nothing, and step 0 runs on the third frame of
				// screen 40.
				openScreen(20, 30);
			}
			cursor--;
			break;
		case 30:
			needRepaint = true;
			break;
		case 40:
			needRepaint = true;
			// One loader step runs per frame. cursor is the step number and also the loading-bar
			// percent; step 100 of each loader sets the next screen and cursor -1, which this
			// increment turns into 0.
			loadScene(targetScreen, cursor);
			cursor++;
			break;
		case 50:
			needRepaint = true;
			break;
		case 70:
			needRepaint = true;
			break;
		case 72:
			updateGameplay();
			break;
		case 73:
			updateGameplay();
			break;
		case 74:
			updateGameplay();
			break;
		case 90:
			needRepaint = true;
			break;
		case 100:
			needRepaint = true;
			break;
		case 110:
			needRepaint = true;
			break;
		case 140:
			needRepaint = true;
			break;
		case 180:
			updateIdle();
			break;
		case 190:
			updateEvent();
			break;
		case 200:
			updateEvent();
			break;
		case 210:
			needRepaint = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Layout coordinates throughout this class are fixed for a 128 by 128 canvas.
	 */
	private void fillScreen(int red, int green, int blue, Graphics g) {
		g.setColor(red, green, blue);
		g.fillRect(0, 0, 128, 128);
	}

	/**
	 * Called through repaint and serviceRepaints in run. It draws the current state and, for a few
	 * screens, also advances it, such as the typing position in drawDialogue and the ending
	 * animation.
	 */
	public void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		switch (screen) {
		case 10:
			if (background != null) {
				fillScreen(255, 255, 255, g);
				// Centers the image: with an image 100 px wide, (128 - 100) / 2 gives x 14.
				g.drawImage(background, (128 - background.getWidth()) / 2, (128 - background.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 20:
			if (background != null) {
				fillScreen(255, 255, 255, g);
				g.drawImage(background, (128 - background.getWidth()) / 2, (128 - background.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 30:
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The prompt blinks: it is drawn only on even frameCount values.
			if (frameCount % 2 == 0) {
				g.setColor(255, 255, 255);
				g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 64, 64, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 40:
			fillScreen(0, 0, 0, g);
			// cursor is the loader step, and steps run from 0 to 100, so it reads as a percentage.
			drawLoadingBar(cursor, 100, g);
			break;
		case 50:
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawMainMenu(g);
			break;
		case 70:
			drawExitMap(g);
			break;
		case 72:
			drawScene(g, screen);
			break;
		case 73:
			drawScene(g, screen);
			break;
		case 74:
			drawScene(g, screen);
			break;
		case 90:
			drawSettings(g);
			g.setColor(255, 255, 255);
			g.drawString("\u786e\u5b9a", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			break;
		case 100:
			drawHelp(g);
			g.setColor(255, 255, 255);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			break;
		case 110:
			drawAbout(g);
			g.setColor(255, 255, 255);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			break;
		case 140:
			drawEnding(g);
			break;
		case 180:
			// Screens 180 to 200 draw over the scene they were opened from, which returnScreen
			// holds.
			drawScene(g, returnScreen);
			break;
		case 190:
			drawScene(g, returnScreen);
			break;
		case 200:
			drawScene(g, returnScreen);
			break;
		case 210:
			drawPauseScreen(g, subScreen);
			break;
		default:
			break;
		}
	}

	public void showNotify() {
		hidden = false;
	}

	/**
	 * run checks hidden on each pass and skips all frame work while it is set.
	 */
	public void hideNotify() {
		hidden = true;
	}

	/**
	 * Maps each key to one bit of keysPressed. The soft keys get bits 30 (codes -6, 22, -22) and
	 * 29 (codes -7, 21, -21), and the listed number keys get bits 22 to 28. Every other key uses
	 * the bit of its MIDP game action, so UP (1) gives mask 2 and FIRE (8) gives mask 0x100. A
	 * game action of 0 sets mask 1, which, like the number-key bits, only the title screen's
	 * any-key test notices.
	 */
	public void keyPressed(int keyCode) {
		int action;
		switch (keyCode) {
		case -6:
		case 22:
		case -22:
			action = 30;
			break;
		case -7:
		case 21:
		case -21:
			action = 29;
			break;
		case '7':
			action = 23;
			break;
		case '9':
			action = 22;
			break;
		case '1':
			action = 25;
			break;
		case '3':
			action = 24;
			break;
		case '0':
			action = 26;
			break;
		case '*':
			action = 27;
			break;
		case '#':
			action = 28;
			break;
		default:
			action = getGameAction(keyCode);
		}
		synchronized (keyLock) {
			// Setting the pressed bit and clearing a stale released bit together means that a
			// release followed by a new press before the next poll still leaves the key down.
			keysPressed |= 1 << action;
			keysReleased &= ~(1 << action);
		}
	}

	public void keyReleased(int keyCode) {
		int action;
		switch (keyCode) {
		case -6:
		case 22:
		case -22:
			action = 30;
			break;
		case -7:
		case 21:
		case -21:
			action = 29;
			break;
		case '7':
			action = 23;
			break;
		case '9':
			action = 22;
			break;
		case '1':
			action = 25;
			break;
		case '3':
			action = 24;
			break;
		case '0':
			action = 26;
			break;
		case '*':
			action = 27;
			break;
		case '#':
			action = 28;
			break;
		default:
			action = getGameAction(keyCode);
		}
		synchronized (keyLock) {
			// Only the released bit is set here; pollKeys removes the pressed bit after reporting
			// it once.
			keysReleased |= 1 << action;
		}
	}

	/**
	 * Returns the mask as it stood, then drops the keys released since the last poll. A key still
	 * held stays in the mask and is reported again next frame.
	 */
	public int pollKeys() {
		synchronized (keyLock) {
			int pressed = keysPressed;
			keysPressed &= ~keysReleased;
			keysReleased = 0;
			return pressed;
		}
	}

	/**
	 * Forgets all keys, including ones still held, so a held key reports again only after it is
	 * released and pressed anew.
	 */
	public void clearKeys() {
		synchronized (keyLock) {
			keysPressed = 0;
			keysReleased = 0;
		}
	}

	/**
	 * The bar frame is 101 px wide and the fill is percent * 100 / total px; with total 100 the
	 * fill width equals percent, for example 40 px at step 40.
	 */
	private void drawLoadingBar(int percent, int total, Graphics g) {
		g.setColor(255, 255, 255);
		g.drawString("\u6b63\u5728\u8bfb\u53d6......", 64, 62, Graphics.TOP | Graphics.HCENTER);
		g.drawString("" + percent + "%", 64, 94, Graphics.TOP | Graphics.HCENTER);
		g.setColor(255, 204, 102);
		for (int i = 0; i < 2; i++)
			g.drawRect(13 - i, 83 - i, 101 + i * 2, 7 + i * 2);
		g.setColor(255, 0, 51);
		g.fillRect(14, 84, percent * 100 / total, 6);
	}

	/**
	 * Drops every image, sprite, board and the scene order, so the System.gc at step 1 of each
	 * loader can reclaim them before new ones are created. showMessage is also cleared so no popup
	 * carries into the next screen.
	 */
	private void releaseAssets() {
		talkBubble = null;
		resultBubble = null;
		player = null;
		npc1 = null;
		npc2 = null;
		fingerCursor = null;
		menuIcon = null;
		miniIcon = null;
		phone = null;
		headIcons = null;
		npc3 = null;
		tileMap = null;
		board1 = null;
		board2 = null;
		board3 = null;
		board4 = null;
		board5 = null;
		board6 = null;
		background = null;
		overlayImage = null;
		dajiImage = null;
		danceImage = null;
		npcImage = null;
		sceneOrder = null;
		showMessage = false;
	}

	/**
	 * Called from the scene-72 loader's step 21 when firstRun is set, after that scene's sprites
	 * exist.
	 */
	private void resetGame() {
		// A new game starts with 200 money, full strength, day 1 at 08:00 and 24 empty inventory
		// slots, the four pages of six that 物品 and the gift list show.
		for (int i = 0; i < favor.length; i++)
			favor[i] = 0;
		money = 200;
		strength = 100;
		dayCount = 1;
		hour = 8;
		minute = 0;
		tenMinutes = 0;
		timeStep = 1;
		inventory = new int[24];
		actionActive = false;
		actionState = 0;
		for (int i = 0; i < unlocked.length; i++)
			unlocked[i] = false;
		saveFlag = false;
		eventPending = false;
		for (int i = 0; i < helpSent.length; i++)
			helpSent[i] = false;
		for (int i = 0; i < milestoneDone.length; i++)
			for (int j = 0; j < milestoneDone[i].length; j++)
				milestoneDone[i][j] = false;
		// resetStats replaces statCounts, so the daily action counts start empty.
		resetStats();
	}

	/**
	 * Step loader for screens 30 and 50; unlisted steps are no-ops that only advance the bar. Step
	 * 5 clears actionState so no activity survives into the menu, and step 10 empties the event
	 * log.
	 */
	private void loadMenuAssets(int step) {
		switch (step) {
		case 0:
			releaseAssets();
			break;
		case 1:
			System.gc();
			break;
		case 2:
			try {
				background = Image.createImage("/res/menubg.png");
			} catch (IOException ex) {
			}
			break;
		case 3:
			try {
				menuIcon = new Sprite(Image.createImage("/res/menuicon.png"), 12, 10);
			} catch (IOException ex) {
			}
			break;
		case 5:
			actionState = 0;
			break;
		case 10:
			eventLog.removeAllElements();
			break;
		case 99:
			System.gc();
			break;
		case 100:
			// -1 becomes 0 after tick's increment, so the menu opens on its first entry.
			cursor = -1;
			screen = targetScreen;
			returnScreen = screen;
			break;
		default:
			break;
		}
	}

	/**
	 * Loader for the exit map, screen 70. player becomes the 40 by 14 marker sprite that
	 * drawExitMap places on the map.
	 */
	private void loadMapAssets(int step) {
		switch (step) {
		case 0:
			releaseAssets();
			break;
		case 1:
			System.gc();
			break;
		case 2:
			try {
				background = Image.createImage("/res/map.png");
				overlayImage = Image.createImage("/res/outline.png");
			} catch (IOException ex) {
			}
			break;
		case 3:
			try {
				player = new Sprite(Image.createImage("/res/word.png"), 40, 14);
			} catch (IOException ex) {
			}
			break;
		case 4:
			loadPhoneImages();
			break;
		case 5:
			loadTalkImages();
			break;
		case 99:
			System.gc();
			break;
		case 100:
			// Coming from a scene rather than the main menu, the scene just left becomes both
			// lastLocation, the starting point for getSceneDistance, and the preselected
			// destination in textPos.
			if (returnScreen != 50)
				lastLocation = textPos = returnScreen;
			screen = targetScreen;
			returnScreen = screen;
			break;
		default:
			break;
		}
	}

	/**
	 * Loader for scene 72. The step order matters: the player sprite at step 3 needs the image
	 * from step 2, the tile map at step 5 consumes background from step 4 and then drops it, and
	 * the boards at steps 7 and 8 take their tiles from overlayImage, loaded at step 6 and dropped
	 * at step 12.
	 */
	private void loadChaogeScene(int step) {
		switch (step) {
		case 0:
			releaseAssets();
			break;
		case 1:
			System.gc();
			break;
		case 2:
			try {
				dajiImage = Image.createImage("/res/daji.png");
				danceImage = Image.createImage("/res/dajidance.png");
			} catch (IOException ex) {
			}
			break;
		case 3:
			// Every character sprite in this class uses this 15 by 38 frame size and the same
			// setBounds box.
			player = new Sprite(dajiImage, 15, 38);
			player.setBounds(0, 30, 15, 8);
			player.setX(102);
			player.setY(112);
			// lastDir and dirIndex both start at 2, left, matching the sequence set here, so
			// pressing left first continues that sequence instead of restarting it.
			lastDir = 2;
			dirIndex = 2;
			player.setFrameSequence(walkFrames[dirIndex]);
			player.setFrame(0);
			break;
		case 4:
			try {
				background = Image.createImage("/res/chaoge_01.png");
			} catch (IOException ex) {
			}
			break;
		case 5:
			// loadMapData fills mapData with 8 by 16 values, which loadTileMap then copies into
			// the tile map.
			loadMapData("chaoge", 8, 16);
			loadTileMap();
			break;
		case 6:
			try {
				overlayImage = Image.createImage("/res/chaoge_02.png");
			} catch (IOException ex) {
			}
			break;
		case 7:
			board1 = new Board(1, 5, overlayImage, 16, 8);
			loadMapData("chaoge_pingfeng_1", 1, 5);
			// mapData is indexed [row][col], while setTile takes the column first.
			for (int row = 0; row < board1.rows; row++)
				for (int col = 0; col < board1.cols; col++)
					board1.setTile(col, row, mapData[row][col]);
			board1.setPosition(112, 8);
			break;
		case 8:
			board2 = new Board(5, 10, overlayImage, 16, 8);
			loadMapData("chaoge_pingfeng_2", 5, 10);
			for (int row = 0; row < board2.rows; row++)
				for (int col = 0; col < board2.cols; col++)
					board2.setTile(col, row, mapData[row][col]);
			board2.setPosition(16, 0);
			break;
		case 12:
			overlayImage = null;
			break;
		case 13:
			loadNpcs();
			break;
		case 14:
			loadTalkImages();
			break;
		case 15:
			loadPhoneImages();
			break;
		case 20:
			createNpc3(targetScreen);
			break;
		case 21:
			// A new game resets money, clock, favor and inventory only at this step, after the
			// scene's sprites already exist.
			if (firstRun)
				resetGame();
			break;
		case 97:
			sceneOrder = new int[4];
			// Scene 72 draws four layers. The array length fixed here is what arrangeScene72's
			// orders must match, because setSceneOrder copies into this array.
			setSceneOrder(new int[] { 1, 2, 11, 0 });
			break;
		case 99:
			System.gc();
			break;
		case 100:
			cursor = -1;
			// A new game opens help page 215 on the pause screen before play; returnScreen holds
			// the scene, so leaving help starts it.
			if (firstRun) {
				returnScreen = targetScreen;
				subCursor = 0;
				subScreen = 215;
				screen = 210;
			} else {
				screen = targetScreen;
				returnScreen = screen;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loader for scene 73: the same sequence as scene 72 without boards, with a random NPC pair
	 * from loadNpcs.
	 */
	private void loadBiyougongScene(int step) {
		switch (step) {
		case 0:
			releaseAssets();
			break;
		case 1:
			System.gc();
			break;
		case 2:
			try {
				dajiImage = Image.createImage("/res/daji.png");
				danceImage = Image.createImage("/res/dajidance.png");
			} catch (IOException ex) {
			}
			break;
		case 3:
			player = new Sprite(dajiImage, 15, 38);
			player.setBounds(0, 30, 15, 8);
			player.setX(28);
			player.setY(108);
			lastDir = 3;
			dirIndex = 3;
			player.setFrameSequence(walkFrames[dirIndex]);
			player.setFrame(0);
			break;
		case 4:
			try {
				background = Image.createImage("/res/biyougong_01.png");
			} catch (IOException ex) {
			}
			break;
		case 5:
			loadMapData("biyougong", 8, 16);
			loadTileMap();
			break;
		case 13:
			loadNpcs();
			break;
		case 14:
			loadTalkImages();
			break;
		case 15:
			loadPhoneImages();
			break;
		case 20:
			createNpc3(targetScreen);
			break;
		case 97:
			// layoutKind records which of npc1 and npc2 exist: 1 neither, 2 only npc1, 3 only
			// npc2, 4 both. arrangeScene73 and arrangeScene74 switch on it, and the sceneOrder
			// length set here must equal the length of the orders they pass.
			if ((npc1 == null) && (npc2 == null)) {
				layoutKind = 1;
				sceneOrder = new int[1];
				setSceneOrder(new int[] { 0 });
			} else if ((npc1 != null) && (npc2 == null)) {
				layoutKind = 2;
				sceneOrder = new int[2];
				setSceneOrder(new int[] { 11, 0 });
			} else if ((npc1 == null) && (npc2 != null)) {
				layoutKind = 3;
				sceneOrder = new int[2];
				setSceneOrder(new int[] { 12, 0 });
			} else if ((npc1 != null) && (npc2 != null)) {
				layoutKind = 4;
				sceneOrder = new int[3];
				setSceneOrder(new int[] { 11, 12, 0 });
			}
			break;
		case 99:
			System.gc();
			break;
		case 100:
			cursor = -1;
			// When actionState is 64, the scene opens on screen 180 with the scene as returnScreen
			// instead of on free play.
			if (actionState == 64) {
				returnScreen = targetScreen;
				screen = 180;
			} else {
				screen = targetScreen;
				returnScreen = screen;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loader for scene 74. Its NPC steps run at 15 to 17, and createNpc3 at step 20 adds npc3, the
	 * sprite whose contact arms the shop in movePlayerScene74.
	 */
	private void loadChengtangguanScene(int step) {
		switch (step) {
		case 0:
			releaseAssets();
			break;
		case 1:
			System.gc();
			break;
		case 2:
			try {
				dajiImage = Image.createImage("/res/daji.png");
				danceImage = Image.createImage("/res/dajidance.png");
			} catch (IOException ex) {
			}
			break;
		case 3:
			player = new Sprite(dajiImage, 15, 38);
			player.setBounds(0, 30, 15, 8);
			player.setX(108);
			player.setY(110);
			lastDir = 2;
			dirIndex = 2;
			player.setFrameSequence(walkFrames[dirIndex]);
			player.setFrame(0);
			break;
		case 4:
			try {
				background = Image.createImage("/res/chengtangguan_01.png");
			} catch (IOException ex) {
			}
			break;
		case 5:
			loadMapData("chengtangguan", 8, 16);
			loadTileMap();
			break;
		case 15:
			loadNpcs();
			break;
		case 16:
			loadTalkImages();
			break;
		case 17:
			loadPhoneImages();
			break;
		case 20:
			createNpc3(targetScreen);
			break;
		case 97:
			if ((npc1 == null) && (npc2 == null)) {
				layoutKind = 1;
				sceneOrder = new int[1];
				setSceneOrder(new int[] { 0 });
			} else if ((npc1 != null) && (npc2 == null)) {
				layoutKind = 2;
				sceneOrder = new int[2];
				setSceneOrder(new int[] { 11, 0 });
			} else if ((npc1 == null) && (npc2 != null)) {
				layoutKind = 3;
				sceneOrder = new int[2];
				setSceneOrder(new int[] { 12, 0 });
			} else if ((npc1 != null) && (npc2 != null)) {
				layoutKind = 4;
				sceneOrder = new int[3];
				setSceneOrder(new int[] { 11, 12, 0 });
			}
			break;
		case 99:
			System.gc();
			break;
		case 100:
			cursor = -1;
			screen = targetScreen;
			returnScreen = screen;
			break;
		default:
			break;
		}
	}

	/**
	 * Routes a loader step to the loader of the target screen; screens 30 and 50 share the menu
	 * loader.
	 */
	private void loadScene(int screenId, int step) {
		switch (screenId) {
		case 30:
			loadMenuAssets(step);
			break;
		case 50:
			loadMenuAssets(step);
			break;
		case 70:
			loadMapAssets(step);
			break;
		case 72:
			loadChaogeScene(step);
			break;
		case 73:
			loadBiyougongScene(step);
			break;
		case 74:
			loadChengtangguanScene(step);
			break;
		default:
			break;
		}
	}

	/**
	 * Scene 72 always has npc1 with ID 1 and no npc2. Scenes 73 and 74 draw two IDs from 0 to 3
	 * and redraw the second until they differ; ID 0 creates no sprite, so these scenes get one or
	 * two NPCs. A raw draw of -7, for example, gives abs 7, and 7 % 4 = 3.
	 */
	private void loadNpcs() {
		npc1Id = 0;
		npc2Id = 0;
		try {
			npcImage = Image.createImage("/res/npc.png");
		} catch (IOException ex) {
		}
		switch (targetScreen) {
		case 72:
			npc1Id = 1;
			createNpc1(npc1Id);
			break;
		case 73:
			npc1Id = (short) (Math.abs(random.nextInt()) % 4);
			npc2Id = (short) (Math.abs(random.nextInt()) % 4);
			while (npc2Id == npc1Id)
				npc2Id = (short) (Math.abs(random.nextInt()) % 4);
			createNpc1(npc1Id);
			createNpc2(npc2Id);
			break;
		case 74:
			npc1Id = (short) (Math.abs(random.nextInt()) % 4);
			npc2Id = (short) (Math.abs(random.nextInt()) % 4);
			while (npc2Id == npc1Id)
				npc2Id = (short) (Math.abs(random.nextInt()) % 4);
			createNpc1(npc1Id);
			createNpc2(npc2Id);
			break;
		default:
			break;
		}
	}

	/**
	 * The sprite frame is ID - 1, and talkTarget later uses the same ID to index favor, unlocked
	 * and the head icons, so IDs 1 to 4 go with slots 0 to 3.
	 */
	private void createNpc1(short id) {
		if (id != 0) {
			npc1 = new Sprite(npcImage, 15, 38);
			npc1.setBounds(0, 30, 15, 8);
			talk1Active = false;
			npc1.setX(getNpc1X(targetScreen));
			npc1.setY(getNpc1Y(targetScreen));
			npc1.setFrame(id - 1);
		}
	}

	private void createNpc2(short id) {
		if (id != 0) {
			npc2 = new Sprite(npcImage, 15, 38);
			npc2.setBounds(0, 30, 15, 8);
			talk2Active = false;
			npc2.setX(getNpc2X(targetScreen));
			npc2.setY(getNpc2Y(targetScreen));
			npc2.setFrame(id - 1);
		}
	}

	private void loadTalkImages() {
		try {
			talkBubble = new Sprite(Image.createImage("/res/talkabout.png"), 16, 15);
			resultBubble = new Sprite(Image.createImage("/res/talkresult.png"), 26, 15);
			fingerCursor = new Sprite(Image.createImage("/res/finger.png"), 16, 11);
		} catch (IOException ex) {
		}
	}

	private void loadPhoneImages() {
		try {
			phone = new Sprite(Image.createImage("/res/mobilephone.png"), 21, 24);
			headIcons = new Sprite(Image.createImage("/res/minihead.png"), 15, 15);
			menuIcon = new Sprite(Image.createImage("/res/menuicon.png"), 12, 10);
			miniIcon = new Sprite(Image.createImage("/res/miniicon.png"), 8, 10);
		} catch (IOException ex) {
		}
		// Placed in the bottom-right corner: x = 128 - width and y = 128 - height.
		phone.setFrame(0);
		phone.setPosition(128 - phone.width, 128 - phone.height);
	}

	/**
	 * Only scene 74 gets npc3, at (40, 48) with frame 4 of the NPC sheet; the gc runs for every
	 * scene.
	 */
	private void createNpc3(int screenId) {
		switch (screenId) {
		case 74:
			try {
				npc3 = new Sprite(Image.createImage("/res/npc.png"), 15, 38);
			} catch (IOException ex) {
			}
			npc3.setBounds(0, 30, 15, 8);
			npc3.setFrame(4);
			npc3.setX(40);
			npc3.setY(48);
			break;
		default:
			break;
		}
		System.gc();
	}

	/**
	 * Returns which side of the line through (x1, y1) and (x2, y2) the point lies on, from the
	 * sign of a cross product: 30 on the line, 20 when negative, 10 when positive. With x1 < x2
	 * and y growing downward, a positive value means above the line.
	 */
	private int sideOfLine(int px, int py, int x1, int y1, int x2, int y2) {
		int cross = px * (y2 - y1) - py * (x2 - x1) - x1 * y2 + y1 * x2;
		if (cross == 0)
			return 30;
		if (cross < 0)
			return 20;
		if (cross > 0)
			return 10;
		return 0;
	}

	/**
	 * Tests whether the point lies in the box spanned by the two corners and on one side of its
	 * diagonal. With includeEdge true, points on or above the diagonal count; with false, points
	 * on or below it. For corners (104, 37) and (122, 46), point (113, 40) gives cross product 27
	 * and side 10, so it counts only with true; (113, 44) gives -45 and side 20, so it counts only
	 * with false.
	 */
	private boolean hitsTriangle(int px, int py, int x1, int y1, int x2, int y2, boolean includeEdge) {
		if ((px >= x1) && (px <= x2) && (((py >= y1) && (py <= y2)) || ((py <= y1) && (py >= y2)))) {
			if (includeEdge) {
				if (sideOfLine(px, py, x1, y1, x2, y2) != 20) {
					return true;
				}
			} else if (sideOfLine(px, py, x1, y1, x2, y2) != 10) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the 8 by 16 tile map with background as its tile sheet, then drops background so only
	 * the tile map keeps that image.
	 */
	private void loadTileMap() {
		tileMap = new TileMap(8, 16, background, 16, 8);
		for (int row = 0; row < tileMap.rows; row++)
			for (int col = 0; col < tileMap.cols; col++)
				tileMap.setTile(col, row, mapData[row][col]);
		background = null;
	}

	/**
	 * Reads width * height bytes row by row into mapData[i / width][i % width], leaving the other
	 * cells as they were. Each byte becomes its value plus 1, with a negative signed byte turned
	 * unsigned first: 0x05 gives 6, and 0xFE, read as -2, gives 255.
	 */
	private void loadMapData(String name, int width, int height) {
		InputStream stream = getClass().getResourceAsStream("/res/" + name + ".txt");
		byte[] bytes = null;
		try {
			bytes = new byte[width * height];
			stream.read(bytes);
			stream.close();
		} catch (IOException ex) {
		}
		for (int i = 0; i < bytes.length; i++) {
			mapData[i / width][i % width] = (short) (bytes[i] + 1);
			if (mapData[i / width][i % width] < 0) {
				mapData[i / width][i % width] = (short) (128 + (128 + mapData[i / width][i % width]));
			}
		}
	}

	/**
	 * The per-frame order in a scene is the ending check, the clock, NPC contact, and then the
	 * draw order for the new position; movement has already happened in handleInput.
	 */
	private void updateGameplay() {
		checkEnding();
		advanceTime();
		checkNpcContact();
		applyScene(screen);
		needRepaint = true;
	}

	/**
	 * Screen 180 keeps the clock running at timeStep, which the activities change (0 in the top
	 * menu, 10 during the dance), and drives the rest and dance timers.
	 */
	private void updateIdle() {
		advanceTime();
		checkNpcContact();
		updateRest();
		updateProgress();
		needRepaint = true;
	}

	/**
	 * Screen 190 waits one second, then charges 15 game minutes and works out the favor change for
	 * the entry in cursor. Screen 200 shows the result for another second before acting on it.
	 */
	private void updateEvent() {
		switch (screen) {
		case 190:
			if (now - lastTick > 1000L) {
				lastTick = System.currentTimeMillis();
				addMinutes(15);
				// A positive change counts only for the first two uses of an entry per character
				// per day. incrementStat has already run, so the third use reads 3 and is scored
				// as no change, talkResult 2; a negative change gives talkResult 3.
				int result = getFavorDelta(talkTarget, cursor);
				if (result > 0) {
					if (getStatValue(talkTarget, cursor) < 3) {
						talkResult = 1;
					} else {
						result = 0;
						talkResult = 2;
					}
				} else if (result < 0) {
					talkResult = 3;
				} else if (result == 0) {
					talkResult = 2;
				}
				// addFavor clamps the result, checkFavorEvent may then lift it to maxFavor for a
				// matching gift, and favorLevel is refreshed so the menu tiers follow.
				addFavor(talkTarget, result);
				checkFavorEvent(talkTarget, cursor);
				favorLevel = getFavor(talkTarget);
				screen = 200;
			}
			break;
		case 200:
			if (now - lastTick > 1000L) {
				switch (cursor) {
				// After entry 13's result, triggerAction starts the dance itself, since
				// actionState still holds 13.
				case 13:
					triggerAction();
					break;
				case 16:
					// The gift leaves the inventory only after its result has been shown;
					// actionState stays 16, so the gift list opens again.
					inventory[textPos] = 0;
					screen = 180;
					break;
				// A successful entry 64 switches to the long rest: actionState 64 makes
				// triggerAction add 480 minutes, and updateRest runs the same eight-second wait as
				// resting.
				case 64:
					switch (talkResult) {
					case 1:
						actionState = 64;
						triggerAction();
						screen = 180;
						break;
					default:
						screen = 180;
						break;
					}
					break;
				default:
					switch (talkResult) {
					case 1:
						screen = 180;
						break;
					case 2:
					case 3:
						screen = 180;
						break;
					default:
						break;
					}
					break;
				}
			}
			break;
		default:
			break;
		}
		needRepaint = true;
	}

	/**
	 * The game ends when all four favor values reach maxFavor, or once dayCount passes 40.
	 */
	private void checkEnding() {
		if (((favor[0] == maxFavor) && (favor[1] == maxFavor) && (favor[2] == maxFavor) && (favor[3] == maxFavor))
				|| (dayCount > 40)) {
			// These are the starting positions for drawEnding: bars at 0 and cards at x 128 and
			// -100.
			textPos = 0;
			listSize = 128;
			listPages = -100;
			screen = 140;
		}
	}

	/**
	 * Each frame with a direction held takes three steps of 2 px, 6 px straight, and applies the
	 * scene's slope and wall rules after every step.
	 */
	private void movePlayer(int screenId) {
		int steps = 3;
		switch (screenId) {
		case 72:
			for (int i = steps; i > 0; i--) {
				movePlayerScene72(dirIndex);
			}
			break;
		case 73:
			for (int i = steps; i > 0; i--) {
				movePlayerScene73(dirIndex);
			}
			break;
		case 74:
			for (int i = steps; i > 0; i--) {
				movePlayerScene74(dirIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Per-step movement for scene 72. hitsTriangle zones turn a straight step into a diagonal one
	 * (stepPlayer 4 to 7), and some also arm an action: actionState 1 for the exit area, and 3 for
	 * the area whose action restores strength. A plain step clears the action. The position is
	 * then clamped to walls, and overlapping an NPC pushes the player back to that NPC's edge
	 * using its hit size.
	 */
	private void movePlayerScene72(int dir) {
		int px = player.getX();
		int py = player.getY();
		int nx;
		int ny;
		switch (dir) {
		case 0:
			if (hitsTriangle(px, py, 104, 37, 122, 46, true)) {
				stepPlayer(4);
			} else if (hitsTriangle(px, py, 48, 78, 60, 72, true)) {
				stepPlayer(5);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			nx = player.getX();
			ny = player.getY();
			// Moving up, y stops at 16, and two ledges stop the walk at y 78 and y 72 within their
			// x ranges, nudging the player one pixel right near their ends.
			if (ny < 16) {
				player.setY(16);
				break;
			}
			if ((ny < 78) && (ny > 70) && (nx <= 48)) {
				player.setY(78);
				if (nx > 40) {
					player.move(1, 0);
				}
				break;
			}
			if ((ny < 72) && (nx >= 60) && (nx < 102)) {
				player.setY(72);
				if (nx > 82) {
					player.move(1, 0);
				}
				break;
			}
			if ((npc1 != null) && player.overlaps(npc1)) {
				player.setY(npc1.getY() + npc1.hitHeight);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setY(npc2.getY() + npc2.hitHeight);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setY(npc3.getY() + npc3.hitHeight);
			}
			break;
		case 1:
			if (hitsTriangle(px, py, 80, 124, 122, 103, false)) {
				stepPlayer(6);
				actionActive = true;
				actionState = 1;
			} else if (hitsTriangle(px, py, 6, 104, 46, 124, false)) {
				stepPlayer(7);
				actionActive = true;
				actionState = 3;
			} else if (hitsTriangle(px, py, 6, 16, 102, 64, false)) {
				stepPlayer(7);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			if (player.getY() > 124) {
				player.setY(124);
			} else if ((npc1 != null) && player.overlaps(npc1)) {
				player.setY(npc1.getY() - npc1.hitHeight);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setY(npc2.getY() - npc2.hitHeight);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setY(npc3.getY() - npc3.hitHeight);
			}
			break;
		case 2:
			if (hitsTriangle(px, py, 6, 16, 102, 64, false)) {
				stepPlayer(4);
			} else if (hitsTriangle(px, py, 6, 104, 46, 124, false)) {
				stepPlayer(4);
				actionActive = true;
				actionState = 3;
			} else if (hitsTriangle(px, py, 48, 78, 60, 72, true)) {
				stepPlayer(6);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			nx = player.getX();
			ny = player.getY();
			if (nx < 6) {
				player.setX(6);
				break;
			}
			if ((nx < 24) && (ny < 64)) {
				player.setX(24);
				break;
			}
			if ((nx < 102) && (ny > 64) && (ny < 72)) {
				player.setX(102);
				player.move(0, 1);
				break;
			}
			if ((npc1 != null) && player.overlaps(npc1)) {
				player.setX(npc1.getX() + npc1.hitWidth);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setX(npc2.getX() + npc2.hitWidth);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setX(npc3.getX() + npc3.hitWidth);
			}
			break;
		case 3:
			if (hitsTriangle(px, py, 80, 124, 122, 103, false)) {
				stepPlayer(5);
				actionActive = true;
				actionState = 1;
			} else if (hitsTriangle(px, py, 104, 37, 122, 46, true)) {
				stepPlayer(7);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			nx = player.getX();
			ny = player.getY();
			if (nx > 122) {
				player.setX(122);
				break;
			}
			if ((nx > 104) && (ny <= 37)) {
				player.setX(104);
				player.move(0, 1);
				break;
			}
			if ((npc1 != null) && player.overlaps(npc1)) {
				player.setX(npc1.getX() - npc1.hitWidth);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setX(npc2.getX() - npc2.hitWidth);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setX(npc3.getX() - npc3.hitWidth);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same scheme as scene 72 with this scene's zones: the lower-left slope arms the exit, and up
	 * stops at y 54, where the player is also set to x 72.
	 */
	private void movePlayerScene73(int dir) {
		int px = player.getX();
		int py = player.getY();
		int nx;
		int ny;
		switch (dir) {
		case 0:
			if (hitsTriangle(px, py, 72, 54, 122, 79, true)) {
				stepPlayer(4);
			} else if (hitsTriangle(px, py, 40, 72, 72, 54, true)) {
				stepPlayer(5);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			nx = player.getX();
			ny = player.getY();
			if (ny < 54) {
				player.setY(54);
				player.setX(72);
				break;
			}
			if ((ny < 102) && (nx < 24)) {
				player.setY(102);
				player.move(1, 0);
				break;
			}
			if ((ny < 80) && (nx < 40)) {
				player.setY(80);
				player.move(1, 0);
				break;
			}
			if ((npc1 != null) && player.overlaps(npc1)) {
				player.setY(npc1.getY() + npc1.hitHeight);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setY(npc2.getY() + npc2.hitHeight);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setY(npc3.getY() + npc3.hitHeight);
			}
			break;
		case 1:
			if (hitsTriangle(px, py, 6, 105, 44, 124, false)) {
				stepPlayer(7);
				actionActive = true;
				actionState = 1;
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			if (player.getY() > 124) {
				player.setY(124);
			} else if ((npc1 != null) && player.overlaps(npc1)) {
				player.setY(npc1.getY() - npc1.hitHeight);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setY(npc2.getY() - npc2.hitHeight);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setY(npc3.getY() - npc3.hitHeight);
			}
			break;
		case 2:
			if (hitsTriangle(px, py, 6, 105, 44, 124, false)) {
				stepPlayer(4);
				actionActive = true;
				actionState = 1;
			} else if (hitsTriangle(px, py, 40, 72, 72, 54, true)) {
				stepPlayer(6);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			nx = player.getX();
			ny = player.getY();
			if (nx < 6) {
				player.setX(6);
				break;
			}
			if ((ny < 80) && (nx < 40)) {
				player.setX(40);
				player.move(0, 1);
				break;
			}
			if ((ny < 102) && (nx < 24)) {
				player.setX(24);
				player.move(0, 1);
				break;
			}
			if ((npc1 != null) && player.overlaps(npc1)) {
				player.setX(npc1.getX() + npc1.hitWidth);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setX(npc2.getX() + npc2.hitWidth);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setX(npc3.getX() + npc3.hitWidth);
			}
			break;
		case 3:
			if (hitsTriangle(px, py, 72, 54, 122, 79, true)) {
				stepPlayer(7);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			nx = player.getX();
			if (nx > 122) {
				player.setX(122);
			} else if ((npc1 != null) && player.overlaps(npc1)) {
				player.setX(npc1.getX() - npc1.hitWidth);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setX(npc2.getX() - npc2.hitWidth);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setX(npc3.getX() - npc3.hitWidth);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same scheme for scene 74. Touching npc3 from any side arms actionState 8, the shop, and left
	 * moves never use a slope zone.
	 */
	private void movePlayerScene74(int dir) {
		int px = player.getX();
		int py = player.getY();
		int nx;
		int ny;
		switch (dir) {
		case 0:
			if (hitsTriangle(px, py, 42, 48, 110, 82, true)) {
				stepPlayer(4);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			nx = player.getX();
			ny = player.getY();
			if (ny < 48) {
				player.setY(48);
				break;
			}
			if ((nx > 110) && (ny < 100)) {
				player.setY(100);
				player.move(-1, 0);
				break;
			}
			if ((npc1 != null) && player.overlaps(npc1)) {
				player.setY(npc1.getY() + npc1.hitHeight);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setY(npc2.getY() + npc2.hitHeight);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setY(npc3.getY() + npc3.hitHeight);
				actionActive = true;
				actionState = 8;
			}
			break;
		case 1:
			if (hitsTriangle(px, py, 86, 124, 122, 106, false)) {
				stepPlayer(6);
				actionActive = true;
				actionState = 1;
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			if (player.getY() > 124) {
				player.setY(124);
			} else if ((npc1 != null) && player.overlaps(npc1)) {
				player.setY(npc1.getY() - npc1.hitHeight);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setY(npc2.getY() - npc2.hitHeight);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setY(npc3.getY() - npc3.hitHeight);
				actionActive = true;
				actionState = 8;
			}
			break;
		case 2:
			stepPlayer(dir);
			actionActive = false;
			actionState = 0;
			nx = player.getX();
			if (nx < 6) {
				player.setX(6);
			} else if ((npc1 != null) && player.overlaps(npc1)) {
				player.setX(npc1.getX() + npc1.hitWidth);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setX(npc2.getX() + npc2.hitWidth);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setX(npc3.getX() + npc3.hitWidth);
				actionActive = true;
				actionState = 8;
			}
			break;
		case 3:
			if (hitsTriangle(px, py, 86, 124, 122, 106, false)) {
				stepPlayer(5);
				actionActive = true;
				actionState = 1;
			} else if (hitsTriangle(px, py, 42, 48, 110, 82, true)) {
				stepPlayer(7);
			} else {
				stepPlayer(dir);
				actionActive = false;
				actionState = 0;
			}
			nx = player.getX();
			ny = player.getY();
			if (nx > 122) {
				player.setX(122);
				break;
			}
			if ((nx > 110) && (ny < 100)) {
				player.setX(110);
				player.move(0, 1);
				break;
			}
			if ((npc1 != null) && player.overlaps(npc1)) {
				player.setX(npc1.getX() - npc1.hitWidth);
			} else if ((npc2 != null) && player.overlaps(npc2)) {
				player.setX(npc2.getX() - npc2.hitWidth);
			} else if ((npc3 != null) && player.overlaps(npc3)) {
				player.setX(npc3.getX() - npc3.hitWidth);
				actionActive = true;
				actionState = 8;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Directions 0 to 3 move 2 px straight. Directions 4 to 7 move 2 px across and 1 px
	 * vertically: 4 up-left, 5 up-right, 6 down-left, 7 down-right.
	 */
	private void stepPlayer(int dir) {
		switch (dir) {
		case 0:
			player.move(0, -2);
			break;
		case 1:
			player.move(0, 2);
			break;
		case 2:
			player.move(-2, 0);
			break;
		case 3:
			player.move(2, 0);
			break;
		case 4:
			player.move(-2, -1);
			break;
		case 5:
			player.move(2, -1);
			break;
		case 6:
			player.move(-2, 1);
			break;
		case 7:
			player.move(2, 1);
			break;
		default:
			break;
		}
	}

	private void checkNpcContact() {
		checkNpc1Contact();
		checkNpc2Contact();
	}

	/**
	 * Coming within isNear(player, 8) of npc1 while no activity is armed makes it the talk target
	 * and arms the top menu, actionState 10, with the prompt anchored at the NPC. Leaving range
	 * clears that state only if this NPC set it, as tracked by talk1Active, so npc2's prompt is
	 * not cancelled.
	 */
	private void checkNpc1Contact() {
		if (npc1 != null) {
			if (npc1.isNear(player, 8)) {
				if (actionState == 0) {
					talkTarget = npc1Id;
					bubbleX = npc1.x;
					bubbleY = npc1.y;
					favorLevel = getFavor(talkTarget);
					headIcons.setFrame(talkTarget - 1);
					talk1Active = true;
					actionActive = true;
					actionState = 10;
				}
			} else if ((actionState == 10) && talk1Active) {
				talk1Active = false;
				actionActive = false;
				actionState = 0;
			}
		}
	}

	private void checkNpc2Contact() {
		if (npc2 != null) {
			if (npc2.isNear(player, 8)) {
				if (actionState == 0) {
					talkTarget = npc2Id;
					bubbleX = npc2.x;
					bubbleY = npc2.y;
					favorLevel = getFavor(talkTarget);
					headIcons.setFrame(talkTarget - 1);
					talk2Active = true;
					actionActive = true;
					actionState = 10;
				}
			} else if ((actionState == 10) && talk2Active) {
				talk2Active = false;
				actionActive = false;
				actionState = 0;
			}
		}
	}

	/**
	 * NPC positions per scene; an unlisted scene gives 0.
	 */
	private int getNpc1X(int screenId) {
		int x = 0;
		switch (screenId) {
		case 72:
			x = 62;
			break;
		case 73:
			x = 24;
			break;
		case 74:
			x = 12;
			break;
		default:
			break;
		}
		return x;
	}

	private int getNpc1Y(int screenId) {
		int y = 0;
		switch (screenId) {
		case 72:
			y = 72;
			break;
		case 73:
			y = 80;
			break;
		case 74:
			y = 80;
			break;
		default:
			break;
		}
		return y;
	}

	private int getNpc2X(int screenId) {
		int x = 0;
		switch (screenId) {
		case 72:
			x = 18;
			break;
		case 73:
			x = 110;
			break;
		case 74:
			x = 108;
			break;
		default:
			break;
		}
		return x;
	}

	private int getNpc2Y(int screenId) {
		int y = 0;
		switch (screenId) {
		case 72:
			y = 18;
			break;
		case 73:
			y = 110;
			break;
		case 74:
			y = 88;
			break;
		default:
			break;
		}
		return y;
	}

	private void drawMainMenu(Graphics g) {
		drawBox(g, "\u83dc\u5355", 110, 110, 6);
		g.setColor(255, 153, 0);
		for (int i = 0; i < 6; i++)
			g.drawString(">", 19, 27 + i * 14, Graphics.TOP | Graphics.LEFT);
		// The highlight steps 14 px per entry from y 26, one pixel above the labels drawn from y
		// 27.
		g.drawRect(18, 26 + cursor * 14, 91, 13);
		g.setColor(0, 0, 0);
		g.drawString("\u65b0\u6e38\u620f", 31, 27, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u7ee7\u7eed\u6e38\u620f", 31, 41, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u8bbe\u7f6e", 31, 55, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u5e2e\u52a9", 31, 69, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u5173\u4e8e", 31, 83, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u9000\u51fa", 31, 97, Graphics.TOP | Graphics.LEFT);
		// The popup is drawn once and its flag cleared here, in paint.
		if (showMessage) {
			drawPopup(g, 100, 40, "\u6ca1\u6709\u8bb0\u5f55\uff01");
			showMessage = false;
		}
	}

	private void drawSettings(Graphics g) {
		drawBox(g, "\u8bbe\u7f6e", 120, 60, 34);
		g.setColor(0, 0, 0);
		String speedName = null;
		switch (speedIndex) {
		case 0:
			speedName = "\u6700\u6162";
			break;
		case 1:
			speedName = "\u6162";
			break;
		case 2:
			speedName = "\u666e\u901a";
			break;
		case 3:
			speedName = "\u5feb";
			break;
		case 4:
			speedName = "\u6700\u5feb";
			break;
		default:
			break;
		}
		g.drawString("\u65f6\u95f4\u901f\u5ea6\uff1a" + speedName, 64, 64, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u786e\u5b9a", 0, 116, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
		menuIcon.setFrame(3);
		menuIcon.setPosition(9, 64 + ((12 - menuIcon.height) / 2));
		menuIcon.draw(g);
		menuIcon.setFrame(4);
		menuIcon.setPosition(119 - menuIcon.width, 64 + ((12 - menuIcon.height) / 2));
		menuIcon.draw(g);
	}

	/**
	 * Runs the ending animation from paint, one step per repaint. Bars from the top and bottom
	 * grow 3 px at a time over the last scene until textPos reaches 64, which takes 22 repaints
	 * from 0. Then listSize slides cards 1 and 3 left from x 128, and listPages slides cards 2 and
	 * 4 right from x -100. When listPages passes 128, after 77 more repaints, the main menu loads.
	 */
	private void drawEnding(Graphics g) {
		if (textPos < 64) {
			textPos += 3;
			drawScene(g, returnScreen);
		} else {
			listSize -= 3;
			listPages += 3;
		}
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, textPos);
		g.fillRect(0, 128 - textPos, 128, textPos);
		drawCharCard(g, listSize, 2, (short) 1);
		drawCharCard(g, listPages, 27, (short) 2);
		drawCharCard(g, listSize, 52, (short) 3);
		drawCharCard(g, listPages, 77, (short) 4);
		if (listPages > 128)
			openScreen(70, 50);
	}

	/**
	 * Draws back to front: the tile map, npc3, then the layers in sceneOrder (0 player, 1 to 6
	 * boards, 11 npc1, 12 npc2), then the HUD and the overlay for the current screen and action.
	 */
	private void drawScene(Graphics g, int screenId) {
		fillScreen(0, 0, 0, g);
		tileMap.draw(g);
		drawNpc3(g);
		for (int i = 0; i < sceneOrder.length; i++) {
			switch (sceneOrder[i]) {
			case 0:
				player.draw(g);
				break;
			case 1:
				board1.draw(g);
				break;
			case 2:
				board2.draw(g);
				break;
			case 3:
				board3.draw(g);
				break;
			case 4:
				board4.draw(g);
				break;
			case 5:
				board5.draw(g);
				break;
			case 6:
				board6.draw(g);
				break;
			case 11:
				npc1.draw(g);
				break;
			case 12:
				npc2.draw(g);
				break;
			default:
				break;
			}
		}
		drawHud(g);
		drawOverlay(g);
	}

	private void drawNpc3(Graphics g) {
		if (npc3 != null)
			npc3.draw(g);
	}

	/**
	 * While an event is pending, the phone alternates frames 1 and 2 on each repaint. Once more
	 * than frameInterval frames have passed since addEventRecord stamped recordFrame, it opens the
	 * event; the remainder by 100 follows frameCount's 1 to 100 cycle. An event recorded at frame
	 * 10 with interval 3 opens at frame 14.
	 */
	private void drawPhone(Graphics g) {
		if (!eventPending) {
			phone.setFrame(0);
		} else {
			if (phone.frame != 1)
				phone.setFrame(1);
			else
				phone.setFrame(2);
			if (Math.abs(frameCount - recordFrame) % 100 > frameInterval) {
				eventPending = false;
				goToEvent();
			}
		}
		phone.draw(g);
	}

	/**
	 * The top row shows the strength bar scaled to 40 px (strength 75 gives 30 px), money after
	 * its icon and the clock at x 101; the player's coordinates are printed at the bottom left.
	 */
	private void drawHud(Graphics g) {
		miniIcon.setFrame(0);
		miniIcon.setPosition(40, 0);
		miniIcon.draw(g);
		g.setColor(0, 204, 255);
		g.drawRect(48, 2, 43, 6);
		g.drawRect(49, 3, 41, 4);
		g.setColor(255, 51, 0);
		g.fillRect(50, 4, strength * 40 / 100, 3);
		g.setColor(255, 255, 255);
		miniIcon.setFrame(1);
		miniIcon.setPosition(0, 0);
		miniIcon.draw(g);
		g.drawString("" + money, 8, 0, Graphics.TOP | Graphics.LEFT);
		drawClock(g, 101, 0);
		g.drawString("" + player.getX() + " " + player.getY(), 0, 116, Graphics.TOP | Graphics.LEFT);
		// The phone is hidden on screens 190 and 200, and on screen 180 it is shown only while
		// actionState is 3.
		switch (screen) {
		case 180:
			switch (actionState) {
			case 3:
				drawPhone(g);
				return;
			default:
				return;
			}
		case 190:
		case 200:
			break;
		default:
			drawPhone(g);
			break;
		}
	}

	/**
	 * The minutes are two separate digits, tenMinutes then minute, so hour 8, tenMinutes 3 and
	 * minute 0 print as 08:30; only the hour needs a leading zero.
	 */
	private void drawClock(Graphics g, int x, int y) {
		if (hour < 10) {
			g.drawString("0" + hour + ":" + tenMinutes + minute, x, y, Graphics.TOP | Graphics.LEFT);
		} else
			g.drawString("" + hour + ":" + tenMinutes + minute, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Outside the activity screens, the overlay shows the armed zone's title and blinking finger,
	 * or a shortage title for one repaint after a failed purchase or action, after which both
	 * flags are cleared.
	 */
	private void drawOverlay(Graphics g) {
		switch (screen) {
		case 180:
			drawTalkPortrait(g);
			drawDialogue(g);
			drawItemMenu(g);
			drawRest(g);
			break;
		case 190:
			drawTalking(g);
			break;
		case 200:
			drawTalkResult(g);
			break;
		default:
			if (actionActive) {
				if (!notEnoughMoney && !notEnoughStrength) {
					switch (actionState) {
					case 1:
						switch (screen) {
						case 72:
							drawTitleBar(g, "\u51fa\u53e3");
							drawFingerCursor(g, 110, 110);
							break;
						case 73:
							drawTitleBar(g, "\u51fa\u53e3");
							drawFingerCursor(g, 10, 110);
							break;
						case 74:
							drawTitleBar(g, "\u51fa\u53e3");
							drawFingerCursor(g, 110, 110);
							break;
						default:
							break;
						}
						break;
					case 3:
						drawTitleBar(g, "\u4f11\u606f 8\u5c0f\u65f6");
						drawFingerCursor(g, 15, 110);
						break;
					case 8:
						drawTitleBar(g, "\u5546\u4eba");
						break;
					case 10:
						drawTitleBar(g, "\u4ea4\u8c08 15\u5206\u949f/\u6b21");
						// The finger points at the talk target, using the bubbleX and bubbleY
						// stored by the contact check.
						drawFingerCursor(g, bubbleX + fingerCursor.width / 2, bubbleY - fingerCursor.height - 2);
						break;
					default:
						break;
					}
				} else if (notEnoughMoney) {
					drawTitleBar(g, "\u73b0\u91d1\u4e0d\u8db3\uff01");
					notEnoughMoney = false;
					notEnoughStrength = false;
				} else if (notEnoughStrength) {
					drawTitleBar(g, "\u4f53\u529b\u4e0d\u8db3\uff01");
					notEnoughMoney = false;
					notEnoughStrength = false;
				}
			}
			break;
		}
	}

	/**
	 * Types the literal one character per repaint through textPos, in lines of seven characters.
	 * Up to 7 characters the prefix is shown on one line; after that, the last complete line and
	 * the current partial line. At textPos 17 that is characters 7 to 13 and 14 to 16. Once
	 * textPos reaches the literal's length, the shop list is drawn instead.
	 */
	private void drawDialogue(Graphics g) {
		if (actionState == 8)
			if (textPos < "\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u53ef\u4ee5\u79f0\u7684\u4e0a\u662f\u96c6\u5929\u4e0b\u4e4b\u5927\u5168\uff0c\u4f46\u5f97\u770b\u60a8\u7684\u91d1\u94f6\u662f\u5426\u591f\u5206\u91cf\uff0c\u4e00\u5206\u4ef7\u94b1\u4e00\u5206\u8d27\u3002"
					.length()) {
				int top = 90;
				g.setColor(248, 218, 180);
				g.fillRoundRect(0, top, 128, 128 - top, 16, 16);
				g.setColor(0, 0, 0);
				g.drawString("\u5546\u4eba:", 6, top + 4, Graphics.TOP | Graphics.LEFT);
				if (textPos <= 7) {
					g.drawString("\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u53ef\u4ee5\u79f0\u7684\u4e0a\u662f\u96c6\u5929\u4e0b\u4e4b\u5927\u5168\uff0c\u4f46\u5f97\u770b\u60a8\u7684\u91d1\u94f6\u662f\u5426\u591f\u5206\u91cf\uff0c\u4e00\u5206\u4ef7\u94b1\u4e00\u5206\u8d27\u3002"
							.substring(0, textPos), 34, top + 4, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString("\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u53ef\u4ee5\u79f0\u7684\u4e0a\u662f\u96c6\u5929\u4e0b\u4e4b\u5927\u5168\uff0c\u4f46\u5f97\u770b\u60a8\u7684\u91d1\u94f6\u662f\u5426\u591f\u5206\u91cf\uff0c\u4e00\u5206\u4ef7\u94b1\u4e00\u5206\u8d27\u3002"
							.substring(7 * ((textPos - 1) / 7 - 1), 7 * ((textPos - 1) / 7)), 34, top + 4,
							Graphics.TOP | Graphics.LEFT);
					g.drawString("\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u53ef\u4ee5\u79f0\u7684\u4e0a\u662f\u96c6\u5929\u4e0b\u4e4b\u5927\u5168\uff0c\u4f46\u5f97\u770b\u60a8\u7684\u91d1\u94f6\u662f\u5426\u591f\u5206\u91cf\uff0c\u4e00\u5206\u4ef7\u94b1\u4e00\u5206\u8d27\u3002"
							.substring(7 * ((textPos - 1) / 7), textPos), 34, top + 6 + 12,
							Graphics.TOP | Graphics.LEFT);
				}
				textPos++;
			} else
				drawShop(g);
	}

	private void drawShop(Graphics g) {
		drawShopItems(g);
		g.setColor(255, 153, 0);
		// The highlight row is (cursor - 1) % 6, so item 8 is the second row of page 1.
		g.drawRect(7, 19 + (cursor - 1) % 6 * 13, 113, 13);
		if (showMessage) {
			if (!notEnoughMoney) {
				if (buySuccess)
					drawPopup(g, 120, 40, "\u4e70\u4e0b\u4e86" + getItemName(cursor));
				else
					drawPopup(g, 120, 40, "\u7269\u54c1\u680f\u5df2\u6ee1\uff01");
			} else {
				drawPopup(g, 120, 40, "\u73b0\u91d1\u4e0d\u8db3\uff01");
			}
			notEnoughMoney = false;
			showMessage = false;
		}
	}

	/**
	 * Centers a rounded panel of the given size with a white inset 8 px in; the text line is
	 * centered for a 12 px line height.
	 */
	private void drawPopup(Graphics g, int width, int height, String text) {
		g.setColor(248, 218, 180);
		g.fillRoundRect((128 - width) / 2 + 2, (128 - height) / 2 + 2, width - 4, height - 4, 16, 16);
		g.setColor(255, 255, 255);
		g.fillRect((128 - width) / 2 + 8, (128 - height) / 2 + 8, width - 16, height - 16);
		g.setColor(0, 0, 0);
		g.drawString(text, 64, (128 - height) / 2 + (height - 12) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Lists the six items of page subCursor, starting at item number 1 + 6 * subCursor, with
	 * prices taken from the zero-based ItemTable.prices.
	 */
	private void drawShopItems(Graphics g) {
		drawBox(g, "\u5546\u54c1", 128, 116, 0);
		miniIcon.setFrame(1);
		miniIcon.setPosition(3, 3);
		miniIcon.draw(g);
		g.drawString("" + money, 11, 3, Graphics.TOP | Graphics.LEFT);
		drawPageNumber(g, subCursor + 1);
		for (int i = 0; i < 6; i++) {
			g.drawString(getItemName(i + 1 + subCursor * 6), 8, 20 + i * 13, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + ItemTable.prices[i + subCursor * 6], 84, 20 + i * 13, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(255, 255, 255);
		g.drawString("\u786e\u5b9a", 0, 116, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
	}

	private void drawPageNumber(Graphics g, int page) {
		menuIcon.setFrame(3);
		menuIcon.setPosition(6, 112 - menuIcon.height);
		menuIcon.draw(g);
		menuIcon.setFrame(4);
		menuIcon.setPosition(122 - menuIcon.width, 112 - menuIcon.height);
		menuIcon.draw(g);
		g.setColor(0, 0, 0);
		g.drawString("\u7b2c" + page + "\u9875", 64, 100, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * In the gift list, the highlight row is textPos % 6 within page subCursor.
	 */
	private void drawItemMenu(Graphics g) {
		if (actionState == 16) {
			drawInventory(g);
			g.setColor(255, 153, 0);
			g.drawRect(7, 19 + textPos % 6 * 13, 113, 13);
			if (notEnoughStrength) {
				drawPopup(g, 120, 40, "\u4f53\u529b\u4e0d\u8db3\uff01");
				notEnoughStrength = false;
			}
			g.setColor(255, 255, 255);
			g.drawString("\u786e\u5b9a", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Both rest activities black out the scene and print one dot per textPos, which updateRest
	 * raises from 1 to 8, once a second.
	 */
	private void drawRest(Graphics g) {
		if (actionState == 64 || actionState == 3) {
			fillScreen(0, 0, 0, g);
			g.setColor(255, 255, 255);
			g.drawString("\u4f11\u606f\u4e2d", 64, 44, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < textPos; i++)
				g.drawString(". ", 46 + i * 6, 56, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Alternates frames 0 and 1 on each repaint, so the finger blinks.
	 */
	private void drawFingerCursor(Graphics g, int x, int y) {
		if (fingerCursor.frame != 0)
			fingerCursor.setFrame(0);
		else {
			fingerCursor.setFrame(1);
		}
		fingerCursor.setPosition(x, y);
		fingerCursor.draw(g);
	}

	private void drawTitleBar(Graphics g, String title) {
		g.setColor(248, 218, 180);
		g.fillRoundRect(14, 0, 100, 20, 16, 16);
		g.setColor(0, 0, 0);
		g.drawString(title, 64, 4, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * A 101 by 23 card with head icon, name and favor gauge; x may lie off screen, which
	 * drawEnding uses to slide the cards in.
	 */
	private void drawCharCard(Graphics g, int x, int y, short charId) {
		g.setColor(248, 218, 180);
		g.fillRect(x, y, 101, 23);
		g.setColor(255, 255, 255);
		g.drawRect(x, y, 100, 22);
		headIcons.setFrame(charId - 1);
		headIcons.setPosition(x, y + 5);
		headIcons.draw(g);
		g.setColor(0, 0, 0);
		g.drawString(getCharName(charId), x + 15, y + 1, 0);
		if (screen != 200)
			drawFavorGauge(g, x, y, charId);
		else {
			switch (talkResult) {
			case 2:
				drawFavorGauge(g, x, y, charId);
				break;
			default:
				// the gauge blinks while the favor change is shown
				if (frameCount % 2 == 0)
					drawFavorGauge(g, x, y, charId);
				break;
			}
		}
	}

	/**
	 * Fills favor * 80 / maxFavor px, so favor 150 of 200 gives 60 px.
	 */
	private void drawFavorGauge(Graphics g, int x, int y, short charId) {
		g.setColor(0, 204, 255);
		g.drawRect(x + 15, y + 14, 83, 6);
		g.drawRect(x + 16, y + 15, 81, 4);
		g.setColor(255, 51, 0);
		g.fillRect(x + 17, y + 16, getFavor(charId) * 80 / maxFavor, 3);
		g.setColor(0, 0, 0);
		g.drawString("" + getFavor(charId) + "/" + maxFavor, x + 50, y + 2, 0);
	}

	/**
	 * Draws the target's card and, for actionState 10, 12, 14, 15 or 17, that menu; during entry
	 * 13, actionState 13, none of this is drawn.
	 */
	private void drawTalkPortrait(Graphics g) {
		if (actionState >= 10 && actionState != 13) {
			drawPopup(g, 90, 90, "");
			drawCharCard(g, 0, 0, talkTarget);
			g.setColor(255, 255, 255);
			g.drawString("\u786e\u5b9a", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
		}
		switch (actionState) {
		case 10:
			drawPopup(g, 90, 100, "");
			g.setColor(255, 153, 0);
			for (int i = 0; i < 7; i++)
				g.drawString(">", 29, 21 + i * 13, Graphics.TOP | Graphics.LEFT);
			// Entries 12 to 17 sit in rows 0 to 5 and the exit, 11, in row 6 at the bottom. Once
			// favor is below a threshold the grey color stays set for all later labels, so with
			// favor 30 entries 12 and 13 are black and 14 onward grey, matching tier 13.
			g.drawRect(28, 20 + (cursor != 11 ? cursor - 12 : 6) * 13, 71, 13);
			g.setColor(0, 0, 0);
			g.drawString("\u9000\u51fa", 41, 99, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u95f2\u804a", 41, 21, Graphics.TOP | Graphics.LEFT);
			if (favorLevel < 25)
				g.setColor(150, 150, 150);
			g.drawString("\u5a9a\u821e", 41, 34, Graphics.TOP | Graphics.LEFT);
			if (favorLevel < 50)
				g.setColor(150, 150, 150);
			g.drawString("\u5f00\u73a9\u7b11", 41, 47, Graphics.TOP | Graphics.LEFT);
			if (favorLevel < 100)
				g.setColor(150, 150, 150);
			g.drawString("\u5192\u72af", 41, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8d60\u9001", 41, 73, Graphics.TOP | Graphics.LEFT);
			if (favorLevel < 150)
				g.setColor(150, 150, 150);
			g.drawString("\u8c03\u60c5", 41, 86, Graphics.TOP | Graphics.LEFT);
			break;
		case 12:
			// The first submenu does not fit one panel: entries 21 to 26 form the first page, and
			// 27 to 29 with the exit 20 in row 3 form the second.
			if (cursor > 20 && cursor < 27) {
				g.setColor(255, 153, 0);
				for (int i = 0; i < 6; i++)
					g.drawString(">", 29, 26 + i * 13, Graphics.TOP | Graphics.LEFT);
				g.drawRect(28, 25 + (cursor - 21) * 13, 71, 13);
				g.setColor(0, 0, 0);
				g.drawString("\u8bd7\u7ecf", 41, 26, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u4e50\u827a", 41, 39, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u58f0\u8272", 41, 52, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u9041\u7532", 41, 65, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u98ce\u6c34", 41, 78, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u661f\u8c61", 41, 91, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(255, 153, 0);
				for (int i = 0; i < 4; i++)
					g.drawString(">", 29, 26 + i * 13, Graphics.TOP | Graphics.LEFT);
				g.drawRect(28, 25 + (cursor != 20 ? cursor - 27 : 3) * 13, 71, 13);
				g.setColor(0, 0, 0);
				g.drawString("\u9053\u6cd5", 41, 26, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u6613\u6570", 41, 39, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u533b\u672f", 41, 52, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u9000\u51fa", 41, 65, Graphics.TOP | Graphics.LEFT);
			}
			if (notEnoughStrength) {
				drawPopup(g, 80, 40, "\u4f53\u529b\u4e0d\u8db3\uff01");
				notEnoughStrength = false;
			}
			break;
		case 14:
			g.setColor(255, 153, 0);
			for (int i = 0; i < 5; i++)
				g.drawString(">", 29, 26 + i * 13, Graphics.TOP | Graphics.LEFT);
			g.drawRect(28, 25 + (cursor != 30 ? cursor - 31 : 4) * 13, 71, 13);
			g.setColor(0, 0, 0);
			g.drawString("\u9152\u8272", 41, 26, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u9b45\u60d1", 41, 39, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u5408\u6b22", 41, 52, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u6349\u5f04", 41, 65, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u9000\u51fa", 41, 78, Graphics.TOP | Graphics.LEFT);
			if (notEnoughStrength) {
				drawPopup(g, 80, 40, "\u4f53\u529b\u4e0d\u8db3\uff01");
				notEnoughStrength = false;
			}
			break;
		case 15:
			g.setColor(255, 153, 0);
			for (int i = 0; i < 4; i++)
				g.drawString(">", 29, 26 + i * 13, Graphics.TOP | Graphics.LEFT);
			g.drawRect(28, 25 + (cursor != 40 ? cursor - 41 : 3) * 13, 71, 13);
			g.setColor(0, 0, 0);
			g.drawString("\u51b7\u6f20", 41, 26, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u4f24\u5bb3", 41, 39, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u51b3\u88c2", 41, 52, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u9000\u51fa", 41, 65, Graphics.TOP | Graphics.LEFT);
			if (notEnoughStrength) {
				drawPopup(g, 80, 40, "\u4f53\u529b\u4e0d\u8db3\uff01");
				notEnoughStrength = false;
			}
			break;
		case 17:
			g.setColor(255, 153, 0);
			for (int i = 0; i < 5; i++)
				g.drawString(">", 29, 26 + i * 13, Graphics.TOP | Graphics.LEFT);
			g.drawRect(28, 25 + (cursor != 60 ? cursor - 61 : 4) * 13, 71, 13);
			g.setColor(0, 0, 0);
			g.drawString("\u9000\u51fa", 41, 78, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u503e\u60c5", 41, 26, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u7f20\u7ef5", 41, 39, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u4eb2\u543b", 41, 52, Graphics.TOP | Graphics.LEFT);
			if (favorLevel != maxFavor)
				g.setColor(150, 150, 150);
			g.drawString("\u4f3a\u5bdd", 41, 65, Graphics.TOP | Graphics.LEFT);
			if (notEnoughStrength) {
				drawPopup(g, 80, 40, "\u4f53\u529b\u4e0d\u8db3\uff01");
				notEnoughStrength = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The bubble blinks above the player and is clamped to y 0 near the top edge.
	 */
	private void drawTalking(Graphics g) {
		drawCharCard(g, 0, 0, talkTarget);
		if (talkBubble.frame != 0)
			talkBubble.setFrame(0);
		else {
			talkBubble.setFrame(1);
		}
		talkBubble.setPosition(player.x + (player.width - talkBubble.width) / 2,
				player.y - talkBubble.height > 0 ? player.y - talkBubble.height : 0);
		talkBubble.draw(g);
	}

	/**
	 * The bubble over the talk target shows the result: talkResult 1 alternates frames 0 and 1 of
	 * resultBubble, 3 alternates its frames 2 and 3, and 2 alternates frames 2 and 3 of
	 * talkBubble.
	 */
	private void drawTalkResult(Graphics g) {
		drawCharCard(g, 0, 0, talkTarget);
		switch (talkResult) {
		case 1:
			if (resultBubble.frame != 0)
				resultBubble.setFrame(0);
			else {
				resultBubble.setFrame(1);
			}
			break;
		case 2:
			if (talkBubble.frame != 2)
				talkBubble.setFrame(2);
			else {
				talkBubble.setFrame(3);
			}
			break;
		case 3:
			if (resultBubble.frame != 2)
				resultBubble.setFrame(2);
			else {
				resultBubble.setFrame(3);
			}
			break;
		default:
			break;
		}
		if (talkResult != 2) {
			resultBubble.setPosition(bubbleX + (player.width - resultBubble.width) / 2,
					bubbleY - resultBubble.height > 0 ? bubbleY - resultBubble.height : 0);
			resultBubble.draw(g);
		} else {
			talkBubble.setPosition(bubbleX + (player.width - talkBubble.width) / 2,
					bubbleY - talkBubble.height > 0 ? bubbleY - talkBubble.height : 0);
			talkBubble.draw(g);
		}
	}

	/**
	 * Draws the outline overlay at the selected destination's spot and centers the marker on it,
	 * with marker frame 2, 1 or 0 for scenes 72, 73 and 74.
	 */
	private void drawExitMap(Graphics g) {
		fillScreen(0, 0, 0, g);
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (textPos) {
		case 72:
			g.drawImage(overlayImage, 74, 77, Graphics.TOP | Graphics.LEFT);
			player.setFrame(2);
			player.setPosition(74 + (overlayImage.getWidth() - player.width) / 2, 77
					+ (overlayImage.getHeight() - player.height) / 2);
			player.draw(g);
			break;
		case 73:
			g.drawImage(overlayImage, 0, 95, Graphics.TOP | Graphics.LEFT);
			player.setFrame(1);
			player.setPosition((overlayImage.getWidth() - player.width) / 2, 95
					+ (overlayImage.getHeight() - player.height) / 2);
			player.draw(g);
			break;
		case 74:
			g.drawImage(overlayImage, 74, 32, Graphics.TOP | Graphics.LEFT);
			player.setFrame(0);
			player.setPosition(74 + (overlayImage.getWidth() - player.width) / 2, 32
					+ (overlayImage.getHeight() - player.height) / 2);
			player.draw(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Page 214 draws the pause list first and the settings box over it, by calling this method
	 * with 210.
	 */
	private void drawPauseScreen(Graphics g, int screenId) {
		fillScreen(255, 255, 255, g);
		switch (screenId) {
		case 210:
			drawHeader(g, "\u6682\u505c");
			g.setColor(0, 0, 0);
			g.drawString("\u7389\u5982\u610f", 20, 16, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u4eba\u7269", 20, 28, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u7269\u54c1", 20, 40, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8bbe\u7f6e", 20, 52, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u5e2e\u52a9", 20, 64, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u5173\u4e8e", 20, 76, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u4fdd\u5b58", 20, 88, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u9000\u51fa", 20, 100, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u786e\u5b9a", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			g.setColor(255, 153, 0);
			for (int i = 0; i < 8; i++)
				g.drawString(">", 10, 16 + i * 12, Graphics.TOP | Graphics.LEFT);
			g.drawRect(8, 15 + cursor * 12, 111, 13);
			if (showMessage) {
				switch (cursor) {
				case 6:
					drawBox(g, "\u4fdd\u5b58\u6e38\u620f\uff1f", 120, 56, 36);
					g.setColor(0, 0, 0);
					g.drawString("\u662f", 24, 56, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u5426", 24, 72, Graphics.TOP | Graphics.LEFT);
					g.setColor(255, 153, 0);
					for (int i = 0; i < 2; i++)
						g.drawString(">", 16, 56 + i * 16, Graphics.TOP | Graphics.LEFT);
					g.drawRect(14, 55 + (yesSelected ? 0 : 16), 99, 13);
					break;
				case 7:
					drawBox(g, "\u9000\u51fa\u6e38\u620f\uff1f", 120, 72, 28);
					g.setColor(0, 0, 0);
					g.drawString("\u4fdd\u5b58\u5e76\u9000\u51fa", 24, 48, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u4e0d\u4fdd\u5b58\u9000\u51fa", 24, 64, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u53d6\u6d88", 24, 80, Graphics.TOP | Graphics.LEFT);
					g.setColor(255, 153, 0);
					for (int i = 0; i < 3; i++)
						g.drawString(">", 16, 48 + i * 16, Graphics.TOP | Graphics.LEFT);
					g.drawRect(14, 47 + subCursor * 16, 99, 13);
					break;
				default:
					break;
				}
			}
			break;
		case 211:
			drawHeader(g, "\u7389\u5982\u610f");
			if (listPages > 0)
				drawPageNumber(g, subCursor + 1);
			g.setColor(0, 0, 0);
			int row = 0;
			// Runs from the page's newest index down to its oldest, so with 20 entries page 3
			// shows indices 1 and 0; with an empty log the loop starts at -1 and draws nothing.
			for (int i = listSize - 1 - subCursor * 6; i >= (listSize - (subCursor + 1) * 6 > 0 ? listSize
					- (subCursor + 1) * 6 : 0); i--) {
				LogEntry entry = (LogEntry) eventLog.elementAt(i);
				g.drawString(getCharName(entry.charId), 10, 20 + row * 13, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u7b2c" + entry.day + "\u65e5", 84, 20 + row * 13, Graphics.TOP | Graphics.LEFT);
				row++;
			}
			g.drawString("\u786e\u5b9a", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			if (listSize > 0) {
				g.setColor(255, 153, 0);
				// The highlight row counts from the page top: with 20 entries and listIndex 13,
				// (19 - 13) % 6 = 0, the first row of page 1.
				g.drawRect(9, 19 + (listSize - 1 - listIndex) % 6 * 13, 109, 13);
			}
			break;
		case 212:
			drawHeader(g, "\u4eba\u7269");
			g.setColor(51, 153, 204);
			for (int i = 0; i < 4; i++) {
				g.fillRect(16 + i * 27, 18, 15, 15);
				// Portraits of locked characters stay blank squares, and the card and story appear
				// only for unlocked ones.
				if (unlocked[i]) {
					headIcons.setFrame(i);
					headIcons.setPosition(16 + i * 27, 18);
					headIcons.draw(g);
				}
			}
			g.setColor(255, 153, 0);
			g.drawRect(15 + subCursor * 27, 17, 16, 16);
			if (unlocked[subCursor]) {
				drawCharCard(g, 13, 34, (short) (subCursor + 1));
				drawStoryText(g, subCursor + 1);
			}
			g.setColor(0, 51, 51);
			g.drawLine(10, 58, 118, 58);
			g.setColor(0, 0, 0);
			g.drawString("\u6e38\u620f", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			break;
		case 213:
			drawInventory(g);
			g.setColor(0, 0, 0);
			g.drawString("\u6e38\u620f", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			break;
		case 214:
			drawPauseScreen(g, 210);
			drawSettings(g);
			break;
		case 215:
			drawHelp(g);
			g.setColor(0, 0, 0);
			g.drawString("\u6e38\u620f", 0, 116, Graphics.TOP | Graphics.LEFT);
			if (!firstRun)
				g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			break;
		case 216:
			drawAbout(g);
			g.setColor(0, 0, 0);
			g.drawString("\u6e38\u620f", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			break;
		case 220:
			drawMessage(g, eventCharId, eventDay, eventKind);
			g.setColor(0, 0, 0);
			g.drawString("\u6e38\u620f", 0, 116, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", 104, 116, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
	}

	private void drawHeader(Graphics g, String title) {
		drawBox(g, title, 128, 116, 0);
		drawClock(g, 98, 3);
		g.drawString("\u7b2c" + dayCount + "\u5929", 4, 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Four fixed lines per character number 1 to 4, 12 px apart.
	 */
	private void drawStoryText(Graphics g, int story) {
		int x = 10;
		int y = 60;
		g.setColor(0, 0, 0);
		switch (story) {
		case 1:
			g.drawString("\u540d\u8f9b\uff0c\u7b77\u5b50\u7684\u53d1\u660e\u8005", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u66fe\u5e73\u5b9a\u4e1c\u5937\uff0c\u5960\u5b9a\u4e2d", x, y + 12,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u56fd\u7edf\u4e00\u89c4\u6a21\uff0c\u4f46\u5176\u66b4", x, y + 24,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8650\u65e0\u9053\u5bfc\u81f4\u6c11\u6028\u56db\u8d77", x, y + 36,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			g.drawString("\u4f20\u8bf4\u4e2d\u5929\u754c\u6700\u5f3a\u5927\u7684", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u6218\u795e\uff0c\u56e0\u5176\u989d\u5934\u4e0a\u957f", x, y + 12,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u6709\u7b2c\u4e09\u652f\u773c\u775b--\u901a\u5929", x, y + 24, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u773c\uff0c\u6545\u88ab\u79f0\u4e3a\u4e8c\u90ce\u795e", x, y + 36,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			g.drawString("\u5468\u6b66\u738b\u59ec\u53d1\u662f\u897f\u5468\u738b", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u671d\u5f00\u56fd\u4e4b\u541b\uff0c\u6587\u738b\u6b21", x, y + 12,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u5b50\uff0c\u7ee7\u627f\u4e86\u7236\u4eb2\u9057\u5fd7", x, y + 24,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u706d\u5546\u800c\u5efa\u7acb\u897f\u5468\u738b\u671d", x, y + 36,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			g.drawString("\u9648\u5858\u5173\u674e\u9756\u4e09\u5b50\uff0c\u4e3a", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u7075\u73e0\u5b50\u6258\u4e16\uff0c\u5e08\u4ece\u4e8e", x, y + 12,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u592a\u4e59\u771f\u4eba\uff0c\u6840\u9a9c\u4e0d\u9a6f", x, y + 24,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u66fe\u5927\u95f9\u4e1c\u6d77\u3002", x, y + 36, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
	}

	/**
	 * charId 5, the sender of the help messages, gets no head icon; the name still comes from
	 * getCharName.
	 */
	private void drawMessage(Graphics g, short charId, int day, int kind) {
		drawHeader(g, "\u5982\u610f\u8baf\u606f");
		if (charId != 5) {
			headIcons.setFrame(charId - 1);
			headIcons.setPosition(10, Graphics.TOP | Graphics.LEFT);
			headIcons.draw(g);
		}
		g.setColor(0, 0, 0);
		g.drawString(getCharName(charId), 12 + headIcons.width, 20, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u7b2c" + day + "\u5929", 90, 20, Graphics.TOP | Graphics.LEFT);
		g.drawLine(10, 20 + headIcons.height, 118, 20 + headIcons.height);
		drawDialogText(g, kind);
	}

	/**
	 * Text by event kind: 40 to 43 are the favor milestones for characters 1 to 4 set by
	 * checkMilestone, and 50 and 51 the help messages set by checkHelpMessage.
	 */
	private void drawDialogText(Graphics g, int text) {
		int x = 10;
		int y = 40;
		switch (text) {
		case 40:
			g.drawString("\u8fd9\u5e2e\u65e0\u7528\u7684\u7687\u5bab\u4f8d\u536b", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u7adf\u5c06\u6715\u4e4b--\u9ec4\u5e1d\u534e\u76d6", x, y + 14, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u4e22\u5931\uff0c\u6715\u5fc5\u4e0d\u9976\u4e4b\uff01", x, y + 28,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 41:
			g.drawString("\u201c\u8f69\u8f95\u795e\u5251\u201d\u62e5\u6709\u65e0", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u575a\u4e0d\u6467\u4e4b\u529b\uff0c\u60df\u6709\u8be5", x, y + 14,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u5251\u80fd\u4e0e\u543e\u6218\u795e\u4e4b\u540d\u76f8", x, y + 28,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u7b26\u3002", x, y + 42, Graphics.TOP | Graphics.LEFT);
			break;
		case 42:
			g.drawString("\u636e\u8bf4\u201c\u4f0f\u7fb2\u5341\u516d\u5366\u201d", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u53ef\u77e5\u8fc7\u53bb\u672a\u6765\uff0c\u543e\u4f46", x, y + 14,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u613f\u53ef\u4e00\u89c1\u4e4b\uff0c\u4f46\u6c42\u4f55", x, y + 28,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u65f6\u4e3a\u4f10\u7ea3\u4e4b\u826f\u673a\u3002", x, y + 42, Graphics.TOP | Graphics.LEFT);
			break;
		case 43:
			g.drawString("\u543e\u6240\u4fee\u70bc\u7684\u662f\u4e94\u884c\u4e4b", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u706b\u5c1a\u9700\u201c\u706b\u9f99\u73e0\u201d\u6765", x, y + 14,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u6c72\u53d6\u706b\u4e4b\u7cbe\u534e\uff0c\u7136\u4eca", x, y + 28,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u706b\u9f99\u96be\u5bfb\uff0c\u5982\u6709\u6d88\u606f", x, y + 42,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u53ef\u544a\u4e4b\u3002", x, y + 56, Graphics.TOP | Graphics.LEFT);
			break;
		case 50:
			g.drawString("\u5a9a\u821e\u662f\u59b2\u5df1\u72ec\u6709\u6280\u80fd", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u5f53\u548c\u8ba4\u8bc6\u7684\u4eba\u6709\u4e00\u5b9a", x, y + 14,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u597d\u611f\u540e\u5c31\u80fd\u4f7f\u7528\u8be5\u6280", x, y + 28,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u80fd\uff0c\u5373\u589e\u52a0\u597d\u611f\u53c8\u83b7", x, y + 42,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u5f97\u62a5\u916c\uff0c\u4e00\u4e3e\u4e24\u5f97\uff01", x, y + 56,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 51:
			g.drawString("\u9648\u5858\u5173\u5904\u7684\u5546\u4eba\u6709\u5404", x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u79cd\u5b9d\u7269\u51fa\u552e\uff0c\u53bb\u770b\u770b", x, y + 14,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u662f\u5426\u6709\u4f60\u9700\u8981\u7684\u5427\uff01", x, y + 28,
					Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
	}

	/**
	 * subCursor selects one of nine pages, 0 to 8, paged by updateScrollMenu.
	 */
	private void drawHelp(Graphics g) {
		drawBox(g, "\u5e2e\u52a9", 128, 116, 0);
		drawPageNumber(g, subCursor + 1);
		g.setColor(0, 0, 0);
		switch (subCursor) {
		case 0:
			g.drawString("\u6e38\u620f\u63cf\u8ff0", 64, 20, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u72d0\u4ed9\u59b2\u5df1\u63a5\u53d7\u5973\u5a32\u5a18\u5a18", 64, 32,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u7684\u5bc6\u4ee4\uff0c\u8fdb\u5165\u671d\u6b4c\u7687\u5bab", 64, 44,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5f15\u8bf1\u7ea3\u738b\uff0c\u98a0\u8986\u5546\u7ea3\u6c5f", 64, 56,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5c71\u3002\u4f60\u5c06\u670940\u5929\u7684\u65f6\u95f4", 64, 68,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u6765\u5b8c\u6210\u8fd9\u4e2a\u4efb\u52a1\uff0c\u540c\u65f6", 64, 80,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 1:
			g.drawString("\u4e5f\u53ef\u4ee5\u4e0e\u54ea\u54a4\u3001\u6768\u622c\u7b49", 64, 20,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u4eba\u5efa\u7acb\u4eb2\u5bc6\u5173\u7cfb\uff0c\u5bfb\u6c42", 64, 32,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u4ed6\u4eec\u7684\u5e2e\u52a9\u3002", 64, 44, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u6e38\u620f\u4f7f\u7528\u89c4\u5219", 64, 56, Graphics.TOP | Graphics.HCENTER);
			g.drawString("--\u91d1\u94b1--", 64, 68, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u663e\u793a\u5728\u5c4f\u5e55\u7684\u5de6\u4e0a\u65b9\uff0c", 64, 80,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 2:
			g.drawString("\u662f\u4f60\u53ef\u4ee5\u652f\u914d\u7684\u91d1\u989d\u3002", 64, 20,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u4f60\u53ef\u4ee5\u901a\u8fc7\u4e3a\u4ed6\u4eba\u8868\u6f14", 64, 32,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u821e\u8e48\u3001\u73a9\u5360\u535c\u6e38\u620f\u7b49\u7b49", 64, 44,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8bb8\u591a\u65b9\u5f0f\u6765\u83b7\u5f97\u91d1\u94b1\u3002", 64, 56,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("--\u65f6\u95f4--", 64, 68, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u663e\u793a\u5728\u5c4f\u5e55\u7684\u53f3\u4e0a\u65b9\uff0c", 64, 80,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			g.drawString("\u65f6\u95f4\u662f\u975e\u5e38\u91cd\u8981\u7684\uff0c\u65f6", 64, 20,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u95f4\u4f1a\u81ea\u52a8\u7684\u6d41\u901d\uff0c\u540c\u65f6", 64, 32,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u4f60\u505a\u4efb\u4f55\u4e8b\u60c5\u90fd\u4f1a\u6d88\u8017", 64, 44,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u4e00\u5b9a\u7684\u65f6\u95f4\u3002\u8bb0\u4f4f\uff0c\u4f60", 64, 56,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u53ea\u6709\u603b\u517140\u5929\u7684\u65f6\u95f4\u6765", 64, 68,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5b8c\u6210\u4efb\u52a1\u3002", 64, 80, Graphics.TOP | Graphics.HCENTER);
			break;
		case 4:
			g.drawString("--\u4f53\u529b--", 64, 20, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u663e\u793a\u5728\u5c4f\u5e55\u7684\u6b63\u4e0a\u65b9\uff0c", 64, 32,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u662f\u4f60\u5269\u4f59\u7684\u4f53\u529b\u503c\u3002\u4f60", 64, 44,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u505a\u4efb\u4f55\u4e8b\u60c5\u90fd\u8981\u6d88\u8017\u4f53", 64, 56,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u529b\uff0c\u5f53\u5269\u4f59\u4f53\u529b\u4e0d\u8db3\u505a", 64, 68,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u67d0\u4e8b\u6240\u9700\u6d88\u8017\u7684\u4f53\u529b\u503c", 64, 80,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 5:
			g.drawString("\u65f6\uff0c\u5c31\u65e0\u6cd5\u8fdb\u884c\u8be5\u4e8b\u4ef6", 64, 20,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u7761\u89c9\u53ef\u4ee5\u56de\u590d\u4f53\u529b\u3002", 64, 32,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("--\u597d\u611f--", 64, 44, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8be5\u4eba\u7269\u5bf9\u4f60\u7684\u597d\u611f\u5ea6\uff0c", 64, 56,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8be5\u503c\u8d8a\u9ad8\uff0c\u4f60\u548c\u8be5\u4eba\u7269", 64, 68,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5c31\u53ef\u4ee5\u8fdb\u884c\u8d8a\u591a\u7684\u4e92\u52a8", 64, 80,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 6:
			g.drawString("\u5f53\u7136\uff0c\u4f60\u4eec\u521d\u8bc6\u65f6\u53ea\u80fd", 64, 20,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u804a\u804a\u5929\u800c\u5df2\u3002", 64, 32, Graphics.TOP | Graphics.HCENTER);
			g.drawString("--\u7389\u5982\u610f--", 64, 44, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u7389\u5982\u610f\u662f\u4fee\u58eb\u4eec\u7684\u901a", 64, 56,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8baf\u5de5\u5177\uff0c\u4fee\u70bc\u6709\u6210\u7684", 64, 68,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u4eba\u4eec\u53ef\u4ee5\u901a\u8fc7\u5b83\u6765\u4e92", 64, 80,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 7:
			g.drawString("\u76f8\u8054\u7edc\u3002\u59b2\u5df1\u7684\u7389\u5982", 64, 20,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u610f\u8fd8\u4f1a\u63a5\u6536\u5230\u4e00\u4e9b\u6e38", 64, 32,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u620f\u5e2e\u52a9\u4fe1\u606f\uff0c\u5e2e\u52a9\u4f60", 64, 44,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u66f4\u597d\u7684\u8fdb\u884c\u6e38\u620f\u3002", 64, 56, Graphics.TOP | Graphics.HCENTER);
			break;
		case 8:
			g.drawString("\u6e38\u620f\u64cd\u4f5c\u8bf4\u660e", 64, 20, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u65b9\u5411\u952e\u548c2468\u952e:\u79fb\u52a8", 64, 32, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5de6\u8f6f\u952e\u548c\u4e2d\u952e:\u786e\u8ba4", 64, 44, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u53f3\u8f6f\u952e:\u8fd4\u56de\u6216\u547c\u51fa\u83dc\u5355", 64, 56,
					Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}
	}

	private void drawAbout(Graphics g) {
		drawBox(g, "\u5173\u4e8e", 128, 116, 0);
		g.setColor(0, 0, 0);
		g.drawString("\u670d\u52a1\u63d0\u4f9b:\u793a\u4f8b\u6e38\u620f", 7, 20, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u5de5\u4f5c\u5ba4", 34, 32, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u5ba2\u670d\u7535\u8bdd:01000000000", 7, 44, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u5ba2\u670d\u90ae\u7bb1:service@", 7, 56, Graphics.TOP | Graphics.LEFT);
		g.drawString("support.example", 34, 68, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u7248\u6743\u6240\u6709:\u793a\u4f8b\u6e38\u620f", 8, 80, Graphics.TOP | Graphics.LEFT);
		g.drawString("\u5de5\u4f5c\u5ba4", 34, 92, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A rounded panel of the given size, centered horizontally from y top, with a white area
	 * starting 16 px down, below the title.
	 */
	private void drawBox(Graphics g, String title, int width, int height, int top) {
		g.setColor(248, 218, 180);
		g.fillRoundRect((128 - width) / 2, top, width, height, 16, 16);
		g.setColor(255, 255, 255);
		g.fillRect((128 - width) / 2 + 4, top + 16, width - 8, height - 20);
		g.setColor(0, 0, 0);
		g.drawString(title, 64, top + 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Shows the six slots of page subCursor. Each slot holds an item number, 0 for empty, whose
	 * price is ItemTable.prices[item - 1].
	 */
	private void drawInventory(Graphics g) {
		drawHeader(g, "\u7269\u54c1");
		drawPageNumber(g, subCursor + 1);
		for (int i = 0; i < 6; i++)
			if (inventory[i + subCursor * 6] != 0) {
				g.drawString(getItemName(inventory[i + subCursor * 6]), 8, 20 + i * 13, Graphics.TOP | Graphics.LEFT);
				g.drawString("" + ItemTable.prices[inventory[i + subCursor * 6] - 1], 84, 20 + i * 13,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("--------", 8, 20 + i * 13, Graphics.TOP | Graphics.LEFT);
				g.drawString("------", 84, 20 + i * 13, Graphics.TOP | Graphics.LEFT);
			}
	}

	/**
	 * Copies the new order into the existing sceneOrder array, so that array's length, fixed at
	 * the loader's step 97, must be at least the order's length. equals on arrays compares
	 * references, so a freshly built order is always copied.
	 */
	private void setSceneOrder(int[] order) {
		if (order != null && !sceneOrder.equals(order))
			System.arraycopy(order, 0, sceneOrder, 0, order.length);
	}

	private void applyScene(int screenId) {
		switch (screenId) {
		case 72:
			arrangeScene72();
			break;
		case 73:
			arrangeScene73();
			break;
		case 74:
			arrangeScene74();
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the layer order from the player's y: above 64 the player is drawn between board1 and
	 * board2, above npc1 before npc1, and otherwise last, in front of everything.
	 */
	private void arrangeScene72() {
		int py = player.getY();
		int npc1Y = npc1.getY();
		if (py < 64) {
			setSceneOrder(new int[] { 1, 0, 2, 11 });
		} else if (py < npc1Y) {
			setSceneOrder(new int[] { 1, 2, 0, 11 });
		} else {
			setSceneOrder(new int[] { 1, 2, 11, 0 });
		}
	}

	/**
	 * Draws whoever stands lower later. With both NPCs, the left half of the screen compares
	 * against npc1 and the right half against npc2; at x 80 and above npc2's y, the order is npc1,
	 * player, npc2.
	 */
	private void arrangeScene73() {
		int py = player.getY();
		switch (layoutKind) {
		case 2:
			if (py < npc1.getY()) {
				setSceneOrder(new int[] { 0, 11 });
			} else {
				setSceneOrder(new int[] { 11, 0 });
			}
			break;
		case 3:
			if (py < npc2.getY()) {
				setSceneOrder(new int[] { 0, 12 });
			} else {
				setSceneOrder(new int[] { 12, 0 });
			}
			break;
		case 4:
			int px = player.getX();
			int npc1Y = npc1.getY();
			int npc2Y = npc2.getY();
			if (px < 64) {
				if (py < npc1Y) {
					setSceneOrder(new int[] { 0, 11, 12 });
				} else {
					setSceneOrder(new int[] { 11, 0, 12 });
				}
			} else if (py < npc2Y) {
				setSceneOrder(new int[] { 11, 0, 12 });
			} else {
				setSceneOrder(new int[] { 11, 12, 0 });
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same rule as scene 73, applied to scene 74.
	 */
	private void arrangeScene74() {
		int px = player.getX();
		int py = player.getY();
		switch (layoutKind) {
		case 2:
			if (py < npc1.getY()) {
				setSceneOrder(new int[] { 0, 11 });
			} else {
				setSceneOrder(new int[] { 11, 0 });
			}
			break;
		case 3:
			if (py < npc2.getY()) {
				setSceneOrder(new int[] { 0, 12 });
			} else {
				setSceneOrder(new int[] { 12, 0 });
			}
			break;
		case 4:
			int npc1Y = npc1.getY();
			int npc2Y = npc2.getY();
			if (px < 64) {
				if (py < npc1Y) {
					setSceneOrder(new int[] { 0, 11, 12 });
				} else {
					setSceneOrder(new int[] { 11, 0, 12 });
				}
			} else if (py < npc2Y) {
				setSceneOrder(new int[] { 11, 0, 12 });
			} else {
				setSceneOrder(new int[] { 11, 12, 0 });
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds timeStep minutes on frames where frameCount divides by frameInterval, carrying minute
	 * into tenMinutes at 10, tenMinutes into hour at 6, and hour into a new day at 24. A new day
	 * also resets the daily action counts. With timeStep 10, tenMinutes grows by one on each tick.
	 */
	private void advanceTime() {
		if (frameCount % frameInterval == 0) {
			minute += timeStep;
			if (minute > 9) {
				tenMinutes += minute / 10;
				minute %= 10;
			}
			if (tenMinutes > 5) {
				hour += tenMinutes / 6;
				tenMinutes %= 6;
			}
			if (hour > 23) {
				hour %= 24;
				dayCount++;
				resetStats();
			}
		}
	}

	/**
	 * Adds a whole duration at once with the same carries: 480 minutes from 22:00 gives tenMinutes
	 * 48, then hour 30, then 06:00 of the next day. dayCount grows by at most one per call.
	 */
	private void addMinutes(int amount) {
		minute += amount;
		if (minute > 9) {
			tenMinutes += minute / 10;
			minute %= 10;
		}
		if (tenMinutes > 5) {
			hour += tenMinutes / 6;
			tenMinutes %= 6;
		}
		if (hour > 23) {
			hour %= 24;
			dayCount++;
			resetStats();
		}
	}

	/**
	 * Frames per game minute for each speed: 5, 4, 3, 2 and 1 for indices 0 to 4.
	 */
	private int frameIntervalFor(int index) {
		int interval = 0;
		switch (index) {
		case 0:
			interval = 5;
			break;
		case 1:
			interval = 4;
			break;
		case 2:
			interval = 3;
			break;
		case 3:
			interval = 2;
			break;
		case 4:
			interval = 1;
			break;
		default:
			break;
		}
		return interval;
	}

	/**
	 * Travel minutes between scenes, the same both ways: 15 between 72 and 73, 25 between 73 and
	 * 74, and 30 between 72 and 74; the same scene or any other ID gives 0.
	 */
	private int getSceneDistance(int from, int to) {
		int distance = 0;
		switch (from) {
		case 72:
			switch (to) {
			case 73:
				distance = 15;
				break;
			case 74:
				distance = 30;
				break;
			default:
				break;
			}
			break;
		case 73:
			switch (to) {
			case 72:
				distance = 15;
				break;
			case 74:
				distance = 25;
				break;
			default:
				break;
			}
			break;
		case 74:
			switch (to) {
			case 72:
				distance = 30;
				break;
			case 73:
				distance = 25;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return distance;
	}

	/**
	 * Acts on the armed action when a confirm key arrives or an event result calls it. Case 1
	 * opens the exit map, and 3 adds the rest time up front and starts the dot wait. Case 8 opens
	 * the shop with its dialogue reset, and 10 opens the top menu or, on a first meeting, unlocks
	 * the character and shows its page. Case 13 starts the dance, and 64 adds the long rest time.
	 */
	private void triggerAction() {
		if (actionActive) {
			switch (actionState) {
			case 1:
				actionActive = false;
				openScreen(screen, 70);
				break;
			case 3:
				addMinutes(getActionTime(actionState));
				textPos = 1;
				lastTick = System.currentTimeMillis();
				screen = 180;
				break;
			case 8:
				textPos = 0;
				subCursor = 0;
				cursor = 1;
				showMessage = false;
				returnScreen = screen;
				screen = 180;
				break;
			case 10:
				// unlocked is indexed by ID - 1. The first confirm only introduces the character;
				// the menu opens from the second one.
				if (unlocked[talkTarget - 1]) {
					cursor = 12;
					returnScreen = screen;
					// timeStep 0 stops the clock while the menu is open. lastMenuTier gets the
					// same tier that updateActionMenu computes, so a favor change during the menu
					// can be detected.
					timeStep = 0;
					if (favorLevel < 25)
						lastMenuTier = 12;
					else if (favorLevel < 50)
						lastMenuTier = 13;
					else if (favorLevel < 100)
						lastMenuTier = 14;
					else if (favorLevel < 150)
						lastMenuTier = 16;
					else
						lastMenuTier = 17;
					screen = 180;
				} else {
					unlocked[talkTarget - 1] = true;
					cursor = 0;
					subCursor = talkTarget - 1;
					returnScreen = screen;
					subScreen = 212;
					screen = 210;
				}
				break;
			case 13:
				// The dance lasts waitTicks = 60 game minutes, counted down by updateProgress in
				// steps of timeStep, 10. The 45 px dance frames are shifted 15 px left to stay
				// centered on the 15 px walking frame.
				waitTicks = getActionTime(actionState);
				timeStep = 10;
				int playerX = player.x;
				int playerY = player.y;
				player.setImage(danceImage, 45, 45);
				player.setBounds(0, 30, 45, 15);
				player.setPosition(playerX - 15, playerY);
				screen = 180;
				break;
			case 64:
				addMinutes(getActionTime(actionState));
				textPos = 1;
				lastTick = System.currentTimeMillis();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resting waits eight seconds of real time, one dot per second, then restores strength to 100,
	 * queues any pending help or milestone message, and returns to the scene.
	 */
	private void updateRest() {
		switch (actionState) {
		case 3:
		case 64:
			if (textPos < 8) {
				if (now - lastTick > 1000L) {
					lastTick = System.currentTimeMillis();
					textPos++;
				}
				break;
			}
			actionActive = false;
			actionState = 0;
			timeStep = 1;
			strength = 100;
			checkHelpMessage();
			checkMilestone();
			screen = returnScreen;
			break;
		case 13:
			if (frameCount % 2 == 0) {
				player.nextFrame();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On clock ticks, waitTicks drops by timeStep, and the step that would reach 0 ends the dance.
	 * From 60 with step 10 it goes 50, 40, 30, 20, 10 and then ends: six clock ticks, or 60 game
	 * minutes. The end restores the walking sprite 15 px to the right, pays 200 money and returns
	 * to the scene.
	 */
	private void updateProgress() {
		if (frameCount % frameInterval == 0) {
			if (waitTicks - timeStep > 0) {
				waitTicks -= timeStep;
			} else {
				waitTicks = 0;
				switch (actionState) {
				case 13:
					int playerX = player.x;
					int playerY = player.y;
					player.setImage(dajiImage, 15, 38);
					player.looping = true;
					player.setBounds(0, 30, 15, 8);
					player.setPosition(playerX + 15, playerY);
					lastDir = 1;
					dirIndex = 1;
					player.setFrameSequence(walkFrames[dirIndex]);
					player.setFrame(0);
					actionActive = false;
					actionState = 0;
					timeStep = 1;
					money += 200;
					screen = returnScreen;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Changes that need the loader go through here: from is kept as returnScreen for loaders and
	 * draw code, to becomes targetScreen, and cursor -1 makes tick's increment start the loader at
	 * step 0 on the next frame.
	 */
	private void openScreen(int from, int to) {
		cursor = -1;
		returnScreen = from;
		targetScreen = to;
		screen = 40;
	}

	/**
	 * Writes between openRecord and closeRecord in a fixed order. returnScreen is saved as the
	 * current location, which holds while the pause menu is open.
	 */
	private void saveGame() {
		state.openRecord();
		state.writeCore(returnScreen, lastLocation, dayCount, hour, minute, tenMinutes, money, strength,
				saveFlag, helpSent, favor, unlocked);
		state.writeMilestones(milestoneDone);
		state.writeInventory(inventory);
		state.writeStats(statCounts);
		state.writeLog(eventLog);
		state.closeRecord();
	}

	private String getCharName(short charId) {
		String name = null;
		switch (charId) {
		case 1:
			name = "\u7ea3\u738b";
			break;
		case 2:
			name = "\u6768\u622c";
			break;
		case 3:
			name = "\u6b66\u738b";
			break;
		case 4:
			name = "\u54ea\u54a4";
			break;
		case 5:
			name = "\u5e2e\u52a9\u63d0\u793a";
			break;
		default:
			break;
		}
		return name;
	}

	/**
	 * Puts the item in the first empty slot. With no empty slot it does nothing, so callers check
	 * countFreeSlots first.
	 */
	private void addItem(int item) {
		for (int i = 0; i < inventory.length; i++)
			if (inventory[i] == 0) {
				inventory[i] = item;
				return;
			}
	}

	private int countFreeSlots() {
		int count = 0;
		for (int i = 0; i < inventory.length; i++)
			if (inventory[i] == 0)
				count++;
		return count;
	}

	private String getItemName(int item) {
		String name = null;
		switch (item) {
		case 1:
			name = "\u9ec4\u91d1\u5d4c\u7389\u4f5b\u50cf";
			break;
		case 2:
			name = "\u767d\u94f6\u83b2\u5316\u5ea7";
			break;
		case 3:
			name = "\u7956\u4f20\u9192\u9152\u6be1";
			break;
		case 4:
			name = "\u591c\u5149\u676f";
			break;
		case 5:
			name = "\u91d1\u9876\u4e5d\u8c46";
			break;
		case 6:
			name = "\u4e03\u7965\u795e\u8f66";
			break;
		case 7:
			name = "\u9752\u9f99\u7389\u724c";
			break;
		case 8:
			name = "\u8f69\u8f95\u5251";
			break;
		case 9:
			name = "\u5973\u5a32\u77f3";
			break;
		case 10:
			name = "\u5b9a\u6d77\u795e\u9488";
			break;
		case 11:
			name = "\u96ea\u5c71\u7075\u829d";
			break;
		case 12:
			name = "\u738b\u6bcd\u87e0\u6843";
			break;
		case 13:
			name = "\u4e0a\u53e4\u4e5d\u9f0e";
			break;
		case 14:
			name = "\u706b\u9f99\u73e0";
			break;
		case 15:
			name = "\u9ec4\u5e1d\u534e\u76d6";
			break;
		case 16:
			name = "\u5b89\u9633\u5149\u795e\u5f29";
			break;
		case 17:
			name = "\u4e1c\u7687\u949f";
			break;
		case 18:
			name = "\u4f0f\u7fb2\u7434";
			break;
		case 19:
			name = "\u76d8\u53e4\u65a7";
			break;
		case 20:
			name = "\u6606\u4ed1\u955c";
			break;
		case 21:
			name = "\u86fe\u8eab\u8821\u7eb9\u53cc\u74a7";
			break;
		case 22:
			name = "\u590f\u6587\u9f99\u9aa8\u5929\u4e66";
			break;
		case 23:
			name = "\u51e4\u51f0\u80c6";
			break;
		case 24:
			name = "\u4e0a\u53e4\u6da6\u6d77\u77f3";
			break;
		case 25:
			name = "\u7389\u517d\u9762\u7eb9\u572d";
			break;
		case 26:
			name = "\u9e70\u6c0f\u64b0\u4eba\u9996\u4f69";
			break;
		case 27:
			name = "\u7389\u82b1\u5f27\u5203\u65a7";
			break;
		case 28:
			name = "\u590f\u7389\u9f99\u8bc0";
			break;
		case 29:
			name = "\u4f0f\u7fb2\u5341\u516d\u5366";
			break;
		case 30:
			name = "\u4e5d\u9e3e\u91d1\u96d5";
			break;
		default:
			break;
		}
		return name;
	}

	/**
	 * Character IDs are 1-based, so the favor slot is ID - 1.
	 */
	private int getFavor(short charId) {
		return favor[charId - 1];
	}

	private void setFavor(short charId, int value) {
		favor[charId - 1] = value;
	}

	/**
	 * Gains stop at maxFavor - 10, which is 190: 185 plus 10 gives 190, and a value already at 190
	 * or above, including 200, is left unchanged. Losses clamp at 0, so entry 43's -999 zeroes any
	 * favor.
	 */
	private void addFavor(short charId, int delta) {
		int value = getFavor(charId);
		if (delta > 0) {
			if (value < maxFavor - 10) {
				value += delta;
				if (value > maxFavor - 10)
					value = maxFavor - 10;
			}
		} else {
			value += delta;
			if (value < 0)
				value = 0;
		}
		setFavor(charId, value);
	}

	/**
	 * At 190 or more, a gift (action 16) of the one item each character wants lifts favor to
	 * maxFavor: item 15 for character 1, 8 for 2, 29 for 3 and 14 for 4. textPos still names the
	 * gift's slot, because the slot is emptied only on screen 200.
	 */
	private void checkFavorEvent(short charId, int action) {
		if (getFavor(charId) >= maxFavor - 10) {
			switch (charId) {
			case 1:
				if (action == 16 && inventory[textPos] == 15)
					setFavor(charId, maxFavor);
				break;
			case 2:
				if (action == 16 && inventory[textPos] == 8)
					setFavor(charId, maxFavor);
				break;
			case 3:
				if (action == 16 && inventory[textPos] == 29)
					setFavor(charId, maxFavor);
				break;
			case 4:
				if (action == 16 && inventory[textPos] == 14)
					setFavor(charId, maxFavor);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Per-character favor change for each entry. Submenu entries 21 to 34 give +2 or +3, except
	 * for a few -1 and -2 values that differ by character. Entries 41 to 43 lose 10, 20 or 999,
	 * entries 61 to 63 gain 5, and 64 gains 10. Entry 13 and gifts, 16, are set below for every
	 * character.
	 */
	private int getFavorDelta(short charId, int action) {
		int delta = 0;
		switch (charId) {
		case 1:
			switch (action) {
			case 21:
				delta = -1;
				break;
			case 22:
				delta = 2;
				break;
			case 23:
				delta = 2;
				break;
			case 24:
				delta = 2;
				break;
			case 25:
				delta = 2;
				break;
			case 26:
				delta = 2;
				break;
			case 27:
				delta = 2;
				break;
			case 28:
				delta = 2;
				break;
			case 29:
				delta = 2;
				break;
			case 31:
				delta = 3;
				break;
			case 32:
				delta = 3;
				break;
			case 33:
				delta = 3;
				break;
			case 34:
				delta = -2;
				break;
			case 41:
				delta = -10;
				break;
			case 42:
				delta = -20;
				break;
			case 43:
				delta = -999;
				break;
			case 61:
				delta = 5;
				break;
			case 62:
				delta = 5;
				break;
			case 63:
				delta = 5;
				break;
			case 64:
				delta = 10;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (action) {
			case 21:
				delta = 2;
				break;
			case 22:
				delta = 2;
				break;
			case 23:
				delta = -1;
				break;
			case 24:
				delta = 2;
				break;
			case 25:
				delta = 2;
				break;
			case 26:
				delta = 2;
				break;
			case 27:
				delta = -1;
				break;
			case 28:
				delta = 2;
				break;
			case 29:
				delta = -1;
				break;
			case 31:
				delta = 3;
				break;
			case 32:
				delta = 3;
				break;
			case 33:
				delta = -2;
				break;
			case 34:
				delta = 3;
				break;
			case 41:
				delta = -10;
				break;
			case 42:
				delta = -20;
				break;
			case 43:
				delta = -999;
				break;
			case 61:
				delta = 5;
				break;
			case 62:
				delta = 5;
				break;
			case 63:
				delta = 5;
				break;
			case 64:
				delta = 10;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (action) {
			case 21:
				delta = 2;
				break;
			case 22:
				delta = 2;
				break;
			case 23:
				delta = -1;
				break;
			case 24:
				delta = -1;
				break;
			case 25:
				delta = 2;
				break;
			case 26:
				delta = 2;
				break;
			case 27:
				delta = 2;
				break;
			case 28:
				delta = 2;
				break;
			case 29:
				delta = 2;
				break;
			case 31:
				delta = 3;
				break;
			case 32:
				delta = 3;
				break;
			case 33:
				delta = 3;
				break;
			case 34:
				delta = -2;
				break;
			case 41:
				delta = -10;
				break;
			case 42:
				delta = -20;
				break;
			case 43:
				delta = -999;
				break;
			case 61:
				delta = 5;
				break;
			case 62:
				delta = 5;
				break;
			case 63:
				delta = 5;
				break;
			case 64:
				delta = 10;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (action) {
			case 21:
				delta = 2;
				break;
			case 22:
				delta = -1;
				break;
			case 23:
				delta = -1;
				break;
			case 24:
				delta = 2;
				break;
			case 25:
				delta = 2;
				break;
			case 26:
				delta = 2;
				break;
			case 27:
				delta = 2;
				break;
			case 28:
				delta = 2;
				break;
			case 29:
				delta = 2;
				break;
			case 31:
				delta = 3;
				break;
			case 32:
				delta = -2;
				break;
			case 33:
				delta = 3;
				break;
			case 34:
				delta = 3;
				break;
			case 41:
				delta = -10;
				break;
			case 42:
				delta = -20;
				break;
			case 43:
				delta = -999;
				break;
			case 61:
				delta = 5;
				break;
			case 62:
				delta = 5;
				break;
			case 63:
				delta = 5;
				break;
			case 64:
				delta = 10;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// A gift is worth getItemTier of the item in the highlighted slot.
		switch (action) {
		case 13:
			delta = 5;
			break;
		case 16:
			delta = getItemTier(inventory[textPos]);
			break;
		default:
			break;
		}
		return delta;
	}

	/**
	 * price / 100 + 1, capped at 20: price 550 gives 6, and 1900 or more gives 20.
	 */
	private int getItemTier(int item) {
		int value = ItemTable.prices[item - 1] / 100 + 1;
		if (value > 20)
			value = 20;
		return value;
	}

	private int getBonus(int action) {
		return 0;
	}

	/**
	 * Strength per use: 10 for entry 13, 5 for a gift and 2 for everything else.
	 */
	private int getActionCost(int action) {
		int cost;
		switch (action) {
		case 13:
			cost = 10;
			break;
		case 16:
			cost = 5;
			break;
		default:
			cost = 2;
			break;
		}
		return cost;
	}

	/**
	 * Game minutes: 480 for both rests, 60 for entry 13 and 20 otherwise.
	 */
	private int getActionTime(int action) {
		int time;
		switch (action) {
		case 3:
			time = 480;
			break;
		case 13:
			time = 60;
			break;
		case 64:
			time = 480;
			break;
		default:
			time = 20;
			break;
		}
		return time;
	}

	/**
	 * Kinds up to 20 open the pause menu on its current page. The larger kinds, which
	 * checkMilestone and checkHelpMessage produce, open message page 220 with the event fields
	 * already set.
	 */
	private void goToEvent() {
		if (eventKind <= 20)
			screen = 210;
		else {
			subScreen = 220;
			screen = 210;
		}
	}

	/**
	 * Adds at most one log entry per call, for the lowest-numbered character at 190 or more favor
	 * not yet recorded, and none while another event is pending; column 4 is the only column of
	 * milestoneDone written here.
	 */
	private void checkMilestone() {
		if (!eventPending)
			for (int i = 0; i < favor.length; i++)
				if ((favor[i] >= maxFavor - 10) && !milestoneDone[i][4]) {
					milestoneDone[i][4] = true;
					eventCharId = (short) (i + 1);
					eventKind = 40 + i;
					eventDay = dayCount;
					addEventRecord();
					return;
				}
	}

	/**
	 * Sends the two help messages in order, kinds 50 and 51 from sender 5, one per call and only
	 * when no event is pending.
	 */
	private void checkHelpMessage() {
		if (!eventPending)
			for (int i = 0; i < helpSent.length; i++)
				if (!helpSent[i]) {
					helpSent[i] = true;
					eventCharId = 5;
					eventKind = i + 50;
					eventDay = dayCount;
					addEventRecord();
					return;
				}
	}

	/**
	 * Logs the event and marks it pending; recordFrame lets drawPhone open it a few frames later.
	 */
	private void addEventRecord() {
		eventLog.addElement(new LogEntry(eventCharId, eventDay, eventKind));
		recordFrame = frameCount;
		eventPending = true;
	}

	/**
	 * Maps an entry to its column in statCounts: 13 to 16, 21 to 29 to columns 0 to 8, 31 to 34 to
	 * 9 to 12, and 61 to 63 to 13 to 15; any other entry reads 0. incrementStat uses the same
	 * mapping, and the two must change together.
	 */
	private int getStatValue(short charId, int action) {
		int value = 0;
		switch (action) {
		case 13:
			value = statCounts[charId - 1][16];
			break;
		case 21:
			value = statCounts[charId - 1][0];
			break;
		case 22:
			value = statCounts[charId - 1][1];
			break;
		case 23:
			value = statCounts[charId - 1][2];
			break;
		case 24:
			value = statCounts[charId - 1][3];
			break;
		case 25:
			value = statCounts[charId - 1][4];
			break;
		case 26:
			value = statCounts[charId - 1][5];
			break;
		case 27:
			value = statCounts[charId - 1][6];
			break;
		case 28:
			value = statCounts[charId - 1][7];
			break;
		case 29:
			value = statCounts[charId - 1][8];
			break;
		case 31:
			value = statCounts[charId - 1][9];
			break;
		case 32:
			value = statCounts[charId - 1][10];
			break;
		case 33:
			value = statCounts[charId - 1][11];
			break;
		case 34:
			value = statCounts[charId - 1][12];
			break;
		case 61:
			value = statCounts[charId - 1][13];
			break;
		case 62:
			value = statCounts[charId - 1][14];
			break;
		case 63:
			value = statCounts[charId - 1][15];
			break;
		default:
			break;
		}
		return value;
	}

	private void incrementStat(short charId, int action) {
		switch (action) {
		case 13:
			statCounts[charId - 1][16]++;
			break;
		case 21:
			statCounts[charId - 1][0]++;
			break;
		case 22:
			statCounts[charId - 1][1]++;
			break;
		case 23:
			statCounts[charId - 1][2]++;
			break;
		case 24:
			statCounts[charId - 1][3]++;
			break;
		case 25:
			statCounts[charId - 1][4]++;
			break;
		case 26:
			statCounts[charId - 1][5]++;
			break;
		case 27:
			statCounts[charId - 1][6]++;
			break;
		case 28:
			statCounts[charId - 1][7]++;
			break;
		case 29:
			statCounts[charId - 1][8]++;
			break;
		case 31:
			statCounts[charId - 1][9]++;
			break;
		case 32:
			statCounts[charId - 1][10]++;
			break;
		case 33:
			statCounts[charId - 1][11]++;
			break;
		case 34:
			statCounts[charId - 1][12]++;
			break;
		case 61:
			statCounts[charId - 1][13]++;
			break;
		case 62:
			statCounts[charId - 1][14]++;
			break;
		case 63:
			statCounts[charId - 1][15]++;
			break;
		default:
			break;
		}
	}

	/**
	 * Fresh counts for four characters and 17 entries, made on a new game and at each new day.
	 */
	private void resetStats() {
		statCounts = new int[4][17];
	}

	/**
	 * Starts true so that the first frame repaints; run clears it after each repaint.
	 */
	private static boolean needRepaint = true;
	public GameMIDlet midlet = null;
	private GameState state = null;

	private static int keysPressed;
	private static int keysReleased;
	// The key masks are changed by the key events' thread and by the game loop. The canvas itself
	// is no lock for them, because the loop holds it through each frame's sleep.
	private static final Object keyLock = new Object();

	private static Thread gameThread;
	private static boolean running = false;
	public static boolean hidden = false;

	/**
	 * cursor is reused by many screens: as the countdown on 10 and 20, the loader step on 40, the
	 * menu entry, and in a scene the menu entry or shop item number.
	 */
	private static int cursor = 0;
	private static int subCursor = 0;
	private static boolean firstRun = true;
	private static boolean showMessage = false;
	private static boolean yesSelected = true;
	private static boolean notEnoughMoney = false;
	private static boolean notEnoughStrength = false;

	private static int frameCount = 1;
	private static int recordFrame;

	/**
	 * Compared with now, the frame start, to space the one-second steps of the 190, 200 and rest
	 * screens.
	 */
	private static long lastTick = System.currentTimeMillis();
	private static long now;

	/**
	 * The active state: 10 and 20 show images, 30 waits for any key, 40 loads, 50 is the main menu
	 * and 70 the exit map. 72 to 74 are scenes, 90 settings, 100 help, 110 about and 140 the
	 * ending. 180 to 200 run activities over a scene, and 210 is the pause menu.
	 */
	private static int screen;
	/**
	 * Where screen goes back to, or, during loading, the screen being left.
	 */
	private static int returnScreen;
	public static int targetScreen;
	private static int subScreen;

	private static int speedIndex = 2;
	private static int frameInterval;

	private static Image background = null;
	private static Image overlayImage = null;
	private static Image dajiImage = null;
	private static Image danceImage = null;
	private static Image npcImage = null;

	private static Sprite talkBubble = null;
	private static Sprite resultBubble = null;
	private static Sprite player = null;
	private static Sprite npc1 = null;
	private static Sprite npc2 = null;
	private static Sprite fingerCursor = null;
	private static Sprite menuIcon = null;
	private static Sprite miniIcon = null;
	private static Sprite phone = null;
	private static Sprite headIcons = null;
	private static Sprite npc3 = null;
	private static TileMap tileMap = null;

	/**
	 * Indexed [row][column] for maps up to 8 wide and 16 tall.
	 */
	private short[][] mapData = new short[16][8];

	private static Board board1 = null;
	private static Board board2 = null;
	private static Board board3 = null;
	private static Board board4 = null;
	private static Board board5 = null;
	private static Board board6 = null;

	private static int layoutKind;
	private static int dirIndex;
	private static int lastDir;
	/**
	 * Walk frame sequences by dirIndex: 0 up, 1 down, 2 left and 3 right.
	 */
	private static final int[][] walkFrames = new int[][] { { 0, 1, 2 }, { 3, 4, 5 },
			{ 9, 10, 11 }, { 6, 7, 8 } };

	private static boolean talk1Active;
	private static boolean talk2Active;
	private static short npc1Id;
	private static short npc2Id;

	public static int[] favor = new int[4];
	/**
	 * Ordinary gains stop at maxFavor - 10; only checkFavorEvent sets the full 200.
	 */
	private static int maxFavor = 200;
	private static int talkResult;
	private static short talkTarget;
	private static int bubbleX;
	private static int bubbleY;

	private static int favorLevel;
	private static int lastMenuTier;

	public static int[][] statCounts = new int[4][17];
	public static boolean[] unlocked = new boolean[] { false, false, false, false };
	public static boolean[] helpSent = new boolean[] { false, false };
	public static boolean[][] milestoneDone = new boolean[4][5];

	public static boolean saveFlag = false;
	private static boolean eventPending = false;
	private static short eventCharId = 0;

	private static int eventDay;
	private static int eventKind = 0;

	public static Vector eventLog = new Vector();
	/**
	 * Shared by several screens: the typing position of the shop dialogue, the exit map
	 * destination, the gift slot, the rest dot count and the ending bar height.
	 */
	public static int textPos;
	/**
	 * listSize and listPages serve the log pages and, in the ending, the x positions of the
	 * sliding cards.
	 */
	private static int listSize;
	private static int listPages;
	private static int listIndex;

	public static int lastLocation;

	private static boolean buySuccess;
	private static int[] sceneOrder = null;

	/**
	 * 0 none, 1 exit, 3 rest, 8 shop, 10 top menu, 12 to 17 submenus and entry 13, and 64 the long
	 * rest after entry 64.
	 */
	private static short actionState = 0;

	private static short savedCursor;

	/**
	 * Counts the dance down in game minutes.
	 */
	private static int waitTicks = 0;

	private static boolean actionActive = false;
	private static Random random = null;

	public static int dayCount = 1;
	public static int hour = 8;
	public static int minute = 0;
	public static int tenMinutes = 0;
	/**
	 * Game minutes added per clock tick: 1 normally, 0 while the top menu is open and 10 during
	 * the dance.
	 */
	private static int timeStep = 1;

	public static int money;
	public static int[] inventory;
	public static int strength;

}
