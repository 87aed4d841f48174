package com.drarano.mydlink.util;

import android.content.Context;
import android.content.Intent;

import com.drarano.mydlink.gui.SelectDeviceTypeActivity;

public class UiHelper {

    /**
     * Opens SelectDeviceTypeActivity from the given context.
     */
    public static void goSelectDevice(Context context){
    
        Intent intent = new Intent();
		intent.setClass(context, SelectDeviceTypeActivity.class);
		context.startActivity(intent);
    }
}
