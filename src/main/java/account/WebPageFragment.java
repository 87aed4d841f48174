/*
 * Shows one web page chosen by the WebKey argument. createBarConfig reads the key, resolves the
 * address with getPageUrl and stores it in url for the base class to load, and picks the toolbar
 * title from the same key. The address depends on the key, on the id_IsPlusApp flag read in
 * onCreateView, and on landscape or portrait. For the other help pages a LiteConfig entry can
 * replace the built-in address.
 */
package account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.host.FragmentBase.ToolbarConfig;
import app.log.TunnelSettings;
import app.session.SessionManager;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;
import config.LiteConfig;

public class WebPageFragment extends WebBaseFragment {
	private final String tag2 = "WebPage";
	private Bundle arguments;
	private boolean isPlusApp = false;

	/**
	 * Forgot-password, terms and privacy keys return at once and never consult LiteConfig. Terms
	 * and privacy take their base address from shared data and append the locale as lang. Other
	 * keys set a built-in address in tmp and a config id, and an unknown key leaves both empty.
	 */
	private String getPageUrl(String key) {
		String localeTag = DeviceUtils.getLocaleTag();
		String tmp  = "",id= "";
		if (key.equals("WebForgotPW")) {
			return "https://api.vendor.example/me/user/forgot_pwd?client_id=YOUR_CLIENT_ID&lang="
					+ localeTag + "&dtype=lite&redirect_uri=localhost";
		} else if (key.equals("WebTermsOfUse")){
			return (String) getData("GDPR_Tos_Url") + "?lang=" + localeTag;
		} else if (key.equals("WebPrivacyPolicy")) {
			return (String) getData("GDPR_Policy_url") + "?lang=" + localeTag;
		}
		
		// The Plus and Lite branches mirror each other and differ only in id prefixes and page
		// names.
		if (isPlusApp) {
			// Plus
			if (key.equals("WebCommingSoon")) {
				id = "APPpages.Plus_aOS.ComingSoon";
				tmp = "http://cdn.vendor.example/help/comingsoon.html";
			} else if (key.equals("WebNewsContent")) {
				// News content takes its address from SessionManager and sets no config id.
				tmp = SessionManager.getNewsUrl();
			}
			// Landscape selects tablet pages and portrait selects phone pages.
			if (LiteUtils.isLandscape(getActivity())) {
				if (key.equals("WebNewFeatures")) {
					tmp = "http://cdn.vendor.example/help_NewFeatures/Tablet/Plus/Android/NewFeatures_aPlus_t01.html";
					id = "APPpages.Plus_aOS.Help_NewFeatures_Landscape";
				} else if (key.equals("WebHowToUse")) {
					tmp = "http://cdn.vendor.example/help_2/List_CameraFeatures_tablet_aPlus.html";
					id = "APPpages.Plus_aOS.CameraFeatures_Landscape";
				} else if (key.equals("WebFAQ")) {
					tmp = "http://cdn.vendor.example/help_2/List_FAQ_tablet_aPlus.html";
					id = "APPpages.Plus_aOS.FAQ_Landscape";
				}
			} else {
				if (key.equals("WebNewFeatures")) {
					tmp = "http://cdn.vendor.example/help_NewFeatures/Phone/Plus/Android/NewFeatures_aPlus_p01.html";
					id = "APPpages.Plus_aOS.Help_NewFeatures_Portrait";
				} else if (key.equals("WebHowToUse")) {
					tmp = "http://cdn.vendor.example/help_2/List_CameraFeatures_phone_aPlus.html";
					id = "APPpages.Plus_aOS.CameraFeatures_Portrait";
				} else if (key.equals("WebFAQ")) {
					tmp = "http://cdn.vendor.example/help_2/List_FAQ_phone_aPlus.html";
					id = "APPpages.Plus_aOS.FAQ_Portrait";
				}
			}
		} else {
			// Lite
			if (key.equals("WebCommingSoon")) {
				id = "APPpages.Lite_aOS.ComingSoon";
				tmp = "http://cdn.vendor.example/help/comingsoon.html";
			} else if (key.equals("WebNewsContent")) {
				tmp = SessionManager.getNewsUrl();
			}
			if (LiteUtils.isLandscape(getActivity())) {
				if (key.equals("WebNewFeatures")) {
					tmp = "http://cdn.vendor.example/help_NewFeatures/Tablet/Lite/Android/NewFeatures_aLite_t01.html";
					id = "APPpages.Lite_aOS.Help_NewFeatures_Landscape";
				} else if (key.equals("WebHowToUse")) {
					tmp = "http://cdn.vendor.example/help_2/List_CameraFeatures_tablet_aLite.html";
					id = "APPpages.Lite_aOS.CameraFeatures_Landscape";
				} else if (key.equals("WebFAQ")) {
					tmp = "http://cdn.vendor.example/help_2/List_FAQ_tablet_aLite.html";
					id = "APPpages.Lite_aOS.FAQ_Landscape";
				}
			} else {
				if (key.equals("WebNewFeatures")) {
					tmp = "http://cdn.vendor.example/help_NewFeatures/Phone/Lite/Android/NewFeatures_aLite_p01.html";
					id = "APPpages.Lite_aOS.Help_NewFeatures_Portrait";
				} else if (key.equals("WebHowToUse")) {
					tmp = "http://cdn.vendor.example/help_2/List_CameraFeatures_phone_aLite.html";
					id = "APPpages.Lite_aOS.CameraFeatures_Portrait";
				} else if (key.equals("WebFAQ")) {
					tmp = "http://cdn.vendor.example/help_2/List_FAQ_phone_aLite.html";
					id = "APPpages.Lite_aOS.FAQ_Portrait";
				}
			}
		}
		
		// a configured URL overrides the built-in default
		String cfgUrl = (String) LiteConfig.getValue(id);
		// The config value wins only if it contains "http". A missing or empty value falls back to
		// tmp.
		if (cfgUrl != null && cfgUrl.contains("http")) {
			return cfgUrl;
		} else {
			return tmp;
		}
	}

