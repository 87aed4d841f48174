package ui.router;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter for the provider picker (and the other pickers of the router screens). New rows
 * come from the layout the caller passes in.
 */
public class ProviderAdapter extends SimpleAdapter {

  /**
   * Constructor.
   *
   * @param context Context instance, expected to be an Activity.
   * @param data    Data to show.
   * @param resource Resource id for layout.
   * @param from String array for data to map.
   * @param to Array of view id for mapping destinations.
   */
  public ProviderAdapter(Context context, List<? extends Map<String, ?>>
      data, int resource, String[] from, int[] to) {

    super(context, data, resource, from, to);

    this.context = context;
    this.resource = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Without a recycled row, the row is inflated through the Activity, so context must be an
    // Activity. SimpleAdapter then binds into the row passed to it.
    if (convertView == null && context != null) {

      convertView = ((Activity) context)
          .getLayoutInflater()
          .inflate(resource, null);
    }

    return super.getView(position, convertView, parent);
  }

  Context context = null;
  int resource;
}
