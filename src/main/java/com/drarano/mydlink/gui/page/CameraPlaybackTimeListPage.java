/*
 * Shows the hourly recording slots stored on a camera's SD card for one day, and lets the user
 * open a slot, delete slots, and change SD-card settings such as what happens when the card is
 * full and formatting it. The constructors build the views and read the day's path and title from
 * the bundle in CameraSettings. They attach the current device to SDPlaybackController and post
 * SDCARDOK to the Handler, which starts the first page request. Every controller callback hands
 * its result back as a Handler message whose obj is an AppEnum, so list, dialog and settings
 * updates run in handleMessage. Phone and tablet layouts bind different views and listeners, so
 * each path touches only the fields bound for that device type.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomProgressDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.CameraPlaybackAdapter;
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
import com.drarano.mydlinkbase.util.PhoneStateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PageView that several listeners and async callbacks drive through shared state: mVideoList,
 * currentPage, moreBtnEnable and the adapter's edit mode.
 */
public class CameraPlaybackTimeListPage extends PageView {
	private Context context;
	private ArrayList<PlaybackListItem> mVideoList;
	private AdvancedDevice mDevice;
	private CameraPlaybackAdapter mPlaybackAdapter;
	private View mHeaderView;
	private RelativeLayout mHeaderViewLayout;
	private CheckBox mCheckAllBox;
	private LinearLayout mPlaybackListLayout;
	private LinearLayout mPLaybackSettingsLayout;
	private LinearLayout mDeleteTip;
	private LinearLayout mDeleteLayout;
	private LinearLayout mBottomSettingLayout;
	private LinearLayout mSettingsLayout;
	private LinearLayout mNoVideoLayout;
	private ImageView mDeleteViewBg;
	private TextView mTitleName;
	private Button mDoneBtn;
	private Button mCancelBtn;
	private LinearLayout mToolbarLayout;
	private LinearLayout mBackBtn;
	private TextView back_title_text;
	private TextView mTitle;
	private Button mDeleteBtn;
	private Button mSettingsBtn;
	private LinearLayout mBottomDeleteLayout;
	private Button mDoneDeleteBtn;
	private Button mCancelDeleteBtn;
	private LinearLayout mSDCardFormatBottomLayout;
	private ListView mPlaybackListView;
	private LinearLayout mListViewLayout;
	private Button mRefreshBtn;
	private TextView mNoClipsTxt;
	private View mFooterView;
	private LinearLayout mMoreView;
	private CustomProgressDialog connPd;
	private CustomProgressDialog refreshPd;
	private ProgressDialog savePd;
	private LinearLayout mSDCardFullLayout;
	private TextView mSDFullTitle;
	private TextView mSDFullTipText;
	private ProgressBar mSDCardSizeBar;
	/**
	 * Target value for the SD-usage progress bar, read from the incoming bundle and passed on
	 * unchanged to the video page.
	 */
	private int sdUsedProgress;
	private TextView mSDAvailableTitle;
	private TextView mSDCardFreeSizeText;
	private String sdUsedString;
	private LinearLayout mSDCardFormatLayout;
	private TextView mSDFormatTitle;
	private TextView mSDFormatHint;
	private HashMap<String, String> mSDCardStatus;
	/**
	 * 1-based page number sent to getSDPlaybackTimeList; Refresh resets it to 1 and the footer's
	 * More view advances it.
	 */
	private int currentPage = 1;
	/**
	 * Total page count from the last reply's "total_page"; a value above currentPage means more
	 * slots can be fetched.
	 */
	private int totalNum = 0;
	/**
	 * Drives the footer's More view in showMoreBtn; it only changes when a reply reports a
	 * non-zero page count, so it otherwise keeps its earlier value.
	 */
	private boolean moreBtnEnable = false;
	/**
	 * Reply map from getSDFullAction; initFormatStatus reads its "enable" key.
	 */
	private HashMap<String, String> mSDFormatStatus;
	private PopupWindow calenderWindow;
	/**
	 * Day path from the incoming bundle; page requests and deletes use it, and each slot's path is
	 * built as currentParam + "/" + slot param.
	 */
	private String currentParam;
	private String currentTitle;

	public CameraPlaybackTimeListPage(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		initView();
	}

	public CameraPlaybackTimeListPage(Context context, AttributeSet attrs,
			int defStyle) {

		super(context, attrs, defStyle);

		this.context = context;
		initView();
	}

	public CameraPlaybackTimeListPage(Context context) {
		super(context);

		this.context = context;
		initView();
	}

