package app.camera;

/** Timeouts (ms) of the camera HTTP requests: the default one and the least a caller may ask for. */
class NetConfig {
    static int timeout = 30000;
    static int minTimeout = 5000;
}
