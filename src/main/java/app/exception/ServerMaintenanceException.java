package app.exception;

/** Cloud API error raised by app.openapi.OpenApiHttpHelper; the message is optional. */
public class ServerMaintenanceException extends Exception {
    public ServerMaintenanceException() {
    }

    public ServerMaintenanceException(String msg) {
        super(msg);
    }
}
