/*
 * Shows the days that have recordings on the current camera's SD card, loads them one page at a
 * time, and opens a time list page for a day picked from the list or a date picker. It also
 * deletes selected days and manages the card's settings: free space, what happens when the card is
 * full, and formatting. The constructor builds the views, shows a connecting dialog and opens the
 * device tunnel on a background thread. Every async controller reply is posted to `handler` as an
 * `AppEnum` with an int argument in `msg.what`, and later steps run from there: CONNECT_SUCCESS
 * leads to getSDCardStatus, then SDCARDOK, then checkComponent and getSDPlaybackData, then
 * SDSHOWDATA. Phone and tablet layouts bind different views, so the fields for the other device
 * type stay null.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.CameraPlaybackAdapter;
import com.drarano.mydlink.gui.component.NumericWheelAdapter;
import com.drarano.mydlink.gui.component.OnWheelChangedListener;
import com.drarano.mydlink.gui.component.OnWheelScrollListener;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.component.PlaybackListItem;
import com.drarano.mydlink.gui.component.WheelView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.DialogUtil;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.SDPlaybackController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.CameraSettings;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.util.GATrackerUtil;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** A video playback list of the camera(支援pad介面) */
public class CameraPlaybackPage extends PageView {
	/**
	 * Log tag passed to Loger by the status and format callbacks.
	 */
	public static final String TAG = CameraPlaybackPage.class.getSimpleName();
	/** footer view holding the more button */
	private View mFooterView;
	/** 播放記錄的左上頭部 */
	private LinearLayout mToolbarLayout;
	/** calendar popWindow view */
	private PopupWindow calenderWindow;
	/** the view that set in selected mode */
	private View mHeaderView;
	/** Button for refresh list data */
	private Button mRefreshBtn;
	/** header layout to check all items */
	private RelativeLayout mHeaderViewLayout;
	/** Button for delete items from playback */
	private Button mDeleteBtn;
	/** Button for show calendar to check date */
	private Button mCalenderBtn;
	/** Button for show setting items */
	private Button mSettingsBtn;
	/** Button for finishing delete operation on phone */
	private Button mDoneBtn;
	/** Button for cancel operation in playback page */
	private Button mCancelBtn;
	/** Button for format sdcard */
	private Button mFormatBtn;
	/** Button for cancel delete operation */
	private Button mCancelDeleteBtn;
	/** Button for delete done */
	private Button mDoneDeleteBtn;
	/** SD Card progress bar */
	private ProgressBar mSDCardSizeBar;
	/** hint shown when the SD card can not be formatted */
	private TextView mSDFormatHint;
	/**
	 * Phone-only title text, switched between the list title and the settings title by the
	 * settings row and the back key.
	 */
	private TextView mTitleName;
	/**
	 * Title of the format row; it turns black when initFormatStatus allows formatting.
	 */
	private TextView mSDFormatTitle;
	/** remaining space for this SD card */
	private TextView mSDCardFreeSizeText;
	/** show SD memory title */
	private TextView mSDAvailableTitle;
	/** show no clips playback in list */
	private TextView mNoClipsTxt;
	/** title of FULL mode */
	private TextView mSDFullTitle;
	/** hint of FULL mode */
	private TextView mSDFullTipText;
	/** listview adapter */
	private CameraPlaybackAdapter mPlaybackAdapter;
	/** a check box for header view */
	private CheckBox mCheckAllBox;
	/** playback list */
	private ListView mPlaybackListView;
	/** footer view for more button */
	private LinearLayout mMoreView;
	/** delete-layout and settings-layout in bottom */
	private LinearLayout mBottomDeleteLayout, mDeleteLayout;
	/** bottom settings :setting,calndar and delete */
	private LinearLayout mBottomSettingLayout;
	/**
	 * Phone-only calendar entry in the bottom bar; a click opens the wheel date dialog.
	 */
	private LinearLayout mCalendarLayout;
	/** FULL mode layout */
	private LinearLayout mSDCardFullLayout;
	/** format mode layout */
	private LinearLayout mSDCardFormatLayout;
	/** bottom format mode layout */
	private LinearLayout mSDCardFormatBottomLayout;
	/** Listview layout */
	private LinearLayout mListViewLayout;
	/** show delete hints on video list */
	private LinearLayout mDeleteTip;
	/** delete icon on phone */
	private ImageView mDeleteViewBg;
	/** show no video layout */
	private LinearLayout mNoVideoLayout;
	/** list the videos from SD memory */
	private ArrayList<PlaybackListItem> mVideoList;
	/** a save progress bar when format mode */
	private ProgressDialog savePd;
	/** progress dialog shown while refreshing */
	private CustomProgressDialog refreshPd;
	/**
	 * Spinner shown from construction until the first list or status result arrives, and again for
	 * "more", reconnect and date searches; cancelling it stops the page.
	 */
	private CustomProgressDialog connPd;
	/**
	 * Device taken from DeviceProvider at construction; its MAC selects the camera controller, and
	 * it is handed to the tunnel when one is created.
	 */
	private AdvancedDevice mDevice;
	/** camera-controller */
	private CameraController mController;
	/** settings layout */
	private LinearLayout mSettingsLayout;
	/** settings page layout */
	private LinearLayout mPLaybackSettingsLayout;
	/** listview layout */
	private LinearLayout mPlaybackListLayout;
	/** show time picker for day, month and year */
	private Dialog mDateDialog;
	/** data information */
	private String dataInfo;
	/**
	 * Display form of the chosen date, sent as "title" to the time list page; both date pickers
	 * set it alongside dataInfo.
	 */
	private String normalDataInfo;
	/** check time is changed or not */
	private boolean timeChanged = false;
	/** check time is scrolled or not */
	private boolean timeScrolled = false;
	/**
	 * Context given to the constructor, kept for dialogs, toasts and resources; initView already
	 * reads it.
	 */
	private Context context;
	/**
	 * Value of "total_page" from the last date-list reply; compared with currentPage to decide
	 * whether more pages exist.
	 */
	private int totalNum = 0;
	/** current playback page count */
	private int currentPage = 1;
	/**
	 * True when the last reply reported more pages than currentPage; showMoreBtn reads it to show
	 * or hide the "more" footer.
	 */
	private boolean moreBtnEnable = false;
	/** sd card full status */
	public static int mFullStatus;
	/** call back hash map */
	private HashMap<String, String> mSDCardStatus;
	/**
	 * Reply of getSDFullAction; its "enable" key is read by initFormatStatus together with
	 * mSDCardStatus.
	 */
	private HashMap<String, String> mSDFormatStatus;

