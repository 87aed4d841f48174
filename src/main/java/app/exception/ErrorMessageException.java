package app.exception;

/** Cloud API error raised by app.openapi.OpenApiHttpHelper; the message is optional. */
public class ErrorMessageException extends Exception {
    public ErrorMessageException() {
    }

    public ErrorMessageException(String msg) {
        super(msg);
    }
}
