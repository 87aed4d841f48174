/*
 * Abstract CursorAdapter that builds both list rows and dropdown rows by inflating one layout
 * resource, leaving subclasses to fill views from the cursor.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class InflatingCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private int viewLayoutId;
	private int dropDownLayoutId;
	
	public InflatingCursorAdapter(Context context, int layout, Cursor c, boolean autoquery) {
		super(context, c, autoquery);
		viewLayoutId=layout;
		// Both IDs start as the constructor's layout, so list rows and dropdown rows look the
		// same.
		dropDownLayoutId=layout;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed so the layout's root parameters resolve against it, and false
        // because the adapter view adds the row itself.
        return inflater.inflate(viewLayoutId, parent, false);
    }

   @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
    	return inflater.inflate(dropDownLayoutId, parent, false);
    }
}
