package app.liveview;

import app.device.Device.DeviceType;
import app.model.TaskDetail;
import app.session.DeviceStatus;
import app.wizard.WizardConfig;
import dcp.DcpDevice;

/**
 * Tag for each row. The add-new row sets only category, so its deviceModel and mydlinkInfo
 * stay null.
 */
public class DeviceItem
{
    WizardConfig.DeviceInfo deviceInfo = new WizardConfig.DeviceInfo();
    int index = -1;
    DeviceType category = DeviceType.UNKNOWN_DEVICE;
    DeviceStatus status = DeviceStatus.UNKNOWN_STATUS;
    TaskDetail mydlinkInfo = null;
    DcpDevice deviceModel = null;

    public DeviceItem()
    {
    }
}
