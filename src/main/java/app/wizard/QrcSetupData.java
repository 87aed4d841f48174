package app.wizard;

/**
 * Data the wizard steps hand on through the host's data manager ("QRCODE_SETTINGS",
 * "SelectDeviceData", "RouterWifiInfo") and the argument keys of SetupStepFragment.
 */
public class QrcSetupData {
    /** The one argument key of the setup type: 1 Ethernet, 2 Wi-Fi AP, 3 PLC, 4 WPS, 5 BLE. */
    public static final String ARG_SETUP_MODE = "setup_mode";
    public static final String KEY_SETUP_TYPE = ARG_SETUP_MODE;
    public static final String modeKey = ARG_SETUP_MODE;
    public static final String stepKey = ARG_SETUP_MODE;
    /** Where SetupStepFragment took its instruction pages from. */
    public static final int DATA_FROM_DEFAULT = 0;
    public static final int PAGE_CONTROL = 1;

    /** The camera's QR code: "model,name,serial,hardware,firmware[,product]". */
    public static class QrCodeData {
        public String content = "";
        public String model = "";
        public String deviceName = "";
        public String serialNumber = "";
        public String version = "";
        public String firmwareVersion = "";
        public String hardwareCode = "";
        public String productCode = "";
        public String mac = "";
        public String ssid = "";
        public String password = "";
        public String pincode = "";
    }

    /** The camera chosen by QR code or by hand. */
    public static class DeviceSelectData {
        public String model = "";
        public String version = "";
        public String deviceName = "";
        public int mode;
        public WizardConfig.CameraEntry camera;
    }

    /** The router the phone was on: securityType 0 open, 1 WEP, 2 WPA, 3 EAP. */
    public static class RouterWifiInfo {
        public String ssid = "";
        public int securityType;
        public int wpaVersion;
        public int encryptionType;
    }
}
