package app.exception;

/** Cloud API error raised by app.openapi.OpenApiHttpHelper; the message is optional. */
public class ServerException extends Exception {
    public ServerException() {
    }

    public ServerException(String msg) {
        super(msg);
    }
}
