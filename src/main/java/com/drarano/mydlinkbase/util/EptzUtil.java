/*
 * Applies digital pan and zoom to a bitmap drawn in a VideoSurfaceView through an
 * android.graphics.Matrix. After the bitmap and surface are set, initScale and initMatrix fit the
 * bitmap into the surface and fix the minimum scale and the maximum scale. ScaleEvent turns
 * touches into pinch zoom (zoomTo) or single-finger drag (move), and each is followed by cutting,
 * which keeps the image filling or centred in the view. zoomToScale jumps to fixed levels, and
 * drawRect draws a small overview box whose inner frame follows pan and zoom. Zoom is also
 * accumulated on the AdvancedDevice, and the listener hears the first successful zoom until
 * resetEptzFirstDoneStatus.
 */
package com.drarano.mydlinkbase.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.widget.VideoSurfaceView;

public class EptzUtil{
    /**
     * Transform applied to the bitmap; getScale and getTranslateX/Y read its current state back.
     */
    private Matrix mMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    /**
     * scale is the last pinch factor, dx/dy the accumulated pan in screen pixels used by drawRect,
     * and dist the current finger distance.
     */
    private float scale,dx,dy,dist;
    /**
     * Set only in initMatrix, as twice the fit scale.
     */
    private float mMaxScale;
    private float mMinScale;// 缩放范围
    private float mPrevDistance;// 上次两指之间的距离
    private boolean isScaling;private VideoSurfaceView msurface;
    private Bitmap showingBitmap;// 当前显示的图片
    /**
     * Square roots of the level numbers, so zoomToScale(2) gives about 1.414 times the fit scale
     * and level 4 gives exactly 2 times.
     */
    public static final float TWO_SCALE=(float) Math.sqrt(2.0);
	public static final float THREE_SCALE=(float) Math.sqrt(3.0);
	public static final float FOUR_SCALE=(float) Math.sqrt(4.0);
	private int mPrevMoveX;// 拖动的X轴位置
    private int mPrevMoveY;// 拖动的Y轴位置
    private int targetWidth;// 屏幕的宽度
    private int targetHeight;// 屏幕的高度
    private int currentWidth;// 当前图片的宽度
    private int currentHeight;// 当前图片的高度
    /**
     * Start at a quarter of the surface size and shrink with each pinch step; they size the inner
     * frame in drawRect.
     */
    private float innerWidth,innerHeight;
    private float translateX, translateY,dragTranslateX,dragTranslateY;
    /**
     * Time of the latest drag or level jump, exposed through getStart.
     */
    private long mDrawStart;
    private AdvancedDevice camera;
    private EptzActionListener eptzActionListener;
    /**
     * Stays true until the first successful zoomTo notifies the listener.
     */
    private boolean isEptzFirstDone = true;
    /**
     * Set by a drag or pinch while the camera zoom is not 1; cleared on any pointer-up event.
     */
    private boolean isDoingEptz;

	private AppInfo.IpcamMode mIpcamMode;

    public Matrix getmMatrix() {
		return mMatrix;
	}

	public AppInfo.IpcamMode getIpcamMode() {
		return mIpcamMode;
	}

	public void setIpcamMode(AppInfo.IpcamMode mIpcamMode) {
		this.mIpcamMode = mIpcamMode;
	}

    public void setCamera(AdvancedDevice camera) {
        this.camera = camera;
    }

    public boolean isDoingEptz() {
        return isDoingEptz;
    }

    public void setShowingBitmap(Bitmap showingBitmap) {
		this.showingBitmap = showingBitmap;
	}

	public VideoSurfaceView getMsurface() {
		return msurface;
	}

	public void setMsurface(VideoSurfaceView msurface) {
		this.msurface = msurface;
	}

	/**
	 * Returns the fit-to-view scale, the smaller of the two axis ratios. For example, a 1920x1080
	 * surface showing 640x480 gives xScale 3.0 and yScale 2.25, so 2.25. It returns 0 when any
	 * size is zero, such as a surface that is not yet laid out. It needs showingBitmap set and
	 * does not touch the matrix.
	 */
	public float initScale(VideoSurfaceView mSurfaceView){
    	msurface=mSurfaceView;
    	float initRatio=0;
    	targetWidth=msurface.getWidth();
    	targetHeight=msurface.getHeight();
    	currentWidth = showingBitmap.getWidth();
        currentHeight = showingBitmap.getHeight();
        innerWidth=msurface.getWidth()/4;
        innerHeight=msurface.getHeight()/4;
        dx=0;dy=0;
        if (targetWidth > 0 && targetHeight > 0 && currentWidth > 0
                && currentHeight > 0) {
        	float xScale = (float) targetWidth / currentWidth;
            float yScale = (float) targetHeight / currentHeight;
            if(xScale>yScale){
            	mMinScale = yScale;
            	initRatio=mMinScale;
            }else{
            	mMinScale = xScale;
            	initRatio=mMinScale;
            }
        }
        return initRatio;
    }
    
