/*
 * Draws a pan/tilt position map from stacked images: a base, a pan area centered on it, and white
 * and red dots that start centered. All sizes come from bitmaps decoded at construction, and the
 * view's measured size is not used. Margins in top-left gravity place every child. setRange must
 * be called before setPositionTo, which clamps pan and tilt to that range and maps them linearly
 * into the pan area, with tilt flipped so higher values sit nearer the top. moveByOffset drags a
 * dot by pixel offsets, with the direction set by a shared preference, and getXMoveScale and
 * getYMoveScale report the red dot's margins as fractions of the travel.
 */
package com.drarano.mydlink.fragment.view;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PtzPositionViewer extends FrameLayout {
    private ImageView baseView;
    private Bitmap baseBitmap;
    private int baseHeight;
    private int baseWidth;
    private Context context;
    private Bitmap dotBitmap;
    private int dotHeight;
    private int dotWidth;
    private Bitmap panBitmap;
    private ImageView panView;
    private int panHeight;
    private int panWidth;
    private int panMin;
    private int panMax;
    private int panSpan;
    /**
     * Integer.MIN_VALUE marks "no position yet" until setPositionTo or setPanTilt stores one.
     */
    private int panPosition = Integer.MIN_VALUE;
    private ImageView redView;
    /**
     * Stored and returned for callers; nothing in this class reads it.
     */
    private int redViewMoveX;
    private int redViewMoveY;
    private int tiltMin;
    private int tiltMax;
    private int tiltSpan;
    private int tiltPosition = Integer.MIN_VALUE;
    private ImageView whiteView;

    public PtzPositionViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.baseBitmap = null;
        this.panBitmap = null;
        this.dotBitmap = null;
        this.context = context;
        initViews(context);
    }

    //置中panView
    private void layoutPanView() {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) this.panView.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Centers by margin. For example, a 200 px base and a 160 px pan image give a left margin
        // of 20.
        layoutParams.leftMargin = (this.baseWidth - this.panWidth) / 2;
        layoutParams.topMargin = (this.baseHeight - this.panHeight) / 2;
        this.panView.setLayoutParams(layoutParams);
    }

    //置中whiteView及redView
    private void layoutWhiteAndRed() {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) this.whiteView.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.leftMargin = (this.baseWidth - this.dotWidth) / 2;
        layoutParams.topMargin = (this.baseHeight - this.dotHeight) / 2;
        this.whiteView.setLayoutParams(layoutParams);
        LayoutParams layoutParams3 = (LayoutParams) this.redView.getLayoutParams();
        layoutParams3.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams3.leftMargin = (this.baseWidth - this.dotWidth) / 2;
        layoutParams3.topMargin = (this.baseHeight - this.dotHeight) / 2;
        this.redView.setLayoutParams(layoutParams3);
    }

    private void initViews(Context context) {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.ptzPositionViewer, this);
        this.baseView = (ImageView) findViewById(ViewIds.ptzBase);
        this.panView = (ImageView) findViewById(ViewIds.ptzPan);
        this.whiteView = (ImageView) findViewById(ViewIds.ptzWhiteDot);
        this.redView = (ImageView) findViewById(ViewIds.ptzRedDot);
        // Bitmaps are decoded only to read their pixel sizes; the images shown come from the
        // inflated layout.
        this.baseBitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableIds.ptzBase);
        this.baseWidth = this.baseBitmap.getWidth();
        this.baseHeight = this.baseBitmap.getHeight();
        this.panBitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableIds.ptzPan);
        this.panWidth = this.panBitmap.getWidth();
        this.panHeight = this.panBitmap.getHeight();
        this.dotBitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableIds.ptzDot);
        this.dotWidth = this.dotBitmap.getWidth();
        this.dotHeight = this.dotBitmap.getHeight();
        layoutPanView();
        layoutWhiteAndRed();
    }

    /**
     * Maps pan linearly across the pan area minus one dot width, and the float result is
     * truncated. For example, range −170..170 (span 340), pan 0, base 200, pan image 160 and dot
     * 20 give 20 + (int)(0.5 × 140) = 90.
     */
    private int toLeftMargin(int pan) {
        int panPosition = pan - this.panMin;
        float newPosition = (float) panPosition;
        float panScale = newPosition / ((float) this.panSpan);
        return (this.baseWidth - this.panWidth) / 2 + ((int) ((panScale) * ((float) (this.panWidth - this.dotWidth))));
    }

    /**
     * Same mapping on the vertical axis. placeAt later flips the result, so tiltMin ends up low
     * and tiltMax high.
     */
    private int toTopMargin(int tilt) {
        int tiltPosition = tilt - this.tiltMin;
        float newPosition = (float) tiltPosition;
        float tiltScale = (newPosition) / ((float) this.tiltSpan);
        return (this.baseHeight - this.panHeight) / 2 + ((int) ((tiltScale) * ((float) (this.panHeight - this.dotHeight))));
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    public void hideRedView() {
        this.redView.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies only gravity and the left and top margins; width, height and the other margins of the
     * target stay as they are.
     */
    public void copyMargins(ImageView to, ImageView from) {
        LayoutParams fromLayoutParams = (LayoutParams) from.getLayoutParams();
        FrameLayout.LayoutParams layoutParams = (LayoutParams) to.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.leftMargin = fromLayoutParams.leftMargin;
        layoutParams.topMargin = fromLayoutParams.topMargin;
        to.setLayoutParams(layoutParams);
    }

    /**
     * The "ptzreversed" preference in CAMDATA defaults to true, which subtracts the offsets so the
     * dot moves against the drag. The result is then clamped: a negative margin becomes 2, and one
     * past base minus dot minus 2 is capped there.
     */
    public void moveByOffset(int offsetX, int offsetY, ImageView imageView) {
        int xMove;
        int yMove;
        LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
        if (this.context.getSharedPreferences("CAMDATA", Context.MODE_PRIVATE).getBoolean("ptzreversed", true)) {
            xMove = layoutParams.leftMargin - offsetX;
            yMove = layoutParams.topMargin - offsetY;
        } else {
            xMove = layoutParams.leftMargin + offsetX;
            yMove = layoutParams.topMargin + offsetY;
        }
        int move_left = 2;
        if (xMove < 0) {
            xMove = move_left;
        }
        move_left = (this.baseWidth - this.dotWidth) - 2;
        if (xMove > move_left) {
            xMove = move_left;
        }
        move_left = 2;
        if (yMove < 0) {
            yMove = move_left;
        }
        move_left = (this.baseHeight - this.dotHeight) - 2;
        if (yMove > move_left) {
            yMove = move_left;
        }
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.leftMargin = xMove;
        layoutParams.topMargin = yMove;
        imageView.setLayoutParams(layoutParams);
    }

    public int getPanPosition() {
        return this.panPosition;
    }

    public int getPanSpan() {
        return this.panSpan;
    }

    public ImageView getRedView() {
        return this.redView;
    }

    public int getRedViewMoveX() {
        return this.redViewMoveX;
    }

    public int getRedViewMoveY() {
        return this.redViewMoveY;
    }

    public int getTiltPosition() {
        return this.tiltPosition;
    }

    public int getTiltSpan() {
        return this.tiltSpan;
    }

    public ImageView getWhiteView() {
        return this.whiteView;
    }

    /**
     * Fraction of the horizontal travel used by the red dot. For example, base 200 and dot 20 give
     * a travel of 178, and a left margin of 89 gives 0.5.
     */
    public float getXMoveScale() {
        LayoutParams layoutParams = ((LayoutParams) this.redView.getLayoutParams());
        float result = ((float) layoutParams.leftMargin) / ((float) ((this.baseWidth - this.dotWidth) - 2));
        return result;
    }

    public float getYMoveScale() {
        LayoutParams layoutParams = ((LayoutParams) this.redView.getLayoutParams());
        float result = ((float) layoutParams.topMargin) / ((float) ((this.baseHeight - this.dotHeight) - 2));
        return result;
    }

    /**
     * Does nothing while either span is 0, including before setRange has run, because the span
     * fields default to 0. Otherwise it clamps the values to the range, records them, and moves
     * the view.
     */
    public void setPositionTo(int pan, int tilt, ImageView imageView) {
        if (this.panSpan != 0 && this.tiltSpan != 0) {
            if (pan > this.panMax) {
                pan = this.panMax;
            }
            if (tilt > this.tiltMax) {
                tilt = this.tiltMax;
            }
            if (pan < this.panMin) {
                pan = this.panMin;
            }
            if (tilt < this.tiltMin) {
                tilt = this.tiltMin;
            }
            this.panPosition = pan;
            this.tiltPosition = tilt;
            placeAt(toLeftMargin(pan), toTopMargin(tilt), imageView);
        }
    }

    /**
     * x is used as is, but y is measured from the bottom. With base 200 and dot 20, y = 20 gives a
     * top margin of 160, and y = 160 gives 20.
     */
    public void placeAt(int x, int y, ImageView imageView) {
        LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.leftMargin = x;
        layoutParams.topMargin = (this.baseHeight - this.dotHeight) - y;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Records pan and tilt only; no view is moved.
     */
    public void setPanTilt(int pan, int tilt) {
        this.panPosition = pan;
        this.tiltPosition = tilt;
    }

    /**
     * Arguments come max-first. Passing them swapped gives negative spans, and the mapping then
     * runs backwards.
     */
    public void setRange(int panMax, int panMin, int tiltMax, int tiltMin) {
        this.panMax = panMax;
        this.panMin = panMin;
        this.tiltMax = tiltMax;
        this.tiltMin = tiltMin;
        this.panSpan = panMax - panMin;
        this.tiltSpan = tiltMax - tiltMin;
    }

    /**
     * Also reveals the red dot, in case hideRedView hid it earlier.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        showRedView();
    }

    public void showRedView() {
        this.redView.setVisibility(View.VISIBLE);
    }

    public void setRedViewMoveX(int redViewMoveX) {
        this.redViewMoveX = redViewMoveX;
    }

    public void setRedViewMoveY(int redViewMoveY) {
        this.redViewMoveY = redViewMoveY;
    }
}
