/*
 * Shows the forgot-password, terms-of-use or privacy-policy page picked by the "WebKey" argument.
 * createBarConfig sets both the toolbar title and pageUrl for that key, and WebBaseFragment loads
 * the URL. Each URL carries a lang value from getLocaleTag.
 */
package app.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.host.FragmentBase;

import java.util.Locale;

public class WebPageFragment extends WebBaseFragment {
    private Bundle arguments;
    private final String pageTag = "Wizard_WebPage";

    /**
     * Uses the language alone, except that "zh" always gets its country and "pt" gets it only with
     * "BR": zh/TW gives "zh_TW", pt/BR gives "pt_BR", pt/PT gives "pt", and an empty language
     * gives "en".
     */
    private String getLocaleTag() {
        String lang = "en";
        String country = "";
        try {
            lang = Locale.getDefault().getLanguage();
            country = Locale.getDefault().getCountry();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String result = lang;
        if (result == null || result.isEmpty()) {
            result = "en";
        } else if (result.equals("zh")) {
            result = result + "_" + country;
        } else if (result.equals("pt") && country.equals("BR")) {
            result = result + "_" + country;
        }
        return result;
    }

    private String buildPageUrl(String key) {
        String suffix = getLocaleTag();
        String baseUrl;
        // The forgot-password URL is fixed. The other two bases come from the shared data keys
        // "GDPR_Tos_Url" and "GDPR_Policy_url", and any other key yields an empty URL.
        if (key.equals("WebForgotPW")) {
            baseUrl = "https://api.account.example/me/user/forgot_pwd?client_id=YOUR_CLIENT_ID&lang=" + suffix + "&dtype=lite&redirect_uri=localhost";
        } else if (key.equals("WebTermsOfUse")) {
            baseUrl = (String) getData("GDPR_Tos_Url") + "?lang=" + getLocaleTag();
        } else if (key.equals("WebPrivacyPolicy")) {
            baseUrl = (String) getData("GDPR_Policy_url") + "?lang=" + getLocaleTag();
        } else {
            baseUrl = "";
        }
        return baseUrl;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.titleColor = getResources().getColor(ThemeColors.titleColor);
        config.backgroundColor = getResources().getColor(ThemeColors.backgroundColor);
        // Arguments must hold "WebKey"; an unrecognized key leaves the title unset and pageUrl
        // empty.
        arguments = getArguments();
        String key = arguments.getString("WebKey");
        pageUrl = buildPageUrl(key);
        if (key.equals("WebForgotPW")) {
            config.title = getActivity().getString(ResIds.forgotPasswordTitleText);
        } else if (key.equals("WebTermsOfUse")) {
            config.title = getActivity().getString(ResIds.termsOfUseTitleText);
        } else if (key.equals("WebPrivacyPolicy")) {
            config.title = getActivity().getString(ResIds.privacyPolicyTitleText);
        }
        return config;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
