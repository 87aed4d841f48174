/*
 * Holds one integer resource identifier constant and no other members.
 */
package app.res2;

public abstract class ResIds {
    public static final int resId = 2131755311;
}
