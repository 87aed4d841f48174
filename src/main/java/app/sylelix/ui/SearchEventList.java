/*
 * Shows the stored events of one device for one chosen day, as a list under a single date header.
 * The day comes from the fragment arguments, or later from the date dialog, and a request is sent
 * over a Messenger to a service (message 13). When the service answers 38 for the same device ID,
 * loadEvents reads that day from the local EventDatabase and rebuilds the rows. Rows are HashMaps
 * keyed by "itemdatatype" (0 event, 1 date header, 2 empty tail), and EventListAdapter draws them.
 * initViews must run before loadData, because it creates the calendar, adapter, database and
 * dialogs.
 */
package app.sylelix.ui;

import app.base.BaseNvrFragment;
import app.cloud.CloudNvrData;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import eventdb.EventDatabase;
import eventdb.EventItem;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.model.SessionRecord;
import app.openapi.UserAccount;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;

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
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.cnvr.control.MySectionList;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchEventList extends BaseNvrFragment {
	private View rootView;
	/**
	 * Messenger of the service. It is fetched again in initViews and onResume before each use.
	 */
	Messenger serviceMessenger;
	String logTag = "SearchEventList";
	EventDatabase eventDatabase;
	/**
	 * Events of the selected day as read from the database. It is replaced only when a date is
	 * selected, and otherwise it is just cleared.
	 */
	private List events;
	RelativeLayout dateBar;
	Calendar calendar;
	ImageView headerIcon;
	CustomDialog datePickerDialog;
	View datePickerView;
	DatePicker datePicker;
	DialogView loadingDialog;
	/**
	 * Midnight of the selected day in milliseconds. It is 0 until a date is set, and while it is 0
	 * no events are queried.
	 */
	long selectedTime;
	String imageDir;

	/**
	 * Row maps shared by reference with the adapter. loadEvents clears and refills this list on
	 * each call.
	 */
	private List items;
	private MySectionList sectionList;
	private EventListAdapter adapter;

	/**
	 * The header text and each event's date are both formatted with this pattern, and loadEvents
	 * matches events to the header by comparing these strings.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy",
			java.util.Locale.getDefault());
	SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a",
			java.util.Locale.getDefault());

	private String queryText = "";
	private boolean paused = false;
	/**
	 * Number of event rows shown so far. Each load-more call raises it by up to ten, capped at the
	 * size of the event list.
	 */
	private int loadedCount = 0;
	private String mydlinkId = "";
	/**
	 * Guard set while loadEvents runs, so a scroll callback arriving mid-load does nothing.
	 */
	private boolean loading = false;

	/**
	 * Sent as replyTo when registering (11) and unregistering (12), so that service replies reach
	 * IncomingHandler.
	 */
	final Messenger replyMessenger = new Messenger(new IncomingHandler(this));

	public class DateBarClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Moves the picker to the current calendar day before the dialog opens, so the dialog
			// starts on the day being shown.
			datePicker.updateDate(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));

			datePickerDialog.show();
		}

	}

	// Date Picker Dialog Listener
	private class DatePickerCallback implements CustomDialog.DialogListener {
		@Override
		public void onCheckedChange(CompoundButton view, boolean isChecked) {
		}

		@Override
		public void onViewClick(View view) {
			// Only the confirm view applies the date, but any click closes the dialog.
			if (view.getId() == ViewIds.viewIdConfirm) {
				// Sets both calendar and selectedTime to local midnight of the picked day, because
				// requestEvents reads calendar while loadEvents reads selectedTime.
				calendar.set(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(), 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				selectedTime = calendar.getTimeInMillis();
				requestEvents(mydlinkId, 13);
				loadingDialog.showLoading();
			}
			datePickerDialog.dismiss();
		}

		@Override
		public void beforeTextChanged2(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged2(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged2(Editable s) {
		}

		@Override
		public void onItemClick(AdapterView parent, View view,
				int position, long id) {
		}
	}

	/**
	 * Each time the list reaches its bottom it reloads with ten more rows, reusing the loading
	 * guard against overlap.
	 */
	public class ScrollToBottomListener implements
			MySectionList.OnScrollToBottomListener {

		@Override
		public void onScrolledToBottom() {
			loadEvents(mydlinkId, true);
		}
	}

	/**
	 * Returns local midnight of the given day, or of today when timestamp is 0 or negative. For
	 * example, 15:30 on a day gives 00:00:00.000 of that same day. Milliseconds are cleared before
	 * set, so the result has no leftover milliseconds from getInstance.
	 */
	private long startOfDay(long timestamp) {
		Calendar c = Calendar.getInstance();
		if (timestamp > 0)
			c.setTimeInMillis(timestamp);
		Calendar res = Calendar.getInstance();
		res.set(Calendar.MILLISECOND, 0);
		res.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return res.getTimeInMillis();
	}

	/**
	 * Sends a request to the service. It returns false for a null or empty device ID, or when
	 * sending fails, and true otherwise, including for message IDs other than 13 and 16, which
	 * send nothing.
	 */
	private boolean requestEvents(String mydlinkId, int msgId) {
		if (mydlinkId == null || mydlinkId.isEmpty())
			return false;
		Message msg;
		try {
			if (msgId == 13) {
				long startMs = calendar.getTimeInMillis();
				// 86399999 ms is one day less one millisecond (24*60*60*1000 - 1), so the range
				// ends at 23:59:59.999 of the same day.
				long endMs = startMs + 86399999L;
				TunnelSettings.logStageC(
						logTag,
						"getEventFromService",
						"startTime = "
								+ dateFormat.format(startMs)
								+ "  endTime= "
								+ dateFormat.format(endMs));
				msg = Message.obtain(null, 13);
				Bundle bundle = new Bundle();
				bundle.putString("MydlinkID", mydlinkId);
				bundle.putLong("StartTime", startMs);
				bundle.putLong("EndTime", endMs);
				// This request always asks for the list form, not the timeline.
				bundle.putBoolean("QueryTimeLine", false);
				msg.setData(bundle);
				serviceMessenger.send(msg);
			} else if (msgId == 16) {
				msg = Message.obtain(null, 16);
				Bundle bundle = new Bundle();
				bundle.putString("MydlinkID", mydlinkId);
				msg.setData(bundle);
				serviceMessenger.send(msg);
			}
		} catch (RemoteException e) {
			TunnelSettings.logStageC(logTag, "getEventFromService",
					"getEventFromService Execption" + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds all rows from the database on every call and does not append. The loadMore argument
	 * decides whether the visible count grows by ten. Any exception is logged and the old adapter
	 * contents stay in place, but the loading flag is still cleared afterwards.
	 */
	private void loadEvents(String mydlinkId, boolean loadMore) {

		if (eventDatabase == null || loading)
			return;

		loading = true;

		// Without loadMore the same number of rows as before is shown again.
		int loadMaxCount = loadedCount;
		long startMs = 0, endMs = 0;

		try {

			if (selectedTime > 0) {
				startMs = startOfDay(selectedTime);
				endMs = startMs + 86399999L;
			}

			// Old entries for this device are purged before reading.
			eventDatabase.removeOldEvents(mydlinkId, 8);

			if (events != null)
				events.clear();
			if (selectedTime > 0)
				events = eventDatabase.getEvents(mydlinkId, startMs, endMs);
			TunnelSettings.logStageC(logTag, "readEventListFromDB",
					"GetEvent size " + events.size());

			// The list always restarts as a header for the selected day followed by an empty tail
			// row. The tail stays only if no event matches the header.
			items.clear();

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemdatatype", 1);
			map.put("itemdatadate", dateFormat.format(selectedTime));
			map.put("itemdatatime", selectedTime);
			items.add(map);

			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("itemdatatype", 2);
			items.add(map1);

			if (loadMore) {
				// Example: with 25 events and loadedCount 10, the limit becomes 20. With 15 events
				// it becomes 15.
				if (events.size() > loadedCount + 10) {
					loadMaxCount = loadedCount + 10;
				} else {
					loadMaxCount = events.size();
				}
			}
			if (events.size() == 0)
				loadMaxCount = 0;

			// events of a date are placed in order after its header,
			// the first one replaces the empty tail row
			int insertOffset = 0;
			for (int i = 0; i < loadMaxCount; i++) {
				SessionRecord session = ((EventItem) events.get(i))
						.getDeviceInfo();
				HashMap<String, Object> item = new HashMap<String, Object>();

				// The label is the user ID when there is one. Retry counts 256 and 257 show the
				// system-event text, 512 and 513 show the unknown-event text, and any other count
				// is shown as a number.
				if (!session.getUserId().isEmpty()) {
					item.put("itemdataname", session.getUserId());
				} else if (session.getRetryCount() == 256
						|| session.getRetryCount() == 257) {
					item.put("itemdataname", getString(StringRes.systemEvent));
				} else if (session.getRetryCount() == 512
						|| session.getRetryCount() == 513) {
					item.put("itemdataname", getString(StringRes.unknownEvent));
				} else
					item.put("itemdataname", "" + session.getRetryCount());

				item.put("itemdatadate",
						timeFormat.format(session.getStartTime()));
				item.put("itemdatatype", 0);
				item.put("itemdatatime", session.getStartTime());
				HashMap<String, Object> headerItem;
				String dataDate = dateFormat.format(session.getStartTime());
				// An event is inserted only under a header whose date text equals its own, so
				// events that format to another day are dropped. Trace: rows [H, T]. The first
				// event finds T after H, removes it, resets the offset and inserts at 1, giving
				// [H, E1]. The next event gets offset 2, giving [H, E1, E2].
				for (int j = 0; j < items.size(); j++) {
					headerItem = (HashMap<String, Object>) items.get(j);
					if (((Integer) headerItem.get("itemdatatype")) == 1) { // section
																			// header
						if (headerItem.get("itemdatadate").toString()
								.equals(dataDate)) {
							if (((Integer) ((HashMap<String, Object>) items
									.get(j + 1)).get("itemdatatype")) == 2) {
								items.remove(j + 1);
								insertOffset = 0;
							}
							insertOffset++;
							items.add(j + insertOffset, item);
							break;
						}
					}
				}
			}

			loadedCount = loadMaxCount;
			adapter.setItems(items);

		} catch (Exception e) {
			TunnelSettings.logStageC(logTag, "readEventListFromDB",
					"readEventListFromDB Execption");
		}

		loading = false;

	}

	/**
	 * Keeps only a weak reference, so a pending message does not keep the fragment alive.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference ownerRef;

		public IncomingHandler(SearchEventList owner) {
			ownerRef = new WeakReference(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			final SearchEventList owner = ((SearchEventList) ownerRef.get());
			switch (msg.what) {
			case 17: {
				TunnelSettings
						.logStageC(owner.logTag, "IncomingHandler",
								"IncomingHandler MSG_GET_IMAGE_PATH");
				break;
			}
			case 35: {
				TunnelSettings.logStageC(owner.logTag, "IncomingHandler",
						"IncomingHandler MSG_GET_IMAGE_DONE");

				break;
			}
			case 38: {
				TunnelSettings.logStageC(owner.logTag, "IncomingHandler",
						"IncomingHandler MSG_GET_EVENT_DONE");
				// Any finished fetch hides the spinner. The list reloads only when the reply names
				// the device currently shown.
				owner.loadingDialog.dismiss();
				if (msg.getData() != null) {
					String synMac = msg.getData().getString("MydlinkID");
					if (synMac != null
							&& synMac.compareTo(owner.mydlinkId) == 0)
						owner.loadEvents(owner.mydlinkId, true);
				}
				break;
			}
			case 33: {
				TunnelSettings.logStageC(owner.logTag, "IncomingHandler",
						"IncomingHandler MSG_FAIL");
				break;
			}
			case 32: {
				TunnelSettings.logStageC(owner.logTag, "IncomingHandler",
						"IncomingHandler MSG_GET_EVENT_FAIL");
				break;
			}
			case 34: {
				TunnelSettings.logStageC(owner.logTag, "IncomingHandler",
						"IncomingHandler MSG_EVENT_STATUS");
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Unregisters the reply messenger with message 12. It is called from both onPause and
	 * onDestroy.
	 */
	private void removeListener() {
		try {
			Message msg = Message.obtain(null, 12);
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			TunnelSettings.logStageC(logTag, "removeListener",
					"NvrTabEventList removeListener Exception");
		}
	}

	/**
	 * Inherited methods
	 *********************************************************************************************
	 */
	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		final FragmentBase.ToolbarConfig barConfig = new FragmentBase.ToolbarConfig();
		barConfig.title = getActivity().getResources().getString(
				StringRes.eventsTitle);
		return barConfig;
	}

	@Override
	protected int getLayoutId() {
		return LayoutRes.searchEventLayout;
	}

	@Override
	protected void onLeftButtonClick() {
	}

	@Override
	protected void onRightButtonClick() {

	}

	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		final BottomBarFragment.BottomBarConfig barConfig = new BottomBarFragment.BottomBarConfig();
		barConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
		barConfig.okText = getString(StringRes.okButton);
		return barConfig;
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected void onLeftButtonClick2() {
	}

	@Override
	public void onOkClick() {
		navigateBack();
	}

	@Override
	protected void onRightButtonClick2() {
	}

	@Override
	public void onDestroy() {
		// Unregister before closing the database, so that no reply triggers a read on a closed
		// database.
		removeListener();

		if (eventDatabase != null)
			eventDatabase.close();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (datePickerDialog != null)
			datePickerDialog.dismiss();
		paused = true;
		// Pausing stops replies. onResume registers again.
		removeListener();
		super.onPause();
	}

	@Override
	public void onResume() {
		try {
			// The messenger is fetched again here, because onResume can run before or after
			// initViews.
			serviceMessenger = getMessenger();
			Message msg = Message.obtain(null, 11);
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);
			// Message 17 is sent only when the query text is empty.
			if (queryText == null || queryText.isEmpty()) {
				msg = Message.obtain(null, 17);
				serviceMessenger.send(msg);
			}

		} catch (RemoteException e) {
			TunnelSettings.logStageC(logTag, "onResume",
					"SearchEventList onResume Exception" + e.getMessage());
		}
		super.onResume();
	}

	@Override
	protected void initViews() {

		rootView = getContentView();
		sectionList = (MySectionList) rootView
				.findViewById(ViewIds.viewIdSectionList);
		headerIcon = (ImageView) rootView.findViewById(ViewIds.viewIdHeaderIcon);
		dateBar = (RelativeLayout) rootView.findViewById(ViewIds.viewIdDateBar);
		dateBar.setBackgroundColor(Color.rgb(153, 153, 153));
		calendar = Calendar.getInstance();

		Bundle bundle = getArguments();
		try {
			// Year, Month and Day go straight into Calendar.set, so Month must be zero-based. If
			// the arguments are missing, the exception is logged and selectedTime stays 0.
			calendar.set(bundle.getInt("Year"), bundle.getInt("Month"),
					bundle.getInt("Day"), 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			selectedTime = calendar.getTimeInMillis();
			TunnelSettings.logStageC(logTag, "initRes",
					"Get Search Date Year=" + bundle.getInt("Year") + "  Month="
							+ bundle.getInt("Month") + "  Day="
							+ bundle.getInt("Day"));
		} catch (Exception e) {
			TunnelSettings.logStageB(logTag, "initRes",
					"Get Bundle Error Exception");
		}

		// The adapter and its row list are created only once, so a rebuilt view keeps the existing
		// rows.
		if (adapter == null) {
			items = new ArrayList<HashMap<String, Object>>();
			adapter = new EventListAdapter(items);

		}
		sectionList.setAdapter(adapter);

		sectionList.setOnScrollToBottomListener(new ScrollToBottomListener());

		if (eventDatabase == null)
			eventDatabase = new EventDatabase(getActivity()
					.getApplicationContext());

		// Passes the account token and API site to the service (message 18). Any failure here is
		// swallowed.
		try {
			serviceMessenger = getMessenger();
			Bundle rnvrsModelBundle = new Bundle();
			UserAccount account = getDeviceInfo().getAccount();
			rnvrsModelBundle.putString("UserToken", account.getUserToken());
			rnvrsModelBundle.putString("ApiSite", account.getApiSite());

			final Message msg = Message.obtain(null, 18);
			msg.setData(rnvrsModelBundle);
			serviceMessenger.send(msg);
		} catch (Exception e) {

		}

		// The device ID comes from the currently selected device binding. Without bindings it
		// stays empty, and requestEvents then sends nothing.
		List deviceBindings = getNvrDevices();
		if (deviceBindings != null) {
			int deviceIndex = getCurrentNvrDeviceIndex();
			CloudNvrData.DeviceBinding deviceBinding = (CloudNvrData.DeviceBinding) deviceBindings
					.get(deviceIndex);
			mydlinkId = deviceBinding.info.getMydlinkId();
		}

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		datePickerView = inflater.inflate(LayoutRes.datePickerLayout, null);
		datePicker = (DatePicker) datePickerView
				.findViewById(ViewIds.viewIdDatePicker);
		datePicker.setCalendarViewShown(false);
		datePickerDialog = ((HostActivity) getActivity()).createCustomDialog(
				datePickerView,
				getResources().getString(StringRes.dialogTitle),
				getResources().getString(StringRes.dialogMessage),
				getResources().getString(StringRes.dialogAction),
				new DatePickerCallback(), true);

		loadingDialog = ((HostActivity) getActivity()).createLoadingDialog("",
				120000, null);

		// Thumbnails are looked up under this directory by EventListAdapter.getView.
		imageDir = getActivity().getFilesDir() + "/_cnvr/nvr";
	}

	@Override
	protected void loadData() {
		dateBar.setOnClickListener(new DateBarClickListener());

		// The list is shown first from local data. Only when nothing was loaded is the service
		// asked to fetch the day, with a spinner shown until reply 38 arrives.
		loadEvents(mydlinkId, true);
		if (loadedCount == 0) {
			requestEvents(mydlinkId, 13);
			loadingDialog.showLoading();
		}

	}

	/**
	 * Misc. methods
	 *********************************************************************************************
	 */
	protected Bitmap loadBitmapFromFile(String filePath) {

		// Returns null if the file is missing or cannot be read, and the caller then falls back to
		// a default drawable. Each decode reads the stream to its end, so the file is opened a
		// second time for the full decode.
		Bitmap bitmap = null;
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			in = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			TunnelSettings.logStageB("NvrTabEventList", "getBitmapFromFile",
					e.getMessage());
		}

		return bitmap;

	}

	/**
	 * Inner Classes
	 **************************************************************************************************
	 */
	public class EventListAdapter extends BaseAdapter implements
			MySectionList.SectionHeaderProvider {

		private List items;
		LayoutInflater inflater;

		@Override
		public boolean isSectionHeader(int position) {
			// Reports only position 1 to MySectionList as a section header.
			return position == 1;
		}

		public EventListAdapter(List items) {
			this.items = items != null ? items : new ArrayList();
			inflater = LayoutInflater.from(getActivity()
					.getApplicationContext());

		}

		public void setItems(List items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map. Callers needing row data must read
			// items directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Three view types match the three itemdatatype values, 0 to 2, which getItemViewType
			// returns directly.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return ((Integer) ((HashMap<String, Object>) items.get(position))
					.get("itemdatatype")).intValue();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// All row kinds inflate the same layout and differ only in which child views are
			// visible. A recycled view must therefore have every child's visibility and the
			// background reset here.
			ViewHolder holder = null;
			String path;
			int bgColor = Color.WHITE;
			if (convertView == null) {

				convertView = inflater.inflate(LayoutRes.eventItemLayout,
						parent, false);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView
						.findViewById(ViewIds.viewIdThumbnail);
				holder.icon = (ImageView) convertView
						.findViewById(ViewIds.viewIdIcon);
				holder.nameText = (TextView) convertView
						.findViewById(ViewIds.viewIdName);
				holder.dateText = (TextView) convertView
						.findViewById(ViewIds.viewIdDate);
				holder.headerText = (TextView) convertView
						.findViewById(ViewIds.viewIdHeader);
				holder.footerText = (TextView) convertView
						.findViewById(ViewIds.viewIdFooter);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> map = (HashMap<String, Object>) items
					.get(position);
			if (((Integer) map.get("itemdatatype")).intValue() == 0) {

				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(View.VISIBLE);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.dateText.setVisibility(View.VISIBLE);
				holder.headerText.setVisibility(View.INVISIBLE);
				holder.footerText.setVisibility(View.INVISIBLE);

				// The thumbnail file name is built from the device ID and the event start time,
				// for example imageDir + "/ID_1700000000000.jpg". The decode runs on the UI thread
				// on every bind.
				path = imageDir + "/" + mydlinkId + "_" + map.get("itemdatatime") + ".jpg";

				Bitmap bitmap = loadBitmapFromFile(path);
				if (bitmap != null)
					holder.thumbnail.setImageBitmap(bitmap);
				else {
					holder.thumbnail.setImageDrawable(getResources()
							.getDrawable(DrawableRes.defaultThumbnail));
				}
				holder.nameText.setText(map.get("itemdataname").toString());
				holder.dateText.setText(map.get("itemdatadate").toString());
				// Event rows on even positions get a light grey background, and the other event
				// rows stay white.
				if (position % 2 == 0)
					bgColor = 0xfff7f7f7;
			} else if (((Integer) map.get("itemdatatype")).intValue() == 1) { // header

				holder.thumbnail.setVisibility(View.GONE);
				holder.icon.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.GONE);
				holder.dateText.setVisibility(View.GONE);
				holder.headerText.setVisibility(View.VISIBLE);
				holder.footerText.setVisibility(View.GONE);

				holder.headerText.setText(map.get("itemdatadate").toString());
				bgColor = 0xffd7d7d7;

			} else if (((Integer) map.get("itemdatatype")).intValue() == 2) { // last
				// section
				// tail

				holder.thumbnail.setVisibility(View.GONE);
				holder.icon.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.INVISIBLE);
				holder.dateText.setVisibility(View.INVISIBLE);
				holder.headerText.setVisibility(View.INVISIBLE);
				holder.footerText.setVisibility(View.VISIBLE);
			}
			// The tail row keeps the default white background.
			convertView.setBackgroundColor(bgColor);
			return convertView;
		}

		/**
		 * Caches the child views of one row in its tag, so recycled rows skip the findViewById
		 * calls.
		 */
		public final class ViewHolder {
			ImageView thumbnail;
			ImageView icon;
			TextView nameText;
			TextView dateText;
			TextView headerText;
			TextView footerText;
		}

	}

}
