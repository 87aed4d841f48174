/*
 * Builds and queries a static, process-wide table of supported devices.
 * parseDeviceMappingJsonString reads a server JSON document and passes its mobile-page, ad-region
 * and third-party-app sections to other singletons. It starts icon downloads sized for the screen
 * density and turns each hardware-version object under the Device section's five category arrays
 * into one DeviceParameters.DeviceParameter entry. Constructing the helper replaces the shared
 * table and resets the shared position counter, so construction must come before parsing; after
 * that, the static getters and the DeviceParameters methods answer model, version, icon, app and
 * feature questions from that table. getLocalDeviceFeatures answers a separate question from a
 * bundled or downloaded model.yml, which it parses once and caches.
 */
package com.drarano.mydlinkbase.parameterized;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.entity.UserPhone;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every instance and every static caller share one table; an instance
 * exists to reset that table and to run the parse into it.
 */
public class ParameterizedSupportDeviceHelper{

	/**
	 * Top-level section keys of the server JSON document read by parseDeviceMappingJsonString.
	 */
	private static final String TAG_PUBLISHED = "Published";
	private static final String TAG_MOBLIEPAGES = "mobliepages";
	private static final String TAG_3RDAPP = "3RDApp";
	private static final String TAG_CONFIG = "Config";
	/**
	 * Keys inside Config.AD; each one holds an array of region codes.
	 */
	private static final String TAG_CONFIG_AD = "AD";
	private static final String TAG_CONFIG_AD_ON = "on_admob";
	private static final String TAG_CONFIG_AD_INHOUSE = "on_inhouse";
	private static final String TAG_CONFIG_AD_OFF = "off";
	private static final String TAG_CONFIG_LID = "LID";
	private static final String TAG_DEVICE = "Device";

	//Category
	private static final String TAG_CATEGORY_CAMERA = "Camera";
	/**
	 * Category values stored in each entry; the == checks in the model-name getters rely on these
	 * being the same interned literals as the TAG_ constants compared there.
	 */
	private static final String TAG_CATEGORY_ROUTER = "Router";
	private static final String TAG_CATEGORY_NAS = "NAS";
	private static final String TAG_CATEGORY_NVR = "NVR";
	private static final String TAG_CATEGORY_OTHER = "Other";
	

	//Category in Device
	private static final String TAG_CAMERA = "Camera";
	/**
	 * Array keys under Device, read in this fixed order; the position of each array in that order
	 * decides the category stored. The last key is upper case, while the category stored for it is
	 * not.
	 */
	private static final String TAG_ROUTER = "Router";
	private static final String TAG_NAS = "NAS";
	private static final String TAG_NVR = "NVR";
	private static final String TAG_OTHER = "OTHER";

	//Camera 屬性
	private static final String TAG_MODEL = "Model";
	/**
	 * Keys inside one HW object of a device.
	 */
	private static final String TAG_XHDPI_IN_DEVICE = "xhdpi";
	private static final String TAG_HDPI_IN_DEVICE = "hdpi";
	private static final String TAG_MDPI_IN_DEVICE = "mdpi";
	private static final String TAG_COMINGSOON = "aOSComingSoon";
	private static final String TAG_FEATURE = "Feature";
	private static final String TAG_OPTION = "Option";
	private static final String TAG_IPHONE_APP_IN_DEVICE = "iPhone_app";
	private static final String TAG_IPAD_APP_IN_DEVICE = "iPad_app";
	private static final String TAG_GPHONE_APP_IN_DEVICE = "Gphone_app";
	private static final String TAG_GTABLET_APP_IN_DEVICE = "Gtablet_app";
	private static final String TAG_PUSH_SUB = "Push_sub";
	/**
	 * Same key text as TAG_GPHONE_APP_IN_DEVICE; getGphoneApps passes this one to
	 * getStringByModel.
	 */
	private static final String TAG_GPHONE_APP = "Gphone_app";
	
	//Option 屬性
	private static final String TAG_OVERWRITE_AUDIO_URL = "OVERWRITE_AUDIO_URL";
	/**
	 * Keys of the per-entry options map; Power, Outfit and WPS come straight from the HW object,
	 * and OVERWRITE_AUDIO_URL comes from its nested Option object.
	 */
	private static final String TAG_POWER = "Power";
	private static final String TAG_OUTFIT = "Outfit";
	private static final String TAG_WPS = "WPS";

	/** Camera models of the table, each once, in table order. */
	public static List<String> getAllCameraModels() {
		// Reads the static deviceParameters, which is null until a helper has been constructed. A
		// model with several hardware versions appears once, at its first position.
		List<String> models = new ArrayList<String>();
		for (DeviceParameters.DeviceParameter d : deviceParameters.deviceList) {
			if ("Camera".equals(d.category) && !models.contains(d.model)) models.add(d.model);
		}
		return models;
	}

	/**
	 * Returns the ver text of each entry whose model matches exactly, in table order, with
	 * duplicates kept; an unknown model gives an empty list. Versions are kept as the server wrote
	 * them, not folded to a first letter.
	 */
	public static List<String> getHWVersionByModel(String model) {
		List<String> versions = new ArrayList<String>();
		for (DeviceParameters.DeviceParameter d : deviceParameters.deviceList) {
			if (d.model.equals(model)) versions.add(d.ver);
		}
		return versions;
	}

	/**
	 * Looks up one option of the first entry whose model and version match exactly, case included;
	 * unlike getDeviceParameter there is no first-letter folding and no fallback, so "A1" will not
	 * find an entry stored as "A". Returns null when no entry matches or the key was never set.
	 */
	private static String option(String model, String hw, String key) {
		for (DeviceParameters.DeviceParameter d : deviceParameters.deviceList) {
			if (d.model.equals(model) && d.ver.equals(hw)) return d.options == null ? null : d.options.get(key);
		}
		return null;
	}

	/** Name of the power-on picture and text of a model's hardware version. */
	public static String getPower(String model, String hw) { return option(model, hw, TAG_POWER); }

	/** Name of the outfit picture that shows the model in the device list of the set-up. */
	public static String getOutfit(String model, String hw) { return option(model, hw, TAG_OUTFIT); }

	/** The WPS set-up steps, or null when the model has no WPS. */
	public static String[] getWps(String model, String hw) {
		// The stored value is the comma-joined list built during parsing, so splitting restores
		// the steps: "s1,s2" gives {"s1","s2"}. An empty string, which comes from an empty WPS
		// array, is treated like absence. A step that itself contains a comma is split in two.
		String wps = option(model, hw, TAG_WPS);
		return wps == null || wps.isEmpty() ? null : wps.split(",");
	}