    /**
     * Resets the matrix to a centred fit. With the numbers above, sY 2.25 scales the width to
     * 1440, so translateX is (1920-1440)/2 = 240 and mMaxScale is 4.5. It returns null and leaves
     * the matrix unchanged when any size is zero, and it needs msurface and showingBitmap already
     * set.
     */
    public Matrix initMatrix() {
        targetWidth=msurface.getWidth();
        targetHeight=msurface.getHeight();
        currentWidth = showingBitmap.getWidth();
        currentHeight = showingBitmap.getHeight();
        innerWidth=msurface.getWidth()/4;
        innerHeight=msurface.getHeight()/4;
        dx=0;dy=0;
        if (targetWidth > 0 && targetHeight > 0 && currentWidth > 0
                && currentHeight > 0) {
            float sX = (float) targetWidth / currentWidth;
            float sY = (float) targetHeight / currentHeight;
            if (sX > sY) {// 以高度的缩放比例
                mMatrix.reset();
                mMatrix.postScale(sY, sY);
                // 当前宽度缩放后所少的宽度
                translateX = (targetWidth - (sY * currentWidth)) / 2.0f;
                mMatrix.postTranslate(translateX, 0f);
                mMinScale = sY;
                mMaxScale = mMinScale * FOUR_SCALE;
            } else {// 以宽度的缩放比例
                mMatrix.reset();
                mMatrix.postScale(sX, sX);
                // 当前高度缩放后所少的高度
                translateY = (targetHeight - (sX * currentHeight)) / 2.0f;
                mMatrix.postTranslate(0f, translateY);
                mMinScale = sX;
                mMaxScale = mMinScale * FOUR_SCALE;
            }
            return mMatrix;
        }
		return null;
    }

    /**
     * Always returns true, so the view keeps receiving the rest of the gesture.
     */
    public boolean ScaleEvent(MotionEvent event) {

		 int pointerCount = event.getPointerCount();
		 switch (event.getAction()) {
		 case MotionEvent.ACTION_DOWN:
		 case MotionEvent.ACTION_POINTER_DOWN:
		 case 0x105:
		 // A second finger starts pinch mode and stores the baseline finger distance.
		 if (pointerCount >= 2) {
			 // 多点触摸
			 mPrevDistance = distance(event.getX(0), event.getX(1),
					 event.getY(0), event.getY(1));// 获取两点之间的距离
			 isScaling = true;
		 } 
		 else {
			 // 单点触摸 
			 mPrevMoveX = (int) event.getX();
			 mPrevMoveY = (int) event.getY();
    	 }
    	
		 break;
		 case MotionEvent.ACTION_UP:
		 case MotionEvent.ACTION_POINTER_UP:
		 case 0x106:
		 // Pinch mode ends once at most one pointer remains.
		 if(event.getPointerCount()<=1)
		 isScaling=false;  
		isDoingEptz = false;
		 break;
		 case MotionEvent.ACTION_MOVE:
		 if (pointerCount >= 2 && isScaling) {
		 //ePTZ两手
			 dist = distance(event.getX(0), event.getX(1),
					 event.getY(0), event.getY(1));// 获取两点之间的距离
			 // The change in finger distance, relative to the screen diagonal, is squared into a
			 // factor. For example, a diagonal of 1000 and a 50 px spread give 0.05, then 1.05
			 // squared = 1.1025.
			 scale = ((dist - mPrevDistance) / dispDistance());
			 mPrevDistance = dist;
			 scale = ((scale + 1) * (scale + 1));// 获取伸缩值
			 zoomTo(scale, targetWidth / 2, targetHeight / 2);
			 cutting();
             if(camera!=null) {
                 if (camera.getZoom() != 1) {
                     isDoingEptz = true;
                 }
             }
			 break;
			 }else if(!isScaling){
				 if(camera!=null && camera.getZoom()>1)
				 this.mDrawStart=System.currentTimeMillis();
		         move(event);
		         cutting();
                 if(camera!=null) {
                     if (camera.getZoom() != 1) {
                         isDoingEptz = true;
                     }
                 }
		         break;
			 }
		
		 default:
		 break;
		 }

		 return true;
		
    }

