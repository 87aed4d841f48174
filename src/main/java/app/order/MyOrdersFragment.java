package app.order;

import app.model.PagedItems;
import app.model.Place;
import app.model.SelectOption;
import app.model.TagInfo;

import app.host.BottomBarFragment.BottomBarConfig;
import app.host.FragmentBase.ToolbarConfig;

import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;

import app.cloud.CloudNvrData;
import app.sylelix.ui.NvrPageRouterFragment;

import app.base.BaseNvrFragment;
import app.base.CommonUtils;

import app.analytics.AnalyticsHelper;

import app.log.TunnelSettings;

import app.res3.ColorIds;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.cnvr.NvrDeviceView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Order history page.
 *
 * Shows the user's orders grouped by day, with a device filter row at the top
 * and a search bar. The devices that appear in orders are fetched first (request 1317),
 * then the order history is fetched page by page (request 1316).
 *
 * Tapping an order opens OrderDetailFragment, or OrderDetailTabletFragment on a tablet.
 * "KeepSearchMode" is stored with setData() before navigating to the detail page so that
 * the search state is restored when the user comes back.
 */
public class MyOrdersFragment extends BaseNvrFragment implements ApiCallback {
	protected RelativeLayout	searchBar;
	protected EditText searchInput;
	protected TextView cancelText;
	protected ImageView	searchIcon;
	protected boolean searchMode;				// whether the search bar is currently expanded

	// Order rows matching the current search text.
	private ArrayList filteredItems;
	// Master list of all order rows (headers + details) currently shown for the active device filter.
	private ArrayList orderItems;
	private OrderAdapter adapter;
	private ListView orderListView;
	private OpenApiHelper apiHelper;
	private Handler handler;
	// Last received page of the order history.
	private PagedItems orderHistoryResponse;
	private List orderDevices;					// devices that appear in orders, fetched from the API
	private List orderHistory;

	// Handle to the in-flight AsyncTask; responses to other tasks are ignored.
	AsyncTask pendingTask;
	
	private View rootView9;
	private NvrDeviceView deviceView;
	private final String logTag6 = "FragmentMyOrders";
	// true when navigating back from the order detail page; suppresses the automatic list reload
	// and the next refresh triggered by the device filter's selection.
	private boolean keepSearchMode = false;
	
