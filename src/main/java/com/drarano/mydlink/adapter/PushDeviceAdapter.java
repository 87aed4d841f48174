/*
 * Shows devices as checkable rows and keeps push subscriptions in step with the checkboxes. The
 * constructor seeds the selected serial numbers from the pending "mpn" batch of the subscription
 * queue. getView then draws each TaskDetail and enables its checkbox only when the "openState"
 * preference is true and the device lists type 5. Toggling an enabled checkbox updates the
 * selected list and sends one DeviceInfo to the OpenApiHelper's subscribe or unsubscribe with
 * request code 99, showing the DialogView first. getSelected exposes that same list to callers.
 */
package com.drarano.mydlink.adapter;

import app.dialog.DialogView;
import app.model.DeviceInfo;
import app.model.ItemBatch;
import app.model.ItemQueue;
import app.model.TaskDetail;
import app.model.Telemetry;
import app.net.ImageLoader;
import app.openapi.OpenApiHelper;

import com.drarano.mydlink.lite20.LiteUtils;

import app.push.PushTokenManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PushDeviceAdapter extends BaseAdapter
{

    /**
     * Push type a device must list in getSupportedTypes for its row to be selectable.
     */
    final Integer requiredType = 5;
    List<String> mpnList;

    private Context context;
    private List devices;
    private LayoutInflater inflater;
    private PushDeviceViewHolder holder;
    ItemQueue subscriptionInfo;
    List<String> selected;
    String appId;

    OpenApiHelper subscriptionCallback;
    DialogView refreshCallback;

    /**
     * appId and subscriptionInfo are assigned before collectMpnDevices runs because that method
     * reads both; the context must be an Activity for the inflater cast.
     */
    public PushDeviceAdapter(Context context,
                             List items,
                             ItemQueue subscriptionInfo,
                             String appId,
                             OpenApiHelper subscriptionCallback,
                             DialogView refreshCallback)
    {
        this.context = context;
        this.inflater = (LayoutInflater)((Activity)context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.devices = items;
        this.appId = appId;
        this.subscriptionInfo = subscriptionInfo;
        this.selected = collectMpnDevices();
        this.subscriptionCallback = subscriptionCallback;
        this.refreshCallback = refreshCallback;
    }


    /**
     * Builds the initial selection from the pending batch whose id is "mpn". Each telemetry entry
     * whose session is on "android", belongs to this appId and has state 1 contributes its device
     * id. With a null queue or no matching batch the result is empty. The returned list is the
     * mpnList field itself, so selected and mpnList are one object, and later adds and removes
     * show in both.
     */
    private List<String> collectMpnDevices ()
    {
        this.mpnList = new ArrayList<String>();

        if ( this.subscriptionInfo != null ) {

            List<ItemBatch> queueItems = subscriptionInfo.getPending();
            for (ItemBatch batch : queueItems) {

                if (batch.getBatchId().equals("mpn")) {

                    List<Telemetry> batches = batch.getItems();
                    if (batches != null) {

                        for (Telemetry telemetry : batches) {

                            if (telemetry.session.getPlatform().equals("android") &&
                                    telemetry.session.getAppId().equals(this.appId) &&
                                    telemetry.session.getState() == 1) {

                                this.mpnList.add(telemetry.session.getDeviceId());
                            }
                        }
                    }
                }
            }
        }
        return this.mpnList;
    }

    /**
     * Returns the live list that the checkbox listeners mutate, not a snapshot.
     */
    public List<String> getSelected ()
    {
        return this.selected;
    }


    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        try {

            if (convertView == null) {

                convertView = inflater.inflate(2131493138, null);

                holder = new PushDeviceViewHolder();
                holder.icon = convertView.findViewById(2131296797);
                holder.nameView = (TextView) convertView.findViewById(2131297488);
                holder.modelView = (TextView) convertView.findViewById(2131297489);

                convertView.setTag(holder);

            } else {

                holder = (PushDeviceViewHolder) convertView.getTag();
            }

            // Fetched on every bind; the listeners below capture this final reference.
            final CheckBox checkBox = (CheckBox)convertView.findViewById(2131297173);

            // Fix up device aesthetics.
            String deviceType = ((TaskDetail)devices.get(position)).getModel().replace("-", "_");
            // The image cache is keyed by the model with hyphens turned to underscores, e.g.
            // "AB-12" looks up "AB_12"; on a miss the default image comes from the unaltered
            // model.
            Bitmap bitmap = ImageLoader.getInstance(context).getCached(deviceType);
            if (bitmap == null) {
                bitmap = LiteUtils.getDeviceDefaultImage(context, ((TaskDetail)devices.get(position)).getModel());
            }

            holder.icon.setImageDrawable(new BitmapDrawable(bitmap));
            holder.modelView.setText(((TaskDetail)devices.get(position)).getModel() + "/" + ((TaskDetail)devices.get(position)).getSerialNumber());
            holder.nameView.setText(((TaskDetail)devices.get(position)).getName());

            // Set up device appearance for base state.
            convertView.setBackgroundResource(2131231512);
            // Recycled rows may still carry the dimmed background, 40% alpha (102 of 255) and
            // altered text color of an unsupported device, so every bind first restores full alpha
            // and the normal colors before the branches below.
            holder.icon.setAlpha(255);
            holder.nameView.setTextColor(context.getResources().getColor(2131099704));

            SharedPreferences sharedPref = context.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
            // A missing preference counts as closed, which disables every row.
            boolean gateOpen = sharedPref.getBoolean("openState", false);

            boolean supported = ((TaskDetail)devices.get(position)).getSupportedTypes().contains(requiredType);

            if ( gateOpen && supported) {

                convertView.setEnabled(true);
                // The listener is cleared before setChecked so that restoring a recycled row's
                // state does not fire subscribe or unsubscribe for the wrong device.
                checkBox.setOnCheckedChangeListener(null);

                String deviceName = ((TaskDetail) devices.get(position)).getSerialNumber();

                // Selection is matched by serial number, the same value the constructor collected
                // as telemetry device ids.
                if (selected.contains(deviceName)) {

                    checkBox.setChecked(true);
                } else {

                    checkBox.setChecked(false);
                }

                checkBox.setButtonDrawable(2131231048);
                checkBox.setEnabled(true);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        Integer requestCode = 99;
                        String deviceSN = ((TaskDetail) devices.get(position)).getSerialNumber();

                        // The contains checks make a repeated check or uncheck send nothing. The
                        // local list changes before the request is sent, so it reflects the user's
                        // choice even while the call is pending.
                        if (isChecked == true) {

                            if (selected.contains(deviceSN) == false) {

                                selected.add(deviceSN);
                                if (subscriptionCallback != null) {

                                    // Subscribe requests carry state 1, the same state
                                    // collectMpnDevices treats as subscribed; the dialog is shown
                                    // before the call.
                                    List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
                                    DeviceInfo di = new DeviceInfo();
                                    di.setDeviceId(deviceSN);
                                    di.setState(1);
                                    di.setPlatform("android");
                                    PushTokenManager.getInstance().getToken();
                                    di.setAppId(appId);
                                    deviceInfos.add(di);

                                    if (refreshCallback != null) {
                                        refreshCallback.show();
                                    }
                                    subscriptionCallback.subscribe(deviceInfos, requestCode);
                                }
                            }

                        } else { // If ! isChecked

                            if (selected.contains(deviceSN) == true) {

                                selected.remove(deviceSN);
                                if ( subscriptionCallback != null ) {

                                    // Unsubscribe sends state 0 for the same device, platform and
                                    // appId.
                                    List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
                                    DeviceInfo di = new DeviceInfo();
                                    di.setDeviceId(deviceSN);
                                    di.setState(0);
                                    di.setPlatform("android");
                                    di.setAppId(appId);
                                    deviceInfos.add(di);

                                    if (refreshCallback != null) {
                                        refreshCallback.show();
                                    }
                                    subscriptionCallback.unsubscribe(deviceInfos, requestCode);
                                }
                            }
                        }
                    }
                });

                // Tapping anywhere on the row toggles the checkbox, which routes through the
                // listener above.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

            } else {

                // Disabled rows still show whether the device is in the selection, with the
                // listener cleared so nothing is sent.
                convertView.setEnabled(false);

                checkBox.setOnCheckedChangeListener(null);
                String deviceName = ((TaskDetail) devices.get(position)).getSerialNumber();

                if (selected.contains(deviceName)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                // A supported device whose gate is closed keeps normal styling with its own
                // disabled drawable; only unsupported devices are dimmed.
                if ( supported ){
                    checkBox.setButtonDrawable(2131231050);

                } else {

                    // Dim devices that do not support this push type.
                    convertView.setBackgroundResource(2131099836);
                    holder.icon.setAlpha(102);
                    holder.nameView.setTextColor(context.getResources().getColor(2131099808));

                    checkBox.setButtonDrawable(2131231049);
                }
                checkBox.setEnabled(false);
            }



        } catch (Exception e) {

        }

        return convertView;
    }


    class PushDeviceViewHolder
    {
        private ImageView icon;
        private TextView nameView;
        private TextView modelView;
    }
}
