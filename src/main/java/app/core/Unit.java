/*
 * Holds one shared Unit created in the static block, and the private constructor keeps other code
 * from creating more.
 */
package app.core;

public final class Unit {
    public static final Unit instance;

    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
    static {
        instance = new Unit();
    }
}
