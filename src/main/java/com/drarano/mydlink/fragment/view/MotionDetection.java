/*
 * Draws a landCount-by-portCount grid over an image and lets the user mark cells by tapping or
 * dragging. The marks live in a byte grid that can be loaded from mask strings and saved back to
 * them. setMask allocates the grid and decodes a binary or hex mask into it row by row, and
 * getBytePosition and getMaskString flatten it back in the same row-major order. Touches go
 * through a GestureDetector whose listener only records a touch mode and coordinates and asks for
 * a redraw; onDraw then applies the tap or drag to the grid and paints it. The counts must be set
 * before setMask, since it sizes the grid from them, and setMask must run before any tap, drag,
 * clear or save.
 */
package com.drarano.mydlink.fragment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.log.AppLog;

import java.lang.reflect.Array;

public class MotionDetection extends ImageView {

    private static String TAG = "MotionDetection";

    private Paint strokePaint;
    private Paint fillPaint;
    private GestureDetector gestureDetector;

    /**
     * Cell marks indexed [column][row], so the first index runs to landCount and the second to
     * portCount; 1 means marked, 0 not. Only setMask allocates it, and getPoint hands out this
     * same array.
     */
    private byte[][] points;
    /**
     * 0 redraws the stored marks, 1 toggles the tapped cell, and 2 fills the dragged rectangle. 3
     * and 4 are set on show-press and long-press; onDraw has no case for them, so only the grid
     * lines are drawn in those modes.
     */
    private int touchMode = 0;
    private int viewWidth;
    private int viewHeight;
    private float cellWidth;
    private float cellHeight;
    private int lastCellX;
    private int lastCellY;

    /**
     * Number of rows; onDraw divides the view height by it.
     */
    private int portCount = 1;
    /**
     * Number of columns; onDraw divides the view width by it.
     */
    private int landCount = 1;

    /**
     * Touch coordinates in view pixels, written by the gesture listener and turned into cell
     * indices in onDraw.
     */
    private float touchStartX;
    private float touchStartY;
    private float touchEndX;
    private float touchEndY;
    private int endCellX;
    private int endCellY;
    /**
     * Starts at -1, and setMask adds one for each marked cell it decodes; only a null mask or a
     * drag sets it back to -1.
     */
    private int selectedCount = -1;

