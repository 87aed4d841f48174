/*
 * Holds one fixed integer resource identifier as a compile-time constant.
 */
package app.res;

public abstract class ResourceIds {
	public final static int resourceId =  2131297617;
}
