/*
 * Holds the outcome passed to listeners; data is copied into a new map and is never null.
 */
package app.recording;

import java.util.HashMap;

public class RecordingResult {
	public boolean success;
	public int index;
	public String command;
	public HashMap data;

	public RecordingResult(boolean success, int index, String command, HashMap data) {
		this.success = success;
		this.index = index;
		this.command = command;
		if (data != null) {
			this.data = new HashMap(data);
			return;
		}
		this.data = new HashMap();
	}
}
