/*
 * Shows the video clips stored on the current camera's SD card, a page at a time, and lets the
 * user play, delete or select clips and change the card's settings for when it is full and for
 * formatting. Construction inflates the layout and reads the shared Bundle from CameraSettings. It
 * then shows a connecting dialog, attaches SDPlaybackController to the current device and posts
 * SDCARDOK. Every controller callback posts an AppEnum event to `handler`: msg.obj names the event
 * and msg.what carries a number, such as a progress target, a result code or the card's "recycle"
 * value. mVideoList is shared by the adapter, by the delete flows and, as per-pass copies, by
 * ThumbnailThread, which fills in item bitmaps in the background. Tablet and phone layouts bind
 * different view fields, and fields that belong to the other layout stay null, so those paths test
 * DeviceInfo.isTablet or null first.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gui.VideoPlayerActivity;
import com.drarano.mydlink.gui.component.CameraPlaybackVideoAdapter;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.component.PlaybackListItem;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.DialogUtil;
import com.drarano.mydlinkbase.controller.SDPlaybackController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraSettings;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.DownloadTask;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A PageView hosted in a PageContainer: the result and failure paths cast getParent() to
 * PageContainer and call onNewStart on it.
 */
public class CameraPlaybackVideoListPage extends PageView {
	private CameraPlaybackVideoAdapter mVideoAdapter;
	private ListView mPlaybackListView;
	/**
	 * Backing list of mVideoAdapter. Each fetched page is appended to it, a refresh clears it, and
	 * each item's check flag records whether it is selected in edit mode.
	 */
	private ArrayList<PlaybackListItem> mVideoList;
	private LinearLayout mSettingsLayout;
	private Button mRefreshBtn;

	/**
	 * The "param" value from the shared Bundle, passed to the controller as the path for listing,
	 * downloading and deleting clips.
	 */
	private String currentParam;
	private String currentTitle;
	private String currentDate;
	private LinearLayout mListViewLayout;

	private AdvancedDevice mDevice;

	private TextView mSDFormatTitle, mSDFormatHint;
	private TextView mSDFullTitle, mSDFullTipText;
	private LinearLayout mSDCardFormatBottomLayout;

	private TextView mNoClipsTxt;
	private TextView mSDCardFreeSizeText, mSDAvailableTitle;
	private LinearLayout mSDCardFormatLayout, mSDCardFullLayout;
	private ProgressBar mSDCardSizeBar;

	/**
	 * Created in showConnectingProgressDialog and dismissed when SDSHOWDATA arrives; the "more"
	 * footer shows it again.
	 */
	private CustomProgressDialog connPd;

	/**
	 * Created on the first SDSHOWDATA and reused afterwards through setList and restart; onStop
	 * ends it with clear.
	 */
	private ThumbnailThread mThumbnailThread = null;

	private LinearLayout mToolbarLayout;
	private LinearLayout mPlaybackListLayout;
	private LinearLayout mPLaybackSettingsLayout;
	private LinearLayout mNoVideoLayout;
	private LinearLayout mDeleteLayout;
	private LinearLayout mDeleteTip;
	private LinearLayout mBottomSettingLayout;

	private TextView mTitle;
	private TextView mTitleName;
	private TextView back_title_text;
	private LinearLayout mBottomDeleteLayout;
	private LinearLayout mMoreView;
	private View mHeaderView;
	private View mFooterView;
	private CheckBox mCheckAllBox;
	private RelativeLayout mHeaderViewLayout;
	private LinearLayout mBackBtn;
	private Button mSettingsBtn;
	private Button mDeleteBtn;
	private Button mDoneDeleteBtn;
	private Button mCancelDeleteBtn;

	// for phone
	private Button mDoneBtn, mCancelBtn;
	/**
	 * Created lazily and shared by the saving and formatting progress dialogs, which only swap its
	 * message. Dismissed by the full-action callbacks and by the SDCARDFORMAT event.
	 */
	private ProgressDialog savePd;
	/**
	 * The last map returned by getSDFullAction; initFormatStatus reads its "enable" entry.
	 */
	private HashMap<String, String> mSDFormatStatus;
	private CustomProgressDialog refreshPd;
	private ImageView mDeleteViewBg;

	/**
	 * Set by the clip-list callback to whether total_page exceeds currentPage; showMoreBtn reads
	 * it to decide whether the footer is visible.
	 */
	private boolean moreBtnEnable;
	private int totalNum = 0;
	/**
	 * 1-based page number sent with each clip-list request. Refresh resets it to 1 and the "more"
	 * footer increments it.
	 */
	private int currentPage = 1;

	/**
	 * Target value for the SD usage bar, read from the Bundle. It is 0 when the key is absent,
	 * because Bundle.getInt defaults to 0.
	 */
	private int sdUsedProgress;
	private String sdUsedString;
	private HashMap<String, String> mSDCardStatus;
	private Context context;