    public MotionDetection(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * Zeroes every cell and returns to mode 0 so the next draw shows an empty grid; it needs
     * points allocated by setMask with the current counts.
     */
    public void clear() {
        for (int i = 0; i < portCount; i++) {
            for (int j = 0; j < landCount; j++) {
                points[j][i] = 0;
            }
        }
        touchMode = 0;
        postInvalidate();
    }

    /**
     * The constructor calls this; a second call replaces the paints and the detector.
     */
    public void init(Context context) {
        strokePaint = new Paint();
        fillPaint = new Paint();
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Flattens the grid row by row: the cell at column i, row j goes to index j * landCount + i,
     * the inverse of the indexing in setMask. With landCount 5, column 2 of row 1 lands at index
     * 7.
     */
    public byte[] getBytePosition() {
        byte[] pos = new byte[landCount * portCount];
        for (int j = 0; j < portCount; j++) {
            for (int i = 0; i < landCount; i++) {
                pos[j * landCount + i] = points[i][j];
            }
        }
        return pos;
    }

    public int getLandCount() {
        return this.landCount;
    }

    /**
     * For a grid under 100 cells the resulting string is short enough that setMask reads it back
     * with decodeBinaryMask.
     */
    public String getMaskString() {
        byte[] posMask = getBytePosition();
        String tmp = bytesToString(posMask);
        String position = tmp;
        AppLog.log(TAG, "getMaskString", "posMask " + position);

        return position;
    }

    /**
     * Returns the live grid, not a copy, so changes made through it show on the next draw.
     */
    public byte[][] getPoint() {
        return points;
    }

    public int getPortCount() {
        return portCount;
    }

    /**
     * Appends each byte as a signed decimal number with no separator; for 0/1 cells that is one
     * digit each, so {1, 0, 1} gives "101".
     */
    public String bytesToString(byte[] b) {
        StringBuilder stringBuffer = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            stringBuffer.append((long) b[i]);
        }
        return stringBuffer.toString();
    }

    // Expands the hex mask to bits and marks each of the 25 cells whose bit block has any bit set
    public byte[] decodeMaskBits(String mask) {
        byte[] src = new byte[25];
        // Four bits per hex digit, most significant first. A character outside 0-9 and A-F writes
        // nothing and leaves j unchanged, so later digits shift left and the tail stays zero.
        byte[] bits = new byte[(mask.length() * 4)];
        int j = 0;
        for (int i = 0; i < mask.length(); i++) {
            switch (mask.charAt(i)) {
                case '0':
                    bits[j] = 0;
                    bits[j + 1] = 0;
                    bits[j + 2] = 0;
                    // j moves to the next digit before the fourth bit is written, so j + -1 is the
                    // last of this digit's four bits.
                    j += 4;
                    bits[j + -1] = 0;
                    break;
                case '1':
                    bits[j] = 0;
                    bits[j + 1] = 0;
                    bits[j + 2] = 0;
                    j += 4;
                    bits[j + -1] = 1;
                    break;
                case '2':
                    bits[j] = 0;
                    bits[j + 1] = 0;
                    bits[j + 2] = 1;
                    j += 4;
                    bits[j + -1] = 0;
                    break;
                case '3':
                    bits[j] = 0;
                    bits[j + 1] = 0;
                    bits[j + 2] = 1;
                    j += 4;
                    bits[j + -1] = 1;
                    break;
                case '4':
                    bits[j] = 0;
                    bits[j + 1] = 1;
                    bits[j + 2] = 0;
                    j += 4;
                    bits[j + -1] = 0;
                    break;
                case '5':
                    bits[j] = 0;
                    bits[j + 1] = 1;
                    bits[j + 2] = 0;
                    j += 4;
                    bits[j + -1] = 1;
                    break;
                case '6':
                    bits[j] = 0;
                    bits[j + 1] = 1;
                    bits[j + 2] = 1;
                    j += 4;
                    bits[j + -1] = 0;
                    break;
                case '7':
                    bits[j] = 0;
                    bits[j + 1] = 1;
                    bits[j + 2] = 1;
                    j += 4;
                    bits[j + -1] = 1;
                    break;
                case '8':
                    bits[j] = 1;
                    bits[j + 1] = 0;
                    bits[j + 2] = 0;
                    j += 4;
                    bits[j + -1] = 0;
                    break;
                case '9':
                    bits[j] = 1;
                    bits[j + 1] = 0;
                    bits[j + 2] = 0;
                    j += 4;
                    bits[j + -1] = 1;
                    break;
                case 'A':
                    bits[j] = 1;
                    bits[j + 1] = 0;
                    bits[j + 2] = 1;
                    j += 4;
                    bits[j + -1] = 0;
                    break;
                case 'B':
                    bits[j] = 1;
                    bits[j + 1] = 0;
                    bits[j + 2] = 1;
                    j += 4;
                    bits[j + -1] = 1;
                    break;
                case 'C':
                    bits[j] = 1;
                    bits[j + 1] = 1;
                    bits[j + 2] = 0;
                    j += 4;
                    bits[j + -1] = 0;
                    break;
                case 'D':
                    bits[j] = 1;
                    bits[j + 1] = 1;
                    bits[j + 2] = 0;
                    j += 4;
                    bits[j + -1] = 1;
                    break;
                case 'E':
                    bits[j] = 1;
                    bits[j + 1] = 1;
                    bits[j + 2] = 1;
                    j += 4;
                    bits[j + -1] = 0;
                    break;
                case 'F':
                    bits[j] = 1;
                    bits[j + 1] = 1;
                    bits[j + 2] = 1;
                    j += 4;
                    bits[j + -1] = 1;
                    break;
            }
        }
        // 1200 bits come from a 300-digit mask and are read as 30 rows of 40 bits; each of the 5x5
        // cells covers 6 rows and 8 columns. For cell 7 the scan covers rows 6 to 11 and columns
        // 16 to 23.
        if (bits.length == 1200) {
            int i2 = 0;
            while (i2 < 25) {
                int y_s = ((i2 / 5) + 1) * 6;
                int cnt2 = i2 + 1;
                int x_e = ((8 * cnt2) - 1) % 40;
                int x_s = (i2 * 8) % 40;
                // A set bit stops the scan of this row only; the remaining rows are still read,
                // which cannot change the result.
                for (int j2 = i2 / 5 * 6; j2 < y_s; j2++) {
                    int x = x_s;
                    while (true) {
                        if (x > x_e) {
                            break;
                        } else if (bits[(j2 * 40) + x] == 0) {
                            x++;
                        } else {
                            src[i2] = 1;
                            break;
                        }
                    }
                }
                i2 = cnt2;
            }
        } else {
            // Any other length is read as rows of 32 bits. Cell rows 0 to 3 take the first two of
            // their three bit rows, and cell row 4 takes all three (bit rows 12 to 14). Columns 0
            // to 3 are 6 bits wide and column 4 spans bits 24 to 31. For cell 7 the scan covers
            // bit rows 3 and 4, bits 12 to 17. The deepest read is bit 14 * 32 + 31 = 479, so the
            // mask needs at least 120 digits.
            int i3 = 0;
            while (i3 < 25) {
                int y_s2 = ((i3 / 5) + 1) * 3;
                int y_e = i3 / 5 < 4 ? y_s2 - 1 : y_s2;
                int r = i3 % 5;
                int x_e2 = r == 4 ? (r + 1) * 6 + 1 : ((r + 1) * 6) - 1;
                int r2 = i3 % 5;
                int x_s2 = r2 * 6;
                int j3 = i3 / 5;
                for (int y = j3 * 3; y < y_e; y++) {
                    int x2 = x_s2;
                    while (true) {
                        if (x2 > x_e2) {
                            break;
                        } else if (bits[(y * 32) + x2] == 0) {
                            x2++;
                        } else {
                            src[i3] = 1;
                            break;
                        }
                    }
                }
                i3++;
            }
        }
        return src;
    }

    // A cell is set only when its whole bit group in the 128-char hex mask is ones
    public byte[] decodeHexMask(String hexString) {
        byte[] src = new byte[25];
        String bString = "";
        String tmp = "";
        int start = 0;
        // Keeps five 8-digit slices starting at digits 0, 24, 48, 80 and 104 (the step is 24,
        // except 32 after the third), giving 40 digits or 160 bits; all other digits are ignored.
        for (int i = 0; i < 5; i++) {
            bString = bString + hexString.substring(start, start + 8);
            start = i == 2 ? start + 32 : start + 24;
        }
        String binary = "";
        // Unlike decodeMaskBits, an unknown character adds nothing here, so the binary string gets
        // shorter and later groups shift.
        for (int i2 = 0; i2 < bString.length(); i2++) {
            switch (bString.charAt(i2)) {
                case '0':
                    tmp = "0000";
                    break;
                case '1':
                    tmp = "0001";
                    break;
                case '2':
                    tmp = "0010";
                    break;
                case '3':
                    tmp = "0011";
                    break;
                case '4':
                    tmp = "0100";
                    break;
                case '5':
                    tmp = "0101";
                    break;
                case '6':
                    tmp = "0110";
                    break;
                case '7':
                    tmp = "0111";
                    break;
                case '8':
                    tmp = "1000";
                    break;
                case '9':
                    tmp = "1001";
                    break;
                case 'A':
                    tmp = "1010";
                    break;
                case 'B':
                    tmp = "1011";
                    break;
                case 'C':
                    tmp = "1100";
                    break;
                case 'D':
                    tmp = "1101";
                    break;
                case 'E':
                    tmp = "1110";
                    break;
                case 'F':
                    tmp = "1111";
                    break;
                default:
                    tmp = "";
                    break;
            }
            binary = binary + tmp;
        }
        int offset = 0;
        int i3 = 1;
        // Splits the 160 bits into 25 groups sized 7, 6, 6, 6, 7 in each row, 32 bits a row; the
        // first and fifth cell of a row (i3 % 5 of 1 or 0) take 7 bits, so cell 6 starts at offset
        // 32.
        while (i3 <= 25) {
            String positive = "111111";
            int split_len = 6;
            int rem = i3 % 5;
            if (rem == 1 || rem == 0) {
                positive = "1111111";
                split_len = 7;
            }
            if (binary.substring(offset, offset + split_len).equals(positive)) {
                src[i3 - 1] = 1;
            } else {
                src[i3 - 1] = 0;
            }
            offset += split_len;
            i3++;
        }
        return src;
    }

    /**
     * Reads one cell per character: '1' marks it and any other character leaves it clear, so
     * "10a1" gives {1, 0, 0, 1}.
     */
    public byte[] decodeBinaryMask(String binaryString) {
        byte[] src = new byte[binaryString.length()];
        for (int i = 0; i < binaryString.length(); i++) {
            if ('1' == binaryString.charAt(i)) {
                src[i] = 1;
            } else {
                src[i] = 0;
            }
        }
        return src;
    }

    /**
     * Records only the gesture kind and its coordinates; the grid itself changes while onDraw
     * runs.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        /**
         * Returning true for the down event makes onTouchEvent report it consumed, which keeps the
         * rest of the gesture coming to this view.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            touchMode = 4;
        }

        /**
         * The first event is the down that began the drag and the second is the latest move, so
         * the filled rectangle spans from the start point to the current finger position.
         */
        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            touchMode = 2;
            touchStartX = motionEvent.getX();
            touchStartY = motionEvent.getY();
            touchEndX = motionEvent1.getX();
            touchEndY = motionEvent1.getY();
            postInvalidate();
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            touchMode = 3;
        }

