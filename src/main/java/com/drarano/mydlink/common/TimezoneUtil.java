/*
 * Loads the timezone list for a device model from the bundled timezone.json asset, and holds a
 * chosen list and a selected entry in a lazily created shared instance. loadTimezones picks the
 * JSON key for the model and parses the asset. It then flattens each timezone group's Country
 * array into one TimezoneEntry per country, each tagged with the group's Timezone string. It
 * returns null for an unsupported model, an empty root object or any exception, and an empty list
 * when the root is not an object or the key is absent or not an array. The instance never calls
 * loadTimezones itself; callers store the result with setTimezones.
 */
package com.drarano.mydlink.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.device.DeviceModel;
import app.log.AppLog;
import app.net.JsonUtil;
import app.analytics.AnalyticsHelper;

public class TimezoneUtil
{
    private static TimezoneUtil instance = null;
    private static String TAG = "TimezoneUtil";

    private List timezones = null;
    private TimezoneEntry selectedTimezone = null;

    public TimezoneUtil()
    {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TimezoneUtil getInstance()
    {
        if (instance == null)
        {
            instance = new TimezoneUtil();
        }

        return instance;
    }

    public static List loadTimezones(Context context, DeviceModel model)
    {
        List list = new ArrayList();
        String key = "";

        // Only these three models have a key. Any other model returns null before the asset is
        // read.
        if (model == DeviceModel.ALPHA)
        {
            key = "ALPHA";
        }

        else if (model == DeviceModel.APPRO)
        {
            key = "APPRO";
        }

        else if (model == DeviceModel.NIPCA)
        {
            key = "NIPCA";
        }

        else
        {
            return null;
        }
        
        try
        {
            String content = AnalyticsHelper.readAsset("timezone.json", context);
            Object obj1 = JsonUtil.parse(content);

            if (obj1 instanceof HashMap)
            {
                HashMap jsonMap = (HashMap)obj1;
                
                // An empty root object returns null, while a root that is not an object skips this
                // block and yields an empty list.
                if (jsonMap == null || jsonMap.size() == 0)
                {
                    return null;
                }

                Object obj2 = jsonMap.get(key);

                if (obj2 instanceof ArrayList)
                {
                    ArrayList list1 = (ArrayList)obj2;

                    // Groups that are not objects or are empty are skipped without ending the
                    // loop.
                    for (int m=0; m<list1.size(); m++)
                    {
                        Object obj3 = list1.get(m);
                        
                        if (obj3 instanceof HashMap)
                        {
                            HashMap map2 = (HashMap)obj3;
                            
                            if (map2 == null || map2.size() == 0)
                            {
                                continue;
                            }

                            // A group without a string Timezone still adds its countries, each
                            // with an empty timezone.
                            String timezone = "";

                            if (map2.containsKey("Timezone") == true)
                            {
                                Object obj4 = map2.get("Timezone");

                                if (obj4 instanceof String)
                                {
                                    timezone = obj4.toString();
                                }
                            }
                            
                            if (map2.containsKey("Country") == true)
                            {
                                Object obj5 = map2.get("Country");

                                if (obj5 instanceof ArrayList)
                                {
                                    ArrayList list2 = (ArrayList)obj5;

                                    for (int n=0; n<list2.size(); n++)
                                    {
                                        Object obj6 = list2.get(n);
                                        
                                        // Each non-empty country object yields one entry. For
                                        // example, a group with timezone t and countries [{Name a,
                                        // Index 1}, {Name b}] gives two entries sharing t, and the
                                        // second keeps index "".
                                        if (obj6 instanceof HashMap)
                                        {
                                            HashMap map3 = (HashMap)obj6;
                                            
                                            if (map3 == null || map3.size() == 0)
                                            {
                                                continue;
                                            }

                                            TimezoneEntry entry = new TimezoneEntry();

                                            entry.timezone = timezone;

                                            if (map3.containsKey("Name") == true)
                                            {
                                                Object obj7 = map3.get("Name");

                                                if (obj7 instanceof String)
                                                {
                                                    entry.name = obj7.toString();
                                                }
                                            }
                                            
                                            if (map3.containsKey("Index") == true)
                                            {
                                                Object obj8 = map3.get("Index");

                                                if (obj8 instanceof String)
                                                {
                                                    entry.index = obj8.toString();
                                                }
                                            }
                                            
                                            list.add(entry);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        catch(Exception e)
        {
            e.printStackTrace();
            AppLog.logStageB(TAG, "parseTimezoneList", "Exception: " + e.getMessage());
            return null;
        }

        return list;
    }

    public TimezoneEntry getSelectedTimezone()
    {
        return selectedTimezone;
    }

    public List getTimezones()
    {
        return timezones;
    }

    public void setSelectedTimezone(TimezoneEntry entry)
    {
        selectedTimezone = entry;
    }

    public void setTimezones(List tz)
    {
        timezones = tz;
    }

    /**
     * A plain mutable record. The loader fills timezone, name and index but never sets flagged,
     * which starts false.
     */
    static public class TimezoneEntry
    {
        public String timezone = "";
        public String name = "";
        public String index = "";
        public boolean flagged = false;
    }
}
