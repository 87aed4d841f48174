package app.nvr;

import app.device.CameraDevice;
import app.rentefen.CameraInfo;

/**
 * Turns an NVR playlist entry into the device live view plays: its type (NVR channel), name, the
 * NVR's address and port (stored on the entry as title and index) and its channel number.
 */
public class ItemConverter {
    public static CameraDevice toDevice(CameraInfo item) {
        CameraDevice device = new CameraDevice();
        device.setDeviceType(item.getStreamHandler());
        device.setName(item.getPlayUrl());
        device.setHost(item.getTitle());
        device.setLocalPort(item.getIndex());
        device.setRemotePort(item.getIndex());
        device.setChannelIndex(item.getRetryCount());
        device.baseCapability = item.request;
        device.capability = item.request;
        device.featureCapability = item.request;
        return device;
    }

    public static CameraDevice toRecordView(CameraInfo item) {
        return toDevice(item);
    }
}
