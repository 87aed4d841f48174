/*
 * Builds the list of selectable time zones for a camera type from the bundled timezone.json asset
 * and picks the entry that matches the device's current zone. getZones reads and parses the asset,
 * getTimeZones picks the camera type's list, and addItem turns each country into a map with id,
 * name and gmt keys while recording a default position in the static fields posion and mDefault.
 * The public lookups call getZones, sort the maps with MyComparator by the offset key, then read
 * the default, the whole list or one id.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.alibaba.fastjson.JSON;
import com.drarano.mydlinkbase.entity.Country;
import com.drarano.mydlinkbase.entity.ModelTimeZone;
import com.drarano.mydlinkbase.entity.Timezone;
import com.drarano.mydlinkbase.parameterized.CameraType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class TimezoneParseUtils {
    private static final String XMLTAG_TIMEZONE = "timezone";

    private static final String KEY_ID = "id";

    private static final String KEY_OFFSET = "offset";

    private static final String KEY_DISPLAYNAME = "name";

    private static final String KEY_GMT = "gmt";

    /**
     * Milliseconds in one hour, used to split a zone offset into hours and minutes.
     */
    private static final int HOURS_1 = 3600000;

    /**
     * Position of the first entry whose gmt equals the device's offset; it is static and never
     * reset, so once set in the process, later calls no longer seed mDefault from it.
     */
    private static int posion = -1;
    /**
     * Index, in insertion order, of the entry picked as default; it keeps its last value when a
     * call finds no match.
     */
    private static int mDefault = 0;

    /**
     * get the id of the default Timezone
     */
    public static String getDefaultTimezone(Context context, CameraType cameraType) {
        // getZones refills mDefault as a side effect, so the index is read only after this call.
        final List<HashMap> zones = getZones(context, cameraType);

        //sort by timezone.offset
        MyComparator c = new MyComparator(KEY_OFFSET);
        // addItem never stores an offset key, so the comparator returns 0 for every pair;
        // Collections.sort is stable, so the list keeps file order and mDefault still points at
        // the chosen entry.
        Collections.sort(zones, c);
        // An empty zone list makes get throw IndexOutOfBoundsException.
        return "" + zones.get(mDefault).get(KEY_ID);
    }

    /**
     * get a sorted list of supported Timezone
     *
     * @return sorted list of timezone.
     */
    public static List<HashMap> getSortedTimezone(Context context, CameraType cameraType) {
        final List<HashMap> zones = getZones(context, cameraType);

        //sort by timezone.offset
        MyComparator c = new MyComparator(KEY_OFFSET);
        // As in getDefaultTimezone, the sort leaves the entries in file order.
        Collections.sort(zones, c);
        return zones;
    }

    /**
     * get the supported Timezone with the given id
     *
     * @return Timezone map, or null if not found.
     */
    public static HashMap getTimezoneByID(Context context,
                                                 CameraType cameraType, int id) {
        final List<HashMap> zones = getZones(context, cameraType);

        //sort by timezone.offset
        MyComparator c = new MyComparator(KEY_OFFSET);
        Collections.sort(zones, c);
        HashMap retval = null;
        for (HashMap n : zones) {
            // The id is matched as a string against the country index from the asset; when several
            // entries match, the last one is returned.
            if (String.valueOf(id).equals(n.get(KEY_ID))) {
                // Stores the entry's position in the sorted list under the extra key index,
                // changing the map in place.
                n.put("index", zones.indexOf(n));
                retval = n;
            }
        }
        return retval;

    }

    public static List<HashMap> getZones(Context context, CameraType cameraType) {
        final List<HashMap> myData = new ArrayList();
        // One timestamp for all entries, so every offset comparison uses the same instant.
        long date = Calendar.getInstance().getTimeInMillis();
        final AssetManager assetManager = context.getAssets();

        try {
            // Lines are trimmed and joined with no separator before parsing.
            InputStream is = assetManager.open("timezone.json");
            StringBuffer sb = new StringBuffer();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String s = null;
            while ((s = br.readLine()) != null) {
                sb.append(s.trim());
            }
            String json = sb.toString();
            br.close();

            ModelTimeZone mtz = JSON.parseObject(json, ModelTimeZone.class);
            for (Timezone timezone : getTimeZones(mtz, cameraType)) {

                String gmt = timezone.getTimezone();
                for (Country country : timezone.getCountry()) {

                    // Each country becomes one entry, with the country's index as id and its
                    // zone's gmt string shared by all countries of that zone.
                    addItem(myData, gmt, country.getIndex(),
                            country.getName(), date);
                }

            }

            Loger.e("time zone", "able to read timezones.json file");

        } catch (IOException e) {
            Loger.e("time zone", "Unable to read timezones.json file");
        }

        return myData;
    }

    /**
     * 根据cameraType返回List<Timezone>数据
     */
    public static List<Timezone> getTimeZones(ModelTimeZone mtz, CameraType cameraType) {
        // Any other camera type returns null.
        List<Timezone> timezones = null;
        if (cameraType == CameraType.ALPHA) {
            timezones = mtz.getALPHA();
        } else if (cameraType == CameraType.APPRO) {
            timezones = mtz.getAPPRO();
        } else if (cameraType == CameraType.NIPCA) {
            timezones = mtz.getNIPCA();
        }
        return timezones;
    }


    public static void addItem(List<HashMap> myData, String gmt, String id,
                               String displayName, long date) {
        HashMap item = new HashMap();

        item.put(KEY_ID, id);
        item.put(KEY_DISPLAYNAME, displayName);

        //This is default timezone
        final TimeZone tz = TimeZone.getDefault();
        // Last segment of the device zone ID, for example Asia/Tokyo gives Tokyo, used to pick a
        // matching name among entries with the same offset.
        final String[] sysname = tz.getID().split("/");
        final String defaultName = sysname[sysname.length - 1];

        int p;
        StringBuilder gmtString = new StringBuilder();
        // Example: an offset of 19800000 ms gives 5 hours with 1800000 ms left, which is 30
        // minutes, so the string becomes GMT+05:30.
        p = tz.getOffset(date);
        p = Math.abs(p);
        gmtString.append("GMT");
        if (tz.getOffset(date) < 0) {
            gmtString.append('-');
        } else {
            gmtString.append('+');
        }

        if (p / HOURS_1 < 10) {
            gmtString.append("0");
        }
        gmtString.append(p / HOURS_1);

        gmtString.append(':');

        p %= HOURS_1;
        p /= 60 * 1000;

        if (p < 10) {
            gmtString.append('0');
        }
        gmtString.append(p);

        item.put(KEY_GMT, gmt);

        // Among entries with the device's offset, the first one is the default unless a later
        // one's name contains the device zone's last ID segment; the asset's gmt strings must use
        // this exact GMT±HH:MM form to match.
        if (gmt.equals(gmtString.toString())) {

            if (posion < 0) {
                posion = myData.size();
                mDefault = posion;

            }
            if (displayName.contains(defaultName)) {
                // The current size is the position this entry takes once it is added below.
                mDefault = myData.size();
            }
        }

        myData.add(item);
    }

    private static class MyComparator implements Comparator<HashMap> {
        private String mSortingKey;

        public MyComparator(String sortingKey) {
            mSortingKey = sortingKey;
        }

        public void setSortingKey(String sortingKey) {
            mSortingKey = sortingKey;
        }

        /**
         * Entries whose value for the key is missing or not Comparable sort after all others; two
         * such entries compare as equal.
         */
        public int compare(HashMap a, HashMap b) {

            Object o1 = a.get(mSortingKey);
            Object o2 = b.get(mSortingKey);

            if (!isComparable(o1)) {
                if (isComparable(o2)) {
                    return 1;
                } else {
                    return 0;
                }
            }

            if (!isComparable(o2)) {
                return -1;
            }

            return ((Comparable) o1).compareTo(o2);
        }

        private boolean isComparable(Object o) {
            return (o != null && o instanceof Comparable);
        }
    }
}
