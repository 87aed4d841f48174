package exceptions;

public class MaxUsersException extends Exception {
    public MaxUsersException(String message) {
        super(message);
    }
}
