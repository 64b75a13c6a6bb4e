package solvovio.debuglog;

/**
 * A named debug log. It prints nothing itself: each line it logs names
 * the log and goes to the console listeners of {@link DebugLogApplet}.
 */
public class DebugLog {
	private String name;

	public DebugLog(String name) {
		this.name = name;
	}

	public void log(String msg) {
		// Lines go out only through DebugLogApplet; with no listener added they are dropped.
		DebugLogApplet.sendLine(name + ": " + msg);
	}

	public void logError(String msg, Throwable t) {
		log(msg + " " + t);
	}
}
