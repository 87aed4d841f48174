/*
 * Draws a grid of mLandCount columns by mPortCount rows over the image and keeps a selected flag
 * for each cell in point. setMask fills the flags from a device mask string. A tap toggles one
 * cell, a drag marks every cell in the rectangle between its start and current points, and
 * getBytePosition flattens the flags row by row. Touch callbacks only record the gesture kind and
 * coordinates in shared fields and request a redraw; onDraw then turns those into cell indices,
 * changes point and paints. Set both counts before setMask, and call setMask before the first
 * draw, tap or clear, because point only exists after it.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.SDAndMDUtil;

import java.lang.reflect.Array;

/**
 * 这个类主要是为了显示如何利用设备“主动侦测”获得的参数绘制屏幕网格
 *
 */
public class ActiveView extends ImageView {
    /** 格子数量 */
    private int mLandCount = 1; // 默认是1-1

    /**
     * Number of rows; mLandCount is the number of columns.
     */
    private int mPortCount = 1; // 默认是1-1
    
    //gridLandLength 格子的格子的长度 
    //gridPortLength 格子的高
    private float gridLandLength,gridPortLength, gridRealLength;

    private byte[] byteX = new byte[1200], byteY = new byte[1200];
    /** 一个4*3 的二维数组， 则横 x 向是 4 个格子，纵 y 向是3个格子 */
    private byte[][] point;
    
    /**
     * Gesture kinds stored in actionMode; the next onDraw acts on the last one recorded.
     */
    private static final int ACTION_OTHER = 0;
    private static final int ACTION_UP = 1;
    private static final int ACTION_SCROLL = 2;
    private static final int ACTION_SHOW_PRESS = 3;
    private static final int ACTION_LONG_PRESS = 4;

    /**
     * A null mask sets positionArray to -1. Otherwise setMask adds one per selected cell to its
     * current value, and a drag resets it to -1. In a tap it only feeds the logged index.
     */
    private int positionArray = -1, actionMode = ACTION_OTHER;

    private Paint mPaintBound;
    private Paint mPaint;

    private GestureDetector detector;

    /**
     * xTouch/yTouch hold the tap point or the drag's start point, and xTouch2/yTouch2 hold the
     * drag's current point, all in view pixels.
     */
    private float xTouch, yTouch, mDistanceX, mDistanceY, xTouch2, yTouch2;
    private int gridIndexInX=0, gridIndexEndX=0, gridIndexInY=0, gridIndexEndY=0;
    /**
     * onDraw overwrites both from getWidth/getHeight, so the setters only hold until the next
     * draw.
     */
    private int viewHeight, viewWidth;
    private float mRectHeight, mRectWidth;

    public ActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActiveView(Context context) {
        super(context);
        init(context);
    }

