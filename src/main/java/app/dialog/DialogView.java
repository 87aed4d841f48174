/*
 * Describes a dialog that can be shown, dismissed, queried and given a new message; each default
 * alias forwards to one of the four abstract calls, so an implementation only needs to supply
 * those four.
 */
package app.dialog;

public interface DialogView {

    void setMessage(String msg);

    void show();

    void dismiss();

    boolean isShowing();

    // The names callers use for the same calls.
    default void display() { show(); }
    default void showProgress() { show(); }
    default void showLoading() { show(); }
    default void showDialog() { show(); }
    default void startLoading() { show(); }
    default void start() { show(); }
    /**
     * Each query alias returns exactly what isShowing returns.
     */
    default boolean isDisplayed() { return isShowing(); }
    default boolean isVisible() { return isShowing(); }
    default boolean isShowingDialog() { return isShowing(); }
    default boolean isDialogShowing() { return isShowing(); }
    default boolean isRunning() { return isShowing(); }
    default boolean isProgressShowing() { return isShowing(); }
    default boolean isLoadingVisible() { return isShowing(); }
    default void updateMessage(String msg) { setMessage(msg); }
    default void setProgressMessage(String msg) { setMessage(msg); }
}
