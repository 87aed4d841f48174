/*
 * Lets the user pick a time zone for the camera being set up, sends that choice to the camera, and
 * then moves to the next setup screen. onCreate takes the current DCP device, converts it to an
 * AdvancedDevice and registers it with DeviceProvider and DateTimeController. It then builds the
 * rows from the bundled timezone.json asset, filtered by camera type, and scrolls to the row that
 * matches the system time zone. A tap shows a progress dialog and calls setCameraDatetime. The
 * controller's callback posts the result to dateTimeHandler, which decides when startNextActivity
 * runs. startNextActivity opens the join-account dialog, the enable screen or the wireless setup
 * screen.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.gui.component.TimeZoneAdapter;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.controller.DateTimeController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.Country;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.ModelTimeZone;
import com.drarano.mydlinkbase.entity.Timezone;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

public class TimeZoneListActivity extends Activity {

    private LinearLayout item;

    private AdvancedDevice currentDevice;

    /**
     * Extra key for the display name of the chosen row.
     */
    private final static String XMLTAG_TIMEZONE = "timezone";

    /**
     * Map keys shared by addItem, which fills each row, the row click handler and MyComparator.
     */
    private final static String KEY_GMT = "gmt";
    private final static String KEY_DISPLAYNAME = "name";
    private final static String KEY_ID = "id";
    private final static String KEY_OFFSET = "offset";

    private ListView listview;
    private List<HashMap> timezoneSortedList;
    private TimeZoneAdapter mTimezoneSortedAdapter;

    /**
     * Index of the row to scroll to. It stays 0 when no row matches the system offset.
     */
    private int mDefault;
    /**
     * Index of the first row whose GMT string matches the system offset. The value -1 means none
     * has been seen yet, so only the first match sets it.
     */
    private int posion = -1;

    private DCPDevice device;
    /**
     * Millisecond constants: half an hour is 1,800,000, one hour is 3,600,000 and 24 hours is
     * 86,400,000.
     */
    private final static int HOURS_HALF = 1000 * 60 * 30;
    private final static int HOURS_1 = HOURS_HALF * 2;
    private final static int HOURS_24 = HOURS_1 * 24;

    private ModelTimeZone timeZones;

    private CustomTwoDialog joinDialog;

    /**
     * Number of null camera results received so far.
     */
    private int failcount;

    /**
     * This Handler has no Looper argument, so it binds to the thread that builds the activity.
     * Results therefore run on that thread, whatever thread the controller calls back on.
     */
    private Handler dateTimeHandler = new Handler() {

        public void handleMessage(Message msg) {
            // A null result means the camera returned nothing. The first null only dismisses the
            // dialog, so the user can tap a zone again. Once failcount has reached 1, a later null
            // moves on to the next screen anyway.
            if (msg.obj == null) {
                if (failcount < 1) {
                    failcount++;
                } else {
                    if (!isFinishing()) {
                        startNextActivity();
                    }
                }
                dismissDialog();
            } else {
                dismissDialog();
                if (!isFinishing()) {
                    startNextActivity();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timezone_listview);

        initJoinCameraToAccountDialog();

        device = DCPController.getInstance().getCurrentDCPDevice();
        currentDevice = device.dcpDeviceToAdvancedDevice();
        DeviceProvider.getInstance().setCurrentDevice(currentDevice);

        // Attaching the device here lets later setCameraDatetime calls reach this camera.
        DateTimeController.getInstance().attach(currentDevice);

        listview = (ListView) findViewById(R.id.timezone_listview);
        // addItem never stores KEY_OFFSET, so every comparison sees two nulls and returns 0.
        // Collections.sort is stable, so the rows keep their asset order, and mDefault, counted
        // during getZones, still points at the right row.
        MyComparator comparator = new MyComparator(KEY_OFFSET);
        timezoneSortedList = getZones();
        Collections.sort(timezoneSortedList, comparator);

        mTimezoneSortedAdapter = new TimeZoneAdapter(this, timezoneSortedList);

        listview.setAdapter(mTimezoneSortedAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(KEY_ID, (String) timezoneSortedList.get(position).get(KEY_ID));
                intent.putExtra(XMLTAG_TIMEZONE, (String) timezoneSortedList.get(position).get(KEY_DISPLAYNAME));
                intent.putExtra("GMT", (String) timezoneSortedList.get(position).get(KEY_GMT));

                showProgressDialog();
                // Only the country index is sent to the camera, not the display name or the GMT
                // string.
                setCameraDatetime((String) timezoneSortedList.get(position).get(KEY_ID));
            }
        });

        listview.setSelection(mDefault);

    }

    /**
     * Reads the whole asset and trims each line before joining, then parses it into the timeZones
     * field, which getTimeZones reads. Each Country under each Timezone group becomes one row. On
     * IOException it logs the error and returns the rows built so far, which may be none.
     */
    private List<HashMap> getZones() {
        List<HashMap> myData = new ArrayList<HashMap>();
        long date = Calendar.getInstance().getTimeInMillis();

        AssetManager manager = this.getAssets();
        try {
            InputStream assetFileStream = manager
                    .open("timezone.json");
            StringBuffer assetFileTextBuff = new StringBuffer();
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetFileStream));
            String line = null;

            while ((line = bf.readLine()) != null) {
                assetFileTextBuff.append(line.trim());
            }
            String jsonText = assetFileTextBuff.toString();
            bf.close();
            Gson gson = new GsonBuilder().create();

            timeZones = gson.fromJson(jsonText, ModelTimeZone.class);

            for (Timezone timezone : this.getTimeZones()) {
                String gmt = timezone.getTimezone();
                for (Country country : timezone.getCountry()) {
                    addItem(myData, gmt, country.getIndex(), country.getName(), date);
                }
            }
            Loger.e("time zone", "able to read timezones.json file");

        } catch (IOException e) {
            Loger.e("time zone", "Unable to read timezones.json file");
        }
        return myData;
    }

    /**
     * Chooses the zone list for the camera type. Any type other than ALPHA, APPRO or NIPCA returns
     * null.
     */
    private List<Timezone> getTimeZones() {
        List<Timezone> timeZoneList = null;
        if (currentDevice.get_camera_type() == CameraType.ALPHA) {
            timeZoneList = timeZones.getALPHA();
        } else if (currentDevice.get_camera_type() == CameraType.APPRO) {
            timeZoneList = timeZones.getAPPRO();
        } else if (currentDevice.get_camera_type() == CameraType.NIPCA) {
            timeZoneList = timeZones.getNIPCA();
        }
        return timeZoneList;
    }

    /**
     * Stores id, name and the group's GMT string in the row. It then formats the system zone's
     * current offset as "GMT±hh:mm" so it can be compared with that string.
     */
    protected void addItem(List<HashMap> myData, String gmt, String id, String aName, long date) {
        HashMap map = new HashMap();
        map.put(KEY_ID, id);
        map.put(KEY_DISPLAYNAME, aName);

        TimeZone tz = TimeZone.getDefault();
        // The last part of the zone ID is the city, so "America/New_York" gives "New_York". A
        // row's name is matched against it further down.
        String arr[] = tz.getID().split("/");
        String name = arr[arr.length - 1];
        int offset = tz.getOffset(date);
        // Worked example: an offset of +5:30 is 19,800,000 ms. Dividing by HOURS_1 gives hour 5,
        // padded to "05". 19,800,000 / 60,000 is 330 minutes, and 330 % 60 is 30, so the result is
        // "GMT+05:30".
        int p = Math.abs(offset);
        StringBuilder sb = new StringBuilder();
        sb.append("GMT");
        if (offset < 0) {
            sb.append('-');
        } else {
            sb.append('+');
        }
        if (p / HOURS_1 < 10)
            sb.append("0");
        sb.append(p / HOURS_1);
        sb.append(':');
        int min = p / (60 * 1000);
        min %= 60;
        if (min < 10)
            sb.append('0');
        sb.append(min);

        map.put(KEY_GMT, gmt);

        // Preselect the entry matching the system's current offset, preferring its city name
        if (gmt.equals(sb.toString())) {
            // The first row with a matching offset becomes the fallback default.
            if (posion < 0) {
                posion = myData.size();
                mDefault = posion;
            }
            // Later matching rows whose name contains the city override the default. Because each
            // such row overwrites it, the last one wins.
            if (aName.contains(name))
                mDefault = myData.size();
        }

        myData.add(map);

    }

    /**
     * Orders the row maps by the value under mSortingKey. Rows without a Comparable value sort
     * after those that have one. Two such rows compare as equal.
     */
    private static class MyComparator implements Comparator<HashMap> {

        private String mSortingKey;

        public MyComparator(String sortingKey) {
            this.mSortingKey = sortingKey;
        }

        public void setSortingKey(String sortingKey) {
            this.mSortingKey = sortingKey;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compare(HashMap map1, HashMap map2) {

            Object value1 = map1.get(mSortingKey);
            Object value2 = map2.get(mSortingKey);

            if (!isComparable(value1)) {
                return (isComparable(value2)) ? 1 : 0;
            } else if (!isComparable(value2)) {
                return -1;
            }

            return ((Comparable) value1).compareTo(value2);
        }

        private boolean isComparable(Object value) {
            return (value != null) && (value instanceof Comparable);
        }
    }

    /**
     * If DlinkUtils.isStatus is false for the device, it goes to wireless setup. Otherwise, when
     * an account exists and the user's state is 49154, it offers to join the device to that
     * account. In every other case it opens EnableMydlinkActivity.
     */
    private void startNextActivity() {
        if (DlinkUtils.isStatus(currentDevice)) {
            if (DlinkUtils.isCurrentAccountExisted()
                    && Users.getCurrentUser().getState() == 49154) {
                showJoinDialogs();
            } else {
                goToEnableMydlinkActivity();
            }
        } else {
            goToWirelessActivity();
        }
    }

    private void showJoinDialogs() {
        if (!isFinishing()) {
            joinDialog.show();
        }
    }

    /**
     * Built once in onCreate, so the dialog exists before any date-time result can call
     * showJoinDialogs.
     */
    private void initJoinCameraToAccountDialog() {
        joinDialog = new CustomTwoDialog(TimeZoneListActivity.this);
        joinDialog.setMessage(getResources().getString(R.string.join_device_to_account_title),
                getResources().getString(R.string.join_device_to_account_content));
        joinDialog.setButtonText(R.string.No, R.string.Yes);

        // "No" goes to EnableMydlinkActivity and closes this screen.
        joinDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                joinDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(TimeZoneListActivity.this, EnableMydlinkActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // "Yes" reads the saved account and password from the "dlink" preferences and passes the
        // password through DlinkUtils.showString. It then opens the tablet or phone main screen
        // with bindDevice set, passing both values along.
        joinDialog.getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                joinDialog.dismiss();
                SharedPreferences preferences = getSharedPreferences("dlink", MODE_PRIVATE);
                String account = preferences.getString("account", "");
                String password = DlinkUtils.showString(preferences.getString("password", ""));

                Intent intent = new Intent();
                if (DeviceInfo.isTablet(TimeZoneListActivity.this)) {
                    intent.setClass(TimeZoneListActivity.this, MainActivityForPad.class);
                } else {
                    intent.setClass(TimeZoneListActivity.this, MainActivityForPhone.class);
                }
                intent.putExtra("bindDevice", true);
                intent.putExtra("account", account);
                intent.putExtra("password", password);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Unlike the other navigation paths, this one leaves this activity open underneath.
     */
    private void goToEnableMydlinkActivity() {
        Intent intent = new Intent();
        intent.setClass(TimeZoneListActivity.this, EnableMydlinkActivity.class);
        startActivity(intent);
    }

    private void goToWirelessActivity() {
        Intent intent;
        intent = new Intent();
        intent.setClass(TimeZoneListActivity.this, ConnectDeviceWirelessly.class);
        startActivity(intent);
        TimeZoneListActivity.this.finish();
    }

    /**
     * The callback only wraps the result list in a Message, so the handling happens on
     * dateTimeHandler's thread.
     */
    private void setCameraDatetime(String index) {
        DateTimeController.getInstance().setCameraDatetime(index, new DateTimeController.OnCameraDatetimeListener() {

            @Override
            public void onDatetimeResult(List<String> cameraDatetime) {
                Message msg = new Message();
                msg.obj = cameraDatetime;
                dateTimeHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Tablets are locked to landscape and phones to portrait each time the screen resumes.
     */
    protected void onResume() {
        if (DeviceInfo.isTablet(TimeZoneListActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    /**
     * The isFinishing check avoids showing a dialog for a window that is closing.
     */
    private void showProgressDialog() {
        if (!TimeZoneListActivity.this.isFinishing()) {
            LoadingProgressDialog.showLoadingProgress(TimeZoneListActivity.this);
        }
    }

    private void dismissDialog() {
        if (!TimeZoneListActivity.this.isFinishing()) {
            LoadingProgressDialog.dismissDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // This runs without the isFinishing check so the loading dialog is dismissed before the
        // activity goes away.
        LoadingProgressDialog.dismissDialog();
        super.onDestroy();
    }
}