    /**
     * 解析设备传来的 mask 字符串，并将结果赋值给二维数组。
     */
	public void setMask(String mask) {

		// Array.newInstance with dimensions {columns, rows} yields an all-zero
		// byte[mLandCount][mPortCount]. Each call therefore drops the previous selection; for 4
		// columns and 3 rows it gives point[4][3].
		int[] size = { mLandCount, mPortCount };
		point = (byte[][]) Array.newInstance(byte.class, size);
		actionMode = ACTION_OTHER;
		byte[] data = null;
		// A null mask yields empty data, so the loop below does not run and every cell stays
		// clear.
		if (mask == null) {
			positionArray = -1;
			data = new byte[0];
		} else if (mask.length() > 100) {
			data = SDAndMDUtil.getInstance().parseActiveAreaData(mask);
		} else if (mask.length() < 100) {
			data = SDAndMDUtil.getInstance().parseDataFromCameraFor93X(mask);
		}
		// Parsed data is row-major: entry i goes to column i % mLandCount, row i / mLandCount.
		// With 4 columns, i = 6 sets point[2][1]. Entries other than 1 leave the cell clear.
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 1) {
				point[i % mLandCount][i / mLandCount] = 1;
				positionArray += 1;
			}
		}
		// postInvalidate may be called from any thread and schedules onDraw.
		postInvalidate();
	}

    /**
     * Inverse of setMask's layout: cell (column j, row i) goes to data[i * mLandCount + j], so
     * with 4 columns point[2][1] lands in data[6]. The length is always rows times columns.
     */
    public byte[] getBytePosition() {
        byte[] data = new byte[mPortCount * mLandCount];
        for (int i = 0; i < mPortCount; i++) {
            for (int j = 0; j < mLandCount; j++) {
            	data[i * mLandCount + j] = point[j][i];
            }
        }
        return data;
    }

    public void init(Context context) {

        mPaintBound = new Paint();
        mPaint = new Paint();

        // All touches reach AreaDetector through onTouchEvent; it turns them into taps and
        // scrolls.
        detector = new GestureDetector(context, new AreaDetector());
    }

    public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The outline paint is a stroke and the fill paint a fill. The colors are ARGB, and the
        // fill has the lower alpha, so the image shows through selected cells.
        mPaintBound.setStyle(Paint.Style.STROKE);
        mPaintBound.setColor(0xCCFF0000);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x33FF0000);
        // Size is read on every draw, so cells follow the current layout; a 400 px wide view with
        // 4 columns gives gridLandLength = 100.
        viewWidth = this.getWidth();
		viewHeight = this.getHeight();

		gridLandLength = viewWidth / (float) mLandCount;
		gridPortLength = viewHeight / (float) mPortCount;
        // ----------------draw line-----------------------
        // 画 横向 线条
        for (int i = 0; i <= mPortCount; i++) {
            canvas.drawLine(0, i * gridPortLength, mLandCount * gridLandLength, i
                    * gridPortLength, mPaint);
        }
        // 画 纵向 线条
        for (int j = 0; j <= mLandCount; j++) {
            canvas.drawLine(j * gridLandLength, 0, j * gridLandLength, mPortCount
                    * gridPortLength, mPaint);
        }

        switch (actionMode) {
        case ACTION_OTHER: {
            for (int i = 0; i < mPortCount; i++) {
                for (int j = 0; j < mLandCount; j++) {
                    if (point[j][i] == 1) {
                        canvas.drawRect(j * gridLandLength, i * gridPortLength, (j + 1)
                                * gridLandLength, (i + 1) * gridPortLength, mPaintBound); // 网格的边框
                        canvas.drawRect(j * gridLandLength, i * gridPortLength, (j + 1)
                                * gridLandLength, (i + 1) * gridPortLength, mPaint); // 涂色
                    }
                }
            }
        }
            break;
        case ACTION_UP: {
            // 点击：切换所点格子的选中状态
            gridIndexInX = (int) (xTouch % gridLandLength == 0 ? xTouch
                    / gridLandLength - 1 : xTouch / gridLandLength);
            gridIndexInY = (int) (yTouch % gridPortLength == 0 ? yTouch
                    / gridPortLength - 1 : yTouch / gridPortLength);
            int index;
            if(positionArray==-1){
                index=0;
            }else{
                index=positionArray;
            }
            Loger.d("gridIndexInX="+gridIndexInX+"-------index"+index);
            Loger.d("gridIndexInY="+gridIndexInY+"-------index"+index);
            // A tap outside the grid changes no cell, but selected cells are still painted below.
            if(gridIndexInX<0|| gridIndexInX>=mLandCount|| gridIndexInY<0|| gridIndexInY>=mPortCount){
                
            }else{
                if (point[gridIndexInX][gridIndexInY] == 1) {
                    point[gridIndexInX][gridIndexInY] = 0;
                } else {
                    point[gridIndexInX][gridIndexInY] = 1;
                }
            }
            for (int i = 0; i < mPortCount; i++) {
                for (int j = 0; j < mLandCount; j++) {
                    if (point[j][i] == 1) {
                        canvas.drawRect(j * gridLandLength, i * gridPortLength, (j + 1)
                                * gridLandLength, (i + 1) * gridPortLength, mPaintBound); // 网格的边框
                        canvas.drawRect(j * gridLandLength, i * gridPortLength, (j + 1)
                                * gridLandLength, (i + 1) * gridPortLength, mPaint); // 涂色
                    }
                }
            }
        }
            break;
        case ACTION_SCROLL: {
            positionArray=-1;
            // The start and end cells use the same boundary rule as a tap.
            gridIndexInX = (int) (xTouch % gridLandLength == 0 ? xTouch
                    / gridLandLength - 1 : xTouch / gridLandLength);
            gridIndexInY = (int) (yTouch % gridPortLength == 0 ? yTouch
                    / gridPortLength - 1 : yTouch / gridPortLength);
            gridIndexEndX = (int) (xTouch2 % gridLandLength == 0 ? xTouch2
                    / gridLandLength - 1 : xTouch2 / gridLandLength);
            gridIndexEndY = (int) (yTouch2 % gridPortLength == 0 ? yTouch2
                    / gridPortLength - 1 : yTouch2 / gridPortLength);
            
            Loger.d("gridIndexInX="+gridIndexInX+"-------");
            Loger.d("gridIndexInY="+gridIndexInY+"-------");
            Loger.d("gridIndexEndX="+gridIndexEndX+"-------");
            Loger.d("gridIndexEndY="+gridIndexEndY+"-------");
            int maxX,minX,minY,maxY;
            // Ordering each pair lets the loops run from low to high whatever the drag direction;
            // a drag from cell (3,2) back to (1,0) fills columns 1..3 and rows 0..2.
            if(gridIndexInX<gridIndexEndX){
                minX=gridIndexInX;
                maxX=gridIndexEndX;
                maxX = (maxX>mLandCount) ? mLandCount : maxX ;
            }else{
                minX=gridIndexEndX;
                maxX=gridIndexInX;
                maxX = (maxX>mLandCount) ? mLandCount : maxX ;
            }
            if(gridIndexInY<gridIndexEndY){
                minY=gridIndexInY;
                maxY=gridIndexEndY;
                maxY = (maxY>mPortCount) ? mPortCount : maxY ;
            }else{
                minY=gridIndexEndY;
                maxY=gridIndexInY;
                maxY = (maxY>mPortCount) ? mPortCount : maxY ;
            }
            // A drag only sets cells, never clears them. The bounds check skips the -1 and
            // count-valued indices that edge coordinates can produce.
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    if (y>=0&&y<mPortCount&&x>=0&&x<mLandCount) {
                        point[x][y] = (byte) 1;
                    }
                }
            }

            for (int i = 0; i < mPortCount; i++) {
                for (int j = 0; j < mLandCount; j++) {
                    if (point[j][i] == 1) {
                        canvas.drawRect(j * gridLandLength, i * gridPortLength, (j + 1)
                                * gridLandLength, (i + 1) * gridPortLength, mPaintBound);
                        canvas.drawRect(j * gridLandLength, i * gridPortLength, (j + 1)
                                * gridLandLength, (i + 1) * gridPortLength, mPaint);
                    }
                }
            }
            break;

        }
        // This case has no break and falls into the long-press case, so in both modes only the
        // grid lines are drawn and no cell fill appears.
        case ACTION_SHOW_PRESS: {

        }

        case ACTION_LONG_PRESS: {
            break;
       }
    }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector's result is returned, so whether the view keeps receiving the gesture
        // depends on AreaDetector.
        return detector.onTouchEvent(event);
    }

    private class AreaDetector extends GestureDetector.SimpleOnGestureListener {
    	@Override
    	public boolean onDown(MotionEvent e) {
    	    // Returning true on the down event keeps the rest of the gesture coming; without it,
    	    // no tap or scroll callbacks would arrive.
    	    return true;
    	}
        @Override
        public void onShowPress(MotionEvent e) {
            actionMode = ACTION_SHOW_PRESS;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            actionMode = ACTION_UP;
            xTouch = e.getX();
            yTouch = e.getY();

            postInvalidate();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            actionMode = ACTION_SCROLL;
            xTouch = e1.getX();
            yTouch = e1.getY();
            xTouch2 = e2.getX();
            yTouch2 = e2.getY();
            mDistanceX = distanceX;
            mDistanceY = distanceY;

            postInvalidate();// ondraw(canvas)
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            actionMode = ACTION_LONG_PRESS;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {

            // Flings are ignored and leave actionMode unchanged.
            return false;
        }

    }
    
    public int getLandCount() {
        return mLandCount;
    }

    /**
     * This does not resize point; call setMask afterwards so the array matches the new count.
     */
    public void setLandCount(int mCount) {
        this.mLandCount = mCount;
    }

    public int getPortCount() {
        return mPortCount;
    }

    public void setPortCount(int mCount) {
        this.mPortCount = mCount;
    }

	/**
	 * Zeroes every cell while keeping the array size and returns to plain drawing, so the grid
	 * redraws empty; positionArray is left as it is.
	 */
	public void clear() {
		for (int i = 0; i < mPortCount; i++) {
			for (int j = 0; j < mLandCount; j++) {
				point[j][i] = 0;
			}
		}
		actionMode = ACTION_OTHER;
		postInvalidate();
	}
 
}
