package exceptions;

public class NetAccessException extends Exception {
    public NetAccessException(String message) {
        super(message);
    }
}
