package app.dialog;

/**
 * Minimal dialog contract: set the message, show, dismiss and check visibility.
 */
public interface DialogView {

    void setMessage(String msg);

    void show();

    void dismiss();

    boolean isShowing();
}
