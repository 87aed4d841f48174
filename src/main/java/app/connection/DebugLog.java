/*
 * Provides a static logging hook whose body discards every message passed to it.
 */
package app.connection;

public abstract class DebugLog {
	
	public static void log(String message) {
	}
}
