/*
 * Tablet event list that loads one chosen day's events from a local event database into the list
 * and plays a recorded clip inside the same screen. Clip playback is a chain: showClipPlayer
 * registers this fragment as the NVR client's callback and starts nvrInitiate with request id
 * 1200. onApiResult turns the returned session into a fetchNvrPlayList call with id 1208, and
 * hands that result's URL to the media view. pendingTask holds the latest request so that stale
 * replies are dropped. openSearch switches on dateSelectMode, which sends scrolling and reloads
 * through loadEventList; loadEventList adds ten more events on each call and counts them in
 * shownCount.
 */
package app.sylelix.ui;

import app.base.CommonUtils;
import app.host.FragmentBase;
import app.model.ExpiringValue;
import app.model.SessionRecord;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;
import com.drarano.media.ui.MediaConfig;
import com.drarano.media.ui.MediaView;
import eventdb.EventItem;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class NvrEventListTabletFragment extends NvrEventListFragment implements ApiCallback
{
	/**
	 * Log tag used only by loadEventList.
	 */
	private String logTag3 = "NvrTabEventListTablet";
	
	/**
	 * Rows handed to the adapter: a date header, then either a spacer or the day's events, each
	 * row being a HashMap keyed by the itemdata* names.
	 */
	private ArrayList eventItems;
	/**
	 * How many events of the selected day are currently listed; openSearch resets it and
	 * loadEventList grows it.
	 */
	private int shownCount = 0;
	/**
	 * True while a picked date is shown; cleared only by the cancel button.
	 */
	boolean dateSelectMode = false;
	Calendar calendar2;
	
	OpenApiHelper nvrClient;
	
	MediaView mediaView;
	ProgressBar progressBar;
	TextView statusText;
	ImageView toggleIcon;
	View overlayView;
	Button cancelButton;
	/**
	 * Task of the NVR request still awaited; onApiResult ignores any response carrying a different
	 * task.
	 */
	AsyncTask pendingTask;
	
	@Override
	protected FragmentBase.ToolbarConfig createBarConfig()
	{
		// This fragment supplies no toolbar configuration of its own.
		return null;
	}
	
	@Override
	protected int getLayoutId()
	{
		return LayoutRes.J;
	}
	
	@Override
	protected void unregisterListener()
	{
		// Detach from the NVR client before the parent cleanup so that no API result reaches this
		// fragment afterwards.
		if ( nvrClient != null )
			nvrClient.unregisterCallback(this);
		super.unregisterListener();
	}

	@Override
	protected void onScrollToBottom()
	{
		// Outside date mode the parent's paging applies; in date mode the next ten events of the
		// selected day are added from the database.
		if ( !dateSelectMode )
		{
			super.onScrollToBottom();
		}
		else
			loadEventList(mydlinkId, true);
	}

	@Override
	protected void setViewMode(int _mode)
	{
		// The icon is looked up and wired once; every later call only swaps its drawable.
		if ( toggleIcon == null )
		{
			toggleIcon = (ImageView)rootView5.findViewById(ViewIds.viewIdLowerX0);
			toggleIcon.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					requestToday();
				}
			});
		}
		
		viewMode = _mode;
		// Modes 0, 1 and 2 each pick an icon; any other value is stored without changing the icon.
		if ( viewMode == 0 )
		{
			toggleIcon.setImageDrawable(getResources().getDrawable(DrawableRes.w));
		}
		else if ( viewMode == 1 )
		{
			toggleIcon.setImageDrawable(getResources().getDrawable(DrawableRes.c));
		}
		else if ( viewMode == 2 )
		{
			toggleIcon.setImageDrawable(getResources().getDrawable(DrawableRes.b));
		}
	}

	@Override
	public void onApiResult(int id_request, Object data)
	{
		OpenApiUtils.ApiResponse t = (OpenApiUtils.ApiResponse)data;
		
		// A null response only hides the dialog.
		if ( t == null )
		{
			setDialogVisible(false, null);
			return;
		}
			
		// Replies to requests that were replaced by a newer one fail this check and are ignored.
		if ( pendingTask != null && pendingTask.equals(t.getTask()) )
		{
			if ( id_request == 1200 )
			{
				// On failure the player views are hidden and the status code and body are shown in
				// the status text instead.
				if ( t.getStatusCode() != 200 )
				{
					setDialogVisible(false, null);
					mediaView.setVisibility(View.INVISIBLE);
					if ( progressBar != null )
						progressBar.setVisibility(View.INVISIBLE);
					if ( overlayView != null )
						overlayView.setVisibility(View.INVISIBLE);
					String msg = "NvrInitiate fail: (" + t.getStatusCode() + ") " + t.getBody();
					statusText.setText(msg);
					statusText.setVisibility(View.VISIBLE);
					Log.i("tag", "id_nvrInitiate fail: (" + t.getStatusCode() + ") " + t.getBody());
					return;
				}

				// A successful initiate carries the session value, which is passed straight to the
				// playlist request; its result returns here under id 1208.
				ExpiringValue<String> v = (ExpiringValue<String>)t.getData();
				pendingTask = nvrClient.fetchNvrPlayList(v.getValue(), 1208);
				Log.i("tag", "session " + v.getValue());
				
				return;
			}
			else if ( id_request == 1208 )
			{
				if ( t.getStatusCode() != 200 )
				{
					setDialogVisible(false, null);
					mediaView.setVisibility(View.INVISIBLE);
					if ( progressBar != null )
						progressBar.setVisibility(View.INVISIBLE);
					if ( overlayView != null )
						overlayView.setVisibility(View.INVISIBLE);
					String msg = "fetchNvrPlayList fail: (" + t.getStatusCode() + ") " + t.getBody();
					statusText.setText(msg);
					statusText.setVisibility(View.VISIBLE);
					Log.i("tag", "id_fetchNvrPlayList fail: (" + t.getStatusCode() + ") " + t.getBody());
					return;
				}
				
				// The playable URL is taken from the response's error-message field.
				String url = t.getErrorMessage();
				// An empty URL hides the player without showing any message.
				if ( url == null || url.isEmpty() )
				{
					setDialogVisible(false, null);
					mediaView.setVisibility(View.INVISIBLE);
					if ( progressBar != null )
						progressBar.setVisibility(View.INVISIBLE);
					if ( overlayView != null )
						overlayView.setVisibility(View.INVISIBLE);
				}
				else
				{
					Log.i("tag", "URL " + url);
	
					// The URL is played as a file source; the progress bar and overlay are hidden
					// later by the media listener.
					MediaConfig config = new MediaConfig();
					config.setSourceType(MediaConfig.SourceType.FILE);
					mediaView.setConfig(config);
					
					mediaView.play(url);
				}
				return;
			}
		}
	}

	@Override
	protected void showClipPlayer(NvrShowClip fragment)
	{
		// Views are looked up again on each call; statusText and nvrClient are looked up only the
		// first time.
		mediaView = (MediaView)rootView5.findViewById(ViewIds.viewIdC1);		
		progressBar = (ProgressBar)rootView5.findViewById(ViewIds.viewIdLowerU0);
		overlayView = rootView5.findViewById(ViewIds.viewIdD1);
		if ( statusText == null )
			statusText = (TextView)rootView5.findViewById(ViewIds.viewIdLowerG0);
		
		if ( nvrClient == null )
			nvrClient = getDeviceInfo();
		nvrClient.registerCallback(this);
		
		// Playback starts only when both the media view and the status text exist in the layout.
		if ( mediaView != null && statusText != null )
		{
			mediaView.setListener(new MediaView.MediaListener() {
				
				@Override
				public void onMediaEvent(int eventCode, Object body)
				{
					// Events 1891 and 1892 hide only the progress bar and overlay; 1893 also hides
					// the media view.
					switch ( eventCode )
					{
						case 1891:
						{
							if ( progressBar != null )
								progressBar.setVisibility(View.INVISIBLE);
							if ( overlayView != null )
								overlayView.setVisibility(View.INVISIBLE);
						}
						break;
						
						case 1893:
						{
							if ( progressBar != null )
								progressBar.setVisibility(View.INVISIBLE);
							if ( mediaView != null )
								mediaView.setVisibility(View.INVISIBLE);
							if ( overlayView != null )
								overlayView.setVisibility(View.INVISIBLE);
						}
						break;
						
						case 1892:
						{
							if ( progressBar != null )
								progressBar.setVisibility(View.INVISIBLE);
							if ( overlayView != null )
								overlayView.setVisibility(View.INVISIBLE);
						}
						break;
											
						default:
						break;
					}				
				}
			});

			if ( progressBar != null )
				progressBar.setVisibility(View.VISIBLE);
			if ( overlayView != null )
				overlayView.setVisibility(View.VISIBLE);
			mediaView.setVisibility(View.VISIBLE);
			
			// Device id and event start time come from the clip fragment's arguments, and the
			// start time is parsed as a decimal long.
			String devid = fragment.getArguments().getString("mydlinkid", "");
			String eventstr = fragment.getArguments().getString("starttime", "");
			String before = "" + (Long.parseLong(eventstr) - 6000);
			String after = "" + (Long.parseLong(before) + 300*2*1000);
			
			// request a 10-minute clip starting 6 seconds before the event
			pendingTask = nvrClient.nvrInitiate(devid, before, after, 1200);
		}
	}

	@Override
	protected void reloadEvents()
	{
		// In date mode the list is rebuilt from the database with the loading indicator off;
		// otherwise the parent reloads it.
		if ( dateSelectMode )
		{
			showLoading(false);
			loadEventList( mydlinkId, true);
		}
		else
			readEventList(mydlinkId, true);
	}

	@Override
	protected void openSearch()
	{
		// Entering date mode disables the toggle icon until cancel re-enables it.
		dateSelectMode = true;
		
		toggleIcon.setEnabled(false);

		if ( cancelButton == null )
		{
			cancelButton = (Button)rootView5.findViewById(ViewIds.viewIdLowerY);
			if ( cancelButton != null )
			{
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						toggleIcon.setEnabled(true);
						
						cancelButton.setVisibility(View.GONE);
						dateSelectMode = false;
						
						// Cancel restores the parent's item list, or asks for today's events if
						// there is none.
						if ( items != null )
							adapter.setItems(items);
						else
							requestToday();
					}
				});
			}
		}

		if ( calendar2 == null )
			calendar2 = Calendar.getInstance();
		
		// Midnight of the picked date in the device time zone, with milliseconds cleared, becomes
		// selectedDay.
		calendar2.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0,0,0);
		calendar2.set(Calendar.MILLISECOND , 0);
		
		selectedDay = calendar2.getTimeInMillis();
		shownCount = 0;
		
		// When the day is not cached, the list is emptied and events for the whole day are
		// requested: 86,400,000 ms minus one, so midnight plus 86,399,999.
		if ( !hasCachedEvents(mydlinkId, calendar2.getTimeInMillis()) )
		{
			ArrayList temp = new ArrayList();
			adapter.setItems(temp);
			long starttime = calendar2.getTimeInMillis();
			long endtime = calendar2.getTimeInMillis() + (1000L * 60L * 60L * 24L) - 1L;
			requestEvents(mydlinkId, 13, starttime, endtime);
			showLoading(true);
		}
		else
		{
			loadEventList( mydlinkId, true);
		}
		
		cancelButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rebuilds the rows for selectedDay from the database and shows up to ten more events per
	 * reloadAll call.
	 */
	private void loadEventList(String id, boolean reloadAll)
	{
		// The loading flag blocks re-entry, and it is cleared after the catch so that an exception
		// cannot leave it set.
		if ( eventDb == null || loading )
			return;
		
		loading = true;

		try
		{
			long starttime = 0;
			long endtime = 0;
			
			if ( selectedDay > 0 )
			{
				starttime = CommonUtils.startOfDay(selectedDay);
				endtime = starttime + (1000L * 60L * 60L * 24L) - 1L;  // last millisecond of the selected day
			}

			// Old events are pruned before the day is queried.
			eventDb.removeOldEvents(id, 8);
			if ( eventList != null )
				eventList.clear();
			if ( selectedDay > 0 )
				eventList = eventDb.getEvents(id, starttime, endtime);
			
			Log.i(logTag3, "GetEvent size " + eventList.size());
				
			if ( eventItems == null )
				eventItems = new ArrayList();
			else
				eventItems.clear();
			
			// date header
			HashMap dateData = new HashMap();
			dateData.put("itemdatatype", 1);
			dateData.put("itemdatadate", dateFormat.format(selectedDay));
			dateData.put("itemdatatime", selectedDay);
			eventItems.add(dateData);

			// empty row for spacing
			HashMap spaceData = new HashMap();
			spaceData.put("itemdatatype", 2);
			eventItems.add(spaceData);

			int eventCount = 0;
			
			// Example: with 25 events, successive calls show 10, 20 and then 25; with reloadAll
			// false the current count is kept.
			if ( reloadAll )
			{
				if ( eventList.size() > shownCount + 10 )
					eventCount = shownCount + 10;
				else
					eventCount = eventList.size();
			}
			else
				eventCount = shownCount;
			
			if ( eventList.size() == 0 )
				eventCount = 0;
			
			// offset below the date header where the next event goes
			int position = 0;
			
			for ( int i = 0; i < eventCount; i ++ )
			{
				EventItem rec = (EventItem)eventList.get(i);	
				SessionRecord info = rec.getDeviceInfo();
				
				HashMap data = new HashMap();
				
				// The row name is the user id; when that is empty, it is a string resource picked
				// by the retry-count code, or else the code itself as text.
				if ( !info.getUserId().isEmpty() )
				{
					data.put("itemdataname", info.getUserId());
				}
				else
				{
				if ( info.getRetryCount() == 256 || info.getRetryCount() == 257 )
					data.put("itemdataname", getString(StringRes.y0));
				else if ( info.getRetryCount() == 512 || info.getRetryCount() == 513 )
					data.put("itemdataname", getString(StringRes.D0));
				else
					data.put("itemdataname", "" + info.getRetryCount());
				}
				
				data.put("itemdatadate", timeFormat.format(info.getStartTime()));
				data.put("itemdatatype", 0);
				data.put("itemdatatime", info.getStartTime());
			
				String itemDate = dateFormat.format(info.getStartTime());
				
				// Each event goes under the header whose formatted date matches its own; events
				// from another day are not added.
				for ( int k = 0; k < eventItems.size(); k ++ )
				{
					HashMap itemz = (HashMap)eventItems.get(k);
					int type = (Integer)itemz.get("itemdatatype");
					if ( type == 1 )
					{
						String datez = itemz.get("itemdatadate").toString();
						if ( datez.equals(itemDate) )
						{
							// The first event replaces the spacer and lands at header index plus
							// 1; later events take plus 2, plus 3 and so on, keeping database
							// order.
							if ( (Integer)((HashMap)eventItems.get(k + 1)).get("itemdatatype") == 2 )
							{
								eventItems.remove(k + 1);
								position = 0;
							}
							position ++;
							eventItems.add(k + position, data); 
							break;
						}
					}
				}
			}
			
			shownCount = eventCount;
			
			adapter.setItems(eventItems);
		}
		catch ( Exception e )
		{
			Log.i(logTag3, "readEventListFromDB Execption");
		}

		loading = false;
	}
}
