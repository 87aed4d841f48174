package exceptions;

public class DeviceNotReadyException extends Exception {
    public DeviceNotReadyException(String message) {
        super(message);
    }
}
