/*
 * Temperature detection page for the current camera. A row toggles detection on or off and, with
 * it, the visibility of a detail section whose settings row opens TempSetPage. Construction
 * inflates the layout, resolves the current device and its camera controller by MAC, then wires
 * the two row listeners. Back either notifies the responder on tablets or stops the page on
 * phones.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;

public class TempDetectionPage extends PageView{
    private TextView temp_detection_top_title,detail_title,temp_detection_set_tip;
    private RelativeLayout temp_detection_layout,temp_detection_set_layout;
    private CheckBox temp_detection;
    private Button mTempCancelBtn,mTempSaveBtn;
    private View temp_line2;
    /**
     * Resolved once at construction, so a current device must be selected in DeviceProvider before
     * this page is created; the controller is looked up by that device's MAC.
     */
    private AdvancedDevice mDevice;
    private CameraController mController;

    public TempDetectionPage(Context context) {
        super(context);
        initView();
        initListeners();
    }

    public TempDetectionPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initListeners();
    }

    public TempDetectionPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        initListeners();
    }


    private void initView() {
        final View page = LayoutInflater.from(getContext()).inflate(R.layout.page_temp_detection, null);
        addView(page,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        temp_detection_top_title = (TextView) findViewById(R.id.temp_detection_top_title);
        // The page's own top title is hidden on tablets and shown on phones.
        if (DeviceInfo.isTablet(getContext())) {
            temp_detection_top_title.setVisibility(View.GONE);
        } else {
            temp_detection_top_title.setVisibility(View.VISIBLE);
        }
        temp_detection_layout = (RelativeLayout) findViewById(R.id.temp_detection_layout);
        temp_detection = (CheckBox) findViewById(R.id.temp_detection);
        // The checkbox ignores direct taps and only the row handler toggles it, which keeps its
        // state and the detail section's visibility in step.
        temp_detection.setClickable(false);
        detail_title = (TextView) findViewById(R.id.detail_title);
        temp_detection_set_layout = (RelativeLayout) findViewById(R.id.temp_detection_set_layout);
        temp_line2 = findViewById(R.id.temp_line2);
        temp_detection_set_tip = (TextView) findViewById(R.id.temp_detection_set_tip);
        mTempCancelBtn = (Button) findViewById(R.id.btnCancel);
        mTempSaveBtn = (Button) findViewById(R.id.btnOk);

        mDevice = DeviceProvider.getInstance().getCurrentDevice();
        mController = CameraControllerProvider.getInstance().getCameraControllerByMac(mDevice.getMac());
    }

    private void initListeners() {
        temp_detection_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the checkbox by hand: if it is checked, it is unchecked and the details
                // are hidden; otherwise it is checked and they are shown. Nothing here sends the
                // choice to the camera.
                boolean ischecked = temp_detection.isChecked();
                if (ischecked) {
                    temp_detection.setChecked(false);
                    hideDetailsView();
                } else {
                    temp_detection.setChecked(true);
                    showDetailsView();
                }
            }
        });
        temp_detection_set_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a new TempSetPage each time the settings row is tapped.
                startPage(new TempSetPage(getContext()));
            }
        });
    }

    /**
     * Hides the detail title, settings row, divider and tip together with GONE so the space
     * collapses; showDetailsView restores the same four views.
     */
    private void hideDetailsView() {
        detail_title.setVisibility(View.GONE);
        temp_detection_set_layout.setVisibility(View.GONE);
        temp_line2.setVisibility(View.GONE);
        temp_detection_set_tip.setVisibility(View.GONE);
    }

    private void showDetailsView() {
        detail_title.setVisibility(View.VISIBLE);
        temp_detection_set_layout.setVisibility(View.VISIBLE);
        temp_line2.setVisibility(View.VISIBLE);
        temp_detection_set_tip.setVisibility(View.VISIBLE);
    }

    /**
     * Back is always consumed: on a tablet the responder gets "defaultPage" true, and on a phone
     * the page stops itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (DeviceInfo.isTablet(getContext())) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("defaultPage", true);
                notifyResponder(bundle);
            } else {
                this.stopPage();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
