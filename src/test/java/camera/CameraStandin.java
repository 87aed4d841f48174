package camera;

import app.camera.CameraCommands;
import app.device.DeviceModel;
import app.net.ServerConfig;
import camera.connection.ComponentRegistry;
import standin.DeviceCameraPages;
import standin.DeviceServer;

/** The device stand-in with its camera pages, and the camera's commands registered under the key a screen looks them up by. */
final class CameraStandin {
    private CameraStandin() {
    }

    static DeviceServer start(Object key) throws Exception {
        DeviceServer device = new DeviceServer(0);
        DeviceCameraPages.install(device);
        device.start();
        ServerConfig config = new ServerConfig();
        config.host = "127.0.0.1";
        config.port = device.port();
        config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        ComponentRegistry.getInstance().register(key, new CameraCommands(config, DeviceModel.NIPCA));
        return device;
    }
}
