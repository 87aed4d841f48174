/*
 * Walks the user through illustrated setup pages for a new device and then starts device
 * discovery. onCreate reads the device style and entry mode from the launching Intent, builds one
 * page (style 3) or four pages (other styles), and binds them to a ViewPager with a circle
 * indicator. The done button and the page-change listener share the pager, deviceStyle and
 * selectedDirect to decide what the button says and does. For style 1 and 2 the flow ends in an
 * LED-check dialog that either opens the main screen or shows a setup check. For style 3 in scan
 * mode, the phone joins the device's own Wi-Fi using an SSID and a password derived from the
 * scanned code, then scans for that device and opens CamConnectWifiActivity.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CountDownDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DlinkCode;
import com.drarano.mydlinkbase.util.CyptoUtils;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;
import com.drarano.mydlinkbase.util.WiFiConnecter;
import com.farproc.wifi.connecter.Wifi;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SetupStepsActivity extends Activity implements
        View.OnClickListener ,WiFiConnecter.ActionListener{

    /**
     * Dialog id for the LED question; 6 and 7 sit above the raw ids 0 to 5 that onCreateDialog
     * also handles, so every id maps to exactly one case.
     */
    public static final int CHECK_LED = 7;
    public static final int SETUP_CHECK = 6;
    /**
     * Chooses the page set and the button action: 1 picks the ethernet pictures, 3 the single
     * Wi-Fi page, any other value the power pictures. It defaults to 1 when the Intent carries no
     * "style" extra.
     */
    private int deviceStyle;
    /**
     * Passed to CountDownDialog.setShowTime for dialog id 2.
     */
    private static final int BABYCAM_WAITTING_TIME = 20;
    /**
     * Entry mode from the "DIRECT" extra; "MANUAL_MODE" sends style 3 to ApInputActivity, and any
     * other value takes the scanned-code path.
     */
    public String selectedDirect;
    /**
     * Set by the first onAddDCPDevices callback that finds the device, so repeated callbacks
     * during the same scan do not start CamConnectWifiActivity again; findWifiAp resets it for
     * each new scan.
     */
    private boolean isFind = false;
    private CirclePageIndicator indicator;
    private ViewPager viewPager;
    private Button mSkipBtn;

    /**
     * Stays null unless DIRECT is "SCAN_MODE"; every read of it sits on a path taken when the mode
     * is not "MANUAL_MODE".
     */
    public DlinkCode dlinkCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plug_in_cables);
        Intent intent = this.getIntent();

        // deviceStyle must be read before initViews, because getPageViews uses it to decide how
        // many pages to build.
        deviceStyle = intent.getIntExtra("style", 1);
        this.selectedDirect = intent.getStringExtra("DIRECT");
        if ("SCAN_MODE".equals(selectedDirect)) {
            dlinkCode = (DlinkCode) intent.getSerializableExtra("DLINK_CODE");
        }
        // initViews must run before initListener, which registers on the indicator and the done
        // button that initViews looks up.
        initViews();
        initListener();
        indicator.setCurrentItem(0);
    }


    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        mSkipBtn = (Button) findViewById(R.id.done_btn);
        // All pages are inflated up front, and the adapter keeps them for the life of the pager
        // rather than recreating them.
        viewPager.setAdapter(new MyPageAdapter(this, getPageViews()));
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
    }

    public List<View> getPageViews() {
        List<View> result = new ArrayList<View>();
        // Inflated with a null parent because the pager adds the view to its container later, in
        // instantiateItem.
        View view = LayoutInflater.from(this).inflate(
                R.layout.plug_in_cable_view, null);
        ImageView ivPic = (ImageView) view.findViewById(R.id.iv_pic);
        TextView tvTip = (TextView) view.findViewById(R.id.plug_in_cables_step_tip);
        // Style 3 gets a single page, so controlSwitchIcon sees count 1 and shows no arrows.
        if (deviceStyle == 3) {
            ivPic.setImageResource(R.drawable.w_setup_1);
            tvTip.setText(R.string.connect_new_device_desc);
            result.add(view);
        } else {
            int[] ethernetPic = {R.drawable.online_setup_1_img, R.drawable.online_setup_2_img, R.drawable.online_setup_3_img, R.drawable.online_setup_4_img};
            int[] powerPic = {R.drawable.p_setup_1, R.drawable.p_setup_2, R.drawable.p_setup_3, R.drawable.p_setup_4};

            int[] ethernetStr = {R.string.plug_in_cable_step1,R.string.plug_in_cable_step2,R.string.plug_in_cable_step3,R.string.plug_in_cable_step4};
            int[] powerStr = {R.string.prompt_plc_device_network_setup_instruction1,
                                R.string.prompt_plc_device_network_setup_instruction2,
                                R.string.prompt_plc_device_network_setup_instruction3,
                                R.string.prompt_plc_device_network_setup_instruction4};

            // The fixed bound of 4 matches the length of all four resource arrays above; changing
            // the page count means changing every array too.
            for (int i = 0; i < 4; i++) {
                View view1 = LayoutInflater.from(this).inflate(
                        R.layout.plug_in_cable_view, null);
                ImageView ivPic1 = (ImageView) view1.findViewById(R.id.iv_pic);
                TextView tvTip1 = (TextView) view1.findViewById(R.id.plug_in_cables_step_tip);
                // Only style 1 uses the ethernet images and texts; style 2 or any other value that
                // is not 3 falls through to the power set.
                boolean flag = deviceStyle==1;
                ivPic1.setImageResource(flag ? ethernetPic[i] : powerPic[i]);
                tvTip1.setText(flag?ethernetStr[i]:powerStr[i]);
                result.add(view1);
            }
        }
        return result;
    }

    /**
     * Sets the arrow images and the done button label for the selected page. With count 4:
     * position 0 gives no left arrow, a right arrow and "skip"; position 3 gives a left arrow, no
     * right arrow and "ready"; positions 1 and 2 show both arrows and "skip". With count 1,
     * position 0 is both first and last, so the third branch hides both arrows and shows "ready".
     */
    private void controlSwitchIcon(ImageView leftIcon, ImageView rightIcon, int currentPosition, int count) {
        // The "!= count - 1" test keeps a one-page pager out of this branch so it reaches the
        // both-hidden case.
        if (currentPosition == 0 && currentPosition != count - 1) {
            leftIcon.setImageBitmap(null);
            rightIcon.setImageResource(R.drawable.online_setup_next_button);
            mSkipBtn.setText(R.string.skip);
        } else if (currentPosition == count - 1 && currentPosition != 0) {
            leftIcon.setImageResource(R.drawable.online_setup_prev_button);
            rightIcon.setImageBitmap(null);
            mSkipBtn.setText(R.string.ready);
        } else if (currentPosition == 0 && currentPosition == count - 1) {
            leftIcon.setImageBitmap(null);
            rightIcon.setImageBitmap(null);
            mSkipBtn.setText(R.string.ready);
        } else {
            leftIcon.setImageResource(R.drawable.online_setup_prev_button);
            rightIcon.setImageResource(R.drawable.online_setup_next_button);
            mSkipBtn.setText(R.string.skip);
        }
    }


    private void initListener() {
        // The listener is set on the indicator, not on the pager, because the indicator has taken
        // over the pager's page-change callbacks since setViewPager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                MyPageAdapter myPageAdapter = (MyPageAdapter) viewPager
                        .getAdapter();
                // The arrows live inside each page's own layout, so they are looked up on the
                // selected page view rather than on the activity.
                View view = myPageAdapter.getItemForPosition(position);
                int count = myPageAdapter.getCount();
                ImageView leftIcon = (ImageView) view.findViewById(R.id.left_nor);
                ImageView rightIcon = (ImageView) view.findViewById(R.id.right_nor);
                controlSwitchIcon(leftIcon, rightIcon, position, count);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        mSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceStyle == 3) {
                    if ("MANUAL_MODE".equals(selectedDirect)) {
                        Intent intent = new Intent(SetupStepsActivity.this, ApInputActivity.class);
                        startActivity(intent);
                    } else {
                        // Scan mode: the SSID and the password both come from the scanned code,
                        // and connect reports back through onStarted, onSuccess and onFailure on
                        // this activity.
                        String ssid = dlinkCode.getDlinkSsid();
                        String password = getPasswordBySsid();
                        Loger.d("Scan QR Code ssid:"+ssid);
                        WiFiConnecter connecter = new WiFiConnecter(SetupStepsActivity.this);
                        connecter.connect(ssid, password, SetupStepsActivity.this);
                    }
                } else {
                    // The index is read before any jump, so the first tap only moves to the last
                    // page. For example, with 4 pages at index 1 the pager moves to index 3 and no
                    // dialog appears; a second tap at index 3 opens the LED check.
                    int currentIndex = viewPager.getCurrentItem();
                    // Guards against an index outside the adapter's range, which would leave no
                    // valid last page to compare with.
                    if( currentIndex < 0 || currentIndex >= viewPager.getAdapter().getCount()) {
                        return;
                    }
                    if( currentIndex < viewPager.getAdapter().getCount()-1 ) {
                        viewPager.setCurrentItem(viewPager.getAdapter().getCount()-1);
                    }
                    if( currentIndex == viewPager.getAdapter().getCount()-1) {
                            // Only styles 1 and 2 get the LED check here; style 3 was handled
                            // above, and other values do nothing on the last page.
                            switch (deviceStyle) {
                            case 1:
                                showDialog(SetupStepsActivity.CHECK_LED);
                                break;
                            case 2:
                                showDialog(SetupStepsActivity.CHECK_LED);
                                break;
                            }
                    }
                }
            }
        });
    }

    /**
     * Derives the device Wi-Fi password from the scanned model and MAC address through
     * CyptoUtils.calcPassword, so it needs dlinkCode to be set.
     */
    private String getPasswordBySsid() {
        return CyptoUtils.calcPassword(dlinkCode.getDeviceModel(), dlinkCode.getMacAddress());
    }

    @Override
    protected void onResume() {
        // The orientation is set again on every resume, landscape for tablets and portrait for
        // phones, before the superclass resume runs.
        if (DeviceInfo.isTablet(this))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Same routing as the done button's final step, but without the last-page check: styles 1
        // and 2 go to the LED dialog and style 3 goes to manual entry or to the Wi-Fi connect.
        switch (deviceStyle) {
            case 1:
                showDialog(CHECK_LED);
                break;
            case 2:
                showDialog(CHECK_LED);
                break;
            case 3:
                if ("MANUAL_MODE".equals(selectedDirect)) {
                    Intent intent = new Intent(this, ApInputActivity.class);
                    startActivity(intent);
                } else {
                    String ssid = dlinkCode.getDlinkSsid();
                    String password = getPasswordBySsid();
                    WiFiConnecter connecter = new WiFiConnecter(this);
                    connecter.connect(ssid, password, this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a DCP scan for the device's access point once the phone is on its Wi-Fi. Discovery
     * can end in two ways: onAddDCPDevices as soon as the device appears, or onScanFinish when the
     * scan ends.
     */
    private void findWifiAp() {
        isFind = false;

        DCPController.getInstance().startScanWifiAp(
                new DCPController.OnDCPScanListener() {

                    @Override
                    public void onScanFinish() {
                        // The loading dialog shown by onStarted or by the retry button is closed
                        // here whatever the outcome.
                        LoadingProgressDialog.dismissDialog();

                        DCPDevice babyCam = DlinkUtils.getWifiApDevice();
                        if (babyCam == null) {
                            // Id 5 is the scan-failed dialog, which offers a retry.
                            showDialog(5);
                        } else {
                            AdvancedDevice device = babyCam.dcpDeviceToAdvancedDevice();
                            // The controller needs both the raw DCP device and its AdvancedDevice
                            // form before CamConnectWifiActivity opens, since that activity gets
                            // only a flag through the Intent.
                            WirelessController.getInstance().setCurrentDCPDevice(
                                    babyCam);
                            WirelessController.getInstance().attach(device);

                            Intent intent = new Intent();
                            intent.setClass(SetupStepsActivity.this,
                                    CamConnectWifiActivity.class);
                            intent.putExtra("discoveryDevices", true);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onAddDCPDevices() {
                        DCPDevice babyCam = DlinkUtils.getWifiApDevice();
                        // isFind lets only the first matching callback in this scan act; later
                        // ones are ignored.
                        if (babyCam != null && !isFind) {
                            // The scan is stopped early because the device has already been found.
                            DCPController.getInstance().stopScanWifiAp();
                            isFind = true;
                            // The dialog may already be closed, so the check comes before the
                            // dismiss.
                            if (LoadingProgressDialog.isDialogShowing())
                                LoadingProgressDialog.dismissDialog();

                            AdvancedDevice device = babyCam.dcpDeviceToAdvancedDevice();
                            WirelessController.getInstance().setCurrentDCPDevice(
                                    babyCam);
                            WirelessController.getInstance().attach(device);

                            Intent intent = new Intent();
                            intent.setClass(SetupStepsActivity.this,
                                    CamConnectWifiActivity.class);
                            intent.putExtra("discoveryDevices", true);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Returns true only when the phone is on Wi-Fi; otherwise it shows dialog 0 if airplane mode
     * is on, or else dialog 1, and returns false.
     */
    private boolean isNetworkAvailableForLocal() {
        boolean flag = false;
        if (!PhoneStateUtil.isWifi(this)) {
            if (PhoneStateUtil.isAirplaneModeOn(this)) {
                showDialog(0);
            } else
                showDialog(1);
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Returns true only when Wi-Fi is connected and the current SSID matches the scanned code's
     * SSID.
     */
    private boolean isConnectedToWifiAp() {
        boolean result = false;
        String ssidStr = dlinkCode.getDlinkSsid();

        WifiManager mWifiManager;
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

        Loger.d("---mWifiInfo:" + mWifiInfo);

        if (mWifiInfo != null && mWifiInfo.getSSID() != null) {
            if (PhoneStateUtil.isWifiConnected(this)) {
                // WifiInfo.getSSID returns the name in double quotes when it can be decoded as
                // UTF-8, so both the bare and the quoted forms are compared.
                if (mWifiInfo.getSSID().equals(ssidStr)
                        || mWifiInfo.getSSID().equals(Wifi.convertToQuotedString(ssidStr))) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Activity.showDialog calls this only the first time an id is used and then reuses the same
     * Dialog, so each dialog's text and handlers are built once. The retry handlers still read
     * dlinkCode when clicked.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = CommonDialogUtils.createAirModeDialog(this);
                break;
            case 1:
                dialog = CommonDialogUtils.createNoInternetForLocalDialog(this);
                break;
            case 2:
                dialog = new CountDownDialog(this)
                        .setShowTime(BABYCAM_WAITTING_TIME);
                break;
            case 3:
                dialog = CommonDialogUtils.createNotFindBabyCamDialog(this);
                break;
            // Shown by onFailure after a Wi-Fi join fails. The left button falls back to manual
            // entry, and the right button tries the same SSID and derived password again.
            case 4: {
                String connectionDesc = getString(
                        R.string.mobile_connect_device_fail_desc_b);
                dialog = new CustomTwoDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.connection_failed_title), connectionDesc)
                        .setLeftButton(getString(R.string.manual),
                                new CustomTwoDialog.OnClickListener() {
                                    @Override
                                    public void onClick(CustomTwoDialog dialog,
                                                        View view) {
                                        Intent intent = new Intent(SetupStepsActivity.this, ApInputActivity.class);
                                        startActivity(intent);
                                    }
                                })
                        .setRightButton(getString(R.string.retry),
                                new CustomTwoDialog.OnClickListener() {
                                    @Override
                                    public void onClick(CustomTwoDialog dialog,
                                                        View view) {
                                        String account = dlinkCode.getDlinkSsid();
                                        String password = getPasswordBySsid();
                                        WiFiConnecter connecter = new WiFiConnecter(SetupStepsActivity.this);
                                        connecter.connect(account, password, SetupStepsActivity.this);
                                    }
                                }).create();
            }
            break;
            // Shown when the scan ends without finding the device; the left button only closes the
            // dialog.
            case 5:{
                String connectionDesc = getString(R.string.dcp_scan_fail_desc);
                dialog = new CustomTwoDialog.Builder(this)
                        .setMessage(getString(R.string.dcp_scan_fail_title), connectionDesc)
                        .setLeftButton(getString(R.string.close),
                                new CustomTwoDialog.OnClickListener() {
                                    @Override
                                    public void onClick(CustomTwoDialog dialog,
                                                        View view) {
                                    }
                                })
                        .setRightButton(getString(R.string.retry), new CustomTwoDialog.OnClickListener() {
                            @Override
                            public void onClick(CustomTwoDialog dialog, View view) {
                                // The loading dialog opened here is closed by findWifiAp's
                                // callbacks or by onFailure.
                                LoadingProgressDialog.showCannotCancelLoadingProgress(SetupStepsActivity.this, R.string.exploring);
                                // If the phone is still on the device's Wi-Fi, only the scan is
                                // repeated; otherwise the join runs again and its onSuccess starts
                                // the scan.
                                if( isConnectedToWifiAp() ) {
                                    findWifiAp();
                                } else {
                                    String account = dlinkCode.getDlinkSsid();
                                    String password = getPasswordBySsid();
                                    WiFiConnecter connecter = new WiFiConnecter(SetupStepsActivity.this);
                                    connecter.connect(account, password, SetupStepsActivity.this);
                                }
                            }
                        }).create();
            }
            break;

                case SetupStepsActivity.SETUP_CHECK:
                    dialog = CommonDialogUtils.createSetupCheckDialog(this);
                    break;

                case SetupStepsActivity.CHECK_LED:
                    // The buttons are wired by hand, so each handler must dismiss the dialog
                    // itself before moving on.
                    final CustomTwoDialog customTwoDialog = new CustomTwoDialog(this);
                    customTwoDialog.setMessage(R.string.wifi_setup_check_led_title, R.string.wifi_setup_check_led_content);
                    customTwoDialog.setButtonText(R.string.No, R.string.Yes);
                    customTwoDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customTwoDialog.dismiss();
                            // "No" (the LED does not look right) leads to the setup-check dialog.
                            showDialog(SetupStepsActivity.SETUP_CHECK);
                        }
                    });

                    customTwoDialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customTwoDialog.dismiss();
                            // "Yes" goes on to the main screen and closes this activity.
                            findNormalCams();
                        }
                    });
                    dialog = customTwoDialog;
                    break;

            default:
                break;
        }

        return dialog;
    }


    @Override
    public void onStarted(String ssid) {
        // The progress dialog cannot be cancelled by the user; it stays until findWifiAp's
        // callbacks or onFailure dismiss it.
        LoadingProgressDialog.showCannotCancelLoadingProgress(this, R.string.signin_wait);
    }

    @Override
    public void onSuccess(WifiInfo info) {
        Loger.d("SetupStepsActivity","WIFI onSuccess");
        // Once the phone has joined the device's Wi-Fi, the local scan for the device starts.
        findWifiAp();
    }

    @Override
    public void onFailure() {
        LoadingProgressDialog.dismissDialog();
        // Id 4 offers manual entry or a retry.
        showDialog(4);
    }

    @Override
    public void onFinished(boolean isSuccessed) {

    }

    /**
     * Opens the pad or phone main activity with the "discoveryDevices" flag, then finishes this
     * one so that back does not return to the setup pages.
     */
    private void findNormalCams() {
        Intent intent = new Intent();
        if (DeviceInfo.isTablet(this))
            intent.setClass(this, MainActivityForPad.class);
        else
            intent.setClass(this, MainActivityForPhone.class);
        intent.putExtra("discoveryDevices", true);
        startActivity(intent);
        finish();
    }

    /**
     * Serves a fixed list of prebuilt views; each page view is also its own key object for the
     * pager.
     */
    class MyPageAdapter extends PagerAdapter {

        private List<View> list;
        private Context context;

        public MyPageAdapter(Context context, List<View> list) {
            this.context = context;
            this.list = list;
        }

        public View getItemForPosition(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page is only detached from the container and stays in the list, so
            // instantiateItem can add the same view again later.
            container.removeView(list.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity comparison works because instantiateItem returns the very view it adds.
            return view == o;
        }

    }
}
