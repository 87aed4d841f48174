/*
 * Second step of device selection: lists the hardware versions of the model received under
 * MODEL_NAME and, when one is tapped, hands the model and that version to UiHelper.goPowerOn.
 * onCreate stores the model in a field so that the click handler, which here is the activity
 * itself, can use it later.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.UiHelper;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.List;

public class SelectHwVersionActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Extra key for the model name; SelectDeviceActivity writes it, and WpsSetupActivity reads the
     * same literal.
     */
    public static final String MODEL_NAME = "MODEL_NAME";
    private String model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device_hw);
        setRequestedOrientation(DeviceInfo.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ListView lv = (ListView) findViewById(R.id.lv_select_hw);
        QuickAdapter<String> adapter = new HwQuickAdapter(this, R.layout.item_select_hw);
        model = getIntent().getStringExtra(MODEL_NAME);
        // SelectDeviceActivity only lists models for which this same call returns a non-empty
        // list, so reaching this screen from there always shows at least one version.
        List<String> hwVersionByModel = ParameterizedSupportDeviceHelper.getHWVersionByModel(model);
        adapter.addAll(hwVersionByModel);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String hw = (String) parent.getItemAtPosition(position);
        // The tapped row's string is the version itself, because the adapter holds plain version
        // strings; the fourth argument is passed as null.
        UiHelper.goPowerOn(this, model, hw, null);
    }

    private class HwQuickAdapter extends QuickAdapter<String> {

        public HwQuickAdapter(SelectHwVersionActivity context, int layoutResId) {
            super(context, layoutResId);
        }

        @Override
        protected void convert(BaseAdapterHelper baseAdapterHelper, String advancedDevice) {
            {
                boolean isTablet = DeviceInfo.isTablet(SelectHwVersionActivity.this);
                // Uses the same background choice as the model list, so both steps look alike.
                baseAdapterHelper.getView().setBackgroundResource(isTablet ? R.drawable.all_list_entry_pad_selector : R.drawable.lstview);
            }
            baseAdapterHelper.setText(R.id.tv_device_hw, advancedDevice);
        }
    }
}