	/**
	 * Builds the view tree, then runs dialog setup, data setup and listener setup in that order,
	 * and finally posts SDCARDOK so loading starts from the Handler.
	 */
	private void initView() {
		View page = LayoutInflater.from(getContext()).inflate(
				R.layout.camera_playback_timelist_page, null);
		addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// ---------- playback list ---------- //
		mPlaybackListView = (ListView) page
				.findViewById(R.id.camera_playback_list);

		mSettingsLayout = (LinearLayout) page
				.findViewById(R.id.camera_playback_settings);
		mListViewLayout = (LinearLayout) page
				.findViewById(R.id.camera_playback_listview_layout);
		mSDFullTitle = (TextView) page
				.findViewById(R.id.camera_playback_settings_full_txt);
		mSDFullTipText = (TextView) page
				.findViewById(R.id.camera_playback_settings_full_hint);
		mSDFormatTitle = (TextView) page
				.findViewById(R.id.camrea_playback_settings_format_txt);
		mSDFormatHint = (TextView) page
				.findViewById(R.id.camrea_playback_settings_format_hint);
		mNoClipsTxt = (TextView) page.findViewById(R.id.camera_playback_no_video);
		mSDCardFullLayout = (LinearLayout) page
				.findViewById(R.id.camrera_playback_setting_full_sdcard_layout);
		mSDCardFormatLayout = (LinearLayout) page
				.findViewById(R.id.camera_playback_setting_format_sdcard_layout);
		mSDCardSizeBar = (ProgressBar) page
				.findViewById(R.id.camera_playback_progress);
		mSDAvailableTitle = (TextView) page
				.findViewById(R.id.camera_playback_available_space_title);
		mSDCardFreeSizeText = (TextView) page
				.findViewById(R.id.camera_playback_available_space_txt);

		// ---------- common button ---------- //
		mRefreshBtn = (Button) page.findViewById(R.id.camera_playback_refresh_btn);

		// ---------- delete layout ---------- //
		mBottomDeleteLayout = (LinearLayout) findViewById(R.id.camera_playback_delete_layout);

		// ---------- pad / phone ---------- //
		if (DeviceInfo.isTablet(getContext())) {
			mToolbarLayout = (LinearLayout) page
					.findViewById(R.id.camera_playback_toolbar_layout);
			back_title_text = (TextView) page.findViewById(R.id.back_title_text);
			mDeleteBtn = (Button) page.findViewById(R.id.camera_playback_delete_btn);
			mSettingsBtn = (Button) page
					.findViewById(R.id.camera_playback_settings_btn);
			mSDCardFormatBottomLayout = (LinearLayout) page
					.findViewById(R.id.camera_playback_bottom_format_layout);
			mBackBtn = (LinearLayout) page
					.findViewById(R.id.navigator_playback_back_button);
			mTitle = (TextView) page
					.findViewById(R.id.camera_playback_listview_divider);
			mDoneDeleteBtn = (Button) page
					.findViewById(R.id.camera_playback_delete_done);
			mCancelDeleteBtn = (Button) page
					.findViewById(R.id.camera_playback_delete_cancel);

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

		// ---------- init other ---------- //
		mVideoList = new ArrayList<PlaybackListItem>();
		// The device is read once here; initSDCardClt attaches it and checkComponent reads its
		// feature flags.
		mDevice = DeviceProvider.getInstance().getCurrentDevice();
		mPlaybackAdapter = new CameraPlaybackAdapter(context, mVideoList);

		// ---------- add header for listview ---------- //
		mHeaderView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.playback_header, null, false);
		mHeaderViewLayout = (RelativeLayout) mHeaderView
				.findViewById(R.id.playback_check_all);
		mCheckAllBox = (CheckBox) mHeaderView
				.findViewById(R.id.playback_all_checkbox);

		// The check-all row stays hidden until delete mode is entered, though the header view
		// itself is always in the list.
		mHeaderViewLayout.setVisibility(View.GONE);
		mPlaybackListView.addHeaderView(mHeaderView);

		// ---------- add footer for lisview ---------- //
		mFooterView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.playback_footerview, null, false);
		mMoreView = (LinearLayout) mFooterView
				.findViewById(R.id.playback_footerview_more);
		mMoreView.setVisibility(View.GONE);
		// Passing false makes the footer row unselectable, so taps reach only mMoreView's own
		// click listener.
		mPlaybackListView.addFooterView(mFooterView, null, false);
		mPlaybackListView.setAdapter(mPlaybackAdapter);