        /**
         * Stores only the tap point; onDraw turns it into a cell and toggles it.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            touchMode = 1;
            touchStartX = motionEvent.getX();
            touchStartY = motionEvent.getY();
            postInvalidate();
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(-855703552);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(872349696);
        // Cell size is recomputed from the current view size on every draw; a 500-pixel width with
        // 5 columns gives 100-pixel cells.
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
        this.cellWidth = ((float) this.viewWidth) / ((float) this.landCount);
        this.cellHeight = ((float) this.viewHeight) / ((float) this.portCount);
        // Draws portCount + 1 horizontal and landCount + 1 vertical lines with the fill paint, so
        // the outer border is included.
        for (int y = 0; y <= this.portCount; y++) {
            float f = (float) y;
            float f2 = (float) y;
            canvas.drawLine(0.0f, this.cellHeight * f, ((float) this.landCount) * this.cellWidth, this.cellHeight * f2, this.fillPaint);
        }
        for (int x = 0; x <= this.landCount; x++) {
            float f3 = (float) x;
            float f4 = (float) x;
            canvas.drawLine(this.cellWidth * f3, 0.0f, this.cellWidth * f4, ((float) this.portCount) * this.cellHeight, this.fillPaint);
        }
        switch (this.touchMode) {
            case 0:
                // Mode 0 only repaints: each marked cell gets an outline with the stroke paint and
                // then a fill.
                if (this.points != null) {
                    for (int y2 = 0; y2 < this.portCount; y2++) {
                        for (int x2 = 0; x2 < this.landCount; x2++) {
                            if (this.points[x2][y2] == 1) {
                                float f5 = (float) x2;
                                float f6 = (float) y2;
                                canvas.drawRect(this.cellWidth * f5, this.cellHeight * f6, (f5 + 1.0f) * this.cellWidth, (f6 + 1.0f) * this.cellHeight, this.strokePaint);
                                canvas.drawRect(this.cellWidth * f5, f6 * this.cellHeight, (f5 + 1.0f) * this.cellWidth, (f6 + 1.0f) * this.cellHeight, this.fillPaint);
                            }
                        }
                    }
                    break;
                }
                break;
            case 1:
                // Maps the touch to a cell, and a point exactly on a line goes to the cell before
                // it. With 100-pixel cells, x = 200 gives column 1, x = 250 gives column 2, and x
                // = 0 gives -1, which the range check below skips.
                this.lastCellX = (int) (this.touchStartX % this.cellWidth == 0.0f ? (this.touchStartX / this.cellWidth) - 1.0f : this.touchStartX / this.cellWidth);
                this.lastCellY = (int) (this.touchStartY % this.cellHeight == 0.0f ? (this.touchStartY / this.cellHeight) - 1.0f : this.touchStartY / this.cellHeight);
                // A tap outside the grid changes nothing, but the marks are still redrawn.
                if (this.lastCellX >= 0 && this.lastCellX < this.landCount && this.lastCellY >= 0 && this.lastCellY < this.portCount) {
                    if (this.points[this.lastCellX][this.lastCellY] == (byte) 1) {
                        this.points[this.lastCellX][this.lastCellY] =  0;
                    } else {
                        this.points[this.lastCellX][this.lastCellY] =  1;
                    }
                }
                for (int y3 = 0; y3 < this.portCount; y3++) {
                    for (int x3 = 0; x3 < this.landCount; x3++) {
                        if (this.points[x3][y3] == 1) {
                            float f7 = (float) x3;
                            float f8 = (float) y3;
                            canvas.drawRect(this.cellWidth * f7, this.cellHeight * f8, (f7 + 1.0f) * this.cellWidth, (f8 + 1.0f) * this.cellHeight, this.strokePaint);
                            canvas.drawRect(this.cellWidth * f7, f8 * this.cellHeight, (f7 + 1.0f) * this.cellWidth, (f8 + 1.0f) * this.cellHeight, this.fillPaint);
                        }
                    }
                }
                break;
            case 2:
                this.selectedCount = -1;
                this.lastCellX = (int) (this.touchStartX % this.cellWidth == 0.0f ? (this.touchStartX / this.cellWidth) - 1.0f : this.touchStartX / this.cellWidth);
                this.lastCellY = (int) (this.touchStartY % this.cellHeight == 0.0f ? (this.touchStartY / this.cellHeight) - 1.0f : this.touchStartY / this.cellHeight);
                this.endCellX = (int) (this.touchEndX % this.cellWidth == 0.0f ? (this.touchEndX / this.cellWidth) - 1.0f : this.touchEndX / this.cellWidth);
                this.endCellY = (int) (this.touchEndY % this.cellHeight == 0.0f ? (this.touchEndY / this.cellHeight) - 1.0f : this.touchEndY / this.cellHeight);
                // Orders the two corners so the drag may go in any direction; cells inside the
                // rectangle are set, never cleared.
                int x_start = this.lastCellX < this.endCellX ? this.lastCellX : this.endCellX;
                int x_end = this.lastCellX < this.endCellX ? this.endCellX : this.lastCellX;
                int y_start = this.lastCellY < this.endCellY ? this.lastCellY : this.endCellY;
                int y_end = this.lastCellY < this.endCellY ? this.endCellY : this.lastCellY;
                if (x_end > this.landCount) {
                    x_end = this.landCount;
                }
                if (y_end > this.portCount) {
                    y_end = this.portCount;
                }
                // Indices outside the grid, such as -1 from a drag starting on the top or left
                // edge, are skipped by the bounds test inside the loop.
                for (int y4 = y_start; y4 <= y_end; y4++) {
                    for (int x4 = x_start; x4 <= x_end; x4++) {
                        if (y4 >= 0 && y4 < this.portCount && x4 >= 0 && x4 < this.landCount) {
                            this.points[x4][y4] = 1;
                        }
                    }
                }
                for (int y5 = 0; y5 < this.portCount; y5++) {
                    for (int x5 = 0; x5 < this.landCount; x5++) {
                        if (this.points[x5][y5] == 1) {
                            float f9 = (float) x5;
                            float f10 = (float) y5;
                            canvas.drawRect(this.cellWidth * f9, this.cellHeight * f10, (f9 + 1.0f) * this.cellWidth, (f10 + 1.0f) * this.cellHeight, this.strokePaint);
                            canvas.drawRect(this.cellWidth * f9, f10 * this.cellHeight, (f9 + 1.0f) * this.cellWidth, (f10 + 1.0f) * this.cellHeight, this.fillPaint);
                        }
                    }
                }
                break;
        }
        // Logs the flattened mask after every draw, so the log shows the grid as it now stands.
        String endMask = getMaskString();
        AppLog.log(TAG, "onDraw", "endMask " + endMask);
    }

    /**
     * Hands every touch to the gesture detector and reports its result as whether the event was
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Sets the column count; the grid is not resized until the next setMask.
     */
    public void setLandCount(int landCount2) {
        this.landCount = landCount2;
    }

