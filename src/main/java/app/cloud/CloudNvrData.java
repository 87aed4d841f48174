package app.cloud;

import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import app.model.ItemQueue;
import app.model.TaskDetail;
import app.openapi.OpenApiHelper;
import app.tunnel.TunnelManager;

/**
 * What the cloud recording (NVR) pages share, stored under "CloudNVRDataDef": the cloud client, the
 * devices bound to the account with their sessions, the user's service batches, the relay manager
 * and the event service's messenger.
 */
public class CloudNvrData {
    /** A cloud device paired with the session of its app entry. */
    public static class DeviceBinding {
        public TaskDetail info = new TaskDetail();
        public String sessionId;
        public String icon = "";
        public String model = "";
        public Service service = new Service();
    }

    /** A device's cloud recording service and the plan it is on (no name: no paid plan). */
    public static class Service {
        public Plan plan = new Plan();
    }

    public static class Plan {
        private String name = "";

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /** Intro page addresses per currency given by the server; empty means the built-in page. */
    public static class IntroUrls {
        public String usd;
        public String eur;
        public String cad;
        public String gbp;
    }

    public List bindings = new ArrayList();
    public IntroUrls introUrls = new IntroUrls();
    public ItemQueue serviceInfo = new ItemQueue();
    public boolean cloudMode;
    public boolean tablet;
    public boolean isTablet;
    public boolean largeScreen;
    public boolean streamingEnabled;
    private OpenApiHelper openApiHelper;
    private TunnelManager tunnelManager;
    private Messenger messenger;
    private List deviceList = new ArrayList();
    private List deviceInfoList = new ArrayList();

    public void setOpenApiHelper(OpenApiHelper helper) { openApiHelper = helper; }
    public OpenApiHelper getDeviceInfo() { return openApiHelper; }
    public void setTunnelManager(TunnelManager manager) { tunnelManager = manager; }
    public TunnelManager getTunnelManager() { return tunnelManager; }
    public void setMessenger(Messenger messenger) { this.messenger = messenger; }
    public Messenger getMessenger() { return messenger; }
    public void setDeviceList(List list) { deviceList = list; }
    /** The account's app entries (AppInfo). */
    public List getDevices() { return deviceList; }
    public void setDeviceInfoList(List list) { deviceInfoList = list; }
    /** The account's cloud devices (TaskDetail). */
    public List getOwners() { return deviceInfoList; }

    /** The intro and purchase pages the server gave, per currency (none: the built-in pages). */
    public IntroUrls getWebUrl() {
        return introUrls;
    }
}
