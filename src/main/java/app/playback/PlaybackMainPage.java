/*
 * Shows a camera's SD-card recordings as a three-level drill-down in one ListView: recorded days,
 * then the hours of a chosen day, then the clips of a chosen hour. It also offers clip download
 * and playback, multi-select deletion, a date picker, storage space, the full-card action setting
 * and card formatting. Device requests go through the api object and answer on callbacks, which
 * turn results into uiHandler or listHandler messages; those handlers redraw the list named by
 * viewMode, so viewMode must be set before a load starts. Paging is shared state: each page
 * response advances pageNumber and sets hasMorePages, further pages are chained through SDSHOWMORE
 * or listHandler, and the last page resets pageNumber to 1. The arguments Bundle carries the
 * chosen date and hour between levels, and clipItems is shared with the clip adapter and the
 * thumbnail thread.
 */
package app.playback;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera.CameraCommands;
import app.device.CameraData;
import app.device.MessageType;
import camera.connection.ComponentRegistry;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;
import app.net.Callback;
import app.net.Response;
import res.ColorIds;
import res.DimenRes;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleRes;
import res.ViewIds;
import app.liveview.CamSettingsFragment;
import app.liveview.FirmwareFragment;
import app.liveview.RemoveDeviceFragment;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.common.WaitDialogHelper;

@SuppressWarnings("deprecation")
public class PlaybackMainPage extends PlaybackFragment implements Callback{
	
	private String TAG = "PlaybackMainpageLand";
	
	/**
	 * The three list levels. viewMode holds one of them and decides which list, adapter, title,
	 * tool buttons and back step apply.
	 */
	private final int MODE_DAY = 1;
	private final int MODE_TIME = 2;
	private final int MODE_CLIP = 3;

	private final int PAGE_START = 1;
	private final int PAGE_NONE = 0;
	private final int MAX_PAGES = 9;
	
	TextView titleText;
	TextView subtitleText;
	
	ImageView editButton;
	ImageView pickDateButton;
	ImageView refreshButton2;
	ImageView modeButton;
	ImageView closeButton;
	
	RelativeLayout titleBar;
	
	LinearLayout listContainer;
	LinearLayout settingsPanel;
	LinearLayout recordSettingButton;
	LinearLayout deleteButton;
	
	TextView recordSettingLabel;
	TextView recordSettingStatus;
	TextView deleteLabel;
	TextView deleteHint;
	TextView statusText3;
	ProgressBar spaceProgress;
	TextView spaceText;
	
	/**
	 * Set by the day and hour page parsers when total_page exceeds pageNumber, and read right
	 * after to decide whether another page request is chained. A null payload in loadTimeList or
	 * in the listHandler follow-up clears it.
	 */
	boolean hasMorePages;
	/**
	 * While true, clip rows show check boxes, a row tap toggles its selection instead of
	 * downloading, and the title-bar tools are hidden. It is entered through editButton and left
	 * only through exitEditMode.
	 */
	boolean editMode;
	/**
	 * True only between a fling and the next idle state; a touch scroll leaves it unchanged. When
	 * it is true, refresh and list rebuilds stop the fling first.
	 */
	boolean isScrolling; 
	/**
	 * Taken from the device capability supportsClipTypes. When true, clip rows are titled by path
	 * and labelled by their detection suffix.
	 */
	boolean hasThumbnails;
	
	int viewMode;
		
	/**
	 * The adapter over clipItems that updateClipList last installed; thumbHandler and selectAll
	 * notify it, so it must match the list currently shown.
	 */
	ClipListAdapter clipAdapter;
	
	/**
	 * Only one thumbnail loader is kept; startThumbnailLoader cancels the previous one before
	 * creating the next.
	 */
	ThumbnailThread thumbnailTask;
	/**
	 * The running clip download. cancelLoading cancels and clears it; downloadHandler cancels it
	 * on failure.
	 */
	DownloadTask downloadTask;
	/**
	 * Built by showDeleteConfirm on first use and reused after that.
	 */
	Dialog deleteDialog;

	LinearLayout headerLayout;
	TextView headerTitle;
	/**
	 * The select-all box in the list header. Unchecking any single row in edit mode also unchecks
	 * it.
	 */
	CheckBox selectAllBox;
	View headerView;

	/**
	 * Taken from the bar inflated in setBarConfig. updateTabVisibility switches between them per
	 * level, so setBarConfig must have run first.
	 */
	LinearLayout tabBar;
	LinearLayout dayBar;
	ImageButton backButton;

	/**
	 * Local folder for clip files: a download goes to this folder plus the URI-encoded videoPath,
	 * deleteLocalFiles prefixes plain names with it, and it is handed to ThumbnailThread.
	 */
	String localPath;
	
	/**
	 * timeItems holds NumberedItem hours of the chosen day and clipItems holds VideoItem clips of
	 * the chosen hour. Both are changed in place and shared with the adapters built over them.
	 */
	List timeItems;
	List clipItems;
	
	/**
	 * Starts at the day level outside edit mode. It gives the fragment an empty argument Bundle,
	 * which later steps fill with date, time, titleTime and titleClip, so the getArguments() reads
	 * have a Bundle to use.
	 */
	public PlaybackMainPage() {
		hasMorePages = false;
		timeItems = new ArrayList();
		clipItems = new ArrayList();
		viewMode = MODE_DAY;
		editMode = false;
		isScrolling = false;
		hasThumbnails = false;
		this.setArguments(new Bundle());
	}