	public CameraPlaybackVideoListPage(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public CameraPlaybackVideoListPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public CameraPlaybackVideoListPage(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	/**
	 * Builds the view tree, creates the adapter over mVideoList, adds the header and footer, and
	 * then loads data and wires listeners. It ends by posting SDCARDOK so that the first clip
	 * request starts from the handler rather than inside the constructor.
	 */
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.camera_playback_videolist_page,
				null);
		// The inflated view must be added before the later this.findViewById calls, which search
		// this page's children.
		this.addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		mRefreshBtn = (Button) view.findViewById(R.id.camera_playback_refresh_btn);
		mPlaybackListView = (ListView) view.findViewById(R.id.camera_playback_list);
		mSettingsLayout = (LinearLayout) view.findViewById(R.id.camera_playback_settings);
		mListViewLayout = (LinearLayout) view.findViewById(R.id.camera_playback_listview_layout);
		mBottomDeleteLayout = (LinearLayout) findViewById(R.id.camera_playback_delete_layout);

		mSDFormatTitle = (TextView) view.findViewById(R.id.camrea_playback_settings_format_txt);
		mSDFormatHint = (TextView) view.findViewById(R.id.camrea_playback_settings_format_hint);
		mSDFullTitle = (TextView) view.findViewById(R.id.camera_playback_settings_full_txt);
		mSDFullTipText = (TextView) view.findViewById(R.id.camera_playback_settings_full_hint);
		mNoClipsTxt = (TextView) view.findViewById(R.id.camera_playback_no_video);
		mSDCardFullLayout = (LinearLayout) view.findViewById(R.id.camrera_playback_setting_full_sdcard_layout);
		mSDCardFormatLayout = (LinearLayout) view.findViewById(R.id.camera_playback_setting_format_sdcard_layout);
		mSDCardSizeBar = (ProgressBar) view.findViewById(R.id.camera_playback_progress);
		mSDAvailableTitle = (TextView) view.findViewById(R.id.camera_playback_available_space_title);
		mSDCardFreeSizeText = (TextView) view.findViewById(R.id.camera_playback_available_space_txt);
		// Tablet and phone layouts have different controls, so only one set of fields is bound.
		// Later code must not touch the other set.
		if (DeviceInfo.isTablet(getContext())) {
			mToolbarLayout = (LinearLayout) view.findViewById(R.id.camera_playback_toolbar_layout);
			back_title_text = (TextView) view.findViewById(R.id.back_title_text);
			mDeleteBtn = (Button) view.findViewById(R.id.camera_playback_delete_btn);
			mBackBtn = (LinearLayout) view.findViewById(R.id.navigator_playback_back_button);
			mSettingsBtn = (Button) view.findViewById(R.id.camera_playback_settings_btn);
			mTitle = (TextView) view.findViewById(R.id.camera_playback_listview_divider);
			mDoneDeleteBtn = (Button) view.findViewById(R.id.camera_playback_delete_done);
			mCancelDeleteBtn = (Button) view.findViewById(R.id.camera_playback_delete_cancel);
		} else {
			mPlaybackListLayout = (LinearLayout) findViewById(R.id.camera_playbacklist_layout);
			mPLaybackSettingsLayout = (LinearLayout) findViewById(R.id.camera_playback_settings_layout);
			mDeleteTip = (LinearLayout) findViewById(R.id.playback_delete_tip);
			mDeleteLayout = (LinearLayout) findViewById(R.id.camera_playback_delete);
			mBottomSettingLayout = (LinearLayout) findViewById(R.id.camera_playback_bottom_settings);
			mNoVideoLayout = (LinearLayout) findViewById(R.id.playback_no_video);
			mDeleteViewBg = (ImageView) findViewById(R.id.camera_playback_delete_imgview);
			mDoneBtn = (Button) findViewById(R.id.btnOk);
			mCancelBtn = (Button) findViewById(R.id.btnCancel);
			mTitleName = (TextView) findViewById(R.id.camera_top_title);
		}
		mVideoList = new ArrayList<PlaybackListItem>();
		mDevice = DeviceProvider.getInstance().getCurrentDevice();
		// The adapter holds the same list instance, so any change to mVideoList shows after
		// notifyDataSetChanged.
		mVideoAdapter = new CameraPlaybackVideoAdapter(context, mVideoList);

		LayoutInflater haderInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHeaderView = haderInflater.inflate(R.layout.playback_header, null,
				false);
		mHeaderViewLayout = (RelativeLayout) mHeaderView.findViewById(R.id.playback_check_all);
		mCheckAllBox = (CheckBox) mHeaderView.findViewById(R.id.playback_all_checkbox);
		// The select-all row starts hidden and is shown only in edit mode. The header view itself
		// stays in the list, taking position 0.
		mHeaderViewLayout.setVisibility(GONE);
		mPlaybackListView.addHeaderView(mHeaderView);

		LayoutInflater footerInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFooterView = footerInflater.inflate(R.layout.playback_footerview,
				null, false);
		mMoreView = ((LinearLayout) mFooterView.findViewById(R.id.playback_footerview_more));
		mMoreView.setVisibility(GONE);
		// isSelectable is false, so the footer never reaches the item click listener; the "more"
		// row inside it has its own click listener.
		mPlaybackListView.addFooterView(mFooterView, null, false);

		mPlaybackListView.setAdapter(mVideoAdapter);

		initRefreshingProgressDialog();
		initData();

		initListener();
		// Queued on the handler, so checkComponent and the first page request run after
		// construction completes.
		handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDOK));
	}

	/**
	 * Copies the page arguments from the shared Bundle. If there is no Bundle, the fields keep
	 * their defaults. It then shows the title, opens the connecting dialog and attaches the
	 * controller.
	 */
	private void initData() {
		Bundle bundle = CameraSettings.Instance().getBundle();
		if (bundle != null) {
			currentParam = bundle.getString("param");
			currentTitle = bundle.getString("title");
			currentDate = bundle.getString("videoDate");
			// Used later as the target of the SD usage bar animation; sdUsedString is the text
			// shown beside it.
			this.sdUsedProgress = bundle.getInt("sdUsedProgress");
			this.sdUsedString = bundle.getString("sdUsedString");
		}

		if (DeviceInfo.isTablet(getContext())) {
			mTitle.setText(currentDate + " " + currentTitle);
			back_title_text.setText(currentTitle);
		} else {
			mTitleName.setText(currentTitle);
		}

		// The dialog must exist before any SDSHOWDATA arrives, because that event dismisses
		// connPd.
		showConnectingProgressDialog();
		// The controller is attached to mDevice here, before SDCARDOK triggers the first request.
		initSDCardClt();
	}

	/**
	 * Main dispatcher for page events. Callbacks from the controller and from this class post
	 * here, so the view updates happen on the handler's thread. This field's initializer runs
	 * before the constructor body, so the handler exists when initView posts to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch ((AppEnum) msg.obj) {
			// Shows the usage text and then chains to SDCARDFORMATSTATUS, so the format row is
			// evaluated after the usage row.
			case SDCARDISRECORDING:
				mSDAvailableTitle.setTextColor(Color.BLACK);
				mSDCardFreeSizeText.setVisibility(View.VISIBLE);
				mSDCardFreeSizeText.setText(sdUsedString);
				handler.sendMessage(handler.obtainMessage(0,
						AppEnum.SDCARDFORMATSTATUS));
				break;

			// msg.what is the target progress; each message moves the bar one step (see
			// changeSDCardSizeBar).
			case SDCARDFREESIZE:
				changeSDCardSizeBar(msg.what);
				break;
			// msg.what is the code passed to onFormat by setSDFormat. 200 restarts the page
			// container; any other value shows a failure toast.
			case SDCARDFORMAT:
				if (savePd.isShowing())
					savePd.dismiss();
				if (msg.what == 200) {
					PageContainer parent = ((PageContainer) CameraPlaybackVideoListPage.this.getParent());
					parent.onNewStart();
				} else {
					String formatFail = getResources().getString(
							R.string.camera_playback_settings_format_fail);
					Toast.makeText(context, formatFail, Toast.LENGTH_SHORT).show();
				}
				break;
			case CONNECT_FAIL:
				PageContainer parent = ((PageContainer) CameraPlaybackVideoListPage.this.getParent());
				parent.onNewStart();
				break;
			// Result of a first or "more" load. The thumbnail thread gets a fresh copy of the list
			// so it can iterate while the UI thread appends. The items inside are shared, so
			// bitmaps it sets show up in the adapter.
			case SDSHOWDATA:
				refreshSDplaybackData();
				if (mThumbnailThread != null && mThumbnailThread.isAlive()) {
					// restart clears the cancel flag and wakes the thread if it is waiting, so it
					// begins a new pass over the new copy.
					mThumbnailThread.setList(new ArrayList<PlaybackListItem>(mVideoList));
					mThumbnailThread.restart();
				} else {
					mThumbnailThread = new ThumbnailThread("thumbnail thread");
					int thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
					int thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.thumbnail_height);
					// Read by the thread as {width, height} for every decode.
					int[] size = { thumbnailWidth, thumbnailHeight };
					mThumbnailThread.setList(new ArrayList<PlaybackListItem>(mVideoList));
					mThumbnailThread.setBitmmapSize(size);
					mThumbnailThread.start();
				}
				
				connPd.dismiss();
				showMoreBtn();
				checkClipsLength();
				break;

			// msg.what is the card's parsed "recycle" value, or -1 when a set request returned
			// nothing.
			case SDCARDFULLSTATUS:
				// For any value except -1, the full-mode row becomes clickable and opens the
				// choice dialog.
				if (msg.what != -1) {
					mSDFullTipText.setVisibility(View.VISIBLE);
					mSDCardFullLayout.setClickable(true);
					mSDCardFullLayout
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									showSDFullMode();
								}
							});
					mSDFullTitle.setTextColor(Color.BLACK);
				}

				switch (msg.what) {
				case 0:
					// 0 and 1 are stored in the static CameraPlaybackPage.mFullStatus, which
					// showSDFullMode reads to preset its checkboxes.
					CameraPlaybackPage.mFullStatus = msg.what;
					mSDFullTipText
							.setText(R.string.camera_playback_settings_full_stop_hint);
					break;
				case 1:
					CameraPlaybackPage.mFullStatus = msg.what;
					mSDFullTipText
							.setText(R.string.camera_playback_settings_full_hint);
					break;
				case -1:
					// On -1 the card's status is queried again through checkComponent.
					checkComponent();
					break;
				default:
					break;
				}
				break;
			case SDCARDFORMATSTATUS:
				// initFormatStatus posts this event again while either status map is missing or
				// empty, so the check repeats until both are present.
				initFormatStatus();
				break;
			case SDCARDOK:
				// checkComponent updates the SD rows. The request passes false, so its result
				// arrives as SDSHOWDATA.
				checkComponent();
				getSDPlaybackData(false);
				break;
			// Result of the refresh button. The thumbnail thread is restarted only if it is still
			// running, and the non-cancelable refresh dialog is closed here.
			case SDREFRESHDATA:
				if (mThumbnailThread.isAlive()) {
					mThumbnailThread.setList(new ArrayList<PlaybackListItem>(mVideoList));
					mThumbnailThread.restart();
				}
				refreshSDplaybackData();
				refreshPd.dismiss();
				showMoreBtn();
				checkClipsLength();
				break;
			// Posted by deleteItemsFromPlaybackList when the delete callback returns a null or
			// empty map.
			case SDCARD_DELETE:
				Toast.makeText(getContext(), getResources().getString(R.string.remove_clips_success), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Wires the controls shared by both layouts, then the tablet-only or phone-only controls.
	 */
	private void initListener() {
		// Refresh cancels the thumbnail pass, which waits after its current item, then restarts
		// from page 1. It clears the list first because the callback only appends.
		mRefreshBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					if (mThumbnailThread.isAlive()) {
						mThumbnailThread.cancle();
					}
					currentPage = 1;
					if (refreshPd != null && !refreshPd.isShowing()) {
						refreshPd.show();
					}

					mVideoList.clear();
					getSDPlaybackData(true);
				}
			}
		});

		// Loads the next page onto the list; an empty list starts again from page 1. Example: with
		// currentPage 2 and total_page 3 it requests page 3, and after that 3 is not greater than
		// 3, so the footer hides.
		mMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					if (mThumbnailThread.isAlive()) {
						mThumbnailThread.cancle();
					}
					connPd.show();
					if (mVideoList != null && mVideoList.size() == 0) {
						currentPage = 1;
					} else {
						currentPage++;
					}
					getSDPlaybackData(false);
				}
			}
		});

		// Flips the select-all box and sets every item's check flag to match.
		mHeaderViewLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCheckAllBox.setChecked(!mCheckAllBox.isChecked());
				if (mCheckAllBox.isChecked()) {
					for (int i = 0; i < mVideoList.size(); i++) {
						mVideoList.get(i).setmCheckFlag(true);
					}

					mVideoAdapter.notifyDataSetChanged();
				} else {
					for (int i = 0; i < mVideoList.size(); i++) {
						mVideoList.get(i).setmCheckFlag(false);
					}
					mVideoAdapter.notifyDataSetChanged();
				}
			}
		});
		// parent.getAdapter() is the header wrapper that ListView puts around mVideoAdapter. Its
		// getItemId subtracts the header row and asks mVideoAdapter, and the result is used as an
		// index into mVideoList.
		mPlaybackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int currentPosition = (int) parent.getAdapter().getItemId(
						position);
				if (mVideoAdapter.getEditMode()) {

					// Relies on each row's tag being a CameraPlaybackPage.ViewHolder.
					CameraPlaybackPage.ViewHolder holder = (CameraPlaybackPage.ViewHolder) view.getTag();
					holder.itemCheck.toggle();

					mVideoList.get(currentPosition).setmCheckFlag(
							holder.itemCheck.isChecked());

					if (!holder.itemCheck.isChecked()) {
						mCheckAllBox.setChecked(false);
					}

					// Recounts the checked items. Select-all turns on only when every item is
					// checked and the list is not empty; for example, 3 of 3 checked sets it.
					int checkedNum = 0;
					for (int i = 0; i < mVideoList.size(); i++) {
						if (mVideoList.get(i).getmCheckFlag()) {
							checkedNum++;
						}
					}
					if (checkedNum == mVideoList.size() && mVideoList.size() > 0) {
						mCheckAllBox.setChecked(true);
					}
					mVideoAdapter.notifyDataSetChanged();

				} else {
					// Outside edit mode a tap plays the clip: from the local file if DlinkUtils
					// reports it downloaded, otherwise after downloading it.
					if (verifyNetworkState()) {
						String fileName = mVideoList.get(currentPosition)
								.getmParam();
						boolean hasDownloaded = DlinkUtils
								.hasDownloaded(fileName);
						if (hasDownloaded) {
							startVideoPlayerActivity(fileName);
						} else {
							downloadVideoAndPlay(fileName);
						}
					}
				}
			}
		});

		if (DeviceInfo.isTablet(getContext())) {
			initListenersForPad();
		} else {
			initListenersForPhone();
		}
	}

	/**
	 * Phone controls. The delete row enters edit mode, the done and cancel buttons leave it, and
	 * the settings row swaps the list panel for the settings panel.
	 */
	private void initListenersForPhone() {
		mDeleteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode hides the "more" footer, the bottom settings bar and refresh, and
				// shows the delete bar and the select-all header, with every flag cleared.
				mMoreView.setVisibility(GONE);
				mBottomSettingLayout.setVisibility(GONE);
				mRefreshBtn.setVisibility(GONE);

				mDeleteTip.setVisibility(View.VISIBLE);
				mBottomDeleteLayout.setVisibility(View.VISIBLE);

				mHeaderViewLayout.setVisibility(View.VISIBLE);
				mCheckAllBox.setChecked(false);

				mVideoAdapter.setEditMode(true);
				for (int i = 0; i < mVideoList.size(); i++) {
					mVideoList.get(i).setmCheckFlag(false);
				}
				mVideoAdapter.notifyDataSetChanged();
			}
		});

		mDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The selected items are collected only to test whether any exist;
				// showDeleteClipsDialog gathers them again itself.
				ArrayList<PlaybackListItem> deleteList = new ArrayList<PlaybackListItem>();
				for (int i = 0; i < mVideoList.size(); i++) {
					if (mVideoList.get(i).getmCheckFlag()) {
						deleteList.add(mVideoList.get(i));
					}
				}
				if (deleteList.size() > 0) {
					showDeleteClipsDialog();
				} else {
					resetPlaybackPage();
					mVideoAdapter.setEditMode(false);
					mVideoAdapter.notifyDataSetChanged();
					mHeaderViewLayout.setVisibility(View.GONE);
					checkClipsLength();
				}
				// Puts back the footer that entering edit mode hid, based on moreBtnEnable.
				showMoreBtn();
			}
		});

		mCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPlaybackPage();

				mVideoAdapter.setEditMode(false);
				mVideoAdapter.notifyDataSetChanged();
				showMoreBtn();
			}
		});

		// With a network connection, the list panel is replaced by the settings panel. onKeyDown
		// reverses this when back is pressed.
		this.mSettingsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (verifyNetworkState()) {
					mTitleName.setText(R.string.camrea_playback_settings);
					mPlaybackListLayout.setVisibility(View.GONE);
					mPLaybackSettingsLayout.setVisibility(View.VISIBLE);
					mRefreshBtn.setVisibility(GONE);
				}
			}
		});
	}

	/**
	 * Tablet controls. They mirror the phone's edit flow and also use setComponentEnable to lock
	 * refresh, delete and settings while editing.
	 */
	private void initListenersForPad() {
		mDoneDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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

					mVideoAdapter.setEditMode(false);
					mVideoAdapter.notifyDataSetChanged();
					mHeaderViewLayout.setVisibility(View.GONE);
					setComponentEnable(true);
					checkClipsLength();
				}
				showMoreBtn();
			}
		});

		mCancelDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBottomDeleteLayout.setVisibility(View.GONE);
				mHeaderViewLayout.setVisibility(View.GONE);

				mVideoAdapter.setEditMode(false);
				mVideoAdapter.notifyDataSetChanged();
				setComponentEnable(true);
				showMoreBtn();
			}
		});

		// The button's selected state records whether the settings panel is open. Closing it calls
		// checkClipsLength to bring back whichever of the list or no-clips text applies.
		mSettingsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mSettingsBtn.isSelected()) {
					mSettingsBtn.setSelected(false);
					mToolbarLayout.setVisibility(View.VISIBLE);
					mSettingsLayout.setVisibility(LinearLayout.GONE);
					checkClipsLength();
				} else {
					mSettingsBtn.setSelected(true);
					mSettingsLayout.setVisibility(LinearLayout.VISIBLE);
					mToolbarLayout.setVisibility(View.GONE);

					mListViewLayout.setVisibility(View.GONE);
					mNoClipsTxt.setVisibility(View.GONE);

				}
			}
		});

		mBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				stopPage();
			}
		});

		mDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMoreView.setVisibility(GONE);
				mBottomDeleteLayout.setVisibility(View.VISIBLE);
				mHeaderViewLayout.setVisibility(View.VISIBLE);

				// Disables refresh and delete and hides settings until edit mode ends.
				setComponentEnable(false);

				mCheckAllBox.setChecked(false);
				mVideoAdapter.setEditMode(true);

				for (int i = 0; i < mVideoList.size(); i++) {
					mVideoList.get(i).setmCheckFlag(false);
				}
				mVideoAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Leaves edit mode's layout on either device type. The null checks skip the phone-only views,
	 * which are unbound on tablets.
	 */
	private void resetPlaybackPage() {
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
	 * Cannot be cancelled by touch or back; it closes only on SDREFRESHDATA or in onDestroy.
	 */
	private void initRefreshingProgressDialog() {
		refreshPd = new CustomProgressDialog(getContext());
		refreshPd.setCanceledOnTouchOutside(false);
		refreshPd.setCancelable(false);
		refreshPd.setMessage(getResources().getString(R.string.refreshing));
	}

	/**
	 * Plays the file from the playback directory, the same directory that downloadVideoAndPlay
	 * writes into.
	 */
	private void startVideoPlayerActivity(String fileName) {
		Intent intent = new Intent();
		intent.putExtra("com.drarano.mydlink.extra.VIDEO_PLAY_PATH",
				DlinkUtils.getPlaybackDir() + File.separator + fileName);
		intent.setClass(getContext(), VideoPlayerActivity.class);
		getContext().startActivity(intent);
	}

	@Override
	public void onResume() {
		Loger.d("onResume");
		// Binds the adapter to the list again each time the page resumes.
		mPlaybackListView.setAdapter(mVideoAdapter);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (refreshPd != null) {
			refreshPd.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * A null or empty list shows the no-clips view and disables delete; otherwise it shows the
	 * list and enables delete, using each layout's own views.
	 */
	private void checkClipsLength() {
		if (mVideoList == null || mVideoList.size() == 0) {
			if (DeviceInfo.isTablet(getContext())) {
				mNoClipsTxt.setVisibility(View.VISIBLE);
				mListViewLayout.setVisibility(View.GONE);
				mDeleteBtn.setEnabled(false);
				mDeleteBtn
						.setBackgroundResource(R.drawable.camera_playback__delete_button_disabled);
			} else {
				mNoVideoLayout.setVisibility(View.VISIBLE);
				mDeleteLayout.setEnabled(false);
				mDeleteLayout.setClickable(false);
				mDeleteViewBg
						.setImageResource(R.drawable.camera_playback__delete_button_disabled);
			}
		} else {
			if (DeviceInfo.isTablet(getContext())) {
				mNoClipsTxt.setVisibility(View.GONE);
				mListViewLayout.setVisibility(View.VISIBLE);
				mDeleteBtn.setEnabled(true);
				mDeleteBtn
						.setBackgroundResource(R.drawable.camera_playback__delete_button_normal);
			} else {
				mNoVideoLayout.setVisibility(View.GONE);
				mDeleteLayout.setEnabled(true);
				mDeleteLayout.setClickable(true);
				mDeleteViewBg.setImageResource(R.drawable.camera_playback__delete_button);
			}
		}
	}

	/**
	 * Background loader for list thumbnails. Each pass walks mList: it decodes the cached file, or
	 * downloads it first, then falls back to the default drawable, and posts a redraw after each
	 * item. cancle makes the pass wait after its current item; restart wakes it so a new pass
	 * begins over the list most recently set. clear ends the loop.
	 */
	public class ThumbnailThread extends Thread {
		private ArrayList<PlaybackListItem> mList = null;
		private int[] mSize = null;
		/**
		 * The flags are volatile because the UI thread writes them while run reads them.
		 */
		private volatile boolean mCancel = false;
		private volatile boolean mStop = false;
		private volatile boolean mRestart = false;

		public ThumbnailThread(String name) {
			super(name);
		}

		public void setList(ArrayList<PlaybackListItem> list) {
			this.mList = list;
		}

		public void setBitmmapSize(int[] size) {
			this.mSize = size;
		}

		/**
		 * Does not wake the thread; it takes effect when the current item finishes.
		 */
		public void cancle() {
			Loger.d("thumbnail", "cancel is called");
			this.mCancel = true;
		}

		/**
		 * restart sets mStop to false, so mStop must be set to true after it. After waking, the
		 * thread either breaks out of its pass or finishes it, and then exits the loop.
		 */
		public void clear() {
			Loger.d("thumbnail", "clear is called");
			this.restart();
			this.mStop = true;
		}

		/**
		 * Blocks on this object's monitor until restart calls notify. Any exception, including
		 * interruption, is ignored.
		 */
		private void pause() {
			Loger.d("thumbnail", "pause is called");
			try {
				synchronized (this) {
					this.wait();
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Clears cancel and stop, then sets mRestart so the loop begins a new pass instead of
		 * waiting after the current one.
		 */
		private void restart() {
			Loger.d("thumbnail", "restart is called");
			mCancel = false;
			mRestart = true;
			this.mStop = false;
			try {
				synchronized (this) {
					this.notify();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			super.run();
			while (!mStop) {
				// The directory and device are read again at the start of every pass.
				String dirPath = DlinkUtils.getPlaybackDir().getAbsolutePath() + File.separator;
				AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();

				// setBitmmapSize must be called before start, or mSize is null here.
				int width = mSize[0];
				int height = mSize[1];

				for (PlaybackListItem item : mList) {
					String fileParam = item.getThumbnailName();
					String filePath = dirPath + fileParam;
					File ThumbnailFile = new File(dirPath + fileParam);
					// The name must resolve inside the playback directory before it is read from
					// or written to. Otherwise the download is skipped through short-circuiting
					// and the default thumbnail is used.
					boolean insideDir = isInsidePlaybackDir(DlinkUtils.getPlaybackDir(), fileParam);
					if (insideDir && ThumbnailFile.exists()) {
						Loger.d("memory_thumbnail", "file cache hit");
						Bitmap bitmap = DlinkUtils.loadBitmapFromFile(filePath,
								width, height);
						if (bitmap == null) {
							bitmap = DlinkUtils.loadBitmapFromFile(
									R.drawable.default_thumbnail, width, height);
						}
						item.setmThumbnial(bitmap);
					} else {
						String downloadUrl = SDPlaybackController.getInstance().getSDPlaybackDownloadUrl(currentParam, fileParam);

						boolean result = insideDir && DlinkUtils.download(device, downloadUrl, filePath);
						Bitmap bitmap;
						if (result) {
							bitmap = DlinkUtils.loadBitmapFromFile(filePath, width, height);
							if (bitmap == null) {
								bitmap = DlinkUtils.loadBitmapFromFile(R.drawable.default_thumbnail, width, height);
							}
						} else {
							bitmap = DlinkUtils.loadBitmapFromFile(R.drawable.default_thumbnail, width, height);
						}

						item.setmThumbnial(bitmap);
					}

					// After each item the thread either posts a redraw or, when cancelled, waits
					// and then abandons the rest of this pass.
					if (!mCancel) {
						mThumbnailHandler.sendEmptyMessage(0);
					} else {
						try {
							synchronized (this) {
								this.pause();
							}
						} catch (Exception e) {
						}
						break;
					}
				}

				// If a restart came during the pass, a new list is already waiting, so the thread
				// skips the wait and starts the next pass at once.
				if (!mRestart) {
					this.pause();
				} 
				mRestart = false;
			}
		}
	}

	/**
	 * Overrides dispatchMessage, so every message, whatever its fields, refreshes the adapter on
	 * this handler's thread.
	 */
	private Handler mThumbnailHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (mVideoAdapter != null) {
				mVideoAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Returns false and shows the airplane-mode dialog or the no-internet dialog when
	 * PhoneStateUtil reports no internet connection.
	 */
	private boolean verifyNetworkState() {
		boolean hasNetwork = true;
		if (!PhoneStateUtil.hasInternet(context)) {
			if (PhoneStateUtil.isAirplaneModeOn(context)) {
				DialogUtil.getInstance().showAirModeDialog(context);
			} else {
				DialogUtil.getInstance().showNoInternetDialog(context);
			}
			hasNetwork = false;
		} 
		return hasNetwork;
	}

	/**
	 * Requests page currentPage. The callback reads "total_page" and splits "items" on ':' into
	 * entries, then each entry on '|'. A total_page of 0 leaves the list and moreBtnEnable
	 * unchanged. The result is posted as SDREFRESHDATA or SDSHOWDATA depending on refreshBtn.
	 */
	private void getSDPlaybackData(final boolean refreshBtn) {
		SDPlaybackController.getInstance().getSDPlaybackClipList(currentParam,
				currentPage, new SDPlaybackController.OnSDPlaybackList() {
					@Override
					public void onSDPlaybackList(Map<String, String> ret) {
						if (ret != null) {
							totalNum = Integer.valueOf(ret.get("total_page"));
							if (totalNum != 0) {
								String[] dateList = ret.get("items").split(":");
								for (int i = 0; i < dateList.length; i++) {
									String[] items = dateList[i].split("\\|");
									setListItem(items);
								}

								if (totalNum > currentPage) {
									moreBtnEnable = true;
								} else {
									moreBtnEnable = false;
								}
							}
						}
						// The event is posted even when ret is null, so the dialogs still close
						// and the views update.
						if (refreshBtn) {
							handler.sendMessage(handler.obtainMessage(0, AppEnum.SDREFRESHDATA));
						} else {
							handler.sendMessage(handler.obtainMessage(0, AppEnum.SDSHOWDATA));
						}
					}

					// Only the first field of each entry is used, and only if it contains ".mp4".
					// For example, "a.mp4" becomes param "a.mp4" and title "a".
					private void setListItem(String[] items) {
						if (items[0].contains(".mp4")) {
							PlaybackListItem mItem = new PlaybackListItem();
							mItem.setmParam(items[0]);
							mItem.setmTitle(items[0].replace(".mp4", ""));
							mItem.setmVideoType("mp4");
							mItem.setmCheckFlag(false);
							mVideoList.add(mItem);
						}
					}
				});
	}

	/**
	 * Binds the controller singleton to the page's device; this must come before any list,
	 * full-action or format request.
	 */
	private void initSDCardClt() {
		SDPlaybackController.getInstance().attach(mDevice);
	}

	private void refreshSDplaybackData() {
		// The adapter is notified only when the list has items.
		if (mVideoList != null && mVideoList.size() > 0) {
			mVideoAdapter.notifyDataSetChanged();
		}
	}

	private void showMoreBtn() {
		if (moreBtnEnable) {
			mMoreView.setVisibility(View.VISIBLE);
		} else {
			mMoreView.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
	 * The base gets a trailing separator so that a sibling such as "/d/play2" does not match
	 * "/d/play". The directory itself, for example ".", fails the test. A null name or an
	 * IOException returns false.
	 */
	private static boolean isInsidePlaybackDir(File dir, String name) {
		if (name == null) {
			return false;
		}
		try {
			String base = dir.getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads the clip into the playback directory with a spinner dialog, then plays it. Names
	 * that resolve outside the directory are ignored.
	 */
	private void downloadVideoAndPlay(final String fileName) {
		if (!isInsidePlaybackDir(DlinkUtils.getPlaybackDir(), fileName)) {
			return;
		}
		String downloadUrl = SDPlaybackController.getInstance().getSDPlaybackDownloadUrl(currentParam, fileName);
		final String filePath = DlinkUtils.getPlaybackDir().getAbsolutePath() + File.separator + fileName;

		final DownloadTask task = new DownloadTask(downloadUrl, filePath);
		task.setDevice(DeviceProvider.getInstance().getCurrentDevice());
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(context.getString(R.string.progressLoadSettings));
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog calls task.cancel(false). Failure and cancellation only close the
		// dialog; only onFinish starts playback.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(false);
			}
		});

		task.setDonwloadListener(new DownloadTask.DownloadListner() {
			@Override
			public void onStart() {
				dialog.show();
			}

			@Override
			public void onProgress(float progress) {
				Loger.d("donwload_progress", Float.toString(progress));
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
				startVideoPlayerActivity(fileName);
			}

			@Override
			public void onFailed(int reason) {
				dialog.dismiss();
			}

			@Override
			public void onCancelled() {
				dialog.dismiss();
			}
		});
		task.execute("");

	}

	/**
	 * Asks for confirmation before deleting. The confirm button runs even without a network
	 * connection, but then it skips the delete and still leaves edit mode.
	 */
	private void showDeleteClipsDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog((Activity) getContext());
		dialog.setMessage(R.string.warning,
				R.string.remove_clips_message);

		dialog.setButtonText(R.string.cancel, R.string.doneSet);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (verifyNetworkState()) {
					StringBuilder mCurrrentSelectedNames;
					ArrayList<PlaybackListItem> deleteList = new ArrayList<PlaybackListItem>();
					mCurrrentSelectedNames = new StringBuilder();
					for (int i = 0; i < mVideoList.size(); i++) {
						if (mVideoList.get(i).getmCheckFlag()) {
							deleteList.add(mVideoList.get(i));

							// For each checked item it appends the clip name and its thumbnail
							// name, each followed by ':'. For example, two items give
							// "p1:t1:p2:t2:", which the trim below shortens to "p1:t1:p2:t2".
							mCurrrentSelectedNames.append(mVideoList.get(i)
									.getmParam()).append(":");
							mCurrrentSelectedNames.append(
									mVideoList.get(i).getThumbnailName()).append(
									":");
						}
					}
					if (deleteList.size() > 0) {
						// Only reached when at least one item was appended, so the string has a
						// trailing ':' to remove.
						String selectedNames = mCurrrentSelectedNames.toString().substring(0, mCurrrentSelectedNames.length() - 1);
						deleteItemsFromPlaybackList(currentParam, selectedNames);
						// Items are removed locally right after the request is sent, without
						// waiting for its result.
						mVideoList.removeAll(deleteList);
					}
					deleteList.clear();
				}
				dialog.dismiss();
				resetPlaybackPage();

				if (DeviceInfo.isTablet(getContext())) {
					setComponentEnable(true);
				}
				mVideoAdapter.setEditMode(false);
				mVideoAdapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}

	/**
	 * Creates a new connecting dialog on each call. Cancelling it with back closes the page
	 * through stopPage, and its key listener consumes the search key.
	 */
	private void showConnectingProgressDialog() {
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
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				return KeyEvent.KEYCODE_SEARCH == keyCode;
			}
		});
		connPd.show();

	}

	/**
	 * Moves the bar one step per handler message and posts the next step until it reaches what.
	 * Example: from 0 with what 3 the bar goes to 1, 2 and 3, and the fourth message stops. A
	 * target below the current value does nothing.
	 */
	protected void changeSDCardSizeBar(int what) {
		int progress = mSDCardSizeBar.getProgress();
		if (progress < what) {
			progress += 1;
			mSDCardSizeBar.setProgress(progress);
			handler.sendMessage(handler.obtainMessage(what, AppEnum.SDCARDFREESIZE));
		}
	}

	/**
	 * Runs only when both feature flags allow SD playback. It starts the usage bar, shows the
	 * recording row and queries the full action. The returned map becomes mSDFormatStatus, and its
	 * "recycle" value is posted as SDCARDFULLSTATUS.
	 */
	private void checkComponent() {
		if (mDevice.features.sdPlayback
				&& mDevice.jsonFeatures.sdPlayback) {
			handler.sendMessage(handler.obtainMessage(sdUsedProgress,
					AppEnum.SDCARDFREESIZE));
			handler.sendMessage(handler.obtainMessage(1,
					AppEnum.SDCARDISRECORDING));

			SDPlaybackController.getInstance().getSDFullAction(
					new SDPlaybackController.OnSDFullListener() {
						@Override
						public void onSDFull(Map<String, String> ret) {
							if (ret != null) {
								mSDFormatStatus = (HashMap<String, String>) ret;
								handler.sendMessage(handler.obtainMessage(
										Integer.parseInt(ret.get("recycle")),
										AppEnum.SDCARDFULLSTATUS));
							}
						}
					});
		}
	}

	/**
	 * Sends the joined name list to the controller and posts SDCARD_DELETE only when the callback
	 * map is null or empty.
	 */
	private void deleteItemsFromPlaybackList(String path, String nameList) {
		SDPlaybackController.getInstance().deleteFilesFromSDPlaybackList(path, nameList,
				new SDPlaybackController.OnSDDeleteListener() {
					@Override
					public void onDeleteFiles(Map<String, String> ret) {
						if (ret == null || ret.size() == 0) {
							handler.sendMessage(handler.obtainMessage(0,
									AppEnum.SDCARD_DELETE));
						}
					}
				});
	}

	/**
	 * Uses mDeleteBtn and mSettingsBtn, which are bound only on tablets, so it is called only on
	 * that path.
	 */
	private void setComponentEnable(boolean enableFlag) {
		mRefreshBtn.setEnabled(enableFlag);
		mDeleteBtn.setEnabled(enableFlag);

		if (enableFlag) {
			mSettingsBtn.setVisibility(View.VISIBLE);
			mRefreshBtn
					.setBackgroundResource(R.drawable.camera_playback__refresh_button_normal);
			mDeleteBtn
					.setBackgroundResource(R.drawable.camera_playback__delete_button_normal);
		} else {
			mSettingsBtn.setVisibility(View.GONE);
			mRefreshBtn
					.setBackgroundResource(R.drawable.camera_playback__refresh_button_disabled);
			mDeleteBtn
					.setBackgroundResource(R.drawable.camera_playback__delete_button_disabled);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Loger.d("onStop");
		// clear ends the thumbnail loop once the thread wakes or finishes its current pass.
		if (mThumbnailThread != null) {
			mThumbnailThread.clear();
		}
	}

	/**
	 * Dialog with two exclusive choices: continue recording sends "1" and stop sends "0". It is
	 * preset from CameraPlaybackPage.mFullStatus. A change closes the dialog and, with a network
	 * connection, saves the choice. The result comes back as SDCARDFULLSTATUS, or as -1 when the
	 * callback gets null.
	 */
	private void showSDFullMode() {
		final Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.playback_format_mode);
		Button btnCancel = (Button) dialog.getWindow().findViewById(
				R.id.buttonDone);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final CheckBox continueCheck = (CheckBox) dialog.getWindow()
				.findViewById(R.id.playback_continue_check);
		final CheckBox stopCheck = (CheckBox) dialog.getWindow().findViewById(
				R.id.playback_stop_recording_check);

		switch (CameraPlaybackPage.mFullStatus) {
		case 0:
			continueCheck.setChecked(false);
			stopCheck.setChecked(true);
			break;
		case 1:
			continueCheck.setChecked(true);
			stopCheck.setChecked(false);
			break;
		default:
			break;
		}

		continueCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox handlers compare against mFullStatus and update it before sending,
				// so the stored value changes even if the network check then fails.
				if (CameraPlaybackPage.mFullStatus == 1) {
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();
				} else {
					CameraPlaybackPage.mFullStatus = 1;
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();
					if (verifyNetworkState()) {
						showSavingProgressDialog();
						SDPlaybackController.getInstance().setSDFullAction("1",
								new SDPlaybackController.OnSDFullListener() {
									@Override
									public void onSDFull(Map<String, String> ret) {
										if (ret != null) {
											handler.sendMessage(handler
													.obtainMessage(
															Integer.parseInt(ret
																	.get("recycle")),
															AppEnum.SDCARDFULLSTATUS));
										} else {
											handler.sendMessage(handler
													.obtainMessage(-1,
															AppEnum.SDCARDFULLSTATUS));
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
				if (CameraPlaybackPage.mFullStatus == 0) {
					continueCheck.setChecked(false);
					stopCheck.setChecked(true);
					dialog.dismiss();
				} else {
					CameraPlaybackPage.mFullStatus = 0;
					continueCheck.setChecked(false);
					stopCheck.setChecked(true);
					dialog.dismiss();
					if (verifyNetworkState()) {
						showSavingProgressDialog();
						SDPlaybackController.getInstance().setSDFullAction("0",
								new SDPlaybackController.OnSDFullListener() {

									@Override
									public void onSDFull(Map<String, String> ret) {
										if (ret != null) {
											handler.sendMessage(handler
													.obtainMessage(
															Integer.parseInt(ret
																	.get("recycle")),
															AppEnum.SDCARDFULLSTATUS));
										} else {
											handler.sendMessage(handler
													.obtainMessage(-1,
															AppEnum.SDCARDFULLSTATUS));
										}
										savePd.dismiss();
									}

								});
					}
				}
			}
		});

		RelativeLayout continueLayout = (RelativeLayout) dialog.getWindow()
				.findViewById(R.id.playback_continue_layout);
		RelativeLayout stopLayout = (RelativeLayout) dialog.getWindow()
				.findViewById(R.id.playback_stop_layout);

		// The row handlers compare the checkbox state instead of mFullStatus. They leave
		// mFullStatus to be set by the SDCARDFULLSTATUS result.
		continueLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (continueCheck.isChecked()) {
					dialog.dismiss();
				} else {
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();
					if (verifyNetworkState()) {
						showSavingProgressDialog();
						SDPlaybackController.getInstance().setSDFullAction("1",
								new SDPlaybackController.OnSDFullListener() {
									@Override
									public void onSDFull(Map<String, String> ret) {
										if (ret != null) {
											handler.sendMessage(handler
													.obtainMessage(
															Integer.parseInt(ret
																	.get("recycle")),
															AppEnum.SDCARDFULLSTATUS));
										} else {
											handler.sendMessage(handler
													.obtainMessage(-1,
															AppEnum.SDCARDFULLSTATUS));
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
						SDPlaybackController.getInstance().setSDFullAction("0",
								new SDPlaybackController.OnSDFullListener() {
									@Override
									public void onSDFull(Map<String, String> ret) {
										if (ret != null) {
											handler.sendMessage(handler
													.obtainMessage(
															Integer.parseInt(ret
																	.get("recycle")),
															AppEnum.SDCARDFULLSTATUS));
										} else {
											handler.sendMessage(handler
													.obtainMessage(-1,
															AppEnum.SDCARDFULLSTATUS));
										}
										savePd.dismiss();
									}
								});
					}
				}
			}
		});

		dialog.show();
	}

	/**
	 * Reuses savePd if it exists. Its key listener consumes back and search, so the user cannot
	 * dismiss it; only the callbacks or the format result close it.
	 */
	private void showSavingProgressDialog() {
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
			savePd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return KeyEvent.KEYCODE_SEARCH == keyCode
							|| KeyEvent.KEYCODE_BACK == keyCode;
				}
			});
			savePd.show();
		}
	}

	/**
	 * Format is offered only for the statuses "ready", "full", "over_capacity" and
	 * "need_reinitialize". Other statuses disable the row and show the hint. It is enabled when
	 * recording is off ("enable" is "0") or the card needs reinitializing; otherwise the row is
	 * left as it is. If either map is missing, the check is posted again and the row is disabled.
	 */
	protected void initFormatStatus() {
		if (mSDCardStatus != null && mSDCardStatus.size() > 0
				&& mSDFormatStatus != null && mSDFormatStatus.size() > 0) {

			String status = mSDCardStatus.get("status");
			String recoding = mSDFormatStatus.get("enable");

			if (!"ready".equals(status) && !"full".equals(status)
					&& !"over_capacity".equals(status)
					&& !"need_reinitialize".equals(status)) {// not
																// normal
				mSDCardFormatLayout.setClickable(false);
				mSDFormatHint.setVisibility(View.VISIBLE);
			} else if ("0".equals(recoding)
					|| "need_reinitialize".equals(status)) {// stop
															// recording
				mSDCardFormatLayout.setClickable(true);
				mSDCardFormatLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showFormatDialog();
							}
						});
				mSDFormatTitle.setTextColor(Color.BLACK);
				mSDFormatHint.setVisibility(View.GONE);
			}
		} else {
			handler.sendMessage(handler.obtainMessage(0,
					AppEnum.SDCARDFORMATSTATUS));
			mSDCardFormatLayout.setClickable(false);
		}
	}

	/**
	 * Asks for confirmation, then requests a format. The result code goes to the handler as
	 * SDCARDFORMAT, which closes the progress dialog. The confirmation is shown only while the
	 * hosting Activity is not finishing.
	 */
	private void showFormatDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog((Activity) getContext());
		dialog.setMessage(R.string.warning,
				R.string.camera_playback_settings_format_msg);

		dialog.setButtonText(R.string.cancel, R.string.doneSet);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				SDPlaybackController.getInstance().setSDFormat(
						new SDPlaybackController.OnSDFormatListener() {
							@Override
							public void onFormat(int code) {
								handler.sendMessage(handler.obtainMessage(code,
										AppEnum.SDCARDFORMAT));
							}
						});
				// Shown after the format request is sent; the SDCARDFORMAT event dismisses it.
				showFormatingProgressDialog();
			}
		});
		
		if (!((Activity)getContext()).isFinishing())  {
			dialog.show();
		}
	}

	/**
	 * Uses the same lazily created savePd as the saving dialog, with the formatting message, and
	 * also blocks back and search.
	 */
	private void showFormatingProgressDialog() {
		if (savePd != null) {
			savePd.setMessage(context
					.getString(R.string.camera_playback_settings_formating));
			savePd.show();
		} else {
			savePd = new ProgressDialog(context);
			savePd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			savePd.setMessage(context
					.getString(R.string.camera_playback_settings_formating));
			savePd.setCanceledOnTouchOutside(false);
			savePd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			savePd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return KeyEvent.KEYCODE_SEARCH == keyCode
							|| KeyEvent.KEYCODE_BACK == keyCode;
				}
			});
			savePd.show();
		}
	}

	/**
	 * On phones, back while the settings panel is open (the list panel is GONE) returns to the
	 * list and consumes the key. Every other key or case goes to PageView.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!DeviceInfo.isTablet(getContext())) {
				if (this.mPlaybackListLayout.getVisibility() == View.GONE) {
					this.mPlaybackListLayout.setVisibility(View.VISIBLE);
					this.mPLaybackSettingsLayout.setVisibility(View.GONE);
					mRefreshBtn.setVisibility(View.VISIBLE);
					mTitleName
							.setText(R.string.camera_playback_txt);
					handled = true;
				}
			}
			break;
		default:
			break;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
