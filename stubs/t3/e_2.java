// Stand-in for the YouTube player library's player interface (names as this code calls them).
package t3;

public interface e_2 {
    /** Loads a video by id from a start second. */
    void g(String videoId, float startSeconds);

    /** Plays. */
    void d();
}