	/**
	 * Cache of model.yml: the key is the model plus "-" plus the hardware letter, and the value
	 * maps a firmware version to the raw feature text between brackets. It is built lazily on the
	 * first getLocalDeviceFeatures call and kept for the life of the process.
	 */
	private static Map<String, Map<String, String>> mLocalDeviceListMap = null;
	
	/**
	 * The shared device table, replaced by each helper construction; static methods and outside
	 * callers read it directly, so it is null before the first construction.
	 */
	public static DeviceParameters deviceParameters = null;
	
	public static int position = -1; // index of the last added DeviceParameter
	
	/**
	 * Constructing discards the previous table at once, before any new JSON is parsed, so callers
	 * see an empty table between construction and parse.
	 */
	public ParameterizedSupportDeviceHelper() {
		getDeviceParameters();
	}
	
	private void getDeviceParameters()
	{
		position = -1; // re-init the parameter
		if(deviceParameters!=null){
			deviceParameters=null;	//先清空，要一直取得剛更新的資料
		}
		// A fresh list together with position -1 keeps position equal to deviceList.size() - 1,
		// which addOption depends on.
		deviceParameters	= new DeviceParameters();
	}
	
	/**
	 * Parses the server document section by section: mobliepages, Config, 3RDApp, then Device.
	 * Invalid JSON is printed and leaves the table empty, and a missing section is skipped. When
	 * isUpDateIcon is true, one icon download starts per app and per device version, at the
	 * resolution chosen from the screen density. Entries are appended to the table that the
	 * constructor created, so parsing twice without a new helper lists them twice.
	 */
	public void parseDeviceMappingJsonString(Context context, String jDeviceStr, boolean isUpDateIcon){

		JSONObject oRoot = null;
		try {
			oRoot = new JSONObject(jDeviceStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (oRoot != null){
			
			JSONObject	oPublished = oRoot.optJSONObject(TAG_PUBLISHED);
			
			JSONObject oMobliepages = oRoot.optJSONObject(TAG_MOBLIEPAGES);
			if (oMobliepages != null) {
				// Hands the whole mobliepages object to the MobilePages singleton; the log line
				// reads that singleton back, so it must come after creation.
				MobilePages.createInstance(oMobliepages);
				Loger.d("MobilePages", MobilePages.getInstance().toString());
			}

			JSONObject oConfig = oRoot.optJSONObject(TAG_CONFIG);

			if (oConfig != null) {
				JSONObject oAD = oConfig.optJSONObject(TAG_CONFIG_AD);
				AppInfo appConfig = AppInfo.getInstance(context);
				if (oAD != null) {
					
					JSONArray aAdmobOn =  oAD.optJSONArray(TAG_CONFIG_AD_ON);
					JSONArray aInhouse = oAD.optJSONArray(TAG_CONFIG_AD_INHOUSE);
					JSONArray aAdmobOff = oAD.optJSONArray(TAG_CONFIG_AD_OFF);
					
					//無條件轉成小寫
					if(aAdmobOn != null) {
						// Region codes are lowercased before storing, so "TW" and "tw" in the JSON
						// become the same text; a non-string element is stored in its string form
						// through optString.
						ArrayList<String> list = new ArrayList<String>();
						for(int i = 0; i < aAdmobOn.length();i++) {
							list.add(aAdmobOn.optString(i).toLowerCase());
						}
						appConfig.setAdmobOnRegonArray(list);
					}

					if(aAdmobOff != null) {
						ArrayList<String> list = new ArrayList<String>();
						for(int i = 0; i < aAdmobOff.length();i++) {
							list.add(aAdmobOff.optString(i).toLowerCase());
						}
						appConfig.setAdmobOffRegonArray(list);
					}
				}
			}
			
			// 解析3rdApp
			JSONObject O3rdApp = oRoot.optJSONObject(TAG_3RDAPP);
			if (O3rdApp != null){				
				// createAppParameterList fills the static list that the icon loop below iterates.
				AppParameters.createAppParameterList(O3rdApp);
				
				Loger.d("appParameters", AppParameters.getAppParaList().toString());
				
				if(isUpDateIcon){ //是否要更新ICON
					//更新icon
					for (AppParameters appPara : AppParameters.getAppParaList()){
						
						// Density buckets: up to 160 dpi (DENSITY_DEFAULT) takes mdpi, up to 240
						// (DENSITY_HIGH) takes hdpi, and anything higher takes xhdpi, so a 320 dpi
						// phone gets the xhdpi URL. App icons go to /apps under the app name;
						// device icons below go to /icon with no name passed.
						int density = UserPhone.getUserPhone().getDensityDpi();
						
						// 更新Icon, 為了讓資料保有彈性, 因此各DPI icon分開存, 可依使用者螢幕DPI取用
						if(density <= DisplayMetrics.DENSITY_DEFAULT){
							DlinkUtils.AsyncDownloadFile(context, appPara.mMdpi, "/apps", appPara.mAppName);
							
						} else if (density <= DisplayMetrics.DENSITY_HIGH){
							DlinkUtils.AsyncDownloadFile(context, appPara.mHdpi, "/apps", appPara.mAppName);
							
						} else if (density > DisplayMetrics.DENSITY_HIGH){
							DlinkUtils.AsyncDownloadFile(context, appPara.mXhdpi, "/apps", appPara.mAppName);
							
						}
					}
				}
				
			}
			
			JSONObject oDevice = oRoot.optJSONObject(TAG_DEVICE);
			if (oDevice != null) {
				
				JSONArray aCamera = oDevice.optJSONArray(TAG_CAMERA);
				JSONArray aRouter = oDevice.optJSONArray(TAG_ROUTER);
				JSONArray aNas = oDevice.optJSONArray(TAG_NAS);
				JSONArray aNvr = oDevice.optJSONArray(TAG_NVR);
				JSONArray aOther = oDevice.optJSONArray(TAG_OTHER);

				// The order of this array must match the col-to-category mapping further down:
				// index 0 is Camera, through index 4 for Other. A missing category array stays
				// null and is skipped.
				JSONArray [] category = {aCamera, aRouter, aNas, aNvr, aOther};
				for (int col = 0; col < category.length; col++) {
					if (category[col] == null)
						continue;
					for (int idx = 0; idx < category[col].length(); idx++) {

						// Each element must be an object holding an HW array. A non-object element
						// or a missing HW array throws a NullPointerException that propagates out
						// of the parse and leaves the entries added so far. Null elements inside
						// HW are skipped.
						JSONObject jObj = category[col].optJSONObject(idx); // 從camera catagory或是router catagory取出產品
						String sDevice_Model = jObj.optString(TAG_MODEL); //從產品中取出model
						JSONArray jHw = jObj.optJSONArray("HW"); // 根據model中取出HW內容

						for (int idxHw = 0; idxHw < jHw.length() ; idxHw++){
								
							JSONObject jHwObj = jHw.optJSONObject(idxHw); // 取出於同一model中, 對應的各個HW版本
							if (jHwObj == null)
								continue;

							// optString gives "" for a missing key, so absent ver, icon and
							// Push_sub fields are stored as empty strings rather than null.
							String sDevice_ver = jHwObj.optString("ver");

							String sDevice_xhdpi = jHwObj.optString(TAG_XHDPI_IN_DEVICE);
							String sDevice_hdpi = jHwObj.optString(TAG_HDPI_IN_DEVICE);
							String sDevice_mdpi = jHwObj.optString(TAG_MDPI_IN_DEVICE);
							
							String sDevice_Push_Sub = jHwObj.optString(TAG_PUSH_SUB);
							// Array fields are null when their key is missing and empty arrays
							// when the JSON array is empty; later look-ups see that difference.
							String [] sDevice_Comingsoon = null;
							JSONArray aDevice_Comingsoon = jHwObj.optJSONArray(TAG_COMINGSOON);
							if (aDevice_Comingsoon != null) {
								sDevice_Comingsoon = new String[aDevice_Comingsoon.length()];
								for (int idxComingsoon = 0; idxComingsoon < sDevice_Comingsoon.length; idxComingsoon++)
									sDevice_Comingsoon[idxComingsoon] = aDevice_Comingsoon.optString(idxComingsoon);
							}
							
							// get device icon from server
							if(isUpDateIcon){
								// Same density buckets as the app icons above.
								int density = UserPhone.getUserPhone().getDensityDpi();
								if (density <= DisplayMetrics.DENSITY_DEFAULT) {
									DlinkUtils.AsyncDownloadFile(context, sDevice_mdpi, "/icon", null);
								} else if (density <= DisplayMetrics.DENSITY_HIGH) {
									DlinkUtils.AsyncDownloadFile(context, sDevice_hdpi, "/icon", null);
								} else if (density > DisplayMetrics.DENSITY_HIGH) {
									DlinkUtils.AsyncDownloadFile(context, sDevice_xhdpi, "/icon", null);
								}
							}
							
							JSONArray aDevice_Feature = jHwObj.optJSONArray(TAG_FEATURE);
							String [] sDevice_Feature = null;
							if (aDevice_Feature != null) {
								sDevice_Feature = new String[aDevice_Feature.length()];
								for (int idxFeature = 0; idxFeature < aDevice_Feature.length(); idxFeature++)
									sDevice_Feature[idxFeature] = aDevice_Feature.optString(idxFeature);
							}
							
							
							JSONObject oDevice_Option= jHwObj.optJSONObject(TAG_OPTION);

							String [] sDevice_iPhone_app = null;
							JSONArray aDevice_iPhone_app = jHwObj.optJSONArray(TAG_IPHONE_APP_IN_DEVICE);
							if(aDevice_iPhone_app != null) {
								sDevice_iPhone_app = new String[aDevice_iPhone_app.length()];
								for (int idxIPhoneApp = 0; idxIPhoneApp < aDevice_iPhone_app.length(); idxIPhoneApp++)
									sDevice_iPhone_app[idxIPhoneApp] = aDevice_iPhone_app.optString(idxIPhoneApp);
							}
							
							String [] sDevice_iPad_app = null;
							JSONArray aDevice_iPad_app = jHwObj.optJSONArray(TAG_IPAD_APP_IN_DEVICE);
							if (aDevice_iPad_app != null) {
								sDevice_iPad_app = new String[aDevice_iPad_app.length()];
								for (int idxIPadApp = 0; idxIPadApp < aDevice_iPad_app.length(); idxIPadApp++)
									sDevice_iPad_app[idxIPadApp] = aDevice_iPad_app.optString(idxIPadApp);
							}
							
							String [] sDevice_Gphone_app = null;
							JSONArray aDevice_Gphone_app = jHwObj.optJSONArray(TAG_GPHONE_APP_IN_DEVICE);
							if (aDevice_Gphone_app != null) {
								sDevice_Gphone_app = new String[aDevice_Gphone_app.length()];
								for (int idxGPhoneApp = 0; idxGPhoneApp < aDevice_Gphone_app.length(); idxGPhoneApp++)
									sDevice_Gphone_app[idxGPhoneApp] = aDevice_Gphone_app.optString(idxGPhoneApp);
							}
							
							String [] sDevice_Gtablet_app = null;
							JSONArray aDevice_Gtablet_app = jHwObj.optJSONArray(TAG_GTABLET_APP_IN_DEVICE);
							if (aDevice_Gtablet_app != null) {
								sDevice_Gtablet_app = new String[aDevice_Gtablet_app.length()];
								for (int idxGTabletApp = 0; idxGTabletApp < aDevice_Gtablet_app.length(); idxGTabletApp++)
									sDevice_Gtablet_app[idxGTabletApp] = aDevice_Gtablet_app.optString(idxGTabletApp);
							}
							
							// The category comes from the array position, not from the JSON; these
							// strings are the TAG_CATEGORY constants that the == comparisons in
							// DeviceParameters rely on.
							String sDevice_Category = "";
							if (col == 0) sDevice_Category = TAG_CATEGORY_CAMERA;
							if (col == 1) sDevice_Category = TAG_CATEGORY_ROUTER;
							if (col == 2) sDevice_Category = TAG_CATEGORY_NAS;
							if (col == 3) sDevice_Category = TAG_CATEGORY_NVR;
							if (col == 4) sDevice_Category = TAG_CATEGORY_OTHER;
							
							// Appending advances the static position, which the addOption calls
							// below use to find this entry.
							deviceParameters.addParameter(sDevice_Model, sDevice_ver, sDevice_xhdpi, sDevice_hdpi, 
									sDevice_mdpi, 
									sDevice_Feature, 
									sDevice_Push_Sub, 
									sDevice_Comingsoon, 
									sDevice_iPhone_app, sDevice_iPad_app, 
									sDevice_Gphone_app, sDevice_Gtablet_app, 
									sDevice_Category);
							
							// The option is attached through the static position. It must come
							// right after addParameter so that it lands on the entry just added.
							// Set-up wizard fields of this hardware version: power picture, outfit and WPS steps.
							deviceParameters.addOption(TAG_POWER, jHwObj.optString(TAG_POWER, null));
							// The two-argument optString with a null fallback keeps a missing
							// Power or Outfit as null, so getPower and getOutfit return null for
							// it.
							deviceParameters.addOption(TAG_OUTFIT, jHwObj.optString(TAG_OUTFIT, null));
							JSONArray aWps = jHwObj.optJSONArray(TAG_WPS);
							// WPS steps are joined with commas, so ["Press","Wait"] becomes
							// "Press,Wait"; a missing array stores null and an empty one stores
							// "", and getWps treats both as no WPS.
							StringBuilder sWps = new StringBuilder();
							for (int idxWps = 0; aWps != null && idxWps < aWps.length(); idxWps++)
								sWps.append(idxWps == 0 ? "" : ",").append(aWps.optString(idxWps));
							deviceParameters.addOption(TAG_WPS, aWps == null ? null : sWps.toString());

							// Without an Option object, no OVERWRITE_AUDIO_URL key is stored; with
							// an Option object that lacks the field, optString stores "".
							if(oDevice_Option !=null){
								//Option
								String sOverwrite_Audio_Url = oDevice_Option.optString(TAG_OVERWRITE_AUDIO_URL);
								deviceParameters.addOption(TAG_OVERWRITE_AUDIO_URL, sOverwrite_Audio_Url);
							}
						}

					}
				}
			}

			
			// Logs each table entry, including entries from earlier parses still in the list.
			for (int idx=0; idx<ParameterizedSupportDeviceHelper.deviceParameters.deviceList.size(); idx++){
			Loger.d("deviceParameters", "deviceParameter" + idx + ". " + ParameterizedSupportDeviceHelper.deviceParameters.deviceList.get(idx).toString() + "\n");
			}
		}

	}
	//for local model.yml reader
	public  static  String getLocalDeviceFeatures(String device_model_name,String device_hwVer, String firmware_version) {
		// Returns the features text for a model, hardware version and firmware version from
		// model.yml. An exact firmware key wins; otherwise the closest key by getMatchValue is
		// chosen, with "default" as the fallback. Any miss gives "" rather than null.
		String feature =null;
		Loger.d("getLocalDeviceFeatures","in");
		// A load that throws returns "" and leaves the cache null, so the next call tries again.
		// The parser catches read errors inside itself and returns the map built so far, and that
		// map, even when empty, is cached and not reloaded.
		if(mLocalDeviceListMap ==null){
			try {
				mLocalDeviceListMap = paserLocalModelFeatureFile();
			} catch (IOException e) {
				e.printStackTrace();
				Loger.d("getLocalDeviceFeatures","Not Got!");
				return "";
			}
		}
		
		if(mLocalDeviceListMap !=null){
			String hwVer = "A";
			// The hardware version is folded to its first letter in upper case, as the parser keys
			// the map: "b2" becomes "B", giving key "DCS-942L-B". Null, empty, "default" and "0"
			// all mean "A".
			if (device_hwVer != null && !device_hwVer.equals("") && !device_hwVer.equals("default") && !device_hwVer.equals("0")){
				hwVer = device_hwVer.toUpperCase().substring(0,1);
			}
			Map<String,String> deviceMap = mLocalDeviceListMap.get(device_model_name+"-"+hwVer);
			boolean isfirst = true;
			ValuePair valuePair = new ValuePair(-1000, "");
			if(deviceMap!=null){
				// An exact firmware match is returned directly and skips the scoring.
				feature = deviceMap.get(firmware_version);
				if(feature == null){
					Set<String> key =deviceMap.keySet();
					// HashMap gives no fixed key order, and the first non-default key seeds the
					// best pair, so the outcome of ties can depend on iteration order.
					for(String s :key){
						// A map holding just "default" returns at once; otherwise "default" is
						// skipped during scoring and used when the best score stays negative.
						if( (deviceMap.size()==1) && (s.equals("default"))){
							String dft =  deviceMap.get("default");
							Loger.d("getLocalDeviceFeatures", "Got!");
							return dft==null?"":dft;
						}
						
						if(s.equals("default")){
							continue;
						}
						
						// Worked scores for firmware "1.05": key "1.04" gives 20.1, key "1.02"
						// gives 20.3, key "1.06" gives -20.1.
						float value = getMatchValue(firmware_version, s);
						
						if(isfirst){
							valuePair.value = value;
							valuePair.version = s;
							isfirst =false;
						}
						
						// Between two positive scores, the new key wins when it is more than 5
						// higher, meaning a longer common prefix, or when it is less than 5 apart
						// and not higher. With "1.04" at 20.1 held, "1.02" at 20.3 loses and
						// "1.04" stays. If either score is not positive, the higher one wins, so a
						// positive score always beats a negative one.
						if( (value>0) && (valuePair.value>0) ){
							
							if( (value-valuePair.value)>5 
									|| ( (value-valuePair.value)<5 && (value<=valuePair.value)) ){
								valuePair.value =value;
								valuePair.version =s;
								
							}
							
						} else if( ((value>0) && (valuePair.value>0)) == false) {
							if( (value>=valuePair.value) ){
								valuePair.value =value;
								valuePair.version =s;
								
							}
						}
						
						
					}
					
					// A best score below zero means each scored key compares greater than the
					// firmware at its first differing character, so the default features apply;
					// "1.06" alone against "1.05" ends here.
					if(valuePair.value <0){
						feature = deviceMap.get("default");
						Loger.d("default");
					}else{
						
						feature = deviceMap.get(valuePair.version);
						Loger.d(valuePair.version);
					}
				}
			}
		}
		Loger.d("getLocalDeviceFeatures", "Got!");
		return  feature ==null? "":feature;
	}

	/**
	 * Best-so-far holder for the firmware search; the -1000 seed matters only if no key is scored.
	 */
	public static class ValuePair{
		public float 		value=0;
		public String	version=null;
		
		ValuePair(float value, String version){
			this.value = value;
			this.version = version;
		}
	}
	
	
	
	/**
	 * Scores firmware src against key dec over their common length, comparing characters
	 * case-insensitively. A match at index i sets the score to i*10; at the first difference the
	 * score moves by a tenth of the character gap and is returned, positive when src's character
	 * is larger and negative when it is smaller. "1.05" against "1.04" gives 20.1, against "1.06"
	 * gives -20.1, and "1.04" against itself gives 30; "2.0" against "1.0" gives 1.1.
	 */
	private static float getMatchValue(String src,String dec){
		
		float d = 1;
		int length =0;
		if ((src.length() - dec.length())<0){
			length = src.length();
		} else{
			length = dec.length();
		}
		for(int i =0; i<length; i++){
			
			
			int temp =src.toLowerCase().charAt(i)-dec.toLowerCase().charAt(i);
			if(temp ==0){
				
				d =(i*10);
			} else if(temp<0) {
				 double t = (d+ (Math.abs(temp)*0.1)) ;
				 d=  (float) (t * -1);
				 
				break;
			} else {
				d+= (Math.abs(temp)*0.1);
				break;
			}
		}
		
		return d;
	}
	/**
	 * Reads model.yml line by line, using indentation and markers rather than a YAML library. A
	 * line whose trimmed text contains a capital D opens a model; a line indented by exactly two
	 * characters opens a hardware version, with "default" stored as "A"; other lines with a colon,
	 * except the features: header, are firmware lines. The D test runs first, so a version or
	 * firmware line containing D is read as a model.
	 */
	private static Map< String, Map<String, String>> paserLocalModelFeatureFile() throws IOException {
		

		Map<String, Map<String, String>> deviceListMap = new HashMap<String, Map<String,String>>() ;
		Map<String, String>  deviceMap = null;
		String model_Id = null;
		try {
			LocalFeatureFileController localFeatureFileController =new LocalFeatureFileController();
			BufferedReader in ;
			// The controller decides between a downloaded copy in the app's external files folder
			// and the copy bundled in assets.
			boolean updateFlg =localFeatureFileController.useYmlOutOfAssets(MydlinkApp.getAppContext());
			if(updateFlg){
				in  = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/Android/data/"+MydlinkApp.getAppContext().getPackageName()+"/files/model.yml"));
			} else {
					InputStream is =  MydlinkApp.getAppContext().getAssets().open("model.yml");
					in = new BufferedReader(new InputStreamReader(is));
			}
			String line;
			while((line = in.readLine()) != null){
				
				if(line.trim().contains("D")){
					// Example: "DCS-942L:" gives model id "DCS-942L". The line must contain a
					// colon, or substring is handed -1 and throws.
					model_Id = line.substring(0,line.indexOf(':')).trim();
				} else { 
					// Counts leading whitespace: "  B:" has two, which gives key "DCS-942L-B" for
					// the current model; a new map replaces any earlier map with the same key.
					if((line.length() -line.trim().length()) ==2){
						String HW_version = line.substring(0,line.indexOf(":")).trim();
						if (HW_version.equals("default")) {
							HW_version = "A";
						}
						deviceMap = new HashMap<String, String>();
						
						deviceListMap.put(model_Id+"-"+HW_version, deviceMap);
					}else if(!line.trim().contains("features:")){
						
						String features = null;
						
						if(line.trim().contains(":") ){
							
							// Example: "    1.04: [MD, PIR]" stores "1.04" mapped to "MD, PIR". A
							// firmware line needs brackets and a preceding hardware line, because
							// deviceMap is null before the first one.
							String fwVer = line.substring(0, line.indexOf(':')).trim();
							
							features = line.substring(line.indexOf('[')+1, line.indexOf(']')).trim();
							deviceMap.put(fwVer, features);
						}
						
					}
				}
			}
			
			
		} catch (IOException e) {
			// Read errors are absorbed here, so the caller gets the entries read before the
			// failure.
			e.printStackTrace();
		}
		
		
		
		
		return deviceListMap;
	}
	
	/**
	 * Holds the parsed entries in JSON order and answers look-ups by model and hardware version.
	 * addParameter and addOption share the outer static position, so options must be added right
	 * after their entry.
	 */
	public static class DeviceParameters {

		public ArrayList<DeviceParameter> deviceList = null;

		public DeviceParameters(){ deviceList = new ArrayList<DeviceParameter>(); }

		//add parameter to list
		public void addParameter(String model, String ver, String xhdpi, String hdpi, String mdpi, String[] features, String push_sub, String[] comingsoon, String[] iphone_app, String[] ipad_app, String[] gphone_app, String[] gtablet_app, String category){

			// Increments the static counter rather than using the list size; the two stay in step
			// as long as each addition goes through here after a reset to -1.
			deviceList.add( new DeviceParameter(model, ver, xhdpi, hdpi, mdpi, features, push_sub, comingsoon, iphone_app, ipad_app, gphone_app, gtablet_app, category));
			position = position + 1; // notify the position that list has been add
		}
		
		/**
		 * Called before any addParameter, with position at -1, this throws
		 * IndexOutOfBoundsException. Adding the same key twice keeps the last value.
		 */
		public void addOption(String option_key,String option_value){
			deviceList.get(position).addOption(option_key, option_value);
		}

		@Override
		public String toString(){
			StringBuilder s = new StringBuilder();
			for (int idx=0; idx<deviceList.size(); idx++){
				s.append("deviceList" + idx + ". " + deviceList.get(idx).toString() + "\n");
			}

			return s.toString();
		}

		/**
		 * One hardware version of one model. All fields are fixed at construction except options,
		 * which the parser fills after the entry is listed.
		 */
		private class DeviceParameter{
			public final String		ver;
			public final String		model;
			public final String 		xhdpi;
			public final String 		hdpi;
			public final String 		mdpi;
			public final String []	features;
			public final String 		push_sub;
			public final String []	comingsoon;
			public final String []	iphone_app;
			public final String []	ipad_app;
			public final String []	gphone_app;
			public final String []	gtablet_app;
			public final String		category;
			/**
			 * Created in the constructor, so it is not null for entries built there; addOption
			 * still guards against null.
			 */
			public HashMap<String, String> options;
			public DeviceParameter(String model, String ver, String xhdpi, String hdpi, String mdpi, String [] features, String push_sub, String [] comingsoon, String [] iphone_app, String [] ipad_app, String [] gphone_app, String [] gtablet_app, String category) {
				this.ver = ver;
				this.model = model;
				this.xhdpi = xhdpi;
				this.hdpi = hdpi;
				this.mdpi = mdpi;
				this.features = features;
				this.push_sub = push_sub;
				this.comingsoon = comingsoon;
				
				this.options = new HashMap<String, String>();
				this.iphone_app = iphone_app;
				this.ipad_app = ipad_app;
				this.gphone_app = gphone_app;
				this.gtablet_app = gtablet_app;
				this.category = category;
			}
			//features
			public boolean is_feature_basic(){
				// Router feature checks answer false for any other category, even when the tag is
				// listed. For a Router entry, features must be non-null, which holds when the HW
				// object had a Feature array.
				if(category.equals("Router")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("Basic")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_wifi_2_4g(){
				if(category.equals("Router")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("2.4G")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_wifi_5g(){
				if(category.equals("Router")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("5G")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_internet(){
				if(category.equals("Router")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("Internet")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_shareport(){
				if(category.equals("Router")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("SharePort")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_appro(){
				// Camera feature checks follow the same pattern: an exact, case-sensitive tag
				// match, false outside the Camera category.
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("APPRO")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_nipca(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("NIPCA")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_alpha(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("ALPHA")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_ptz(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("PTZ")){
							return true;
						}
					}
				}
				return false;
			}
			
			/**
			 * Looks for the 2WF tag, separate from the 2WA tag checked by is_feature_2wa.
			 */
			public boolean is_full_duplex(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("2WF")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_ir(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("IR")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_camera_wifi(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("WIFI")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_2wa(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("2WA")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_wled(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("WLED")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_wifi_ap(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("WIFIAP")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_md(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("MD")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_sdcard(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("SDCARD")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_pir(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("PIR")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_hd(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("HD")){
							return true;
						}
					}
				}
				return false;
			}
			
			//features
			public boolean is_feature_fisheye(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("FISHEYE")){
							return true;
						}
					}
				}
				return false;
			}
			//push subscription
			public boolean is_push_sub(){
				
				// True for the exact text "1" alone; a missing Push_sub was stored as "" and gives
				// false.
				return push_sub.equals("1");
			}

			//features
			public boolean is_feature_sd(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("SD")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_repeater(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("REPEATER")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_lullaby(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("LULLABY")){
							return true;
						}
					}
				}
				return false;
			}
			//features
			public boolean is_feature_status(){
				if(category.equals("Camera")){
					for(int i=0;i<features.length;i++){
						if(features[i].equals("STATUS")){
							return true;
						}
					}
				}
				return false;
			}

			
			public void addOption(String option_key,String option_value){
				if(this.options==null){
					this.options = new HashMap<String, String>();
				}
				this.options.put(option_key, option_value);
			}
			
			public boolean equalsVer(String model, String _ver){
				// Compares first letters only: "B1" and "b2" both fold to "B" and match. The model
				// argument is not used by transform.
				return transform(model, this.ver).equals(transform(model, _ver));
			}
			
			/**
			 * Null, "" and "default" fold to "A"; "0" is not folded here and stays "0", unlike in
			 * getLocalDeviceFeatures.
			 */
			public String transform(String model, String version){
				
				String hwVer = "A";
				if (version != null && !version.equals("") && !version.equals("default")){
					hwVer = version.toUpperCase().substring(0,1);
				}
				
				return hwVer;
			}

			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder();
				builder.append("DeviceParameter [model=");
				builder.append(model);
				builder.append(", xhdpi=");
				builder.append(xhdpi);
				builder.append(", hdpi=");
				builder.append(hdpi);
				builder.append(", mdpi=");
				builder.append(mdpi);
				builder.append(", features=");
				builder.append(Arrays.toString(features));
				builder.append(", push_sub=");
				builder.append(push_sub);
				builder.append(", options=");
				builder.append(options);
				builder.append(", iphone_app=");
				builder.append(Arrays.toString(iphone_app));
				builder.append(", ipad_app=");
				builder.append(Arrays.toString(ipad_app));
				builder.append(", gphone_app=");
				builder.append(Arrays.toString(gphone_app));
				builder.append(", gtablet_app=");
				builder.append(Arrays.toString(gtablet_app));
				builder.append(", category=");
				builder.append(category);
				builder.append("]");
				return builder.toString();
			}
		}//private class DeviceParameter
		



		//specific model string list
		private String[] getCameraModelNames(){
			// Compares category by reference; this holds because the parser stores the interned
			// constants, and TAG_CAMERA is the same literal as TAG_CATEGORY_CAMERA. A model is
			// listed once per hardware version.
			ArrayList<String> lCamera = new ArrayList<String>();
			for(int i=0; i<deviceList.size(); i++){
				if (deviceList.get(i).category == TAG_CAMERA){
					lCamera.add(deviceList.get(i).model);
				}
			}

			String[] aCamera = new String[lCamera.size()];
			for (int i=0; i<lCamera.size(); i++){
				aCamera[i] = lCamera.get(i);
			}

			return aCamera;
		}

		private String[] getNasModelNames(){
			ArrayList<String> lNas = new ArrayList<String>();
			for(int i=0; i<deviceList.size(); i++){
				if (deviceList.get(i).category == TAG_NAS){
					lNas.add(deviceList.get(i).model);
				}
			}

			String[] aNas = new String[lNas.size()];
			for (int i=0; i<lNas.size(); i++){
				aNas[i] = lNas.get(i);
			}

			return aNas;
		}

		private String[] getNvrModelNames(){
			ArrayList<String> lNvr = new ArrayList<String>();
			for(int i=0; i<deviceList.size(); i++){
				if (deviceList.get(i).category == TAG_NVR){
					lNvr.add(deviceList.get(i).model);
				}
			}

			String[] aNvr = new String[lNvr.size()];
			for (int i=0; i<lNvr.size(); i++){
				aNvr[i] = lNvr.get(i);
			}

			return aNvr;
		}

		private String[] getRouterModelNames(){
			ArrayList<String> lRouter = new ArrayList<String>();
			for(int i=0; i<deviceList.size(); i++){
				if (deviceList.get(i).category == TAG_ROUTER){
					lRouter.add(deviceList.get(i).model);
				}
			}

			String[] aRouter = new String[lRouter.size()];
			for (int i=0; i<lRouter.size(); i++){
				aRouter[i] = lRouter.get(i);
			}

			return aRouter;
		}
		
		private String[] getOtherModelNames(){
			ArrayList<String> lOther = new ArrayList<String>();
			for(int i=0; i<deviceList.size(); i++){
				// Compares against TAG_CATEGORY_OTHER, the value the parser stores, not TAG_OTHER.
				if (deviceList.get(i).category == TAG_CATEGORY_OTHER){
					lOther.add(deviceList.get(i).model);
				}
			}

			String[] aOther = new String[lOther.size()];
			for (int i=0; i<lOther.size(); i++){
				aOther[i] = lOther.get(i);
			}

			return aOther;
		}
		/**
		 * check if it is a camera model
		 * @param model
		 * @return
		 */
		public boolean isCamera(String model){
			// Rebuilds the name list on each call, so the cost grows with the table; matching is
			// exact and needs a non-null model.
			boolean bCamera = false;

			String[] aCamera = getCameraModelNames();
			for (int i=0; i<aCamera.length; i++){
				if (model.equals(aCamera[i]) ){
					bCamera = true;
					break;
				}
			}

			return bCamera;
		}

		public boolean isNas(String model){
			boolean bNas = false;
			String[] aNas = getNasModelNames();

			for (int i=0; i<aNas.length; i++){
				if (model.equals(aNas[i])){
					bNas = true;
					break;
				}
			}

			return bNas;
		}

		public boolean isNvr(String model){
			boolean bNvr = false;
			String[] aNvr = getNvrModelNames();

			for (int i=0; i<aNvr.length; i++){
				if (model.equals(aNvr[i])){
					bNvr = true;
					break;
				}
			}

			return bNvr;
		}

		public boolean isRouter(String model){
			boolean bRouter = false;
			String[] aRouter = getRouterModelNames();
			for (int i=0; i< aRouter.length; i++){
				if (model.equals(aRouter[i])){
					bRouter = true;
					break;
				}
			}

			return bRouter;
		}
		
		public boolean isOther(String model){
			boolean bOther = false;
			String[] aOther = getOtherModelNames();
			for (int i=0; i< aOther.length; i++){
				if (model.equals(aOther[i])){
					bOther = true;
					break;
				}
			}

			return bOther;
		}

		public String[] getGphoneApps (String model, String hwVer){
			// TAG_GPHONE_APP matches the "Gphone_app" branch of getStringByModel, so the cast is
			// to String[]; the result is null for an unknown model or a missing array.
			String [] gtablet_app_strs = (String [])getStringByModel(model, hwVer ,TAG_GPHONE_APP);
			return gtablet_app_strs;
		}
		
		public String getGphoneAppString (String model, String hwVer){
			String [] gphone_app_strs = getGphoneApps(model, hwVer);
			// Joins with no separator: {"a","b"} gives "ab", and null or empty gives "".
			StringBuilder result = new StringBuilder();
			if(gphone_app_strs != null && gphone_app_strs.length > 0){
				for (int i = 0; i < gphone_app_strs.length; i++)
					result.append(gphone_app_strs[i]);
			}
			return result.toString();
		}
		
		public String[] getGtabletApps(String model, String hwVer){
			// TAG_GTABLET_APP_IN_DEVICE matches the "Gtablet_app" branch, giving the tablet app
			// array or null.
			String [] gtablet_app_strs = (String [])getStringByModel(model, hwVer, TAG_GTABLET_APP_IN_DEVICE);
			return gtablet_app_strs;
		}

		public String getGtabletAppString (String model, String hwVer){
			String [] gtablet_app_strs = getGtabletApps(model, hwVer);
			StringBuilder result = new StringBuilder();
			if(gtablet_app_strs != null && gtablet_app_strs.length > 0){
				for (int i = 0; i < gtablet_app_strs.length; i++)
					result.append(gtablet_app_strs[i]);
			}
			return result.toString();
		}

		public String getComingsoonString(String model, String hwVer){
			// Coming-soon entries are joined with no separator; the result is "" when there are
			// none.
			String[] comingsoon_strs = (String [])getStringByModel(model, hwVer, TAG_COMINGSOON);
			StringBuilder result = new StringBuilder();
			if(comingsoon_strs != null && comingsoon_strs.length > 0){
				for (int i = 0; i < comingsoon_strs.length; i++)
					result.append(comingsoon_strs[i]);
			}
			return result.toString();
		}
		
		/**
		 * 取得所有icon的url
		 * 
		 * @param model
		 * @return
		 */
		public String[] getAllIconUrl(String model, String hwVer) {
			// The order is mdpi, hdpi, xhdpi, which getIconUrl indexes into; an unknown model
			// yields three nulls.
			String mdpi_url = (String) getStringByModel(model, hwVer, ParameterizedSupportDeviceHelper.TAG_MDPI_IN_DEVICE);
			String hdpi_url = (String) getStringByModel(model, hwVer, ParameterizedSupportDeviceHelper.TAG_HDPI_IN_DEVICE);
			String xhdpi_url = (String) getStringByModel(model, hwVer, ParameterizedSupportDeviceHelper.TAG_XHDPI_IN_DEVICE);
			String[] icon = { mdpi_url, hdpi_url, xhdpi_url };
			return icon;
		}

		/**
		 * 取得icon的url
		 * 
		 * @param model
		 * @return
		 */
		public String getIconUrl(String model, String hwVer) {

			String[] icon = getAllIconUrl(model, hwVer);

			// Uses the same density buckets as the download in parseDeviceMappingJsonString, so
			// the URL matches the file fetched for this screen. The result is a URL, "" if the
			// server gave none, or null for an unknown model.
			int density = UserPhone.getUserPhone().getDensityDpi();
			if (density <= DisplayMetrics.DENSITY_DEFAULT) {
				return (icon.length > 0) ? icon[0] : "";
			} else if (density <= DisplayMetrics.DENSITY_HIGH) {
				return (icon.length > 1) ? icon[1] : "";
			} else if (density > DisplayMetrics.DENSITY_HIGH) {
				return (icon.length > 2) ? icon[2] : "";
			} else {
				return "";
			}
		}
		/**
		 * Checks whether the given model has any tablet third-party apps.
		 * 
		 * @param model
		 * @return true if at least one app is listed
		 */
		public boolean hasThirdApps(String model, String hwVer){

			// Looks up through the static table rather than this instance and considers tablet
			// apps only; a null or empty array counts as none.
			if(model != null){
				String [] gtablet_app_strs = deviceParameters.getGtabletApps(model, hwVer);
				if(gtablet_app_strs == null || gtablet_app_strs.length == 0){
					return false;
				}else{
					return true;
				}
			}

			return false;
		}

		/**
		 * 傳入設備model string 回傳指定除存的參數
		 * 
		 * @param model string
		 * @param target string
		 * @return Object{String, String[]}
		 */
		public Object  getStringByModel(String model, String hwVer, String target){

			// The result is a String for the model and icon targets and a String[] for coming-soon
			// and app targets; any other target, or an unknown model, returns null. App targets
			// are matched as literal keys, with the iPhone and iPad ones in lower case.
			Object rtnString = null;

			DeviceParameter findParameter = this.getDeviceParameter(model, hwVer);

			if(findParameter!=null){

				//Model	

				if(target.equals(ParameterizedSupportDeviceHelper.TAG_MODEL)){
					rtnString=findParameter.model;
				}else 
					//xhdpi
					if(target.equals(ParameterizedSupportDeviceHelper.TAG_XHDPI_IN_DEVICE)){
						rtnString=findParameter.xhdpi;
					}else
						//hdpi
						if(target.equals(ParameterizedSupportDeviceHelper.TAG_HDPI_IN_DEVICE)){
							rtnString=findParameter.hdpi;
						}else
							//mdpi
							if(target.equals(ParameterizedSupportDeviceHelper.TAG_MDPI_IN_DEVICE)){
								rtnString=findParameter.mdpi;
							}else									
								//ComingSoon
								if(target.equals(ParameterizedSupportDeviceHelper.TAG_COMINGSOON)){
									rtnString=findParameter.comingsoon;
								}else
									//iphone_app
									if(target.equals("iphone_app")){
										rtnString=findParameter.iphone_app;
									}else
										//ipad_app
										if(target.equals("ipad_app")){
											rtnString=findParameter.ipad_app;
										}else
											//gphone_app
											if(target.equals("Gphone_app")){
												rtnString=findParameter.gphone_app;
											}else
												//gtablet_app
												if(target.equals("Gtablet_app")){
													rtnString=findParameter.gtablet_app;
												}
			}
			return rtnString;

		}
		/**
		 * 傳入設備model 回傳指定除存的DeviceParameter物件
		 * 
		 * @param model string
		 * @return DeviceParameter
		 */
		private DeviceParameter getDeviceParameter(String model, String hw_ver){
			
			// The first pass needs an exact model and the same first letter of the hardware
			// version. Example: with entries DCS-942L A and B, a request for "b2" finds B, while
			// "C1" falls through to the fallback and gets A, the first listed.
			DeviceParameter findParameter = null;

			for (DeviceParameter deviceParameter : deviceList) {

				if(model.equals(deviceParameter.model)){
					if(deviceParameter.equalsVer(model, hw_ver)){
						findParameter = deviceParameter;
						break;
					}
				}
			}

			// no matching hardware version: fall back to the first entry of the model
			if(findParameter == null){
				for (DeviceParameter deviceParameter : deviceList) {
					if(model.equals(deviceParameter.model)) {
						findParameter = deviceParameter;
						break;
					}
				}
			}
			
			return findParameter ==null ? null : findParameter;
		}

		/**
		 * 依傳入順序 id 回傳指定除存的參數
		 * 
		 * @param id index
		 * @param target string
		 * @return
		 */
		public String getStringByIndex(int id, String target){

			// The index is a position in deviceList, and an out-of-range index throws. App targets
			// return the first element, so the entry must have a non-empty array for them; the app
			// keys accepted here are the lower-case forms below.
			DeviceParameter tmpParameter = deviceList.get(id);
			if(target.equals(ParameterizedSupportDeviceHelper.TAG_MODEL)){
				return tmpParameter.model;
				//xhdpi
			}else if(target.equals(ParameterizedSupportDeviceHelper.TAG_XHDPI_IN_DEVICE)){
				return tmpParameter.xhdpi;
				//hdpi
			}else if(target.equals(ParameterizedSupportDeviceHelper.TAG_HDPI_IN_DEVICE)){
				return tmpParameter.hdpi;
				//mdpi
			}else if(target.equals(ParameterizedSupportDeviceHelper.TAG_MDPI_IN_DEVICE)){
				return tmpParameter.mdpi;
				//iphone_app
			}else if(target.equals("iphone_app")){
				return tmpParameter.iphone_app[0];
				//ipad_app
			}else if(target.equals("ipad_app")){
				return tmpParameter.ipad_app[0];
				//gphone_app
			}else if(target.equals("gphone_app")){
				return tmpParameter.gphone_app[0];
				//gtablet_app
			}else if(target.equals("gtablet_app")){
				return tmpParameter.gtablet_app[0];
			}
			return null;
		}
		
		//router
		public boolean is_feature_basic_by_model(String model, String hw_ver){
			// Each by-model check resolves the entry with getDeviceParameter, including its
			// first-entry fallback, and answers false when the model is absent.
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_basic()) ? true:false;
		}
		//router
		public boolean is_feature_wifi_2_4g_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_wifi_2_4g()) ? true:false;
		}
		//router
		public boolean is_feature_wifi_5g_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_wifi_5g()) ? true:false;
		}
		//router
		public boolean is_feature_internet_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_internet()) ? true:false;
		}
		//router
		public boolean is_feature_shareport_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_shareport()) ? true:false;
		}
		
		//Camera
		public boolean is_feature_appro_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_appro()) ? true:false;
		}
		//Camera
		public boolean is_feature_camera_wifi_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_camera_wifi()) ? true:false;
		}
		//Camera
		public boolean is_feature_nipca_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_nipca()) ? true:false;
		}
		//Camera
		public boolean is_feature_stream_parse_942_by_model(String model){
			// A hard-coded model list, independent of the parsed table and of the hardware
			// version; names match exactly and case-sensitively.
			boolean r = model.equals("DCS-942L")||model.equals("DCS-5211L")||model.equals("DCS-5222L")
					||model.equals("DCS-6004L")||model.equals("DCS-942LB1");
			return r;
		}
		//Camera
		public boolean is_feature_stream_parse_11x_by_model(String model){
			boolean r = model.equals("DCS-1100")||model.equals("DCS-1100L")||model.equals("DCS-1130")
					||model.equals("DCS-1130L")||model.equals("DCS-5230")||model.equals("DCS-5230L");
			return r;
		}
		//Camera
		public boolean is_feature_stream_parse_940l_by_model(String model){
			boolean r = model.equals("DCS-940L");
			return r;
		}
		//Camera
		public boolean is_feature_alpha_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_alpha()) ? true:false;
		}
		//Camera
		public boolean is_feature_support_MDSchedule_by_model(String model){
			// Hard-coded list as well; the parsed table is not consulted.
			boolean r = model.equals("DCS-931L")||model.equals("DCS-933L")||model.equals("DCS-5020L");
			return r;
		}
		//Camera
		public boolean is_feature_support_email_by_model(String model){
			// Inverted list: true for any model except the five named.
			boolean r = (model.equals("DCS-1100")||model.equals("DCS-1100L")||model.equals("DCS-1130")
					||model.equals("DCS-1130L")||model.equals("DCS-940L")) ? false : true;
			return r;
		}
		//Camera
		public boolean is_feature_sd_recording_by_model(String model){
			// Hard-coded list, separate from the table-driven SD and SDCARD feature checks.
			boolean r = model.equals("DCS-5222L")||model.equals("DCS-5211L")||model.equals("DCS-942L");
			return r;
		}	
		//Camera
		public boolean is_feature_ptz_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_ptz()) ? true:false;
		}
		
		public boolean is_feature_full_duplex_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_full_duplex()) ? true:false;
		}
		//Camera
		public boolean is_feature_ir_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_ir()) ? true:false;
		}
		//Camera
		public boolean is_feature_2wa_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_2wa()) ? true:false;
		}
		//Camera
		public boolean is_feature_wled_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_wled()) ? true:false;
		}
		//Camera
		public boolean is_feature_wifi_ap_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_wifi_ap()) ? true:false;
		}
		//Camera
		public boolean is_feature_md_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_md()) ? true:false;
		}
		//Camera
		public boolean is_feature_sdcard_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_sdcard()) ? true:false;
		}
		//Camera
		public boolean is_feature_pir_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_pir()) ? true:false;
		}
		//Camera
		public boolean is_feature_hd_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_hd()) ? true:false;
		}
		
		//Camera
		public boolean is_feature_fisheye_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_fisheye()) ? true:false;
		}
		
		//Camera
		public boolean is_feature_sd_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_sd()) ? true:false;
		}
		
		//Camera
		public boolean is_device_support_push_by_model(String model, String hw_ver){
			
			// False when no entry exists; otherwise is_push_sub decides.
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			if (d != null){				
				return  d.is_push_sub();
			}else{
				return false;
				
			}
		}

		public boolean is_feature_repeater_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_repeater()) ? true:false;
		}
		
		public boolean is_feature_lullaby_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_lullaby()) ? true:false;
		}
		public boolean is_feature_status_by_model(String model, String hw_ver){
			DeviceParameter d = getDeviceParameter(model, hw_ver);
			return (d!=null && d.is_feature_status()) ? true:false;
		}
		

	}

}
