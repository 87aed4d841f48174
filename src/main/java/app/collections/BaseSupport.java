/*
 * Declares an empty abstract class whose only content is its inheritance from F3.e_2.
 */
package app.collections;

public abstract class BaseSupport extends F3.e_2 {
}
