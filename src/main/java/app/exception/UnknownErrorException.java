package app.exception;

/** Cloud API error raised by app.openapi.OpenApiHttpHelper; the message is optional. */
public class UnknownErrorException extends Exception {
    public UnknownErrorException() {
    }

    public UnknownErrorException(String msg) {
        super(msg);
    }
}
