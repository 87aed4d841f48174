/*
 * Reads the current device's SD card presence and its SD recording settings using two camera CGI
 * requests on a background thread. getRecordMode runs the status check first and the settings
 * fetch second. The parsed settings are stored twice on the device's setting info: once as read,
 * and once as a copy. The listener receives true only when the settings were parsed and stored,
 * and false on any exception.
 */
package com.drarano.mydlinkbase.controller;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraSettingInfo;
import com.drarano.mydlinkbase.entity.CameraSettingsSDRecord;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.util.XmlParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 设置摄像机的录像模式
 */
public class RecordingController extends BaseController {

    private RecordingController() {

    }

    private static RecordingController mInstance;

    /**
     * Lazy singleton; the constructor is private, so this is the only way to get an instance.
     */
    public static RecordingController getInstance() {

        if (mInstance == null) {
            mInstance = new RecordingController();
        }

        return mInstance;
    }

    public static final String SDCARD_CGI = "/cgi/admin/recorder.cgi";
    private static final String GET_SD_RECORDING_CGI = "/config/sdcard.cgi";

    public interface OnRecordModeListener {
        public void onRecord(boolean result);
    }

    /**
     * Both requests and the listener callback run on the new thread, not on the caller's thread.
     */
    public void getRecordMode(final OnRecordModeListener onRecordModeListener) {
        new Thread() {
            @Override
            public void run() {
                getSDcradSTatus();
                getSDcardRecordInfo(onRecordModeListener);
            }
        }.start();
    }

    /**
     * Sets hasSDcard to true unless the status is "invalid", in which case the flag is left as it
     * was. A missing status key or a failed request goes to the catch block and sets it to false.
     */
    private void getSDcradSTatus() {
        String commandStr = GET_SD_RECORDING_CGI;
        try {
            List<String> ret = performAction(commandStr);
            HashMap<String, String> hashMap = (HashMap<String, String>) listToMap(ret);
            String status = hashMap.get("status");
            if (!status.equals("invalid")) {
                DeviceProvider.getInstance().getCurrentDevice().mCapStatus.hasSDcard = true;
            }
        } catch (Exception e) {
        	DeviceProvider.getInstance().getCurrentDevice().mCapStatus.hasSDcard = false;
            e.printStackTrace();
        }

    }

    /**
     * If genCommandString returns null, no request is made and the listener is never called. Parse
     * or copy failures report false.
     */
    public void getSDcardRecordInfo(OnRecordModeListener onRecordModeListener) {
        String commandStr = genCommandString(SDCARD_CGI);
        InputStream in = null;
        if (commandStr != null) {
            try {
                in = getStream(commandStr);
                CameraSettingsSDRecord oldSDRecord = XmlParser.parseSDRecord(in);
                CameraSettingsSDRecord newRecord = oldSDRecord.copy();
                setDeviceSDRecordInfo(oldSDRecord, newRecord);
                onRecordModeListener.onRecord(true);
            } catch (Exception e) {
                onRecordModeListener.onRecord(false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the device's existing old and new setting info objects when present, otherwise fresh
     * ones. The unchanged record goes into the old info and the copy into the new, so later edits
     * to the copy can be compared against the original.
     */
    public void setDeviceSDRecordInfo(CameraSettingsSDRecord oldInfo,
            CameraSettingsSDRecord newInfo) {
        AdvancedDevice advDevice = DeviceProvider.getInstance().getCurrentDevice();

        CameraSettingInfo mOldInfo;
        if (advDevice.getmOldInfo() == null) {
            mOldInfo = new CameraSettingInfo();
        } else {
            mOldInfo = advDevice.getmOldInfo();
        }
        CameraSettingInfo mNewInfo;
        if (advDevice.getmNewInfo() == null) {
            mNewInfo = new CameraSettingInfo();
        } else {
            mNewInfo = advDevice.getmNewInfo();
        }

        mOldInfo.setSDRecordInfo(oldInfo);
        mNewInfo.setSDRecordInfo(newInfo);
    }
}
