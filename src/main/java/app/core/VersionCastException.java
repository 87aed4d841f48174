/*
 * A ClassCastException subtype that passes its message straight to the parent.
 */
package app.core;

public class VersionCastException extends ClassCastException {

    public VersionCastException(String message) {
        super(message);
    }

}
