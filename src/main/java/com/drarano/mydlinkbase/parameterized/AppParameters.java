/*
 * Parses app descriptions from a JSON configuration into a static list of read-only records, then
 * looks records up by LID or by name. createAppParameterList must run first: until then the list
 * is null, and every lookup returns false or null. Only the first element of the Gphone_app array
 * is read, and each named member of that element that is itself an object becomes one record. The
 * Gtablet_app key is declared but never read.
 */
package com.drarano.mydlinkbase.parameterized;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppParameters {
    
    /**
     * Shared by all static lookups and replaced as a whole on each createAppParameterList call;
     * null until the first call.
     */
    private static List<AppParameters> appParameterList = null;
    public final String mAppName;
    public final String mAppComponent;
    public final String mAppClass;
    public final String mAction ;
    public final String mXhdpi;
    public final String mHdpi;
    public final String mMdpi;
    public final String[] mIntro ;
    public final String mLid ;
    
    private static final String TAG_GPHONE_APP = "Gphone_app";
    private static final String TAG_GTABLET_APP = "Gtablet_app";
    
    //for Gphone_app
    private static final String TAG_NAME = "Name";
    private static final String TAG_COMPONENT = "component";
    private static final String TAG_CLASS = "class";
    private static final String TAG_ACTION = "action";
    private static final String TAG_XHDPI = "xhdpi";
    private static final String TAG_HDPI = "hdpi";
    private static final String TAG_MDPI = "mdpi";
    private static final String TAG_INTROPAGE = "IntroPage";
    private static final String TAG_LID = "LID";
    
    /**
     * Builds a name-only record in which every other field is null.
     */
    protected AppParameters(String name)
    {
    	this.mAppName=name;
    	this.mAppComponent=null;
    	this.mAppClass=null ;
    	this.mAction =null;
    	this.mXhdpi=null;
    	this.mHdpi=null;
    	this.mMdpi=null;
    	this.mIntro=null;
    	this.mLid=null;
    }
    
    /**
     * Copies references, so the copy shares the same mIntro array as the source.
     */
    protected AppParameters(AppParameters ap)
    {
    	this.mAppName=ap.mAppName;
    	this.mAppComponent=ap.mAppComponent;
    	this.mAppClass=ap.mAppClass;
    	this.mAction =ap.mAction;
    	this.mXhdpi=ap.mXhdpi;
    	this.mHdpi=ap.mHdpi;
    	this.mMdpi=ap.mMdpi;
    	this.mIntro=ap.mIntro;
    	this.mLid=ap.mLid;
    }
    
    /**
     * optString turns each missing key into an empty string rather than null. Only IntroPage can
     * be null, when that key is absent or is not an array; non-string array entries are converted
     * to text.
     */
    private AppParameters(JSONObject app){
    	
        mAppName = app.optString(TAG_NAME );
        mAppComponent = app.optString( TAG_COMPONENT);
        mAppClass  = app.optString(TAG_CLASS );
        mAction  = app.optString(TAG_ACTION );
        mXhdpi = app.optString(TAG_XHDPI);
        mHdpi = app.optString(TAG_HDPI);
        mMdpi = app.optString(TAG_MDPI);
        JSONArray ih = app.optJSONArray(TAG_INTROPAGE );
        if (ih != null){
            mIntro = new String[ih.length ()] ;
            for (int j = 0; j < ih .length (); j++){
                mIntro[j] = ih.optString(j);
            }
        }else{
            mIntro = null ;
        }
        mLid = app.optString(TAG_LID);
    }
    
    /**
     * Example: {"Gphone_app":[{"a":{...},"b":{...},"c":5}]} gives two records, because the
     * non-object value under "c" is skipped. The list is rebuilt even when jo has no Gphone_app
     * key, so an empty configuration leaves an empty list, not the previous one.
     */
    public static void createAppParameterList(JSONObject jo){
    	appParameterList = new ArrayList<AppParameters>();
    	
    	JSONArray appArray;
        appArray = jo.optJSONArray(TAG_GPHONE_APP);
        if (appArray != null){
            JSONObject app = appArray.optJSONObject(0);
            
            JSONArray appNames = app != null ? app.names() : null;
            if (app != null&& appNames!=null ){
            	for (int i = 0; i < appNames.length(); i++){
            		try
	                {
	                    // getString on the names array can throw; the catch is inside the loop, so
	                    // a bad name skips only that entry.
	                    JSONObject appInfo = app.optJSONObject(appNames.getString(i));
	                    if (appInfo != null){
	                    	AppParameters appParameters = new AppParameters(appInfo);
	                    	appParameterList.add(appParameters);
	                    }
	                }
	                catch (JSONException e)
	                {
	                    e.printStackTrace();
	                }
            	}
                
            }
        }
        
    }
    
    /**
     * Returns the live shared list itself, not a copy.
     */
    public static List<AppParameters> getAppParaList(){
    	return appParameterList;
    }
    
    /**
     * Uses an exact, case-sensitive match against each record's LID; a null or empty lid gives
     * false without scanning.
     */
    public static Boolean isSupportedLID(String lid){
        if(TextUtils.isEmpty(lid))
        {
        	return false;
        }
        else
        {
			List<AppParameters> listTemp = AppParameters.getAppParaList();
			if(listTemp != null)
			{
				for(AppParameters appParameters:listTemp)
				{
					if(appParameters.mLid.equals(lid))
					{
						return true;
					}
				}
				return false;
			}
			else
			{
				return false;
			}
        }
    }
    
    /**
     * Matches by containment, not equality: the trimmed query must contain the record's trimmed
     * name, and the first record in list order wins. For example, "Cam Pro 2" matches a record
     * named "Cam Pro". A record whose name was missing (an empty string) matches any non-empty
     * query.
     */
    public static AppParameters getAppParametersByString(String appName){
        if(TextUtils.isEmpty(appName))
        {
        	return null;
        }
        else
        {
			List<AppParameters> listTemp = AppParameters.getAppParaList();
			if(listTemp != null)
			{
				for(AppParameters appParameters:listTemp)
				{
					if(appName.trim().contains(appParameters.mAppName.trim()))
					{
						return appParameters;
					}
				}
				return null;
			}
			else
			{
				return null;
			}
        }
    }
    
    /**
     * Uses the same exact LID match as isSupportedLID but returns the first matching record.
     */
    public static AppParameters getAppParametersByLID(String lid){
        if(TextUtils.isEmpty(lid))
        {
        	return null;
        }
        else
        {
			List<AppParameters> listTemp = AppParameters.getAppParaList();
			if(listTemp != null)
			{
				for(AppParameters appParameters:listTemp)
				{
					if(appParameters.mLid.equals(lid))
					{
						return appParameters;
					}
				}
				return null;
			}
			else
			{
				return null;
			}
        }
    }
    
    
    /**
     * Joins the first two intro parts, so ["a/", "b.html"] gives "a/b.html". Any further parts are
     * ignored, and fewer than two gives an empty string.
     */
    public String getIntro()
    {
		if(mIntro!=null&&mIntro.length >= 2)
		{
			return mIntro[0]+mIntro[1];
		}
		else
		{
			return "";
		}
    }
    
	@Override
	public String toString()
	{
		return "AppParameters [" +
				"mAppName=" + mAppName +
				", mAppClass=" + mAppClass +
				", mAppComponent=" + mAppComponent +
				", mAction=" + mAction +
				", mXhdpi=" + mXhdpi +
				", mHdpi=" + mHdpi +
				", mMdpi=" + mMdpi +
				", mIntro=" + Arrays.toString(mIntro) +
				", mLid=" + mLid +
				"]";
	}
    
}