	@Override
	protected ToolbarConfig createBarConfig() {
		ToolbarConfig config = new ToolbarConfig();
		config.titleColor = getResources().getColor(R.color.color_main);
		config.backgroundColor = getResources().getColor(R.color.white);
		arguments = getArguments();
		String key = arguments.getString("WebKey");
		// Sets the url field that the base class's initWebView loads.
		url = getPageUrl(key);
		TunnelSettings.logStageA(tag2, "getActionBarInfo", "getCfgUrl=" + url);
		if (key.equals("WebCommingSoon")) {
			config.title = getActivity().getString(R.string.comingsoon_title);
		} else if (key.equals("WebNewFeatures")) {
			config.title = getActivity().getString(R.string.newFeatures_title);
		} else if (key.equals("WebHowToUse")) {
			config.title = getActivity().getString(R.string.howtouse_title);
		} else if (key.equals("WebFAQ")) {
			config.title = getActivity().getString(R.string.faq_title);
		} else if (key.equals("WebNewsContent")) {
			String title = SessionManager.getNewsTitle();
			if (!TextUtils.isEmpty(title)) {
				// Titles longer than 16 characters are cut, so a 20-character title shows its
				// first 16 plus "...". A null or empty title leaves the title unset.
				if (title.length() > 16) {
					config.title = title.substring(0, 16) + "...";
				} else {
					config.title = title;
				}
			}
		} else if (key.equals("WebForgotPW")){
			config.title = getActivity().getString(R.string.Forgot_Password);
		} else if (key.equals("WebTermsOfUse")) {
			config.title = getActivity().getString(R.string.Terms_of_Use);
		} else if (key.equals("WebPrivacyPolicy")) {
			config.title = getActivity().getString(R.string.Privacy_Policy);
		}
		return config;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set before the base onCreateView runs, so any URL resolved during it uses the right Plus
		// or Lite branch.
		isPlusApp = (boolean) getData("id_IsPlusApp");
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
