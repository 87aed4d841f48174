/*
 * Pushes the phone's current date and time to the active camera on a worker thread, with the query
 * format chosen by camera type. The manual-time query is sent first. If it yields no response
 * lines, a second query switches the camera to time-server synchronization instead. The listener
 * then receives the lines from whichever request ran last, or null when nothing came back.
 */
package com.drarano.mydlinkbase.controller;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.parameterized.CameraType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateTimeController extends BaseController
{
    /**
     * Created lazily by getInstance on first use; the private constructor leaves that as the only
     * way to get an instance.
     */
    private static DateTimeController mInstance;
    
    private DateTimeController()
    {
        
    }
    
    public static DateTimeController getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new DateTimeController();
        }
        return mInstance;
    }
    
    public interface OnCameraDatetimeListener
    {
        /**
         * Called on the worker thread with the non-empty reply lines, or with null when both
         * requests were empty or a request threw.
         */
        public void onDatetimeResult(List<String> ret);

        /** The camera's time zone as read back; this controller sets the time only and never reports it. */
        default void onDateTimeResult(String region, String gmt, int index) {}
    }
    
    /**
     * Returns at once. index is an optional time-zone index and is sent only when non-empty. The
     * listener is called on every path, so it must be non-null.
     */
    public void setCameraDatetime(final String index, final OnCameraDatetimeListener onCameraDatetimeListener)
    {
        new Thread()
        {
            private List<String> ret;
            
            public void run()
            {
                // Both strings come from the phone's clock in its default time zone. The time uses
                // the 12-hour hh pattern, so it may be adjusted below.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                String date = dateFormatter.format(new Date());
                
                SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm:ss");
                String time = timeFormatter.format(new Date());
                
                String ntpServer = "ntp1.drarano.com";
                
                TimeZone.getDefault().getID();
                String TimeZoneIndex = index;
                
                ContentResolver cv = MydlinkApp.getAppContext().getContentResolver();
                String strTimeFormat = android.provider.Settings.System.getString(cv,
                        android.provider.Settings.System.TIME_12_24);
                // The hour is shifted only when the system setting reads "12" and it is afternoon;
                // e.g. 3:05:09 PM formats as 03:05:09 and becomes 15:05:09.
                if (strTimeFormat != null && strTimeFormat.equals("12"))
                {
                    Calendar c = Calendar.getInstance();
                    int nAm_pm = c.get(Calendar.AM_PM);
                    // AM_PM is 0 for morning and 1 for afternoon, so any non-zero value means PM.
                    if (nAm_pm != 0)
                    {
                        String[] strTime = time.split(":");
                        String hour = (Integer.parseInt(strTime[0]) + 12) + "";
                        String minute = strTime[1];
                        String second = strTime[2];
                        time = hour + ":" + minute + ":" + second;
                    }
                }
                
                String operationString;
                // Both dialects send the same date and time strings. The time-zone parameter is
                // left out entirely when index is null or empty.
                if (mDevice.get_camera_type() == CameraType.ALPHA)
                {
                    // alpha
                    if (! TextUtils.isEmpty(TimeZoneIndex))
                    {
                        operationString = "/datetime.cgi?DateTimeMode=1&Date=" + date + "&Time=" + time
                                + "&TimeZoneIndex=" + TimeZoneIndex + "&ConfigReboot=No";
                    }
                    else
                    {
                        operationString = "/datetime.cgi?DateTimeMode=1&Date=" + date + "&Time=" + time
                                + "&ConfigReboot=No";
                    }
                }
                else
                {
                    if (! TextUtils.isEmpty(TimeZoneIndex))
                    {
                        operationString = "/config/datetime.cgi?method=2&date=" + date + "&time=" + time + "&timezone="
                                + TimeZoneIndex;
                    }
                    else
                    {
                        operationString = "/config/datetime.cgi?method=2&date=" + date + "&time=" + time;
                    }
                }
                
                try
                {
                    // Blocks for up to 100000 ms. If this throws, the fallback is skipped and ret
                    // stays null, so the listener gets null.
                    ret = performActionBySocket(operationString, 100000);
                    // Only a null or empty reply to the manual setting triggers the time-server
                    // query against the fixed host above.
                    if (ret == null || ret.size() <= 0)
                    {
                        // fall back to synchronizing with the time server
                        if (mDevice.get_camera_type() == CameraType.ALPHA)
                        {
                            operationString = "/datetime.cgi?DateTimeMode=0&TimeServerIPAddress=" + ntpServer
                                    + "&ConfigReboot=No";
                        }
                        else
                        {
                            operationString = "/config/datetime.cgi?method=1&timeserver=" + ntpServer;
                        }
                        // Clearing ret first means a throwing fallback request yields null rather
                        // than the empty list from the first attempt.
                        ret = null;
                        
                        ret = performActionBySocket(operationString, 100000);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                // An empty list is turned into null, so the listener sees only two cases.
                if (ret != null && ret.size() > 0)
                {
                    onCameraDatetimeListener.onDatetimeResult(ret);
                }
                else
                {
                    onCameraDatetimeListener.onDatetimeResult(null);
                }
            }
        }.start();
    }
}