	/**
	 * Last used amount from onSDUsed; it doubles as the progress bar target and is passed to the
	 * time list page as "sdUsedProgress".
	 */
	private int sdUsedProgress = 0;
	/**
	 * Free/total text built by changeSDCardAvailableSize, passed to the time list page as
	 * "sdUsedString".
	 */
	private String sdUsedString = "";
	/** call back handler to notify */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message sent to this handler must carry an AppEnum; a switch on a null enum
			// throws NullPointerException.
			AppEnum error = (AppEnum) msg.obj;
			switch (error) {
			case CONNECT_FAIL:
				if (connPd != null && connPd.isShowing()) {
					connPd.dismiss();
				}
				// msg.what tells the dialog what to retry: 0 comes from the tunnel listener and
				// rebuilds the tunnel, 1 comes from an empty status reply and re-reads the status
				// only.
				showReconnectDialog(msg.what);
				break;
			case CONNECT_SUCCESS:
				// what 0 marks the first successful connection, so the click listeners are wired
				// exactly once; what 1 comes from retries and format success and only re-reads the
				// card status.
				if (msg.what == 0) {
					getSDCardStatus();
					//已經連接裝置，設置並檢查Listener
					initListener();
				} else if (msg.what == 1) {
					getSDCardStatus();
				}
				break;
			case SDCARDISRECORDING:
				// Posted by checkComponent once mSDCardStatus is stored; rebuilds the free/total
				// text from it.
				changeSDCardAvailableSize();
				break;
			case SDCARDOK:
				//SD卡初始化取得所需資訊
				checkComponent();
				getSDPlaybackData(false);
				// On tablet the bottom format bar is only for a card that needs reinitialising, so
				// it is hidden here.
				if (DeviceInfo.isTablet(getContext())) {
					mSDCardFormatBottomLayout.setVisibility(View.GONE);
				}
				break;
			case SDSHOWDATA:
				// Reply to a first load or a "more" load: redraw the list, close the connecting
				// spinner, then set the footer and the empty state from the new list.
				refreshSDplaybackData();//listview 加上內容
				connPd.dismiss();
				showMoreBtn();
				checkClipsLength();
				break;
			case SDCARDFREESIZE:
				// msg.what is the target percentage; each call moves the bar by one step and
				// reposts this same event until the target is reached.
				changeSDCardSizeBar(msg.what);
				break;
			case SDCARDFULLSTATUS:
				// Any value other than -1 is a real recycle value, so the full-mode row becomes
				// clickable and its hint visible.
				if (msg.what != -1) {
					mSDFullTipText.setVisibility(View.VISIBLE);
					mSDCardFullLayout.setClickable(true);
					mSDCardFullLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showSDFullMode();
						}
					});
					mSDFullTitle.setTextColor(Color.BLACK);
				}
				switch (msg.what) {
				case -1:
					// -1 is posted when setSDFullAction returned nothing; checkComponent re-reads
					// every card setting.
					checkComponent();
					break;
				case 1:
					// Storing the value in the static field makes showSDFullMode preselect the
					// matching checkbox; values other than 0 and 1 leave both the field and the
					// hint text unchanged.
					mFullStatus = msg.what;
					mSDFullTipText.setText(R.string.camera_playback_settings_full_hint);
					break;
				case 0:
					mFullStatus = msg.what;
					mSDFullTipText.setText(R.string.camera_playback_settings_full_stop_hint);
					break;
				}
				break;
			case SDCARDFORMAT:
				// Closes the formatting spinner opened by showFormatDialog.
				if (savePd.isShowing()) {
					savePd.dismiss();
				}
				// 200 is the success code from setSDFormat; paging restarts at 1 and the old list
				// is dropped before CONNECT_SUCCESS with what 1 re-reads the status and reloads.
				if (msg.what == 200) {//格式化成功
					if (verifyNetworkState()) {
						currentPage = 1;
						mVideoList.clear();
						CameraPlaybackPage.this.handler.sendMessage(CameraPlaybackPage.this.handler.obtainMessage(1,
						        AppEnum.CONNECT_SUCCESS));
						// On tablet the settings panel is closed so the reloaded list is visible
						// again.
						if (DeviceInfo.isTablet(getContext())) {//pad 上隱藏設置並刷新播放紀錄
							mSettingsBtn.setSelected(false);
							mToolbarLayout.setVisibility(View.VISIBLE);
							mSettingsLayout.setVisibility(View.GONE);
						}
					}
				} else {//Fail
					// Any other code only shows a toast; the list and the settings stay as they
					// were.
					String tip = getResources().getString(R.string.camera_playback_settings_format_fail);
					Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
				}
				break;
			case SDREFRESHDATA:
				// Same steps as SDSHOWDATA, but closes refreshPd because the refresh button
				// started this load.
				refreshSDplaybackData();
				refreshPd.dismiss();
				showMoreBtn();
				checkClipsLength();
				break;
			case SDCARDINVALID:
				// Posted after the invalid-status retries run out or for an unknown status; shows
				// the cannot-access message in place of the list.
				connPd.dismiss();
				showAccessSDCardDialog();
				checkClipsLength();
				break;
			case SDCARDFORMATSTATUS:
				// Posted by both the status callback and the full-mode callback; initFormatStatus
				// acts only once both maps are present, so whichever reply comes second enables
				// the format row.
				initFormatStatus();
				break;
			case SDCARDNEED_REINIT:
				// The card needs reinitialising or is formatting: the no-clips text becomes the
				// format prompt instead of a list.
				connPd.dismiss();
				mNoClipsTxt.setVisibility(View.VISIBLE);
				mNoClipsTxt.setText(R.string.format_sdcard_title);
				// mNoVideoLayout exists only in the phone layout, hence the null check.
				if (mNoVideoLayout != null) {
					mNoVideoLayout.setVisibility(View.VISIBLE);
				}
				// Tablet shows its bottom format button, whose click handler is set in
				// initListenersForPad.
				if (DeviceInfo.isTablet(getContext())) {
					//格式化
					mSDCardFormatBottomLayout.setVisibility(View.VISIBLE);
				}
				checkClipsLength();
				break;
			case SDCARD_DELETE:
				// Posted whatever the delete reply contained; the items were already removed from
				// the list locally.
				Toast.makeText(getContext(), getResources().getString(R.string.remove_clips_success), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Retries left when the card reports "invalid". Each retry re-posts CONNECT_SUCCESS with what
	 * 1 after 3 s. Starting from 2, two invalid replies bring retries and the third posts
	 * SDCARDINVALID. A usable status resets the count to 2.
	 */
	private int getsdStatusCount = 2;
	/**
	 * Receives the time list reply for a date chosen in a date picker, always with what 500.
	 */
	public Handler handlerDataInfo = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 500:
				connPd.dismiss();
				// The reply is read only through its string form, so any Map implementation works
				// here.
				Map mSDDate = (Map) msg.obj;
				String dateString = "";
				if (mSDDate == null) {
					dateString = "";
				} else {
					dateString = mSDDate.toString();
				}
				// The time list page opens only when the reply is present, is not empty, and its
				// string form does not contain "num=0"; a reply whose map reads num=0 shows the
				// no-recordings dialog instead.
				if (!TextUtils.isEmpty(dateString) && !dateString.contains("num=0")) {
					// Same bundle keys as a list item click; dataInfo and normalDataInfo were set
					// by the picker just before the request.
					Bundle bundle = new Bundle();
					bundle.putString("param", dataInfo);
					bundle.putString("title", normalDataInfo);
					bundle.putInt("sdUsedProgress", sdUsedProgress);
					bundle.putString("sdUsedString", sdUsedString);
					CameraSettings.Instance().setBundle(bundle);
					if (DeviceInfo.isTablet(getContext())) {
						((MainActivityForPad) CameraPlaybackPage.this.getContext()).setNavigatorBarVisible(false);
					}
					startPage(new CameraPlaybackTimeListPage(context));
				} else {
					// One-button dialog telling the user the chosen date has no recordings; its
					// button only closes it.
					final CustomOneDialog oneDialog = new CustomOneDialog(context);
					oneDialog.setMessage(R.string.playback_date_dialog_title, R.string.playback_date_dialog);
					oneDialog.getmDoneButton().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							oneDialog.dismiss();
						}
					});
					oneDialog.show();
				}
				break;
			default:
				break;
			}
		}
	};

	public CameraPlaybackPage(Context context) {
		// context must be stored before initView, which already uses it for tracking, the adapter
		// and the inflaters.
		super(context);
		this.context = context;
		initView();
	}

	public CameraPlaybackPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public CameraPlaybackPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	/** inflate main layout:spit two layout template for phone and pad */
	private void initView() {
		// Inflated without a parent and then added to this view with MATCH_PARENT in both
		// directions.
		View page = LayoutInflater.from(getContext()).inflate(R.layout.camera_playback, null);
		addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Starts page tracking; onDestroy stops it.
		GATrackerUtil.start(context);
		GATrackerUtil.trackPageView("/playback");
		mPlaybackListView = (ListView) page.findViewById(R.id.camera_playback_list);
		mSettingsLayout = (LinearLayout) page.findViewById(R.id.camera_playback_settings);
		mListViewLayout = (LinearLayout) page.findViewById(R.id.camera_playback_listview_layout);
		mSDCardFullLayout = (LinearLayout) page.findViewById(R.id.camrera_playback_setting_full_sdcard_layout);
		mSDFormatTitle = (TextView) page.findViewById(R.id.camrea_playback_settings_format_txt);
		mSDFormatHint = (TextView) page.findViewById(R.id.camrea_playback_settings_format_hint);
		mSDFullTitle = (TextView) page.findViewById(R.id.camera_playback_settings_full_txt);
		mSDFullTipText = (TextView) page.findViewById(R.id.camera_playback_settings_full_hint);
		mNoClipsTxt = (TextView) page.findViewById(R.id.camera_playback_no_video);
		mSDCardFormatLayout = (LinearLayout) page.findViewById(R.id.camera_playback_setting_format_sdcard_layout);
		mSDCardSizeBar = (ProgressBar) page.findViewById(R.id.camera_playback_progress);
		mSDAvailableTitle = (TextView) page.findViewById(R.id.camera_playback_available_space_title);
		mSDCardFreeSizeText = (TextView) page.findViewById(R.id.camera_playback_available_space_txt);
		mRefreshBtn = (Button) page.findViewById(R.id.camera_playback_refresh_btn);
		// Looked up through this view rather than page; that works only because page was added
		// just above, and the same holds for the phone lookups below.
		mBottomDeleteLayout = (LinearLayout) findViewById(R.id.camera_playback_delete_layout);
		// Only the branch for the current device type binds its views; the other branch's fields
		// stay null, so later code checks isTablet or null before touching them.
		if (DeviceInfo.isTablet(getContext())) {
			mToolbarLayout = (LinearLayout) page.findViewById(R.id.camera_playback_toolbar_layout);
			mDeleteBtn = (Button) page.findViewById(R.id.camera_playback_delete_btn);
			mCalenderBtn = (Button) page.findViewById(R.id.camera_playback_calender_btn);
			mSettingsBtn = (Button) page.findViewById(R.id.camera_playback_settings_btn);
			mSDCardFormatBottomLayout = (LinearLayout) page.findViewById(R.id.camera_playback_bottom_format_layout);
			mFormatBtn = (Button) page.findViewById(R.id.camera_playback_format_btn);
			mDoneDeleteBtn = (Button) page.findViewById(R.id.camera_playback_delete_done);
			mCancelDeleteBtn = (Button) page.findViewById(R.id.camera_playback_delete_cancel);
		} else {
			mPlaybackListLayout = (LinearLayout) findViewById(R.id.camera_playbacklist_layout);
			mPLaybackSettingsLayout = (LinearLayout) findViewById(R.id.camera_playback_settings_layout);
			mNoVideoLayout = (LinearLayout) findViewById(R.id.playback_no_video);
			mDeleteTip = (LinearLayout) findViewById(R.id.playback_delete_tip);
			mCalendarLayout = (LinearLayout) findViewById(R.id.playback_calendar_layout);
			mDeleteLayout = (LinearLayout) findViewById(R.id.camera_playback_delete);
			mBottomSettingLayout = (LinearLayout) findViewById(R.id.camera_playback_bottom_settings);
			mDeleteViewBg = (ImageView) findViewById(R.id.camera_playback_delete_imgview);
			mDoneBtn = (Button) findViewById(R.id.btnOk);
			mCancelBtn = (Button) findViewById(R.id.btnCancel);
			mTitleName = (TextView) findViewById(R.id.camera_top_title);
		}
		// The list given to the adapter; the page fills and clears it, then calls
		// notifyDataSetChanged.
		mVideoList = new ArrayList<PlaybackListItem>();
		mDevice = DeviceProvider.getInstance().getCurrentDevice();
		// The controller is chosen by the current device's MAC, and its SD playback part is
		// initialised here before the connection starts.
		mController = CameraControllerProvider.getInstance().getCameraControllerByMac(mDevice.getMac());
		mController.initSDPlaybackController();
		//adapter
		mPlaybackAdapter = new CameraPlaybackAdapter(context, mVideoList);
		//show select header view
		mHeaderView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		        .inflate(R.layout.playback_header, null, false);
		// The check-all row sits in a list header and stays hidden until delete mode shows it.
		mHeaderViewLayout = (RelativeLayout) mHeaderView.findViewById(R.id.playback_check_all);
		mCheckAllBox = (CheckBox) mHeaderView.findViewById(R.id.playback_all_checkbox);
		mHeaderViewLayout.setVisibility(View.GONE);
		// On older platform versions addHeaderView and addFooterView had to come before
		// setAdapter, which is why both are added first.
		mPlaybackListView.addHeaderView(mHeaderView);
		//add footer view in the end
		mFooterView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
		        R.layout.playback_footerview, null, false);
		// The "more" row lives in the footer and stays hidden until showMoreBtn finds more pages.
		mMoreView = (LinearLayout) mFooterView.findViewById(R.id.playback_footerview_more);
		mMoreView.setVisibility(View.GONE);
		// The footer is added as not selectable, so tapping it does not reach the item click
		// handler; mMoreView has its own listener.
		mPlaybackListView.addFooterView(mFooterView, null, false);
		mPlaybackListView.setAdapter(mPlaybackAdapter);
		// Order matters: both spinners must exist before initConnection, because the handler
		// dismisses connPd when the tunnel result arrives.
		initRefreshingProgressDialog();
		showConnectingProgressDialog();
		initConnection();
	}

	/** lister some view for clicked */
	private void initListener() {
		//---------------------click on listener-----------------------------//
		mRefreshBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// On tablet a refresh first closes the calendar popup if it is open.
				if (DeviceInfo.isTablet(getContext()))
					dismissPopWindow();
				if (verifyNetworkState()) {
					// A refresh starts again from page 1 with an empty list; passing true makes
					// the reply SDREFRESHDATA, which closes refreshPd.
					currentPage = 1;
					if (refreshPd != null && !refreshPd.isShowing()) {
						refreshPd.show();
					}
					mVideoList.clear();
					getSDPlaybackData(true);
				}
			}
		});
		mMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (verifyNetworkState()) {
					connPd.show();
					// An empty list reloads page 1; otherwise the next page is requested. With
					// total_page 3 and page 1 loaded, one click asks for page 2, and its items are
					// appended.
					if (mVideoList != null && mVideoList.size() == 0) {
						currentPage = 1;
					} else {
						currentPage++;
					}
					getSDPlaybackData(false);
				}
			}
		});
		mHeaderViewLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Flips the check-all box, then sets every item's flag to the new state so all
				// rows match it.
				mCheckAllBox.setChecked(!mCheckAllBox.isChecked());
				if (mCheckAllBox.isChecked()) {
					for (int i = 0; i < mVideoList.size(); i++) {
						((PlaybackListItem) mVideoList.get(i)).setmCheckFlag(true);
					}
					mPlaybackAdapter.notifyDataSetChanged();
				} else {
					for (int i = 0; i < mVideoList.size(); i++) {
						((PlaybackListItem) mVideoList.get(i)).setmCheckFlag(false);
					}
					mPlaybackAdapter.notifyDataSetChanged();
				}
			}
		});
		mPlaybackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/** To get the data returned by items inside(將資料傳遞到下一頁)
			 * param:date
			 * title:2014-10-27 
			 */
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismissPopWindow();
				//get list sequence
				int position2 = (int) parent.getAdapter().getItemId(position);
				if (mPlaybackAdapter.getEditMode()) {//delete mode,開啟刪除功能
					// In delete mode a tap toggles the row's checkbox through its ViewHolder tag
					// and copies the new state to the item.
					ViewHolder holder = (ViewHolder) view.getTag();
					holder.itemCheck.toggle();
					mVideoList.get(position2).setmCheckFlag(holder.itemCheck.isChecked());
					// Unchecking any row clears check-all; the count below checks it again once
					// every item is selected.
					if (!holder.itemCheck.isChecked()) {
						mCheckAllBox.setChecked(false);
					}
					int checkSize = 0;
					for (int i = 0; i < mVideoList.size(); i++) {
						if (mVideoList.get(i).getmCheckFlag()) {
							checkSize++;
						}
					}
					// The size guard keeps check-all from being ticked on an empty list.
					if (checkSize == mVideoList.size() && mVideoList.size() > 0) {
						mCheckAllBox.setChecked(true);
					}
					mPlaybackAdapter.notifyDataSetChanged();
				} else {//show time-line
					// In normal mode the day's yyyyMMdd param and display title go to the time
					// list page, along with the SD usage values.
					if (verifyNetworkState()) {
						Bundle bundle = new Bundle();
						bundle.putString("param", mVideoList.get(position2).getmParam());
						bundle.putString("title", mVideoList.get(position2).getmTitle());//shoot day
						bundle.putInt("sdUsedProgress", sdUsedProgress);
						bundle.putString("sdUsedString", sdUsedString);
						CameraSettings.Instance().setBundle(bundle);
						if (DeviceInfo.isTablet(getContext())) {
							((MainActivityForPad) CameraPlaybackPage.this.getContext()).setNavigatorBarVisible(false);
						}
						startPage(new CameraPlaybackTimeListPage(context));//回傳時間列表
					}
				}
			}
		});
		//---------------------click on listener-----------------------------//
		if (DeviceInfo.isTablet(getContext())) {
			initListenersForPad();
		} else {
			initListenersForPhone();
		}
	}

	/**  set buttons' click on listener phone*/
	private void initListenersForPhone() {
		// Phone calendar entry opens the wheel date dialog rather than the tablet popup.
		mCalendarLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showPlaybackDateDialog();
			}
		});
		//delete option
		mDeleteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Enters delete mode on phone: hides paging, calendar, settings and refresh, shows
				// the tip, delete bar and check-all header, and clears every selection.
				mMoreView.setVisibility(View.GONE);
				mCalendarLayout.setVisibility(View.GONE);
				mBottomSettingLayout.setVisibility(View.GONE);
				mRefreshBtn.setVisibility(View.GONE);
				mDeleteTip.setVisibility(View.VISIBLE);
				mBottomDeleteLayout.setVisibility(View.VISIBLE);
				mHeaderViewLayout.setVisibility(View.VISIBLE);
				mCheckAllBox.setChecked(false);
				mPlaybackAdapter.setEditMode(true);
				for (int i = 0; i < mVideoList.size(); i++) {
					((PlaybackListItem) mVideoList.get(i)).setmCheckFlag(false);
				}
				mPlaybackAdapter.notifyDataSetChanged();
			}
		});
		//finish delete option
		mDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Collects the checked items; if any exist, the confirm dialog does the deleting,
				// otherwise the page leaves delete mode at once.
				ArrayList<PlaybackListItem> deleteList = new ArrayList<PlaybackListItem>();
				//listViews check it
				for (int i = 0; i < mVideoList.size(); i++) {
					if (mVideoList.get(i).getmCheckFlag()) {
						deleteList.add(mVideoList.get(i));
					}
				}
				if (deleteList.size() > 0) {
					showDeleteClipsDialog();
				} else {
					resetPlaybackPage();
					mPlaybackAdapter.setEditMode(false);
					mPlaybackAdapter.notifyDataSetChanged();
					mHeaderViewLayout.setVisibility(View.GONE);
					checkClipsLength();
				}
				// Restores the "more" footer from moreBtnEnable; it runs even while the confirm
				// dialog is still open.
				showMoreBtn();
			}
		});
		//cancel delete option
		mCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Cancel leaves delete mode but keeps the items' check flags; entering delete mode
				// clears them again.
				resetPlaybackPage();
				mPlaybackAdapter.setEditMode(false);
				mPlaybackAdapter.notifyDataSetChanged();
				showMoreBtn();
			}
		});
		//check or uncheck all items
		mHeaderViewLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mCheckAllBox.setChecked(!mCheckAllBox.isChecked());
				if (mCheckAllBox.isChecked()) {
					for (int i = 0; i < mVideoList.size(); i++) {
						((PlaybackListItem) mVideoList.get(i)).setmCheckFlag(true);
					}
					mPlaybackAdapter.notifyDataSetChanged();
				} else {
					for (int i = 0; i < mVideoList.size(); i++) {
						((PlaybackListItem) mVideoList.get(i)).setmCheckFlag(false);
					}
					mPlaybackAdapter.notifyDataSetChanged();
				}
			}
		});
		// Settings open only with network. They swap the list layout for the settings layout and
		// change the title; onKeyDown swaps them back.
		mSettingsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (verifyNetworkState()) {
					mTitleName.setText(R.string.camrea_playback_settings);
					mPlaybackListLayout.setVisibility(View.GONE);
					mPLaybackSettingsLayout.setVisibility(View.VISIBLE);
					mRefreshBtn.setVisibility(View.GONE);
				}
			}
		});
	}

	/** set buttons' click on listener pad
	 * bottom delete button, setting, calendar, done button and cancel button
	 * top setting tab clicked->open settings and close on the contrary
	 * */
	private void initListenersForPad() {
		// Tablet Done: deletes through the confirm dialog when something is checked, otherwise
		// closes delete mode and re-enables the toolbar.
		mDoneDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				ArrayList<PlaybackListItem> deleteList = new ArrayList<PlaybackListItem>();
				for (int i = 0; i < mVideoList.size(); i++) {
					if (mVideoList.get(i).getmCheckFlag()) {
						deleteList.add(mVideoList.get(i));
					}
				}
				if (deleteList.size() > 0) {
					showDeleteClipsDialog();
				} else {
					mBottomDeleteLayout.setVisibility(View.GONE);
					mPlaybackAdapter.setEditMode(false);
					mPlaybackAdapter.notifyDataSetChanged();
					mHeaderViewLayout.setVisibility(View.GONE);
					setComponentEnable(true);
					checkClipsLength();
				}
				showMoreBtn();
			}
		});
		mCancelDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Tablet Cancel closes delete mode and re-enables the toolbar without deleting.
				mBottomDeleteLayout.setVisibility(View.GONE);
				mHeaderViewLayout.setVisibility(View.GONE);
				mPlaybackAdapter.setEditMode(false);
				mPlaybackAdapter.notifyDataSetChanged();
				setComponentEnable(true);
				showMoreBtn();
			}
		});
		mDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mMoreView.setVisibility(View.GONE);
				mBottomDeleteLayout.setVisibility(View.VISIBLE);
				mHeaderViewLayout.setVisibility(View.VISIBLE);
				// Delete mode on tablet disables refresh, delete and calendar and hides the
				// settings tab until Done or Cancel.
				setComponentEnable(false);
				mCheckAllBox.setChecked(false);
				mPlaybackAdapter.setEditMode(true);
				for (int i = 0; i < mVideoList.size(); i++) {
					((PlaybackListItem) mVideoList.get(i)).setmCheckFlag(false);
				}
				mPlaybackAdapter.notifyDataSetChanged();
			}
		});
		mSettingsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismissPopWindow();
				// The selected state of the settings tab records whether settings are open;
				// closing them calls checkClipsLength to bring back the list or the empty text.
				if (mSettingsBtn.isSelected()) {//settings shown->close them
					mSettingsBtn.setSelected(false);
					mToolbarLayout.setVisibility(View.VISIBLE);
					mSettingsLayout.setVisibility(View.GONE);
					checkClipsLength();
				} else {
					mSettingsBtn.setSelected(true);
					mSettingsLayout.setVisibility(View.VISIBLE);
					mToolbarLayout.setVisibility(View.GONE);
					// Opening settings hides both the list and the empty text, so only the
					// settings panel shows.
					mListViewLayout.setVisibility(View.GONE);
					mNoClipsTxt.setVisibility(View.GONE);
				}
			}
		});
		mCalenderBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The same button opens the calendar popup and closes it again.
				if (calenderWindow != null && calenderWindow.isShowing()) {
					dismissPopWindow();
				} else {
					showCalenderWindow(v, context);
				}
			}
		});
		mFormatBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The bottom format button formats without a confirm dialog. Result 200 puts back
				// the no-video text and restarts loading through SDCARDOK; any other code keeps
				// the need-reinitialise state.
				SDPlaybackController.getInstance().setSDFormat(new SDPlaybackController.OnSDFormatListener() {
					@Override
					public void onFormat(int errcode) {
						if (errcode == 200) {
							if (mNoClipsTxt != null) {
								mNoClipsTxt.setText(R.string.camera_playback_no_video);
							}
							handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDOK));
						} else {
							handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDNEED_REINIT));
						}
					}
				});
			}
		});
	}

	/** if there is no clips playback in list or not */
	private void checkClipsLength() {
		// A null or empty list shows the empty state and disables delete; otherwise the list is
		// shown and delete enabled. Tablet and phone each use their own views for this.
		if (mVideoList == null || mVideoList.size() == 0) {
			if (DeviceInfo.isTablet(getContext())) {
				mNoClipsTxt.setVisibility(View.VISIBLE);
				mListViewLayout.setVisibility(View.GONE);
				mDeleteBtn.setEnabled(false);
				mDeleteBtn.setBackgroundResource(R.drawable.camera_playback__delete_button_disabled);
			} else {
				mNoVideoLayout.setVisibility(View.VISIBLE);
				mDeleteLayout.setEnabled(false);
				mDeleteLayout.setClickable(false);
				mDeleteViewBg.setImageResource(R.drawable.camera_playback__delete_button_disabled);
			}
		} else {
			if (DeviceInfo.isTablet(getContext())) {
				mNoClipsTxt.setVisibility(View.GONE);
				mListViewLayout.setVisibility(View.VISIBLE);
				mDeleteBtn.setEnabled(true);
				mDeleteBtn.setBackgroundResource(R.drawable.camera_playback__delete_button_normal);
			} else {
				mNoVideoLayout.setVisibility(View.GONE);
				mDeleteLayout.setEnabled(true);
				mDeleteLayout.setClickable(true);
				mDeleteViewBg.setImageResource(R.drawable.camera_playback__delete_button);
			}
		}
	}

	/** show calendar option in pad
	 * @param parent
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	private void showCalenderWindow(final View parent, final Context context) {
		// Builds a date popup anchored to the tablet calendar button; its quick-find button
		// queries the chosen day.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.calender_popwindow, null);
		// The popup is created once with sizes from dimension resources and reused on later calls;
		// true makes it focusable.
		if (calenderWindow == null) {
			int x = (int) context.getResources().getDimension(R.dimen.pop_calender_x);
			int y = (int) context.getResources().getDimension(R.dimen.pop_calender_y);
			calenderWindow = new PopupWindow(v, x, y, true);
		}
		// On older platform versions a PopupWindow closes on outside touches only when it has a
		// background, hence the empty BitmapDrawable.
		calenderWindow.setBackgroundDrawable(new BitmapDrawable());
		calenderWindow.setOutsideTouchable(true);
		fixPopupWindowBug(calenderWindow);
		//目前時間，預設為 xxxx/xx/xx
		final DatePicker datePicker = (DatePicker) v.findViewById(R.id.camera_playback_datepicker);
		// Blocks focus inside the DatePicker so its fields do not open the soft keyboard.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Button quickFindBtn = (Button) v.findViewById(R.id.camera_playback_quickfind);
		quickFindBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismissPopWindow();
				connPd.show();

				// 拼出 yyyyMMdd
				int year = datePicker.getYear();
				// DatePicker months start at 0, so 1 is added. Month index 2 and day 7 become "03"
				// and "07", which gives a dataInfo ending in "0307".
				String month = String.format("%02d", datePicker.getMonth() + 1);
				String day = String.format("%02d", datePicker.getDayOfMonth());

				// 將日期字串存起來
				dataInfo = year + month + day;
				normalDataInfo = year + "--" + month + "-" + day;
				// Requests page 1 of that day's time list; the reply goes to handlerDataInfo with
				// what 500.
				SDPlaybackController.getInstance().getSDPlaybackTimeList(dataInfo, 1, new SDPlaybackController.OnSDPlaybackList() {
					@Override
					public void onSDPlaybackList(Map<String, String> mSDDate) {
						handlerDataInfo.sendMessage(handlerDataInfo
								.obtainMessage(500, mSDDate));
					}
				});
			}
		});
		// Places the popup to the right of the anchor (x offset is the anchor's width) and lifts
		// it by a third of its height.
		int xoff = parent.getWidth();
		int yoff = calenderWindow.getHeight() / 3;
		calenderWindow.update();
		calenderWindow.showAsDropDown(parent, xoff, -yoff);
	}

	/** fix calendar OnScrollChangedListener */
	private void fixPopupWindowBug(final PopupWindow window) {
		// Acts only below API level 14. Through reflection it replaces PopupWindow's private
		// scroll listener with one that forwards calls only while the weak anchor reference still
		// holds a view. Any reflection failure is printed and the popup is left unchanged.
		if (Build.VERSION.SDK_INT < 14) {
			try {
				final Field fAnchor = PopupWindow.class.getDeclaredField("mAnchor");
				fAnchor.setAccessible(true);
				Field listener = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
				listener.setAccessible(true);
				final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) listener
						.get(window);
				ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						try {
							WeakReference<View> mAnchor = (WeakReference<View>) fAnchor.get(window);
							if (mAnchor != null && mAnchor.get() != null) {
								originalListener.onScrollChanged();
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				};
				listener.set(window, newListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** close calendar popWindow */
	private void dismissPopWindow() {
		// Safe to call before the popup exists; the many callers use it to close the popup
		// whenever another action starts.
		if (calenderWindow != null) {
			calenderWindow.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// Stops tracking, closes the popup and the refresh spinner, and on tablet also ends the
		// stream.
		super.onDestroy();
		GATrackerUtil.stop();
		dismissPopWindow();
		if (refreshPd != null) {
			refreshPd.dismiss();
		}
		if (DeviceInfo.isTablet(getContext())) {
			boolean stopTunnel = true;
			// With no bundle the tunnel is stopped. If a bundle exists without "stopTunnel",
			// Bundle.getBoolean returns false and the tunnel is kept.
			if (mBundle != null) {
				stopTunnel = mBundle.getBoolean("stopTunnel");
			}
			if (mController != null) {
				mController.stopStream(stopTunnel);
			}
			if (stopTunnel) {
				// Capability status is cleared only when the tunnel is stopped; the phone path
				// leaves stream and device alone.
				mDevice.clearCapStatus();
			}
		}
	}

	/**
	 * Row views held by the adapter's item views; the item click reads itemCheck from it in delete
	 * mode.
	 */
	public static class ViewHolder {
		public CheckBox itemCheck;
		public ImageView itemThumbnail;
		public TextView itemTitle;
		public TextView itemFormat;
		public ProgressBar itemProgressBar;
	}

	/** back button: pad returns to the default page, phone closes the settings or the page */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. Tablet asks the responder for the default page. Phone closes
		// settings if the list is hidden and otherwise stops the page. Other keys go to the
		// superclass.
		boolean isConsumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (DeviceInfo.isTablet(getContext())) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("defaultPage", true);
				notifyResponder(bundle);
			} else {
				if (mPlaybackListLayout.getVisibility() == View.GONE) {
					mPlaybackListLayout.setVisibility(View.VISIBLE);
					mPLaybackSettingsLayout.setVisibility(View.GONE);
					mRefreshBtn.setVisibility(View.VISIBLE);
					mTitleName.setText(R.string.camera_playback_txt);
				} else {
					stopPage();
				}
			}
			break;
		default:
			isConsumed = super.onKeyDown(keyCode, event);
			break;
		}
		return isConsumed;
	}

	//get play-back date
	private void getSDPlaybackData(final boolean mRefresh) {//refresh : true if started by the refresh button
		// Requests date page currentPage and appends its days to mVideoList. A null reply adds
		// nothing and keeps moreBtnEnable, but a message is still posted, so the spinners close
		// either way.
		SDPlaybackController.getInstance().getSDPlaybackDateList(currentPage, new SDPlaybackController.OnSDPlaybackList() {
			public void onSDPlaybackList(Map<String, String> playbackList) {
				if (playbackList != null) {
					totalNum = Integer.valueOf((String) playbackList.get("total_page"));
					if (totalNum != 0) {
						String listValue = (String) playbackList.get("items");
						// "items" holds groups joined by ":", and each group has fields joined by
						// "|". For example "A|x:B|y" yields two days from A and B, and a single
						// group without ":" yields one.
						if (listValue.contains(":")) {
							String[] listGroup = listValue.split(":");
							for (String list : listGroup) {
								String[] listValues = list.split("\\|");
								setListItem(listValues);
							}
						} else {
							String[] listValues = listValue.split("\\|");
							setListItem(listValues);
						}
					}// Check if more pages are left
					// More pages exist while total_page is above the page just loaded: total 3 on
					// page 1 shows "more", on page 3 hides it.
					if (totalNum > currentPage) {
						moreBtnEnable = true;
					} else {
						moreBtnEnable = false;
					}
				}
				if (mRefresh) {
					handler.sendMessage(handler.obtainMessage(0, AppEnum.SDREFRESHDATA));
				} else {
					handler.sendMessage(handler.obtainMessage(0, AppEnum.SDSHOWDATA));
				}
			}

			/** put string values to parse */
			private void setListItem(String[] listValues) {
				// The first field is yyyyMMdd. Characters 0–4, 4–6 and 6–8 give year, month and
				// day for the "yyyy-MM-dd" title, and the whole field is kept as the param sent to
				// later requests.
				String year = listValues[0].substring(0, 4);
				String month = listValues[0].substring(4, 6);
				String day = listValues[0].substring(6, 8);
				PlaybackListItem mItem = new PlaybackListItem();
				mItem.setmParam(listValues[0]);
				mItem.setmTitle(year + "-" + month + "-" + day);
				mItem.setmCheckFlag(false);
				mVideoList.add(mItem);
			}
		});
	}

	@SuppressWarnings("unused")
	private String formatHour(int hour) {
		String formatString = null;
		int hourNumber = hour % 24;
		if (hourNumber >= 12 && hourNumber < 24) {
			if (hourNumber == 12) {
				formatString = String.format("%02d", hourNumber) + ":00 PM";
			} else {
				formatString = String.format("%02d", (hourNumber - 12)) + ":00 PM";
			}
		} else if (hourNumber >= 0 && hourNumber < 12) {
			formatString = String.format("%02d", hourNumber) + ":00 AM";
		}
		return formatString;
	}

	/** Setting buttons available or not by current page clicked<br>
	 * In delete mode, refresh, delete and calendar are disabled and settings are hidden<br>
	 * */
	private void setComponentEnable(boolean enableFlag) {
		mRefreshBtn.setEnabled(enableFlag);
		mDeleteBtn.setEnabled(enableFlag);
		mCalenderBtn.setEnabled(enableFlag);
		// The disabled state is also shown by swapping each button's background drawable, so
		// enable and image must change together.
		if (enableFlag) {
			mSettingsBtn.setVisibility(View.VISIBLE);
			mRefreshBtn.setBackgroundResource(R.drawable.camera_playback__refresh_button_normal);
			mDeleteBtn.setBackgroundResource(R.drawable.camera_playback__delete_button_normal);
			mCalenderBtn.setBackgroundResource(R.drawable.camera_playback__calender_button_normal);
		} else {
			mSettingsBtn.setVisibility(View.GONE);
			mRefreshBtn.setBackgroundResource(R.drawable.camera_playback__refresh_button_disabled);
			mDeleteBtn.setBackgroundResource(R.drawable.camera_playback__delete_button_disabled);
			mCalenderBtn.setBackgroundResource(R.drawable.camera_playback__calender_button_disabled);
		}
	}

	private void getSDCardStatus() {
		// Sorts the card's "status" into events. "invalid" retries while getsdStatusCount lasts.
		// "need_reinitialize" and "formatting" post SDCARDNEED_REINIT. "ready", "recording" and
		// "full" reset the retry count and post SDCARDOK. Any other value posts SDCARDINVALID.
		SDPlaybackController.getInstance().getSDCardStatus(new SDPlaybackController.OnSDStatusListener() {
			@Override
			public void onSDUsed(int used) {	
			}

			@Override
			public void onSDStatus(Map<String, String> sdStatus) {
				if (sdStatus != null && sdStatus.size() > 0) {
					String status = sdStatus.get("status");

					if (status.equals("invalid")) {
						if (getsdStatusCount > 0) {
							Loger.d(TAG, "----------验证3次 getsdStatusCount = " + getsdStatusCount);
							getsdStatusCount--;
							handler.sendMessageDelayed(handler.obtainMessage(1, AppEnum.CONNECT_SUCCESS), 3 * 1000);
						} else {
							handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDINVALID));
						}
					} else if (status.equals("need_reinitialize") || status.equals("formatting")) {
						handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDNEED_REINIT));
					} else if (status.equals("ready") || status.equals("recording") || status.equals("full")) {
						getsdStatusCount = 2;
						handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDOK));
					} else {
						handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDINVALID));
					}
				} else {
					Loger.d("get null data and stopPage");
					// An empty or missing status reply counts as a connection failure with what 1,
					// so the reconnect dialog's Yes only retries this status call.
					handler.sendMessage(handler.obtainMessage(1, AppEnum.CONNECT_FAIL));
				}
			}
		});

	}

	@Override
	public void onResume() {
		// Shows the navigator bar again after the time list page hid it.
		if (DeviceInfo.isTablet(getContext())) {
			if (DeviceInfo.isTablet(getContext()))
				((MainActivityForPad) getContext()).setNavigatorBarVisible(true);
		}
		//reset the play back scroll
		mPlaybackListView.setAdapter(mPlaybackAdapter);
	};

	/** Access SD Card is invalid */
	private void showAccessSDCardDialog() {
		// Only sets the no-clips text to the cannot-access message; no dialog is opened.
		mNoClipsTxt.setVisibility(View.VISIBLE);
		mNoClipsTxt.setText(R.string.unable_access_sdcard_message);
	}

	private void refreshSDplaybackData() {
		// Notifies the adapter only when items exist; the empty state is handled by
		// checkClipsLength.
		if (mVideoList != null) {
			if (DeviceInfo.isTablet(getContext())) {
				if (mVideoList.size() > 0) {
					mPlaybackAdapter.notifyDataSetChanged();
				}
			} else {
				if (mVideoList.size() > 0) {
					mPlaybackAdapter.notifyDataSetChanged();
				}
			}
		}//end refresh
	}

	/** On/Off more btn according to data length */
	private void showMoreBtn() {
		if (moreBtnEnable) {
			mMoreView.setVisibility(View.VISIBLE);
		} else {
			mMoreView.setVisibility(View.GONE);
		}
	}

	/**
	 * Offers a retry after a connection failure. errcode 1 re-reads the card status; errcode 0
	 * rebuilds the tunnel if the network is up; other codes just close. Cancel or back closes it,
	 * and on phone also stops the page.
	 */
	public void showReconnectDialog(final int errcode) {
		final Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		dialog.setCanceledOnTouchOutside(false);
		((TextView) dialog.getWindow().findViewById(R.id.txtTitle)).setText(R.string.connection_failed_title);
		((TextView) dialog.getWindow().findViewById(R.id.txtMessage)).setText(R.string.connection_setting_failed);
		Button btnYes = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnYes.setText(R.string.Yes);
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (errcode == 1) {
					connPd.show();
					getSDCardStatus();
				} else if (errcode == 0) {
					TunnelWorker tunnel = mController.getTunnelWorker();
					if (verifyNetworkState()) {
						connPd.show();
						tunnel.setDevice(mDevice);
						tunnel.createTunnel();
					}
				}
			}
		});
		Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!DeviceInfo.isTablet(getContext())) {
					stopPage();
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (!DeviceInfo.isTablet(getContext())) {
					stopPage();
				}
			}
		});
		// Dialogs are shown only while the page and its activity are alive, because showing one
		// for a finishing activity fails with a bad window token.
		if(isPageViewShow()){
		dialog.show();
		}
	}

	/**
	 * Returns true only when the phone has internet; otherwise shows the airplane-mode or the
	 * no-internet dialog and returns false, so the caller skips its request.
	 */
	private boolean verifyNetworkState() {
		boolean flag = false;
		if (!PhoneStateUtil.hasInternet(context)) {
			if (PhoneStateUtil.isAirplaneModeOn(context)) {
				DialogUtil.getInstance().showAirModeDialog(context);
			} else {
				DialogUtil.getInstance().showNoInternetDialog(context);
			}
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	private void showConnectingProgressDialog() {
		// Created anew and shown at once during construction. Cancelling it stops the page, the
		// search key is swallowed, and back dismisses it and on tablet asks for the default page.
		connPd = new CustomProgressDialog(context);
		connPd.setMessage(context.getString(R.string.progressLoadSettings));
		connPd.setCanceledOnTouchOutside(false);
		connPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stopPage();
			}
		});
		connPd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode) {
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					connPd.dismiss();
					if (DeviceInfo.isTablet(getContext())) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("defaultPage", true);
						notifyResponder(bundle);
					}
					//when pad back should call the response of home page
					return false;
				}
				return false;
			}
		});
		connPd.show();
	}

	private void initRefreshingProgressDialog() {
		// Not cancellable by touch or back; only SDREFRESHDATA and onDestroy close it.
		refreshPd = new CustomProgressDialog(getContext());
		refreshPd.setCanceledOnTouchOutside(false);
		refreshPd.setCancelable(false);
		refreshPd.setMessage(getResources().getString(R.string.refreshing));
	}

	protected void changeSDCardAvailableSize() {
		String availableSpaceTxt = getResources().getString(R.string.camera_playback_settings_available_size);//可用空間
		String totalSpaceTxt = getResources().getString(R.string.camera_playback_settings_total_size);//總空間
		String progressShow;
		// "free" is divided by 1024 and "total" by 1048576, each rounded half-up to 2 decimals.
		// For example free "2048" gives 2.0 and total "3145728" gives 3.0. The text reads free,
		// available label, total, total label.
		if (mSDCardStatus != null && mSDCardStatus.size() > 0) {
			float mTotal = Float.parseFloat(mSDCardStatus.get("total"));
			float mFree = Float.parseFloat(mSDCardStatus.get("free")) / 1024;
			BigDecimal bigFree = new BigDecimal(mFree);//可用空間
			mFree = bigFree.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
			mTotal = mTotal / 1048576;
			BigDecimal bigTotal = new BigDecimal(mTotal);//總空間
			mTotal = bigTotal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
			progressShow = mFree + " " + availableSpaceTxt + " " + mTotal + " " + totalSpaceTxt;
		} else {
			// Without status data the text falls back to zeros, with no spaces around the labels.
			progressShow = "0" + availableSpaceTxt + "0" + totalSpaceTxt;
		}
		sdUsedString = progressShow;
		mSDAvailableTitle.setTextColor(Color.BLACK);
		mSDCardFreeSizeText.setVisibility(View.VISIBLE);
		mSDCardFreeSizeText.setText(progressShow);
	}

	//moves the progress bar one step toward the given value per message
	protected void changeSDCardSizeBar(int num) {
		int progress = mSDCardSizeBar.getProgress();
		if (progress < num && num != 0) {
			progress++;
			mSDCardSizeBar.setProgress(progress);
			handler.sendMessage(handler.obtainMessage(num, AppEnum.SDCARDFREESIZE));
		}
		if (num == 0 && progress > 0) {
			progress--;
			mSDCardSizeBar.setProgress(progress);
			handler.sendMessage(handler.obtainMessage(num, AppEnum.SDCARDFREESIZE));
		}
	}

	//Check the available features
	private void checkComponent() {
		// Runs only when both feature sets support SD playback. It starts two independent queries
		// whose replies arrive separately through the handler.
		if (mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback) {
			SDPlaybackController.getInstance().getSDCardStatus(new SDPlaybackController.OnSDStatusListener() {	
				public void onSDUsed(int used) {
					// The used value both feeds the bar animation as its target and is kept for
					// the time list page.
					sdUsedProgress = used;
					handler.sendMessage(handler.obtainMessage(used, AppEnum.SDCARDFREESIZE));
				}

				public void onSDStatus(Map<String, String> sdStatus) {
					if (sdStatus != null && sdStatus.size() > 0) {
						Loger.d(TAG, "----------onSDStatus = " + sdStatus.toString());
						// The status map is kept for changeSDCardAvailableSize and
						// initFormatStatus before the two events that read it are posted.
						mSDCardStatus = (HashMap<String, String>) sdStatus;
						handler.sendMessage(handler.obtainMessage(1, AppEnum.SDCARDISRECORDING));
						handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDFORMATSTATUS));
					} else {
						// An empty status reply while the connecting spinner is up sends the page
						// back to the default page.
						if (connPd != null && connPd.isShowing()) {
							connPd.dismiss();
							Bundle bundle = new Bundle();
							bundle.putBoolean("defaultPage", true);
							notifyResponder(bundle);
						}
					}
				}
			});

			SDPlaybackController.getInstance().getSDFullAction(new SDPlaybackController.OnSDFullListener() {
				public void onSDFull(Map<String, String> itemValue) {
					if (itemValue != null) {
						Loger.d(TAG, "----------onSDFull = " + itemValue.toString());
						mSDFormatStatus = (HashMap<String, String>) itemValue;
						// "recycle" becomes msg.what of SDCARDFULLSTATUS, and the format-status
						// check is posted again now that the second map is present.
						handler.sendMessage(handler.obtainMessage(Integer.parseInt(itemValue.get("recycle")), AppEnum.SDCARDFULLSTATUS));
						handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDFORMATSTATUS));
					}
				}
			});
		}
	}

	protected void initFormatStatus() {
		// Needs both the status map and the full-action map. Formatting is offered only for ready,
		// full, over_capacity or need_reinitialize, and then only when "enable" is "0" or the card
		// needs reinitialising. Other statuses disable the row and show the hint. An allowed
		// status with another "enable" value leaves the row as it was.
		if (mSDCardStatus != null && mSDCardStatus.size() > 0 && mSDFormatStatus != null && mSDFormatStatus.size() > 0) {
			String status = mSDCardStatus.get("status");
			String enableFlag = mSDFormatStatus.get("enable");
			if ("ready".equals(status) || "full".equals(status) || "over_capacity".equals(status) || "need_reinitialize".equals(status)) {
				if ("0".equals(enableFlag) || "need_reinitialize".equals(status)) {
					mSDCardFormatLayout.setClickable(true);
					mSDCardFormatLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							showFormatDialog();
						}
					});
					mSDFormatTitle.setTextColor(Color.BLACK);
					mSDFormatHint.setVisibility(View.GONE);
				}
			} else {//除了上述狀態以外，皆不允許格式化SD卡
				mSDCardFormatLayout.setClickable(false);
				mSDFormatHint.setVisibility(View.VISIBLE);
			}
		}
	}

	private void deleteItemsFromPlaybackList(String sdcardCap, String str) {
		// str is the ":"-joined params of the chosen days and sdcardCap is passed through as
		// given. The reply's content is not read; a success toast is posted for any reply.
		SDPlaybackController.getInstance().deleteFilesFromSDPlaybackList(sdcardCap, str, new SDPlaybackController.OnSDDeleteListener() {
			@Override
			public void onDeleteFiles(Map<String, String> bls) {
				handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARD_DELETE));
			}
		});
	}

	/**
	 * Lets the user choose between continuing and stopping recording when the card is full,
	 * preselected from mFullStatus. Picking the current option only closes the dialog. Picking the
	 * other sends "1" or "0" with setSDFullAction behind a saving spinner, and the reply's recycle
	 * value is posted back (-1 when empty).
	 */
	private void showSDFullMode() {
		final Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.playback_format_mode);
		Button buttonDone = (Button) dialog.getWindow().findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final CheckBox continueCheck = (CheckBox) dialog.getWindow().findViewById(R.id.playback_continue_check);
		final CheckBox stopCheck = (CheckBox) dialog.getWindow().findViewById(R.id.playback_stop_recording_check);
		switch (mFullStatus) {
		case 0:
			continueCheck.setChecked(false);
			stopCheck.setChecked(true);
			break;
		case 1:
			continueCheck.setChecked(true);
			stopCheck.setChecked(false);
			break;
		}
		continueCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checkbox path: mFullStatus is updated at once, before the request is sent.
				if (mFullStatus == 1) {
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();
				} else {
					mFullStatus = 1;
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();
					if (verifyNetworkState()) {
						showSavingProgressDialog();
						SDPlaybackController.getInstance().setSDFullAction("1", new SDPlaybackController.OnSDFullListener() {
							public void onSDFull(Map<String, String> itemValue) {
								if (itemValue != null) {
									handler.sendMessage(handler.obtainMessage(Integer.parseInt(itemValue.get("recycle")),
									        AppEnum.SDCARDFULLSTATUS));
								} else {
									handler.sendMessage(handler.obtainMessage(-1, AppEnum.SDCARDFULLSTATUS));
								}
								savePd.dismiss();
							}
						});
					}
				}
			}
		});
		stopCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFullStatus == 0) {
					continueCheck.setChecked(false);
					stopCheck.setChecked(true);
					dialog.dismiss();
				} else {
					mFullStatus = 0;
					continueCheck.setChecked(false);
					stopCheck.setChecked(true);
					dialog.dismiss();
					if (verifyNetworkState()) {
						showSavingProgressDialog();
						SDPlaybackController.getInstance().setSDFullAction("0", new SDPlaybackController.OnSDFullListener() {
							public void onSDFull(Map<String, String> itemValue) {
								if (itemValue != null) {
									handler.sendMessage(handler.obtainMessage(Integer.parseInt(itemValue.get("recycle")),
									        AppEnum.SDCARDFULLSTATUS));
								} else {
									handler.sendMessage(handler.obtainMessage(-1, AppEnum.SDCARDFULLSTATUS));
								}
								savePd.dismiss();
							}
						});
					}
				}
			}
		});
		RelativeLayout continueLayout = (RelativeLayout) dialog.getWindow().findViewById(R.id.playback_continue_layout);
		RelativeLayout stopLayout = (RelativeLayout) dialog.getWindow().findViewById(R.id.playback_stop_layout);
		continueLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Row path: it tests the checkbox state instead and leaves mFullStatus to be set
				// when the SDCARDFULLSTATUS reply arrives, so an empty reply keeps the old value.
				if (continueCheck.isChecked()) {
					dialog.dismiss();
				} else {
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();
					if (verifyNetworkState()) {
						showSavingProgressDialog();
						SDPlaybackController.getInstance().setSDFullAction("1", new SDPlaybackController.OnSDFullListener() {
							public void onSDFull(Map<String, String> itemValue) {
								if (itemValue != null) {
									handler.sendMessage(handler.obtainMessage(Integer.parseInt(itemValue.get("recycle")),
									        AppEnum.SDCARDFULLSTATUS));
								} else {
									handler.sendMessage(handler.obtainMessage(-1, AppEnum.SDCARDFULLSTATUS));
								}
								savePd.dismiss();
							}
						});
					}
				}
			}
		});
		stopLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stopCheck.isChecked()) {
					dialog.dismiss();
				} else {
					continueCheck.setChecked(false);
					stopCheck.setChecked(true);
					dialog.dismiss();
					if (verifyNetworkState()) {
						showSavingProgressDialog();
						SDPlaybackController.getInstance().setSDFullAction("0", new SDPlaybackController.OnSDFullListener() {
							public void onSDFull(Map<String, String> itemValue) {
								if (itemValue != null) {
									handler.sendMessage(handler.obtainMessage(Integer.parseInt(itemValue.get("recycle")),
									        AppEnum.SDCARDFULLSTATUS));
								} else {
									handler.sendMessage(handler.obtainMessage(-1, AppEnum.SDCARDFULLSTATUS));
								}
								savePd.dismiss();
							}
						});
					}
				}
			}
		});
		if(isPageViewShow()){
		dialog.show();
		}
	}

	/** rename progress bar */
	private void showSavingProgressDialog() {
		// savePd is shared with the formatting spinner; an existing instance only gets a new
		// message and is shown again.
		if (savePd != null) {
			savePd.setMessage(context.getString(R.string.rename_saving));
			savePd.show();
		} else {
			savePd = new ProgressDialog(context);
			savePd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			savePd.setMessage(context.getString(R.string.rename_saving));
			savePd.setCanceledOnTouchOutside(false);
			savePd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			// Search and back are swallowed, so the user cannot close the spinner; the save or
			// format reply dismisses it.
			savePd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_SEARCH == keyCode) {
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			if(isPageViewShow()){
			savePd.show();
			}
		}
	}
	
	private void showFormatingProgressDialog() {
		// Same shared dialog as the saving spinner, shown with the formatting message.
		if (savePd != null) {
			savePd.setMessage(context.getString(R.string.camera_playback_settings_formating));
			savePd.show();
		} else {
			savePd = new ProgressDialog(context);
			savePd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			savePd.setMessage(context.getString(R.string.camera_playback_settings_formating));
			savePd.setCanceledOnTouchOutside(false);
			savePd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			savePd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_SEARCH == keyCode) {
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			if(isPageViewShow()){
			savePd.show();
			}
		}
	}
	

	/** method to show calendar Dialog */
	private void showPlaybackDateDialog() {
		// Any earlier date dialog is closed first, so only one exists at a time.
		if (mDateDialog != null) {
			mDateDialog.dismiss();
		}
		mDateDialog = null;
		mDateDialog = new Dialog(getContext(), R.style.popupDialog);
		mDateDialog.setContentView(R.layout.playback_date_check);
		mDateDialog.setCanceledOnTouchOutside(false);
		Button searchOkBtn = (Button) mDateDialog.getWindow().findViewById(R.id.btnOk);
		Button searchCancelBtn = (Button) mDateDialog.getWindow().findViewById(R.id.btnCancel);
		final TextView title = (TextView) mDateDialog.getWindow().findViewById(R.id.txtTitle);
		Calendar c = Calendar.getInstance();
		// 目前日期
		int curYear = c.get(Calendar.YEAR);// 得到今年
		int curMonth = c.get(Calendar.MONTH);// 得到月份，月份是從0開始的，0到11
		int curDay = c.get(Calendar.DAY_OF_MONTH);// 得到哪一日
		// 取得年月日輪子
		final WheelView year = (WheelView) mDateDialog.findViewById(R.id.playback_year);
		// Item index i on the year wheel stands for year 2011 + i, within 2011–2020; month index
		// 0–11 is month 1–12; day index d is day d + 1.
		year.setAdapter(new NumericWheelAdapter(2011, 2020, "%4d"));
		year.setCyclic(true);
		final WheelView month = (WheelView) mDateDialog.findViewById(R.id.playback_month);
		month.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		month.setCyclic(true);
		final WheelView day = (WheelView) mDateDialog.findViewById(R.id.playback_day);
		final int daysNumber = 31;
		day.setAdapter(new NumericWheelAdapter(1, daysNumber, "%02d"));
		day.setCyclic(true);
		//set date-dialog to current date
		year.setCurrentItem(curYear - 2011);
		month.setCurrentItem(curMonth);
		day.setCurrentItem(curDay - 1);
		// Title shows year-month-day without zero padding and is updated after each scroll.
		title.setText(year.getCurrentItem() + 2011 + "-" + (month.getCurrentItem() + 1) + "-" + (day.getCurrentItem() + 1));
		// 設定選擇時間局為監聽器
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!timeScrolled) {
					timeChanged = true;
					timeChanged = false;
				}
			}
		};
		addChangingListener(year, "");
		addChangingListener(month, "");
		addChangingListener(day, "");
		//adding listeners
		year.addChangingListener(wheelListener);
		month.addChangingListener(wheelListener);
		day.addChangingListener(wheelListener);
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}
			@Override
			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				timeChanged = true;
				// After any wheel stops, the day wheel is rebuilt with that month's length, using
				// the month item + 1 and the year item + 2011.
				int days = getDaysByMonth(month.getCurrentItem() + 1, year.getCurrentItem() + 2011);
				day.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
				// 每月是否為29、30、31天
				switch (month.getCurrentItem() + 1) {
				case 4:
				case 6:
				case 9:
				case 11:
					if (day.getCurrentItem() + 1 > 30) {
						day.setCurrentItem(29);
					}
					break;
				case 2:
					if (checkLeapYear(year.getCurrentItem() + 2011)) {
						if (day.getCurrentItem() + 1 > 29) {
							day.setCurrentItem(28);
						}
					} else {
						if (day.getCurrentItem() + 1 > 28) {
							day.setCurrentItem(27);
						}
					}
					break;
				}
				title.setText(year.getCurrentItem() + 2011 + "-" + (month.getCurrentItem() + 1) + "-" + (day.getCurrentItem() + 1));
				timeChanged = false;
			}
		};
		//對年月日輪子增加監聽器
		year.addScrollingListener(scrollListener);
		month.addScrollingListener(scrollListener);
		day.addScrollingListener(scrollListener);
		searchOkBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mDateDialog.dismiss();
				if (verifyNetworkState()) {
					connPd.show();
					// The years on the wheel all have four digits, so only month and day need
					// padding to make yyyyMMdd.
					String yearValue = (year.getCurrentItem() + 2011) + "";
					String monthValue = String.format("%02d", month.getCurrentItem() + 1);
					String dayValue = String.format("%02d", day.getCurrentItem() + 1);

					dataInfo = yearValue + monthValue + dayValue;
					normalDataInfo = yearValue + "--" + monthValue + "-" + dayValue;
					// Requests page 1 of that day's time list; handlerDataInfo decides whether to
					// open the time list page or show the no-recordings dialog.
					SDPlaybackController.getInstance().getSDPlaybackTimeList(yearValue + monthValue + dayValue, 1, new SDPlaybackController.OnSDPlaybackList() {
						@Override
						public void onSDPlaybackList(Map<String, String> mSDDate) {
							handlerDataInfo.sendMessage(handlerDataInfo
									.obtainMessage(500, mSDDate));
						}
					});
				}
			}
		});
		searchCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mDateDialog.dismiss();
			}
		});
		if(isPageViewShow()){
		mDateDialog.show();
		}
	}

	private void addChangingListener(final WheelView wheel, final String label) {
		// Adds a change listener with an empty body to the wheel.
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
	}

	/** 檢查是否為閏年
	 * @param year
	 * @return
	 */
	private boolean checkLeapYear(int year) {
		// Gregorian rule: 2000 and 2012 are leap years, 1900 is not.
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/** 這個月是有幾天
	 * @param month
	 * @param year
	 * @return
	 */
	private int getDaysByMonth(int month, int year) {
		int days = 0;
		// Months outside 1–12 match no case and return 0.
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			days = 30;
			break;
		case 2:
			if (checkLeapYear(year)) {
				days = 29;
			} else {
				days = 28;
			}
			break;
		}
		return days;
	}
	
	private void showFormatDialog() {
		// The context must be an Activity for this cast. Confirming starts setSDFormat and then
		// the formatting spinner; the reply code comes back as msg.what of SDCARDFORMAT, where 200
		// means success.
		final CustomTwoDialog dialog = new CustomTwoDialog((Activity) getContext());
		dialog.setMessage(R.string.warning, R.string.camera_playback_settings_format_msg);
		dialog.setButtonText(R.string.cancel, R.string.doneSet);
		dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SDPlaybackController.getInstance().setSDFormat(new SDPlaybackController.OnSDFormatListener() {
					@Override
					public void onFormat(int code) {
						Loger.d(TAG, "----------onFormat code = " + code);
						handler.sendMessage(handler.obtainMessage(code, AppEnum.SDCARDFORMAT));
					}
				});
				// 顯示 Dialog
				showFormatingProgressDialog();
			}
		});
		if(isPageViewShow()){
		dialog.show();
		}
	}
	
	private void showDeleteClipsDialog() {
		// Cancel only closes the confirm dialog and stays in delete mode.
		final CustomTwoDialog dialog = new CustomTwoDialog((Activity) getContext());
		dialog.setMessage(R.string.warning, R.string.remove_clips_message);
		dialog.setButtonText(R.string.cancel, R.string.doneSet);
		dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Without network nothing is sent and the list keeps every item, but the page
				// still leaves delete mode below.
				if (verifyNetworkState()) {
					ArrayList<PlaybackListItem> deleteList = new ArrayList<PlaybackListItem>();
					StringBuilder mCurrrentSelectedNames = new StringBuilder();
					for (int i = 0; i < mVideoList.size(); i++) {
						if (mVideoList.get(i).getmCheckFlag()) {
							deleteList.add(mVideoList.get(i));
							mCurrrentSelectedNames.append(mVideoList.get(i).getmParam()).append(":");
						}
					}
					if (deleteList.size() > 0) {
						// Removes the trailing ":"; the size check guarantees at least one name,
						// so "A:B:" becomes "A:B".
						String selectedNames = mCurrrentSelectedNames.toString().substring(0,
						        mCurrrentSelectedNames.length() - 1);
						deleteItemsFromPlaybackList("", selectedNames);
						// Items are removed locally right after the request is sent, without
						// waiting for its reply.
						mVideoList.removeAll(deleteList);
					}
					deleteList.clear();
				}
				dialog.dismiss();
				resetPlaybackPage();
				if (DeviceInfo.isTablet(getContext())) {
					setComponentEnable(true);
				}
				mPlaybackAdapter.setEditMode(false);
				mPlaybackAdapter.notifyDataSetChanged();
			}
		});
		if(isPageViewShow()){
		dialog.show();
		}
	}

	private void resetPlaybackPage() {
		// Phone-only views are null-checked, so tablet can share this reset.
		if (mBottomSettingLayout != null) {
			mBottomSettingLayout.setVisibility(View.VISIBLE);
		}
		mRefreshBtn.setVisibility(View.VISIBLE);
		if (mDeleteTip != null) {
			mDeleteTip.setVisibility(View.GONE);
		}
		mBottomDeleteLayout.setVisibility(View.GONE);
		mHeaderViewLayout.setVisibility(View.GONE);
	}
  /**
   * Returns false when the activity is finishing and otherwise the page's own isAlive(); the
   * context must be an Activity.
   */
  private boolean isPageViewShow() {
    boolean isAlive = true;
    if(((Activity)this.getContext()).isFinishing()){
      isAlive = false;
    }else{
      isAlive = isAlive();
    }
    return isAlive;
  }
  private void initConnection(){
    // Runs off the UI thread. It first registers the tunnel listener, whose results reach the UI
    // through handler with what 0. It then creates the tunnel only in INIT state, reports success
    // at once for any known connected type, and for UNKNOW waits for the listener.
    new Thread(){
      public void run() {
        TunnelWorker tunnelworker = mController.getTunnelWorker();
        tunnelworker.setTunnelWorkerListener(new TunnelWorker.OnTunnelWorkerListener() {
          @Override
          public void onDeviceInfo(Device device) {
          }
          @Override
          public void onTunnelState(Device device, TunnelWorker.TunnelConnState s, TunnelWorker.TunnelConnType t, TunnelWorker.TunnelErrorCode r) {
            Loger.d("The tunnel connection type is " + t + "\n tunnel error code is " + r);
            switch (s) {
            // NOT_READY posts nothing; ERROR and CLOSED both count as a connection failure.
            case TUNNEL_CONN_STATE_NOT_READY:
              break;
            case TUNNEL_CONN_STATE_READY:
              handler.sendMessage(handler.obtainMessage(0, AppEnum.CONNECT_SUCCESS));
              break;
            case TUNNEL_CONN_STATE_ERROR:
              handler.sendMessage(handler.obtainMessage(0, AppEnum.CONNECT_FAIL));
              break;
            case TUNNEL_CONN_STATE_CLOSED:
              handler.sendMessage(handler.obtainMessage(0, AppEnum.CONNECT_FAIL));
              break;
            }
          }
        });
        if (tunnelworker.connType() == TunnelWorker.ConnType.INIT) {
          tunnelworker.setDevice(mDevice);
          tunnelworker.createTunnel();
        } else if (tunnelworker.connType() != TunnelWorker.ConnType.UNKNOW) {
          handler.sendMessage(handler.obtainMessage(0, AppEnum.CONNECT_SUCCESS));
        }
      }
    }.start();
  }
  @Override
  public void newStart() {
    // On returning to this page with network, paging restarts at 1 and the card status is re-read,
    // which reloads the list through SDCARDOK; without network the old list stays.
    if (verifyNetworkState()) {
      currentPage = 1;
      mVideoList.clear();
      getSDCardStatus();
    }
    super.newStart();
  }
}
