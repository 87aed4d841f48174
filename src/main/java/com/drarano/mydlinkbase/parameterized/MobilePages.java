/*
 * Holds addresses of app pages, each stored as string parts taken from a JSON configuration.
 * createInstance builds a single shared instance and getInstance returns it, or null before the
 * first build. The constructor reads the root SharePort array and, from the first object of
 * Gphone_app, that object's SharePort, NewAppIntro, ComingSoon, Help, NewVersion and termsOfUse
 * arrays. FAQ, camera-feature and help-feature addresses are joined once from the phone entry (the
 * P fields) and once from the first Gtablet_app entry (the L fields).
 */
package com.drarano.mydlinkbase.parameterized;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobilePages {
	/**
	 * Replaced on every createInstance call; getInstance returns whichever instance was built
	 * last.
	 */
	private static MobilePages mobilePages = null;
    public final String[] mSharePort;
    public final String[] mAppSharePort;
    public final String[] mNewAppIntro;
    public final String[] mAppComingSoon;
    public final String[] mAppHelp;
    public final String[] mAppNewVersion;
    public final String[] mTeamsOfUse;
    /**
     * Each P value is joined from the phone entry and each L value from the tablet entry.
     */
    public final String mFaqP, mFaqL, mCameraFeaturesP, mCameraFeaturesL, mHelpNewFeaturesP, mHelpNewFeaturesL;
    

	private static final String TAG_SHAREPORT = "SharePort";

	private static final String TAG_NEWVERSION = "NewVersion";
	private static final String TAG_APPINTRO = "NewAppIntro";
	/**
	 * This key is the same as TAG_SHAREPORT but is looked up inside the phone app object, not at
	 * the root.
	 */
	private static final String TAG_APPSHAREPORT = "SharePort";
	private static final String TAG_APPSCOMING = "ComingSoon";
	private static final String TAG_APPSHELP = "Help";
	private static final String TAG_GPHONE_APP = "Gphone_app";
	private static final String TAG_GTABLET_APP = "Gtablet_app";
	private static final String TAG_TEAMS_OF_USE = "termsOfUse";

	private MobilePages(JSONObject jo){
		JSONArray appArray = jo.optJSONArray(TAG_SHAREPORT);
		// Every array field copies its elements through optString, so non-string entries become
		// text.
		mSharePort = new String[appArray.length()];
		for (int j = 0; j < appArray.length(); j++){
			mSharePort[j] = appArray.optString(j);
		}
		
		appArray = jo.optJSONArray(MobilePages.TAG_GPHONE_APP);//only Gphone_app
        JSONObject app = appArray.optJSONObject(0);
        
        appArray = app.optJSONArray(TAG_APPSHAREPORT);
        mAppSharePort = new String[appArray.length()];
        for (int j = 0; j < appArray.length(); j++){
        	mAppSharePort[j] = appArray.optString(j);
        }
        
        
        appArray = app.optJSONArray(TAG_APPINTRO );
        mNewAppIntro = new String[appArray.length()];
        for (int j = 0; j < appArray.length(); j++){
        	mNewAppIntro[j] = appArray.optString(j);
        }
        
        appArray = app.optJSONArray(TAG_APPSCOMING);
        mAppComingSoon = new String[appArray.length()];
        for (int j = 0; j < appArray.length(); j++){
        	mAppComingSoon[j] = appArray.optString(j);
        }
        
        appArray = app.optJSONArray(TAG_APPSHELP);
        mAppHelp = new String[appArray.length()];
        for (int j = 0; j < appArray.length(); j++){
        	mAppHelp[j] = appArray.optString(j);
        }
        
        appArray = app.optJSONArray(TAG_NEWVERSION);
        mAppNewVersion = new String[appArray.length()];
        for (int j = 0; j < appArray.length(); j++){
        	mAppNewVersion[j] = appArray.optString(j);
        }
        
        appArray = app.optJSONArray(TAG_TEAMS_OF_USE );
        mTeamsOfUse = new String[appArray.length()];
        for (int j = 0; j < appArray.length(); j++){
        	mTeamsOfUse[j] = appArray.optString(j);
        }

        appArray = jo.optJSONArray(TAG_GTABLET_APP);
        // With no Gtablet_app array, the L fields are joined from the phone entry and match the P
        // fields.
        JSONObject tablet = appArray == null ? app : appArray.optJSONObject(0);
        mFaqP = join(app, "FAQ"); mFaqL = join(tablet, "FAQ");
        mCameraFeaturesP = join(app, "CameraFeatures"); mCameraFeaturesL = join(tablet, "CameraFeatures");
        mHelpNewFeaturesP = join(app, "HelpNewFeatures"); mHelpNewFeaturesL = join(tablet, "HelpNewFeatures");
	}

	/** The parts of a page address, listed under tag, joined as getComingSoonUrl joins its own. */
	private static String join(JSONObject app, String tag) {
		// A missing tag gives an empty string; parts ["a/", "b"] give "a/b".
		JSONArray parts = app.optJSONArray(tag);
		StringBuilder url = new StringBuilder();
		for (int j = 0; parts != null && j < parts.length(); j++) url.append(parts.optString(j));
		return url.toString();
	}

	/**
	 * Replaces any earlier instance, so later getInstance calls see this one.
	 */
	public static MobilePages createInstance(JSONObject jo){
		mobilePages = new MobilePages(jo);
		return mobilePages;
	}
	
	public static MobilePages getInstance() {
		return mobilePages;
	}

	/**
	 * Joins the first two parts, so ["a/", "b"] gives "a/b".
	 */
	public String getComingSoonUrl(){
		if(mAppComingSoon != null)
			return mAppComingSoon[0] +mAppComingSoon[1];
		else
			return null;
	}
	
	/**
	 * Joins the first three parts, reading them from the instance held by createInstance.
	 */
	public String getSharePortUrl(){
		if(mSharePort != null)
			return mobilePages.mSharePort[0] +mobilePages.mSharePort[1] +mobilePages.mSharePort[2];
		else
			return null;
	}
	
	@Override
	public String toString() {
		return "MobilePages [mSharePort=" + Arrays.toString(mSharePort)
				+ ", mAppSharePort=" + Arrays.toString(mAppSharePort)
				+ ", mNewAppIntro=" + Arrays.toString(mNewAppIntro)
				+ ", mAppComingSoon=" + Arrays.toString(mAppComingSoon)
				+ ", mAppHelp=" + Arrays.toString(mAppHelp)
				+ ", mAppNewVersion=" + Arrays.toString(mAppNewVersion)
				+ ", mTermsOfUse=" + Arrays.toString(mTeamsOfUse)
				+ "]";
	}

}
