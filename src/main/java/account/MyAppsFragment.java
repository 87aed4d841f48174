/*
 * Shows a grid of apps listed in the config, using the tablet list in landscape and the phone list
 * otherwise. onCreateView sets the files directory path, fills the adapter from loadAppList and
 * attaches the click listener; the adapter and the listener both read the same appList. Each cell
 * shows an icon file saved under the files directory or a bundled fallback, dimmed when the
 * package is not installed. A click launches an installed package with two link extras, or opens
 * the app's intro page URI otherwise.
 */
package account;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.TunnelSettings;
import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;

import app.analytics.AnalyticsHelper;
import session.LinkBuilder;
import config.LiteConfig;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 應用程式資訊
 *
 */
public class MyAppsFragment extends BottomBarFragment {
	private final String logTag11 = "MyApps";
	private GridView appGrid;
	/**
	 * Status codes compared in the adapter and the click listener; getAppStatus returns
	 * statusInstalled or statusNotInstalled.
	 */
	private final int statusInstalled = 0;
	private final int statusNotInstalled = 1;
	private final int statusComingSoon = 2;
	private MyAppsFragment.AppGridAdapter appAdapter;
	/**
	 * Set by loadAppList; the click listener indexes it by grid position, so it must be the same
	 * list given to the adapter.
	 */
	private ArrayList appList;	
	/**
	 * Set in onCreateView before the adapter is attached, since getView builds icon paths from it.
	 */
	private String filesDirPath = null;

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig info = new FragmentBase.ToolbarConfig();
		info.titleColor = getResources().getColor(R.color.white);
		info.backgroundColor = getResources().getColor(R.color.blue1);
		info.title = getResources().getString(R.string.actionbar_main_title2);
		return info;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_my_apps;
	}

	@Override
	protected void onLeftButtonClick() {
	}

	@Override
	protected void onRightButtonClick() {
	}
	
	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		return null;
	}
	
	@Override
	protected boolean isTopBarVisible() {
		return false;
	}
	
	@Override
	protected void onLeftButtonClick2() {

	}
	
	@Override
	protected void onOkClick() {

	}
	
	@Override
	protected void onRightButtonClick2() {

	}

	/**
	 * Installed state is checked on each call, so each redraw or click reflects the current
	 * package state.
	 */
	private int getAppStatus(String pkgName) {
		if (AnalyticsHelper.isInstalled(getActivity(), pkgName))
			return statusInstalled;
		else
			return statusNotInstalled;
	}

	/**
	 * The initial empty list is replaced by the config list. A null config result leaves appList
	 * null, while the adapter substitutes an empty list, so the grid shows no cells.
	 */
	private ArrayList loadAppList() {			
		appList = new ArrayList();			
		if(LiteUtils.isLandscape(getActivity())){
			appList = LiteConfig.getTabletApps();
		} else {			
			appList = LiteConfig.getPhoneApps();
		}
		return appList;
	}
	
	/**
	 * Joins only the first two elements; null or fewer than two elements gives an empty string,
	 * and extra elements are ignored. Example: {"a", "b", "c"} gives "ab".
	 */
	public static String concatPair(String[] arg) {
		if (arg == null || arg.length < 2)
			return "";

		StringBuilder sb = new StringBuilder();
		sb.append(arg[0]).append(arg[1]);
		return sb.toString();
	}
	
	private String getFilesDirPath() {
		Context context = getActivity();
		return context.getFilesDir().getPath();
		
	}
	
	private void setupItemClickListener() {
		appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {

				// position indexes appList directly, matching the adapter's items because both
				// come from the same loadAppList call.
				LiteConfig.App app = (LiteConfig.App) appList.get(position);
				int status = getAppStatus(app.component);
				switch (status) {
					case statusInstalled:
						
						TunnelSettings.logStageA(logTag11, "initListener", app.component + " INSTALLED");
						// getLaunchIntentForPackage yields null when the package has no launchable
						// activity, and then nothing starts.
						Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(app.component);
	
						if (intent != null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setAction(app.action);
							final String identifier = "";
							final String countryCode = "";
							final String language = "";
							// The base link is built from an empty identifier, country and
							// language. The tracked link carries the user id and token when an
							// account is available, else empty strings.
							String baseLink = LinkBuilder.buildBaseLink(identifier, countryCode, language);
							String userId = "";
							String userToken = "";
							OpenApiHelper o1 = (OpenApiHelper) getDataManager().get("id_openapi_ctrl");
							UserAccount account = (o1 != null) ? o1.getAccount() : null;
							if (account != null) {
								userId = account.getUserId();
								userToken = account.getToken();
							}
							final String view = "lite";
							final String target = "launch";
							final String source = "";
							String trackedLink = LinkBuilder.buildTrackedLink(userId, userToken, view, target, source );
							
							
							// The launched app receives the base link as arg and the tracked link
							// as arg2.
							Bundle bundle = new Bundle();
							bundle.putString("arg", baseLink);
							bundle.putString("arg2", trackedLink);
							intent.putExtras(bundle);
							startActivity(intent);
						}
	
						break;
					case statusNotInstalled:
						
						TunnelSettings.logStageA(logTag11, "initListener", app.component + " NOINSTALL");
						
						// Parsing and starting are both inside the try, so a failure to open the
						// intro page is logged through logStageB rather than thrown.
						try {
							Uri uri = Uri.parse(concatPair(app.introPages));
							TunnelSettings.logStageA(logTag11, "initListener", "Uri.parse(" + concatPair(app.introPages) + ")" );
							intent = new Intent(Intent.ACTION_VIEW, uri);
							getActivity().startActivity(intent);
	
						} catch (Exception e) {
							e.printStackTrace();
							TunnelSettings.logStageB(logTag11, "initListener", "Intent NOINSTALL Uri exception, msg=" );
							TunnelSettings.logStageB(logTag11, "initListener", e.getMessage());
						}
						break;
					case statusComingSoon:
						
						TunnelSettings.logStageA(logTag11, "initListener", app.component + " COMINGSOON");
						
						Bundle bundle = new Bundle();
						bundle.putString("WebKey", "WebCommingSoon");
						WebPageFragment fragment = new WebPageFragment();
						fragment.setArguments(bundle);
						openFragment(fragment, "WebPage");
						break;
					default:
						break;
				}
			}
		});
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);				
		appGrid = (GridView) view.findViewById(R.id.appsGrid);
		// Resolved before setAdapter so the first getView already has the path.
		filesDirPath = getFilesDirPath();
		// The adapter is kept across view recreation on the same fragment instance, but its items
		// are reloaded each time.
		if(appAdapter==null)
			appAdapter = new MyAppsFragment.AppGridAdapter(getActivity());
		appAdapter.setItems(loadAppList());
		appGrid.setAdapter(appAdapter);
		setupItemClickListener();
		return view;
	}
	
	private class AppGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;
		ArrayList items;

		public AppGridAdapter(Context context) {
			this.context = context;
		}

		public void setItems(ArrayList items) {
			// A null list becomes empty, so getCount returns 0. The inflater is fetched here, so
			// setItems must run before the first getView.
			this.items = (items == null) ? new ArrayList() : items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Reuses recycled cells through the ViewHolder tag instead of repeating findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_my_apps_item, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
				holder.statusView = (ImageView) convertView.findViewById(R.id.app_status);
				holder.overlayLayout = (RelativeLayout) convertView.findViewById(R.id.layout_comingsoon_overlay);
				holder.badgeView = (ImageView) convertView.findViewById(R.id.app_icon_badge);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LiteConfig.App app = (LiteConfig.App) items.get(position);					
			// Example: name Cam with files dir /data/x/files looks for /data/x/files/apps/Cam.png.
			String fp = filesDirPath + "/apps/" + app.name+".png";
			Drawable appDrawable = null;
			
			if(DeviceUtils.fileExists(fp)) {
				appDrawable = Drawable.createFromPath(fp);					
			} else {		
				// Fallbacks are tested in order nvr, nas, home on the lower-cased name, so a name
				// holding both nvr and home gets the nvr icon. No match leaves the drawable null
				// and the icon empty.
				if(app.name.toLowerCase().contains("nvr")) {
					appDrawable = getActivity().getResources().getDrawable(R.drawable.nvr);				
				} else if(app.name.toLowerCase().contains("nas")){
					appDrawable = getActivity().getResources().getDrawable(R.drawable.nas);							
				} else if(app.name.toLowerCase().contains("home")){
					appDrawable = getActivity().getResources().getDrawable(R.drawable.home24);									
				}
			}
			
			int status = getAppStatus(app.component);

			switch (status) {
				case statusInstalled:
					holder.iconView.setImageDrawable(appDrawable);
					holder.statusView.setVisibility(View.INVISIBLE);
					holder.overlayLayout.setVisibility(View.INVISIBLE);
					break;
				case statusNotInstalled:
					holder.iconView.setImageDrawable(appDrawable);
					// setAlpha(int) takes 0 to 255, so 70 dims the icon and badge of a package
					// that is not installed.
					holder.iconView.setAlpha(70);
					holder.badgeView.setAlpha(70);					
					holder.statusView.setVisibility(View.VISIBLE);
					holder.overlayLayout.setVisibility(View.INVISIBLE);
					break;
				case statusComingSoon:
					holder.iconView.setVisibility(View.INVISIBLE);
					holder.statusView.setVisibility(View.INVISIBLE);
					holder.badgeView.setVisibility(View.INVISIBLE);
					holder.overlayLayout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			String appname = app.name;
			holder.nameView.setText(appname);
			return convertView;
		}

		final public class ViewHolder {
			public ImageView iconView;
			public TextView nameView;
			public ImageView statusView;
			public ImageView badgeView;
			public RelativeLayout overlayLayout;
		}
	}

}
