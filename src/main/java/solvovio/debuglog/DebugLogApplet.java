package solvovio.debuglog;

import java.util.Enumeration;
import java.util.Observer;
import java.util.Vector;

/**
 * Hands the lines of every DebugLog on to its console listeners.
 */
public class DebugLogApplet {
	private static Vector listeners = new Vector();

	/**
	 * Adds a console listener: from now on it gets every line that any
	 * DebugLog logs, as update(null, line).
	 */
	public static void addCL(Observer listener) {
		// Listeners are never removed, and one added twice gets each line twice.
		listeners.addElement(listener);
	}

	static void sendLine(String line) {
		for ( Enumeration e = listeners.elements(); e.hasMoreElements(); )
			((Observer) e.nextElement()).update(null, line);
	}
}
