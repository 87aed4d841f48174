/*
 * Holds three int fields, each assigned once in the static initializer.
 */
package app.res.attrs;

public abstract class AttrIds {
	public static final int attrFirst;

	public static final int attrSecond;

	public static final int attrThird;

	static {
		attrFirst = 2130968619;
		attrSecond = 2130968856;
		attrThird = 2130968983;
	}
}
