/*
 * Asks whether to set the camera up with WPS. onCreate reads the model, hardware version and
 * DlinkCode from the intent; yes and no are the two click handlers. Yes fetches WPS step strings
 * for the model and version and opens the setup-steps screen with them, while no continues the
 * direct flow and carries the DlinkCode along.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.UiHelper;
import com.drarano.mydlinkbase.entity.DlinkCode;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;

public class WpsSetupActivity extends Activity {

    private String model;
    private String hw;
    private DlinkCode dlinkCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wps_setups);
        setRequestedOrientation(DeviceInfo.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        model = intent.getStringExtra("MODEL_NAME");
        hw = intent.getStringExtra("HW_VERSION");
        dlinkCode = (DlinkCode) intent.getSerializableExtra("DLINK_CODE");
    }

    public void yes(View view) {
        // When no WPS steps exist for this model and version, nothing happens and the screen stays
        // open.
        String[] wps = ParameterizedSupportDeviceHelper.getWps(model,hw);
        if (wps != null) {
            UiHelper.goSetupsSteps(WpsSetupActivity.this, 4, wps, null, model, hw);
        }
    }

    public void no(View view) {
        // This is the only place that uses dlinkCode; the WPS branch does not pass it on.
        UiHelper.goSetupsFromDirectFlow(WpsSetupActivity.this, model, hw, dlinkCode);
    }
}
