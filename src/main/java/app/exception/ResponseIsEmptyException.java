package app.exception;

/** Cloud API error raised by app.openapi.OpenApiHttpHelper; the message is optional. */
public class ResponseIsEmptyException extends Exception {
    public ResponseIsEmptyException() {
    }

    public ResponseIsEmptyException(String msg) {
        super(msg);
    }
}
