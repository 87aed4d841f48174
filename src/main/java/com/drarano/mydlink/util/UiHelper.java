package com.drarano.mydlink.util;

import android.content.Context;
import android.content.Intent;

import com.drarano.mydlink.gui.FailedCamActivity;
import com.drarano.mydlink.gui.NoCamActivity;
import com.drarano.mydlink.gui.PowerActivity;
import com.drarano.mydlink.gui.SelectDeviceTypeActivity;
import com.drarano.mydlink.gui.SetupStepsActivity;
import com.drarano.mydlink.gui.WpsSetupActivity;
import com.drarano.mydlinkbase.entity.DlinkCode;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;

public class UiHelper {

    /**
     * Opens SelectDeviceTypeActivity from the given context.
     */
    public static void goSelectDevice(Context context){
    
        Intent intent = new Intent();
		intent.setClass(context, SelectDeviceTypeActivity.class);
		context.startActivity(intent);
    }

    public static void goFailedCamActivity(Context context) {
        context.startActivity(new Intent(context, FailedCamActivity.class));
    }

    public static void goToNoCamActivity(Context context) {
        context.startActivity(new Intent(context, NoCamActivity.class));
    }

    /** The power-on step of the set-up for a model's hardware version. */
    public static void goPowerOn(Context context, String model, String hw, DlinkCode code) {
        context.startActivity(setupIntent(context, PowerActivity.class, model, hw, code));
    }

    /** After power-on: the WPS question when the model has WPS, else the direct set-up. */
    public static void goSetupsFromWpsFlow(Context context, String model, String hw, DlinkCode code) {
        if (ParameterizedSupportDeviceHelper.getWps(model, hw) != null) {
            context.startActivity(setupIntent(context, WpsSetupActivity.class, model, hw, code));
        } else {
            goSetupsFromDirectFlow(context, model, hw, code);
        }
    }

    /** The Wi-Fi (direct) set-up steps: from a scanned code, or picked by hand. */
    public static void goSetupsFromDirectFlow(Context context, String model, String hw, DlinkCode code) {
        goSetupsSteps(context, SelectDeviceTypeActivity.DIRECT_INDEX, null, code, model, hw);
    }

    /** The set-up steps of one kind (style), with the steps to show when the table names them. */
    public static void goSetupsSteps(Context context, int style, String[] steps, DlinkCode code, String model, String hw) {
        Intent intent = setupIntent(context, SetupStepsActivity.class, model, hw, code);
        intent.putExtra(SelectDeviceTypeActivity.SELECTED_DEVICE_TYPE, style);
        intent.putExtra("STEPS", steps);
        intent.putExtra("DIRECT", code != null ? "SCAN_MODE" : "MANUAL_MODE");
        context.startActivity(intent);
    }

    private static Intent setupIntent(Context context, Class<?> screen, String model, String hw, DlinkCode code) {
        Intent intent = new Intent(context, screen);
        intent.putExtra("MODEL_NAME", model);
        intent.putExtra("HW_VERSION", hw);
        intent.putExtra("DLINK_CODE", code);
        return intent;
    }
}
