package Z2;

import K2.i_2;
import K2.o_2;

/**
 * <p>Grows a box around a center point until none of its borders contains a black point,
 * then locates the four corners of the black region inside it.</p>
 */
public final class b_2 {

	private final Y2.b_2 a;
	private final int g;
	private final int f;
	private final int d;
	private final int e;
	private final int c;
	private final int b;
	
	/**
	 * <p>Creates a detector that starts from the center of the image.</p>
	 *
	 * @param matrix image to search
	 */
	public b_2(Y2.b_2 matrix) throws i_2 {
		// The default box is 10, so 5 on each side of the center. x comes from h() and y from e(),
		// matching how c and b bound columns and rows below.
		this(matrix, 10, matrix.h() / 2, matrix.e() /2);
	}
	
	/**
	 * Creates a detector that starts from the given point.
	 * 
	 * @param matrix image to search
	 * @param rad size of the initial search box
	 * @param x search center x
	 * @param y search center y 
	 */
	public b_2(Y2.b_2 matrix, int rad, int x, int y) throws i_2 {
		this.a = matrix;
		this.b = matrix.e();
		this.c = matrix.h();
		// For example, rad 10 at (50, 40) gives columns 45..55 and rows 35..45.
		int radius = rad / 2; 
		this.d = x - radius; 
		this.e = x + radius;
		this.g = y - radius;
		this.f = y + radius;
		
		// Rows are bounded by b and columns by c, so a start box touching the edge fails at once.
		if( g < 0 || d < 0 || f >= b || e >= c )
			throw i_2.a();
	}
	
	public o_2[] c() throws i_2 {
		boolean foundLeft = false;
		boolean foundRight = false;
		boolean foundTop = false;
		boolean foundBottom = false;
		boolean advanced = true;
		boolean resizeFail = false;
		boolean everAdvanced = false;
		
		int left = d;
		int right = e;
		int top = g;
		int bottom = f;
		
		// Rounds repeat until a whole round moves no side. Before a side first finds a point, it
		// skips empty lines; afterwards it stops at the first empty line.
		while( advanced ) {
			advanced = false;
			
			// Right
			boolean headFull = true;
			while( (headFull || !foundRight) && right < c ) {
				headFull = b( top, bottom, right, false );
				if( headFull ) {
					right++;
					foundRight = true;
					advanced = true;
				} else if( !foundRight )
					right++;
			}
			// Reaching the image edge on any side fails the whole search.
			if( right >= c ) {
				resizeFail = true;
				break;
			}
			
			// Bottom
			headFull = true;
			while( (headFull || !foundBottom) && bottom < b ) {
				headFull = b( left, right, bottom, true );
				if( headFull ) {
					bottom++;
					foundBottom = true;
					advanced = true;
				} else if( !foundBottom )
					bottom++;
			}
			if( bottom >= b ) {
				resizeFail = true;
				break;
			}
			
			// Left
			headFull = true;
			while( (headFull || !foundLeft) && left >= 0 ) {
				headFull = b( top, bottom, left, false );
				if( headFull ) {
					left--;
					foundLeft = true;
					advanced = true;
				} else if( !foundLeft )
					left--;
			}
			if( left < 0 ) {
				resizeFail = true;
				break;
			}
			
			// Top
			headFull = true;
			while( (headFull || !foundTop) && top >= 0 ) {
				headFull = b( left, right, top, true );
				if( headFull ) {
					top--;
					advanced = true;
					foundTop = true;
				} else if( !foundTop )
					top--;
			}
			if( top < 0 ) {
				resizeFail = true;
				break;
			}
			
			if( advanced )
				everAdvanced = true;
		}
		
		if( resizeFail || !everAdvanced )
			throw i_2.a();
		
		// The corner searches try diagonals shorter than the box width.
		int maxSize = right - left;
		
		o_2 bottomLeft = null;
		for( int o = 1; o < maxSize; o++ ) {
			// The diagonal runs from o rows up the left side to o columns along the bottom, so
			// points nearest the box corner are found first.
			bottomLeft = d( left, bottom - o, left + o, bottom );
			if( bottomLeft != null )
				break;
		}
		if( bottomLeft == null ) {
			throw i_2.a();
		}
		
		o_2 topLeft = null;
		for( int o = 1; o < maxSize; o++ ) {
			topLeft = d( left, top + o, left + o, top );
			if( topLeft != null )
				break;
		}
		if( topLeft == null ) {
			throw i_2.a();
		}
		
		o_2 topRight = null;
		for( int o = 1; o < maxSize; o++ ) {
			topRight = d( right, top + o, right - o, top );
			if( topRight != null )
				break;
		}
		if( topRight == null ) {
			throw i_2.a();
		}
		
		o_2 bottomRight = null;
		for( int o = 1; o < maxSize; o++ ) {
			bottomRight = d( right, bottom - o, right - o, bottom );
			if( bottomRight != null )
				break;
		}
		if( bottomRight == null ) {
			throw i_2.a();
		}
		
		// Result order is topLeft, bottomLeft, topRight, bottomRight, not the parameter order.
		return a(bottomRight, bottomLeft, topRight, topLeft);
	}
	
	/* Moves each found corner one pixel, depending on which half of the image it lies in */
	private o_2[] a(o_2 bottomRight, o_2 bottomLeft, o_2 topRight, o_2 topLeft) {
		float brX = bottomRight.c();
		float brY = bottomRight.d();
		float blX = bottomLeft.c();
		float blY = bottomLeft.d();
		float trX = topRight.c();
		float trY = topRight.d();
		float tlX = topLeft.c();
		float tlY = topLeft.d();
		
		if( brX < c / 2.0f ) {
			return new o_2[]{ new o_2(tlX - 1.0f, tlY + 1.0f), new o_2(blX + 1.0f, blY + 1.0f),
					new o_2(trX - 1.0f, trY - 1.0f), new o_2(brX + 1.0f, brY - 1.0f) };
		}
		return new o_2[]{ new o_2(tlX + 1.0f, tlY + 1.0f), new o_2(blX + 1.0f, blY - 1.0f),
				new o_2(trX - 1.0f, trY + 1.0f), new o_2(brX - 1.0f, brY - 1.0f) };
	}


	/* Checks whether a row (horizontal) or column contains a black point between start and end */
	private boolean b(int start, int end, int fixed, boolean horizontal) {
		// Both start and end are inclusive.
		if( horizontal ) {
			for( int pos = start; pos <= end; pos++ ) {
				if( a.b(pos, fixed) ) {
					return true;
				}
			}
		} else {
			for( int pos = start; pos <= end; pos++ ) {
				if( a.b(fixed, pos) ) {
					return true;
				}
			}
		}
		
		return false;
	}

	/* Returns the first black point on the segment from (x1, y1) towards (x2, y2), or null */
	private o_2 d(float x1, float y1, float x2, float y2) {
		// If run is 0, the loop never runs and null is returned, so the division by zero has no
		// effect.
		int run = a_2.c(a_2.a(x1, y1, x2, y2));
		float steps = run;
		float unitX = (x2 - x1) / steps;
		float unitY = (y2 - y1) / steps;
		
		// Points are tested from (x1, y1) while r is below run, so step run itself is not sampled.
		for( int r = 0; r < run; r++ ) {
			float step = r;
			int x = a_2.c(step * unitX + x1);
			int y = a_2.c(step * unitY + y1);
			if( a.b(x, y) ) {
				return new o_2(x, y);
			}
		}
		
		return null;
	}

}
