// Stand-in for the YouTube player library's listener base (names as this code calls them).
package u3;

public abstract class a_2 {
    /** The player is ready. */
    public void f(t3.e_2 youTubePlayer) {}
}
