/*
 * Base view for a page that lives inside a PageContainer. That container must be this view's
 * direct parent for any navigation method to act. The lifecycle hooks, onChange and newStart are
 * empty here, so subclasses override only the ones they need. The startPage variants create or
 * take a target page and push it onto the parent container, optionally attaching a Bundle or
 * clearing the stack first. stopPage, startPageandClearTop and notifyResponder also forward to the
 * container. Exceptions, such as a parent of another type, are caught, so these calls do nothing
 * rather than throw.
 */
package com.drarano.mydlink.gui.component;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;

public class PageView extends LinearLayout {
    /**
     * Starts as true. Only the package-private setAlive changes it, so only code in this package
     * can mark a page as not alive.
     */
    private boolean isAlive = true;
    /**
     * Arguments handed over by the starting page; null unless startPage was called with a bundle.
     */
    protected Bundle mBundle;

    public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onCreate() {}
    public void onResume() {}
    public void onStart() {}

    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}

    void setAlive(boolean state) {
        this.isAlive = state;
    }

    public void onChange()
    {

    }

    public boolean isAlive() {
        return isAlive;
    }

    /**
     * Assumes the context is an Activity; the cast throws otherwise.
     */
    public boolean isActivityFinishing() {
        return ((Activity)getContext()).isFinishing();
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * pageClass must be a PageView subclass with a public constructor that takes only a Context.
     * Otherwise the exception is printed and no page is pushed.
     */
    public void startPage(Class<?> pageClass) {
        try {
            Constructor<?> cst = pageClass.getConstructor(Context.class);
            startPage((PageView)cst.newInstance(getContext()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void startPage(PageView targetPage) {
        // Pushes with a null bundle, which also overwrites any bundle already set on targetPage.
        startPage(targetPage, null);
    }

    public void startPageandClearTop(PageView targetPage)
    {
        try {
            PageContainer pageContainer = (PageContainer) getParent();
            pageContainer.startPageandClearTop(targetPage);
        } catch(Exception e) {
        }
    }

    public void startPage(PageView targetPage, Bundle bundle) {
        try {
            PageContainer pageContainer = (PageContainer) getParent();
            // The bundle is set before the push so it is already in place when the container
            // handles the new page.
            targetPage.setBundle(bundle);
            pageContainer.pushView(targetPage);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void startPage(PageView targetPage, int flags) {
        try {
            PageContainer pageContainer = (PageContainer) getParent();
            // Only the clear-top bit of flags has an effect; other bits are ignored and no bundle
            // is set.
            if((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {

                pageContainer.popAllViews();

            }
            pageContainer.pushView(targetPage);
        } catch(Exception e) {
            
        }
    }

    public void stopPage() {
        try {
            PageContainer pageContainer = (PageContainer) getParent();
            // Asks the container to drop its top view; any exception is swallowed without a trace.
            pageContainer.removeTopView();
        } catch(Exception e) {
            
        }
    }

    public void notifyResponder(Bundle bundle)
    {
        try {
            PageContainer pageContainer = (PageContainer) getParent();
            // Passes the bundle to the container's respond method; failures are swallowed
            // silently.
            pageContainer.respond(bundle);
        } catch(Exception e) {
            
        }
    }

    public void newStart()
    {

    }
}
