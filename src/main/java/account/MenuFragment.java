/*
 * Builds the account menu screen: the toolbar title and account icon, a list of entry rows, and
 * the click routing for those rows. Row visibility depends on sign-in state, a model blacklist,
 * Google Play services and resource flags. createBarConfig reads the MenuEntry argument that
 * onLeftButtonClick later compares, and onCreateView calls bindViews once the base class has
 * inflated the layout. Each row click is first passed to trackEntryClick. It is then either handed
 * to dataListener as a key string when the screen is landscape, or opened as a new fragment
 * otherwise. The cloud NVR row first packs shared data into a CloudNvrData and stores it with
 * setData before navigating.
 */
package account;

import app.model.ItemQueue;
import app.model.AppInfo;
import app.model.TaskDetail;

import app.liveview.LocalDeviceFragment;
import app.liveview.RemoteDeviceFragment;

import app.sylelix.ui.NvrPageRouterFragment;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.TunnelSettings;
import app.openapi.OpenApiHelper;
import app.tunnel.TunnelManager;

import app.cloud.CloudNvrData;
import app.tracking.Analytics;
import app.session.SessionManager;
import config.LiteConfig;
import playservices.GooglePlayServicesHelper;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 選單
 *
 */
@SuppressWarnings("rawtypes")
public class MenuFragment extends BottomBarFragment implements
		View.OnClickListener {

	// for track
	private final String logTag10 = "MenuList";

	/**
	 * Filled from the MenuEntry argument each time the bar config is built; onLeftButtonClick
	 * compares it with tabLocal to pick where back leads.
	 */
	private String menuEntry = "";
	private final String tabLocal = "TabLocal";
	private final String tabRemote = "TabRemote";

	/**
	 * Reused by the portrait web-page clicks; each such click replaces both with new objects
	 * before opening.
	 */
	private Bundle bundle;
	private Fragment fragment;
	
	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		return buildActionBarInfo();
	}
		
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_menu;
	}

	/**
	 * Title rules in order: the app name by default, then mydlink+ when the shared id_IsPlusApp
	 * value is Boolean true, then the baby title whenever the package name matches, which
	 * overrides the plus title. Also stores the MenuEntry argument, so this needs a non-null
	 * arguments bundle.
	 */
	private FragmentBase.ToolbarConfig buildActionBarInfo() {
		menuEntry = getArguments().getString("MenuEntry");
		// action bar
		final String titleUpgrade = "mydlink+";
		String title = getResources().getString(R.string.app_name);
		Object objIsPlusApp = getData("id_IsPlusApp");
		if (objIsPlusApp != null) {
			if (objIsPlusApp instanceof Boolean) {
				if ((Boolean) objIsPlusApp)
					title = titleUpgrade;
			}
		}
		String packageName = getActivity().getPackageName();
		if (packageName.equalsIgnoreCase("com.drarano.mydlinkbaby"))
			title = getString(R.string.baby_title);

		FragmentBase.ToolbarConfig actionBarInfo = new FragmentBase.ToolbarConfig();
		actionBarInfo.title = title;
		actionBarInfo.titleColor = getResources().getColor(R.color.white);
		actionBarInfo.backgroundColor = getResources().getColor(R.color.blue1);


		// The left icon turns red when LiteUtils reports an unseen promotion for the current
		// session device list; refreshActionBarInfo and bindViews repeat the same test.
		List unseenDeviceList = SessionManager.getDeviceList();
		if (LiteUtils.hasUnseenPromotion(this.getActivity() , unseenDeviceList)) {
			actionBarInfo.leftIconRes = R.drawable.ic_account_red;
		}
		else {
			actionBarInfo.leftIconRes = R.drawable.ic_account;
		}


		actionBarInfo.rightIconRes = 0;

		return actionBarInfo;
	}

	/**
	 * Reads a flag from the dlink_lite20 preferences in private mode (0); an absent key counts as
	 * unsupported. The value is only read here, never written.
	 */
	private boolean isGooglePlayServiceSupported() {
		final String PREFERENCES = "dlink_lite20";
		Context context = this.getActivity();
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES,
				0);
		boolean flag = settings.getBoolean("isGooglePlayServiceSupported",
				false);
		return flag;

	}

	/**
	 * Pairs each device-info entry with every device-list entry whose user agent equals its name,
	 * so one entry with two matches yields two bindings and one with no match yields none. Missing
	 * lists become empty, giving an empty bindings list. Example: info names [A, B] and a list
	 * with user agents [B, B] give two bindings for B, one per session id. The result, plus the
	 * optional helpers and raw lists, is stored under CloudNVRDataDef along with page index 1002
	 * for NvrPageRouterFragment.
	 */
	private void prepareCloudNvrData() {
		CloudNvrData cloudNvrData = new CloudNvrData();
		
		// openapi ctrl
		Object o1 = getData("id_openapi_ctrl");
		// instanceof is false for null, so a missing helper leaves it unset.
		if(o1 instanceof OpenApiHelper)
			cloudNvrData.setOpenApiHelper((OpenApiHelper) o1);
		
		// device list
		Object o2 = getData("id_getDeviceInfo");
		Object o3 = getData("id_getDeviceList");
		
		// userServiceInfo
		Object o4 = getData("id_userServiceInfo");
		
		ArrayList datas = (o2 != null) ? (ArrayList) o2 : new ArrayList();
		ArrayList infos = (o3 != null) ? (ArrayList) o3 : new ArrayList();
		ItemQueue info = (o4 != null) ? (ItemQueue) o4 : new ItemQueue();
		
		List<CloudNvrData.DeviceBinding> tmp = new ArrayList<CloudNvrData.DeviceBinding>();
		for(TaskDetail data : (List<TaskDetail>) datas) {
			
			for(AppInfo in : (List<AppInfo>) infos) {
				if(data.getName().equals(in.getUserAgent())) {
					CloudNvrData.DeviceBinding bind = new CloudNvrData.DeviceBinding();
					bind.info = data;
					bind.sessionId = in.getSessionId();
					tmp.add(bind);
				}
			}
		}
		cloudNvrData.bindings = tmp;
		cloudNvrData.serviceInfo = info;
		
		// tunnel ctrl
		Object o5 = getData("id_tunnel_ctrl");
		// Each optional value is set only when present, leaving the CloudNvrData defaults
		// otherwise.
		if(o5 != null) {
			cloudNvrData.setTunnelManager((TunnelManager) o5);
		}
		
		// gemessenger
		Object o6 = getData("id_gemessenger");
		if(o6 != null) {
			cloudNvrData.setMessenger((Messenger) o6);
		}
		
		// device list
		Object o7 = getData("id_getDeviceList");
		if(o7 != null) {
			cloudNvrData.setDeviceList((List) o7);
		}
		// device info list
		Object o8 = getData("id_getDeviceInfo");
		if(o8 != null) {
			cloudNvrData.setDeviceInfoList((List) o8);
		}
		
		
		setData("CloudNVRDataDef", cloudNvrData);
		
		setData(NvrPageRouterFragment.pageIndexKey, 1002);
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
	 * Portrait simply goes back; landscape replaces this screen with the matching device list
	 * using slide animations and tells dataListener which list was shown. Any menuEntry other than
	 * tabLocal, including the initial empty string, takes the remote branch.
	 */
	@Override
	protected void onLeftButtonClick() {
		TunnelSettings.logStageA(logTag10, "onActionBarLeftButtonClick" , "MenuEntry="+menuEntry);
			
		if(menuEntry.equals(tabLocal)) {
			if(!LiteUtils.isLandscape(getActivity())) {
				navigateBack();
			} else {
				openFragmentAnimated(new LocalDeviceFragment(), "FgmtLocalDevice", R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
				if (dataListener != null) {
					dataListener.onFragmentData(MenuFragment.this, "key_toLocalDevice");
				}
			}
		} else {
			if(!LiteUtils.isLandscape(getActivity())) {
				navigateBack();
			} else {			
				openFragmentAnimated(new RemoteDeviceFragment(), "FgmtRemoteDevice", R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
				if (dataListener != null) {
					dataListener.onFragmentData(MenuFragment.this, "key_toRemoteDevice");
				}
			}
		}

	}

	@Override
	public void onBackKey() {
		super.onBackKey();
	}

	/**
	 * Only the news, FAQ, how-to-use and new-features rows send an analytics event, each with a
	 * value of 1; other ids send nothing.
	 */
	void trackEntryClick(int id) {
		if (id == R.id.layout_setting_continer_news)
			Analytics.getInstance(getActivity()).trackEvent("News",
					"Enter_News", "Enter_News", 1L);

		else if (id == R.id.layout_setting_continer_faq)
			Analytics.getInstance(getActivity()).trackEvent("FAQ", "Enter_FAQ",
					"Enter_FAQ", 1L);

		else if (id == R.id.layout_setting_continer_how_to_use)
			Analytics.getInstance(getActivity()).trackEvent("How_To_Use",
					"Enter_How_To_Use", "Enter_How_To_Use", 1L);

		else if (id == R.id.layout_setting_continer_features)
			Analytics.getInstance(getActivity()).trackEvent("New_Features",
					"Enter_New_Features", "Enter_New_Features", 1L);
	}

	@Override
	public void onClick(View v) {
		// Tracking runs before the switch, so the event is logged whatever the navigation below
		// does.
		trackEntryClick(v.getId());

		// Most cases follow one split: landscape sends a key through navigateByKey, portrait opens
		// the page itself with a back-stack tag.
		switch (v.getId()) {

			case R.id.layout_setting_continer_news:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toNews");			
				} else {
					openFragment(new NewsFragment(), "News");
				}
				break;

			case R.id.layout_setting_continer_newsoffers:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toNewsOffers");
				} else {
					openFragment(new SavedNewsListFragment(), "NewsOffers");
				}
				break;
				
			case R.id.layout_setting_continer_eshop:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toEShop");
				} else {
					openFragment(new DeviceListFragment(), "EShop");
				}
				break;	

			case R.id.layout_setting_continer_myapps:				
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toMyApps");
				} else {
					openFragment(new MyAppsFragment(), "MyApps");
				}
				break;

			case R.id.layout_setting_continer_myprofile:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toMyprofile");
				} else {
					openFragment(new MyProfileFragment(), "MyProfile");
				}					
				break;

			case R.id.layout_setting_continer_how_to_use:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toHowtouse");
				} else {
					// The three web rows share WebPageFragment and the WebPage tag, differing only
					// in the WebKey argument.
					bundle = new Bundle();
					bundle.putString("WebKey", "WebHowToUse");
					fragment = new WebPageFragment();
					fragment.setArguments(bundle);
					openFragment(fragment, "WebPage");
				}						
				break;

			case R.id.layout_setting_continer_features:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toFeatures");
				} else {
					bundle = new Bundle();
					bundle.putString("WebKey", "WebNewFeatures");
					fragment = new WebPageFragment();
					fragment.setArguments(bundle);
					openFragment(fragment, "WebPage");
				}	
				break;

			case R.id.layout_setting_continer_faq:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toFAQ");
				} else {
					bundle = new Bundle();
					bundle.putString("WebKey", "WebFAQ");
					fragment = new WebPageFragment();
					fragment.setArguments(bundle);
					openFragment(fragment, "WebPage");
				}	
				break;
				
			case R.id.layout_setting_continer_cloud_nvr:
				// Runs before either branch so CloudNVRDataDef is in place whichever way the page
				// is reached.
				prepareCloudNvrData();
				
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toCloudNvr");
				} else {
					openFragment(new NvrPageRouterFragment(), "FragmentGateway");
				}				
				break;

			case R.id.layout_setting_continer_placeholder:
				onPlaceholderClick();
				break;
				
			case R.id.layout_setting_continer_notification:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toNotification");
				} else {
					openFragment(new NotificationFragment(), "Notification");
				}			
				break;

			case R.id.layout_setting_continer_settings:
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toSettings");
				} else {
					openFragment(new SettingsFragment(), "Settings");
				}			
				break;

			case R.id.layout_setting_continer_about_dlink:
				// Region flags are checked in order: China first, then MobileCom, else the default
				// about page; each region branch breaks on its own so only one page opens.
				if (getResources().getBoolean(R.bool.IsChinaRegion)) {

					if(LiteUtils.isLandscape(getActivity())) {						
						navigateByKey("key_toAboutChina");
					} else {
						openFragment(new AboutChinaFragment(), "About");
					}
					break;
				} else if (getResources().getBoolean(R.bool.IsMobileComRegion)) {

					if(LiteUtils.isLandscape(getActivity())) {
					
						navigateByKey("key_toAboutMobileCom");
					} else {
						openFragment(new AboutMobileComFragment(), "About");
					}
					break;
				}
				
				if(LiteUtils.isLandscape(getActivity())) {
					navigateByKey("key_toAbout");
				} else {
					openFragment(new AboutFragment(), "About");
				}			
				break;
				
			default:
				break;
		}
	}

	private void onPlaceholderClick() {
	}

	/**
	 * Row views found in bindViews; they stay null until onCreateView has run.
	 */
	private View rootView;
	private LinearLayout myAppsLayout;	
	private LinearLayout faqLayout;
	private LinearLayout howToUseLayout;
	private LinearLayout aboutLayout;
	private LinearLayout newsLayout;
	private LinearLayout newsOffersLayout;
	private LinearLayout notificationLayout;
	private LinearLayout settingsLayout;
	private LinearLayout eShopLayout;
	private LinearLayout myProfileLayout;
	private LinearLayout placeholderLayout;
	private LinearLayout cloudNvrLayout;
	private ImageView accountImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the getLayoutId layout, so rootView must be set before bindViews
		// looks up the rows.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		bindViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Visibility is set in layers and later steps win: the Play-services preference, then sign-in
	 * state, then the resource flags, which can only hide. Rows the sign-in branches leave alone
	 * (settings, how-to-use, FAQ, features, about) keep their layout visibility unless a flag
	 * hides them.
	 */
	void bindViews() {
		myAppsLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_myapps);
		placeholderLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_placeholder);
		cloudNvrLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_cloud_nvr);
		notificationLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_notification);
		settingsLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_settings);
		newsLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_news);
		newsOffersLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_newsoffers);
		accountImage = (ImageView)rootView.findViewById(R.id.account_img);
		eShopLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_eshop);
		newFeaturesLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_features);
		howToUseLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_how_to_use);
		faqLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_faq);
		myProfileLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_myprofile);
		aboutLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_continer_about_dlink);
		myAppsLayout.setOnClickListener(this);
		placeholderLayout.setOnClickListener(this);
		cloudNvrLayout.setOnClickListener(this);
		notificationLayout.setOnClickListener(this);
		settingsLayout.setOnClickListener(this);
		newsLayout.setOnClickListener(this);
		newsOffersLayout.setOnClickListener(this);
		eShopLayout.setOnClickListener(this);
		newFeaturesLayout.setOnClickListener(this);
		howToUseLayout.setOnClickListener(this);
		faqLayout.setOnClickListener(this);
		myProfileLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		// The placeholder row is hidden when the account model name matches any entry of the
		// 2Router blacklist config list, ignoring case. A missing helper, a missing config value
		// or a non-list value leaves it visible, and any exception during the check is printed and
		// also leaves it visible.
		boolean isPlaceholderVisible = true;
		try {

			Object item = LiteConfig.getValue("Config.RecorderBlacklist.2Router");
			Object o1 = getData("id_openapi_ctrl");
			if(o1 != null && item != null) {
				String model = ((OpenApiHelper)o1).getAccount().getModelName();
				
				if(ArrayList.class.isInstance(item)) {
					ArrayList list = (ArrayList) item;
					for(Object _item : list) {
						if(model.equalsIgnoreCase((String) _item)) {
							isPlaceholderVisible = false;
							break;
						}
					}
				}				
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		// With the preference false the notification row starts hidden; the signed-in branch below
		// may show it again.
		if(!isGooglePlayServiceSupported()) {
			notificationLayout.setVisibility(View.GONE);
		}
		
		// Signed out: the account-only rows are hidden, while cloud NVR is left as it is.
		if(!SessionManager.isRemoteSigned()) {
			
			TunnelSettings.logStageA(logTag10, "initViews", "isRemoteSigned=false");

			myAppsLayout.setVisibility(View.GONE);
			placeholderLayout.setVisibility(View.GONE);
			notificationLayout.setVisibility(View.GONE);
			newsLayout.setVisibility(View.GONE);
			newsOffersLayout.setVisibility(View.GONE);
			eShopLayout.setVisibility(View.GONE);
			myProfileLayout.setVisibility(View.GONE);

		} else {
			TunnelSettings.logStageA(logTag10, "initViews", "isRemoteSigned=true");

			// Placeholder is shown first, then narrowed by the blacklist result.
			myAppsLayout.setVisibility(View.VISIBLE);
			placeholderLayout.setVisibility(View.VISIBLE);

			if(isPlaceholderVisible)
				placeholderLayout.setVisibility(View.VISIBLE);
			else
				placeholderLayout.setVisibility(View.GONE);
			
			cloudNvrLayout.setVisibility(View.VISIBLE);
			
			// With the preference false, the row is shown only when checkAvailability returns 0;
			// with it true, the row keeps its earlier state.
			if(!isGooglePlayServiceSupported()) {
				if (GooglePlayServicesHelper.getInstance().checkAvailability(getActivity()) == 0)
					notificationLayout.setVisibility(View.VISIBLE);
				else
					notificationLayout.setVisibility(View.GONE);
			}
			newsLayout.setVisibility(View.VISIBLE);
			newsOffersLayout.setVisibility(View.VISIBLE);			
			// Same unseen-promotion test as the toolbar icon, applied to the in-page account
			// image.
			List unseenDeviceList = SessionManager.getDeviceList();
			if (LiteUtils.hasUnseenPromotion(this.getActivity() , unseenDeviceList)) {
				accountImage.setImageResource(R.drawable.account_red);
			}
			else {
				accountImage.setImageResource(R.drawable.account_01);
			}
			
			eShopLayout.setVisibility(View.VISIBLE);
			myProfileLayout.setVisibility(View.VISIBLE);			
		}
		// show or hide by xml
		if (getResources().getBoolean(R.bool.IsMyAppsVisible) == false) {
			myAppsLayout.setVisibility(View.GONE);
		}
		
		String pkgName = getActivity().getPackageName();
		// The baby package hides My Apps regardless of flags or sign-in.
		if (pkgName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
			myAppsLayout.setVisibility(View.GONE);
		}
		
		if (getResources().getBoolean(R.bool.IsSettingCloudNvrVisible) == false) {
			cloudNvrLayout.setVisibility(View.GONE);
		}		
		
		if (getResources().getBoolean(R.bool.IsSettingPlaceholderVisible) == false) {
			placeholderLayout.setVisibility(View.GONE);
		}					
		
		if (getResources().getBoolean(R.bool.IsSettingNotificationVisible) == false) {
			notificationLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingSettingsVisible) == false) {
			settingsLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingNewsFeaturesVisible) == false) {
			newFeaturesLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingNewsVisible) == false) {
			newsLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingNewsOffersVisible) == false) {
			newsOffersLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingEshopVisible) == false) {
			eShopLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingHowToUseVisible) == false) {
			howToUseLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingFaqVisible) == false) {
			faqLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingMyProfileVisible) == false) {
			myProfileLayout.setVisibility(View.GONE);
		}
		if (getResources().getBoolean(R.bool.IsSettingAboutVisible) == false) {
			aboutLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing when there is no dataListener or the key is null; the listener decides what
	 * each key opens.
	 */
	void navigateByKey(String key) {
		if(dataListener != null && key!=null)
			dataListener.onFragmentData(this, key);
	}
	
	/**
	 * Rebuilds the whole bar config, which also re-reads MenuEntry, and updates both the toolbar
	 * icon and the in-page account image. If called before bindViews, accountImage is null, so the
	 * exception is caught and printed and setBarConfig is skipped.
	 */
	public void refreshActionBarInfo() {
		try {
			FragmentBase.ToolbarConfig info = createBarConfig();
			List unseenDeviceList = SessionManager.getDeviceList();
			if (LiteUtils.hasUnseenPromotion(this.getActivity() , unseenDeviceList)) {
				info.leftIconRes = R.drawable.ic_account_red;
				accountImage.setImageResource(R.drawable.account_red);				
			}
			else {
				info.leftIconRes = R.drawable.ic_account;
				accountImage.setImageResource(R.drawable.account_01);		
			}

			setBarConfig(info);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		
	}

	/**
	 * Features row, bound and hidden in bindViews like the other rows.
	 */
	private LinearLayout newFeaturesLayout;
}
