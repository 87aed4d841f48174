package exceptions;

public class RelayServerFullException extends Exception {
    public RelayServerFullException(String message) {
        super(message);
    }
}
