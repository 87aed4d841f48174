/*
 * Watches whether devices report a changed task start value, using an API helper taken from a
 * shared data manager, and tells a host callback when a device is online or offline.
 * startMonitoring adds one record per device id to a shared pool and, in mode 0, starts a thread
 * that queries device info up to seven times. onApiResult compares each matching task's start
 * value with a baseline stored under LAT_VALUE; when the value differs, it reports the device
 * online after 10 seconds and drops its record. A thread whose record is still present at the end
 * reports the device offline, and unbinding empties the pool.
 */
package com.drarano.mydlink.service;

import app.device.LatDevice;

import app.host.DataManager;
import app.host.HostActivity;

import app.model.Caption;
import app.model.TaskDetail;

import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils.ApiResponse;

import app.session.SessionManager;

import app.tracking.LocalStorage;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LATService extends Service implements ApiCallback {

    /**
     * May be null; the handler calls it inside a try, so a null callback only logs the exception.
     */
    private HostActivity.LatCallback callback;
    private OpenApiHelper controller;
    private DataManager serviceLocator;
    /**
     * what -1 reports the device id in obj as offline, and any other value reports it as online;
     * messages run on the looper of the thread that built the service.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try
            {
                int mode = msg.what;
                int id = (Integer)msg.obj;
                if (mode == -1) {
                    callback.onDeviceOffline(id);
                } else {
                    callback.onDeviceOnline(id);
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    };
    private IBinder binder = new LATBinder();
    /**
     * Holds one LatRecord per monitored device id; a poll thread runs only while its record stays
     * here.
     */
    private List pool = new ArrayList();
    private boolean registered = false;
    /**
     * Set in startMonitoring and read by onApiResult, so a result that arrives before any
     * startMonitoring call finds it null and ends in the catch.
     */
    private LocalStorage storage;

    public void setCallback(HostActivity.LatCallback callback) {
        this.callback = callback;
    }

    /**
     * Precondition: setServiceLocator was called and deviceinfo is a LatDevice. Calls for an id
     * already in the pool are ignored.
     */
    public void startMonitoring(int i, Object deviceinfo) {
        LatDevice devinfo = (LatDevice)deviceinfo;

        long start;

        // The helper is looked up once and cached; with no helper, the call does nothing.
        if (this.controller == null) {
            this.controller = (OpenApiHelper)this.serviceLocator.get("id_openapi_ctrl");
        }

        if (this.controller != null) {
            if (!this.registered) {
                this.controller.register(this);
                this.registered = true;
            }
            boolean existed = false;
            for (int j = 0; j < this.pool.size(); j++) {
                if (((LatRecord) this.pool.get(j)).deviceId == devinfo.getDeviceId()) {
                    existed = true;
                    break;
                }
            }

            if (!existed) {
                LatRecord r = new LatRecord();
                r.deviceId = devinfo.getDeviceId();

                this.storage = SessionManager.getLocalStorage();
                if ( this.storage == null ) this.storage = new LocalStorage( this );

                // Reads a saved tick value for this device from LAT_TICKCOUNT.
                String counter = this.storage.get( "LAT_TICKCOUNT", String.format("%d", devinfo.getDeviceId()) );
                if ( counter == null  )
                {
                    r.ticks = 0;
                    return;
                }

                try
                {
                    // Parsed first as ticks, clamped at 0, or set to 0 if the value is not an
                    // integer.
                    r.ticks = Integer.valueOf( counter );
                    if ( r.ticks < 0 ) r.ticks = 0;
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace();
                    r.ticks = 0;
                }

                try
                {
                    // A value that also parses as a long replaces this with the elapsed time in
                    // 10-second ticks; a value 25000 ms before now gives 2, so polling starts at
                    // round 2.
                    start = Long.valueOf( counter ).longValue();
                    long end = System.currentTimeMillis();

                    long interval = end - start;
                    r.ticks = Long.valueOf( interval/10000  ).intValue();
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace();
                }
                System.out.println( String.format("Counter:%d", r.ticks ) );

                this.pool.add(r);
                // Mode 0 starts polling; other modes only add the record.
                if (i == 0)
                {
                    new LatPollThread(devinfo).start();
                }
            }
        }
    }

    /**
     * Only mode 1008 with status 200 is handled; each TaskDetail name holds a device id, which is
     * matched against the devices under id_chlat_devs.
     */
    @Override
    public void onApiResult(int mode, Object data) {
        try
        {
            ApiResponse response = (ApiResponse) data;
            if (mode == 1008 && response.getStatusCode().intValue() == 200) {
                List list = (List) response.getData();
                ArrayList deviceList = (ArrayList)serviceLocator.get("id_chlat_devs");
                String mydlinkId = "";
                TaskDetail task = null;
                LatDevice dev = null;
                LatRecord existrecord = null;

                for (int i = 0; i < list.size(); i++) {
                    mydlinkId = ((TaskDetail) list.get(i)).getName();
                    if (deviceList != null)
                    {
                        for (int k = 0; k < deviceList.size(); k++)
                        {
                            if (String.valueOf(((LatDevice) deviceList.get(k)).getDeviceId()).equals(mydlinkId))
                            {
                                dev = (LatDevice) deviceList.get(k);
                                task = (TaskDetail) list.get(i);
                                // A LAT_VALUE of "0" means no baseline is stored yet, so the
                                // matching task's start value becomes the baseline.
                                if (this.storage.get("LAT_VALUE", mydlinkId).equals("0"))
                                {
                                    this.storage.put("LAT_VALUE", mydlinkId, String.valueOf(task.getStartedAt()));
                                }
                                break;
                            }
                        }
                    }
                }
                if (task != null)
                {
                    // Only an active task is compared with the baseline.
                    if (task.getActive())
                    {
                        Iterator iterator = pool.iterator();

                        while ( iterator.hasNext() )
                        {
                            LatRecord record = (LatRecord)iterator.next();

                            if ( String.valueOf( record.deviceId ).equals( mydlinkId ) )
                            {
                                for ( int k = 0; k < deviceList.size(); k++ )
                                {
                                    LatDevice d = (LatDevice)deviceList.get(k);
                                    if ( String.valueOf( d.getDeviceId() ).equals( mydlinkId ) )
                                    {
                                        String value = storage.get( "LAT_VALUE", String.valueOf( d.getDeviceId() ) );
                                        // If the baseline is still "0", the record is dropped
                                        // without any report.
                                        if (value.equals("0"))
                                        {
                                            pool.remove(record);
                                        }
                                        else if (!value.equals(String.valueOf(task.getStartedAt())))
                                        {
                                            try
                                            {
                                                // A start value that differs from the baseline
                                                // counts as a change; for example, with baseline 5
                                                // and task value 9 the device is reported online 10
                                                // seconds later.
                                                Log.d("tag", "lat value different, wait 10s");
                                                if (callback != null)
                                                {
                                                    final LatDevice target = dev;
                                                    // This Handler uses the looper of the thread that
                                                    // delivers the result; after 10000 ms it sends what
                                                    // 0 through handler, which calls onDeviceOnline.
                                                    new Handler().postDelayed(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            Message msg = handler.obtainMessage(0, Integer.valueOf(target.getDeviceId()));
                                                            handler.sendMessage(msg);
                                                        }
                                                    }, 10000);
                                                }
                                                // For the last tracked device, the service
                                                // unregisters and clears registered, so a later
                                                // startMonitoring registers again.
                                                if (pool.size() - 1 <= 0)
                                                {
                                                    registered = false;
                                                    controller.unregister(this);
                                                }
                                            }
                                            catch (Exception ex)
                                            {
                                                ex.printStackTrace();
                                            }

                                            // The record is removed after the loop, which also
                                            // stops its poll thread before the thread can send an
                                            // offline report.
                                            existrecord = record;
                                        }
                                        else
                                        {
                                            // An unchanged start value keeps the record, so
                                            // polling continues.
                                            Log.d("tag", "frist lat value=" + value + " devInfo.getLat()=" + String.valueOf(task.getStartedAt()));
                                        }
                                    }
                                }
                            }
                        }

                        if ( existrecord != null )
                            pool.remove( existrecord );
                    }
                    Log.d("tag", task.getDeviceName() + " is offline");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public class LATBinder extends Binder {
        public LATBinder() {
        }

        public LATService getService() {
            return LATService.this;
        }
    }

    /**
     * Queries one device until its record leaves the pool or seven rounds pass.
     */
    private class LatPollThread extends Thread {
        LatDevice device;

        LatPollThread(LatDevice deviceinfo) {
            this.device = deviceinfo;
        }

        @Override
        public void run() {
            try {
                Iterator iterator;

                Integer result = -1;

                int ticks = 0;

                // Starts from the matching record's ticks, or from 0 if no record matches.
                iterator = pool.iterator();
                while ( iterator.hasNext() )
                {
                    LatRecord r = (LatRecord)iterator.next();
                    if ( device.getDeviceId() == r.deviceId )
                    {
                        ticks = r.ticks;
                    }
                }

                // Starting at round 0, up to 7 queries are sent over 120 + 6 × 30 = 300 seconds;
                // starting at round 5, only 2 rounds remain.
                for ( int i = ticks; i < 7; i++ )
                {
                    LatRecord record;
                    List list;

                    // A record removed by onApiResult or onUnbind ends the loop before the next
                    // query.
                    iterator = pool.iterator();
                    boolean existed = false;
                    while ( iterator.hasNext() )
                    {
                        record = (LatRecord)iterator.next();

                        if ( device.getDeviceId() == record.deviceId )
                        {
                            existed = true;
                            break;
                        }
                    }

                    if ( !existed )
                        break;

                    list = new ArrayList();
                    Caption c = new Caption();
                    c.setHint(this.device.getModel());
                    c.setText(this.device.getName());
                    c.setCode(String.valueOf(this.device.getDeviceId()));
                    list.add(c);
                    // Results come back to onApiResult with mode 1008.
                    controller.queryDeviceInfo(list, 1008);

                    // the first query waits longer than the following ones
                    if ( i == 0 )
                    {
                        Thread.sleep(120000);
                    }
                    else
                        Thread.sleep(30000);
                }

                iterator = pool.iterator();
                LatRecord existrecord = null;
                boolean existed = false;
                while ( iterator.hasNext() )
                {
                    LatRecord record = (LatRecord)iterator.next();

                    if ( device.getDeviceId() == record.deviceId )
                    {
                        existrecord = record;
                        existed = true;
                    }
                }

                // A record that is still present means no changed start value was seen, so the
                // device is reported offline (what -1) and result, which stays -1, is saved under
                // LAT_COUNTER.
                if ( existed )
                {
                    if ( callback != null )
                    {
                        Message msg = handler.obtainMessage( -1,  Integer.valueOf( device.getDeviceId() ) );
                        handler.sendMessage( msg );
                    }
                    SessionManager.getLocalStorage().put("LAT_COUNTER", String.format("%d", this.device.getDeviceId()), String.format("%d", result) );

                    if ( existrecord != null ) pool.remove( existrecord );
                }
                else SessionManager.getLocalStorage().put("LAT_COUNTER", String.format("%d", this.device.getDeviceId()), String.format("%d", result) );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Must be called before startMonitoring and before any API result, because both read from this
     * manager.
     */
    public void setServiceLocator(DataManager manager) {
        serviceLocator = manager;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return this.binder;
    }

    /**
     * Clearing the pool stops running poll threads at their next check, and no offline report is
     * sent; registration with the helper is left unchanged.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        try
        {
            this.pool.clear();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return super.onUnbind(intent);
    }

    /**
     * Per-device state: deviceId keys the pool, and ticks gives the poll thread's starting round.
     */
    private class LatRecord
    {
        int deviceId = 0;
        int ticks = 0;   //10 Seconds per tick
        long timestamp = 0;
    }
}
