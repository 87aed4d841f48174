package app.wizard;

import app.device.DeviceModel;
import app.openapi.OpenApiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the wizard works from, stored under "WizardLIBDataDef": the camera catalogue (the config's
 * "Device" table, one CameraEntry per model and hardware version), the cloud client, the device
 * the wizard was opened for and the settings of the device being set up.
 */
public class WizardConfig {
    public List<CameraEntry> cameras = new ArrayList<CameraEntry>();
    private OpenApiHelper client;
    private Settings2 settings = new Settings2();
    private String formFactor = "";
    private boolean sp5332;

    /** One model and hardware version of the catalogue. */
    public static class CameraEntry {
        public String type;
        public String model;
        public String hardware;
        /** The quick-install guide: picture lists keyed "power", "outfit" and by setup method. */
        public HashMap setupSteps = new HashMap();
        public String label;

        public CameraEntry(String type, String model, String hardware, HashMap setupSteps) {
            this.type = type;
            this.model = model;
            this.hardware = hardware;
            if (setupSteps != null) this.setupSteps = setupSteps;
        }

        public void setLabel(String label) { this.label = label; }

        /** Setup methods are the guide's keys; the guide is the same for the manual and the QR code path. */
        public boolean supportsBle(String opMode) { return setupSteps.containsKey("ble"); }
        public boolean supportsWps() { return setupSteps.containsKey("wps"); }
        public boolean supportsDirect(String opMode) { return setupSteps.containsKey("direct"); }
        public boolean supportsEthernet(String opMode) { return setupSteps.containsKey("ethernet"); }
        public boolean supportsPlc(String opMode) { return setupSteps.containsKey("plc"); }

        /** True when the guide lists value under key (for example the device ids of a firmware scheme). */
        private boolean lists(String key, String value) {
            Object list = setupSteps.get(key);
            return value != null && list instanceof List && ((List) list).contains(value);
        }
        public boolean supportsMode3(String agentVersion) { return lists("5g", agentVersion); }
        public boolean supportsMode302(String deviceId) { return lists("302", deviceId); }
        public boolean supportsMode303(String deviceId) { return lists("303", deviceId); }
        public boolean supportsMode304(String deviceId) { return lists("304", deviceId); }
        public boolean isNipcaModel(String deviceId) { return supportsMode302(deviceId); }
        public boolean isAlphaModel(String deviceId) { return supportsMode303(deviceId); }
        public boolean isApproModel(String deviceId) { return supportsMode304(deviceId); }

        /** Same model, and the hardware versions start with the same letter ("A1" and "A2"). */
        public boolean sameVariant(String model, String version) {
            return this.model.equals(model) && version != null && version.length() > 0
                    && hardware != null && hardware.length() > 0
                    && Character.toUpperCase(hardware.charAt(0)) == Character.toUpperCase(version.charAt(0));
        }

        /** A "B" hardware listed as its own model: "DCS-930L" version "B1" is the entry "DCS-930LB1". */
        public CameraEntry findVariant(String model, String version, CameraEntry entry) {
            return entry != null && (model + version).equalsIgnoreCase(entry.model) ? entry : null;
        }
        public CameraEntry matchVariant(String model, String version, CameraEntry entry) { return findVariant(model, version, entry); }
        public CameraEntry findSameModelEntry(String model, String version, CameraEntry entry) { return findVariant(model, version, entry); }
        public CameraEntry findFallbackEntry(String model, String version, CameraEntry entry) { return findVariant(model, version, entry); }
    }

    /** The settings of the device being set up. */
    public static class Settings2 {
        public boolean enabled;
        public OpenApiHelper.AppEdition tier = OpenApiHelper.AppEdition.LITE_RETAIL;
        public String name = "";
        public String host = "";
        public String ssid = "";
        public String region = "";
        public String mac = "";
        public String password = "";
        public String deviceId = "";
        public DeviceModel stage = DeviceModel.UNKNOWN;
    }

    /** The device row the wizard was opened from. */
    public static class DeviceInfo {
        public String name;
        public String model;
        public String mac;
        public String location;
        public String password;
        public String mydlinkNo;
        public boolean mydlinkEnabled;
        public int setupMode;
        public OpenApiHelper.AppEdition appEdition = OpenApiHelper.AppEdition.LITE_RETAIL;
        public int setupFlags;
        public String deviceId;
        public boolean tablet;
        public boolean landscape;
    }

    /** Reads the config's "Device" table: category, model, "Hardware", hardware version. */
    public void setDeviceTable(HashMap table) {
        cameras.clear();
        for (Object category : table.keySet()) {
            Map models = (Map) table.get(category);
            for (Object model : models.keySet()) {
                Map hardware = (Map) ((Map) models.get(model)).get("Hardware");
                if (hardware == null) continue;
                for (Object hw : hardware.keySet()) {
                    Map item = (Map) hardware.get(hw);
                    cameras.add(new CameraEntry((String) category, (String) model, (String) hw, (HashMap) item.get("Setup_qig")));
                }
            }
        }
    }

    public void setDeviceInfo(DeviceInfo info) {
        if (info == null) return;
        settings.name = info.model;
        settings.host = info.name;
        settings.ssid = info.model;
        settings.region = info.location;
        settings.mac = info.mac;
        settings.password = info.password;
        settings.deviceId = info.deviceId;
        settings.tier = info.appEdition;
        settings.enabled = info.landscape;
    }

    public Settings2 getSettings() { return settings; }
    public OpenApiHelper getClient() { return client; }
    public void setClient(OpenApiHelper client) { this.client = client; }
    public void setOpenApi(OpenApiHelper client) { this.client = client; }
    public void setFormFactor(String formFactor) { this.formFactor = formFactor; }
    public String getProductType() { return formFactor; }
    public void setSp5332(boolean sp5332) { this.sp5332 = sp5332; }
    /** The catalogue is loaded. */
    public boolean isReady() { return !cameras.isEmpty(); }
}
