/*
 * A three-part version held as numeric strings with a selection flag, sorting highest version
 * first.
 */
package app.playback;

public class VersionEntry implements Comparable {

    public String major;

    public String minor;

    public String build;

    public boolean selected = false;

    public VersionEntry(String major, String minor, String build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public int compareTo(Object other) {
        VersionEntry v1 = (VersionEntry)other;
        // Compares major, then minor, then build as parsed ints in descending order, so 2.0.0
        // sorts before 1.9.9 and 1.2.10 before 1.2.9. A part that is not an integer throws
        // NumberFormatException.
        if (!this.major.equals(v1.major))
        {
            return Integer.parseInt(v1.major) - Integer.parseInt(this.major);
        }
        else if (!this.minor.equals(v1.minor))
        {
            return Integer.parseInt(v1.minor) - Integer.parseInt(this.minor);
        }
        else if (!this.build.equals(v1.build))
        {
            return Integer.parseInt(v1.build) - Integer.parseInt(this.build);
        }
        return 0;
    }

}
