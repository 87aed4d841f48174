package appres;

/**
 * Holds one int field, assigned in the static initializer.
 */
public abstract class StringIds {
	public static final int stringId;

	static {
		stringId = 2131820830;
	}
}
