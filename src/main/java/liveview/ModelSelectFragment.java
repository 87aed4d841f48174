package liveview;

/**
 * LaunchActivity calls a() before it builds each notification channel. Nothing in the tree says
 * what it did; it does nothing here.
 */
public class ModelSelectFragment {
    public static void a() {
    }
}