		// refreshPd must exist before the Refresh listener can show it; initData creates connPd
		// and shows it right away.
		initRefreshingProgressDialog();
		initData();
		initListener();
		// Posting instead of calling directly lets the request start after construction has
		// finished; initData has already attached the device to the controller.
		handler.sendMessage(handler.obtainMessage(0, AppEnum.SDCARDOK));
	}

	private void initData() {
		// The bundle is shared through the CameraSettings singleton, and this page writes the same
		// keys back when it opens a slot; when it is null, the title and param stay null.
		Bundle bundle = CameraSettings.Instance().getBundle();
		if (bundle != null) {
			currentParam = bundle.getString("param");
			currentTitle = bundle.getString("title");
			sdUsedProgress = bundle.getInt("sdUsedProgress");
			sdUsedString = bundle.getString("sdUsedString");
		}

		if (DeviceInfo.isTablet(getContext())) {
			mTitle.setText(currentTitle);
			back_title_text.setText(currentTitle);
		} else {
			mTitleName.setText(currentTitle);
		}

		// Shows the loading dialog that the SDSHOWDATA message dismisses after the first page
		// arrives.
		showConnectingProgressDialog();
		initSDCardClt();
	}

	private void initListener() {
		mRefreshBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					// A refresh starts over, so the page number resets and the list is cleared
					// before new items are appended.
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
			public void onClick(View v) {
				if (verifyNetworkState()) {
					connPd.show();
					// When the list is empty the next request asks for page 1 again; otherwise it
					// asks for the following page. With 2 pages total and page 1 loaded, a tap
					// asks for page 2.
					if (mVideoList != null && mVideoList.size() == 0) {
						currentPage = 1;
					} else {
						currentPage++;
					}
					getSDPlaybackData(false);
				}
			}
		});

		// ---------- delete items ---------- //

		mHeaderViewLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole header row toggles the checkbox, and the new state is copied to every
				// item's check flag.
				mCheckAllBox.setChecked(!mCheckAllBox.isChecked());
				if (mCheckAllBox.isChecked()) {
					for (int i = 0; i < mVideoList.size(); i++) {
						((PlaybackListItem) mVideoList.get(i))
								.setmCheckFlag(true);
					}
					mPlaybackAdapter.notifyDataSetChanged();
				} else {
					for (int i = 0; i < mVideoList.size(); i++) {
						((PlaybackListItem) mVideoList.get(i))
								.setmCheckFlag(false);
					}
					mPlaybackAdapter.notifyDataSetChanged();
				}
			}
		});

		mPlaybackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With a header added, the ListView's adapter wraps CameraPlaybackAdapter, and the
				// id it returns is used here as an index into mVideoList.
				int currentPosition = (int) parent.getAdapter().getItemId(
						position);

				// In edit mode a tap toggles the row's checkbox and keeps check-all consistent:
				// unchecking any row clears it, and checking the last unchecked row sets it.
				if (mPlaybackAdapter.getEditMode()) {
					// The row's tag is cast to CameraPlaybackPage's ViewHolder, so the adapter's
					// rows must carry that holder type.
					CameraPlaybackPage.ViewHolder holder = (CameraPlaybackPage.ViewHolder) view.getTag();
					holder.itemCheck.toggle();
					((PlaybackListItem) mVideoList.get(currentPosition))
							.setmCheckFlag(holder.itemCheck.isChecked());
					if (!holder.itemCheck.isChecked()) {
						mCheckAllBox.setChecked(false);
					}
					int checkedNum = 0;
					for (int i = 0; i < mVideoList.size(); i++) {
						if (((PlaybackListItem) mVideoList.get(i))
								.getmCheckFlag())
							checkedNum++;
					}
					if (checkedNum == mVideoList.size() && mVideoList.size() > 0)
						mCheckAllBox.setChecked(true);
					mPlaybackAdapter.notifyDataSetChanged();
				} else {
					if (verifyNetworkState()) {
						Bundle bundle = new Bundle();
						bundle.putString("videoDate", currentTitle);
						// Example: currentParam "X" and a slot param "13" give "X/13" as the path
						// for the video list page.
						bundle.putString("param", currentParam + "/"
								+ ((PlaybackListItem) mVideoList.get(currentPosition)).getmParam());
						bundle.putString("title", ((PlaybackListItem) mVideoList.get(currentPosition)).getmTitle());
						bundle.putInt("sdUsedProgress", sdUsedProgress);
						bundle.putString("sdUsedString", sdUsedString);
						// Stores the bundle where the next page reads its input, the same way
						// initData reads this page's input.
						CameraSettings.Instance().setBundle(bundle);
						if (DeviceInfo.isTablet(getContext())) {
							((MainActivityForPad) getContext())
									.setNavigatorBarVisible(false);
						}
						startPage(new CameraPlaybackVideoListPage(context));
					}
				}

			}
		});

		// Phone and tablet each get their own listeners, because each binds only its own views in
		// initView.
		if (DeviceInfo.isTablet(getContext())) {
			initListenersForPad();
		} else {
			initListenersForPhone();
		}
	}

	private void initListenersForPhone() {
		mDeleteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering delete mode hides paging, settings and refresh, shows the delete bar
				// and check-all row, and clears every item's check flag.
				mMoreView.setVisibility(View.GONE);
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

		mDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If any item is checked, the confirm dialog handles the deletion; otherwise edit
				// mode ends at once and the empty-list state is checked again.
				ArrayList<PlaybackListItem> deleteList = new ArrayList<PlaybackListItem>();
				for (int i = 0; i < mVideoList.size(); i++) {
					if (((PlaybackListItem) mVideoList.get(i)).getmCheckFlag())
						deleteList.add(mVideoList.get(i));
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
				// Runs even while the confirm dialog is open, so the More view returns according
				// to moreBtnEnable.
				showMoreBtn();
			}
		});

		mCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPlaybackPage();
				mPlaybackAdapter.setEditMode(false);
				mPlaybackAdapter.notifyDataSetChanged();
				showMoreBtn();
			}
		});

		// Swaps the list panel for the settings panel; onKeyDown swaps it back when Back is
		// pressed.
		mSettingsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyNetworkState()) {
					mTitleName.setText(R.string.camrea_playback_settings);
					mPlaybackListLayout.setVisibility(View.GONE);
					mPLaybackSettingsLayout.setVisibility(View.VISIBLE);
					mRefreshBtn.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Tablet variant: delete mode also disables the toolbar through setComponentEnable, and
	 * settings are toggled by the settings button's selected state.
	 */
	private void initListenersForPad() {
		// ---------- delete done ---------- //
		mDoneDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<PlaybackListItem> deleteList = new ArrayList<PlaybackListItem>();
				for (int i = 0; i < mVideoList.size(); i++) {
					if (((PlaybackListItem) mVideoList.get(i)).getmCheckFlag())
						deleteList.add(mVideoList.get(i));
				}
				// Same flow as on phones, but leaving edit mode here also re-enables the toolbar
				// buttons.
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

		// ---------- cancel delete ---------- //
		mCancelDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBottomDeleteLayout.setVisibility(View.GONE);
				mHeaderViewLayout.setVisibility(View.GONE);
				mPlaybackAdapter.setEditMode(false);
				mPlaybackAdapter.notifyDataSetChanged();
				setComponentEnable(true);
				showMoreBtn();
			}
		});

		// ---------- enter delete mode ---------- //
		mDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMoreView.setVisibility(View.GONE);
				mBottomDeleteLayout.setVisibility(View.VISIBLE);
				mHeaderViewLayout.setVisibility(View.VISIBLE);
				setComponentEnable(false);
				mCheckAllBox.setChecked(false);
				mPlaybackAdapter.setEditMode(true);
				for (int i = 0; i < mVideoList.size(); i++) {
					((PlaybackListItem) mVideoList.get(i)).setmCheckFlag(false);
				}
				mPlaybackAdapter.notifyDataSetChanged();
			}
		});

		mBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPage();
			}
		});
		mSettingsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state records whether settings are open. Closing them restores the
				// toolbar and lets checkClipsLength decide between the list and the no-clips text.
				if (mSettingsBtn.isSelected()) {
					mSettingsBtn.setSelected(false);
					mToolbarLayout.setVisibility(View.VISIBLE);
					mSettingsLayout.setVisibility(View.GONE);
					checkClipsLength();
				} else {
					mSettingsBtn.setSelected(true);
					mSettingsLayout.setVisibility(View.VISIBLE);
					mToolbarLayout.setVisibility(View.GONE);
					mListViewLayout.setVisibility(View.GONE);
					mNoClipsTxt.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Restores the normal list chrome after delete mode. The null checks let tablets use it too,
	 * where the phone-only views were never bound.
	 */
	private void resetPlaybackPage() {
		if (mBottomSettingLayout != null)
			mBottomSettingLayout.setVisibility(View.VISIBLE);
		mRefreshBtn.setVisibility(View.VISIBLE);
		if (mDeleteTip != null)
			mDeleteTip.setVisibility(View.GONE);
		mBottomDeleteLayout.setVisibility(View.GONE);
		mHeaderViewLayout.setVisibility(View.GONE);
	}

	/**
	 * Works on views bound only in the tablet layout, so it is called only on tablet paths.
	 */
	private void setComponentEnable(boolean enableFlag) {
		mRefreshBtn.setEnabled(enableFlag);
		mDeleteBtn.setEnabled(enableFlag);
		if (enableFlag) {
			mSettingsBtn.setVisibility(View.VISIBLE);
			mRefreshBtn.setBackgroundResource(R.drawable.camera_playback__refresh_button_normal);
			mDeleteBtn.setBackgroundResource(R.drawable.camera_playback__delete_button_normal);
		} else {
			mSettingsBtn.setVisibility(View.GONE);
			mRefreshBtn.setBackgroundResource(R.drawable.camera_playback__refresh_button_disabled);
			mDeleteBtn.setBackgroundResource(R.drawable.camera_playback__delete_button_disabled);
		}
	}

	/**
	 * Created once and reused by every Refresh tap; it cannot be cancelled, so only the
	 * SDREFRESHDATA message closes it.
	 */
	private void initRefreshingProgressDialog() {
		refreshPd = new CustomProgressDialog(getContext());
		refreshPd.setCanceledOnTouchOutside(false);
		refreshPd.setCancelable(false);
		refreshPd.setMessage(getResources().getString(R.string.refreshing));
	}

	/**
	 * Turns an hour into a 12-hour label: 0 gives "00:00 AM", 12 gives "12:00 PM", and 13 gives
	 * "01:00 PM". Input is taken mod 24, so 24 gives "00:00 AM". A negative remainder matches
	 * neither branch and returns null.
	 */
	private String formatHour(int hour) {
		int hourNumber = hour % 24;
		String formatString = null;

		if (hourNumber >= 12 && hourNumber < 24) {
			if (hourNumber == 12) {
				formatString = String.format("%02d", hourNumber) + ":00 PM";
			} else {
				formatString = String.format("%02d", hourNumber - 12) + ":00 PM";
			}
		} else if (hourNumber >= 0 && hourNumber < 12) {
			formatString = String.format("%02d", hourNumber) + ":00 AM";
		}
		return formatString;
	}

	/**
	 * Requests one page of hour slots for currentParam. The callback appends items to mVideoList
	 * and then posts SDREFRESHDATA or SDSHOWDATA so the matching dialog is closed on the Handler's
	 * thread.
	 */
	private void getSDPlaybackData(final boolean refreshBtn) {

		SDPlaybackController.getInstance().getSDPlaybackTimeList(currentParam, currentPage,
				new SDPlaybackController.OnSDPlaybackList() {
					@Override
					public void onSDPlaybackList(Map<String, String> ret) {
						if (ret != null) {
							// A missing "total_page" key or non-numeric text here throws inside
							// the callback.
							totalNum = Integer.valueOf((String) ret.get("total_page"));

							if (totalNum != 0) {
								String[] items;
								String itemStr = ret.get("items");

								// Entries are separated by ':' and fields by '|', and only the
								// first field, the hour, is used. Example: "08|a:13|b" adds two
								// slots with params "08" and "13".
								if (itemStr.contains(":")) {
									String[] dateList = itemStr.split(":");
									for (String s : dateList) {
										items = s.split("\\|");
										setListItem(items);
										// Sorting after each append keeps mVideoList ordered by
										// PlaybackListItem's own comparison.
										Collections.sort(mVideoList);
									}
								} else {
									items = itemStr.split("\\|");
									setListItem(items);
									Collections.sort(mVideoList);
								}

								// Example: with total_page 3 and currentPage 2, More stays
								// available; on page 3 it is hidden.
								if (totalNum > currentPage) {
									moreBtnEnable = true;
								} else {
									moreBtnEnable = false;
								}
							}
						}

						// Messages are posted even when ret is null, so the loading dialog is
						// still dismissed on failure.
						if (refreshBtn) {
							handler.sendMessage(handler.obtainMessage(0, AppEnum.SDREFRESHDATA));
						} else {
							handler.sendMessage(handler.obtainMessage(0, AppEnum.SDSHOWDATA));
						}
					}

					// Builds one row. Param "23" gives the title "11:00 PM - 00:00 AM", because
					// formatHour wraps 24 to 0.
					private void setListItem(String[] items) {
						String time = formatHour(Integer.valueOf(items[0])) + " - "
								+ formatHour(Integer.valueOf(items[0]) + 1);
						PlaybackListItem mItem = new PlaybackListItem();
						mItem.setmParam(items[0]);
						mItem.setmTitle(time);
						mItem.setmCheckFlag(false);
						mVideoList.add(mItem);
					}
				});
	}

	public void listSort(List<PlaybackListItem> list) {
		new ArrayList<String>();
		for (PlaybackListItem Item : list) {
			Integer.parseInt(Item.getmParam());
		}
	}

	/**
	 * Created with the default constructor, so it runs on the looper of the thread that builds the
	 * page. Every message posted in this file carries its AppEnum kind in obj and an int argument
	 * in what.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch ((AppEnum) msg.obj) {
			case SDCARDOK:
				// Starts the SD-card status requests and the first page request together.
				checkComponent();
				getSDPlaybackData(false);
				break;
			case SDCARDISRECORDING:
				mSDAvailableTitle.setTextColor(Color.BLACK);
				mSDCardFreeSizeText.setVisibility(View.VISIBLE);
				// Shows the usage text passed in from the previous page, then moves on to the
				// format-status check.
				mSDCardFreeSizeText.setText(sdUsedString);
				handler.sendMessage(handler.obtainMessage(0,
						AppEnum.SDCARDFORMATSTATUS));

				break;
			case SDCARDFREESIZE:
				// Here what is the target progress; each message moves the bar one step toward it.
				changeSDCardSizeBar(msg.what);
				break;
			case SDCARDFULLSTATUS:
				// what holds the parsed "recycle" value, or -1 when the request failed. Any value
				// other than -1 enables the full-card row.
				if (msg.what != -1) {
					mSDFullTipText.setVisibility(View.VISIBLE);
					mSDCardFullLayout.setClickable(true);
					mSDCardFullLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showSDFullMode();
								}
							});
					mSDFullTitle.setTextColor(Color.BLACK);
				}

				switch (msg.what) {
				case -1:
					// On failure the status requests run again through checkComponent.
					checkComponent();
					break;
				case 0:
					// The value is stored in a static field on CameraPlaybackPage, which
					// showSDFullMode reads to pre-check its options: 0 is stop recording and 1 is
					// continue.
					CameraPlaybackPage.mFullStatus = msg.what;
					mSDFullTipText.setText(R.string.camera_playback_settings_full_stop_hint);
					break;
				case 1:
					CameraPlaybackPage.mFullStatus = msg.what;
					mSDFullTipText.setText(R.string.camera_playback_settings_full_hint);
					break;
				}
				break;
			case CONNECT_FAIL:
				// Asks the parent container to start again; the parent must be a PageContainer.
				PageContainer container = (PageContainer) getParent();
				container.onNewStart();
				break;
			case SDREFRESHDATA:
				// Refresh and first load differ only in which progress dialog they close.
				refreshSDplaybackData();
				refreshPd.dismiss();
				showMoreBtn();
				checkClipsLength();
				break;
			case SDSHOWDATA:
				refreshSDplaybackData();
				connPd.dismiss();
				showMoreBtn();
				checkClipsLength();
				break;
			case SDCARDFORMATSTATUS:
				initFormatStatus();
				break;
			case SDCARDFORMAT:
				if (savePd.isShowing()) {
					savePd.dismiss();
				}

				// A result code of 200 restarts the container. Any other code shows a
				// format-failed toast.
				if (msg.what == 200) {
					PageContainer parent = (PageContainer) getParent();
					parent.onNewStart();
				} else {
					String formatFail = getResources()
							.getString(R.string.camera_playback_settings_format_fail);
					Toast.makeText(context, formatFail, Toast.LENGTH_SHORT).show();
				}
				// Kinds with no case here, such as SDCARD_DELETE, are ignored.
				break;
			}
		}
	};

	/**
	 * Shows the list or the empty state, depending on whether mVideoList has items, and enables or
	 * disables delete to match, using whichever views the device type bound.
	 */
	private void checkClipsLength() {
		if (mVideoList != null && mVideoList.size() != 0) {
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
		} else if (DeviceInfo.isTablet(getContext())) {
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
	}

	@Override
	public void onResume() {
		if (DeviceInfo.isTablet(getContext())) {
			((MainActivityForPad) getContext()).setNavigatorBarVisible(false);
		}

		// Sets the adapter again so the list is rebuilt when the page comes back into view.
		mPlaybackListView.setAdapter(mPlaybackAdapter);

		super.onResume();
	}

	/**
	 * Both buttons reset the cancel flag in CameraSettings; Cancel also tells the responder to go
	 * to the default page.
	 */
	public void showReconnectDialog() {
		Dialog dialog = new Dialog(context, R.style.popupDialog);
		dialog.setContentView(R.layout.routerdashboard_dialog);
		dialog.setCanceledOnTouchOutside(false);
		((TextView) dialog.getWindow().findViewById(R.id.txtTitle))
				.setText(R.string.connection_failed_title);
		((TextView) dialog.getWindow().findViewById(R.id.txtMessage))
				.setText(R.string.connection_setting_failed);

		final Dialog dialogToClose = dialog;
		Button btnYes = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnYes.setText(R.string.Yes);
		btnYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogToClose.dismiss();
				CameraSettings.Instance().setCancelFlag(false);
			}
		});

		Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogToClose.dismiss();
				CameraSettings.Instance().setCancelFlag(false);

				Bundle bundle = new Bundle();
				bundle.putBoolean("defaultPage", true);
				notifyResponder(bundle);
			}
		});

		dialog.show();
	}

	// attach the current device to the SD playback controller
	private void initSDCardClt() {
		SDPlaybackController.getInstance().attach(mDevice);
	}

	private void refreshSDplaybackData() {
		if (mVideoList != null && mVideoList.size() > 0) {
			mPlaybackAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Must run after moreBtnEnable is updated, which is why the Handler calls it after each page
	 * is loaded.
	 */
	private void showMoreBtn() {
		if (moreBtnEnable) {
			mMoreView.setVisibility(View.VISIBLE);
		} else {
			mMoreView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false and shows an airplane-mode or no-internet dialog when there is no connection;
	 * callers skip their request in that case.
	 */
	private boolean verifyNetworkState() {
		if (!PhoneStateUtil.hasInternet(context)) {
			if (PhoneStateUtil.isAirplaneModeOn(context)) {
				DialogUtil.getInstance().showAirModeDialog(context);
			} else {
				DialogUtil.getInstance().showNoInternetDialog(context);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each call builds a new dialog. Cancelling it leaves the page through stopPage, and the key
	 * listener consumes only the Search key.
	 */
	private void showConnectingProgressDialog() {
		connPd = new CustomProgressDialog(context);
		connPd.setMessage(context.getString(R.string.progressLoadSettings));
		connPd.setCanceledOnTouchOutside(false);
		connPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
	 * Moves the bar one step and posts itself again until it reaches what. Example: going from 0
	 * to 40 takes 40 messages, which animates the bar.
	 */
	protected void changeSDCardSizeBar(final int what) {
		int progress = mSDCardSizeBar.getProgress();
		if (progress < what) {
			mSDCardSizeBar.setProgress(++progress);
			handler.sendMessage(handler.obtainMessage(what,
					AppEnum.SDCARDFREESIZE));
		}
	}

	/**
	 * Runs only when both feature sources report SD playback. It starts the usage bar, the
	 * recording/format chain and an async full-action request whose "recycle" value becomes
	 * SDCARDFULLSTATUS.
	 */
	private void checkComponent() {
		if (mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback) {

			handler.sendMessage(handler.obtainMessage(sdUsedProgress,
					AppEnum.SDCARDFREESIZE));
			handler.sendMessage(handler.obtainMessage(1,
					AppEnum.SDCARDISRECORDING));
			SDPlaybackController.getInstance().getSDFullAction(
					new SDPlaybackController.OnSDFullListener() {

						@Override
						public void onSDFull(Map<String, String> ret) {
							if (ret != null) {
								// The cast assumes the controller returns a HashMap, because the
								// field's type is HashMap.
								mSDFormatStatus = (HashMap<String, String>) ret;
								handler.sendMessage(handler.obtainMessage(
										Integer.parseInt(ret.get("recycle"))
												, AppEnum.SDCARDFULLSTATUS));
							}
						}					
					});
		}
	}

	/**
	 * A dialog with two mutually exclusive options. Each checkbox and each row sends
	 * setSDFullAction with "1" to continue or "0" to stop, and only when the choice differs from
	 * the current one.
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

		// Pre-checks the option that matches the shared static status; any other value leaves both
		// boxes as the layout set them.
		switch (CameraPlaybackPage.mFullStatus) {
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
				// A CheckBox toggles itself before onClick runs, so both boxes are set again here
				// explicitly. The checkbox handlers compare with the static status, while the row
				// handlers below compare with the box state.
				if (CameraPlaybackPage.mFullStatus == 1) {
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();
				} else {
					// The static status is updated before the request; a reply later overwrites it
					// with the camera's "recycle" value.
					CameraPlaybackPage.mFullStatus = 1;
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();

					if (verifyNetworkState()) {
						showSavingProgressDialog();

						SDPlaybackController.getInstance().setSDFullAction(
								"1",
								new SDPlaybackController.OnSDFullListener() {

									@Override
									public void onSDFull(Map<String, String> ret) {
										if (ret != null) {
											// Routes the camera's reply, or -1 on a null reply,
											// through the Handler so the status text updates on
											// the Handler's thread.
											handler.sendMessage(handler
													.obtainMessage(
															Integer.parseInt(ret
																	.get("recycle")),
															AppEnum.SDCARDFULLSTATUS));
										} else {
											handler.sendMessage(handler
													.obtainMessage(
															-1,
															AppEnum.SDCARDFULLSTATUS));
										}
										// The saving dialog blocks Back, so it is closed here when
										// the reply arrives.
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

						SDPlaybackController.getInstance().setSDFullAction(
								"0",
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
													.obtainMessage(
															-1,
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
		continueLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row of the option already chosen only closes the dialog.
				if (continueCheck.isChecked()) {
					dialog.dismiss();
				} else {
					continueCheck.setChecked(true);
					stopCheck.setChecked(false);
					dialog.dismiss();

					if (verifyNetworkState()) {
						showSavingProgressDialog();

						SDPlaybackController.getInstance().setSDFullAction(
								"1",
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
													.obtainMessage(
															-1,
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

						SDPlaybackController.getInstance().setSDFullAction(
								"0",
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
													.obtainMessage(
															-1,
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
	 * savePd is shared with the formatting dialog; a later call reuses it with a new message. Back
	 * and Search are consumed so only code can close it.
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
	 * Enables Format only when the card status is ready, full, over_capacity or need_reinitialize,
	 * and either recording is off ("enable" is "0") or the card needs reinitializing.
	 */
	protected void initFormatStatus() {
		if (mSDCardStatus != null && mSDCardStatus.size() > 0
				&& mSDFormatStatus != null && mSDFormatStatus.size() > 0) {
			String status = mSDCardStatus.get("status");
			String recoding = mSDFormatStatus.get("enable");

			if ("ready".equals(status) || "full".equals(status)
					|| "over_capacity".equals(status)
					|| "need_reinitialize".equals(status)) {
				if ("0".equals(recoding) || "need_reinitialize".equals(status)) {
					mSDCardFormatLayout.setClickable(true);
					mSDCardFormatLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showFormatDialog();
								}
							});
					mSDFormatTitle.setTextColor(Color.BLACK);
					mSDFormatHint.setVisibility(View.GONE);
				}
			} else {
				mSDCardFormatLayout.setClickable(false);
				mSDFormatHint.setVisibility(View.VISIBLE);
			}
		} else {
			// When either map is null or empty, the check is posted again, so the Handler calls
			// this method on a later pass.
			handler.sendMessage(handler.obtainMessage(0,
					AppEnum.SDCARDFORMATSTATUS));
			mSDCardFormatLayout.setClickable(false);
		}
	}

	/**
	 * Cancel only closes the dialog and leaves edit mode on. Confirm sends the delete and then
	 * always leaves edit mode, even when there is no network.
	 */
	private void showDeleteClipsDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(
				(Activity) getContext());
		dialog.setMessage(R.string.warning, R.string.remove_clips_message);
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
					ArrayList<PlaybackListItem> deleteList = new ArrayList<PlaybackListItem>();
					StringBuilder mCurrrentSelectedNames = new StringBuilder();

					for (int i = 0; i < mVideoList.size(); i++) {
						if (((PlaybackListItem) mVideoList.get(i))
								.getmCheckFlag()) {
							deleteList.add(mVideoList.get(i));
							mCurrrentSelectedNames.append(
									((PlaybackListItem) mVideoList.get(i))
											.getmParam()).append(":");
						}
					}

					if (deleteList.size() > 0) {
						// Joins the checked params with ':' and drops the trailing colon. Example:
						// "08:" and "13:" give "08:13".
						String selectedNames = mCurrrentSelectedNames.toString()
								.substring(0,
										mCurrrentSelectedNames.length() - 1);
						deleteItemsFromPlaybackList(currentParam, selectedNames);
						// Items are removed locally right after the request is sent, without
						// waiting for the reply.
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

		dialog.show();
	}

	/**
	 * Sends the delete for the given path and ':'-joined names; the reply is posted as
	 * SDCARD_DELETE.
	 */
	private void deleteItemsFromPlaybackList(String path, String nameList) {
		SDPlaybackController.getInstance().deleteFilesFromSDPlaybackList(path,
				nameList,
				new SDPlaybackController.OnSDDeleteListener() {
					@Override
					public void onDeleteFiles(Map<String, String> ret) {
						handler.sendMessage(handler.obtainMessage(0,
								AppEnum.SDCARD_DELETE));
					}
				});
	}

	/**
	 * Confirming starts the format request and then shows the formatting dialog; the result code
	 * returns as SDCARDFORMAT.
	 */
	private void showFormatDialog() {
		final CustomTwoDialog dialog = new CustomTwoDialog(
				(Activity) getContext());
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

				showFormatingProgressDialog();
			}
		});

		// Skips showing the dialog if the activity is already finishing.
		if (!((Activity) getContext()).isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Reuses the same savePd as the saving dialog, with the formatting message; the SDCARDFORMAT
	 * case closes it.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On phones, Back while the settings panel is showing returns to the list panel and is
		// consumed; every other key, and Back on tablets, goes to PageView.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !DeviceInfo.isTablet(getContext())) {
			if (mPlaybackListLayout.getVisibility() == View.GONE) {
				mPlaybackListLayout.setVisibility(View.VISIBLE);
				mPLaybackSettingsLayout.setVisibility(View.GONE);
				mRefreshBtn.setVisibility(View.VISIBLE);
				mTitleName.setText(R.string.camera_playback_txt);
				return true;
			} 
		}
		return super.onKeyDown(keyCode, event);
	}
}
