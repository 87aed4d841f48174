/*
 * Declares an empty abstract class whose only content is its inheritance from F3.p_2.
 */
package app.collections;

public abstract class BaseSupportTask extends F3.p_2 {
}
