/*
 * Feeds a list of App entries to an AdapterView, turning each into a cell built from the app_item
 * layout with an icon, a name and status overlays. The list and the inflater both come from
 * setMyAppsList, so that method has to run after construction and before the adapter is asked for
 * counts or views. getView reuses recycled cells through a holder kept in the view tag, picks icon
 * and overlay visibility from the app's status, then sets the name.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.entity.App;

import java.util.List;

public class MyAppsAdapter extends BaseAdapter {
	List<App> myappsList;
	private Context context;
	private LayoutInflater mInflater;

	/**
	 * The inflater is obtained here, from the context given to the constructor.
	 */
	public void setMyAppsList(List<App> myappsList) {
		this.myappsList = myappsList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public MyAppsAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return myappsList.size();
	}

	@Override
	public Object getItem(int position) {
		return myappsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh cell looks up its child views; a recycled cell already carries its holder
		// in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.app_item, null);
			MyAppsHolder holder = new MyAppsHolder();
			holder.appIcon = (ImageView) convertView
					.findViewById(R.id.grid_apps_icon);
			holder.appName = (TextView) convertView
					.findViewById(R.id.grid_apps_name);
			holder.appUninst = (ImageView) convertView
					.findViewById(R.id.grid_apps_uninstall);
			holder.comingSoon = (RelativeLayout) convertView
					.findViewById(R.id.rl_comming_soon);
			holder.gridShader = (ImageView) convertView
					.findViewById(R.id.grid_shader);
			convertView.setTag(holder);
		}

		MyAppsHolder holder = (MyAppsHolder) convertView.getTag();
		App app = myappsList.get(position);
		// A null entry skips all binding and returns the cell as inflated or recycled.
		if (app != null) {
			// Icons are read from the cache directory by app name, e.g. an app named Camera gives
			// <cacheDir>/apps/Camera.png.
			String path = context.getCacheDir() + "/apps/" + app.mAppName + ".png";
			// status: 0 installed, 1 not installed, 2 coming soon
			switch (app.getAppStatus()) {
			case 0:
				holder.appIcon.setImageDrawable(Drawable.createFromPath(path));
				holder.appUninst.setVisibility(View.INVISIBLE);
				holder.comingSoon.setVisibility(View.INVISIBLE);
				break;
			case 1:
				holder.appIcon.setImageDrawable(Drawable.createFromPath(path));
				// ImageView image alpha runs 0 to 255, so 70 leaves the icon and shader at roughly
				// a quarter opacity.
				holder.appIcon.setAlpha(70);
				holder.gridShader.setAlpha(70);
				holder.appUninst.setVisibility(View.VISIBLE);
				holder.comingSoon.setVisibility(View.INVISIBLE);
				break;
			case 2:
				holder.appIcon.setVisibility(View.INVISIBLE);
				holder.appUninst.setVisibility(View.INVISIBLE);
				holder.gridShader.setVisibility(View.INVISIBLE);
				holder.comingSoon.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			holder.appName.setText(app.mAppName);
		}

		return convertView;
	}

	static class MyAppsHolder {
		public ImageView appIcon;
		public TextView appName;
		public ImageView appUninst;
		public RelativeLayout comingSoon;
		public ImageView gridShader;
	}
}
