/*
 * Lists the supported camera models, each with an icon, and opens the hardware-version picker for
 * the model the user taps. onCreate fetches every model from ParameterizedSupportDeviceHelper and
 * turns them into rows with getList. Each row is a two-element array: element 0 is the outfit
 * name, used to find the icon, and element 1 is the model, shown as text and passed to the next
 * screen. Tablets are locked to landscape and other devices to portrait.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.ResourceUtils;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceActivity extends Activity {

    /**
     * Holds the {outfit, model} rows that getList builds; the click handler reads element 1 back
     * from it.
     */
    private QuickAdapter<String[]> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device);
        // This orientation rule is repeated on the other setup screens, so the flow keeps one
        // orientation throughout.
        setRequestedOrientation(DeviceInfo.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ListView lv = (ListView) findViewById(R.id.lv_select_device);
        adapter = new SelectDeviceQuickAdapter(this, R.layout.item_select_device);
        List<String> allCameraModels = ParameterizedSupportDeviceHelper.getAllCameraModels();
        List<String[]> list = getList(allCameraModels);
        adapter.addAll(list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SelectDeviceActivity.this, SelectHwVersionActivity.class);
                // Only the model (element 1) is passed on, under the key that
                // SelectHwVersionActivity reads; the outfit stays behind, because the next screen
                // looks up versions by model.
                intent.putExtra(SelectHwVersionActivity.MODEL_NAME, ((String[]) parent.getItemAtPosition(position))[1]);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds one row per model, keyed by the outfit of the model's first hardware version only;
     * for example, a model with versions [A, B] takes A's outfit. A model is dropped when its
     * version list is null or empty, or when that outfit is null, so every row has both elements
     * filled. Models keep their input order.
     */
    public List<String[]> getList(List<String> models) {
        List<String[]> list = new ArrayList<String[]>();
        for (String model : models) {
            // Each model gets a new array, so rows never share one and a skipped model leaves
            // nothing behind.
            String[] ss = new String[2];
            List<String> hws = ParameterizedSupportDeviceHelper.getHWVersionByModel(model);
            if (hws != null && hws.size() > 0) {
                String hw = hws.get(0);
                String outfit = ParameterizedSupportDeviceHelper.getOutfit(model, hw);
                if (outfit != null) {
                    ss[0] = outfit;
                    ss[1] = model;
                    list.add(ss);
                }
            }
        }
        return list;
    }

    /**
     * 适配器
     */
    private class SelectDeviceQuickAdapter extends QuickAdapter<String[]> {
        public SelectDeviceQuickAdapter(SelectDeviceActivity context, int layoutResId) {
            super(context, layoutResId);
        }

        /**
         * Binds one row: a selector background chosen by the tablet check, the icon resolved from
         * element 0 and the model name from element 1.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void convert(BaseAdapterHelper baseAdapterHelper, String[] advancedDevice) {
            {
                boolean isTablet = DeviceInfo.isTablet(SelectDeviceActivity.this);
                baseAdapterHelper.getView().setBackgroundResource(isTablet ? R.drawable.all_list_entry_pad_selector : R.drawable.lstview);
            }
            Drawable cameraIcon = getCameraIcon(advancedDevice[0]);
            baseAdapterHelper.setImageDrawable(R.id.iv_device_icon, cameraIcon);
            baseAdapterHelper.setText(R.id.tv_device_name, advancedDevice[1]);
        }

        public Drawable getCameraIcon(String name) {
            // ResourceUtils resolves the outfit name to a drawable id and is also given
            // device_unknown; the id it returns is then loaded through the deprecated
            // Resources.getDrawable.
            int drawableId = ResourceUtils.getDrawableId(SelectDeviceActivity.this
                    , name
                    , R.drawable.device_unknown);
            return getResources().getDrawable(drawableId);
        }
    }
}
