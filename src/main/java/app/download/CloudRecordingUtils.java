/*
 * Static helpers for the cloud recording feature: matching tasks to apps, checking code lists,
 * mapping plans and models, deciding whether a resolved address is recordable, choosing an intro
 * page by currency, and keeping a new-clip flag in the cloud_recording preferences. The methods
 * share no state beyond those preferences.
 */
package app.download;

import app.device.DeviceModel;
import app.cloud.CloudNvrData;
import app.model.AppInfo;
import app.model.TaskDetail;
import app.tunnel2.TunnelWorker;
import app.device.DeviceInfo;
import app.device.DeviceEntry;
import eventdb.AddressResolver;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CloudRecordingUtils {

    public static List buildClipMatches(List apps, List tasks) {
        ArrayList ret = new ArrayList();
        // If either list is empty, the result is empty; each task is paired with at most the first
        // app whose user agent equals the task's name, ignoring case.
        if (apps.size() > 0 && tasks.size() > 0) {
            for (TaskDetail taskDetail : (List<TaskDetail>) tasks) {
                String task = taskDetail.getName();
                for (AppInfo app : (List<AppInfo>) apps) {
                    String appName = app.getUserAgent();
                    if (task.equalsIgnoreCase(appName)) {
                        DeviceEntry me = new DeviceEntry();
                        me.app = app;
                        me.owner = taskDetail;
                        me.info = new DeviceInfo();
                        me.info.setSessionId(app.getSessionId());
                        // The task name doubles as the number, so a name that is not a decimal
                        // integer makes Integer.valueOf throw NumberFormatException.
                        me.info.setNumber(Integer.valueOf(taskDetail.getName()));
                        me.info.setLabel(taskDetail.getLabel());
                        me.info.setIcon(taskDetail.getIcon());
                        me.info.setCategory(taskDetail.getCategory());
                        me.info.setSummary(taskDetail.getSummary());
                        me.info.setCaption(taskDetail.getCaption());
                        me.info.setNickname(taskDetail.getNickname());
                        // The entry is kept only when the task's items include code 6; either way,
                        // the search for this task stops at the first matching app.
                        if (hasCodeSix(taskDetail.getItems())) {
                            ret.add(me);
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public static boolean containsCode(int statusCode, List items) {
        boolean result = false;
        if (items != null && items.size() > 0) {
            // The loop scans the whole list without stopping early; a null element would throw on
            // unboxing.
            for (Integer item : (List<Integer>) items) {
                int i = item;
                if (i == statusCode) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean hasNewClip(Context context) {
        boolean has = false;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences("cloud_recording", 0);
        if (settings != null) {
            return settings.getBoolean("clip_has_new", false);
        }
        return has;
    }

    /** Whether the account has a paid cloud recording plan, as stored in the same preferences. */
    public static boolean isPremium(Context context) {
        return context.getSharedPreferences("cloud_recording", 0).getBoolean("premium", false);
    }

    public static void setHasNewClip(Context context, boolean has) {
        SharedPreferences settings = context.getSharedPreferences("cloud_recording", 0);
        if (settings != null) {
            // commit writes synchronously and blocks until the value is stored.
            settings.edit().putBoolean("clip_has_new", has).commit();
        }
    }

    public static DeviceModel resolveModel(List items) {
        DeviceModel model = DeviceModel.UNKNOWN;
        if (items != null && items.size() > 0) {
            Iterator it = items.iterator();
            while (true) {
                boolean has = it.hasNext();
                if (!has) {
                    break;
                }
                // Later matches overwrite earlier ones, so for items [303, 305] the result is the
                // model for 305. Codes outside 302 to 305 leave the model unchanged, and if
                // nothing matches it stays UNKNOWN.
                Integer item = (Integer) it.next();
                if (item.equals(Integer.valueOf(302))) {
                    model = DeviceModel.NIPCA;
                } else if (item.equals(Integer.valueOf(303))) {
                    model = DeviceModel.ALPHA;
                } else if (item.equals(Integer.valueOf(304))) {
                    model = DeviceModel.APPRO;
                } else if (item.equals(Integer.valueOf(305))) {
                    model = DeviceModel.DCS940L;
                }
            }
        }
        return model;
    }

    private static boolean hasCodeSix(List items) {
        return containsCode(6, items);
    }

    public static boolean isRecordable(AddressResolver.ResolvedAddress cached) {
        // Relay tunnels never count as recordable, whatever the flags.
        if (cached.mode == TunnelWorker.TunnelMode.RELAY) {
            return false;
        }
        // Otherwise the bit with value 2 decides: flags 3 gives true, and flags 5 gives false.
        return (cached.flags & 2) != 0;
    }

    public static int getPlanCode(String q) {
        if (q != null && !q.isEmpty()) {
            // Matching ignores case through toLowerCase, so an uppercase plan id gives the same
            // code.
            if (q.toLowerCase().equals("cnvr_event_7_days_monthly")) {
                return 10;
            }
            if (q.toLowerCase().equals("cnvr_event_30_days_monthly")) {
                return 11;
            }
            if (q.toLowerCase().equals("cnvr_continuous_7_days_monthly")) {
                return 20;
            }
            if (q.toLowerCase().equals("cnvr_continuous_30_days_monthly")) {
                return 21;
            }
            if (q.toLowerCase().equals("cnvr_event_7_days_yearly")) {
                return 12;
            }
            if (q.toLowerCase().equals("cnvr_event_30_days_yearly")) {
                return 13;
            }
            if (q.toLowerCase().equals("cnvr_continuous_7_days_yearly")) {
                return 22;
            }
            if (q.toLowerCase().equals("cnvr_continuous_30_days_yearly")) {
                return 23;
            }
            // The free trial, unrecognized ids, null and empty input all return 0.
            if (q.toLowerCase().equals("cnvr_free_trial")) {
                return 0;
            }
        }
        return 0;
    }

    public static String getIntroUrl(CloudNvrData.IntroUrls introUrls, String currencyCode) {
        // Default page for USD and for any currency not listed below.
        String ret = "https://cdn.example/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_usd.html";
        if (introUrls == null) {
            // A missing URL set is replaced by a fresh instance, so the field reads below need no
            // null check.
            introUrls = new CloudNvrData.IntroUrls();
        }
        // Currency codes compare case-insensitively; a null code throws NullPointerException.
        if (currencyCode.toUpperCase().equals("USD")) {
            String tmp = introUrls.usd;
            // A configured URL is used only when it is non-empty; otherwise the built-in page for
            // that currency is returned.
            if (tmp != null && !tmp.isEmpty()) {
                return introUrls.usd;
            }
            return ret;
        } else if (currencyCode.toUpperCase().equals("EUR")) {
            String tmp2 = introUrls.eur;
            if (tmp2 != null && !tmp2.isEmpty()) {
                return introUrls.eur;
            }
            return "https://cdn.example/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_eur.html";
        } else if (currencyCode.toUpperCase().equals("CAD")) {
            String tmp3 = introUrls.cad;
            if (tmp3 != null && !tmp3.isEmpty()) {
                return introUrls.cad;
            }
            return "https://cdn.example/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_cad.html";
        } else if (currencyCode.toUpperCase().equals("GBP")) {
            String tmp4 = introUrls.gbp;
            if (tmp4 != null && !tmp4.isEmpty()) {
                return introUrls.gbp;
            }
            return "https://cdn.example/Services/Cloud_Recorder_Lite/Introduction/Introduction_page_gbp.html";
        } else {
            return ret;
        }
    }
}
