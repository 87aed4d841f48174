package error;

/** A camera stream could not be opened. */
public class StreamException extends Exception {
    public StreamException(String message) {
        super(message);
    }
}
