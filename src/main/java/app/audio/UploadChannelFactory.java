/*
 * Decides whether a device gets an upload channel.
 */
package app.audio;

import app.device.AppConfig;
import app.device.DeviceModel;

public abstract class UploadChannelFactory {
    
    public static UploadChannel create(AppConfig config){
        // Returns null only when the model is neither APPRO nor ALPHA and upstream is unsupported;
        // otherwise it returns a new upload channel.
        if((config.getDeviceModel() != DeviceModel.APPRO
                        && !config.isUpStreamSupported()
                        && (config.getDeviceModel() != DeviceModel.ALPHA))){
            return null;
        }
        else{
            return new DgtalkieUpStream();
        }
    }
    
}
