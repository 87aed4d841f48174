/*
 * Shows the devices of a cloud NVR as a selectable list inside a dialog-style page with an OK
 * bottom bar. initViews reads the CloudNvrData stored under "CloudNVRDataDef", pairs its devices
 * with their owners through CloudRecordingUtils.buildClipMatches, shows a loading dialog and asks
 * the presenter for user service data. A successful 1204 response turns each device into one
 * EventRowItem in the shared items list, which the adapter displays. OK collects the row payloads
 * whose settings are enabled into a single "cnvr" ItemBatch and sends it with setUserService.
 * Tapping an online row opens the trigger settings page for that device.
 */
package app.sylelix.ui;

import app.adapter.EventAdapter;
import app.adapter.EventRowItem;
import app.base.CommonUtils;
import app.base.DialogNvrFragment;
import app.cloud.CloudEventData;
import app.cloud.CloudNvrData;
import app.device.DeviceEntry;
import app.download.CloudRecordingUtils;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.PullRefreshListFragment;
import app.model.ItemBatch;
import app.model.ItemQueue;
import app.model.Telemetry;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.res3.ColorIds;
import app.res3.DrawableRes;
import app.res3.StringRes;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CnvrEventListFragment extends DialogNvrFragment
                            implements ApiCallback {


    /**
     * Payload attached to every row; rebuildItems fills only title, with the device UID, and
     * onOkClick reads settings and title back when building the request.
     */
    public class EventItem
    {
        String          title = "";
        CloudEventData 	settings = new CloudEventData();
        int 			quota = 0;
        boolean         enabled = false;
    }
    /**
     * initViews dereferences this right after the lookup, so shared data must hold a CloudNvrData
     * under "CloudNVRDataDef" before the view is built.
     */
    CloudNvrData nvrDataDef;

    // UI
    List items;
    /**
     * Set only when a 1204 response produces zero rows; together with loaded it stops initViews
     * from fetching again when the view is rebuilt.
     */
    boolean emptyState = false;
    boolean loaded = false;
    /**
     * createBottomBarConfig shows the OK bar only while this is above zero.
     */
    int selectedCount = 0;
    // Data
    OpenApiHelper presenter;
    EventAdapter adapter;
    ItemQueue eventData;
    /**
     * Row position i in items always matches index i here, because rebuildItems walks this list in
     * order; the item listener and openSettingsFor rely on that to look up a device by position.
     */
    List devices = new ArrayList<DeviceEntry>();

    @Override
    protected void initViews()
    {
        presenter = getDeviceInfo();
        presenter.registerCallback(this);

        // data
        Object iobj = getData("CloudNVRDataDef");
        if (iobj!=null) {
            if (iobj instanceof CloudNvrData) {
                nvrDataDef = (CloudNvrData)iobj;
            }
        }
        // devices
        devices =
                CloudRecordingUtils.buildClipMatches(nvrDataDef.getDevices(),
                        nvrDataDef.getOwners());

        // Fetch only on the first build: after a successful load or an empty result, the request
        // is skipped.
        if (!emptyState && loaded != true) {
            setOkEnabled(false);
            applyBottomBarConfig(buildBottomBar(false));

            setDialogVisible(true, null);
            presenter.getUserService(1);
        }
        if (emptyState) {
            setOkEnabled(false);
            applyBottomBarConfig(buildBottomBar(false));
        }
    }

    @Override
    protected void loadData()
    {

    }

    @Override
    protected ListAdapter createAdapter()
    {
        // The existing list is kept so the adapter shares the same object that rebuildItems clears
        // and refills.
        if (items == null)
        {
            items = new ArrayList<EventRowItem>();
        }
        adapter = new EventAdapter(items, getActivity());
        adapter.setItemActionListener(new EventItemActionListener());

        return adapter;
    }

    @Override
    protected boolean isRefreshEnabled()
    {
        // Pull-to-refresh is off, which is why onRefresh does nothing.
        return false;
    }

    @Override
    protected PullRefreshListFragment.ListPageConfig createListConfig()
    {
        return null;
    }

    class EventItemActionListener
            implements EventAdapter.ItemActionListener
    {
        @Override
        public void onItemAction(int actionType,
                      int position, Object payload)
        {
            // Action types 1893, 1891 and 1894 are handled the same way: the device at that
            // position is looked up and its settings page opens only when it is online; taps on
            // offline devices do nothing.
            if (actionType ==
                    1893)
            {

                DeviceEntry device = (DeviceEntry) devices.get(position);

                if (device.info.isOnline()) {

                    openSettingsFor(position);
                }
            }
            else if (actionType ==
                    1891)
            {
                DeviceEntry device = (DeviceEntry) devices.get(position);
                if (device.info.isOnline()) {

                    openSettingsFor(position);
                }
            }
            else if (actionType ==
                    1894) {

                DeviceEntry device = (DeviceEntry) devices.get(position);
                if (device.info.isOnline()) {

                    openSettingsFor(position);
                }


            }

        }
    }

    private void rebuildItems()
    {
        // Clearing first means a second response replaces the rows instead of appending
        // duplicates.
        items.clear();
        for (int i = 0; i < devices.size(); i++)
        {
            DeviceEntry device = (DeviceEntry) devices.get(i);
            EventRowItem item = new EventRowItem();
            item.setIconRes(DrawableRes.eventItemIcon);
            // For an online device: selectable true, checked true, quota visible true, enabled
            // false; for an offline device all four flip.
            item.setSelectable(device.info.isOnline()); // online => selectable
            item.setSelected(false);

            item.setIcon(CommonUtils.loadDeviceIcon(getActivity(),
                    device.info.getType(), device.owner.getIcon()));

            // Titles and colors
            item.setTitle(device.info.getName());
            item.setSubtitle(device.owner.getName() + "/" +
                    device.info.getUid());
            item.setTitleColor(ColorStateList
                    .valueOf(getResources().getColor(ColorIds.titleText)));
            item.setSubtitleColor(ColorStateList
                    .valueOf(getResources().getColor(ColorIds.subtitleText)));

            item.setActionText(getString(StringRes.eventActionText));

            item.setChecked(device.info.isOnline());
            item.setEnabled(!device.info.isOnline());
            item.setQuotaVisible(device.info.isOnline());

            // The UID stored here becomes the device id of the telemetry entry in onOkClick.
            EventItem cloudEvent = new EventItem();
            cloudEvent.title = device.info.getUid();

            item.setPayload(cloudEvent);
            items.add(item);
        }
    }


    /**
     * With enabled false there is no bar config at all (null); with true it is an OK-only bar
     * using the "ok" string.
     */
    private BottomBarFragment.BottomBarConfig buildBottomBar(boolean enabled)
    {
        if (enabled) {
            BottomBarFragment.BottomBarConfig cfg = new BottomBarFragment.BottomBarConfig();
            cfg.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
            cfg.okText = getString(StringRes.ok);
            return cfg;
        }


        return null;
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig()
    {
        // Example: selectedCount 0 gives OK disabled and a null config; 2 gives OK enabled and the
        // OK-only bar.
        if (selectedCount > 0 )
        {
            setOkEnabled(true);
            return buildBottomBar(true);
        }
        else {
            setOkEnabled(false);
            return buildBottomBar(false);
        }
    }



    @Override
    protected FragmentBase.ToolbarConfig createBarConfig()
    {
        new FragmentBase.ToolbarConfig();

        FragmentBase.ToolbarConfig cfg = new FragmentBase.ToolbarConfig();
        cfg.title = getResources().getString(StringRes.eventListTitle);
        return cfg;

    }

    @Override
    protected void onOkClick()
    {
        // The loading dialog shown here is hidden either below when nothing is enabled or by the
        // 1205 response.
        setDialogVisible(true, null);

            List<ItemBatch> setEventPlanDataList = new ArrayList<ItemBatch>();
            ItemBatch batch = new ItemBatch();
            try {


                // Every row is visited; the payload cast relies on rebuildItems having attached an
                // EventItem. If any row throws, the loop stops and the entries gathered so far are
                // still sent.
                for (EventRowItem item : (List<EventRowItem>) items) {

                    Telemetry telemetry = new Telemetry();

                    EventItem cloudPlanSubReq = (EventItem)item.getPayload();

                    if (cloudPlanSubReq.settings.isEnabled()) {

                        // A FREE plan gets plan id "cnvr-event-free"; any other plan leaves the
                        // plan id unset.
                        if (cloudPlanSubReq.settings.getPlan() == CloudEventData.Plan.FREE) {
                            telemetry.eventConfig.setPlanId("cnvr-event-free");
                        }
                        else {
                            cloudPlanSubReq.settings.getPlan();
                        }

                        // Each enabled row asks for a quantity of 1 for its own device UID.
                        telemetry.eventConfig.setQuantity(1);
                        telemetry.eventConfig.setDeviceId(String.valueOf(cloudPlanSubReq.title));

                        batch.getItems().add(telemetry);
                    }
                }
            }
            catch (Exception e) {}

            batch.setBatchId("cnvr");
            setEventPlanDataList.add(batch);


            // Example: three rows, none with enabled settings, gives an empty batch, so the dialog
            // is hidden and no request is made.
            if (batch.getItems().size() == 0) {
                setDialogVisible(false, null);
            }
            else {
                presenter.setUserService(setEventPlanDataList, 1);
            }

    }

    @Override
    protected void onLeftButtonClick()
    {
    }

    @Override
    protected void onRightButtonClick()
    {
    }

    @Override
    protected void onLeftButtonClick2()
    {
    }

    @Override
    protected void onRightButtonClick2()
    {
    }

    @Override
    protected boolean isTopBarVisible()
    {
        return false;
    }

    @Override
    public void onRefresh()
    {


    }


    @Override
    public void onApiResult(int startId, Object responseObj)
    {

        OpenApiUtils.ApiResponse apiResponse = (OpenApiUtils.ApiResponse) responseObj;
        // Response 1204 changes the list only with status 200 and non-null data; any other outcome
        // leaves loaded false and the rows unchanged.
        if (startId ==
                1204)
        {
            if (apiResponse.getStatusCode() == 200)
            {
                // The rows are built from devices, not from this data; a non-null value only
                // allows the rebuild.
                eventData = (ItemQueue) apiResponse.getData();
                if (eventData != null)
                {
                    rebuildItems();
                    loaded = true;
                    setDialogVisible(false, null);

                    // Both branches hand the rebuilt list to the adapter; zero devices
                    // additionally sets emptyState so later initViews calls skip the fetch.
                    if (items.size() == 0) {
                        emptyState = true;
                        adapter.setItems(items);
                        return;
                    }
                    else {
                        adapter.setItems(items);
                    }
                }
            }
        }
        else if (startId ==
                1205)
        {
            // Whatever the status, the response to the batch request only hides the loading
            // dialog.
            if (apiResponse.getStatusCode() == 200) {

                setDialogVisible(false, null);

            }

            else
            {
                setDialogVisible(false, null);
            }
        }
    }

    private void openSettingsFor(int position)
    {
        // The next page reads the chosen device from shared data under "SAVE_DEVICE_INFO".
        DeviceEntry device = (DeviceEntry) devices.get(position);
        setData("SAVE_DEVICE_INFO", device);
        openFragment(new CloudEventTriggerSettingFragment(),
                "CloudEventTriggerSetting");
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // presenter is null until initViews runs; re-registering here pairs with the unregister in
        // onPause so results arrive only while the page is visible.
        if (presenter != null)
        {
            presenter.registerCallback(this);
        }
    }



    @Override
    public void onPause()
    {
        super.onPause();
        if (presenter != null)
        {
            presenter.unregisterCallback(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
