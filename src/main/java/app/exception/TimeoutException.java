package app.exception;

/** Cloud API error raised by app.openapi.OpenApiHttpHelper; the message is optional. */
public class TimeoutException extends Exception {
    public TimeoutException() {
    }

    public TimeoutException(String msg) {
        super(msg);
    }
}
