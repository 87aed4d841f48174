/*
 * Lists devices with a thumbnail, a name, a number and a push checkbox. When the openState
 * preference is on and the device's jsonFeatures allow push, the row is live and the checkbox
 * writes the device's selected-open-push flag. Otherwise the checkbox is disabled and shows the
 * device's opened-push state. Such a row is drawn as unavailable when both features and
 * jsonFeatures support push, and greyed out when they do not. Thumbnails come from a cached PNG in
 * the app cache's icon folder, or else from a built-in drawable chosen by model.
 */
package com.drarano.mydlink.gui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;

import java.io.File;
import java.util.ArrayList;

public class PushDeviceListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<AdvancedDevice> devicesList;
    private ViewHolder mHolder;

    public PushDeviceListAdapter(Context context, ArrayList<AdvancedDevice> devicesList) {
        mContext = context;
        // The context must be an Activity, or the cast throws.
        mInflater = (LayoutInflater) ((Activity) context)
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.devicesList = devicesList;
    }

    public int getCount() {
        return devicesList.size();
    }

    public Object getItem(int position) {
        return devicesList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.pushdevicelistitem, null);
            mHolder = new ViewHolder();
            mHolder.deviceThumbnial = (ImageView) convertView.findViewById(R.id.imgDevice);
            mHolder.deviceName = (TextView) convertView.findViewById(R.id.txtDeviceName);
            mHolder.deviceModel = (TextView) convertView.findViewById(R.id.txtDeviceNumber);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // The checkbox is looked up on every call rather than stored in the holder.
        final CheckBox devicePushStatus = (CheckBox) convertView.findViewById(R.id.pushStatus);

        mHolder.deviceThumbnial.setImageDrawable(getCameraThumbnail(devicesList.get(position)
                .getDeviceModel()));
        mHolder.deviceModel.setText("" + devicesList.get(position).getMydlinkno());
        mHolder.deviceName.setText(devicesList.get(position).getDeviceName());

        // Background, icon alpha and name colour are reset on every call, so a recycled row that
        // was greyed out starts again in the normal look.
        convertView.setBackgroundResource(R.drawable.lstview);
        mHolder.deviceThumbnial.setAlpha(255);
        mHolder.deviceName.setTextColor(mContext.getResources().getColor(R.color.black));
        // Read from private preferences for every row. It is false when never set, which puts
        // every row in the disabled state.
        boolean openState = mContext.getSharedPreferences("mydlink_gcm", Context.MODE_PRIVATE)
                .getBoolean("openState", false);
        if (openState && devicesList.get(position).jsonFeatures.supportPush) {
            convertView.setEnabled(true);

            // The listener is cleared before setChecked, so setting the state of a recycled row
            // cannot run the previous position's listener and overwrite another device's flag.
            devicePushStatus.setOnCheckedChangeListener(null);

            if (devicesList.get(position).isSelectedOpenPush())
                devicePushStatus.setChecked(true);
            else
                devicePushStatus.setChecked(false);

            devicePushStatus.setButtonDrawable(R.drawable.checkbox_bg);

            devicePushStatus.setEnabled(true);

            final int mPosition = position;
            // Writes only to the in-memory device object in the list.
            devicePushStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {

                        devicesList.get(mPosition).setSelectedOpenPush(true);

                    } else {

                        devicesList.get(mPosition).setSelectedOpenPush(false);

                    }
                }
            });

            // Tapping anywhere on the row toggles the checkbox, which then runs the listener
            // above.
            convertView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    devicePushStatus.setChecked(!devicePushStatus.isChecked());
                }
            });
        } else {
            convertView.setEnabled(false);

            // Cleared so the setChecked below cannot fire a listener left over from an earlier
            // live use of this recycled row.
            devicePushStatus.setOnCheckedChangeListener(null);

            if (devicesList.get(position).isOpenedPush())
                devicePushStatus.setChecked(true);
            else
                devicePushStatus.setChecked(false);

            // Both feature sets must allow push for the unavailable style. Otherwise the row is
            // greyed out: a grey background, icon alpha 102 of 255 (40%) and a grey name.
            if (devicesList.get(position).features.supportPush
                    && devicesList.get(position).jsonFeatures.supportPush) {
                devicePushStatus.setButtonDrawable(R.drawable.checkbox_bg_unable);
            } else {
                convertView.setBackgroundResource(R.color.lightgray2);
                mHolder.deviceThumbnial.setAlpha(102);
                mHolder.deviceName.setTextColor(mContext.getResources().getColor(R.color.gray));
                devicePushStatus.setButtonDrawable(R.drawable.checkbox_bg_disable);
            }

            devicePushStatus.setEnabled(false);
        }
        return convertView;

    }

    class ViewHolder {

        private ImageView deviceThumbnial;
        private TextView deviceName;
        private TextView deviceModel;
    }

    /**
     * Builds the file name from the model: "AB-12C" becomes "ab_12c.png". A file of that name in
     * the cache's icon folder is preferred. input must not be null.
     */
    private Drawable getCameraThumbnail(String input) {

        Drawable tempDrawable;
        String tmpModel = input.toLowerCase().replace("-", "_").concat(".png");
        File cacheImgPath = new File(mContext.getCacheDir() + "/icon/" + tmpModel);
        if (cacheImgPath.exists()) {
            tempDrawable = Drawable.createFromPath(cacheImgPath.toString());
            return tempDrawable;
        } else {
            // Without a cached file, camera models are matched exactly and case-sensitively
            // against modelNameInput. Entry i pairs with the drawable at index i of
            // resourceIdResult, so both arrays must keep the same length and order. Unmatched
            // models and non-camera models get the unknown-device icon.
            if (ParameterizedSupportDeviceHelper.deviceParameters.isCamera(input)) {
                String modelNameInput[] = {
                        "DCS-1100L", "DCS-1130L", "DCS-2132L", "DCS-2310L", "DCS-5211L",
                        "DCS-5222L", "DCS-5230L", "DCS-6010L", "DCS-7010L", "DCS-930L", "DCS-931L",
                        "DCS-932L", "DCS-933L", "DCS-940L", "DCS-942L", "DCS-1100",
                        "DCS-1130", "DCS-5230", "DCS-933L",
                        "DNR-322L", "DSM-350",
                        "DCS-2332L"
                };
                int resourceIdResult[] = {
                        R.drawable.dcs_1100l, R.drawable.dcs_1130l,
                        R.drawable.dcs_2132l, R.drawable.dcs_2310l, R.drawable.dcs_5211l,
                        R.drawable.dcs_5222l, R.drawable.dcs_5230l, R.drawable.dcs_6010l,
                        R.drawable.dcs_7010l, R.drawable.dcs_930l, R.drawable.dcs_930l,
                        R.drawable.dcs_932l, R.drawable.dcs_932l, R.drawable.dcs_940l,
                        R.drawable.dcs_942l, R.drawable.dcs_1100l, R.drawable.dcs_1130l,
                        R.drawable.dcs_5230l, R.drawable.dcs_932l,
                        R.drawable.dnr_322l, R.drawable.dsm_350,
                        R.drawable.dcs_2310l
                };
                int resourceId = R.drawable.device_unknown;

                // The first match wins, so a name listed twice uses the drawable of its earlier
                // entry.
                for (int i = 0; i < modelNameInput.length; i++) {
                    if (input.equals(modelNameInput[i])) {
                        resourceId = resourceIdResult[i];
                        break;
                    }
                }
                tempDrawable = mContext.getResources().getDrawable(resourceId);
                return tempDrawable;
            } else {
                tempDrawable = mContext.getResources().getDrawable(R.drawable.device_unknown);
                return tempDrawable;
            }
        }

    }
}
