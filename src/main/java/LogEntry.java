/**
 * One message of the phone log: who sent it, on which day, and which text (kind).
 */
public class LogEntry {

	public short charId;
	public int day;
	public int kind;

	public LogEntry(short charId, int day, int kind) {
		this.charId = charId;
		this.day = day;
		this.kind = kind;
	}
}