    private void move(MotionEvent event) {
        int mx = (int) event.getX();
        int my = (int) event.getY();
        // Previous minus current, so a finger moving right by 10 px gives -10 and the matrix moves
        // the image right by 10.
        int dx = mPrevMoveX - mx;
        int dy = mPrevMoveY - my;
        mPrevMoveX = (int) event.getX();
        mPrevMoveY = (int) event.getY();
        mMatrix.postTranslate(-dx, -dy);
        cutting();
        this.dx+=dx;
        this.dy+=dy;
    }
    /**
     * 获得矩阵中指定位置的值
     * @param mMatrix
     * @param whichValue
     * @return
     */
    protected float getValue(Matrix mMatrix, int whichValue) {
        // Copies all nine matrix values into the shared array and then picks one.
        mMatrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    protected float getScale() {
        // Scaling is always uniform, so the X scale stands for both axes.
        return getValue(mMatrix, Matrix.MSCALE_X);
    }

    /**
     * 获得图片当前的左边的位置
     */
    protected float getTranslateX() {
        return getValue(mMatrix, Matrix.MTRANS_X);
    }

    /**
     * 获得图片当前顶部的位置
     */
    protected float getTranslateY() {
        return getValue(mMatrix, Matrix.MTRANS_Y);
    }

    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        float x2 = x * x;
        float y2 = y * y;
        return FloatMath.sqrt(x2 + y2);
    }
    /**
     * 获得屏幕的对角线距离
     * @return
     */
    private float dispDistance() {
        // Screen diagonal used to normalise pinch distance; 1920x1080 gives about 2203.
        return FloatMath.sqrt(targetWidth * targetWidth + targetHeight
                * targetHeight);
    }

	/**
	 * A step that would go below the fit scale resets the camera zoom to 1 and leaves the matrix
	 * as is. A step above the maximum is rejected only when it enlarges. The matrix scales about
	 * the origin and is then shifted back by half the growth; for example, width 1000 and factor
	 * 1.1 shift by -50, which keeps the screen centre fixed. camera must be non-null, and its zoom
	 * grows by adding the factor.
	 */
	protected void zoomTo(float scale, int centerX, int centerY) {
		if (getScale() * scale < mMinScale) {
			camera.setZoom(1);
			return;
		}
		// ePTZ放大
		if ((scale >= 1) && (getScale() * scale > mMaxScale)) {
			return;
		}
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(-(targetWidth * scale - targetWidth) / 2,
				-(targetHeight * scale - targetHeight) / 2);

		mMatrix.postTranslate(-(centerX - (targetWidth / 2)) * scale, 0);
		mMatrix.postTranslate(0, -(centerY - (targetHeight / 2)) * scale);
		innerWidth/=scale;
		innerHeight/=scale;
		dx-=(centerX - (targetWidth / 2)) * scale;
		dy-=(centerY - (targetHeight / 2)) * scale;
		camera.setZoom(camera.getZoom() + scale);
        if(isEptzFirstDone) {
            if(eptzActionListener != null) {
                eptzActionListener.eptzDone();
            }
            isEptzFirstDone = false;
        }

	}

