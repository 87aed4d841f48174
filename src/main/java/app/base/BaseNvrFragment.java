/*
 * Base for bottom-bar fragments working on NVR devices. onCreateView keeps the parent's view,
 * creates a loading dialog with a 60-second timeout, picks up a CloudNvrData object stored under
 * "CloudNVRDataDef", copies its streaming flag, and then calls the subclass hooks initViews and
 * loadData in that order. The device list and the selected index are kept in the fragment data
 * store under "NvrDevices" and "CurrentNvrDevice". The Messenger and device-info accessors forward
 * to the cloud data and return null when none was found.
 */
package app.base;

import app.cloud.CloudNvrData;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.host.BottomBarFragment;
import app.openapi.OpenApiHelper;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseNvrFragment extends BottomBarFragment {

    private final int timeoutMillis = 60000;
    private CustomDialog loadingDialog;
    protected View rootView;
    protected CloudNvrData cloudData;
    protected Resources resources;
    public boolean streamingEnabled = false;

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Calls show or dismiss only when the requested state differs from the current one, so
     * repeated calls are harmless. Before onCreateView has created the dialog, the call does
     * nothing.
     */
    public void setDialogVisible(boolean isShow, Object obj) {
        CustomDialog customDialog = loadingDialog;
        if (customDialog != null && isShow != customDialog.isShowing()) {
            if (isShow) {
                loadingDialog.show();
            } else {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Falls back to index 0 when nothing is stored or the stored value is not an Integer.
     */
    public int getCurrentNvrDeviceIndex() {
        Object obj = getData("CurrentNvrDevice");
        if (obj != null && (obj instanceof Integer)) {
            return ((Integer) obj).intValue();
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        loadingDialog = DialogFactory.createDialog(getActivity(), "", timeoutMillis, new TimeoutLogger());
        // The dialog and resources are ready before the hooks run, so initViews and loadData can
        // use them.
        resources = rootView.getResources();

        Object obj = getData("CloudNVRDataDef");
        if (obj != null && (obj instanceof CloudNvrData)) {
            cloudData = (CloudNvrData) obj;
        }

        // With no cloud data, streamingEnabled keeps its default of false.
        if (cloudData != null) {
            streamingEnabled = cloudData.streamingEnabled;
        }

        initViews();
        loadData();
        return rootView;
    }

    public Messenger getMessenger() {
        if (cloudData != null) {
            return cloudData.getMessenger();
        }
        return null;
    }

    /**
     * Returns a fresh empty list when nothing is stored, so callers can iterate without a null
     * check.
     */
    public List getNvrDevices() {
        Object obj = getData("NvrDevices");
        List nvrDevices = new ArrayList();
        if (obj != null) {
            return (List) obj;
        }
        return nvrDevices;
    }

    public OpenApiHelper getDeviceInfo() {
        if (cloudData != null) {
            return cloudData.getDeviceInfo();
        }
        return null;
    }

    public void setCurrentNvrDevice(int i) {
        // Any exception from setData is swallowed, leaving the earlier value in place.
        try {
            setData("CurrentNvrDevice", Integer.valueOf(i));
        } catch (Exception e) {
        }
    }

    public void setNvrDevices(List list) {
        try {
            setData("NvrDevices", list);
        } catch (Exception e) {
        }
    }

    protected abstract void initViews();

    protected abstract void loadData();

    /**
     * Timeout handler for the loading dialog; it only writes a debug log line.
     */
    private class TimeoutLogger implements DialogFactory.TimeoutCallback {
        @Override
        public void onTimeout() {
            Log.d("Timeout", "Timeout");
        }
    }
}
