package exceptions;

public class RelayConnectException extends Exception {
    public RelayConnectException(String message) {
        super(message);
    }
}