    /**
     * r3 is the overview box, a quarter of the fitted bitmap size, inset 10% from the bottom-right
     * corner. start and end mark r3's centre, because the box is width/4 wide and start adds
     * width/8. r1, the inner frame, is centred there and offset by dx/dy scaled down by 4 times
     * the fit scale times the last pinch factor.
     */
    public void drawRect(Canvas c,double zoomlevel){
		Paint paint = new Paint();paint.setStyle(Paint.Style.STROKE);
        RectF r1 = new RectF();
        RectF r2 = new RectF();
        RectF r3 = new RectF();
        r3.left=msurface.getWidth()-msurface.getWidth()/10-((currentWidth*mMinScale)/4);
        r3.top=msurface.getHeight()-msurface.getHeight()/10-((currentHeight*mMinScale)/4);
        r3.right=msurface.getWidth()-msurface.getWidth()/10;
        r3.bottom=msurface.getHeight()-msurface.getHeight()/10;
        r2.left=msurface.getWidth()-msurface.getWidth()/4-60;
        r2.top=msurface.getHeight()-msurface.getHeight()/4-60;
        r2.right=msurface.getWidth()-60;
        r2.bottom=msurface.getHeight()-60;
        float start=r3.left+(currentWidth*mMinScale)/8;
        float end=r3.bottom-(currentHeight*mMinScale)/8;
        r1.left=start-innerWidth/2+dx/(4*mMinScale*scale);
        r1.top=end-innerHeight/2+dy/(4*mMinScale*scale);
        r1.right=start+innerWidth/2+dx/(4*mMinScale*scale);
        r1.bottom=end+innerHeight/2+dy/(4*mMinScale*scale);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLUE);c.drawRect(r1, paint);
        paint.setStrokeWidth(2);
			paint.setColor(Color.BLUE);c.drawRect(r3, paint);

	}
    
    /**
     * Casts, so passing a SurfaceView that is not a VideoSurfaceView throws ClassCastException.
     */
    public void setMsurface(SurfaceView msurface) {
		this.msurface = (VideoSurfaceView) msurface;
	}
    
	/**
	 * When the scaled image is larger than the view, translation is clamped so no edge shows a
	 * gap. For example, width 2000 in a 1000 view at translateX -1200 is moved to -1000. For a
	 * smaller image, the clamps first bring translation to 0 and the last checks then add half the
	 * difference; for example, 800 in 1000 ends at 100.
	 */
	private void cutting(){
		int width_current=(int)(currentWidth * getScale());
		int height_current=(int) (currentHeight * getScale());
		if (getTranslateX() < -(width_current - targetWidth))
			mMatrix.postTranslate((-(getTranslateX() + width_current - targetWidth)), 0);
			if (getTranslateX() > 0) 
				mMatrix.postTranslate(-getTranslateX(), 0);
			if (getTranslateY() < -(height_current - targetHeight))
				mMatrix.postTranslate(0, (-(getTranslateY() + height_current - targetHeight)));
			if (getTranslateY() > 0)
				mMatrix.postTranslate(0, -getTranslateY());
			if (width_current < targetWidth) 
				mMatrix.postTranslate((targetWidth - width_current) / 2, 0);			
			if (height_current < targetHeight)
				mMatrix.postTranslate(0, (targetHeight - height_current) / 2);
				
		}
	 /**
	  * The integer part of the level picks 2, 3 or 4, so 2.7 acts as 2 and other values change
	  * only mDrawStart. Each case rebuilds a centred matrix, so earlier panning is dropped, and
	  * camera zoom, dx/dy and the inner frame are not updated.
	  */
	 public void zoomToScale(double zoomlevel) {
		 this.mDrawStart=System.currentTimeMillis();
		 switch((int)zoomlevel){
		 case 2:
			 mMatrix.setScale(mMinScale*TWO_SCALE, mMinScale*TWO_SCALE);
			 translateX=(targetWidth-(mMinScale*TWO_SCALE*currentWidth))/2f;
			 translateY=(targetHeight-(mMinScale*TWO_SCALE*currentHeight))/2f;
			 dragTranslateX=translateX;dragTranslateY=translateY;
			 mMatrix.postTranslate(dragTranslateX,dragTranslateY);
			 cutting();
			 break;
		 case 3: 
			 mMatrix.setScale(mMinScale*THREE_SCALE,mMinScale*THREE_SCALE);
			 translateX=(targetWidth-(mMinScale*THREE_SCALE*currentWidth))/2f;
			 translateY=(targetHeight-(mMinScale*THREE_SCALE*currentHeight))/2f;
			 dragTranslateX=translateX;dragTranslateY=translateY;
			 mMatrix.postTranslate(dragTranslateX,dragTranslateY);
			 cutting();
			 break;
		 case 4: 
			 mMatrix.setScale(mMinScale*FOUR_SCALE, mMinScale*FOUR_SCALE);
			 translateX=(targetWidth-(mMinScale*FOUR_SCALE*currentWidth))/2f;
			 translateY=(targetHeight-(mMinScale*FOUR_SCALE*currentHeight))/2f;
			 dragTranslateX=translateX;dragTranslateY=translateY;
			 mMatrix.postTranslate(dragTranslateX,dragTranslateY);
			 cutting();
	    	 break;
		 default:
			 break;
		 }
		
	    }
	
	public long getStart(){
		return mDrawStart;
		
	}

	public void moveTo(int x,int y){
		 // Moves the point (x, y) to the surface centre; cutting is not applied afterwards.
		 mMatrix.postTranslate(msurface.getWidth()/2-x, msurface.getHeight()/2-y);
	 }

	public void resetEptzFirstDoneStatus() {
        // Re-arms the one-time eptzDone notification for the next zoom.
        isEptzFirstDone = true;
    }

    public void setEptzActionListener(EptzActionListener eptzActionListener) {
        this.eptzActionListener = eptzActionListener;
    }

    public interface EptzActionListener {
        void eptzDone();
    }
}