	/**
	 * Returns true when every clip is checked, and so also for an empty list. deleteSelectedClips
	 * calls it after removing the checked clips, which makes it true exactly when no clip is left.
	 * A cast failure is printed and reported as false.
	 */
	private boolean isAllSelected(){
    	try{
        	for(int i=0; i<clipItems.size(); i++){
            	if(!((VideoItem)clipItems.get(i)).checked)
            		return false;
        	}
        	
        	return true;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }

	/**
	 * Adds the hour held in the first '|' field when it parses as a non-negative integer. A
	 * non-numeric field throws and is printed, so that entry is skipped.
	 */
	private void addTimeFromItems(String[] timeInfo){
		try{
			if(Integer.valueOf(timeInfo[0]) >= 0){
				addTimeItem(timeInfo[0]);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Binds the views and listeners and resolves the device api. It then either starts the SD-card
	 * status chain on first show or redraws the level that was open. On first show the chain is
	 * fetchSdStatus, then SDCARDOK, then loadDateList after its 3-second delay, then SDSHOWDATA,
	 * which draws the day list.
	 */
	@Override
	protected void initViews(View rootView){
		cameraData = (CameraData)getData("id_camera_data");
    	emptyLayout = (LinearLayout)rootView.findViewById(ViewIds.emptyLayout);
    	titleBar = (RelativeLayout)rootView.findViewById(ViewIds.titleBar);
    	
    	listContainer = (LinearLayout)rootView.findViewById(ViewIds.listContainer);
    	dateListView = (ListView)rootView.findViewById(ViewIds.dateList);
    	statusText = (TextView)rootView.findViewById(ViewIds.statusText);
    	
    	dayBar = (LinearLayout)rootView.findViewById(ViewIds.dayBar);
    	
    	pickDateButton = (ImageView)rootView.findViewById(ViewIds.pickDateButton);
    	refreshButton2 = (ImageView)rootView.findViewById(ViewIds.refreshButton);
    	editButton = (ImageView)rootView.findViewById(ViewIds.editButton);
    	modeButton = (ImageView)rootView.findViewById(ViewIds.modeButton);
    	closeButton = (ImageView)rootView.findViewById(ViewIds.closeButton);
		
    	titleText = (TextView)rootView.findViewById(ViewIds.titleText);
    	statusText3 = (TextView)rootView.findViewById(ViewIds.statusTitle);
    	subtitleText = (TextView)rootView.findViewById(ViewIds.subtitleText);
    	spaceProgress = (ProgressBar)rootView.findViewById(ViewIds.spaceProgress);
    	spaceText = (TextView)rootView.findViewById(ViewIds.spaceText);

    	settingsPanel = (LinearLayout)rootView.findViewById(ViewIds.settingsPanel);
    	recordSettingButton = (LinearLayout)rootView.findViewById(ViewIds.recordSettingButton);
    	deleteButton = (LinearLayout)rootView.findViewById(ViewIds.deleteButton);
    	
    	recordSettingLabel = (TextView)rootView.findViewById(ViewIds.recordSettingLabel);
    	recordSettingStatus = (TextView)rootView.findViewById(ViewIds.recordSettingStatus);
    	deleteLabel = (TextView)rootView.findViewById(ViewIds.deleteLabel);
    	deleteHint = (TextView)rootView.findViewById(ViewIds.deleteHint);

		// Lite models hide the storage space area.
		if(cameraData != null && cameraData.isLiteModel()){
			RelativeLayout spaceLayout = (RelativeLayout)rootView.findViewById(ViewIds.spaceLayout);
			spaceLayout.setVisibility(View.GONE);
		}
		
		pickDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				showCalendarWindow();
			}
		});
		
		refreshButton2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				// A running fling is stopped before reloading. refreshList reloads only the
				// current level.
				if(isScrolling){
					DeviceUtils.stopFling(dateListView);			 
				}
				refreshList();
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){

				// Rebuilding through updateClipList makes every row re-read editMode and show its
				// check box. The select-all header becomes visible, and the bottom bar switches to
				// cancel and delete buttons.
				if(!editMode){
					editMode = true;
					
					headerView.setVisibility(View.VISIBLE);
					pickDateButton.setEnabled(false);
					refreshButton2.setEnabled(false);
					editButton.setEnabled(false);
					pickDateButton.setVisibility(View.INVISIBLE);
					refreshButton2.setVisibility(View.INVISIBLE);
					editButton.setVisibility(View.INVISIBLE);
					modeButton.setVisibility(View.INVISIBLE);
					
					showBottomBarButtons(true);
					updateClipList();
				}
			}
		});
		
		modeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				// Replaces the list with the settings panel; closeButton undoes this through
				// updateListVisibility.
				showSettingsPanel();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				updateListVisibility();
			}
		});
		
		dateListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Only the idle and fling states change isScrolling; a touch scroll keeps the
				// previous value.
				if (scrollState == SCROLL_STATE_IDLE){			       
					isScrolling = false;

				}
				else if (scrollState == SCROLL_STATE_FLING){			       
					isScrolling = true;
				}			
			}      

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
			             
			}
		});

		dateListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id){				
				try{
					int index;
					// Header rows take the first positions, so taps on them are ignored and the
					// other positions are shifted down. With one header, position 3 maps to list
					// index 2.
					int headerCount = dateListView.getHeaderViewsCount();			
					if(position > (headerCount-1)){
						index =  position-headerCount;	
						// At the clip level a tap either downloads and plays the clip or, in edit
						// mode, toggles its selection.
						if(viewMode == MODE_CLIP){
							if(!editMode){				
								WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.loading));			
								// The device path of the hour is date/time from the arguments, the
								// same form that loadClipList requests.
								String date = getArguments().getString("date")+"/"+getArguments().getString("time");
								final String localFile =	localPath+DeviceUtils.encodeUri(((VideoItem)clipItems.get(index)).videoPath);			
								// Title for the player: the HHMMSS part of the clip name, written
								// as HH:MM:SS.
								final String titleClip = parseClipTime(((VideoItem)clipItems.get(index)).name);
								
								// Without an api, downloadHandler reports failure code -1 at once.
								if(api == null){
									downloadHandler.sendMessage(Message.obtain(downloadHandler, -1));
									return;
								}
								
								// url feeds the download. fallbackUrl, from api.queryDeviceName,
								// is used only when the download fails with certain statuses.
								String url = api.queryDeviceModel(date, DeviceUtils.encodeUri(((VideoItem)clipItems.get(index)).videoPath));
								final String fallbackUrl = api.queryDeviceName(date, DeviceUtils.encodeUri(((VideoItem)clipItems.get(index)).videoPath));
								downloadTask = new DownloadTask(cameraData.getCameraInfo(), url, localFile);
								
								downloadTask.setListener(new DownloadListener(){
									// Passes the local file to the player as a file URI when it
									// exists, and as the plain path otherwise. onPause is called
									// before the push, which sets paused, cancels loading and
									// hides the wait dialog.
									@Override
									public void onFinish(){
							
										WaitDialogHelper.showWait(getActivity(), false, "");
										PlaybackFragment2 frag2 = new PlaybackFragment2();						
										Bundle bundle = new Bundle();
										File tmpFile = new File(localFile);
										String uriPath = localFile;
										
										if(tmpFile.exists()){
											uriPath = tmpFile.toURI().toString();
										}
										
										bundle.putString("file", uriPath);								
										bundle.putString("date", getArguments().getString("titleTime"));			
										bundle.putString("time", titleClip);
										frag2.setArguments(bundle);		
										
										frag2.setHostFragment(PlaybackMainPage.this);
								        onPause();
								        
								        AppLog.info(TAG, "onFinish", "Playing  >>>>>  "+uriPath);
										pushFragment(frag2, "PlaybackVideopage");
									}

									@Override
									public void onError(int status){
										if(status != 307 && status != 401 && status != -1){
											downloadHandler.sendMessage(Message.obtain(downloadHandler, status));
											return;
										}
										
										// Let another app play the clip directly from the camera
										new Thread(new Runnable(){
											@Override
											public void run(){
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setDataAndType(Uri.parse(fallbackUrl), "video/*");
												startActivity(i);
											}
										}).start();
									}
								});
			
								// The thumbnail loader is stopped before the download starts;
								// downloadHandler restarts it if the download fails.
								if(thumbnailTask != null)
									thumbnailTask.cancel();
								
								downloadTask.execute(url);
							}				
							else{
								// In edit mode the holder's check box and the item's checked flag
								// are kept in step. Unchecking any row also unchecks select-all;
								// checking the last unchecked row does not check it.
								ItemViewHolder holder = (ItemViewHolder)v.getTag();
								if(!holder.checkBox.isChecked()){
									holder.checkBox.setChecked(true);
						    		((VideoItem)clipItems.get(index)).checked = true; 
						    	}
						    	else {
						    		holder.checkBox.setChecked(false);
						    		((VideoItem)clipItems.get(index)).checked = false;
						    		selectAllBox.setChecked(false);
						    	}
							}
						}
						else{
							// When drilling down, viewMode is switched before the load starts,
							// because the SDSHOWDATA message that ends the load draws whichever
							// list viewMode names.
							WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.loading));

							if (viewMode == MODE_DAY) {				
								VersionEntry item = (VersionEntry)dateItems.get(index);							
								Bundle bundle = getArguments();							
								// A day row stores its date twice: as the joined parts in 'date'
								// for requests, and in dashed form in 'titleTime' for the title.
								bundle.putString("date", item.major + item.minor + item.build);
								bundle.putString("titleTime", item.major + "-" + item.minor + "-" + item.build);							
								viewMode = MODE_TIME;

								loadTimeList(false,false);
							}
							else if(viewMode == MODE_TIME){
								NumberedItem item = (NumberedItem)timeItems.get(index);		
								Bundle bundle = getArguments();
								// The hour number goes into 'time' for clip requests, and its
								// range text from formatTimeRange goes into 'titleClip'.
								bundle.putString("time", item.number);
								bundle.putString("titleClip", formatTimeRange(item.number));
								viewMode = MODE_CLIP;
								
								loadClipList(false, false);
							}
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
					AppLog.error(TAG, "onItemClick", e.getMessage());
				}							
			}
		});

		addHeaderView();
		
		recordSettingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view){
				showSettingsDialog();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				showSdFormatDialog();
			}
		});
		
		titleText.setText(getString(StringIds.recordedVideos));
		subtitleText.setText(getString(StringIds.playbackSubtitle));
		// Storage progress starts at zero until fetchSdStatus reports the used share.
		if(sdStatus != null)
			sdStatus.progress=0;
		
		updateSpaceInfo();
		updateToolButtons();
		
		localPath = DeviceUtils.getPlaybackDir(getActivity());		
		cameraModel = cameraData.getDevice();
		cameraConfig = cameraData.getConfig();
		
		// hasThumbnails stays false when no device object is present.
		if(cameraData.getDevice() != null){
			if(cameraData.getDevice().getCapability().supportsClipTypes)
				hasThumbnails = true;
			else 
				hasThumbnails = false;
		}
		
		// The api is looked up by device key. If the lookup or the network-state query throws, a
		// dialog is shown and no list is loaded.
		try{
			api = ComponentRegistry.getInstance().get(cameraModel.getDeviceKey());
			api.queryNetworkState();
		}
		catch(Exception e){
			e.printStackTrace();
			AppLog.error(TAG, "init", e.getMessage());
			showDialog();
			return;
		}

		// An empty day list means first show: fetch the card status, which leads on to loading the
		// days. Otherwise the open level is redrawn from memory, except the clip level, which is
		// reloaded from the device.
		if(dateItems == null || dateItems.size() == 0){
			WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.loading));
			fetchSdStatus();		
		}
		else{
			if(viewMode == MODE_DAY){
				updateDateList();
			}
			else if(viewMode == MODE_TIME){
				updateTimeList();
			}
			else if(viewMode == MODE_CLIP){
				WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.loading));
				updateTabVisibility();
				updateTitle();
				loadClipList(false, false);
			}
			else{
				updateDateList();
			}
		}
	}

	/**
	 * Handles answers to the commands sent with this fragment as callback, which are the
	 * full-action change from the settings dialog and card formatting. Results become uiHandler
	 * messages instead of touching views here.
	 */
	@Override
    public void onResult(Response response){
    	
    	if(response == null){
    		AppLog.error(TAG, "onCmdRcv", "Error empty result");
            return;
        }
    	
    	if(response.sequence == 200){
    		// The new full action comes from the payload's 'recycle' string, parsed to an int and
    		// sent as the message's what. Without that entry the current fullStatus is flipped: 1
    		// becomes 0 and anything else becomes 1. A null payload sends -1, which
    		// onSdFullStatusChanged treats as unknown and uses to disable the setting.
    		if(response.statusCode == CameraCommands.CMD_SD_FULL_ACTION){
				Map ret = (Map)response.payload;
				if(ret != null){
					if(ret.get("recycle")!=null){
		                String status = (String) ret.get("recycle");
		                uiHandler.sendMessage(uiHandler.obtainMessage(Integer.parseInt(status), MessageType.SDCARDFULLSTATUS));
	    			}
	    			else
	    				uiHandler.sendMessage(uiHandler.obtainMessage((sdStatus.fullStatus == 1? 0 : 1), MessageType.SDCARDFULLSTATUS));
	    		}
				else
				{
					uiHandler.sendMessage(uiHandler.obtainMessage(-1, MessageType.SDCARDFULLSTATUS));
				}
			}	
	        else if (response.statusCode == CameraCommands.CMD_SD_FORMAT){		
	        	
	        	// The payload is the format result code, and 200 counts as success. Lite models
	        	// re-read the card status and post SDCARDOK after 3 seconds; other models post it
	        	// at once. Any other code marks the card as needing reinitialisation.
	        	int code = (Integer)response.payload;
	        	AppLog.info(TAG, "onFormat", "Trace: OnSDFormatListener code = "+code);
	        	if(code == 200){
	        		if (cameraData.isLiteModel())
	            	{	
	        			fetchSdStatus();
		        		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(0, MessageType.SDCARDOK), 3000L);
		        	}
		        	else{
		        		uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDCARDOK));
		        	}
	        	}
	        	else{
	        		uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDCARDNEED_REINIT));
	        	}
	        }
    	}
    	else{
    		AppLog.info(TAG, "onCmdRcv", "Trace: response = "+response.sequence);
    		
    		// Only a message naming a refused connection is reported to the user; other failures
    		// are only logged.
    		if(response.message.contains("Connection") && response.message.contains("refused")){
    			AppLog.debug(TAG, "onCmdRcv", "Trace: Connection refused");
    			uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
    		}
    	}
    }

	/**
	 * Created with the fragment, so it is bound to that thread's Looper. It turns the MessageType
	 * in msg.obj into view changes, and msg.what carries a number where one is needed. While
	 * paused, every message is dropped rather than queued; onResume then redraws from the lists in
	 * memory.
	 */
	private Handler uiHandler = new Handler(){ 
		@Override
        public void handleMessage(Message msg){
            if(paused)
            	return;
            
			switch((MessageType)msg.obj){
		        case SDCARDINVALID: 
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDINVALID");
		        	emptyLayout.setVisibility(View.VISIBLE);
		        	statusText3.setText(getString(StringIds.errorTitle));
		        	statusText.setText(getString(StringIds.errorMessage));
		        	WaitDialogHelper.showWait(getActivity(), false, "");
		        	break;
		        	
		        case SDCARDNEED_REINIT: 
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
		        	emptyLayout.setVisibility(View.VISIBLE);
		        	statusText3.setText(getString(StringIds.errorTitle));
		        	statusText.setText(getString(StringIds.needReinitMessage));
		        	WaitDialogHelper.showWait(getActivity(), false, "");
		    		break;
		    		
		        case SDCARDISRECORDING: 
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
		        	break;
		        	
		        // A usable card: show the space, read the full action, then load the day list.
		        case SDCARDOK: 
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDOK");
		        	updateSpaceInfo();
		        	fetchSdFullAction();
		        	loadDateList(false,false);
		        	break;
		        	
		        // SDREFRESHDATA and SDSHOWDATA are handled the same way: reset the empty-state
		        // texts, redraw the list of the current level and hide the wait dialog.
		        case SDREFRESHDATA: 	     
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDREFRESHDATA");			
					statusText3.setText(getString(StringIds.noRecordTitle)); 
					statusText.setText(getString(StringIds.noRecordMessage));
		        	
		        	if(viewMode == MODE_DAY){
		        		updateDateList();
		        	}
		        	else if(viewMode == MODE_TIME){
			        	updateTimeList();
			        }
		        	else if(viewMode == MODE_CLIP){
			        	updateClipList();    	
			        }
		        	
					WaitDialogHelper.showWait(getActivity(), false, "");			
		        	break;	
		        	
		        case SDSHOWDATA: 	     
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDSHOWDATA");			
					statusText3.setText(getString(StringIds.noRecordTitle)); 
					statusText.setText(getString(StringIds.noRecordMessage));
		        	
		        	if(viewMode == MODE_DAY){
		        		updateDateList();
		        	}
		        	else if(viewMode == MODE_TIME){
			        	updateTimeList();
			        }
		        	else if(viewMode == MODE_CLIP){
			        	updateClipList();    	
			        }
		        	
					WaitDialogHelper.showWait(getActivity(), false, "");			
		        	break;
		        	
		        // Fetches the next page of the current level and appends it to that level's list.
		        // The page number was already advanced by the previous response.
		        case SDSHOWMORE:
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDSHOWMORE");
		        	if(viewMode == MODE_DAY){
						loadDateList(false,true);
		        	}
		        	else if(viewMode == MODE_TIME){
			        	loadTimeList(false,true);
			        }
		        	else if(viewMode == MODE_CLIP){
			        	loadClipList(false,true);	    	
			        }		        	
		        	break;
		        	
		        // msg.what is the used percentage computed in fetchSdStatus. It is only stored
		        // here and appears at the next updateSpaceInfo.
		        case SDCARDFREESIZE:
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDFREESIZE, progress = "+msg.what);
		        	sdStatus.progress = msg.what;
		        	break;
		        	
		        // msg.what is the new full action (0, 1 or -1 from onResult), applied to the
		        // settings row.
		        case SDCARDFULLSTATUS:
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDFULLSTATUS");
		        	WaitDialogHelper.showWait(getActivity(), false, "");
		        	
		        	sdStatus.fullStatus = msg.what;
		        	onSdFullStatusChanged();
		        	break;
		        	
		        case SDCARDFORMATSTATUS:
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDCARDFORMATSTATUS");
		        	break;
		        	
		        // Deletion results are only logged; deleteSelectedClips already trimmed the list
		        // in memory.
		        case SDCARD_DELETE:
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive SDCARD_DELETE");
		        	WaitDialogHelper.showWait(getActivity(), false, "");
		        	
		        	if(msg.what == 0)
		        		AppLog.debug(TAG, "handleMessage", "Trace: Delete files success.");
		        	else
		        		AppLog.debug(TAG, "handleMessage", "Trace: Delete files failed.");
		        	break;       
		        	             
		        case CONNECT_FAIL: 
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
		        	emptyLayout.setVisibility(View.VISIBLE);
		        	statusText3.setText(getString(StringIds.errorTitle));
		        	statusText.setText(getString(StringIds.errorMessage));
		        	WaitDialogHelper.showWait(getActivity(), false, "");
		        	showDialog();
		        	break;
		        	
		        case CONNECT_SUCCESS:    		        	
		        	AppLog.debug(TAG, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
		        	break;
		        	
		        default:
		        	break;
            }
        }
    };
    
    // what: 0 = all pages of the day loaded, 2 = more pages to fetch, other = no records
    private Handler listHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		// Drives the date-picker search: case 2 pulls the next page of hours, and case 0 opens
    		// the hour level once every page is in timeItems.
    		switch(msg.what){
    			case 0:{
    				// The payload's 'path' entry, minus its first character, becomes the date for
    				// later hour and clip requests. The year, month and day added by the caller
    				// form the title.
    				Map info = (Map)msg.obj;
					Bundle bundle = getArguments();
					bundle.putString("date", ((String)info.get("path")).substring(1));						
					bundle.putString("titleTime", (String)info.get("year")+"-"+
								(String)info.get("month")+"-"+
								(String)info.get("day"));	
						
					// This path draws the hour list directly, without a further request, because
					// all pages were already gathered into timeItems.
					viewMode = MODE_TIME;
					updateTimeList();
					WaitDialogHelper.showWait(getActivity(), false, "");
    			    break;
    			}
    			
    			case 2:{
    				Map ret = (Map)msg.obj;
    				String date = ((String)ret.get("path")).substring(1);
    				final String year = (String)ret.get("year");
    				final String month = (String)ret.get("month");
    				final String day = (String)ret.get("day");
    				
    				// Requests the page that parseTimeResponse advanced pageNumber to. Hours are
    				// appended, since timeItems is not cleared here. The day parts are copied onto
    				// each new payload so that case 0 can build the title. The chain ends when
    				// hasMorePages turns false.
    				requestDayPlayback(date, pageNumber, new app.net.Callback(){
    					@Override
    					public void onResult(Response response){
    						if(response != null){
    							if(response.sequence == 200){
	    				        	Map ret = (Map)response.payload;
	    				    		if(ret != null){
	    				    			AppLog.info(TAG, "onSDCardListener", "Trace: SEARCH_RESULT_MORE" + " ret = " + ret);
	    				    			parseTimeResponse(ret);
	    					    		ret.put("year", year);
	    				                ret.put("month", month);
	    				                ret.put("day", day);
	    				    			if(hasMorePages)
	    				    				listHandler.sendMessage(listHandler.obtainMessage(2, ret));
	    				    			else
	    				    				listHandler.sendMessage(listHandler.obtainMessage(0, ret));
	    				    		}
	    				    		else{
	    				    			// A null payload ends paging and is reported as 'no
	    				    			// records' through the default case.
	    				    			AppLog.info(TAG, "onSDCardListener", "Trace: SEARCH_RESULT_MORE" + " ret = null");
	    				    			hasMorePages = false;
	    				    			listHandler.sendMessage(listHandler.obtainMessage(1, ret));
	    				    		}
                    			}
                    			else{
                    				AppLog.debug(TAG, "onCmdRcv", "Trace: response = "+response.sequence);
                    				uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
                    			}
    						}
    						else{
    				    		AppLog.error(TAG, "onCmdRcv", "Error empty result (getSDCardTimeList)");
    				        }
					    }						
                    }); 	
    				break;
    			}
    			    
    			// Any other code, including 1 for no records or an invalid card, hides the wait
    			// dialog and shows the error dialog.
    			default:
	    			WaitDialogHelper.showWait(getActivity(), false, "");
	    			showErrorDialog();
	    			break;		
    		}
    	}
    };
	
	/**
	 * Redraws clip rows when a message with what 100 arrives. startThumbnailLoader hands this
	 * handler to each ThumbnailThread.
	 */
	private Handler thumbHandler = new Handler(){
		@Override
        public void handleMessage(Message msg){
            if(msg.what == 100 && clipAdapter != null){
            	clipAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Any message means the clip download failed, and msg.what is the status shown in the toast.
     * The download is cancelled, the thumbnail loader stopped for it is restarted, and the wait
     * dialog is hidden.
     */
    private Handler downloadHandler = new Handler(){ 
    	@Override
        public void handleMessage(Message msg){
            
        	if(downloadTask != null){
        		downloadTask.cancel();
        		downloadTask.cancel(true);
        	}
          
        	startThumbnailLoader();
        	WaitDialogHelper.showWait(getActivity(), false, "");
            Toast.makeText(getActivity(), getString(StringIds.downloadFailed)+"("+msg.what+")", Toast.LENGTH_LONG).show();
        }
    };

	/**
	 * Shows a date picker limited to 50 years either side of the current year. Picking a day asks
	 * the device for that day's hours; through listHandler it then gathers every page and opens
	 * the hour level.
	 */
	@Override
	protected void showCalendarWindow(){
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int month = Calendar.getInstance().get(Calendar.MONTH);
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		Calendar minDate = Calendar.getInstance();
		Calendar maxDate = Calendar.getInstance();
		minDate.set(Calendar.YEAR, year - 50);
		maxDate.set(Calendar.YEAR, year + 50);
		
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), StyleRes.datePickerDialog, new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay){
				final String yearText = String.valueOf(selectedYear);
				// DatePicker months are zero-based, so month 0 and day 5 become '01' and '05'. The
				// date text is the year followed by these two padded parts, the same yyyyMMdd form
				// that addListItem reads.
				final String monthText = String.format("%02d", selectedMonth + 1);
				final String dayText = String.format("%02d", selectedDay);
				String date = yearText + monthText + dayText;
				AppLog.info(TAG, "onDateSet", "Trace: date = " + date);
				WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.loading));
				
				// Uses the current pageNumber, which each completed paging run resets to 1.
				requestDayPlayback(date, pageNumber, new app.net.Callback(){
					@Override
					public void onResult(Response response){
						if(response != null){
							if(response.sequence == 200){
								Map ret = (Map)response.payload;
								if(ret != null){
									AppLog.info(TAG, "onSDCardListener", "Trace: onSDPlaybackList ret = " + ret);
									// The status comes from 'sd_status' or, when that is absent,
									// from 'status'.
									String status = (String)ret.get("sd_status");
									if(status == null)
										status = (String)ret.get("status");
									
									// A day with items clears the old hours before parsing.
									// listHandler then either fetches more pages (2) or opens the
									// hour level (0). An invalid card or an empty item list sends
									// 1, which shows the error dialog.
									if(!status.equals("invalid") && ret.get("items") != null && !((String)ret.get("items")).equals("")){
										ret.put("year", yearText);
										ret.put("month", monthText);
										ret.put("day", dayText);
										timeItems.clear();
										parseTimeResponse(ret);
										if(hasMorePages)
											listHandler.sendMessage(listHandler.obtainMessage(2, ret));
										else
											listHandler.sendMessage(listHandler.obtainMessage(0, ret));
										return;
									}
									listHandler.sendMessage(listHandler.obtainMessage(1, ret));
									return;
								}
								AppLog.info(TAG, "onSDCardListener", "Trace: onSDPlaybackList ret = null");
								listHandler.sendMessage(listHandler.obtainMessage(1, null));
								return;
							}
							AppLog.debug(TAG, "onCmdRcv", "Trace: response = " + response.sequence);
							// A 400 answer is reported as 'no records', like an empty day; any
							// other non-200 answer as a connection failure.
							if(response.sequence == 400){
								listHandler.sendMessage(listHandler.obtainMessage(1, null));
								return;
							}
							uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
							return;
						}
						AppLog.error(TAG, "onCmdRcv", "Error empty result (getSDCardTimeList)");
					}
				});
			}
		}, year, month, day);
		
		// Sets a transparent window, a spinner-only picker, focus blocked from the picker's inner
		// views, and the 50-year bounds.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getDatePicker().setCalendarViewShown(false);
		dialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
		dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
		setDatePickerDividerColor(dialog.getDatePicker());
		dialog.show();
		setTitleDividerColor(dialog);
		
		// The dialog's buttons exist only once show() has built the dialog, so they are styled
		// afterwards.
		Button positiveButton = dialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
		positiveButton.setTextColor(getResources().getColor(ColorIds.dialogButtonText));
		Button negativeButton = dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);
		negativeButton.setTextColor(getResources().getColor(ColorIds.dialogButtonText));
		
		Resources resources = getResources();
		// Above API 21 the themed getDrawable overload is used; otherwise the single-argument one.
		if(Build.VERSION.SDK_INT > 21){
			positiveButton.setBackground(resources.getDrawable(DrawableIds.dialogButtonBackground, getActivity().getTheme()));
			negativeButton.setBackground(getResources().getDrawable(DrawableIds.dialogButtonBackground, getActivity().getTheme()));
			return;
		}
		positiveButton.setBackground(resources.getDrawable(DrawableIds.dialogButtonBackground));
		negativeButton.setBackground(getResources().getDrawable(DrawableIds.dialogButtonBackground));
	}

	/**
	 * Asks for confirmation. On confirm it starts formatting with this fragment as callback, so
	 * the result arrives in the format branch of onResult.
	 */
	@Override
	protected void showSdFormatDialog(){
		formatDialog = ((HostActivity)getActivity()).createDialog(getString(StringIds.cancel), getString(StringIds.formatConfirmMessage), getString(StringIds.notice), getString(StringIds.format),
			new CustomDialog.DialogActionListener(){
				@Override
				public void onViewClick(View v){
					if((Integer)v.getTag() == CustomDialog.TAG_CANCEL){
						formatDialog.dismiss();
						return;
					}
					if((Integer)v.getTag() == CustomDialog.TAG_CONFIRM){
						formatDialog.dismiss();
						WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.formatting));
						api.formatSdCard(PlaybackMainPage.this);
					}
				}
			
				@Override
				public void onCheckedChange(CompoundButton constView, boolean bool){}
				@Override
				public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3){}
			},
			false);
		formatDialog.show();
	}

	/**
	 * The date picker is enabled only on the day level, and editing only on the clip level outside
	 * edit mode.
	 */
	protected void updateToolButtons(){
		if(viewMode == MODE_DAY){
			pickDateButton.setEnabled(true);
			editButton.setEnabled(false);
		}
		else if(viewMode == MODE_TIME){
			pickDateButton.setEnabled(false);
			editButton.setEnabled(false);
		}
		else if(viewMode == MODE_CLIP){
			pickDateButton.setEnabled(false);
			if(!editMode)
				editButton.setEnabled(true);
			else
				editButton.setEnabled(false);
		}
	}
	
	/**
	 * Builds a toolbar config only for lite models, coloured and titled from the camera data;
	 * other models get null.
	 */
	@Override	
	protected FragmentBase.ToolbarConfig createBarConfig(){	
		
		cameraData = (CameraData)getData("id_camera_data");
		
		if (cameraData != null && cameraData.isLiteModel()){
			FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();	
			config.backgroundColor = cameraData.getBackgroundColor();
			config.titleColor = cameraData.getTitleColor();
			config.title = cameraData.getDevice().getName();
			config.leftIconRes = DrawableIds.toolbarIcon;
			return config;				
		}
		return null;
	}

	/**
	 * fullStatus 1 shows the overwrite text and 0 the stop text, both with the setting enabled.
	 * Any other value, such as -1, hides the status and disables the setting. Nothing changes
	 * while sdStatus is null.
	 */
	@Override
	protected void onSdFullStatusChanged(){
		
	    if(sdStatus!=null){
		    switch(sdStatus.fullStatus){
			    case 1:
			    	recordSettingLabel.setTextColor(getResources().getColor(ColorIds.enabledText));
			    	recordSettingStatus.setText(getString(StringIds.fullActionOverwrite));
			    	recordSettingStatus.setVisibility(View.VISIBLE);
			    	recordSettingButton.setEnabled(true);
			    	break;
			   
			    case 0:
			    	recordSettingLabel.setTextColor(getResources().getColor(ColorIds.enabledText));
			    	recordSettingStatus.setText(getString(StringIds.fullActionStop));
			    	recordSettingStatus.setVisibility(View.VISIBLE);
			    	recordSettingButton.setEnabled(true);
			    	break;
			   
			    default:
			    	recordSettingLabel.setTextColor(getResources().getColor(ColorIds.disabledText));
			    	recordSettingStatus.setVisibility(View.GONE);
			    	recordSettingButton.setEnabled(false);
			    	break;
		    }
		}
	}
	
    /**
     * Adds an hour unless one with the same number, ignoring case, is already there, so repeated
     * pages or searches do not duplicate hours.
     */
    protected void addTimeItem(String time){
    	try{
   		    for(int i=0; i<timeItems.size(); i++){
            	if(((NumberedItem)timeItems.get(i)).number.equalsIgnoreCase(time)){
            		return;
            	}
            }
            NumberedItem item = new NumberedItem(time);
        	timeItems.add(item);
        	String timeSting = formatTimeRange(time);
        	AppLog.info(TAG, "setListItem", "Trace: Add TimeItem = "+timeSting);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    @Override
	protected int getLayoutId(){
		return LayoutIds.playbackMainPage;
	}
    
    /**
     * Only checking selects: true marks every clip and redraws, while false leaves each clip's
     * flag as it is.
     */
    protected void selectAll(boolean checked){
    	if(checked){
    		for(int i=0; i<clipItems.size(); i++){
            	((VideoItem)clipItems.get(i)).checked = true; 
        	}
    		
    		clipAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Clears every selection, hides the select-all row, restores the title-bar tools and bottom
     * bar, and rebuilds the clip list so rows drop their check boxes. Because it clears the flags,
     * anything that reads the selection must run before it.
     */
    protected void exitEditMode(){
		editMode = false;
    
    	for(int i=0; i<clipItems.size(); i++){
        	((VideoItem)clipItems.get(i)).checked = false; 
    	}
    	
    	selectAllBox.setChecked(false);
    	headerView.setVisibility(View.GONE);
    	
    	refreshButton2.setEnabled(true);
    	editButton.setEnabled(true);
		pickDateButton.setVisibility(View.VISIBLE);
		refreshButton2.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.VISIBLE);
		modeButton.setVisibility(View.VISIBLE);
		
    	showBottomBarButtons(false);
    	updateClipList();
    }
    
    // The "select all" row is added once as a list header and shown only in edit mode
    protected void addHeaderView(){
    	
    	// Built only once. headerLayout wraps headerView, so hiding headerView leaves
    	// getHeaderViewsCount unchanged, and onItemClick relies on that count.
    	AppLog.info(TAG, "createCustomHeaderView", "Trace: HeaderViewsCount = "+dateListView.getHeaderViewsCount());
		try{
			if(headerLayout==null){
				 headerLayout = new LinearLayout(getActivity());	
				 headerLayout.setOrientation(LinearLayout.VERTICAL);
				 
				 headerView = LayoutInflater.from(this.getActivity()).inflate(LayoutIds.listRow,null);
				 headerTitle = (TextView) headerView.findViewById(ViewIds.rowTitle);
				 selectAllBox = (CheckBox) headerView.findViewById(ViewIds.rowCheckBox);
				 headerTitle.setText(getString(StringIds.selectAll));
				 
				 headerView.setOnClickListener(new View.OnClickListener(){
				     @Override
				     public void onClick(View v) {
				    	selectAllBox.setChecked(!selectAllBox.isChecked());
				    	selectAll(selectAllBox.isChecked());
				     }
				 });
				 	
				 selectAllBox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						selectAll(selectAllBox.isChecked());
					}
				 });
				 
				 headerLayout.addView(headerView);
				 dateListView.addHeaderView(headerLayout);
				 headerView.setVisibility(View.GONE);
			}
			
			// Re-adds the existing wrapper when the list currently has no header.
			if(dateListView.getHeaderViewsCount() == 0){				
				dateListView.addHeaderView(headerLayout);			
			}
		}
		catch(Exception e){
			e.printStackTrace();
			AppLog.error(TAG, "createCustomHeaderView", e.getMessage());
		}
    }
	
    /**
     * Asks the device, through api.queryDeviceInfo, to delete the colon-separated names of one
     * type in folder '/' + date, where date is the date/time path. Only a successful video
     * deletion posts success; a null payload posts failure code 1, and a non-200 answer posts a
     * connection failure.
     */
    protected void deleteFromPlaybackList(final String date, String fileName, final String type){

        Map params = new HashMap();
        params.put("type", type);
        params.put("path", "/"+date);
        params.put("name", fileName);
        AppLog.info(TAG, "deleteItemsFromPlaybackList", "Trace: ### param = "+params);
        
        api.queryDeviceInfo(params, new Callback(){
        	@Override
		    public void onResult(Response response){
		        if(response != null){
		        	if(response.sequence == 200){
		        		Map ret = (Map)response.payload;
		        		if(ret != null){
		        			AppLog.info(TAG, "onCmdRcv","Trace: deleteFilesFromSDPlaybackList onCmdRcv" + " ret = " + ret);
		        			
		        			if(type.equals("video"))
		        				uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDCARD_DELETE));
		                }
		                else
		                	uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.SDCARD_DELETE));
		        	}
		        	else{
		        		AppLog.debug(TAG, "onCmdRcv", "Trace: response = "+response.sequence);
		        		uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
		        	}
		        }
		        else{
		            AppLog.error(TAG, "onCmdRcv", "Error empty result (deleteFilesFromSDPlaybackList)");
		        }
		    }
		});
    }

	/**
	 * Inflates a new top bar on every call, with the playback tab selected. tabBar and backButton
	 * are taken from it even when config is null, but the bar is placed into the top bar only when
	 * a config is given.
	 */
	@Override
	protected void setBarConfig(FragmentBase.ToolbarConfig config){
		if(getActivity()==null||cameraData==null)
			return;
		
		View newView = LayoutInflater.from(getActivity()).inflate(LayoutIds.topBar, null);
		ViewGroup topBar = getTopBar();
		
		tabBar = (LinearLayout) newView.findViewById(ViewIds.tabBar);
		backButton = (ImageButton) newView.findViewById(ViewIds.backButton);
		
		TextView titleLabel = (TextView) newView.findViewById(ViewIds.barTitle);
		ImageButton liveTab = (ImageButton)newView.findViewById(ViewIds.liveTab);
		ImageButton playbackTab = (ImageButton)newView.findViewById(ViewIds.playbackTab);		
		ImageButton settingsTab = (ImageButton)newView.findViewById(ViewIds.settingsTab);
		ImageButton removeTab = (ImageButton)newView.findViewById(ViewIds.removeTab);	
		ImageButton firmwareTab = (ImageButton)newView.findViewById(ViewIds.firmwareTab);	
		
		liveTab.setSelected(false);
		playbackTab.setSelected(true);
		settingsTab.setSelected(false);
		removeTab.setSelected(false);
		firmwareTab.setSelected(false);
		
		// Firmware and remove tabs are made visible only for devices that are not shared;
		// otherwise they keep the layout's visibility.
		if (!cameraData.getDevice().isSharedDevice())
		{
			firmwareTab.setVisibility(View.VISIBLE);
			removeTab.setVisibility(View.VISIBLE);
		}
		
		if(config != null){
			titleLabel.setText(config.title);
			titleLabel.setTextColor(config.titleColor);
			newView.setBackgroundColor(config.backgroundColor);
			topBar.removeAllViews();
			topBar.addView(newView);
			topBar.setVisibility(View.VISIBLE);
		}
		
		liveTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				popToFragment("CamLiveview");
			}
		 });
		
		playbackTab.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View view){
			}
		 });
		 	
		settingsTab.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View view){
				// Each tab returns to its fragment when the host already holds one, and opens a
				// new one otherwise.
				if (((HostActivity)getActivity()).findFragment("CamSettings")!=null){
					popToFragment("CamSettings");
				}
				else{
					openFragment(new CamSettingsFragment(), "CamSettings");
				}
			}
		 });
		
		firmwareTab.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View view){				
				if (((HostActivity)getActivity()).findFragment("CamFirmware")!=null)
					popToFragment("CamFirmware");
				else				
					openFragment(new FirmwareFragment(cameraData), "CamFirmware");
			}
		 });
		
		removeTab.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View view){
				if (((HostActivity)getActivity()).findFragment("CamRemoveDevice")!=null)
					popToFragment("CamRemoveDevice");
				else
					openFragment(new RemoveDeviceFragment(), "CamRemoveDevice");
			}
		 });
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				onBackKey();
			}
		});
	}

	/**
	 * Splits the colon-separated names and deletes each one that exists under localPath. A failure
	 * on one name is logged, and the remaining names are still processed.
	 */
	protected void deleteLocalFiles(String names){
  		String[] itemNames = names.split(":");
  		for(int i=0; i<itemNames.length; i++){
      		try{
      			String tmpName = localPath + itemNames[i];
      			File tmpFile = new File(tmpName);  			
      			if(tmpFile.exists()){
      				tmpFile.delete();
      				AppLog.info(TAG, "deleteLocalFile", "Trace: deleteLocalFile = "+itemNames[i]);
      			}  				
      		}
      		catch(Exception e){
      			e.printStackTrace();
      			AppLog.error(TAG, "deleteLocalFile", e.getMessage());
      		}
      	} 		
    }
	
	/**
	 * Removes the checked clips from clipItems, deletes their local .mp4 and .jpg copies, and asks
	 * the device to delete them. Names are joined with ':' and the trailing colon is cut: checked
	 * clips a and b give 'a.mp4:b.mp4' and 'a.jpg:b.jpg'.
	 */
	protected void deleteSelectedClips(){
		 WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.processing));
	     String videoList = "";
	     String picList = "";
	     for(int i=0; i<clipItems.size(); i++){
	     	VideoItem item = (VideoItem)clipItems.get(i);
	     	if(item.checked){
	     		AppLog.info(TAG, "doDeleteClip", "Trace: clipList delete selected, name = "+item.name);
	     		videoList = videoList.concat(item.name + ".mp4:");
	     		picList = picList.concat(item.name + ".jpg:");
	     		// Removing shifts the later items down, so i steps back to test the item that
	     		// moved into slot i.
	     		clipItems.remove(i);
	     		i--;
	     	}
	     }
	     if(videoList.length()>0)
	    	 videoList = videoList.substring(0, videoList.length()-1);
	     
	     if(picList.length()>0)
	    	 picList = picList.substring(0, picList.length()-1);
    	 
	     AppLog.info(TAG, "doDeleteClip", "Trace: clipList delete videoList = "+videoList);
	     AppLog.info(TAG, "doDeleteClip", "Trace: clipList delete picList = "+picList);
	     
	     final String dateTime = getArguments().getString("date")+"/"+getArguments().getString("time");
         deleteLocalFiles(videoList);
         deleteLocalFiles(picList);
         
         // With the checked clips gone, isAllSelected is true only when nothing is left, which
         // means every clip of the hour was selected.
         if(isAllSelected()){
        	 // dateTime is 'date/time', split at the first '/' into the day folder and the hour
        	 // name.
        	 int index = dateTime.indexOf("/");
        	 String date = dateTime.substring(0, index);
        	 String name = dateTime.substring(index+1, dateTime.length());
        	
        	 // No clip is left in this hour: remove the whole hour folder
             Map params = new HashMap();
             params.put("type", "video");
             params.put("path", "/"+date);
             params.put("name", name);
             
             final String tmpVideo = videoList;
             final String tmpPic = picList;
             
             api.queryDeviceInfo(params, new Callback(){
            	@Override
     		    public void onResult(Response response){
     		        if(response != null){
     		        	if(response.sequence == 200){
     		        		// On success the hour list is reloaded with refresh set. viewMode is
     		        		// set to the clip level so that onBackKey steps back to the hour level
     		        		// and draws it.
     		        		getActivity().runOnUiThread(new Runnable(){
     		        			@Override
     		        			public void run(){
         		        			WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.loading));
         		        			loadTimeList(true, false);
         		        			viewMode = MODE_CLIP;
         		        			onBackKey();
     		        			}
     		        		});
     		        	}
     		        	else{
     		        		// If deleting the folder fails, the clips are deleted by name instead.
     		        		deleteFromPlaybackList(dateTime, tmpVideo, "video");
     				        deleteFromPlaybackList(dateTime, tmpPic, "picture");
     		        	}
     		        }
     		    }
     		});
         }
         else{
        	 deleteFromPlaybackList(dateTime, videoList, "video");
 		     deleteFromPlaybackList(dateTime, picList, "picture");	
         }         
    }
	
	/**
	 * Reloads only the current level with refresh set. The day level also re-reads the full
	 * action, and the clip level stops thumbnail and download work first.
	 */
	protected void refreshList(){
		WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.loading));
		
		if(viewMode == MODE_DAY){
			fetchSdFullAction();
			loadDateList(true,false);
		}
		else if(viewMode == MODE_TIME){
			loadTimeList(true,false);
		}
		else if(viewMode == MODE_CLIP){
			cancelLoading();
			loadClipList(true,false);			
		}
	}
	
	/**
	 * Turns an hour count into 12-hour text after wrapping by 24: 13 gives '01:00 PM', 12 gives
	 * '12:00 PM', and both 0 and 24 give '00:00 AM'. A negative input leaves a negative remainder
	 * and returns null.
	 */
	protected String formatHour(int time){

        int hour = time % 24;
        if(hour>=12 && hour<24){
        	if(hour==12){
        		String timeString = String.format("%02d", hour);
        		return timeString+":00 PM" ;
        	}
        	else{
        		String timeString = String.format("%02d", (hour-12));
        		
        		return timeString+":00 PM" ;
        	}
        }
        else if(hour>=0 && hour<12){
        	String timeString = String.format("%02d", hour);
        	return timeString+":00 AM" ;
        }
        
        return null;
	}
	
	// Clip names carry the time as HHMMSS right after the first '_'
	protected String parseClipTime(String timeString){
	
		// For the name 'x_123456y', index is 1 and the result is '12:34:56'. Without '_', index is
		// -1 and the first six characters are read. A name too short for the substrings is logged
		// and gives '00:00:00'.
		int index = timeString.indexOf("_");	
		
		try{
			String hour = timeString.substring(index+1, index+3);
			String minute = timeString.substring(index+3, index+5);
			String second = timeString.substring(index+5, index+7);
			return String.format("%s:%s:%s",hour,minute,second);
		}
		catch(Exception e){
			e.printStackTrace();
			AppLog.error(TAG, "getClipTime", e.getMessage());
		}
		
		return "00:00:00";
	}
	
	/**
	 * Joins an hour with the next one: '23' gives '11:00 PM - 00:00 AM'. Non-numeric input is
	 * printed and gives an empty string.
	 */
	protected String formatTimeRange(String time){
		
		try{
			String timeString = formatHour(Integer.valueOf(time));
			String nextHour = formatHour(Integer.valueOf(time)+1);			
			
			timeString = timeString + " - " + nextHour;
			return timeString;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return "";
	}
		
	/**
	 * Clip pages are requested directly, without the delay that day pages get.
	 */
	protected void requestPage(String date, int page, Callback handler){
		requestPlaybackList(date, page, handler);
	}
	
	/**
	 * Requests the clips of the chosen hour page by page. Each page clears clipItems unless more
	 * is set, then appends the .mp4 entries. While total_page exceeds pageNumber, the number is
	 * advanced and SDSHOWMORE fetches the next page, so only the last page ends in SDSHOWDATA or
	 * SDREFRESHDATA.
	 */
	protected void loadClipList(final boolean refresh, final boolean more){
		
		String date = getArguments().getString("date")+"/"+getArguments().getString("time");
		// Stops thumbnail loading and any download before the list is replaced.
		cancelLoading();
		
		requestPage(date, pageNumber, new Callback(){			
			// Entries without '.mp4' are skipped. A kept item is built from the entry without
			// '.mp4', the literal 'mp4', and the full entry.
			private void addClip(String[] attrs){
				if(!attrs[0].contains(".mp4"))
					return;
				
				VideoItem item = new VideoItem(attrs[0].replace(".mp4",""), "mp4", attrs[0]);
				clipItems.add(item);
			}
			
			@Override
			public void onResult(Response response){				

				if(response != null){
					if(response.sequence == 200){
			        	Map ret = (Map)response.payload;
			    		if(ret != null){
			    			AppLog.info(TAG, "onSDCardListener", "Trace: onSDPlaybackList" + " ret = " + ret);
			    			int totalPage;
			    			if(!more)
			    				clipItems.clear();
			    			
			    			// total_page must be a numeric string. A value of 0 means no clips and
			    			// leaves pageNumber as it was.
			    			totalPage = Integer.valueOf((String)ret.get("total_page"));
					    	
							if(totalPage != 0){
								String[] itemName = ((String)ret.get("items")).split(":");
								
								for(int i=0; i<itemName.length; i++){
									addClip(itemName[i].split("\\|"));
								}
								
								// Example: total_page 2 at pageNumber 1 advances to 2 and asks for
								// more; at pageNumber 2 it resets to 1 and the list is shown.
								if(totalPage > pageNumber){
									pageNumber++;
									uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDSHOWMORE));
									return;
								}
								else{
									pageNumber = 1;
								}
							}
						}	
			    			
			    		if(refresh)
		        			uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDREFRESHDATA));
		        		else        			
		        			uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDSHOWDATA));		
           			}
           			else{
           				AppLog.debug(TAG, "onCmdRcv", "Trace: response = "+response.sequence);
           				uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
           			}
				}
				else{
		    		AppLog.error(TAG, "onCmdRcv", "Error empty result (getSDCardClipList)");
		        }
			}
		});
	}

	/**
	 * Loads the recorded days through requestPlaybackPage, which waits 3 seconds before sending.
	 * An invalid card stops here. Otherwise the day list is cleared unless showMore is set, filled
	 * from the items, and paged like the other lists.
	 */
	protected void loadDateList(final boolean refresh, final boolean showMore){
		
		requestPlaybackPage(pageNumber, new Callback(){

			private void addListItem(String[] timeInfo){
				PlaybackMainPage.this.addListItem(timeInfo[0]);
			}
									
			@Override
			public void onResult(Response response){
			
				if(response != null){
					if(response.sequence == 200){
			        	Map ret = (Map)response.payload;
			    		if(ret != null){
			    			AppLog.info(TAG, "onSDCardListener", "Trace: onSDPlaybackList" + " ret = " + ret);

			    			String status = (String) ret.get("sd_status");
			                if(status == null)
			        			status = (String) ret.get("status");
			    			
			    			if(status.equals("invalid")){
			    				uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDCARDINVALID));
			    				return;
			    			}
			    			
		    				int totalPage;
		    				if(!showMore)
		    					dateItems.clear();
		    				
		    				// An unreadable total_page counts as 0, which resets paging and shows
		    				// what is already in dateItems.
		    				try{
				    			totalPage = Integer.valueOf((String)ret.get("total_page"));
		    				}
		    				catch(Exception e){
		    					e.printStackTrace();
		    					totalPage = 0;
		    				}
					    	
					    	if(totalPage != 0){
					    		String dates = (String)ret.get("items");
					    		
					    		// items holds ':'-separated entries whose first '|' field is the
					    		// date.
					    		if(dates != null){
						    		if(dates.contains(":")){
							    		String[] temp = dates.split(":");
							    		for(int i=0; i<temp.length; i++){
							     			addListItem(temp[i].split("\\|"));
							    		}
						    		}
						    		else{
						    			addListItem(dates.split("\\|"));
						    		}
					    		}							    		
						    }
					    	
					    	// Paging is decided even when total_page is 0: 0 never exceeds
					    	// pageNumber, so hasMorePages becomes false and pageNumber becomes 1.
					    	if(totalPage > pageNumber){
					    		hasMorePages = true;
					    		pageNumber++;
					    	}
					    	else{
					    		hasMorePages = false;
					    		pageNumber = 1;
					    	}
			    		}
			    		// After a null payload, hasMorePages keeps its previous value. SDSHOWMORE
			    		// does not pass refresh on, so a multi-page refresh ends with SDSHOWDATA;
			    		// both messages are drawn the same way.
			    		if(hasMorePages)
			    			uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDSHOWMORE));
			    		else if(refresh)
		        			uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDREFRESHDATA));
		        		else        			
		        			uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDSHOWDATA));		
           			}
           			else{
           				AppLog.debug(TAG, "onCmdRcv", "Trace: response = "+response.sequence);
           				
           				// A 400 answer is shown as an invalid card, other failures as a connection
           				// failure.
           				if(response.sequence == 400){	
           					uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.SDCARDINVALID));
           				}
           				else{
      						uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
           				}
           			}
				}
				else{
		    		AppLog.error(TAG, "onCmdRcv", "Error empty result (getSDCardDateList)");
		        }
			}
		});
	}
	
	/**
	 * Requests the hours of the date stored in the arguments, clearing timeItems unless more is
	 * set. parseTimeResponse advances paging, and SDSHOWMORE fetches the remaining pages before
	 * the hour list is drawn.
	 */
	protected void loadTimeList(final boolean refresh, final boolean more){
		String date = getArguments().getString("date");
		AppLog.info(TAG, "getSDPlaybackTime", "Trace: date = "+date);
		
		requestDayPlayback(date, pageNumber, new app.net.Callback(){
			@Override
			public void onResult(Response response){
				if(response != null){
					if(response.sequence == 200){
						Map ret = (Map)response.payload;
						if(ret != null){
							AppLog.info(TAG, "onSDCardListener", "Trace: onSDPlaybackList" + " ret = " + ret);
							if(!more)
								timeItems.clear();
							parseTimeResponse(ret);
						}
						else{
							// A null payload stops paging, so the hours gathered so far are shown.
							AppLog.info(TAG, "onSDCardListener", "Trace: onSDPlaybackList" + " ret = null");
							hasMorePages = false;
						}
						
						if(hasMorePages)
							uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDSHOWMORE));
						else if(refresh)
							uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDREFRESHDATA));
						else
							uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDSHOWDATA));
					}
					else{
						AppLog.debug(TAG, "onCmdRcv", "Trace: response = "+response.sequence);
						uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
					}
				}
				else{
					AppLog.error(TAG, "onCmdRcv", "Error empty result (getSDCardTimeList)");
				}
			}
		});
	}
	
	/**
	 * The cancel action of the bottom bar leaves edit mode without deleting.
	 */
	@Override
	protected void onLeftButtonClick2(){
		exitEditMode();
	}
	
	// Reads the hours of one day page and sets up paging for the next request
	protected void parseTimeResponse(Map ret){
		// ret needs a numeric total_page and, when that is not 0, an items string. With total_page
		// 0 nothing changes, and hasMorePages and pageNumber keep their values. Example:
		// total_page 3 at pageNumber 1 gives pageNumber 2 and hasMorePages true; at pageNumber 3
		// it resets to 1 and false.
		int totalPage = Integer.valueOf((String)ret.get("total_page"));
		if(totalPage != 0){
			String times = (String)ret.get("items");
			if(times.contains(":")){
				String[] temp = times.split(":");
				for(String time : temp){
					addTimeFromItems(time.split("\\|"));
				}
			}
			else{
				addTimeFromItems(times.split("\\|"));
			}
			
			if(totalPage > pageNumber){
				hasMorePages = true;
				pageNumber++;
				return;
			}
			hasMorePages = false;
			pageNumber = 1;
		}
	}
	
	/**
	 * With nothing selected, delete simply leaves edit mode; otherwise confirmation is asked
	 * first.
	 */
	@Override
	protected void onRightButtonClick2(){
		if(hasSelection()){
			showDeleteConfirm();
			return;
		}
		exitEditMode();
	}
	
	protected boolean hasSelection(){
		for(int i=0; i<clipItems.size(); i++){
			if(((VideoItem)clipItems.get(i)).checked)
				return true;
		}
		return false;
	}
	
	/**
	 * Decodes and shrinks the placeholder once and gives that same bitmap to every item still
	 * without a thumbnail. Failures are logged and leave the items unchanged.
	 */
	protected void setDefaultBitmap(List list){
		try{
			Bitmap defaultBitmap = BitmapFactory.decodeResource(getActivity().getResources(),DrawableIds.defaultThumbnail);
			Bitmap defaultThumb = DeviceUtils.shrinkBitmap(getResources().getDimensionPixelSize(DimenRes.thumbnailSize), defaultBitmap);
			
			for(int i=0; i<list.size(); i++){
				if(((VideoItem)list.get(i)).thumbnail == null){
					((VideoItem)list.get(i)).thumbnail = defaultThumb;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			AppLog.error(TAG, "setDefaultBitmap", e.getMessage());
		}
	}
	
	/**
	 * Shows cancel and delete buttons in the bottom bar, or clears the bar with a null config.
	 */
	protected void showBottomBarButtons(boolean show){
		if(show){
			BottomBarFragment.BottomBarConfig cfg = new BottomBarFragment.BottomBarConfig();
			cfg.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
			cfg.leftText = getString(StringIds.cancel);
			cfg.rightText = getString(StringIds.deleteSelected);
			applyBottomBarConfig(cfg);
			return;
		}
		applyBottomBarConfig(null);
	}

	/**
	 * Back steps out one level at a time: edit mode first, then clip to hour and hour to day, and
	 * only from the day level does it leave the page. Lists are redrawn from memory, not reloaded.
	 */
	@Override
	public void onBackKey(){
		
		if(editMode){
			exitEditMode();
			return;
		}
		
		if(viewMode == MODE_DAY){
			navigateBack();
		}
		else if(viewMode == MODE_TIME){
			viewMode = MODE_DAY;			
			updateListVisibility();
			updateDateList();
		}
		else if(viewMode == MODE_CLIP){
			viewMode = MODE_TIME;	
			updateListVisibility();
			updateTimeList(); 
		}
		else{
			navigateBack();
		}
	}
	
	/**
	 * Restores the list for the current level and closes the settings panel. The empty state is
	 * shown when that level's list has no items.
	 */
	protected void updateListVisibility(){
		
		updateTabVisibility();
		updateTitle();
    	listContainer.setVisibility(View.VISIBLE);
		dateListView.setVisibility(View.VISIBLE);
	
		if (viewMode == MODE_DAY){
			if(dateItems.size() > 0){
				emptyLayout.setVisibility(View.GONE);
				dateListView.setVisibility(View.VISIBLE);
			}
			else{
				emptyLayout.setVisibility(View.VISIBLE);
				dateListView.setVisibility(View.GONE);
			}
		}
		else if(viewMode == MODE_TIME){
			if(timeItems.size() > 0){
				emptyLayout.setVisibility(View.GONE);
				dateListView.setVisibility(View.VISIBLE);
			}
			else{
				emptyLayout.setVisibility(View.VISIBLE);
				dateListView.setVisibility(View.GONE);
			}
		}
		else if(viewMode == MODE_CLIP){
			if(clipItems.size() > 0){
				emptyLayout.setVisibility(View.GONE);
				dateListView.setVisibility(View.VISIBLE);
			}
			else{
				emptyLayout.setVisibility(View.VISIBLE);
				dateListView.setVisibility(View.GONE);
			}
		}
    	
		closeButton.setVisibility(View.GONE);
		pickDateButton.setVisibility(View.VISIBLE);
		refreshButton2.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.VISIBLE);
		modeButton.setVisibility(View.VISIBLE);
		settingsPanel.setVisibility(View.GONE);
	}

	// Dates arrive as yyyyMMdd
	@Override
	protected void addListItem(String date){
		// Skips null, empty and already present dates, comparing the stored parts joined together.
		// Only strings of length 8 or less are considered, and shorter ones throw in substring and
		// are printed, so only 8-character dates are added.
		try{
			if(date==null||date.length()==0)
				return;
			
			for(int i=0; i<dateItems.size(); i++){
				VersionEntry item = (VersionEntry)dateItems.get(i);
				if((item.major+item.minor+item.build).equalsIgnoreCase(date))
					return;
			}
				
			if(date.length() < 9){				
				String year = date.substring(0, 4);
				String month = date.substring(4, 6);
				String day = date.substring(6, 8);
				
				VersionEntry vEntry = new VersionEntry(year, month, day);
				dateItems.add(vEntry);
				AppLog.info(TAG, "setListItem", "Trace: Add DateItem = "+year+"-"+month+"-"+day);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Both buttons close the dialog and leave edit mode. Confirm deletes first, because
	 * exitEditMode clears the checked flags that deleteSelectedClips reads.
	 */
	protected void showDeleteConfirm(){
		
		if(deleteDialog==null){
			deleteDialog = ((HostActivity)this.getActivity()).createDialog
			(getString(StringIds.cancel), getString(StringIds.deleteConfirmMessage), getString(StringIds.notice), getString(StringIds.delete), 
			new CustomDialog.DialogActionListener(){
				@Override
				public void onViewClick(View v){
					if((Integer)v.getTag()== CustomDialog.TAG_CANCEL)
					{
						deleteDialog.dismiss();
						exitEditMode();
					}
					else if((Integer)v.getTag()== CustomDialog.TAG_CONFIRM)
					{
						deleteDialog.dismiss();
						deleteSelectedClips();
						exitEditMode();
					}
				}
			
				@Override
				public void onCheckedChange(CompoundButton constView, boolean bool){}
				@Override
				public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3){}
			},
			false);
		}
		
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.show();
	}
	
	/**
	 * Drops pending messages of uiHandler, listHandler and thumbHandler, clears the stored card
	 * status shared through setData, and stops loading.
	 */
	@Override
	public void onDestroy(){
		uiHandler.removeCallbacksAndMessages(null);
		listHandler.removeCallbacksAndMessages(null);
		thumbHandler.removeCallbacksAndMessages(null);
		setData("playbacksettingstatus", null);
		cancelLoading();
	    super.onDestroy();
	}
	
	/**
	 * Sets paused first so that uiHandler drops later results, then stops thumbnail and download
	 * work and hides the wait dialog.
	 */
	@Override
	public void onPause(){
		paused = true;		
		cancelLoading();
		WaitDialogHelper.showWait(getActivity(), false,"");
		super.onPause();
	}
	
	/**
	 * Resets paging to page 1 and redraws the current level when it has items. Thumbnails restart
	 * only if a loader had been created before.
	 */
	@Override
	public void onResume(){
		super.onResume();
		paused = false;
		
		if(pageNumber > 1)
			pageNumber = 1;
		
		if (viewMode == MODE_DAY){
			if(this.dateItems != null && this.dateItems.size() > 0){
				updateDateList();
			}
		}
		else if(viewMode == MODE_TIME){
			if(this.timeItems != null && this.timeItems.size() > 0){
				updateTimeList();
			}
		}
		else if(viewMode == MODE_CLIP){
			if(this.clipItems != null && this.clipItems.size() > 0){
				updateClipList();
			}
		}
		
		if(thumbnailTask != null)
			startThumbnailLoader();
	}

	// Lets the user choose what the camera does when the SD card is full
	protected void showSettingsDialog(){	

		// The check boxes mirror fullStatus, and any value other than 0 shows 'on' checked.
		// Choosing the value already set only closes the dialog. Otherwise api.queryDeviceLocation
		// is sent '1' or '0' with this fragment as callback, and onResult turns the answer into
		// the new fullStatus.
		final Dialog dialog = new Dialog(getActivity(), StyleRes.settingsDialog);
		dialog.setContentView(LayoutIds.fullActionDialog);
		
		final Button closeButton = (Button)dialog.getWindow().findViewById(ViewIds.dialogCloseButton);
		final CheckBox onButton = (CheckBox)dialog.getWindow().findViewById(ViewIds.fullActionOn);
		final CheckBox offButton = (CheckBox)dialog.getWindow().findViewById(ViewIds.fullActionOff);
		
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view){
				dialog.dismiss();
			}
		});
		
		if(sdStatus.fullStatus != 0){
			onButton.setChecked(true);
			offButton.setChecked(false);
		}
		else{		
			onButton.setChecked(false);
			offButton.setChecked(true);
		}
		
		onButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				dialog.dismiss();						
				onButton.setChecked(true);
				offButton.setChecked(false);
				if(sdStatus.fullStatus == 1)
					return;

				WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.processing));
				api.queryDeviceLocation("1", PlaybackMainPage.this);
			}
		});
		
		offButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				dialog.dismiss();						
				onButton.setChecked(false);
				offButton.setChecked(true);
				if(sdStatus.fullStatus == 0)
					return;

				WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.processing));
				api.queryDeviceLocation("0", PlaybackMainPage.this);
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Swaps the list for the settings panel. With no stored card status, both settings are
	 * disabled. Otherwise the full-action row follows fullStatus, and the delete row is enabled
	 * only when fetchSdStatus marked the card loaded, which it does for the need_reinitialize and
	 * formatting states.
	 */
	protected void showSettingsPanel(){
		emptyLayout.setVisibility(View.GONE);
		listContainer.setVisibility(View.GONE);
		dateListView.setVisibility(View.GONE);
		
		titleText.setText(getString(StringIds.settingsTitle));
		
		closeButton.setVisibility(View.VISIBLE);
		pickDateButton.setVisibility(View.GONE);
		refreshButton2.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);
		modeButton.setVisibility(View.GONE);
		settingsPanel.setVisibility(View.VISIBLE);
		
		PlaybackSettingFragment.PlaybackSettingStatus rcStatus = (PlaybackSettingFragment.PlaybackSettingStatus)
				getData("playbacksettingstatus");
	
		if(rcStatus!=null){
			onSdFullStatusChanged();
			
			if(rcStatus.loaded){
				deleteButton.setEnabled(true);
				deleteLabel.setTextColor(getResources().getColor(ColorIds.enabledText));	         	
				deleteHint.setVisibility(View.GONE);
				return;
			}
			deleteButton.setEnabled(false);
			deleteLabel.setTextColor(getResources().getColor(ColorIds.disabledText));
			deleteHint.setVisibility(View.VISIBLE);
			return;
		}
		
		recordSettingButton.setEnabled(false);
		recordSettingLabel.setTextColor(getResources().getColor(ColorIds.disabledText));
		deleteButton.setEnabled(false);
		deleteLabel.setTextColor(getResources().getColor(ColorIds.disabledText));			
	}
	
	/**
	 * Replaces any running loader with a new ThumbnailThread over clipItems for the current
	 * date/time folder; the thread reports through thumbHandler.
	 */
	protected void startThumbnailLoader(){
		if(thumbnailTask != null)
			thumbnailTask.cancel();
			
		String timeString = getArguments().getString("date")+"/"+getArguments().getString("time");
		thumbnailTask = new ThumbnailThread(getActivity(), thumbHandler, clipItems);
		thumbnailTask.init(cameraModel, timeString, localPath, getResources().getDimensionPixelSize(DimenRes.thumbnailSize));
		thumbnailTask.start();
	}
	
	/**
	 * Stops the thumbnail loader and any download. The wait dialog is hidden only when a download
	 * was running, and downloadTask is cleared so a later call skips it.
	 */
	protected void cancelLoading(){
		if(thumbnailTask != null)
			thumbnailTask.cancel();
		
		if(downloadTask != null){
			downloadTask.cancel();
			downloadTask.cancel(true);
			downloadTask = null;
			WaitDialogHelper.showWait(getActivity(), false, "");			
		}		
	}

	/**
	 * Sorts the clips, fills missing thumbnails with the placeholder and installs a new adapter,
	 * then refreshes tools, tabs and title and starts thumbnail loading. An empty list shows the
	 * empty state instead, and exceptions are logged.
	 */
	protected void updateClipList(){
		try{
			if(clipItems.size() > 0){
				
				emptyLayout.setVisibility(View.GONE);
				dateListView.setVisibility(View.VISIBLE);
				
				if(isScrolling){		           
					DeviceUtils.stopFling(dateListView);			 
				}
				
				Collections.sort(clipItems);	
				setDefaultBitmap(clipItems);
				clipAdapter = new ClipListAdapter(clipItems);
				dateListView.setAdapter(clipAdapter);
				updateToolButtons();
				updateTabVisibility();
				updateTitle();
				AppLog.info(TAG, "updateClipList", "Trace: Get clip list");
				startThumbnailLoader();	 
			}
			else{
				emptyLayout.setVisibility(View.VISIBLE);
				dateListView.setVisibility(View.GONE);
				AppLog.info(TAG, "updateClipList", "Trace: Clip list empty");
			}	
		}
		catch(Exception e){
			e.printStackTrace();
			AppLog.error(TAG, "updateClipList", e.getMessage());
		}   	
    }   
	
	/**
	 * Free space is divided by 1024 and total by 1048576, each rounded half-up to two decimals:
	 * free '2048' and total '3145728' give 2.0 and 3.0. The progress bar shows the percentage
	 * stored by SDCARDFREESIZE.
	 */
	protected void updateSpaceInfo(){
	
		if(sdStatus==null){
		    spaceProgress.setProgress(0);
		    spaceText.setText("[xx MB free out of yy GB]");
		}else{			
			String outOfString = getResources().getString(StringIds.spaceOutOf);
			String freeSpaceString = getResources().getString(StringIds.spaceFreeUnit);
			String unitString = getResources().getString(StringIds.spaceTotalUnit);
	    		
			float totalSpace = Float.parseFloat(sdStatus.totalSpace);
			float finalFree = Float.parseFloat(sdStatus.freeSpace) / 1024;
			BigDecimal bdFree = new BigDecimal(finalFree);
			bdFree = bdFree.setScale(2, BigDecimal.ROUND_HALF_UP); 
				
			float finalTotal = totalSpace / 1048576;
			BigDecimal bdTotal = new BigDecimal(finalTotal);
			bdTotal = bdTotal.setScale(2, BigDecimal.ROUND_HALF_UP); 

			String spaceString = bdFree.floatValue() + " " + freeSpaceString + " " + 
				outOfString + " " +  bdTotal.floatValue() + " " + unitString;
			spaceProgress.setProgress(sdStatus.progress);
			spaceText.setText(spaceString);
		}
	}
	
	/**
	 * Sends the day-list request, with no path, after 3 seconds. new Handler() binds to the
	 * calling thread's Looper, so the caller must run on a thread that has one, such as the main
	 * thread.
	 */
	@Override
	protected void requestPlaybackPage(final int newNumber, final Callback call){
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				requestPlaybackList(null, newNumber, call);
			}
		}, 3000);
	}
	
	/**
	 * The day level shows the fixed title, the hour level the day, and the clip level the day plus
	 * the hour range.
	 */
	protected void updateTitle(){
		if(viewMode == MODE_DAY){
			titleText.setText(getString(StringIds.recordedVideos));
		}
		else if(viewMode == MODE_TIME){
			Bundle bundle = getArguments();
			titleText.setText(bundle.getString("titleTime"));
		}
		else if(viewMode == MODE_CLIP){
			Bundle bundle = getArguments();
			titleText.setText(bundle.getString("titleTime") + " " + bundle.getString("titleClip"));
		}
	}
	
	/**
	 * Every list request asks for video entries, 100 per page, for the given page. A null path
	 * asks for the day list; any other path gets a leading '/'.
	 */
	@Override
	protected void requestPlaybackList(String path, int newNumber, Callback call){
		
		Map params = new HashMap();
		final String type = "video";
		params.put("type", type);
		params.put("pagesize", 100);
		params.put("page", newNumber);
		if(path != null)
			params.put("path", "/"+path);
		
		api.sendPtzPreset(params, call);
	}
	
	/**
	 * Sorts the hours and installs a new TimeListAdapter, or shows the empty state when there are
	 * none.
	 */
	protected void updateTimeList(){
		try{
			if(timeItems.size() > 0){
				
				emptyLayout.setVisibility(View.GONE);
				dateListView.setVisibility(View.VISIBLE);
			
				if(isScrolling){		           
					DeviceUtils.stopFling(dateListView);			 
				}
				
				Collections.sort(timeItems);
				TimeListAdapter listAdapter = new TimeListAdapter(timeItems);
				dateListView.setAdapter(listAdapter);	
				updateToolButtons();
				updateTabVisibility();
				updateTitle();
				AppLog.info(TAG, "updateTimeList", "Trace: Get time list");
			}
			else{
				emptyLayout.setVisibility(View.VISIBLE);
				dateListView.setVisibility(View.GONE);
				AppLog.info(TAG, "updateTimeList", "Trace: Time list empty");
			}	
		}
		catch(Exception e){
			e.printStackTrace();
			AppLog.error(TAG, "updateTimeList", e.getMessage());
		}   	
    }
	
	/**
	 * Reads the card's size and state. The used share is used*100/total, truncated to int: used
	 * '250' of total '1000' gives 25, and unreadable values give 0. The state string then picks
	 * the next message.
	 */
	@Override	
	protected void fetchSdStatus(){
		
		api.queryStorage(new Callback(){
			@Override
		    public void onResult(Response response){
    			
		        if(response != null){
		        	if(response.sequence == 200){
		        		Map ret = (Map)response.payload;
		        		// A null or empty payload is treated as a connection failure.
		        		if(ret != null && ret.size() > 0){
		        			int used;
		        			try{
		        				String total = (String)ret.get("total");
		        				String use = (String)ret.get("used");
		        				
		        				float tmpTotal = Float.parseFloat(total);
								used = (int)(Float.parseFloat(use)*100/tmpTotal);
		        			}
		        			catch(Exception e){
								e.printStackTrace();		        				
								AppLog.error(TAG, "onCmdRcv", e.getMessage());
								used = 0;
		        			}      
		        			uiHandler.sendMessage(uiHandler.obtainMessage(used, MessageType.SDCARDFREESIZE));     
	            
	            			AppLog.info(TAG, "onSDStatus", "Trace: ret = " + ret);
			            	String status = (String) ret.get("status");            	
			            	// 'invalid' and unknown states show the invalid card.
			            	// 'need_reinitialize' and 'formatting' mark the status loaded and
			            	// report reinitialisation. 'ready', 'recording' and 'full' store the
			            	// sizes and post SDCARDOK after 50 ms.
			            	if(status.equals("invalid")){
			            		uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDCARDINVALID));
			            	}
			            	else if (status.equals("need_reinitialize") || status.equals("formatting"))
	            			{
	            				sdStatus.loaded = true;
								setData("playbacksettingstatus", sdStatus);
								uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDCARDNEED_REINIT));
	            			}
	            			else if(status.equals("ready") || status.equals("recording") || status.equals("full"))
				        	{
	            				sdStatus.loaded = false;
				    			sdStatus.totalSpace = (String) ret.get("total");
				    			sdStatus.freeSpace = (String) ret.get("free");
				    			setData("playbacksettingstatus", sdStatus);
				    			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(0, MessageType.SDCARDOK), 50);			
				        	}
			            	else
			            		uiHandler.sendMessage(uiHandler.obtainMessage(0, MessageType.SDCARDINVALID));	
		        		}
		        		else
		        			uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
					}
					else{
						AppLog.debug(TAG, "onCmdRcv", "Trace: response = "+response.sequence);
						uiHandler.sendMessage(uiHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
					}
				}
				else{
					AppLog.error(TAG, "onCmdRcv", "Error empty result (getSDCardStatus)");
		        }
		    }
		});
	}
	
	// The tab bar is shown on the day list, the back button on the deeper levels
	protected void updateTabVisibility(){	
		// Needs tabBar and backButton, which are assigned in setBarConfig.
		if(viewMode == MODE_DAY){				
			tabBar.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
		}
		else if(viewMode == MODE_TIME){
			tabBar.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
		}
		else if(viewMode == MODE_CLIP){
			tabBar.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The hours of a day use the same request as the clips, with the date as path.
	 */
	@Override	
	protected void requestDayPlayback(String date, int newNumber, Callback call){
		requestPlaybackList(date, newNumber, call);
	}

	/**
	 * Lists hours as time ranges over the shared timeItems, with check boxes hidden. Rows are
	 * recycled through SimpleRowHolder tags.
	 */
	public class TimeListAdapter extends BaseAdapter{	
	    List items;
	    
	    public TimeListAdapter(List items){
	    	this.items = items;
	    }
	    	    
	    @Override
	    public int getCount(){
	        return items.size();
	    }
	 
	    @Override
	    public Object getItem(int position){
	        return items.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position){
	        return position;
	    }
	 
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent){
	        
	        // Positions past the end return null.
	        if(items.size() <= position)
	        	return null;
	    	
	    	NumberedItem obj = (NumberedItem)items.get(position);
 
	    	if(convertView == null){
	    		
	    		convertView = LayoutInflater.from(PlaybackMainPage.this.getActivity()).inflate(LayoutIds.listRow, null);
	    		
		        TextView titleView = (TextView)convertView.findViewById(ViewIds.rowTitle);
		        CheckBox checkBox = (CheckBox)convertView.findViewById(ViewIds.rowCheckBox);
		        
		        titleView.setText(formatTimeRange(obj.number));
		        checkBox.setVisibility(View.GONE);
		        
		        SimpleRowHolder viewHolder = new SimpleRowHolder();
		        viewHolder.titleView = titleView;
		        viewHolder.checkBox = checkBox;
		        convertView.setTag(viewHolder);
		        return convertView;
	    	}
	    	
        	SimpleRowHolder viewHolder = (SimpleRowHolder)convertView.getTag();
        	viewHolder.titleView.setText(formatTimeRange(obj.number));
	        return convertView;
	    }
	}
	
	/**
	 * Shows each clip with its thumbnail and, in edit mode, a check box. With hasThumbnails the
	 * title is the path and the subtitle depends on its suffix: '_m.mp4' or '_ms.mp4' marks
	 * motion, '_s.mp4' marks sound, and others show the folder. Without it the title is the name.
	 */
	public class ClipListAdapter extends BaseAdapter{

	    List items;
	    
	    public ClipListAdapter(List items){
	    	this.items = items;
	    }
	    	    
	    @Override
	    public int getCount(){
	        return items.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return items.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent){
	    	
	        if(items.size() <= position)
	        	return null;
	    	
	    	final VideoItem obj = (VideoItem)items.get(position);
	    
	        if(convertView == null){
	        	convertView = LayoutInflater.from(PlaybackMainPage.this.getActivity()).inflate(LayoutIds.clipRow, null);

	        	TextView titleView = (TextView)convertView.findViewById(ViewIds.clipTitle);
	        	TextView subtitleView = (TextView)convertView.findViewById(ViewIds.clipSubtitle);
	        	ImageView playIcon = (ImageView)convertView.findViewById(ViewIds.clipTypeIcon);
	        	CheckBox checkBox = (CheckBox)convertView.findViewById(ViewIds.clipCheckBox);
	        	ImageView thumbView = (ImageView)convertView.findViewById(ViewIds.clipThumbnail);
	        	ProgressBar progressBar = (ProgressBar)convertView.findViewById(ViewIds.clipProgress);
	        
	        	if(hasThumbnails){
	        		titleView.setText(obj.videoPath);
	        		
	        		String type = obj.videoPath;
        	    	// New rows test the path as stored; recycled rows test it lowercased.
        	    	if(type.contains("_m.mp4") || type.contains("_ms.mp4")){
        	    		subtitleView.setText(PlaybackMainPage.this.getActivity().getString(StringIds.motionDetection));
        	    		playIcon.setVisibility(View.VISIBLE);
        	    		playIcon.setBackgroundResource(DrawableIds.motionIcon);
        	    	}
        	    	else if(type.contains("_s.mp4")){
        	    		subtitleView.setText(PlaybackMainPage.this.getActivity().getString(StringIds.soundDetection));
        	    		playIcon.setVisibility(View.VISIBLE);
        	    		playIcon.setBackgroundResource(DrawableIds.soundIcon);
        	    	}
	            	else{
	            		subtitleView.setText(obj.folder);
	            		playIcon.setVisibility(View.GONE);
            		}	        	    
	        	}
	        	else{
	        		titleView.setText(obj.name);
		        	subtitleView.setText(obj.folder);
		        	playIcon.setVisibility(View.GONE);
	        	}
	        	
	        	checkBox.setChecked(obj.checked);
	        	if(editMode) checkBox.setVisibility(View.VISIBLE);
	    		else checkBox.setVisibility(View.GONE);
	    		   		
	    		thumbView.setVisibility(View.INVISIBLE);
	    		progressBar.setVisibility(View.VISIBLE);
	        	
	        	// The holder lets recycled rows be rebound without view lookups. onItemClick reads
	        	// its check box in edit mode.
	        	final ItemViewHolder viewHolder = new ItemViewHolder();
	        	viewHolder.titleView = titleView;
	        	viewHolder.subtitleView = subtitleView;
	        	viewHolder.checkBox = checkBox;
	        	viewHolder.thumbView = thumbView;
	        	viewHolder.progressBar = progressBar;
	        	viewHolder.playView = playIcon;
	        	convertView.setTag(viewHolder);
	        	
	        	thumbView.setVisibility(View.VISIBLE);
	    		thumbView.setImageBitmap(obj.thumbnail);
	    		progressBar.setVisibility(View.INVISIBLE);
	    		return convertView;
	        }
	        
        	final ItemViewHolder tag = (ItemViewHolder)convertView.getTag();
        	
        	if(hasThumbnails){
        		tag.titleView.setText(obj.videoPath);
        		
        		String type = obj.videoPath.toLowerCase();
    	    	if(type.contains("_m.mp4") || type.contains("_ms.mp4")){
    	    		tag.subtitleView.setText(PlaybackMainPage.this.getActivity().getString(StringIds.motionDetection));
    	    		tag.playView.setVisibility(View.VISIBLE);
    	    		tag.playView.setBackgroundResource(DrawableIds.motionIcon);
    	    	}
    	    	else if(type.contains("_s.mp4")){
    	    		tag.subtitleView.setText(PlaybackMainPage.this.getActivity().getString(StringIds.soundDetection));
    	    		tag.playView.setVisibility(View.VISIBLE);
    	    		tag.playView.setBackgroundResource(DrawableIds.soundIcon);
    	    	}
            	else{
            		tag.subtitleView.setText(obj.folder);
            		tag.playView.setVisibility(View.GONE);
        		}	        	    
        	}
        	else{
        		tag.titleView.setText(obj.name);
	        	tag.subtitleView.setText(obj.folder);
	        	tag.playView.setVisibility(View.GONE);
        	}
        	
        	tag.checkBox.setChecked(obj.checked);        	
        	tag.thumbView.setVisibility(View.VISIBLE);
    		tag.thumbView.setImageBitmap(obj.thumbnail);
    		tag.progressBar.setVisibility(View.INVISIBLE);
    		if(editMode) tag.checkBox.setVisibility(View.VISIBLE);
    		else tag.checkBox.setVisibility(View.GONE);
	        return convertView;
	    }
	}
}