    public void setMask(String mask) {
        if (mask != null) {
            try {
                // Upper case lets lowercase hex digits match the decoders' cases.
                mask = mask.toUpperCase();
            } catch (Exception e) {
            }
        }
        // Allocates a zeroed byte[landCount][portCount], so earlier marks are dropped and the
        // current counts take effect.
        this.points = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{this.landCount, this.portCount});
        this.touchMode = 0;
        byte[] src = null;
        // A null mask leaves every cell clear.
        if (mask == null) {
            this.selectedCount = -1;
            src = new byte[0];
        } else if (mask.length() > 100) {
            if (mask.length() != 128) {
                src = decodeMaskBits(mask);
            } else {
                src = decodeHexMask(mask.toUpperCase());
            }
        } else if (mask.length() < 100) {
            src = decodeBinaryMask(mask);
        }
        // Spreads the decoded cells row by row, the reverse of getBytePosition: with landCount 5,
        // index 7 marks column 2 of row 1.
        for (int i = 0; i < src.length; i++) {
            if (src[i] == 1) {
                this.points[i % this.landCount][i / this.landCount] =  1;
                this.selectedCount++;
            }
        }
        postInvalidate();
    }

    /**
     * Sets the row count; as with setLandCount, a following setMask is needed to resize the grid.
     */
    public void setPortCount(int portCount2) {
        this.portCount = portCount2;
    }

    /**
     * onDraw overwrites both view sizes from getWidth and getHeight, so values set here last only
     * until the next draw.
     */
    public void setViewHeight(int viewHeight2) {
        this.viewHeight = viewHeight2;
    }

    public void setViewWidth(int viewWidth2) {
        this.viewWidth = viewWidth2;
    }


}
