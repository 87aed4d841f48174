/*
 * Tracks device firmware upgrades through an API helper taken from a shared data manager, and
 * reports progress to a host callback. startUpgrade adds one record per device id to a shared pool
 * and, in mode 0, starts a thread that resends the upgrade request every 10 seconds for up to 90
 * rounds. Results arrive in onApiResult, which reports status or completion and removes finished
 * records; a poll thread stops once its record leaves the pool. The service registers with the
 * helper on first use and unregisters when the last record is handled; unbinding empties the pool.
 */
package com.drarano.mydlink.service;

import app.device.FwDevice;

import app.host.DataManager;
import app.host.HostActivity;

import app.log.AppLog;

import app.model.Caption;
import app.model.StatusInfo;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FWService extends Service implements ApiCallback {
    /**
     * May be null; the poll thread and onApiResult check it before using it.
     */
    private HostActivity.FwUpgradeCallback callback;
    private OpenApiHelper controller;
    /**
     * Must be set through setServiceLocator before startUpgrade or any result, because both read
     * the API helper and the device list from it.
     */
    DataManager serviceLocator;
    private OpenApiHelper.AppEdition edition = OpenApiHelper.AppEdition.LITE_RETAIL;
    /**
     * Created on the thread that constructs the service, so callbacks run on that thread's looper;
     * what carries the progress value, with -1 sent once polling ends, and obj carries the device
     * id.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int mode = msg.what;
            int id = (Integer)msg.obj;
            if (mode == -1) {
                callback.onProgress(id, -1);
            } else {
                callback.onProgress(id, mode);
            }
        }
    };
    /**
     * Holds one UpgradeRecord per tracked device id and is shared by the poll threads, onApiResult
     * and onUnbind; a poll thread keeps running only while its record is here.
     */
    private List pool = new ArrayList();
    /**
     * Lets the service register with controller only once, and register again after it has
     * unregistered.
     */
    private boolean registered = false;
    private LocalStorage storage;
    IBinder binder = new FWBinder();

    public void setCallback(HostActivity.FwUpgradeCallback callback) {
        this.callback = callback;
    }

    /**
     * Precondition: deviceinfo is an FwDevice. A call for an id already in the pool does nothing,
     * so each device has at most one record.
     */
    public void startUpgrade(int i, Object deviceinfo) {
        FwDevice devinfo;
        boolean existed;
        long start;

        devinfo = (FwDevice)deviceinfo;
        // The helper is looked up once and cached; if it is still null, the call does nothing.
        if (this.controller == null) {
            controller = (OpenApiHelper)this.serviceLocator.get("id_openapi_ctrl");
        }
        if (this.controller != null) {
            if (!this.registered) {
                this.controller.register(this);
                this.registered = true;
            }
            existed = false;
            for (int j = 0; j < pool.size(); ++j) {
                if(((UpgradeRecord)pool.get(j)).deviceId == devinfo.getDeviceId()) {
                    existed = true;
                    break;
                }
            }
            if (!existed) {
                UpgradeRecord r = new UpgradeRecord();
                r.deviceId = devinfo.getDeviceId();

                // Uses the session's storage, or a new LocalStorage bound to this service when
                // there is none.
                this.storage = SessionManager.getLocalStorage();
                if ( this.storage == null ) this.storage = new LocalStorage( this );

                // With no stored value, polling starts at tick 0.
                String counter = this.storage.get( "FW_TICKCOUNT", String.format("%d", devinfo.getDeviceId()) );
                if ( counter == null  ) r.ticks = 0;
                else
                {
                    try
                    {
                        // Read first as a plain tick count, clamped at 0, or set to 0 if the value
                        // is not an integer.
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
                        // A value that parses as a long then replaces the tick count with the time
                        // elapsed since it, in 10-second ticks; a value 45000 ms before now gives
                        // 45000/10000 = 4.
                        start = Long.valueOf( counter ).longValue();
                        long end = System.currentTimeMillis();

                        long interval = end - start;
                        r.ticks = Long.valueOf( interval/10000  ).intValue();
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
                System.out.println( String.format("Counter:%d", r.ticks ) );
                this.pool.add(r);
                // Only mode 0 starts polling; other modes just add the record so that results for
                // the device are handled.
                if (i == 0) {
                    List list = new ArrayList();
                    Caption c = new Caption();
                    c.setHint(devinfo.getModel());
                    c.setText(devinfo.getName());
                    c.setCode(String.valueOf(devinfo.getDeviceId()));
                    list.add(c);
                    // The thread reads this record's ticks as its starting round.
                    new UpgradePollThread(devinfo).start();
                    AppLog.logStageB("FWService", "TriggerFW_update"," SendGetDeviceInfo ");
                }
            }
        }
    }

    /**
     * Gives a client in the same process the service instance after binding.
     */
    public class FWBinder extends Binder {
        public FWBinder() {
        }

        public FWService getService() {
            return FWService.this;
        }
    }

    /**
     * Per-device state: deviceId keys the pool, and ticks is the round the poll thread starts
     * from.
     */
    private class UpgradeRecord {
        int deviceId;
        int ticks;

        private UpgradeRecord() {
            this.deviceId = 0;
            this.ticks = 0;
        }

    }

    /**
     * Polls one device until its record leaves the pool or the round limit is reached.
     */
    private class UpgradePollThread extends Thread {
        FwDevice device;

        UpgradePollThread(FwDevice deviceinfo) {
            this.device = deviceinfo;
        }

        @Override
        public void run() {
            try {
                Iterator iterator;

                Integer result = -1;

                int ticks = 0;

                // Takes ticks from the matching record, or starts at 0 if no record matches.
                iterator = pool.iterator();
                while ( iterator.hasNext() )
                {
                    UpgradeRecord r = (UpgradeRecord)iterator.next();
                    if ( device.getDeviceId() == r.deviceId )
                    {
                        ticks = r.ticks;
                    }
                }

                // Each round sleeps 10 seconds, so a start at 0 allows up to 90 rounds, about 15
                // minutes; a start at 30 leaves 60 rounds.
                for ( int i = ticks; i < 90; i++ )
                {
                    UpgradeRecord record;
                    List list;
                    Message msg;

                    // A record removed by onApiResult (upgrade finished) or by onUnbind ends
                    // polling before the next request.
                    iterator = pool.iterator();
                    boolean existed = false;
                    while ( iterator.hasNext() )
                    {
                        record = (UpgradeRecord)iterator.next();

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
                    // The answer arrives later in onApiResult with mode 1006.
                    controller.upgradeDeviceFW( c.getCode(), c.getHint(), 1006 );

                    if ( callback != null )
                    {
                        msg = handler.obtainMessage( (int)(i*100.0f/15.0f),  Integer.valueOf( device.getDeviceId() ) );
                    }

                    if ( i == 96 ) break;

                    Thread.sleep(10000);
                }

                // Reached after the round limit or after the record is gone; a record that is
                // still present means no final result removed it in time.
                iterator = pool.iterator();
                UpgradeRecord existrecord = null;
                boolean existed = false;
                while ( iterator.hasNext() )
                {
                    UpgradeRecord record = (UpgradeRecord)iterator.next();

                    if ( device.getDeviceId() == record.deviceId )
                    {
                        existrecord = record;
                        existed = true;
                    }
                }

                if ( existed )
                {
                    if ( callback != null )
                    {
                        // Reports progress -1 for the device through the handler.
                        Message msg = handler.obtainMessage( -1,  Integer.valueOf( device.getDeviceId() ) );
                        handler.sendMessage( msg );
                    }
                    // Stores result, which stays -1, under FW_COUNTER keyed by the device id.
                    SessionManager.getLocalStorage().put("FW_COUNTER", String.format("%d", this.device.getDeviceId()), String.format("%d", result) );

                    if ( existrecord != null ) pool.remove( existrecord );
                }
                else
                {
                    SessionManager.getLocalStorage().put("FW_COUNTER", String.format("%d", this.device.getDeviceId()), String.format("%d", result) );
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * After this, progress and status reports are dropped by the null checks.
     */
    public void clearCallback() {
        this.callback = null;
    }

    @Override
    public void onApiResult(int mode, Object data) {
        ApiResponse response = (ApiResponse)data;
        UpgradeRecord existrecord = null;
        if (mode != 1008)
        {
            if (mode == 1006 && response.getStatusCode().intValue() == 200)
            {
                try
                {
                    StatusInfo s = (StatusInfo)response.getData();
                    // Devices under id_upfw_devs are matched on the StatusInfo title, which holds
                    // the device id as decimal text.
                    ArrayList s1 = (ArrayList)serviceLocator.get("id_upfw_devs");
                    AppLog.logStageB("FWService", "OpenApiHelper.id_upgradeFW", "mydlinkid = " + s.getTitle() + " status= " + s.getCode() + " step= " + s.getLabel() + " progress= " + s.getDetail() );

                    String mydlinkid = s.getTitle();
                    FwDevice dev = null;

                    if ( s1 != null)
                    {
                        for (int i = 0; i < s1.size(); i++)
                        {
                            if ( String.valueOf(((FwDevice) s1.get(i)).getDeviceId()).equals( mydlinkid ) )
                            {
                                dev = (FwDevice) s1.get(i);
                                break;
                            }
                        }
                    }

                    // At stepTwo, the detail value is saved under FW_COUNTER for this device.
                    if ( s.getLabel().compareToIgnoreCase( StatusInfo.stepTwo ) == 0 )
                    {
                        SessionManager.getLocalStorage().put("FW_COUNTER", s.getTitle(), s.getDetail() );
                    }

                    boolean complete;

                    // Only statusProgressing counts as unfinished; any other status code ends
                    // tracking for the device.
                    if ( s.getCode().compareToIgnoreCase( StatusInfo.statusProgressing ) == 0 )
                        complete = false;
                    else
                        complete = true;

                    Iterator iterator = pool.iterator();

            while ( iterator.hasNext() )
            {
                UpgradeRecord record = (UpgradeRecord)iterator.next();

                if ( String.valueOf( record.deviceId ).equals( mydlinkid ) )
                {
                    for (int k = 0; k < s1.size(); k++ )
                    {
                        if ( String.valueOf(((FwDevice)s1.get(k)).getDeviceId() ).equals( mydlinkid ) )
                        {
                            if ( callback != null )
                            {
                                callback.onStatus( s );
                            }

                            // If at most one record is left, this device is the last one tracked,
                            // so on completion the service unregisters and clears registered; the
                            // next startUpgrade then registers again.
                            if ( pool.size()-1 <= 0 && complete == true )
                            {
                                registered = false;
                                controller.unregister(this);
                            }
                        }
                    }

                    existrecord = record;
                }
            }

            // Removing the record after the loop keeps the pool unchanged during iteration, and it
            // makes the poll thread stop at its next round.
            if ( existrecord != null  )
            {
                if (complete == true)
                    pool.remove(existrecord);
            }
        }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
        }
    }
    else if (response.getStatusCode().intValue() == 200)
    {
        // Each TaskDetail name holds a device id, and a task is kept when its name matches a
        // device under id_upfw_devs.
        List list = (List) response.getData();
        ArrayList deviceList = (ArrayList)serviceLocator.get("id_upfw_devs");
        String mydlinkId = "";
        TaskDetail task = null;
        FwDevice dev = null;

        for (int i = 0; i < list.size(); i++)
        {
            mydlinkId = ((TaskDetail) list.get(i)).getName();
            if (deviceList != null)
            {
                for (int j = 0; j < deviceList.size(); j++)
                {
                    if (String.valueOf(((FwDevice) deviceList.get(j)).getDeviceId()).equals(mydlinkId))
                    {
                        dev = (FwDevice) deviceList.get(j);
                        task = (TaskDetail) list.get(i);
                        break;
                    }
                }
            }
        }
        // A visible task ends tracking for the device: progress 100 is reported and the record is
        // removed.
        if (task != null && task.isVisible())
        {
            Iterator iterator = pool.iterator();

            while ( iterator.hasNext() )
            {
                UpgradeRecord record = (UpgradeRecord)iterator.next();

                if ( String.valueOf( record.deviceId ).equals( mydlinkId ) )
                {
                    for ( int k = 0; k < deviceList.size(); k++ )
                    {
                        if ( String.valueOf(((FwDevice)deviceList.get(k)).getDeviceId() ).equals( mydlinkId ) )
                        {
                            if ( callback != null ) callback.onProgress( dev.getDeviceId(), 100 );
                            // Unlike mode 1006, this branch unregisters for the last record
                            // without checking a status, because a visible task counts as final.
                            if ( pool.size()-1 <= 0 )
                            {
                                registered = false;
                                controller.unregister(this);
                            }
                        }
                    }
                    existrecord = record;
                }
            }

            if ( existrecord != null )
            {
                pool.remove( existrecord );
            }
        }
    }
}

    /**
     * Must be called before startUpgrade or any API result, because lookups through a null manager
     * throw.
     */
    public void setServiceLocator(DataManager manager) {
        this.serviceLocator = manager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Emptying the pool makes every running poll thread stop at its next check, and no -1 report
     * is sent for those devices.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        try
        {
            this.pool.clear();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        AppLog.logStageA("FWService", "onUnbind", " FWUpgradePool.clear() ");

        return super.onUnbind(intent);
    }
}
