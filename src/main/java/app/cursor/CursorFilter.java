/*
 * Filter that hands the real work to a callbacks object: running the query, reading and replacing
 * the current cursor, and turning a row into text. performFiltering runs on the Filter's worker
 * thread, and publishResults runs afterwards on the thread that posted the filter request.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
	interface CursorFilterCallbacks {

		public void changeCursor(Cursor cursor);

		public Cursor getCursor();

		public CharSequence convertToString(Cursor cursor);

		public Cursor runQueryOnBackgroundThread(CharSequence constraint);

	}

	CursorFilterCallbacks callbacks;

	CursorFilter(CursorFilterCallbacks client) {
		callbacks = client;
	}

	@Override
	public CharSequence convertResultToString(Object resultValue) {
		return callbacks.convertToString((Cursor) resultValue);
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		// A null cursor is reported as zero results with no values.
		Cursor cursor = callbacks.runQueryOnBackgroundThread(constraint);

		FilterResults results = new FilterResults();
		if (cursor != null) {
			results.count = cursor.getCount();
			results.values = cursor;
		} else {
			results.count = 0;
			results.values = null;
		}
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		Cursor oldCursor = callbacks.getCursor();

		// Null results, or the same cursor already in use, leave the current cursor alone.
		// Handling of the old cursor is left to changeCursor.
		if (results.values != null && results.values != oldCursor) {
			callbacks.changeCursor((Cursor) results.values);
		}
	}
}
