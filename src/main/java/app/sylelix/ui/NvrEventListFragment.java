/*
 * Shows a per-day list of camera events for the NVR device chosen in the header view, backed by a
 * local event database that a remote service fills on request. Selecting a device, scrolling to
 * the bottom or tapping a day header sends the service a range message through serviceMessenger.
 * Replies arrive in EventMessageHandler, which either steps the shared calendar cursor back
 * another day and asks again, or calls readEventList to rebuild the rows. readEventList turns
 * dayCount day headers plus the selected day's events into HashMap rows that EventAdapter draws by
 * their itemdatatype. The calendar, dayCount, selectedDay and queryState fields are shared by all
 * these paths. onResume sends the reply messenger to the service, and unregisterListener, called
 * from onPause and onDestroy, sends it again under another message.
 */
package app.sylelix.ui;

import app.model.ItemBatch;
import app.model.SessionRecord;
import app.model.Telemetry;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.cnvr.NvrDeviceView;
import com.drarano.mydlink.cnvr.control.MySectionList;

import app.base.BaseNvrFragment;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;
import app.cloud.CloudNvrData;
import app.cloud.CloudNvrData2;
import app.res3.ColorIds;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;
import app.log.AppLog;
import eventdb.EventDatabase;
import eventdb.EventItem;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NvrEventListFragment extends BaseNvrFragment {
	private final String tag = "NvrTabEventList";
    
	protected View rootView5;
	
    private NvrDeviceView nvrView;
	private MySectionList sectionList;
	
	/**
	 * Events of the selected day as read from eventDb; replaced on each readEventList call while a
	 * day is selected.
	 */
	protected List eventList;
    
    /**
     * Records which device and which day ranges were already requested, so hasCachedEvents can
     * read a tapped day straight from the database; replaced whenever a device is selected.
     */
    private EventQueryState queryState;  
    private CloudNvrData2 cloudNvrCache;
	
	EventDatabase eventDb;
	Messenger replyMessenger;
	Messenger serviceMessenger;
	
	Button actionButton;
	
	DialogView loadingDialog4; 
	CustomDialog filterDialog;
	View datePickerView;
	DatePicker datePicker;
	
	private OpenApiHelper session;

	protected EventAdapter adapter;
	protected ArrayList items;

    /**
     * Day headers and events are matched by this formatted string, so two times share a header
     * only when month, day and year all agree.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
    
    private boolean wasPaused = false;
    private boolean resumed = false;
    
    /**
     * One of 0, 1 or 2; setViewMode maps each to the toolbar's right icon.
     */
    protected int viewMode = 0;  
    protected String mydlinkId = "";  
    /**
     * Held true for the whole of readEventList so a repeated call made meanwhile returns at once
     * instead of rebuilding items twice.
     */
    protected boolean loading = false;     
    private boolean deviceChanged = false;       
    private boolean firstSelection = true; 
    
    /**
     * Number of day headers readEventList builds, counting back from today; starts at 8 for a new
     * device and grows by one per scroll to the bottom.
     */
    private int dayCount = 8;
    /**
     * Progress counter that readEventList advances in steps of 10; reset to 0 on device selection.
     */
    private int loadedCount = 0;
    
    private long lastEventTime = 0;    
    List groupDevices = new ArrayList();
    
	RelativeLayout titleLayout;
	String imageDir = "";
	/**
	 * Midnight of the day whose events are listed, or 0 when no day is selected, in which case
	 * readEventList makes no database query.
	 */
	long selectedDay;
	
	/**
	 * Cursor for the next day to fetch: the request paths read its day and then move it one day
	 * back.
	 */
	Calendar calendar = Calendar.getInstance();
	private FragmentBase.ToolbarConfig actionBarConfig;
	
	public NvrEventListFragment()
	{
		queryState = new EventQueryState();
	}
	
    /**
     * Whole days between time and now, plus one, so an instant earlier today gives 1 and one 30
     * hours ago gives 2; the division truncates toward zero.
     */
    private int daysAgo(long time)
    {
    	int days = (int)((System.currentTimeMillis() - time) / 86400000);
    	return (days+1);
    }
    
    private long startOfDay(long date) {
        return startOfDayOffset(date, 0);
    }

    /**
     * Midnight of date's calendar day shifted by dayCount days in the default time zone; a date of
     * 0 or below uses the current time. The lenient Calendar rolls an overflowing day into the
     * next month, so 31 January with offset 1 gives 1 February.
     */
    private long startOfDayOffset(long date, int dayCount) {
        Calendar cal = Calendar.getInstance();
        if (date > 0) cal.setTimeInMillis(date);
        Calendar rc = Calendar.getInstance();
        rc.set(Calendar.MILLISECOND, 0);
        rc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) + dayCount, 0, 0, 0);
        return rc.getTimeInMillis();
    }
    
	@Override
	protected int getLayoutId() {
		return LayoutRes.I;
	}

	@Override
	protected void initViews() {
		
		rootView5 = getContentView();

		// Today starts out selected, so the first rebuild lists today's events under its header.
		selectedDay = startOfDay(System.currentTimeMillis());
		
        nvrView = (NvrDeviceView)rootView5.findViewById(ViewIds.E);
		sectionList = (MySectionList)rootView5.findViewById(ViewIds.M);
		
		viewMode = 0;  
		// The adapter and its items list outlive view re-creation; only the first call creates
		// them.
		if(adapter==null){
            items = new ArrayList();
			adapter = new EventAdapter(items, streamingEnabled);
		}

        sectionList.setAdapter(adapter);
        sectionList.setOnScrollToBottomListener(new ScrollToBottomListener());				
        sectionList.setOnItemClickListener(new ItemClickListener());
        
        actionButton = (Button)rootView5.findViewById(ViewIds.Q);
		titleLayout = (RelativeLayout)rootView5.findViewById(ViewIds.W);
		if(titleLayout!=null)
			titleLayout.setBackgroundColor(Color.rgb(0x99,0x99,0x99));

		long time = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		datePickerView = inflater.inflate(LayoutRes.d, null);
		datePicker = (DatePicker)datePickerView.findViewById(ViewIds.A);

	    datePicker.setCalendarViewShown(false);
	    datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		
	    filterDialog = ((HostActivity)getActivity()).createCustomDialog(
	    	datePickerView, 
	    	getResources().getString(StringRes.C0),
	    	getResources().getString(StringRes.r0),
	    	getResources().getString(StringRes.A0), 
	    	new FilterDialogListener(), 
	    	true);		
	    
		// A cache stored earlier under CloudNvrData is reused, otherwise a new one is made; device
		// selection stores it back under the same key.
		Object data = getData("CloudNvrData");
		if(data!=null && data instanceof CloudNvrData2)		
			cloudNvrCache = (CloudNvrData2)data;
		else
			cloudNvrCache = new CloudNvrData2();  
		
		// Collects eventConfig from each Telemetry node in batches whose id is cnvr; the first
		// cnvr batch with no items ends the scan of all remaining batches.
		List batches = cloudData.serviceInfo.getPending();
		for(int n=0;n<batches.size();n++) {
			ItemBatch batch = (ItemBatch)batches.get(n);
			if(!batch.getBatchId().equals("cnvr")) {
				continue;
			}
			if(batch.getItems()==null || batch.getItems().size()<=0) {
				break;
			}
			for(int idx=0;idx<batch.getItems().size();idx++) {
	    		Telemetry node = (Telemetry)batch.getItems().get(idx);
	    		groupDevices.add(node.eventConfig);
	    	}
		}
		
		// Loading dialog with a timeout of 120 × 1000 = 120 000 ms.
		loadingDialog4 = ((HostActivity)getActivity()).createLoadingDialog("", 120 * 1000, null);	    		
        
		if(eventDb==null) {
			eventDb = new EventDatabase(getActivity().getApplicationContext());
		}

    	// Replies to requests sent on serviceMessenger come back to this handler, which holds the
    	// fragment only through a weak reference.
    	replyMessenger = new Messenger(new EventMessageHandler(this));
        serviceMessenger = getMessenger();
        // Sends the account's UserToken and ApiSite in message 18 unless the fragment is already
        // resumed; any exception here is swallowed.
        if(serviceMessenger!=null && !resumed) {
        	try {
		        Bundle bdl = new Bundle();
		        UserAccount session2 = session.getAccount();
		        bdl.putString("UserToken", session2.getUserToken());
		        bdl.putString("ApiSite", session2.getApiSite());
		        Message msg = Message.obtain(null, 18);
		        msg.setData(bdl);
		        serviceMessenger.send(msg);
        	} catch (Exception e) {
        	}
        }
        // The adapter and the click handler look up thumbnails here as <mydlinkId>_<event start
        // time>.jpg.
        imageDir = getActivity().getFilesDir()+"/_cnvr/nvr";
		calendar.setTimeInMillis(System.currentTimeMillis());
		showLoading(true);
	}
	
    /**
     * Handles replies on the handler's thread, taking the fragment from the weak reference; every
     * branch, including unknown codes, ends in super.handleMessage.
     */
    static class EventMessageHandler extends Handler {
    	private final WeakReference activityRef;

        public EventMessageHandler(NvrEventListFragment activity) {
        	activityRef = new WeakReference(activity);
        }
        
		@Override
		public void handleMessage(Message msg) 
		{			
		    final NvrEventListFragment activity = (NvrEventListFragment)activityRef.get(); 
            switch (msg.what) {          
            // Resets the view mode only for the current device, but for any id recomputes dayCount
            // from the cursor and rebuilds the list from what the database already holds.
            case 33:
				{
					AppLog.logStageC("NvrTabEventList", "IncomingHandler", "IncomingHandler MSG_FAIL");
				    if(msg.getData()!=null)
				    {
			        	String id = msg.getData().getString("MydlinkID");  					
						if(id!=null && id.compareTo(activity.mydlinkId)==0)
						{
					        activity.setViewMode(0);
						}
						
						// Example: with the cursor at midnight two days back and now 10:00, 2
						// whole days plus one gives 3 headers.
						activity.dayCount = activity.daysAgo(activity.calendar.getTimeInMillis());
						activity.readEventList(activity.mydlinkId, true);
				    }
				}
                super.handleMessage(msg);
				return;
            case 31:
            case 38:
				{
					AppLog.logStageC("NvrTabEventList", "IncomingHandler", "IncomingHandler MSG_GET_ONLY_EVENT_DONE");
				    if(msg.getData()!=null) {
				    	String id = msg.getData().getString("MydlinkID");  					
						if(id!=null && id.compareTo(activity.mydlinkId)==0) {
							// Counts events from the cursor's day through the last millisecond of
							// today; fewer than 30 makes the handler fetch older days one at a
							// time.
							long fromTime = activity.startOfDay(activity.calendar.getTimeInMillis());
							
							long toTime = activity.startOfDayOffset(System.currentTimeMillis(), 1) - 1;
							List eventList = new ArrayList();
							eventList = activity.eventDb.getEvents(activity.mydlinkId, fromTime, toTime);
							if(eventList==null || eventList.isEmpty() || eventList.size()<30) {
								int tmpDayCount = activity.daysAgo(activity.calendar.getTimeInMillis());
								// Example: dayCount 8 and the cursor three days back give daysAgo
								// 4, so the cursor moves to four days back and that day is
								// requested; once daysAgo reaches dayCount, dayCount takes that
								// value and the list is rebuilt.
								if(tmpDayCount<activity.dayCount) {
									// step back one more day and request it
									activity.calendar.setTimeInMillis(activity.startOfDay(activity.calendar.getTimeInMillis()-1));
									long selectTime = activity.startOfDay(activity.calendar.getTimeInMillis());
							        // 86399999 ms is one day minus a millisecond, so the range
							        // ends at 23:59:59.999 of the same day.
							        long endTime = selectTime + 86399999;
									AppLog.logStageA(activity.tag, "IncomingHandler1", "MSG_GET_EVENT_DONE Event ====Start time:"+activity.dateFormat.format(selectTime)+"====End time:"+activity.dateFormat.format(endTime));
									AppLog.logStageA(activity.tag, "IncomingHandler1", "MSG_GET_EVENT_DONE Event ====Start time:"+activity.timeFormat.format(selectTime)+"====End time:"+activity.timeFormat.format(endTime));
									activity.requestEvents(activity.mydlinkId, 13, selectTime, endTime);
								}
								else {
									activity.dayCount = tmpDayCount;
									activity.reloadEvents();
								}
							}
							else {
								activity.reloadEvents();
							}
						}
				    }
				}
                super.handleMessage(msg);				
				return;
            case 32:
				{
					AppLog.logStageC("NvrTabEventList", "IncomingHandler", "IncomingHandler MSG_GET_EVENT_FAIL");
					// The loading dialog is hidden whatever device the reply names; the view mode
					// is reset only for the current device.
					activity.showLoading(false);
				    if(msg.getData()!=null)
				    {
				    	String id = msg.getData().getString("MydlinkID");  					
						if(id!=null && id.compareTo(activity.mydlinkId)==0)
						{
					        activity.setViewMode(0);
						}
				    }
				}
                super.handleMessage(msg);				
				return;
			}
            super.handleMessage(msg);
		}	    
    }	
	
	/**
	 * Both the title and the action button open the date-filter dialog. The device view gets its
	 * list and the current selection before DeviceSelectedListener is attached.
	 */
	@Override
	protected void loadData() {
		if(titleLayout!=null)
			titleLayout.setOnClickListener(new DateFilterClickListener());
		if(actionButton!=null)
			actionButton.setOnClickListener(new DateFilterClickListener());
		
		session = getDeviceInfo();
		nvrView.setDevices(getNvrDevices());
		nvrView.setSelection(getCurrentNvrDeviceIndex());
		nvrView.setOnItemSelectedListener(new DeviceSelectedListener());		
	}
	
	@Override
	protected boolean isTopBarVisible() {
		return false;
	}
	
	@Override
	protected void onOkClick() {
	}

	@Override
	protected void onLeftButtonClick2() {
	}

	protected void onBottomMiddleClick() {
	}

	@Override
	protected void onRightButtonClick2() {
	}

	/**
	 * The right toolbar button re-requests today's events.
	 */
	@Override
	public void onRightButtonClick() {
		requestToday();
	}

	/**
	 * For each NVR device, calls the cleanup methods with a 365-day age and with the window from
	 * 365 days ago (365 × 86 400 000 = 31 536 000 000 ms) up to now. It then records page index
	 * 2001; an exception in the cleanup is swallowed so the return to FragmentGateway still
	 * happens.
	 */
	@Override
	public void navigateBack() {
		try {
			
			List devices = getNvrDevices();
	        for(int i=0;i<devices.size();i++)
	        {
			    CloudNvrData.DeviceBinding binding = (CloudNvrData.DeviceBinding)devices.get(i);
			    long now = System.currentTimeMillis();
			    // keep one year of events
			    long removeTime = now - 31536000000L;
	        	eventDb.removeOldEvents(binding.info.getMydlinkId().toString(), 365);
	        	eventDb.removeOldTimelines(binding.info.getMydlinkId().toString(), 365, false);
	        	eventDb.removeTimelines(binding.info.getMydlinkId().toString(), removeTime, now, false);
	        	eventDb.removeEvents(binding.info.getMydlinkId().toString(), removeTime, now, false);
	        }
			setData(NvrPageRouterFragment.pageIndexKey, 2001);
		} catch (Exception e) {
		}
		returnToFragment("FragmentGateway");
	}

	@Override
	public void onLeftButtonClick() {
		navigateBack();
	}
	
    /**
     * Returns false for a null or empty id or on a RemoteException. Message 13 carries the id and
     * an inclusive range with QueryTimeLine false and records toTime for hasCachedEvents; message
     * 16 carries only the id; any other msgId sends nothing yet returns true.
     */
    protected boolean requestEvents(String mydlinkID, int msgId, long fromTime, long toTime)
    {
        try {
        	if(mydlinkID==null || mydlinkID.isEmpty())
        		return false;
    		if(msgId==13) {
        		Message msg = Message.obtain(null, msgId);
		        Bundle bdl = new Bundle();
		        bdl.putString("MydlinkID", mydlinkID);
		        bdl.putLong("StartTime", fromTime);
		        bdl.putLong("EndTime", toTime);
		        bdl.putBoolean("QueryTimeLine", false);
		        queryState.queryTimes.add(toTime);
		        msg.setData(bdl);
		        serviceMessenger.send(msg);
    		}
    		else if(msgId==16) {
        		Message msg = Message.obtain(null, msgId);
		        Bundle bdl = new Bundle();
		        bdl.putString("MydlinkID", mydlinkID);
		        msg.setData(bdl);
		        serviceMessenger.send(msg);
    		}
    		
	        return true;
        } catch (RemoteException e) {
        	AppLog.logStageC(tag, "getEventFromService", "getEventFromService Execption");
        }
        return false;
    }		
	
    /**
     * Rebuilds items from the database: dayCount headers from today backwards, a placeholder under
     * the selected day, then that day's events after their header, and hands the list to the
     * adapter. showDirect only changes how loadedCount advances. Exceptions are logged and loading
     * is still cleared, so later calls are not blocked.
     */
    protected void readEventList(String mydlinkID, boolean showDirect) 
    {
    	if(eventDb==null)
    		return;
        if(loading) 
        {
        	return;
        }
        loading = true;
        long selectDayMin = 0;
        long selectDayMax = 0;
        if(selectedDay>0)
        {
        	selectDayMin = startOfDay(selectedDay);
        	selectDayMax = selectDayMin + 86399999;
        }
        
    	try {
            AppLog.logStageC(tag, "readEventListFromDB", "readEventListFromDB Event ====Start time:"+dateFormat.format(selectDayMin)+"====End time:"+dateFormat.format(selectDayMax));
            AppLog.logStageC(tag, "readEventListFromDB", "readEventListFromDB Event ====Start time:"+timeFormat.format(selectDayMin)+"====End time:"+timeFormat.format(selectDayMax));
            
            // Kept up to date for the current device.
            lastEventTime = eventDb.getLastEventTime(mydlinkID);

			if(eventList!=null)
				eventList.clear();
			// With no selected day the earlier list stays cleared, so no event rows are placed.
			if(selectedDay>0)
			{
				eventList = eventDb.getEvents(mydlinkID, selectDayMin, selectDayMax);
			}
			AppLog.logStageC(tag, "readEventListFromDB", "GetEvent size "+eventList.size());
			
			items.clear();
			// one header row per day, plus an empty placeholder row under the selected day
			for(int i=0;i<dayCount;i++)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, -i);
				long show_time = startOfDay(calendar.getTimeInMillis());
				
				HashMap day = new HashMap();
				day.put("itemdatatype", 1);
				day.put("itemdatadate", dateFormat.format(show_time));
				day.put("itemdatatime", show_time);
				items.add(day);
				
				if(selectedDay>0) {
					String nowDate = dateFormat.format(selectedDay);
					String toDate = dateFormat.format(show_time);
					if(nowDate.compareTo(toDate)==0)
					{
						HashMap time = new HashMap();
						time.put("itemdatatype", 2);
						items.add(time);
					}
				}
			}
			
			// Example with showDirect: loadedCount 0 and 25 events give 10, the next call gives
			// 20, and the third gives 25 because 25 is not above 30. Without showDirect
			// loadedCount stays as it was.
			int eventListCount = loadedCount;
			if(showDirect)
			{
				if(eventList.size()>(loadedCount+10))
					eventListCount += 10;
				else
					eventListCount = eventList.size();
			}
			
			// offset below the matching day header, carried over between events
			int tmpIndex = 0;
			// Events go in eventList order right under their header. The first event of the
			// selected day replaces the placeholder at header+1 with tmpIndex reset to 1, the next
			// lands at header+2, and so on. An event whose date has no header is not added.
			for(int x=0;x<eventList.size();x++) {
				
				SessionRecord event = ((EventItem)eventList.get(x)).getDeviceInfo();
				HashMap item = new HashMap();
				// A row is named by its user id when present; otherwise codes 0x100/0x101 and
				// 0x200/0x201 use string resources and any other code is shown as its decimal
				// value.
				if(!event.getUserId().isEmpty())
					item.put("itemdataname", event.getUserId());
				else {
					if(event.getRetryCount()==0x100 || event.getRetryCount()==0x101) {
						item.put("itemdataname", getString(StringRes.y0));
					}
					else if(event.getRetryCount()==0x200 || event.getRetryCount()==0x201) {
						item.put("itemdataname", getString(StringRes.D0));
					}
					else
						item.put("itemdataname", ""+event.getRetryCount());
				}
				
				item.put("itemdatadate",timeFormat.format(event.getStartTime()));
				item.put("itemdatatype",0);
				item.put("itemdatatime", event.getStartTime());
				String showTime = dateFormat.format(event.getStartTime());
				for(int j=0;j<items.size();j++)
				{
					HashMap map = (HashMap)items.get(j);
					if((Integer)map.get("itemdatatype")==1)
					{
						if(map.get("itemdatadate").toString().equals(showTime))
						{
							if((Integer)((HashMap)items.get(j+1)).get("itemdatatype")==2)
							{
								items.remove(j+1);
								tmpIndex = 0;
							}
							tmpIndex++;
							items.add(j+tmpIndex, item);
							break;
						}
					}
				}
			} 
			loadedCount = eventListCount;
			// Moves the cursor to midnight of the oldest header day, e.g. 7 days back for dayCount
			// 8, so the next fetch continues from there.
			calendar.setTimeInMillis(startOfDayOffset(System.currentTimeMillis(), -dayCount+1));
	        adapter.setItems(items);
	        showLoading(false);
		} catch (Exception e) {
    		AppLog.logStageC(tag, "readEventListFromDB", "readEventListFromDB Execption");
		}
        loading = false;
    }
    
    /**
     * Requests today's full range and leaves the cursor at midnight yesterday, so the reply
     * handler or a later scroll continues with the previous day.
     */
    public void requestToday()
    {
        calendar.setTimeInMillis(System.currentTimeMillis());
    	long selectTime = startOfDay(calendar.getTimeInMillis());
        long endTime = selectTime + 86399999;
    	AppLog.logStageC(tag, "onActionBarRightButtonClick", "onActionBarRightButtonClick Event ====Start time:"+dateFormat.format(selectTime)+"====End time:"+dateFormat.format(endTime));
    	AppLog.logStageC(tag, "onActionBarRightButtonClick", "onActionBarRightButtonClick Event ====Start time:"+timeFormat.format(selectTime)+"====End time:"+timeFormat.format(endTime));
        calendar.setTimeInMillis(startOfDay(selectTime - 1));
        
		showLoading(true);
		requestEvents(mydlinkId, 13, selectTime, endTime);
    }
    
    /**
     * Sends message 12 with the reply messenger; it is skipped when either messenger is missing,
     * and a RemoteException is only logged.
     */
    protected void unregisterListener()
    {
        if (serviceMessenger != null && replyMessenger != null)
        {
            try {
                Message msg = Message.obtain(null, 12);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);             
            } catch (RemoteException e)
            {
            	AppLog.logStageC(tag, "removeListener", "NvrTabEventList removeListener Exception");
            }
        }    	
    }
    
	/**
	 * The reply messenger is detached first, then the database is closed.
	 */
	@Override
	public void onDestroy() {
		unregisterListener();
		if(eventDb!=null)
			eventDb.close();
		super.onDestroy();
	}
    
	/**
	 * Saves items under EventTmpData and sets wasPaused. This makes the next onResume rebind the
	 * list and lets DeviceSelectedListener ignore a re-selection of the same device.
	 */
	@Override
	public void onPause() {
		setData("EventTmpData", items);
		resumed = false;
		wasPaused = true;
		unregisterListener();
		
		super.onPause();
	}
	
	/**
	 * Sends message 11 with the reply messenger, the counterpart of unregisterListener, then
	 * refreshes session; failures of either step are only logged.
	 */
	@Override
	public void onResume() {
		resumed = true;
		
        if(serviceMessenger!=null && replyMessenger != null)
        {
            try {
                Message msg = Message.obtain(null, 11);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);             
            } catch (RemoteException e)
            {
            	AppLog.logStageC(tag, "onResume", "NvrTabEventList onResume Exception");
            }
        }
        
        try {
	        session = getDeviceInfo();
        } catch (Exception e) {
        	AppLog.logStageC(tag, "onResume", "NvrTabEventList onResume Exception");
        }
		// After a pause the listeners are attached again and the kept items are rebound; when
		// adapter or items is missing, a new adapter is built from items instead.
		if(wasPaused)
		{
			setViewMode(0);
			
			showLoading(false);
			
			sectionList.setOnScrollToBottomListener(new ScrollToBottomListener());				
	        sectionList.setOnItemClickListener(new ItemClickListener());
	        
    		if(adapter != null && items != null) {
	            adapter.setItems(items);
    		}
    		else {
    			adapter = new EventAdapter(items, streamingEnabled);
    		}  	
		}
		
	    super.onResume();
	}
	
	/**
	 * Needs createBarConfig to have set actionBarConfig first; a mode outside 0–2 keeps the
	 * current icon but still reapplies the config.
	 */
	protected void setViewMode(int mode) {
		viewMode = mode;
		
		if(mode==0) {
			actionBarConfig.rightIconRes = DrawableRes.w;
		}
		else if(mode==1) {
			actionBarConfig.rightIconRes = DrawableRes.c;
		}
		else if(mode==2) {
			actionBarConfig.rightIconRes = DrawableRes.b;
		}
		
		setBarConfig(actionBarConfig);
	}
	
	/**
	 * Does nothing when the loading dialog has not been created yet.
	 */
	protected void showLoading(boolean show) {
		if(loadingDialog4!=null) {
			if(show)
				loadingDialog4.startLoading();
			else
				loadingDialog4.dismiss();
		}
	}
	
	/**
	 * Setting wasPaused here makes the return from the player take the onResume rebind path.
	 */
	protected void showClipPlayer(NvrShowClip player) {
		wasPaused = true;
		openFragment(player, "NvrShowClipPlayer");
	}
	
	protected void reloadEvents() {
		readEventList(mydlinkId, true);
	}	

	/**
	 * Passes the date picker's year, zero-based month as DatePicker reports it, and day to
	 * SearchEventList, and sets wasPaused for the return.
	 */
	protected void openSearch() {
		Fragment search = new SearchEventList();
		Bundle bdl = new Bundle();
		bdl.putInt("Year", datePicker.getYear());
		bdl.putInt("Month", datePicker.getMonth());
		bdl.putInt("Day", datePicker.getDayOfMonth());
		search.setArguments(bdl);
		wasPaused = true;
		openFragment(search, "SearchEventList");
	}
	
    /**
     * deviceId is the device the ranges belong to; queryTimes holds the end time of each range
     * sent with message 13.
     */
    private class EventQueryState 
    {
    	public String deviceId = "";
    	public List queryTimes = new ArrayList();
    }
    
    public class DateFilterClickListener implements View.OnClickListener 
    {
		@Override
		public void onClick(View v) 
		{
			filterDialog.show();
		}
    }
    
    /**
     * Any click in the dialog closes it; only the view with id ViewIds.p opens the search first.
     */
    private class FilterDialogListener implements CustomDialog.DialogListener 
    {
		@Override
		public void onViewClick(View v) 
		{
			if (v.getId() == ViewIds.p)
			{
				openSearch();
			}
			filterDialog.dismiss();
		}
		@Override
		public void onCheckedChange(CompoundButton v, boolean arg1) {}
		@Override
		public void afterTextChanged2(Editable arg0) {}
		@Override
		public void beforeTextChanged2(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged2(CharSequence s, int start, int before, int count) {}
		@Override
		public void onItemClick2(AdapterView<?> parent, View arg1, int position, long arg3) {}
	}
    
	public class DeviceSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
    		// Coming back from a pause with the same device still selected only clears resumed, so
    		// the list kept from onPause is not reloaded.
    		if (wasPaused && getCurrentNvrDeviceIndex() == position) {
    			resumed = false;
    			return;
    		}
	    	try
	    	{
	    		// While resumed, a different position is undone and the current device is kept.
	    		if (getCurrentNvrDeviceIndex() != position && resumed)
	    		{
	    			nvrView.setSelection(getCurrentNvrDeviceIndex());
	    			position = getCurrentNvrDeviceIndex();
	    		}
	    		
	    		resumed = false;
	    		setCurrentNvrDevice(position);

	    		items.clear();
	    		adapter.setItems(items);
				List deviceList = getNvrDevices();
				if (deviceList != null)
				{
					int index = getCurrentNvrDeviceIndex();
					CloudNvrData.DeviceBinding binding = (CloudNvrData.DeviceBinding)deviceList.get(index);
					mydlinkId = binding.info.getMydlinkId();
					// A fresh query state means each day tapped for this device is fetched from
					// the service until it has been requested once.
					queryState = new EventQueryState();
					cloudNvrCache.setMydlinkId(mydlinkId);
					setData("CloudNvrData", cloudNvrCache);
					queryState.deviceId = mydlinkId;
					queryState.queryTimes = new ArrayList<Long>();
			  		AppLog.logStageC(tag, "DeviceClickListener", " == START HERE ==" + mydlinkId);
				  		
			        // deviceChanged stays false for the very first selection and becomes true for
			        // every later one.
			        if(firstSelection)
			        {
				        firstSelection = false;
				        deviceChanged = false;	
			        }
			        else
			        	deviceChanged = true;
			        
			        lastEventTime = eventDb.getLastEventTime(mydlinkId);
		        	 
					setViewMode(0);
					// Requests the day under the cursor, which is not reset here; dayCount
					// restarts at 8 and loadedCount at 0 for the new device.
					long selectTime = startOfDay(calendar.getTimeInMillis());
			        long endTime = selectTime + 86399999;
			    	AppLog.logStageC(tag, "DeviceClickListener", "DeviceClickListener Event ====Start time:"+dateFormat.format(selectTime)+"====End time:"+dateFormat.format(endTime));
			    	AppLog.logStageC(tag, "DeviceClickListener", "DeviceClickListener Event ====Start time:"+timeFormat.format(selectTime)+"====End time:"+timeFormat.format(endTime));
			        
					showLoading(true);
			        
					dayCount = 8;
					requestEvents(mydlinkId, 13, selectTime, endTime);
			        
			        loadedCount = 0;
				}
	    	} catch(Exception e){
  	    		AppLog.logStageB(tag, "DeviceClickListener", "DeviceClickListener Exception");
	    	}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	}
	
    public class ScrollToBottomListener implements MySectionList.OnScrollToBottomListener 
    {
		@Override
		public void onScrolledToBottom() 
		{
			onScrollToBottom();
		}
    }
    
    /**
     * Example: with the cursor at midnight 7 days back, that day is requested, the cursor moves to
     * 8 days back and dayCount goes from 8 to 9, adding one header on the next rebuild.
     */
    protected void onScrollToBottom() {
        long selectTime = startOfDay(calendar.getTimeInMillis());
        long endTime = selectTime + 86399999;
    	AppLog.logStageA(tag, "ScrollToBottomListener", "onScrollToBottom Event ====Start time:"+dateFormat.format(selectTime)+"====End time:"+dateFormat.format(endTime));
    	AppLog.logStageA(tag, "ScrollToBottomListener", "onScrollToBottom Event ====Start time:"+timeFormat.format(selectTime)+"====End time:"+timeFormat.format(endTime));
        calendar.setTimeInMillis(startOfDay(selectTime - 1));
        
		dayCount++;
		showLoading(true);
		requestEvents(mydlinkId, 13, selectTime, endTime);
    }
    
	/**
	 * Draws the shared HashMap rows by itemdatatype: 0 is an event, 1 a day header, 2 an empty
	 * placeholder; compact selects the alternate layout and colours.
	 */
	public class EventAdapter extends BaseAdapter implements MySectionList.SectionHeaderProvider 
	{
		private boolean compact = false;
		private List items;
		private LayoutInflater inflater;

		/**
		 * A null list leaves items null, and getCount then reports 0 until setItems is called.
		 */
		public EventAdapter(List items, boolean streamingEnabled) {
			if(items!=null)
				this.items = items;
			compact = streamingEnabled;
			inflater = LayoutInflater.from(getActivity().getApplicationContext());
		}
		public void setItems(List items)
		{
			this.items = items;
			notifyDataSetChanged();
		}
		/**
		 * Only position 1 is reported as a section header, whatever its row type.
		 */
		@Override
		public boolean isSectionHeader(int position) 
		{
			if(position == 1)
				return true;
			else
				return false;
		}
		@Override
		public int getCount() { return items != null ? items.size() : 0; }
		@Override
		public Object getItem(int position) { return position; }
		@Override
		public long getItemId(int position) { return position; }
		@Override
		public int getViewTypeCount() { return 3; } 
		
		/**
		 * itemdatatype values must stay within 0–2 to fit the three view types declared above.
		 */
		@Override
		public int getItemViewType(int position) {  
			return (Integer)((HashMap)items.get(position)).get("itemdatatype");
		}  		
		
		public final class EventViewHolder {
			ImageView thumbnail;
			ImageView playIcon;
			TextView nameText;
			TextView dateText;
			TextView dayLabel;
			TextView headerText;
			View divider;
		}	
		
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) 
		{
			EventViewHolder viewHolder = null;
			
	        // Recycled views keep their holder in the tag; the same layout serves all three row
	        // types, with visibilities set per type below.
	        if(view == null)
	        {
			    if(compact)
			    	view = inflater.inflate(LayoutRes.D, viewGroup, false);
			    else
			    	view = inflater.inflate(LayoutRes.C, viewGroup, false);
			    
			    viewHolder = new EventViewHolder();
			    viewHolder.thumbnail = (ImageView) view.findViewById(ViewIds.R);
			    viewHolder.playIcon = (ImageView) view.findViewById(ViewIds.P);
			    viewHolder.nameText = (TextView) view.findViewById(ViewIds.N0);
			    viewHolder.dateText = (TextView) view.findViewById(ViewIds.M0);
			    viewHolder.dayLabel = (TextView) view.findViewById(ViewIds.L0);
			    viewHolder.headerText = (TextView) view.findViewById(ViewIds.O0);
			    viewHolder.divider = view.findViewById(ViewIds.E0);
			    view.setTag(viewHolder);			        	
	        }
	        else
	        	viewHolder = (EventViewHolder) view.getTag();
			
			HashMap map = (HashMap)items.get(position);
			int bgColor = 0xFFFFFFFF;
            
			if((Integer)map.get("itemdatatype")==0)
			{
				viewHolder.thumbnail.setVisibility(View.VISIBLE);
				viewHolder.playIcon.setVisibility(View.VISIBLE);
				viewHolder.nameText.setVisibility(View.VISIBLE);
				viewHolder.dateText.setVisibility(View.VISIBLE);
				viewHolder.dayLabel.setVisibility(View.INVISIBLE);
				viewHolder.headerText.setVisibility(View.INVISIBLE);
				if(viewHolder.divider!=null)
					viewHolder.divider.setVisibility(View.INVISIBLE);
				
				{
					// The thumbnail is decoded from disk on every bind; a missing or unreadable
					// file falls back to a drawable.
					String imagePath = imageDir+"/"+ mydlinkId + "_" + map.get("itemdatatime") + ".jpg";
					Bitmap thumb = loadBitmap(imagePath);
					if(thumb!=null)
						viewHolder.thumbnail.setImageBitmap(thumb);
					else
						viewHolder.thumbnail.setImageDrawable(getResources().getDrawable(DrawableRes.m));
				}
				
				viewHolder.nameText.setText(map.get("itemdataname").toString());
				viewHolder.dateText.setText(map.get("itemdatadate").toString());
				// Non-compact event rows at even positions get a light grey stripe.
				if(!compact && position%2==0)
					bgColor = 0xFFF7F7F7;
			}
			else if((Integer)map.get("itemdatatype")==1)
			{
				viewHolder.thumbnail.setVisibility(View.GONE);
				viewHolder.playIcon.setVisibility(View.GONE);
				viewHolder.nameText.setVisibility(View.GONE);
				viewHolder.dateText.setVisibility(View.GONE);
				viewHolder.dayLabel.setVisibility(View.VISIBLE);
				viewHolder.headerText.setVisibility(View.GONE);
				if(viewHolder.divider!=null)
					viewHolder.divider.setVisibility(View.VISIBLE);
				
				viewHolder.dayLabel.setText(map.get("itemdatadate").toString());
				if(compact)
					bgColor = getResources().getColor(ColorIds.b);
				else
					bgColor = 0xFFD7D7D7;
			}		
			else if((Integer)map.get("itemdatatype")==2)
			{
				viewHolder.thumbnail.setVisibility(View.GONE);
				viewHolder.playIcon.setVisibility(View.GONE);
				viewHolder.nameText.setVisibility(View.INVISIBLE);
				viewHolder.dateText.setVisibility(View.INVISIBLE);
				viewHolder.dayLabel.setVisibility(View.INVISIBLE);
				viewHolder.headerText.setVisibility(View.VISIBLE);
				if(viewHolder.divider!=null)
					viewHolder.divider.setVisibility(View.INVISIBLE);
				bgColor = 0xFFFFFFFF;
			} 
			view.setBackgroundColor(bgColor);
			
			return view;
		}
	}
    
    class ItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) 
		{
			// Positions outside the current items are ignored.
			if(position<0 || position>=items.size())
				return;
			try {
				// A placeholder row has no itemdatatime, so unboxing it throws and the catch below
				// only logs.
				Integer type = (Integer)((HashMap)items.get(position)).get("itemdatatype");
				long item = (Long)((HashMap)items.get(position)).get("itemdatatime");
				if(type==1) {
					// clicking the selected day again deselects it
					if(item==selectedDay) {
						selectedDay = 0;
					}
					else {
						selectedDay = item;
					}
					
			        // The cursor moves to the tapped day. A day already requested for this device
			        // is read straight from the database without advancing loadedCount; otherwise
			        // the service is asked for it.
			        long endTime = item + 86399999;
					calendar.setTimeInMillis(item);
					if(!hasCachedEvents(mydlinkId, item)) {
						showLoading(true);
						requestEvents(mydlinkId, 13, item, endTime);
					}
					else {
						readEventList(mydlinkId, false);
					}
				}
				else if(type==0) {
                	// Opens NvrShowClip with the device id and the event start time as a string,
                	// after recording page index 3001.
                	String basePath;
            		basePath = imageDir;
					String imagePath = basePath + "/"+ mydlinkId + "_" + ((HashMap)items.get(position)).get("itemdatatime") + ".jpg";
					loadBitmap(imagePath);
            		NvrShowClip clip = new NvrShowClip();
                	Bundle bdl = new Bundle();
					bdl.putString("mydlinkid", mydlinkId);
					bdl.putString("starttime",((HashMap)items.get(position)).get("itemdatatime") + "");
                    clip.setArguments(bdl);
                    setData(NvrPageRouterFragment.pageIndexKey, 3001);
                    showClipPlayer(clip);
				}
			}
			catch (Exception e) {
				AppLog.logStageB(tag, "ClickItemListener", "onItemclick Exception");
			}
		}
	}

	/**
	 * Matches by calendar day: a recorded end time of 23:59:59.999 and a from of midnight on the
	 * same day have equal startOfDay. Only ranges recorded for this device in queryState count.
	 */
	public boolean hasCachedEvents(String deviceId, long from) {
		if (queryState.deviceId.equals(deviceId)) {
			Iterator itr = queryState.queryTimes.iterator();
			while (itr.hasNext()) {
				if (startOfDay((Long)itr.next()) == startOfDay(from)) {
					AppLog.logStageC(tag, "checkIsGetEvent", "have data");
					return true;
				}
			}
		}
		AppLog.logStageC(tag, "checkIsGetEvent", "without data");
		return false;
	}
	
	/**
	 * Returns null when the file is missing or decoding fails. The first pass with
	 * inJustDecodeBounds only fills opt with the image size, and the file is then reopened because
	 * that pass used up the stream.
	 */
	protected Bitmap loadBitmap(String filename) {
		File file = new File(filename);
		if (!file.exists())
			return null;
		Bitmap retb = null;
    	try {
        	FileInputStream fis = new FileInputStream(file);
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		opt.inJustDecodeBounds = true;
    		BitmapFactory.decodeStream(fis, null, opt);    			
            fis.close();        
            FileInputStream fis2 = new FileInputStream(file);
            retb = BitmapFactory.decodeStream(fis2);
            fis2.close();
            return retb;
        } catch (Exception e) {
            e.printStackTrace();
    		AppLog.logStageB(tag, "getBitmapFromFile", e.getMessage());
        }
    	return retb;    	
	}
	
	/**
	 * Creates the shared config once and resets title, left icon and right icon to the mode-0
	 * values; setViewMode later edits this same object.
	 */
	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		if(actionBarConfig==null)
			actionBarConfig = new FragmentBase.ToolbarConfig();  
		actionBarConfig.title = getActivity().getResources().getString(StringRes.b0);
		actionBarConfig.leftIconRes = 0;
		actionBarConfig.rightIconRes = DrawableRes.w;
			
		return actionBarConfig;
	}

	/**
	 * This screen has no bottom bar.
	 */
	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		return null;
	}
}