	List deviceItems = null;
	List bindings = null;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());

	// Set during initViews(); used to switch between phone and tablet layouts and detail pages.
	boolean isTablet = false;

	public MyOrdersFragment() {
	}

	class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

			String key = s.toString();
			// filteredItems is cleared and refilled in place, so the adapter may already point at
			// this same list.
			filteredItems.clear();

			// Keep only order rows (type 0) whose name contains the search key.
			// Section rows are excluded during filtering.
			if (orderItems != null && orderItems.size() > 0) {
				for (int i = 0; i < orderItems.size(); i++) {
					HashMap item = (HashMap) orderItems.get(i);
					int itemType = ((Integer) item
							.get("itemdatatype")).intValue();
					if (itemType == 0) {
						try {
							String subject = (String) item
									.get("itemdataname");
							// Matching is case sensitive, and an empty key matches every row. A
							// row without a name throws, is logged, and is left out.
							if (subject.contains(key)) {
								filteredItems.add(item);
							}

						} catch (Exception e) {
							e.printStackTrace();
							TunnelSettings.logStageB(logTag6,
									"SearchEditWatcher", " ");
						}
					}
				}
			}

			// Date section headers are rebuilt for the filtered subset.
			addTimeSection(filteredItems);
			adapter.setItems(filteredItems);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

	static class MessageHandler extends Handler {
		// WeakReference prevents the handler from keeping the fragment alive after it's been destroyed.
		private final WeakReference activityRef;

		public MessageHandler(MyOrdersFragment activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Same id that onApiResponse dispatches on, so every page request goes through the
			// 1316 branch there.
			Integer historyRequestId = 1316;
			// get() returns null once the fragment has been collected; the exception that follows
			// is caught below, so the message is simply dropped.
			MyOrdersFragment myOrdersFragment = (MyOrdersFragment) activityRef
					.get();
			try {
				switch (msg.what) {
				// Fetch the order list from page 1 without reloading the devices.
				case 2901:
					myOrdersFragment.setDialogVisible(true, null);
					// Each new request replaces pendingTask, so onApiResponse ignores any response
					// still arriving for an earlier request.
					myOrdersFragment.pendingTask = myOrdersFragment.apiHelper
							.getOrderHistory(
									1,
									myOrdersFragment.getLanguageTag(),
									historyRequestId);
					break;
				// All pages fetched – rebuild the display list and refresh the adapter.
				case 2903:
					myOrdersFragment.refreshOrderList();
					break;
				// Request the next page of orders.
				case 2904:
					if (myOrdersFragment.orderHistoryResponse != null) {
						// Next page number is the last page's count plus one, e.g. a count of 2
						// requests page 3. Nothing is requested if no page has arrived yet.
						myOrdersFragment.pendingTask = myOrdersFragment.apiHelper
								.getOrderHistory(
										myOrdersFragment.orderHistoryResponse
												.getCount() + 1,
										myOrdersFragment.getLanguageTag(),
										historyRequestId);
					}
					break;
				// Step 1: fetch the devices that appear in orders.
				case 2905:
					myOrdersFragment.setDialogVisible(true, null);
					myOrdersFragment.pendingTask = myOrdersFragment.apiHelper
							.getDeviceForOrderHistory(1317);
					break;
				// Step 2: show the devices and start fetching the order list from page 1.
				case 2906:
					// Clearing before page 1 keeps pages from a previous load from being appended
					// twice. orderHistory must exist before any 1316 response, because
					// onApiResponse adds to it without a null check.
					myOrdersFragment.updateDeviceList();
					if (myOrdersFragment.orderHistory != null) {
						myOrdersFragment.orderHistory.clear();
					} else {
						myOrdersFragment.orderHistory = new ArrayList();
					}
					myOrdersFragment.pendingTask = myOrdersFragment.apiHelper
							.getOrderHistory(
									1,
									myOrdersFragment.getLanguageTag(),
									historyRequestId);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Sorts {@code msgIds} by time (newest first) and inserts a section-header
	 * row before the first entry of each calendar day.
	 */
	private void addTimeSection(List msgIds) {
		// A null list is left as is; an empty list gets no headers.
		if (msgIds == null)
			return;

		// Sorting newest first must come before the header pass, which assumes descending times.
		Collections.sort(msgIds, new TimeComparator());

		Calendar time = Calendar.getInstance();
		Calendar tempTime = Calendar.getInstance();

		boolean isFirst = true;

		for (int i = 0; i < msgIds.size(); i++) {
			HashMap item = (HashMap) msgIds.get(i);

			try {
				Object date = item.get("itemdatatime");
				long milltime;
				if (date != null) {
					// Order times are stored in seconds and converted to milliseconds here, e.g.
					// 1,700,000,000 becomes 1,700,000,000,000. A row with no time is treated as 0.
					milltime = ((Long) date).longValue() * 1000;
				} else {
					milltime = 0;
				}

				TunnelSettings.logStageA(logTag6, "addTimeSection", " time= "
						+ milltime + " tempTime = "
						+ dateFormat.format(milltime) + "  "
						+ dateFormat.format(tempTime.getTimeInMillis()));
				// After the first row, a header is added only when a row is earlier than the start
				// of the current day bucket. In a descending list, that means it falls on an
				// earlier day.
				if (isFirst == false) {
					if (milltime < tempTime.getTimeInMillis()) {
					} else {
						continue;
					}
				}

				isFirst = false;

				time.setTimeInMillis(milltime);
				// tempTime is moved to hour 0, minute 0 of the row's day in the default time zone
				// and becomes the new bucket boundary.
				tempTime.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH),
						time.get(Calendar.DAY_OF_MONTH), 0, 0);

				HashMap sectionItem = new HashMap();
				sectionItem.put("itemdatatype", 1);
				sectionItem.put("itemdatadate",
						dateFormat.format(tempTime.getTimeInMillis()));
				// Header time is in milliseconds while order rows hold seconds. Callers pass lists
				// without headers: refreshOrderList clears first and search filtering keeps only
				// type 0 rows.
				sectionItem.put("itemdatatime",
						tempTime.getTimeInMillis());

				// Inserting at i shifts the current row to i + 1. This increment plus the loop's
				// own moves past it, so the same row is not handled twice.
				msgIds.add(i, sectionItem);
				i++;// skip

			} catch (Exception e) {
				e.printStackTrace();
				TunnelSettings.logStageB(logTag6, "addTimeSection", "  ");
			}
		}
	}

	/**
	 * Gives "zh_" plus the country for Chinese and "pt_BR" for Brazilian Portuguese, otherwise
	 * only the language code, e.g. "fr". An empty language gives "en".
	 */
	private String getLanguageTag() {
		String LanguageTag = "en";
		String language = "en";
		String country = "";
		try {
			language = Locale.getDefault().getLanguage();
			country = Locale.getDefault().getCountry();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (language != null && !language.isEmpty()) {
			if (language.equals("zh")) {
				LanguageTag = language + "_" + country;
			} else if (language.equals("pt") && country.equals("BR")) {
				LanguageTag = language + "_" + country;
			} else {
				LanguageTag = language;
			}
		} else {
			LanguageTag = "en";
		}

		return LanguageTag;
	}

	/**
	 * Clears orderItems.
	 */
	private void clearData() {
		try {
			if (orderItems != null) {
				for (int i = 0; i < orderItems.size(); i++) {
					HashMap rawData = (HashMap) orderItems.get(i);

					Object value = rawData.get("itemdataimage");
					if (value != null && value instanceof Bitmap) {
						Bitmap map = (Bitmap) value;
					}
				}

				orderItems.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
			TunnelSettings.logStageB(logTag6, "clearData", " Clear Data Exception!! ");
		}
	}

	/**
	 * Populates {@code deviceItems} with one entry per order device,
	 * prepended with an "All Devices" entry, and hands the list to NvrDeviceView.
	 *
	 * An entry's name is the bound device's name when one matches its key, else the
	 * device's value; when the value is empty, its label is shown instead.
	 */
	private void updateDeviceList() {
		try {
			// Reset the display list so we don't accumulate entries from a previous call.
			if (deviceItems != null) {
				deviceItems.clear();
				deviceItems = null;
			}
			deviceItems = new ArrayList();

			// Insert an "All devices" entry at position 0 so the user can clear the filter.
			CloudNvrData.DeviceBinding item = new CloudNvrData.DeviceBinding();
			item.info.setName(rootView9.getResources().getString(
					StringRes.NvrDevice_All_Devices));
			deviceItems.add(0, item);
			if (orderDevices != null && orderDevices.size() > 0) {
				for (int i = 0; i < orderDevices.size(); i++) {
					SelectOption option = (SelectOption) orderDevices.get(i);
					CloudNvrData.DeviceBinding tempInfo = new CloudNvrData.DeviceBinding();
					String name = option.getValue();
					if (name.length() == 0) {
						name = option.getLabel();
					} else {
						name = resolveDeviceName(option.getKey(), option.getValue());
					}

					tempInfo.info.setName(name);	// name shown in the filter row
					tempInfo.info.setId(option.getKey());	// device id, matched against orders in refreshOrderList()
					tempInfo.info.setLabel(option.getLabel());
					deviceItems.add(tempInfo);
				}
			}

			deviceView.setDevices(deviceItems);
		} catch (Exception e) {
			e.printStackTrace();
			TunnelSettings.logStageB(logTag6, "updateDeviceList", "  ");
		}
	}

	// Returns the name of the bound NVR device with the given id, or defaultName if none matches.
	private String resolveDeviceName(String id, String defaultName) {
		String name = defaultName;
        // There is no break, so when several bindings share the id, the last match wins.
        for (CloudNvrData.DeviceBinding binding : (List<CloudNvrData.DeviceBinding>) getNvrDevices()) {
            if (binding.info.getId().equals(id)){
            	name = binding.info.getName();
            }
        }
        return name;
	}

	private void refreshOrderList() {
		try {
			if (orderHistory != null) {
				clearData();
				// Determine which device ID to filter by; an empty string means "show all".
				int pos = getCurrentNvrDeviceIndex();
				String deviceId = "";
				if (pos > 0) {
					CloudNvrData.DeviceBinding orderMessage = (CloudNvrData.DeviceBinding) deviceItems
							.get(pos);
					deviceId = orderMessage.info.getId();
				}

				// Convert each raw Place object into the HashMap representation used by
				// OrderAdapter, applying the device filter if one is active.
				for (int i = 0; i < orderHistory.size(); i++) {
					Place place = (Place) orderHistory.get(i);
					// The subtitle holds the device id; it is compared with the ids set in
					// updateDeviceList and in the bindings.
					String dId = place.getSubtitle();
					if (deviceId.length() > 0) {
						if (deviceId.equals(dId) == false) {
							continue;
						}
					}

					HashMap value = new HashMap();

					// Order rows are type 0; date headers are added later
					// by addTimeSection() as separate HashMaps of type 1.
					value.put("itemdatatype", 0);

					// When the id is empty, the title is used as the row name.
					String tempStr = place.getId();
					if (tempStr.length() == 0) {
						tempStr = place.getTitle();
					}

					value.put("itemdataname", tempStr);

					// Ranks 1 to 5 map to status strings; any other rank shows an empty status.
					switch (place.getRank()) {
					case 1:
						// An empty title marks a trial.
						if (place.getTitle().length() == 0) {
							tempStr = resources.getString(StringRes.Trialing);
						} else {
							tempStr = resources.getString(StringRes.Subscribed);
						}
						break;

					case 2:
						tempStr = resources.getString(StringRes.Active);
						break;
					case 3:
						tempStr = resources.getString(StringRes.Paused);
						break;
					case 4:
						tempStr = resources.getString(StringRes.Cancelling);
						break;
					case 5:
						tempStr = resources.getString(StringRes.Ended);
						break;
					default:
						tempStr = "";
						break;
					}

					value.put("itemdatastatus", tempStr);

					TagInfo planTag = place.getDetail();
					int planIcon;
					// The plan name is upper-cased, so "mon" and "Mon" both match "MON". Only
					// counts 7 and 30 get an icon. A value of 0 hides the icon in getView.
					String planName = planTag.getName().toUpperCase();
					// Ended orders share one icon regardless of plan name or length,
					// so that check comes first.
					if (place.getRank() == 5) {
						planIcon = DrawableRes.icon_plan_expired;
					} else if (planTag.getCount() == 7) {
						planIcon = planName.equals("MON") ? DrawableRes.icon_plan_monthly_7
								: planName.equals("YEA") ? DrawableRes.icon_plan_yearly_7
										: 0;
					} else if (planTag.getCount() == 30) {
						planIcon = planName.equals("MON") ? DrawableRes.icon_plan_monthly_30
								: planName.equals("YEA") ? DrawableRes.icon_plan_yearly_30
										: 0;
					} else {
						planIcon = 0;
					}

					value.put("itemdataplan", planIcon);

					// Use the icon of the bound device that the order belongs to.
					for (int j = 0; j < bindings.size(); j++) {
						CloudNvrData.DeviceBinding binding = (CloudNvrData.DeviceBinding) bindings
								.get(j);

						if (binding.info.getId().equals(place.getSubtitle()) == true) {
							binding = (CloudNvrData.DeviceBinding) bindings.get(j);
							Bitmap b = CommonUtils.loadDeviceIcon(
									getActivity(), binding.info.getModel(),
									binding.model);
							if (b != null) {
								value.put("itemdataimage", b);
							}

							break;
						}
					}

					// createdAt is stored unconverted; addTimeSection casts it to Long and treats
					// it as seconds.
					value.put("itemdatatime", place.getCreatedAt());
					value.put("itemdataorder", place);

					orderItems.add(value);
				}

				// Insert date-section header rows into the completed list, then push it to the adapter.
				addTimeSection(orderItems);
				adapter.setItems(orderItems);
			}

		} catch (Exception e) {
			e.printStackTrace();
			TunnelSettings.logStageB(logTag6, "updateUI", " UpdateUI Exception!! ");
		}

	}

	@Override
	protected int getLayoutId() {
		return LayoutRes.layoutOrders;
	}

	@Override
	protected ToolbarConfig createBarConfig() {
		ToolbarConfig config = new ToolbarConfig();
		config.title = getActivity().getResources().getString(StringRes.status_Title_msg);
		return config;
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected void initViews() {
		rootView9 = getContentView();

		CloudNvrData cnvr = cloudData;
		if (cnvr != null) {
			bindings = cnvr.bindings;
			isTablet = cnvr.tablet;
		}

		// KeepSearchMode is set by OrderAdapter.onItemClick() right before navigating to detail,
		// so it tells a return from the detail page apart from a fresh load.
		Object fsValue = this.getData("KeepSearchMode");
		if (fsValue != null) {
			keepSearchMode = ((Boolean) fsValue).booleanValue();
		}

		deviceView = NvrDeviceView.class.cast(rootView9
				.findViewById(ViewIds.device_listview));
		orderListView = (ListView) rootView9.findViewById(ViewIds.cnvr_List);
		searchBar = (RelativeLayout) rootView9.findViewById(ViewIds.search_bar);
		searchInput = (EditText) rootView9.findViewById(ViewIds.editTextkey);
		cancelText = (TextView) rootView9.findViewById(ViewIds.textView_cancel);
		searchIcon = (ImageView) rootView9.findViewById(ViewIds.imageView_Search);
		// The adapter and lists are created only once and survive view re-creation. A return from
		// the detail page therefore shows the existing rows, and loadData skips the fetch because
		// orderHistory is already set.
		if (adapter == null) {
			orderItems = new ArrayList();

			filteredItems = new ArrayList();
			adapter = new OrderAdapter(orderItems);
		}

		orderListView.setAdapter(adapter);
		orderListView.setOnItemClickListener(adapter);
		handler = new MessageHandler(this);
		// searchMode is forced to true first so that setSearchMode(false) does not return early
		// and actually applies the collapsed look.
		searchMode = true;
		setSearchMode(false);
		searchBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (searchMode == false) {
					setSearchMode(true);
					searchInput.requestFocus();

				}

			}
		});
		cancelText.setClickable(true);
		cancelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setSearchMode(false);
				// Shows the full list again, with its date headers, instead of the filtered list.
				adapter.setItems(orderItems);
			}
		});
		searchInput.addTextChangedListener(new SearchTextWatcher());
	}

	protected void setSearchMode(boolean isEntry) {
		if (searchMode == isEntry) {
			return;
		}

		if (isEntry) {
			searchInput.setVisibility(View.VISIBLE);
			cancelText.setVisibility(View.VISIBLE);
			searchIcon.setVisibility(View.INVISIBLE);
			searchBar.setBackgroundColor(0xe6e6e6);
		} else {
			// Clearing the text runs SearchTextWatcher. An empty key matches every order row.
			searchInput.setText("");
			searchInput.setVisibility(View.INVISIBLE);
			cancelText.setVisibility(View.INVISIBLE);
			searchIcon.setVisibility(View.VISIBLE);
			searchBar.setBackgroundColor(0xFFFFFFFF);
			AnalyticsHelper.hideKeyboard(getActivity());
		}

		searchMode = isEntry;
	}

	/**
	 * Selection listener for the NvrDeviceView filter row.
	 *
	 * When the user selects a device, the selection is stored, the search bar is collapsed
	 * and the list is re-rendered filtered to that device.
	 *
	 * If "KeepSearchMode" was just restored (user returning from detail), the selection is
	 * still stored but the list refresh and search-mode collapse are skipped once.
	 */
	public class DeviceSelectListener implements
			AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				setCurrentNvrDevice(position);
				if (deviceItems != null) {
					int pos = getCurrentNvrDeviceIndex();
					CloudNvrData.DeviceBinding device = (CloudNvrData.DeviceBinding) deviceItems
							.get(pos);
					// keepSearchMode is consumed by the first selection after returning, so only
					// that one refresh is skipped.
					if (keepSearchMode == false) {
						setSearchMode(false);
						refreshOrderList();
					} else {
						// skip this refresh once after returning with the search state kept
						keepSearchMode = false;
					}
				}
			} catch (Exception e) {
				TunnelSettings.logStageB(logTag6, "DeviceClickListener",
						"DeviceClickListener Exception");
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Adapter and item-click listener for the order list.
	 *
	 * Three view types are used:
	 *   type 0 – one order; shows device icon, plan icon, order name and status.
	 *       Tapping navigates to the detail page.
	 *   type 1 – date-group header with a divider.
	 *   type 2 – row with its icons and texts hidden.
	 *
	 * The itemdataorder field stores the full Place object for the detail page.
	 */
	public class OrderAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private List items;
		private LayoutInflater inflater;

		public OrderAdapter(List preItems) {
			if (preItems != null) {
				items = preItems;
			}
			inflater = LayoutInflater.from(getActivity()
					.getApplicationContext());
		}

		public void setItems(List list) {
			items = list;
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
		public Object getItem(int arg0) {
			// Returns the position, not the row map; rows are read from items directly.
			return arg0;

		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public int getViewTypeCount() {
			return 3; // order rows, date sections and hidden rows
		}

		@Override
		public int getItemViewType(int position) {
			HashMap item = (HashMap) items.get(position);
			// The value must be 0, 1 or 2, since getViewTypeCount reports 3 types.
			return (Integer) item.get("itemdatatype");

		}

		@Override
		public View getView(int pos, View cv, ViewGroup arg2) {

			ViewHolder holder;
			if (cv == null) {
				if (isTablet) {
					cv = inflater.inflate(LayoutRes.itemOrderTablet, arg2, false);
				} else {
					cv = inflater.inflate(LayoutRes.itemOrder, arg2, false);
				}
				holder = new ViewHolder();
				holder.iconView = (ImageView) cv.findViewById(ViewIds.listview_image);
				holder.planIcon = (ImageView) cv.findViewById(ViewIds.imageView2);
				holder.nameText = (TextView) cv.findViewById(ViewIds.textViewName);
				holder.statusText = (TextView) cv.findViewById(ViewIds.textViewStatus);
				holder.dateText = (TextView) cv.findViewById(ViewIds.textViewDate);
				holder.divider = cv.findViewById(ViewIds.divider);

				cv.setTag(holder);
			} else {
				holder = (ViewHolder) cv.getTag();
			}
			HashMap item = (HashMap) items.get(pos);
			// Default divider to hidden; it is shown only on date-header rows.
			if (holder.divider != null)
				holder.divider.setVisibility(View.GONE);

			// Views are recycled across positions, so the background color is set on every call.
			int color = 0xFFFFFFFF;

			if (((Integer) item.get("itemdatatype"))
					.intValue() == 0) {

				holder.iconView.setVisibility(View.VISIBLE);
				holder.planIcon.setVisibility(View.VISIBLE);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.dateText.setVisibility(View.GONE);

				// Order names are shown with a "#" prefix.
				holder.nameText.setText("#" + item.get("itemdataname")
						.toString());

				holder.statusText.setText(item.get("itemdatastatus")
						.toString());

				int res = ((Integer) item.get("itemdataplan"))
						.intValue();

				if (res > 0) {
					holder.planIcon.setImageResource(res);
					holder.planIcon.setVisibility(View.VISIBLE);
				} else {
					holder.planIcon.setVisibility(View.INVISIBLE);
				}

				Object value = item.get("itemdataimage");
				if (value != null && value instanceof Bitmap) {
					Bitmap map = (Bitmap) value;
					holder.iconView.setImageBitmap(map);
					holder.iconView.setVisibility(View.VISIBLE);
				} else {
					holder.iconView.setVisibility(View.INVISIBLE);
				}

			} else if (((Integer) item.get("itemdatatype"))
					.intValue() == 1) {
				holder.iconView.setVisibility(View.GONE);
				holder.planIcon.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.GONE);
				holder.statusText.setVisibility(View.GONE);
				holder.dateText.setVisibility(View.VISIBLE);
				holder.dateText.setText(item
						.get("itemdatadate").toString());
				
				if (holder.divider != null)
					holder.divider.setVisibility(View.VISIBLE);

				// 0xffE6E6E6 – light grey used to visually separate sections.
				color = (isTablet) ? getResources().getColor(ColorIds.colorSectionText) : 0xffE6E6E6;
			} else if (((Integer) item.get("itemdatatype"))
					.intValue() == 2) {
				// Type 2 leaves the date text as recycled; only the divider has been reset above.
				holder.iconView.setVisibility(View.GONE);
				holder.planIcon.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
			}

			cv.setBackgroundColor(color);
            
			return cv;
		}

		/**
		 * Handles a tap on an order row.
		 *
		 * The clicked row's HashMap is stored under "SelOrderInfo" and the current search
		 * state under "KeepSearchMode" before the detail page is opened.
		 */
		@Override
		public void onItemClick(AdapterView arg0, View arg1, int pos, long arg3) {
			// Guards against positions outside the current list, which can be filteredItems or
			// orderItems.
			if (pos < 0 || pos >= items.size()) {
				return;
			}

			try {
				HashMap item = (HashMap) items.get(pos);
				if (((Integer) item.get("itemdatatype"))
						.intValue() == 0) {
					// The saved search state is read back in initViews, and loadData reopens the
					// search bar with it.
					setData("KeepSearchMode", searchMode);
					// SelOrderInfo passes the full row HashMap (including the order Place)
					// to the detail fragment.
					setData("SelOrderInfo", OrderAdapter.this.items.get(pos));
					// Navigate to tablet or phone detail.
					if (isTablet) {
						openFragment(new OrderDetailTabletFragment(), "FragmentOrderDetailTablet");
					} else {
						openFragment(new OrderDetailFragment(), "FragmentOrderDetail");
					}
					return;
				}
			} catch (Exception e) {
				TunnelSettings.logStageB(logTag6, "onItemclick", "onItemclick Exception");
			}
		}

		// Caches the row's child views on the row itself.
		public final class ViewHolder {
			ImageView iconView;
			ImageView planIcon;
			TextView nameText;
			TextView statusText;
			TextView dateText;
			View divider;
		}
	}

	public class TimeComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			HashMap item1 = (HashMap) o1;
			HashMap item2 = (HashMap) o2;
			return compareByTime(item1, item2);
		}

		public int compareByTime(HashMap item1, HashMap item2) {
			// Newest first: a larger itemdatatime sorts earlier. When the first row has the key,
			// the second must also hold a Long, or the compare throws.
			if (item1.containsKey("itemdatatime")) {
				Long m1t = (Long) item1.get("itemdatatime");
				Long m2t = (Long) item2.get("itemdatatime");
				return m2t.compareTo(m1t);
			} else {
				return 0;
			}
		}
	}

	@Override
	public void navigateBack() {
		// Return to the cloud NVR settings page.
		setData(NvrPageRouterFragment.pageIndexKey, 3003);
		super.navigateBack();
	}

	@Override
	protected void loadData() {
		apiHelper = getDeviceInfo();
		apiHelper.addListener(this);
		updateDeviceList();
		deviceView.setSelection(getCurrentNvrDeviceIndex());
		deviceView.setOnItemSelectedListener(new DeviceSelectListener());
		// The device and order fetch starts only on a fresh load. It is skipped when returning
		// with the search state kept or when history is already loaded.
		if (handler != null && keepSearchMode == false
				&& orderHistory == null) {
			handler.sendEmptyMessageDelayed(2905, 50);
		}
		// Restores the search bar to the state saved before opening the detail page.
		setSearchMode(keepSearchMode);
	}

	@Override
	protected void onOkClick() {
	}

	@Override
	protected void onLeftButtonClick() {
	}

	@Override
	protected void onRightButtonClick() {
	}

	@Override
	protected void onLeftButtonClick2() {
	}

	@Override
	protected void onRightButtonClick2() {
	}

	@Override
	public void onApiResult(int id, Object object) {
		TunnelSettings.logStageA(logTag6, "onOpenApiRcv", "-----");

		if (object != null) {
			OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse) object;
			// Only the response to the latest request is handled; all others are dropped.
			if (pendingTask == null
					|| pendingTask.equals(response.getTask()) == false) {
				return;
			}

			TunnelSettings.logStageA(logTag6, "onOpenApiRcv", "--OpenApiHelper.id---" + id);

			if (id == 1316) {
				if (response.getStatusCode() == 200) {
					try {
						orderHistoryResponse = (PagedItems) response.getData();
						List orders = orderHistoryResponse.getItems();
						if (orders != null) {
							for (int i = 0; i < orders.size(); i++) {
								Place order = (Place) orders.get(i);
								// Pages are appended in arrival order; sorting happens later in
								// addTimeSection.
								orderHistory.add(order);
							}
						}

						// More pages remain: request the next one.
						if (orderHistoryResponse.isDone() == true) {
							if (handler != null) {
								handler.sendEmptyMessageDelayed(2904, 1);
							}
							// This return skips hiding the loading dialog, so it stays up while
							// the next request runs.
							return;
						} else {
							if (handler != null) {
								handler.sendEmptyMessageDelayed(2903, 50);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						TunnelSettings.logStageB(logTag6, "onOpenApiRcv", " get Order History Exception!! ");
					}
				}

				// The dialog is hidden after a non-200 status or once the list refresh has been
				// scheduled.
				setDialogVisible(false, null);
			} else if (id == 1317) {
				if (response.getStatusCode() == 200) {
					try {
						// On success the dialog stays visible through message 2906 and the page
						// requests that follow.
						orderDevices = (List) response.getData();
						if (handler != null) {
							handler.sendEmptyMessageDelayed(2906, 50);
						}
					} catch (Exception e) {
						e.printStackTrace();
						TunnelSettings.logStageB(logTag6, "onOpenApiRcv", " get Order Devices Exception!! ");
					}
				} else {
					setDialogVisible(false, null);
				}

			}

		}

	}

	@Override
	public void onPause() {
		if (apiHelper != null) {
			// Removes the listener that loadData adds to the helper.
			apiHelper.removeListener(this);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected BottomBarConfig createBottomBarConfig() {
		return null;
	}

}
