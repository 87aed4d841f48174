/*
 * Single shared holder for one int that starts at zero; getInstance creates the holder on its
 * first call, and every later caller gets that same object.
 */
package config;

public class StatusHolder {
    private static StatusHolder instance = null;

    private int value;

    private StatusHolder() { }

    public static StatusHolder getInstance() {
        if(instance == null) {
            instance = new StatusHolder();
        }
        return instance;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(int value) {
        this.value = value;
    }
}
