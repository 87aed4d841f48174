/*
 * Extends ListView with two touch behaviours: pull-to-refresh through a header row hidden by
 * negative top padding, and drag-and-drop reordering through a bitmap snapshot of the touched row
 * floated in a separate WindowManager overlay. onTouchEvent picks one per event: edit mode passes
 * touches straight to ListView, drag mode handles move and release, and otherwise the pull gesture
 * runs only after setOnRefreshListener has enabled it. A drag is armed in onInterceptTouchEvent on
 * ACTION_DOWN, then driven by onTouchEvent moves until any other action ends it. Pull progress
 * moves headerState between the constants, and updateHeaderView turns each state into header text,
 * padding and animation.
 */
package com.drarano.framework.ui.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import resources.AnimIds;
import app.resource2.Ids;
import app.resource2.LayoutIds;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyScrollList extends ListView implements OnScrollListener {

    private LayoutInflater inflater;

    private LinearLayout headerView;

    private TextView statusText;

    private Animation rotateAnimation;

    /**
     * Natural height of the header, measured once in initHeader; its negation as top padding hides
     * the header fully.
     */
    private int headerHeight;

    /**
     * One of the HEADER_STATE_ constants; only updateHeaderView turns it into visible changes.
     */
    private int headerState;

    /**
     * Touch y where the current pull began; every pull distance is the current y minus this.
     */
    private float startY;

    /**
     * Shared by every instance and empty until the static setters run; RESET and RELEASE show
     * pullText, DEFAULT shows releaseText.
     */
    private static String releaseText = "", pullText = "", refreshingText = "";

    /**
     * Copied from onScroll; a pull can only start while this is 0, that is while adapter position
     * 0, the header row, is the first visible row.
     */
    private int firstVisibleItem = 0;

    /**
     * Tilt in degrees applied to the status text while pulling, falling from 120 toward 0 as the
     * pull grows.
     */
    private float headerRotation;

    private boolean pullEnabled = false;

    /**
     * True from the touch that starts a pull until ACTION_UP.
     */
    private boolean pulling = false;

    private boolean released = false;

    /**
     * List height taken on ACTION_DOWN and used to scale the pull distance into headerRotation.
     */
    private int listHeight;

    private Boolean editMode = false;

    private boolean dragDropMode = false;

    private int dragStartPosition;

    private int dragTargetPosition;

    /**
     * Together with dragUpperBound, the y values above and below which auto-scrolling starts
     * during a drag; set on touch-down and moved by updateDragBounds.
     */
    private int dragUpperBound;

    private int dragLowerBound;

    /**
     * With rangeEnd, the inclusive range of adapter positions a drag may start in and move to;
     * both default to 0.
     */
    private int rangeStart;

    private int rangeEnd;

    private DragDropListener dragListener;

    private ImageView dragView;

    /**
     * Subtracted from a list-relative y to get the overlay window's y; built in
     * onInterceptTouchEvent.
     */
    private int dragOffset;

    private WindowManager.LayoutParams dragLayoutParams;

    private WindowManager windowManager;

    /** whether we are dragging */
    private boolean dragging = false;

    /**
     * Adapter position the dragged row currently occupies; moveDragView updates it as the finger
     * crosses rows and keeps that row invisible.
     */
    private int dragPosition;

    /**
     * Id of a view inside each row that limits where a drag may start; 0 means the whole row.
     */
    private int dragSelectRectId = 0;

    private int touchSlop;

    private Rect hitRect = new Rect();

    public MyScrollList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    public static void setPullRefreshText(String pullRefreshText1) {
        pullText = pullRefreshText1;
    }

    public static void setReleaseToRefreshText(String releaseToRefresh) {
        releaseText = releaseToRefresh;
    }

    public static void setRefreshingText(String refreshingText1) {
        refreshingText = refreshingText1;
    }

    private void initHeader(Context context) {

        inflater = LayoutInflater.from(context);

        headerView = (LinearLayout) inflater.inflate(LayoutIds.headerLayout, null);

        statusText = (TextView) headerView.findViewById(Ids.headerStatusText);

        // Measured before any layout pass so headerHeight is known at once.
        measureView(headerView);

        headerHeight = headerView.getMeasuredHeight();

        // Negative top padding equal to the full height pushes the header's content out of view,
        // which is the collapsed RESET look.
        headerView.setPadding(0, -1 * headerHeight, 0, 0);

        headerView.invalidate();

        // Added as a non-selectable header, so it takes adapter position 0 and every real row's
        // position is shifted by one.
        addHeaderView(headerView, null, false);

        // Registers this list as its own scroll listener so onScroll keeps firstVisibleItem
        // current; setting another listener later would stop that tracking.
        setOnScrollListener(this);

        headerState = HEADER_STATE_RESET;

        // Pull stays off until setOnRefreshListener is called.
        pullEnabled = false;

        rotateAnimation = AnimationUtils.loadAnimation(context, AnimIds.headerAnimation);

        // Used to widen the auto-scroll bounds around the touch-down point.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    /**
     * Measures a view that has no parent yet, so its measured height can be read before layout.
     */
    private void measureView(View child) {

        ViewGroup.LayoutParams p = child.getLayoutParams();

        // An inflated view with a null parent has no layout params, so a full-width, wrap-content
        // default is used.
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);

        int lpHeight = p.height;

        int childHeightSpec;

        // A positive fixed height is measured exactly; MATCH_PARENT, WRAP_CONTENT or 0 fall back
        // to UNSPECIFIED so the view reports the height its content needs.
        if (lpHeight > 0) {

            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);

        } else {

            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        }

        child.measure(childWidthSpec, childHeightSpec);

    }

    /**
     * Collapses the header and stops the refresh animation; it is the only way out of REFRESHING,
     * since touch handling leaves the header alone while refreshing, so callers should invoke it
     * once their refresh work completes.
     */
    public void resetHeader() {

        headerState = HEADER_STATE_RESET;

        updateHeaderView();
    }

    /**
     * Setting a listener is what enables the pull gesture in onTouchEvent; a null listener still
     * enables it, and notifyRefresh then does nothing.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {

        this.refreshListener = refreshListener;

        pullEnabled = true;

    }

    /**
     * DEFAULT and RELEASE only change the text and leave padding to the caller, REFRESHING pins
     * the header fully open with padding 0 and starts the animation, RESET hides it again.
     */
    private void updateHeaderView() {

        switch (headerState) {

            case HEADER_STATE_DEFAULT:

                statusText.clearAnimation();

                statusText.setVisibility(VISIBLE);

                statusText.setText(releaseText);

                break;

            case HEADER_STATE_RELEASE:

                statusText.clearAnimation();

                statusText.setVisibility(VISIBLE);

                statusText.setText(pullText);

                // Clears the flag set when the pull crossed the threshold, now that the header is
                // back below it.
                if (released) {

                    released = false;

                }

                break;

            case HEADER_STATE_REFRESHING:

                headerView.setPadding(0, 0, 0, 0);

                statusText.setText(refreshingText);

                statusText.startAnimation(rotateAnimation);

                break;

            case HEADER_STATE_RESET:

                headerView.setPadding(0, -1 * headerHeight, 0, 0);

                statusText.setText(pullText);

                statusText.clearAnimation();

                break;

        }

    }

    private OnRefreshListener refreshListener;

    /**
     * DEFAULT means pulled past the threshold so release will refresh, RELEASE means pulled but
     * not far enough, REFRESHING waits for resetHeader, RESET is collapsed.
     */
    private static final int HEADER_STATE_DEFAULT = 0;

    private static final int HEADER_STATE_RELEASE = 1;

    private static final int HEADER_STATE_REFRESHING = 2;

    private static final int HEADER_STATE_RESET = 3;

    private static final int HEADER_STATE_RESETING = 4;

    /**
     * Last adapter position and its on-screen y, recorded when scrolling stopped with the final
     * row visible.
     */
    int lastEndPosition = 0;

    int lastEndY = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        /*
         * Tracks when the end of the list is reached.
         */

        if (scrollState == SCROLL_STATE_IDLE) {

            // The end is reached when the last visible position equals count - 1, header rows
            // included.
            if ((view.getLastVisiblePosition() == (view.getCount() - 1))) {

                View lastVisibleView = view.getChildAt(view.getChildCount() - 1);

                int endj = 0;

                int endy[] = new int[2];

                lastVisibleView.getLocationOnScreen(endy);

                endj = endy[1];
                Log.e("x" + endy[0], "y" + endy[1]);

                // A first idle stop at the end records the position and the last child's screen y;
                // a second stop at that same position clears both, as does stopping anywhere else.
                if (view.getLastVisiblePosition() != lastEndPosition) {

                    lastEndPosition = view.getLastVisiblePosition();

                    lastEndY = endj;

                    Log.i("Last", "end line");

                } else {
                    lastEndPosition = 0;

                    lastEndY = 0;
                }
            } else {
                lastEndPosition = 0;

                lastEndY = 0;

            }

        }

    }

    // --------------------------------------------------------------------------------------------------------------
    // Drag and Drop -->
    // --------------------------------------------------------------------------------------------------------------

    /**
     * Restrict dragging within a vertical range.
     * 
     * @param start
     *        zero-based start position.
     * @param end
     *        zero-based end position.
     */
    public void setDragRange(int start, int end) {
        // Both bounds are inclusive; checked when a drag starts and on every row change in
        // moveDragView.
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    public void setDragDropListener(DragDropListener listener) {
        this.dragListener = listener;
    }

    /**
     * While on, onTouchEvent returns from the drag branch and never reaches the pull-to-refresh
     * code.
     */
    public void setDragDropMode(boolean isDragDropSuppot) {
        this.dragDropMode = isDragDropSuppot;
    }

    /**
     * @param alternativeDragRectId
     *        only R.id value can be used here.
     */
    public void setDragDropSelectRectbyId(int alternativeDragRectId) {
        this.dragSelectRectId = alternativeDragRectId;
    }

    /**
     * If set, dragging within an alternative rect area.
     */
    private boolean isInRect(int rectID, int x, int y) {

        // dragStartPosition must already be set, because the anchor is looked up inside that row's
        // child view.
        if (rectID != 0) {
            int location[] = new int[2];
            View itemLayoutView = getChildAt(dragStartPosition - getFirstVisiblePosition());
            View anchorView = itemLayoutView.findViewById(rectID);

            if (anchorView != null) {

                anchorView.getLocationOnScreen(location);

                // The rect spans the anchor's on-screen left edge and width horizontally and the
                // whole row from top to bottom vertically; a missing anchor accepts the touch.
                Rect rect = new Rect(location[0], itemLayoutView.getTop(),
                        location[0] + anchorView.getWidth(), itemLayoutView.getTop()
                        + itemLayoutView.getHeight());
                return rect.contains(x, y);
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Relaxes the touch-down bounds back to the list's thirds once the finger passes them. Example
     * with height 900 and slop 10, touch-down at y 250: upper starts at min(240, 300) = 240; a
     * move to y 310 is at least 300, so upper becomes 300. The lower bound likewise returns to 600
     * once y is at most 600.
     */
    private void updateDragBounds(int y) {

        if (y >= getHeight() / 3) {
            dragUpperBound = getHeight() / 3;
        }

        if (y <= (getHeight() * 2) / 3) {
            dragLowerBound = (getHeight() * 2) / 3;
        }

    }

    /**
     * Repositions the overlay, then, while dragging, follows the row under the finger: entering a
     * new in-range row reports onItemMoved from the old to the new position, shows the old row and
     * hides the new one.
     */
    private void moveDragView(int y) {

        if (dragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragView.getLayoutParams();
            layoutParams.x = 0;
            // y - dragOffset turns the list-relative y into the window y of the row's top.
            layoutParams.y = y - dragOffset;

            WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.updateViewLayout(dragView, layoutParams);
        }

        if (dragging) {
            // find the current item under the drag view
            int dragTo = pointToPosition(0, y);
            // if the item is in the drag range
            if (dragTo != INVALID_POSITION && dragTo >= rangeStart && dragTo <= rangeEnd) {
                // get the first item visible on screen
                int topPosition = getFirstVisiblePosition();
                // if the item is different with the current drag pos
                if (dragPosition != dragTo) {
                    // update the data
                    if (dragListener != null) {
                        dragListener.onItemMoved(dragPosition, dragTo);
                    }
                    // show the original item
                    getChildAt(dragPosition - topPosition).setVisibility(VISIBLE);
                    // hide the new dragged item
                    getChildAt(dragTo - topPosition).setVisibility(INVISIBLE);
                }
                // update the drag pos
                dragPosition = dragTo;
            }
        }
    }

    /**
     * Sets the overlay's window y directly, using the params and WindowManager saved by startDrag.
     */
    private void setDragViewY(int y) {
        dragLayoutParams.y = y;

        windowManager.updateViewLayout(dragView, dragLayoutParams);
    }

    /**
     * @param y
     *        the point, relative to listview.
     * @return the position at y.
     */
    private int positionAtY(int y) {

        // Hit-tests visible children at x 0 and returns -1 when y falls between or outside them; a
        // hit adds the first visible position to turn the child index into an adapter position.
        int index = 0;

        int count = getChildCount();
        for (; index < count; index++) {
            getChildAt(index).getHitRect(hitRect);
            if (hitRect.contains(0, y)) {
                // Add the first visible item position against the index.
                return getFirstVisiblePosition() + index;
            }
        }

        return -1;
    }

    /**
     * Setup the view of dragging item.
     * 
     * @param position
     *        The view's position in list.
     * @param y
     *        Touch down y value.
     */
    private void startDrag(int position, int y) {

        // Clear current view.
        stopDrag(position);

        // position here is a child index, not an adapter position; the caller converts it.
        View itemView = getChildAt(position);

        if (itemView == null) {
            return;
        }

        // Enabled only while building the snapshot bitmap of the row, and switched off again once
        // the overlay is added.
        itemView.setDrawingCacheEnabled(true);

        if (dragListener != null) {
            dragListener.onDragStart(itemView);
        }

        Bitmap bitmap = Bitmap.createBitmap(itemView.getDrawingCache());

        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        dragLayoutParams.x = 0;
        // Window y of the row's top, matching the row's current screen position.
        dragLayoutParams.y = y - dragOffset;

        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touch events keep reaching this list while the
        // overlay follows them.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setImageBitmap(bitmap);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, dragLayoutParams);
        dragView = v;

        itemView.setDrawingCacheEnabled(false);

        // Hide the original view.
        itemView.setVisibility(INVISIBLE);

        // Set last so moveDragView only tracks rows once the overlay exists.
        dragging = true;
    }

    /**
     * Remove the floating drag view and end dragging.
     * 
     * @param position
     *        The position of the original dragging view.
     */
    private void stopDrag(int position) {

        // With no overlay this skips the listener and removal, so it may be called before every
        // drag; dragging is cleared in every case.
        if (dragView != null) {

            if (dragListener != null) {
                dragListener.onDragEnd(getChildAt(position));
            }

            dragView.setVisibility(GONE);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);

            // Make sure bitmap is released.
            dragView.setImageDrawable(null);
            dragView = null;
        }
        dragging = false;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Only ACTION_DOWN arms a drag, and only on a row inside the drag range and the optional
        // select rect; the event still goes on to ListView's own interception.
        if (dragDropMode && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            dragStartPosition = pointToPosition(x, y);
            if (dragStartPosition != INVALID_POSITION) {
                int viewIndex = (dragStartPosition - getFirstVisiblePosition());
                // If drag and drop is enabled and the item being touched is draggable
                boolean isRectHit = isInRect(dragSelectRectId, x, y) ;
                if (isRectHit && (dragStartPosition >= rangeStart && dragStartPosition <= rangeEnd)) {
                    
                    // Auto-scroll bounds start at the list's top and bottom thirds but are pushed
                    // at least touchSlop beyond the touch point, so a drag starting near an edge
                    // does not scroll at once.
                    dragUpperBound = Math.min(y - touchSlop, getHeight() / 3);
                    dragLowerBound = Math.max(y + touchSlop, getHeight() * 2 / 3);

                    // find the current item under the point
                    dragPosition = pointToPosition(x, y);

                    int selectedItemTop = getChildAt(viewIndex).getTop();
                    // dragOffset = (y - rowTop) - (rawY - y). Example: y 300, row top 280, raw y
                    // 500 gives 20 - 200 = -180, so the overlay y is 300 + 180 = 480, which is
                    // rawY minus the finger's distance into the row.
                    dragOffset = y - selectedItemTop;
                    dragOffset -= ((int) ev.getRawY()) - y;
                    // startDrag takes the child index; moveDragView then places the overlay, and
                    // since dragPosition already equals the row under the finger no move is
                    // reported yet.
                    startDrag(viewIndex, y);
                    moveDragView(y);

                }
            }
        }

        return super.onInterceptTouchEvent(ev);

    }

    // --------------------------------------------------------------------------------------------------------------
    // <-- Drag and Drop
    // --------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Log.i("tag", "ACTION_DOWN");
        }

        // Edit mode takes priority and gives every event to ListView unchanged, skipping drag and
        // pull handling.
        if (editMode) {
            return super.onTouchEvent(ev);
        }

        /** DRAG & DROP MODE */
        if (dragDropMode) {

            int x = (int) ev.getX();
            int y = (int) ev.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dragging) {

                        // moveDragView positions the overlay and swaps rows; setDragViewY below
                        // then replaces its y so the overlay's bottom edge sits at the finger's
                        // raw y.
                        moveDragView(y);

                        // Probes half an overlay height above the finger; with no row there the
                        // move is consumed without scrolling.
                        int position = positionAtY(y - (dragView.getHeight() / 2));

                        if (position < 0) {
                            return true;
                        }

                        int viewTop = (int) ev.getRawY() - dragView.getHeight();

                        setDragViewY(viewTop);
                        updateDragBounds(y);

                        int step = 0;

                        // Below the lower bound scroll down 8 px per move, or 20 px past the
                        // midpoint between the lower bound and the list's bottom, but only 1 px
                        // when the last row is already visible. Example height 900, lower bound
                        // 600: y 700 gives 8, y 800 is past 750 and gives 20. Above the upper
                        // bound the same speeds apply upward, with y under half the bound giving
                        // -20.
                        if (y > dragLowerBound) {

                            if (getLastVisiblePosition() < (getCount() - 1)) {

                                step = 8;

                                if (y > (dragLowerBound + getHeight()) / 2) {
                                    step += 12;
                                }

                            } else {
                                step = 1;
                            }

                        } else if (y < dragUpperBound) {

                            step = -8;

                            if (y < dragUpperBound / 2) {
                                step -= 12;
                            }

                            // Don't go below the top of the first element.
                            if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop()) {
                                step = 0;
                            }

                        }

                        if (step != 0) {
                            smoothScrollBy(step, 30);
                        }
                        // Consumed so ListView's own scrolling does not act on drag moves; each
                        // auto-scroll step runs over 30 ms.
                        return true;
                    }
                    break;

                // Any action other than down or move, such as up or cancel, drops the item: the
                // overlay is removed, the listener gets one move from the start to the release
                // position, and the row last hidden is shown again.
                default:
                    if (dragging) {

                        // INVALID_POSITION when released outside every row, in which case no final
                        // move is reported.
                        dragTargetPosition = pointToPosition(x, y);

                        stopDrag(dragStartPosition - getFirstVisiblePosition());

                        if (dragListener != null && dragStartPosition != INVALID_POSITION
                                && dragTargetPosition != INVALID_POSITION) {
                            dragListener.onItemMoved(dragStartPosition, dragTargetPosition);
                        }

                        // Make sure the original item is visible again.
                        if (dragPosition != INVALID_POSITION) {
                            getChildAt(dragPosition - getFirstVisiblePosition()).setVisibility(VISIBLE);
                        }

                    }
                    break;
            }
            return super.onTouchEvent(ev);
        }

        /** ONLY Pull To Refresh MODE */
        if (pullEnabled) {

            switch (action) {

                case MotionEvent.ACTION_MOVE:

                    int tempY = (int) ev.getY();

                    // A pull also begins on the first move seen while the header row is first
                    // visible, such as when a scroll reaches the top mid-gesture.
                    if (!pulling && firstVisibleItem == 0) {

                        pulling = true;

                        startY = tempY;

                    }

                    if (headerState != HEADER_STATE_REFRESHING && pulling && headerState != HEADER_STATE_RESETING) {

                        // Rotation falls 240 degrees per list height pulled, starting from 120 and
                        // clamped at 0. Example list height 1000: 250 px gives 120 - 60 = 60, and
                        // 500 px or more gives 0.
                        headerRotation = 120 - (((tempY - startY) / listHeight) * 120) * 2;

                        if (headerRotation <= 0) {
                            headerRotation = 0;
                        }

                        statusText.setRotationX(headerRotation);

                        // The threshold compares one third of the pull distance with headerHeight;
                        // with headerHeight 60 a pull of 180 px or more is DEFAULT, less is
                        // RELEASE, and moving back to or above startY collapses to RESET.
                        if (headerState == HEADER_STATE_DEFAULT) {

                            // Keeps the list at its top while the header is being pulled.
                            setSelection(0);

                            if (((tempY - startY) / 3 < headerHeight) && (tempY - startY) > 0) {

                                headerState = HEADER_STATE_RELEASE;

                                updateHeaderView();

                            } else if (tempY - startY <= 0) {

                                headerState = HEADER_STATE_RESET;

                                updateHeaderView();

                            }

                        }

                        if (headerState == HEADER_STATE_RELEASE) {

                            setSelection(0);

                            if (((tempY - startY) / 3 >= headerHeight)) {

                                headerState = HEADER_STATE_DEFAULT;

                                // Marks that the threshold was crossed; updateHeaderView clears it
                                // when the pull falls back into RELEASE.
                                released = true;

                                updateHeaderView();

                            } else if (tempY - startY <= 0) {

                                headerState = HEADER_STATE_RESET;

                                updateHeaderView();

                            }

                        }

                        // A pull from the collapsed state re-enters RELEASE on any downward
                        // distance.
                        if (headerState == HEADER_STATE_RESET && (tempY - startY) > 0) {

                            headerState = HEADER_STATE_RELEASE;

                            updateHeaderView();

                        }

                        // Header reveals one third of the pull. With headerHeight 60: a 90 px pull
                        // gives top padding -60 + 30 = -30, 180 px gives 0, and 240 px in DEFAULT
                        // gives 20.
                        if (headerState == HEADER_STATE_RELEASE) {

                            headerView.setPadding(0, -1 * headerHeight + ((int) (tempY - startY) / 3), 0, 0);

                        }

                        if (headerState == HEADER_STATE_DEFAULT) {

                            headerView.setPadding(0, ((int) (tempY - startY) / 3) - headerHeight, 0, 0);

                        }

                    }

                    break;

                case MotionEvent.ACTION_UP:

                    // On release, below the threshold the header collapses; past it the header
                    // locks open in REFRESHING and the listener is called. While refreshing,
                    // release changes nothing.
                    statusText.setRotationX(0);

                    if (headerState != HEADER_STATE_REFRESHING && headerState != HEADER_STATE_RESETING) {

                        if (headerState == HEADER_STATE_RELEASE) {

                            headerState = HEADER_STATE_RESET;

                            updateHeaderView();

                        }

                        if (headerState == HEADER_STATE_DEFAULT) {

                            headerState = HEADER_STATE_REFRESHING;

                            updateHeaderView();

                            notifyRefresh();

                        }

                    }

                    pulling = false;

                    released = false;

                    break;

                case MotionEvent.ACTION_DOWN:

                    // Height captured on each down press for the rotation scaling in ACTION_MOVE.
                    listHeight = getMeasuredHeight();

                    if (firstVisibleItem == 0 && !pulling) {

                        pulling = true;

                        startY = (int) ev.getY();

                    }

                    break;

            }

        }

        // Every event, pull or not, still passes to ListView's own handling.
        return super.onTouchEvent(ev);

    }

    /**
     * Does nothing when no refresh listener is set.
     */
    private void notifyRefresh() {

        if (refreshListener != null) {

            refreshListener.onRefresh();

        }

    }
    
    /**
     * While true, onTouchEvent hands every event straight to ListView; the value must not be null,
     * since onTouchEvent unboxes it.
     */
    public void setEditMode(Boolean value) {
        editMode = value;
    }
    public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {

    }

    public interface OnRefreshListener {

        /** This method is called when the user releases the header after pulling it far enough.
        */
        public void onRefresh();

    }

    public interface OnScrollToBottomListener {

    }

}
