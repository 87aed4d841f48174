// Stand-in for the YouTube player library's player options and their builder (names as this code calls them).
package v3;

public class a_2 {
    public static class a_3 {
        /** Sets whether the player shows its controls. */
        public a_3 e(int controls) { return this; }

        public a_2 c() { return new a_2(); }
    }
}
