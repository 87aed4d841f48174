/*
 * Holds two int identifier constants, and secondId is one above firstId.
 */
package app.audio2;

public abstract class ResourceIds {
    public static final int firstId = 0x7f08024d;
    public static final int secondId = 0x7f08024e;
}
