/*
 * Saves the game as nine record-store records and loads them back into GameCanvas's static fields.
 * Each write method builds one record in memory through begin, and end then stores it under a
 * fixed id. The read methods open a record by id and read the same sequence of values back. Arrays
 * are stored as a length followed by their elements, so readers size each array from the stored
 * length. Any write or read call needs openRecord first and closeRecord afterwards, because they
 * all use the shared store field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game, kept in a record store, one record a part, in the order saveGame writes them:
 * 1 header (scene, place, saveFlag), 2 settings (helpSent, unlocked), 3 actors (money,
 * strength), 4 favors, 5 clock (day, hour, tenMinutes, minute), 6 milestones, 7 inventory, 8 daily
 * action counts, 9 the message log. A later save replaces each record in place. The read* calls
 * put the parts back into GameCanvas's public static fields.
 */
public class GameState {

	public GameState(GameCanvas canvas) {
	}

	/**
	 * Opens and closes the store by itself and leaves the store field null, so it should not be
	 * called between another caller's openRecord and closeRecord. A store with no save yet gives
	 * 0.
	 */
	public int recordCount() {
		openRecord();
		int count = 0;
		try {
			count = store.getNumRecords();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		closeRecord();
		return count;
	}

	public void openRecord() {
		try {
			// The true flag creates the store when it is missing, so the first open gives an empty
			// store. If opening fails, the error is only printed and store keeps its previous
			// value.
			store = RecordStore.openRecordStore("save", true);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	public void closeRecord() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		// Any read or write after this needs a new openRecord.
		store = null;
	}

	public void writeCore(int scene, int place, int day, int hour, int minute, int tenMinutes, int money,
			int strength, boolean saveFlag, boolean[] helpSent, int[] favor, boolean[] unlocked) {
		try {
			// Records are ended in ascending id order. On an empty store, end adds each one, and
			// the store hands out ids 1, 2, 3 in that order, so this order must match the ids
			// passed to end.
			DataOutputStream out = begin();
			out.writeInt(scene);
			out.writeInt(place);
			out.writeBoolean(saveFlag);
			end(1);
			out = begin();
			// helpSent goes before unlocked in the same record, and readSettings reads them back
			// in that order.
			writeBooleans(out, helpSent);
			writeBooleans(out, unlocked);
			end(2);
			out = begin();
			out.writeInt(money);
			out.writeInt(strength);
			end(3);
			out = begin();
			writeInts(out, favor);
			end(4);
			out = begin();
			// The stored order is day, hour, tenMinutes, minute, which differs from the parameter
			// order. readClock follows the stored order.
			out.writeInt(day);
			out.writeInt(hour);
			out.writeInt(tenMinutes);
			out.writeInt(minute);
			end(5);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void writeMilestones(boolean[][] milestoneDone) {
		try {
			DataOutputStream out = begin();
			// The outer length comes first, then each row with its own length, so rows may differ
			// in size.
			out.writeInt(milestoneDone.length);
			for (int i = 0; i < milestoneDone.length; i++)
				writeBooleans(out, milestoneDone[i]);
			end(6);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void writeInventory(int[] inventory) {
		try {
			writeInts(begin(), inventory);
			end(7);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void writeStats(int[][] statCounts) {
		try {
			DataOutputStream out = begin();
			out.writeInt(statCounts.length);
			for (int i = 0; i < statCounts.length; i++)
				writeInts(out, statCounts[i]);
			end(8);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void writeLog(Vector eventLog) {
		try {
			DataOutputStream out = begin();
			// After the 4-byte count, each entry takes 10 bytes: a 2-byte charId and two 4-byte
			// ints. For example, 3 entries make 4 + 30 = 34 bytes.
			out.writeInt(eventLog.size());
			for (int i = 0; i < eventLog.size(); i++) {
				LogEntry entry = (LogEntry) eventLog.elementAt(i);
				out.writeShort(entry.charId);
				out.writeInt(entry.day);
				out.writeInt(entry.kind);
			}
			end(9);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The saved scene goes to targetScreen, and the place both to lastLocation and to the world
	 * map's highlight.
	 */
	public void readHeader() {
		try {
			DataInputStream in = read(1);
			GameCanvas.targetScreen = in.readInt();
			GameCanvas.lastLocation = GameCanvas.textPos = in.readInt();
			GameCanvas.saveFlag = in.readBoolean();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void readSettings() {
		try {
			DataInputStream in = read(2);
			GameCanvas.helpSent = readBooleans(in);
			GameCanvas.unlocked = readBooleans(in);
			in = read(6);
			GameCanvas.milestoneDone = new boolean[in.readInt()][];
			for (int i = 0; i < GameCanvas.milestoneDone.length; i++)
				GameCanvas.milestoneDone[i] = readBooleans(in);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void readActors() {
		try {
			DataInputStream in = read(3);
			GameCanvas.money = in.readInt();
			GameCanvas.strength = in.readInt();
			// Inventory (record 7) and the log (record 9) are loaded here together with money and
			// strength.
			GameCanvas.inventory = readInts(read(7));
			in = read(9);
			// The log is emptied first so that loading replaces it rather than appending to it.
			// The saved count then decides how many entries are read.
			GameCanvas.eventLog.removeAllElements();
			for (int i = in.readInt(); i > 0; i--)
				GameCanvas.eventLog.addElement(new LogEntry(in.readShort(), in.readInt(), in.readInt()));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void readFavors() {
		try {
			// Favors come from record 4 and the daily counts from record 8.
			GameCanvas.favor = readInts(read(4));
			DataInputStream in = read(8);
			GameCanvas.statCounts = new int[in.readInt()][];
			for (int i = 0; i < GameCanvas.statCounts.length; i++)
				GameCanvas.statCounts[i] = readInts(in);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void readClock() {
		try {
			DataInputStream in = read(5);
			GameCanvas.dayCount = in.readInt();
			GameCanvas.hour = in.readInt();
			GameCanvas.tenMinutes = in.readInt();
			GameCanvas.minute = in.readInt();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private DataOutputStream begin() {
		bytes = new ByteArrayOutputStream();
		return new DataOutputStream(bytes);
	}

	/**
	 * Stores what was written since begin as record id, over the old record where there is one.
	 */
	private void end(int id) throws IOException {
		// When the store already holds at least id records, record id is overwritten in place.
		// Otherwise addRecord appends, and the new id equals id only when ids 1 to id-1 already
		// exist. For example, end(1) on an empty store adds id 1, and a later save over 9 records
		// sets id 1 in place.
		byte[] data = bytes.toByteArray();
		try {
			if (store.getNumRecords() >= id)
				store.setRecord(id, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		} catch (RecordStoreException ex) {
			// Record-store errors are rethrown as IOException so that each caller's single catch
			// handles them.
			throw new IOException(ex.toString());
		}
	}

	private DataInputStream read(int id) throws IOException {
		try {
			// A missing id raises a RecordStoreException, which reaches the caller as an
			// IOException.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		} catch (RecordStoreException ex) {
			throw new IOException(ex.toString());
		}
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeInt(values[i]);
	}

	private static void writeBooleans(DataOutputStream out, boolean[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeBoolean(values[i]);
	}

	private static int[] readInts(DataInputStream in) throws IOException {
		// A stored length of 0 gives an empty array. The length must match what writeInts wrote,
		// or every later field is misread.
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readInt();
		return values;
	}

	private static boolean[] readBooleans(DataInputStream in) throws IOException {
		boolean[] values = new boolean[in.readInt()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readBoolean();
		return values;
	}

	/**
	 * The open store shared by every read and write between openRecord and closeRecord.
	 */
	private RecordStore store = null;
	/**
	 * Holds the record being built between begin and end; each begin replaces it.
	 */
	private ByteArrayOutputStream bytes = null;
}
