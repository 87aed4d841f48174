/*
 * A numeric string with a selection flag, sorted in descending numeric order.
 */
package app.playback;

public class NumberedItem implements Comparable {

    public String number;

    public boolean selected = false;

    public NumberedItem(String number) {
        this.number = number;
    }

    @Override
    public int compareTo(Object other) {
        NumberedItem n1 = (NumberedItem)other;

        // For example, "10" sorts before "9", and a value that is not an integer throws
        // NumberFormatException.
        return Integer.parseInt(n1.number) - Integer.parseInt(this.number);
    }

}
