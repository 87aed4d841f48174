package app;

import com.drarano.mydlink.R;

/** Resource ids the code names through Res. */
public class Res {
    public static class ViewIds {
        public static final int deviceSection = R.id.deviceSection;
        public static final int itemIcon = R.id.itemIcon;
        public static final int itemLabel = R.id.itemLabel;
        public static final int motionDetection = R.id.motionDetection;
        public static final int recordSection = R.id.recordSection;
        public static final int resetButton = R.id.resetButton;
        public static final int sectionGrid = R.id.sectionGrid;
        public static final int sectionTitle = R.id.sectionTitle;
        public static final int sensitivitySeekBar = R.id.sensitivitySeekBar;
        public static final int sensitivityValue = R.id.sensitivityValue;
        public static final int thumbnail = R.id.thumbnail;
    }

    public static class LayoutIds {
        public static final int cameraSettings = R.layout.camera_settings;
        public static final int gridItem = R.layout.grid_item;
        public static final int lullabyPanel = R.layout.lullaby_panel;
    }

    public static class StringRes {
        public static final int cameraSettings = R.string.cameraSettings;
        public static final int deviceInfo = R.string.deviceInfo;
        public static final int deviceTitle = R.string.deviceTitle;
        public static final int firmwareCheck = R.string.firmwareCheck;
        public static final int firmwareUpdate = R.string.firmwareUpdate;
        public static final int lullabyTitle = R.string.lullabyTitle;
        public static final int notificationLabel = R.string.notificationLabel;
        public static final int playbackLabel = R.string.playbackLabel;
        public static final int recordTitle = R.string.recordTitle;
        public static final int removeDevice = R.string.removeDevice;
    }

    public static class DrawableIds {
        public static final int deviceInfoIcon = R.drawable.device_info_icon;
        public static final int firmwareIcon = R.drawable.firmware_icon;
        public static final int notificationIcon = R.drawable.notification_icon;
        public static final int playbackIcon = R.drawable.playback_icon;
        public static final int removeIcon = R.drawable.remove_icon;
        public static final int settingsIcon = R.drawable.settings_icon;
    }
}
