package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.drarano.mydlink.gui.page.CameraPlaybackPage;

import java.util.Stack;

/**
 * A stack of pages where only the top page is attached as a child. Lifecycle calls are forwarded
 * only to that top page.
 */
public class PageContainer extends FrameLayout
{
    /**
     * PageView container Stack
     */
    private Stack<PageView> mViewStack;
    
    /**
     * Listener
     */
    private OnResponderListener mListener;
    
    public PageContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    public PageContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public PageContainer(Context context)
    {
        super(context);
        init();
    }
    
    /**
     * Stack initialization
     */
    private void init()
    {
        mViewStack = new Stack<PageView>();
    }
    
    /**
     * set new listener
     */
    public void setOnResponderListener(OnResponderListener listener)
    {
        mListener = listener;
    }
    
    /**
     * Return result Bundle of PageView finishing
     * @param bundle
     */
    public void respond(Bundle bundle)
    {
        if (mListener != null)
            mListener.onRespond(bundle);
    }
    
    /**
     * Notify PageContainer can finish all of PageView
     */
    private void notifyFinish()
    {
        if (mListener != null)
            mListener.onFinish();
    }
    
    /**
     * onPause call back method
     */
    public void onPause()
    {
        PageView view = peekView();
        if (view != null)
            view.onPause();
    }
    
    /**
     * onResume call back method
     */
    public void onResume()
    {
        PageView view = peekView();
        if (view != null)
            view.onResume();
    }
    
    /**
     * onStart call back method
     */
    public void onStart()
    {
        PageView view = peekView();
        if (view != null)
            view.onStart();
    }
    
    /**
     * onStop call back method
     */
    public void onStop()
    {
        PageView view = peekView();
        if (view != null)
            view.onStop();
    }
    
    /**
     * onDestroy call back method
     */
    public void onDestroy()
    {
        PageView view = peekView();
        if (view != null)
        {
            view.onDestroy();
            view.setAlive(false);
        }
    }
    
    /**
     * onNewStart call back method
     */
    public void onNewStart()
    {
        // A CameraPlaybackPage must be somewhere on the stack. Pages above it are removed until it
        // is on top.
        if (mViewStack.size() > 0)
        {
            PageView view = peekView();
            while (!(view instanceof CameraPlaybackPage))
            {
                removeTopView();
                view = peekView();
            }
            
            view.requestFocus();
            view.newStart();
        }
    }
    
    /**
     * Process the key back event
     * @param keyCode
     * @param event
     * @return true or false
     */
    public boolean onKeyBack(int keyCode, KeyEvent event)
    {
        PageView currentView = peekView();
        // The top page may handle the key first. If it does not, the top page is removed.
        return currentView != null && currentView.onKeyDown(keyCode, event) ? true : removeTopView();
    }
    
    /**
     * Remove top view
     * @return true or false
     */
    public boolean removeTopView()
    {
        boolean removed = false;
        PageView currentView = popView();
        // The popped page is destroyed only if it was the displayed child, and then the new top
        // page is shown.
        if (currentView == getChildAt(getChildCount() - 1))
        {
            if (currentView != null)
            {
                currentView.onPause();
                currentView.onStop();
                currentView.onDestroy();
                currentView.setAlive(false);
            }
            
            currentView = peekView();
        }
        
        if (currentView != null)
        {
            removeAllViews();
            addView(currentView);
            
            currentView.requestFocus();
            currentView.onStart();
            currentView.onResume();
            
            removed = true;
        }
        else
            notifyFinish();
        
        return removed;
    }
    
    /**
     * View Stack times peek
     * @return The top PageView of the Stack
     */
    public PageView peekView()
    {
        return mViewStack.size() > 0 ? mViewStack.peek() : null;
    }
    
    /**
     * View Stack times push
     * @param view
     */
    public void pushView(PageView view)
    {
        // A page already on the stack is ignored, so the same instance is never pushed twice.
        if (!mViewStack.contains(view))
        {
            PageView currentView = peekView();
            if (currentView != null)
            {
                // The previous page is only paused and stopped. It stays on the stack and is not
                // destroyed.
                currentView.onPause();
                currentView.onStop();
            }
            
            removeAllViews();
            mViewStack.push(view);
            addView(view);
            
            view.requestFocus();
            view.onCreate();
            view.onStart();
            view.onResume();
        }
    }
 
    /**
     * View Stack times popAndInsert
     * @param view
     */
    public void startPageandClearTop(PageView view)
    {
        if (!mViewStack.contains(view))
        {
            // Replaces only the top page. The stack must not be empty, because Stack.pop throws on
            // an empty stack.
            PageView currentView = mViewStack.pop();
            if (currentView != null)
            {
                currentView.onPause();
                currentView.onStop();
                currentView.onDestroy();
            }
            
            removeAllViews();
            mViewStack.push(view);
            addView(view);
            
            view.requestFocus();
            view.onCreate();
            view.onStart();
            view.onResume();
        }
    }
    
    /**
     * View Stack times pop
     * @return The popped PageView
     */
    public PageView popView()
    {
        return mViewStack.size() > 0 ? mViewStack.pop() : null;
    }
    
    /**
     * Pop out all views
     */
    public void popAllViews()
    {
        // Destroys every page without calling onPause or onStop first.
        while (mViewStack.size() > 0)
        {
            PageView view = mViewStack.pop();
            view.onDestroy();
            view.setAlive(false);
        }
    }
    
    /**
     * Return count of pages on the stack
     * @return count
     */
    public int size()
    {
        return mViewStack.size();
    }
    
    /**
     * Set bundle and pop out all views
     * @param bundle
     */
    public void popAllViews(Bundle bundle)
    {
        while (mViewStack.size() > 0)
        {
            PageView pageView = mViewStack.pop();
            // Each page receives the bundle before it is destroyed.
            pageView.setBundle(bundle);
            pageView.onDestroy();
            pageView.setAlive(false);
        }
    }
    
    /**
     * Notify the current page of a change.
     */
    public void notifyChange()
    {
        PageView view = peekView();
        if (view != null)
            view.onChange();
    }
    
    /**
     * Listener of PageContainer
     */
    public interface OnResponderListener
    {
        public void onRespond(Bundle bundle);
        
        public void onFinish();
    }
}
