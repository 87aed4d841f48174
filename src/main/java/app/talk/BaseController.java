/*
 * Holds the config, host and port a talk controller uses; subclasses read host and port through
 * protected getters after callers set them through public setters.
 */
package app.talk;

import app.device.AppConfig;

public abstract class BaseController {
    protected AppConfig config;
    public final String name = "BaseController";
    String host;
    int port;
    public void setConfig(AppConfig config) {
        this.config = config;
    }
    protected String getHost() {
        return host;
    }

    protected int getPort() {
        return port;
    }
    public void setHost(String host){
        this.host = host;
    }
    public void setPort(int port){
        this.port = port;
    }
}
