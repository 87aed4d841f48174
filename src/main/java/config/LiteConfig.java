/*
 * Holds an app-wide configuration parsed from JSON by JsonUtil, kept in static fields and shared
 * by every caller. load stores the parsed tree in root, then builds Device, App and Settings2
 * objects from it by reading dotted key paths through getValue and lookup. Because load writes
 * through instance, getInstance must run before load. The find, has and is methods read the built
 * lists or the raw tree and give null or false until load has filled them. Further fixed
 * model-name checks need no loaded data.
 */
package config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.log.TunnelSettings;
import app.net.JsonUtil;
import com.drarano.mydlink.lite20.LiteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiteConfig implements Serializable {
	/**
	 * Passed as the source tag to TunnelSettings.logStageC by the parse methods.
	 */
	private final String tag = "LiteCfg";
	// singleton
	private static LiteConfig instance = null;

	// public fields
	public static Settings2 settings; // settings from Config

	/**
	 * Changed only through setForceUpgrade; load does not read it from the configuration.
	 */
	public static boolean forceUpgrade;
	/**
	 * Null until the first load with a parsed tree; then holds one Device per hardware entry of
	 * every category.
	 */
	public static ArrayList devices; // all supported devices
	public static ArrayList phoneApps; // all supported apps
	public static ArrayList tabletApps; // all supported apps

	// private cache HashMap and Object.
	private static HashMap root;
	/**
	 * Holds whatever JsonUtil.parse returned, including null.
	 */
	private static Object rawData; // to keep unparsed
	private static HashMap extraPages; // without parse

	// private extra config
	private static HashMap extraConfig;

	// private shared config
	private static HashMap shared;

	/**
	 * Records the source passed to load, written on the singleton.
	 */
	private String configUrl;

	/**
	 * Returns false only for the five listed models; any other string, unknown ones included,
	 * counts as not legacy. The match is exact and case-sensitive, and a null model throws
	 * NullPointerException.
	 */
	public static boolean isNotLegacy(String model) {

		if (model.equals("DCS-1100") || model.equals("DCS-1100L")

				|| model.equals("DCS-1130") || model.equals("DCS-1130L")
				|| model.equals("DCS-940L")) {
			return false;
		}

		return true;
	}

	public static boolean isDcs1100Group(String model) {

		if (model.equals("DCS-1100") || model.equals("DCS-1100L")

		|| model.equals("DCS-1130") || model.equals("DCS-1130L")

		|| model.equals("DCS-5230") || model.equals("DCS-5230L")

		) {
			return true;
		}

		return false;
	}

	public static boolean isDcs5222Group(String model) {

		if (model.equals("DCS-5222L") || model.equals("DCS-5211L")

		|| model.equals("DCS-942L")

		) {
			return true;
		}

		return false;
	}

	public static boolean isDcs940L(String model) {
		if (model.equals("DCS-940L") ) {
			return true;
		}
		return false;

	}

	public static boolean isDcs942Group(String model) {

		if (model.equals("DCS-942L") || model.equals("DCS-5211L")
				|| model.equals("DCS-5222L") || model.equals("DCS-6004L")
				|| model.equals("DCS-942LB1")) {
			return true;
		}

		return false;
	}

	/**
	 * Null, empty or "default" all give "A"; otherwise the first character upper-cased, so "b2.01"
	 * gives "B".
	 */
	private static String firstLetter(String s) {
		if (s == null || s.equals("") || s.equals("default")) {
			return "A";
		}

		return s.toUpperCase().substring(0, 1);

	}
	
	
	/**
	 * Builds the key that getFeatures uses: null or empty gives "default", the fallback key;
	 * otherwise text after the first "=" is kept and lower-cased, so "fw=V1.02" gives "v1.02".
	 */
	private static String stripAndLower(String s) {
		if (s == null || s.equals("") ) {
			return "default";
		}

		// strip (=DCS-1100) to DCS-1100 to search
		int p = s.indexOf("=");
		if (p >= 0) {
			s = s.substring(p + 1);
		}

		return s.toLowerCase();

	}

	/**
	 * Matches firmware to a hardware entry by first letter; because firstLetter maps null to "A",
	 * a null firmware matches hardware starting with "A".
	 */
	private static boolean sameFirstLetter(Device device, String firmware) {
		String f1 = firstLetter(firmware);
		String f2 = firstLetter(device.hardware);
		if (f1.equals(f2)) {
			return true;
		}

		return false;
	}

	// public static for internal usage
	public static App findAppById(Context ctx, String lid) {
		if (TextUtils.isEmpty(lid)) {
			return null;
		}
		ArrayList apps;

		if (LiteUtils.isLandscape(ctx)) {
			apps = getTabletApps();
		} else {
			apps = getPhoneApps();
		}

		if (apps == null) {
			return null;
		}
		for (App obj : (ArrayList<App>) apps) {
			if (obj.lid.equals(lid)) {
				return obj;
			}
		}

		return null;
	}

	/**
	 * Reads the raw configuration value, separate from the forceUpgrade field.
	 */
	public static Object getForceUpgrade() {
		return LiteConfig.getValue("Config.ForceUpgrade.android");
	}

	/**
	 * Device.feature is keyed by stripped, lower-cased firmware with a "default" entry as
	 * fallback; for fw "A1" the key "a1" is tried first. A value that is not an ArrayList is
	 * skipped, and null is returned when neither key gives a list.
	 */
	public static List getFeatures(Device deviceObj, String fw) {
		List features = null;
		Map map = deviceObj.feature;
		if (map == null || map.size() == 0) {
			return features;
		}

		Object obj = null;
		// search fw first
		obj = map.get(stripAndLower(fw));
		if (obj instanceof ArrayList) {
			features = (List) obj;
		}
		if (features != null) {
			return features;
		}

		// searh default second
		obj = map.get("default");
		if (obj instanceof ArrayList) {
			features = (List) obj;
		}

		return features;
	}

	/**
	 * Two passes over devices: the first needs the normalized name plus a matching first letter of
	 * firmware and hardware, the second the name only. Because ret stays null, a failed first pass
	 * always leads to the second, and null is returned if no name matches. devices must be loaded
	 * or the loop throws.
	 */
	public static Device findDevice(String deviceName, String firmware) {
		Device ret = null;
		deviceName = normalizeModel(deviceName);
		for (Object obj : devices) {
			Device device = (Device) obj;
			if (deviceName.equals(device.name)) {
				if (sameFirstLetter(device, firmware)) {
					return device;
				}
			}
		}

		// this is most possible that the first letter dot not matched
		if (ret == null) {
			for (Object obj : devices) {
				Device device = (Device) obj;
				if (deviceName.equals(device.name)) {
					return device;
				}
			}
		}

		return ret;
	}

	public static ArrayList getDevices() {
		return devices;
	}

	public static LiteConfig getInstance() {
		if (instance == null) {
			instance = new LiteConfig();
		}

		return instance;
	}

	/**
	 * For example "dcs-930lb1" upper-cases to "DCS-930LB1" and becomes "DCS-930L"; names not in
	 * the list come back unchanged, in their original case.
	 */
	public static String normalizeModel(String name) {
		String ret = name;
		String tmp;
		tmp = name.toUpperCase();
		if (tmp.equals("DCS-930LB1") || tmp.equals("DCS-932LB1")
				|| tmp.equals("DCS-942LB1")
				|| tmp.equals("DCS-2132LB1") || tmp.equals("DCS-5222LB1")
				|| tmp.equals("DCS-936LB1")) {
			ret = tmp.replace("B1", "");
		}

		return ret;
	}

	public static HashMap getExtraConfig() {
		if (extraConfig == null) {
			return null;
		}
		return extraConfig;
	}

	/**
	 * Dotted-key lookup like getValue, but in the tree stored by loadExtra.
	 */
	public static Object getExtra(String key) {
		if (extraConfig == null || key == null) {
			return null;
		}

		return lookup(extraConfig, key);
	}

	public static Object getValue(String key) {
		if (root == null || key == null) {
			return null;
		}

		return lookup(root, key);
	}

	/**
	 * Resolves a dotted path one level per call: "Config.ForceUpgrade.android" takes the "Config"
	 * map, then "ForceUpgrade", then reads "android". A missing level gives null through the null
	 * check on the next call, while a level that is not a HashMap throws ClassCastException.
	 */
	private static Object lookup(HashMap current, String key) {
		if (current == null || key == null) {
			return null;

		}

		if (key.contains(".")) {
			String root_key = key.substring(0, key.indexOf("."));
			HashMap current_next = (HashMap) current.get(root_key);
			String key_next = key.replace(root_key + ".", "");
			return lookup(current_next, key_next);
		} else {
			return current.get(key);
		}
	}

	public static ArrayList getPhoneApps() {
		return phoneApps;
	}

	public static ArrayList getTabletApps() {
		return tabletApps;
	}

	public static Settings2 getSettings() {
		return settings;
	}

	public static Object getUnsupportedHome() {
		// Only dots split keys, so "mydlink Home" is read as one key containing a space.
		Object obj = LiteConfig.getValue("Unsupported.mydlink Home");
		return obj;
	}

	public static Object getUnsupportedDefault() {
		Object obj = LiteConfig.getValue("Unsupported.mydlink");
		return obj;
	}


	/**
	 * Only this check normalizes the name first; the NAS, NVR, other and router checks pass it
	 * through as given.
	 */
	public static boolean isCamera(String deviceName) {
		deviceName = normalizeModel(deviceName);
		return hasModelInCategory(deviceName, "Device.Camera");
	}

	/**
	 * True when any model key under the category path equals the name ignoring case; false before
	 * load or when the category is absent.
	 */
	private static boolean hasModelInCategory(String deviceName, String s) {
		if(root != null ) {
			Object category = lookup(root, s);
			if (category != null) {
				HashMap hw = (HashMap) category;
				for (String key : (Set<String>) hw.keySet()) {
					if (key.equalsIgnoreCase(deviceName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean isNas(String deviceName) {
		return hasModelInCategory(deviceName, "Device.NAS");
	}

	public static boolean isNvr(String deviceName) {
		return hasModelInCategory(deviceName, "Device.NVR");
	}

	public static boolean isOther(String deviceName) {
		return hasModelInCategory(deviceName, "Device.OTHER");
	}

	public static boolean isRouter(String deviceName) {

		return hasModelInCategory(deviceName, "Device.Router");

	}

	/**
	 * Uses the same list choice and lid match as findAppById, returning a flag instead of the App.
	 */
	public static boolean hasAppById(Context ctx, String lid) {
		if (TextUtils.isEmpty(lid)) {
			return false;
		}
		ArrayList apps;

		if (LiteUtils.isLandscape(ctx)) {
			apps = getTabletApps();
		} else {
			apps = getPhoneApps();
		}

		if (apps == null) {
			return false;
		}
		for (App obj : (ArrayList<App>) apps) {
			if (obj.lid.equals(lid)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isDcs931Group(String model) {
		if (model.equals("DCS-931L") || model.equals("DCS-933L")
				|| model.equals("DCS-5020L")) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the "3RDApp" tree and keeps only the Gphone_app and Gtablet_app branches
	 * (case-insensitive), turning every child key into an App of that name. phoneApps and
	 * tabletApps must already be non-null, as load makes them. A missing IntroPage list throws
	 * NullPointerException, which load catches.
	 */
	void parse3RdApps() {

		HashMap level = (HashMap) getValue("3RDApp");
		if (level != null) {

			// level 1: OS
			for (String os : (Set<String>) level.keySet()) {
				if (os.equalsIgnoreCase("Gphone_app")
						|| os.equalsIgnoreCase("Gtablet_app")) {

					String keyOS = "3RDApp" + "." + os;
					// parse items at level2
					HashMap appList = (HashMap) getValue(keyOS);

					for (String app : (Set<String>) appList.keySet()) {

						String base = "3RDApp" + "." + os + "." + app + ".";
						String component = (String) getValue(base + "component");
						String className = (String) getValue(base + "class");
						String action = (String) getValue(base + "action");

						String xhdpi = (String) getValue(base + "xhdpi");
						String hdpi = (String) getValue(base + "hdpi");
						String mdpi = (String) getValue(base + "mdpi");

						ArrayList value;
						String[] introPages;
						String lid;

						// Apps: IntroPage
						value = (ArrayList) getValue(base + "IntroPage");
						// Elements that are not Strings make toArray throw ArrayStoreException.
						introPages = (String[]) value
								.toArray(new String[value.size()]);

						// Apps: LID
						lid = (String) getValue(base + "LID");

						if (os.equalsIgnoreCase("Gphone_app")) {

							phoneApps.add(new App(app, component, className,
									action, xhdpi, hdpi, mdpi, introPages, lid));
						} else if (os.equalsIgnoreCase("Gtablet_app")) {

							tabletApps.add(new App(app, component, className,
									action, xhdpi, hdpi, mdpi, introPages, lid));
						}
					}

				}

			}

			// The count logged is the tablet list only.
			TunnelSettings.logStageC(this.tag, "parse3RDApp", "3RD AppList size=" + tabletApps.size());
			Log.i("tag", "3RD AppList size=" + tabletApps.size());
		}
	}

	// level 2: get all models of the category
	void parseDevices(String category) {
		// level 1: category
		String keyCategory = "Device" + "." + category;
		HashMap level = (HashMap) getValue(keyCategory);
		
		if (level != null) {
			for (String model : (Set<String>) level.keySet()) {

				// app
				String base;
				String[] comingSoon;
				String[] iPhoneApps;
				String[] iPadApps;
				String[] gPhoneApps;
				String[] gTabletApps;

				ArrayList value;

				// Device: aOSComingSoon
				base = "Device" + "." + category + "." + model + ".Config";
				value = (ArrayList) getValue(base + ".aOSComingSoon");
				comingSoon = (String[]) value.toArray(new String[value.size()]);

				// Device: iPhone_app
				base = "Device" + "." + category + "." + model + ".Config";
				value = (ArrayList) getValue(base + ".iPhone_app");
				iPhoneApps = (String[]) value.toArray(new String[value.size()]);

				// Device: iPad_app
				base = "Device" + "." + category + "." + model + ".Config";
				value = (ArrayList) getValue(base + ".iPad_app");
				iPadApps = (String[]) value.toArray(new String[value.size()]);

				// Device: Gphone_app
				base = "Device" + "." + category + "." + model + ".Config";
				value = (ArrayList) getValue(base + ".Gphone_app");
				gPhoneApps = (String[]) value.toArray(new String[value.size()]);

				// Device: Gtablet_app
				base = "Device" + "." + category + "." + model + ".Config";
				value = (ArrayList) getValue(base + ".Gtablet_app");
				gTabletApps = (String[]) value
						.toArray(new String[value.size()]);

				// level 3: Hardware
				base = "Device" + "." + category + "." + model + ".Hardware";

				HashMap items = (HashMap) getValue(base);
				for (String obj : (Set<String>) items.keySet()) {
					String hardware = obj;
					String xhdpi;
					String hdpi;
					String mdpi;

					Map qig;
					Map features;
					String pushSub;

					base = "Device" + "." + category + "." + model + "."
							+ "Hardware" + "." + hardware + ".";
					xhdpi = (String) getValue(base + "xhdpi");
					hdpi = (String) getValue(base + "hdpi");
					mdpi = (String) getValue(base + "mdpi");
					qig = (Map) getValue(base + "Setup_qig");

					features = (Map) getValue(base + "Feature");

					pushSub = (String) getValue(base + "Push_sub");

					Device device = new Device(category, model,
							comingSoon, iPhoneApps, iPadApps, gPhoneApps,
							gTabletApps, hardware, xhdpi, hdpi, mdpi, qig,
							features, pushSub);
					devices.add(device);
				}
			}

			// devices spans all categories, so this total grows with each category parsed.
			Log.i("tag", "category=" + category + " device total count="
					+ devices.size());
			TunnelSettings.logStageC(this.tag, "parseDevice",
					"category=" + category + " device total count="
							+ devices.size());
		}
	}

	/**
	 * this.settings is the static field; the empty maps made by the Settings2 constructor are
	 * replaced only when the configuration has the matching section.
	 */
	void parseSettings() {
		if (this.settings == null) {
			return;
		}

		// web
		HashMap webPages = (HashMap) LiteConfig.getValue("Config.web_pages");
		if (webPages != null) {
			this.settings.urls = webPages;
		}

		// uap
		HashMap uap = (HashMap) LiteConfig.getValue("Config.uap");
		if (uap != null) {
			this.settings.links = uap;
		}
	}

	// setter
	public void setForceUpgrade(boolean upgrade) {
		forceUpgrade = upgrade;
	}

	private LiteConfig() {
	}

	public boolean isForceUpgrade() {
		return forceUpgrade;
	}

	/**
	 * Inner class, so each App is tied to an enclosing LiteConfig; parse3RdApps creates them from
	 * the singleton.
	 */
	public class App {
		public final String name;
		public final String component;
		public final String className;
		public final String action;
		public final String xhdpiIcon;
		public final String hdpiIcon;
		public final String mdpiIcon;
		public final String[] introPages;
		public final String lid;

		public App(String name, String component, String className,
				String action, String xhdpiIcon, String hdpiIcon,
				String mdpiIcon, String[] introPages, String lid) {
			this.name = name;
			this.component = component;
			this.className = className;
			this.action = action;
			this.xhdpiIcon = xhdpiIcon;
			this.hdpiIcon = hdpiIcon;
			this.mdpiIcon = mdpiIcon;
			this.introPages = introPages;
			this.lid = lid;
		}
	}

	/**
	 * One entry per model-and-hardware pair; serviceTypes is not set by the constructor and stays
	 * null until assigned.
	 */
	public class Device {
		public final String category;
		public final String name;
		public final String[] comingSoon;
		public final String[] iPhoneApps;
		public final String[] iPadApps;
		public final String[] gPhoneApps;
		public final String[] gTabletApps;

		public final String hardware;
		public final String xhdpiIcon;
		public final String hdpiIcon;
		public final String mdpiIcon;
		public final Map setupQig;
		public final Map feature;
		public final String pushSub;
		public String[] serviceTypes;

		public Device(String category, String name, String[] comingSoon,
				String[] iPhoneApps, String[] iPadApps, String[] gPhoneApps,
				String[] gTabletApps,

				String hardware, String xhdpiIcon, String hdpiIcon,
				String mdpiIcon, Map setupQig, Map feature, String pushSub

		) {
			this.category = category;
			this.name = name;
			this.comingSoon = comingSoon;
			this.iPhoneApps = iPhoneApps;
			this.iPadApps = iPadApps;
			this.gPhoneApps = gPhoneApps;
			this.gTabletApps = gTabletApps;

			this.hardware = hardware;
			this.xhdpiIcon = xhdpiIcon;
			this.hdpiIcon = hdpiIcon;
			this.mdpiIcon = mdpiIcon;
			this.setupQig = setupQig;
			this.feature = feature;
			this.pushSub = pushSub;
		}
	}

	/**
	 * Only urls and links are filled from the configuration in this class; the section objects and
	 * device-type lists start empty.
	 */
	public class Settings2 {
		// level 1
		public WebSection webSection;
		public UapSection uapSection;
		public AppSection appSection;

		// Cameras
		public List cameras;

		// Routers
		public List routers;

		// Nas
		public List nas;

		public List nvrs;

		public List others;

		// cache for HashMap
		public HashMap urls;
		public HashMap links;

		public Settings2() {
			this.webSection = new WebSection();
			this.uapSection = new UapSection();
			this.appSection = new AppSection();

			this.cameras = new ArrayList();
			this.routers = new ArrayList();
			this.nas = new ArrayList();
			this.nvrs=new ArrayList();
			this.others=new ArrayList();

			this.urls = new HashMap();
			this.links = new HashMap();

		}

		// internal classes
		public class WebSection {
			public List items;

			public WebSection() {
				this.items = new ArrayList();
			}
		}

		public class UapSection {
			public List models;
			public List hardwares;

			public UapSection() {
				this.models = new ArrayList();
				this.hardwares = new ArrayList();
			}
		}

		public class AppSection {
			public List apps;

			public AppSection() {
				this.apps = new ArrayList();
			}
		}
	}

	/**
	 * Order matters: parse, keep rawData, set root only when non-null, then build devices, apps
	 * and settings. Each is built only while still null, so a later load with another source
	 * replaces root but keeps the objects built before. Any exception is caught and the parsed
	 * object, possibly null, is returned.
	 */
	public Object load(String url) {
		instance.configUrl = url; // record the config source

		Object obj = null;
		try {
			obj = JsonUtil.parse(url);

			LiteConfig.rawData = obj;

			if (obj != null) {
				HashMap map = (HashMap) obj;
				LiteConfig.root = map;
			}

			// parse to internal data model to provide flexible else.
			if (root != null) {
				// A parse that throws part way leaves devices non-null and partly filled, so later
				// loads do not retry it.
				if (LiteConfig.devices == null) {
					LiteConfig.devices = new ArrayList();
					parseDevices("Camera");
					parseDevices("Router");
					parseDevices("NAS");
					parseDevices("NVR");
					parseDevices("OTHER");

				}

				// Both lists must be null; if only one were set, neither would be rebuilt.
				if (LiteConfig.phoneApps == null
						&& LiteConfig.tabletApps == null) {
					LiteConfig.phoneApps = new ArrayList();
					LiteConfig.tabletApps = new ArrayList();
					parse3RdApps();
				}

				if (LiteConfig.settings == null) {
					LiteConfig.settings = new Settings2();
					parseSettings();
				}
			}

			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return obj;
		}
	}

	/**
	 * Stores the parsed tree as extraPages only when parse returns non-null; errors are printed
	 * and the result is still returned.
	 */
	public Object loadPages(String url) {
		Object obj = null;
		try {
			obj = JsonUtil.parse(url);
			if (obj != null) {
				LiteConfig.extraPages = (HashMap) obj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public Object loadShared(String str) {
		Object obj = null;
		try {

			obj = JsonUtil.parse(str);

			if (obj != null) {
				LiteConfig.shared = (HashMap) obj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Stores the tree read by getExtra and getExtraConfig; a failed parse leaves any earlier
	 * extraConfig in place.
	 */
	public Object loadExtra(String str) {
		Object obj = null;
		try {

			obj = JsonUtil.parse(str);
			if (obj != null) {
				LiteConfig.extraConfig = (HashMap) obj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

}
