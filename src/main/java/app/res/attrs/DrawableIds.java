package app.res.attrs;

/**
 * Holds two int fields assigned once in a static block.
 */
public abstract class DrawableIds {
	public static final int drawableFirst;

	public static final int drawableSecond;

	static {
		drawableFirst = 2131165296;
		drawableSecond = 2131165297;
	}
}
