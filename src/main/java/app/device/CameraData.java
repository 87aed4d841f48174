/*
 * Carries the state a camera screen works from: theme colours, layout flags, the selected camera,
 * the device being played, tunnel and API helpers, and where recordings go. Callers fill it
 * through setters and read it back through getters, nearly all of which pass a field through
 * unchanged. Several accessors share one field, so a value set under one name shows up under
 * another: selected, current and plain camera info are one field, and three camera-list getters
 * return one list. Fields without a setter keep their Java defaults (false, 0, null) unless
 * initialized here.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class CameraData {
    protected int backgroundColor;
    protected int titleColor;
    protected CameraInfo cameraInfo;
    protected TunnelManager tunnelManager;
    protected boolean toolbarMode;
    protected int barColor;
    protected boolean customToolbar;
    protected boolean liteModel;
    protected CameraDevice device;
    protected TunnelManager config;
    protected DeviceModel deviceModel;
    protected String deviceName;
    protected boolean available;
    protected boolean compact;
    protected CameraSettings settings;
    protected boolean ready;
    protected GroupType groupType;
    protected List deviceList;
    protected boolean camera;
    protected CameraInfo info;
    protected boolean wideLayout;
    /**
     * Created with the object and given no setter here, so getRecordSettings returns a non-null
     * value unless a subclass reassigns it.
     */
    protected RecordSettings recordSettings = new RecordSettings();
    protected boolean extraItem;
    protected Object extraInfo;
    protected CameraInfo selectedCamera;
    protected List cameras;
    protected boolean tabletLayout;
    protected int titleBackgroundColor;
    protected int titleTextColor;
    protected boolean readOnly;
    protected app.openapi.OpenApiHelper apiClient;
    protected boolean simpleLayout;
    protected CameraSettings cameraSettings;
    /**
     * Starts as an empty list that getCameras, getDevices and getCameraList all return, so an
     * element added through one is seen through the others; the separate deviceList, cameras and
     * cameraList fields are not read by those getters.
     */
    protected List devices = new ArrayList();
    protected boolean landscape;
    protected int primaryColor;
    protected int secondaryColor;
    protected String picturesDirectory;
    protected boolean offline;
    protected boolean cardStyle;
    protected boolean extender;
    protected CameraDevice cameraDevice;
    protected List cameraList;
    protected boolean dualPane;
    protected boolean sharedDevice;
    protected boolean landscapeMode;
    protected CameraDevice activeDevice;
    protected boolean locked;
    protected int themeColor;
    protected int textColor;
    protected boolean active;
    protected boolean pending;
    protected DeviceInfo deviceInfo;
    protected Bitmap image;
    protected Bitmap selectedImage;
    protected Edition edition;
    protected boolean tablet;
    protected app.openapi.OpenApiHelper openApiHelper;
    protected int serviceLevel;
    protected boolean splitView;
    protected CameraInfo currentCamera;
    protected StreamInfo streamInfo;
    /** Where live view saves snapshots and clips: the gallery's mydlink folder (clips are copied there too). */
    protected String recordPath = android.os.Environment.getExternalStorageDirectory().getPath() + "/Pictures/mydlink/";
    protected boolean fullscreen;
    protected boolean local;
    /**
     * Button labels start as empty strings rather than null, so callers can use them as text
     * without a null check.
     */
    protected String leftButton = "";
    protected String rightButton = "";
    protected boolean singleView;
    protected boolean remote;
    protected boolean loading;
    protected boolean masterView;
    protected boolean keepSelection;
    public void useToolbar() {  }
    public int getBackgroundColor() { return backgroundColor; }
    public int getTitleColor() { return titleColor; }
    public CameraInfo getCameraInfo() { return cameraInfo; }
    public TunnelManager getTunnelManager() { return tunnelManager; }
    public boolean isToolbarMode() { return toolbarMode; }
    public int getBarColor() { return barColor; }
    public boolean hasCustomToolbar() { return customToolbar; }
    public boolean isLiteModel() { return liteModel; }
    public CameraDevice getDevice() { return device; }
    public TunnelManager getConfig() { return config; }
    public DeviceModel getDeviceModel() { return deviceModel; }
    public String getDeviceName() { return deviceName; }
    public boolean isAvailable() { return available; }
    public boolean isCompact() { return compact; }
    public CameraSettings getSettings() { return settings; }
    public boolean isReady() { return ready; }
    public GroupType getGroupType() { return groupType; }
    /**
     * Returns deviceList, which nothing here assigns, unlike getDevices, which returns the
     * initialized devices list.
     */
    public List getDeviceList() { return deviceList; }
    public boolean hasCamera() { return camera; }
    public CameraInfo getInfo() { return info; }
    public boolean isWideLayout() { return wideLayout; }
    public RecordSettings getRecordSettings() { return recordSettings; }
    public boolean hasExtraItem() { return extraItem; }
    public void setBackgroundColor(int p0) { backgroundColor = p0; }
    public void setTitleColor(int p0) { titleColor = p0; }
    public void setCameraInfo(CameraInfo p0) { cameraInfo = p0; }
    public void setExtraInfo(Object p0) { extraInfo = p0; }
    /**
     * Reads cameraInfo, not selectedCamera, so it returns whatever setCameraInfo,
     * setSelectedCamera or setCurrentCamera stored last; for example setCurrentCamera(a) followed
     * by getSelectedCamera() gives a.
     */
    public CameraInfo getSelectedCamera() { return cameraInfo; }
    public List getCameras() { return devices; }
    public boolean isTabletLayout() { return tabletLayout; }
    public int getTitleBackgroundColor() { return titleBackgroundColor; }
    public int getTitleTextColor() { return titleTextColor; }
    public boolean isReadOnly() { return readOnly; }
    public app.openapi.OpenApiHelper getApiClient() { return apiClient; }
    public boolean isSimpleLayout() { return simpleLayout; }
    public CameraSettings getCameraSettings() { return cameraSettings; }
    public List getDevices() { return devices; }
    /**
     * landscape is the only orientation flag with a setter; landscapeMode, read by
     * isLandscapeMode, is a separate field that no setter here writes.
     */
    public void setLandscape(boolean p0) { landscape = p0; }
    public void setPrimaryColor(int p0) { primaryColor = p0; }
    public void setSecondaryColor(int p0) { secondaryColor = p0; }
    public void setPicturesDirectory(String p0) { picturesDirectory = p0; }
    public void setTunnelManager(TunnelManager p0) { tunnelManager = p0; }
    /**
     * Writes the shared cameraInfo field; the selectedCamera field is left untouched.
     */
    public void setSelectedCamera(CameraInfo p0) { cameraInfo = p0; }
    public boolean isLandscape() { return landscape; }
    public boolean isOffline() { return offline; }
    public boolean isCardStyle() { return cardStyle; }
    public int getPrimaryColor() { return primaryColor; }
    public int getSecondaryColor() { return secondaryColor; }
    public boolean isExtender() { return extender; }
    /**
     * Same field as getDevice, set by setDevice.
     */
    public CameraDevice getCameraDevice() { return device; }
    public List getCameraList() { return devices; }
    public boolean isDualPane() { return dualPane; }
    public boolean isSharedDevice() { return sharedDevice; }
    public boolean isLandscapeMode() { return landscapeMode; }
    /**
     * Falls back to device while no active device is set, so setActiveDevice(null) makes the plain
     * device the result again.
     */
    public CameraDevice getActiveDevice() { return activeDevice != null ? activeDevice : device; }
    public boolean isLocked() { return locked; }
    public void setActiveDevice(CameraDevice p0) { activeDevice = p0; }
    public void setThemeColor(int p0) { themeColor = p0; }
    public void setTextColor(int p0) { textColor = p0; }
    public void setActive(boolean p0) { active = p0; }
    public void setPending(boolean p0) { pending = p0; }
    public CameraInfo getCamera() { return null; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    public void setDeviceInfo(DeviceInfo p0) { deviceInfo = p0; }
    public void setDevice(CameraDevice p0) { device = p0; }
    public Bitmap getImage() { return image; }
    public void setSelectedImage(Bitmap p0) { selectedImage = p0; }
    public void setEdition(Edition p0) { edition = p0; }
    public void setGroupType(GroupType p0) { groupType = p0; }
    public void setTablet(boolean p0) { tablet = p0; }
    /**
     * setOpenApiHelper and setApiClient fill separate fields; only the value from setApiClient is
     * read back, by getApiClient.
     */
    public void setOpenApiHelper(app.openapi.OpenApiHelper p0) { openApiHelper = p0; }
    public void setApiClient(app.openapi.OpenApiHelper p0) { apiClient = p0; }
    public int getServiceLevel() { return serviceLevel; }
    public boolean isSplitView() { return splitView; }
    /**
     * Shares cameraInfo with getSelectedCamera and getCameraInfo.
     */
    public CameraInfo getCurrentCamera() { return cameraInfo; }
    public void setCurrentCamera(CameraInfo p0) { cameraInfo = p0; }
    public StreamInfo getStreamInfo() { return streamInfo; }
    public void setStreamInfo(StreamInfo p0) { streamInfo = p0; }
    /**
     * Returns recordPath as computed when this object was built from the external storage path;
     * setPicturesDirectory stores into a different field and does not change it.
     */
    public String getRecordPath() { return recordPath; }
    public boolean hasFullscreen() { return fullscreen; }
    public boolean isLocal() { return local; }
    public String getLeftButton() { return leftButton; }
    public String getRightButton() { return rightButton; }
    public boolean isSingleView() { return singleView; }
    public boolean isRemote() { return remote; }
    public boolean isLoading() { return loading; }
    public boolean isMasterView() { return masterView; }
    public boolean isKeepSelection() { return keepSelection; }
    /**
     * GroupType has only PLUS and LITE; a null groupType means neither has been set.
     */
    public enum GroupType { PLUS, LITE }
    public enum Edition { LITE }
}
