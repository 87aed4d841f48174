package app.exception;

/** Cloud API error raised by app.openapi.OpenApiHttpHelper; the message is optional. */
public class ServiceShutdownException extends Exception {
    public ServiceShutdownException() {
    }

    public ServiceShutdownException(String msg) {
        super(msg);
    }
}
