/*
 * Base for pull-to-refresh list fragments. In onCreateView it keeps the parent's view, creates a
 * loading dialog with a 60-second timeout whose expiry is only logged, and picks up a CloudNvrData
 * object stored under "CloudNVRDataDef" when present. It then runs the subclass hooks initViews
 * and loadData in that order.
 */
package app.base;

import app.cloud.CloudNvrData;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.host.PullRefreshListFragment;
import app.openapi.OpenApiHelper;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DialogNvrFragment extends PullRefreshListFragment {

    private final int timeoutMillis = 60000;
    private View rootView3;
    private CustomDialog loadingDialog;
    private CloudNvrData cloudData;

    @Override
    public View onCreateView(LayoutInflater jInflater, ViewGroup container, Bundle bundle) {
        rootView3 = super.onCreateView(jInflater, container, bundle);
        loadingDialog = DialogFactory.createDialog(getActivity(), "", timeoutMillis, new TimeoutLogger());
        Object obj = getData("CloudNVRDataDef");
        if (obj != null && obj instanceof CloudNvrData) {
            cloudData = (CloudNvrData) obj;
        }
        initViews();
        loadData();
        return rootView3;
    }

    protected abstract void initViews();

    protected abstract void loadData();

    /**
     * Shows or hides the loading dialog only when the requested state differs from the current
     * one. It does nothing before onCreateView has created the dialog.
     */
    public void setDialogVisible(boolean z, Object obj) {
        CustomDialog customDialog = loadingDialog;
        if (customDialog != null && z != customDialog.isShowing()) {
            if (z) {
                loadingDialog.show();
            } else {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Forwards to the cloud data and returns null when no CloudNvrData was found.
     */
    public OpenApiHelper getDeviceInfo() {
        if (cloudData != null) {
            return cloudData.getDeviceInfo();
        }
        return null;
    }

    private class TimeoutLogger implements DialogFactory.TimeoutCallback {
        @Override
        public void onTimeout() {
            Log.d("Timeout", "Timeout");
        }
    }
}
