/*
 * Base for FragmentBase screens. In onCreateView it keeps the parent's view, creates a loading
 * dialog with a 60-second timeout whose expiry is only logged, and picks up a CloudNvrData object
 * stored under "CloudNVRDataDef" when one of that type is present. Subclasses supply initViews and
 * loadData, which run in that order on each view creation, before the view is returned.
 */
package app.base;

import app.cloud.CloudNvrData;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.host.FragmentBase;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CloudNvrFragment extends FragmentBase {

    private final int timeoutMillis = 60000;
    private CustomDialog loadingDialog;
    private View rootView;
    private CloudNvrData cloudData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        loadingDialog = DialogFactory.createDialog(getActivity(), "", timeoutMillis, new TimeoutLogger());
        Object obj = getData("CloudNVRDataDef");
        if (obj != null && obj instanceof CloudNvrData) {
            cloudData = (CloudNvrData) obj;
        }
        initViews();
        loadData();
        return rootView;
    }

    protected abstract void initViews();

    protected abstract void loadData();

    private class TimeoutLogger implements DialogFactory.TimeoutCallback {
        @Override
        public void onTimeout() {
            Log.d("Timeout", "Timeout");
        }
    }
}
