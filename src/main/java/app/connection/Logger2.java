/*
 * Prints a tagged message to standard output as "[tag] message".
 */
package app.connection;

public abstract class Logger2 {
	public static void log(String tag, String message) {
        System.out.println(String.format("[%s] %s", tag, message));
	}
}
