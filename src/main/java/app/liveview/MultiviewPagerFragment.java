/*
 * Shows a device's cameras as swipeable pages of up to four live views each, with page dots,
 * previous/next arrows and toolbar info and sound toggles. onCreateView loads the camera data to
 * get the page count, builds the dots and arrows, creates four MediaView objects and gives the
 * same four to every page fragment behind the pager adapter. Clicks, page changes and page
 * callbacks are turned into ActionType messages on a Handler, so paging, toggles and control
 * locking run on that handler's thread in the order posted. Pages report connection checks,
 * live-view requests and close requests through MultiviewCallback, and the audio and info flags
 * live in AudioSettings.
 */
package app.liveview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.log.AppLog;

import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.common.MyViewPager;
import com.drarano.mydlink.common.WaitDialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.device.AudioSettings;
import app.device.CameraData;
import androidx.legacy.app.FragmentPagerAdapter;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class MultiviewPagerFragment extends BottomBarFragment implements View.OnClickListener {
    /**
     * Static so the static ActionHandler can log with it too.
     */
    private static String TAG = "CamMultiviewPager";

    private CameraData cameraData;

    /**
     * Device MAC address with colons removed and lowercased, taken in loadCameraData; onDestroy
     * compares it with a fresh value to tell whether the selected device changed.
     */
    private String cameraKey = "";

    private MyViewPager viewPager;
    /**
     * The same list object is handed to the adapter, so clearing it in onDestroy empties the
     * adapter's data as well.
     */
    private List pages;
    private PagerAdapter adapter;

    private LinearLayout pageIndicator;
    private ImageView[] pageDots;

    private ImageView previousArrow;
    private ImageView nextArrow;

    private ImageButton infoButton;
    private ImageButton soundButton;

    /**
     * previousPage is the page left by the last selection; handlePageScroll pauses that page's
     * fragment.
     */
    private int previousPage = 0;
    private int activePage = 0;
    private int pageCount = 0;

    /**
     * Built during field initialisation, so it uses the looper of the thread that constructs the
     * fragment.
     */
    private final ActionHandler actionHandler = new ActionHandler(this);

    /**
     * These four views are shared by every page; the page being shown takes them over in
     * resumeCurrentPage.
     */
    private MediaView firstMediaView;
    private MediaView secondMediaView;
    private MediaView thirdMediaView;
    private MediaView fourthMediaView;

    /**
     * Set by onConnectionChecked and cleared on each page change; paging, arrows, toggles and back
     * navigation stay locked until all four are true.
     */
    private boolean firstChecked = false;
    private boolean secondChecked = false;
    private boolean thirdChecked = false;
    private boolean fourthChecked = false;

    /**
     * True while a page's live-view request is opening the single-camera screen, so onPause keeps
     * the screen-on flag and orientation; onResume clears it.
     */
    private boolean liveViewOpened = false;

    protected DialogView waitDialog;

    public MultiviewPagerFragment(CameraData cam) {
        super();
        cameraData = cam;
    }

    /**
     * Builds one MultiviewFragment per page index, each starting with the current active page, the
     * shared views and its own callback object.
     */
    private List createPageFragments() {
        List fragments = new ArrayList();

        for (int i = 0; i < pageCount; i++) {
            MultiviewFragment page = MultiviewFragment.newInstance(i);

            page.setActivePage(activePage);
            page.setMediaViews(firstMediaView, secondMediaView, thirdMediaView, fourthMediaView);
            page.setCallback(new ViewCallbacks());

            fragments.add(page);
        }

        return fragments;
    }

    /**
     * Publishes the camera data and active page through setData, records the device key and
     * derives pageCount from the camera list. With no cameras pageCount keeps its previous value,
     * which is 0 on a new fragment.
     */
    private void loadCameraData() {
        if (cameraData == null)
            return;

        setData("id_camera_data", cameraData);
        setData("id_activepage", activePage);            
        cameraKey = cameraData.getDevice().getMacAddress().replace(":", "").toLowerCase();

        // Each page shows up to four cameras
        int numCameras = cameraData.getCameraList().size();
        if (numCameras >= 1) {
            // Float division is needed: 5 cameras gives 5/4 = 1.25, and ceil gives 2 pages, while
            // integer division would give 1 and drop the fifth camera. 8 cameras gives 2 pages and
            // 4 gives 1.
            float nDblPages = (float)numCameras / 4;
            pageCount = (int)Math.ceil(nDblPages);
        }

        // Every session starts muted with info hidden; setBarConfig reads these flags to set the
        // toolbar buttons.
        AudioSettings.setMuted(true);
        AudioSettings.setInfoShown(false);
    }

    /**
     * Runs when scrolling settles. instantiateItem returns the fragment the adapter holds for that
     * position, and the page is rebound to the shared views and resumed because only one page at a
     * time can own them.
     */
    private void resumeCurrentPage() {
        MultiviewFragment page = (MultiviewFragment)adapter.instantiateItem(viewPager, activePage);
        if (page != null) {
            page.setActivePage(activePage);
            page.setMediaViews(firstMediaView, secondMediaView, thirdMediaView, fourthMediaView);
            page.onResume();
        }
    }

    /**
     * Runs from PAGESCROLL after onPageSelected has moved activePage. Clearing the check flags
     * locks the controls until the new page reports its connections.
     */
    private void handlePageScroll() {
        firstChecked = false;
        secondChecked = false;
        thirdChecked = false;
        fourthChecked = false;

        // Queued behind the current message, so updateControlsState runs after this method and
        // sees the cleared flags, disabling paging and buttons.
        actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.STARTCONNECT.ordinal(), null));

        if (previousPage != activePage) {
            MultiviewFragment page = (MultiviewFragment)adapter.instantiateItem(viewPager, previousPage);
            if (page != null) {

                // Leaving a page turns sound off and info off on the shared flags and the toolbar
                // buttons.
                AudioSettings.setMuted(true);
                soundButton.setSelected(false);
                AudioSettings.setInfoShown(false);
                infoButton.setSelected(false);

                page.updateViewState();
                page.refreshPlayers();
                page.setActivePage(activePage);
                page.onPause();
            }
        }

        // Arrows hide at the ends. For example, with pageCount 2 and activePage 1 the previous
        // arrow shows and the next arrow hides.
        previousArrow.setVisibility(View.VISIBLE);
        nextArrow.setVisibility(View.VISIBLE);
        if (activePage == 0)
            previousArrow.setVisibility(View.INVISIBLE);
        if (activePage >= (pageCount - 1))
            nextArrow.setVisibility(View.INVISIBLE);

        for (int i = 0; i < pageCount; i++)
            pageDots[i].setSelected(false);
        pageDots[activePage].setSelected(true);
    }

    /**
     * Flips the shared info flag, mirrors it on the button and redraws the current page's players
     * so they show or hide it.
     */
    private void toggleInfo() {
        AudioSettings.setInfoShown(!AudioSettings.isInfoShown());
        infoButton.setSelected(AudioSettings.isInfoShown());

        MultiviewFragment page = (MultiviewFragment)adapter.instantiateItem(viewPager, activePage);
        if (page != null)
            page.refreshPlayers();
    }

    private void toggleSound() {
        AudioSettings.setMuted(!AudioSettings.isMuted());
        // A selected sound button means sound is on, so it shows the inverse of the muted flag.
        soundButton.setSelected(!AudioSettings.isMuted());

        MultiviewFragment page = (MultiviewFragment)adapter.instantiateItem(viewPager, activePage);
        if (page != null)
            page.updateViewState();
    }

    // Controls are enabled only once all four views have reported their connection check
    private void updateControlsState() {
        // A failure while updating any control is logged and not rethrown, so it does not escape
        // the handler.
        try {

            if (firstChecked && secondChecked && thirdChecked && fourthChecked) {
                viewPager.setPagingEnabled(true);
                previousArrow.getBackground().setAlpha(255);
                previousArrow.setEnabled(true);
                nextArrow.getBackground().setAlpha(255);
                nextArrow.setEnabled(true);
                infoButton.getBackground().setAlpha(255);
                infoButton.setEnabled(true);
                soundButton.getBackground().setAlpha(255);
                soundButton.setEnabled(true);
            }
            else {
                viewPager.setPagingEnabled(false);
                // Disabled controls get a partial background alpha, where enabled ones get the
                // full 255.
                previousArrow.getBackground().setAlpha(0x66);
                previousArrow.setEnabled(false);
                nextArrow.getBackground().setAlpha(0x66);
                nextArrow.setEnabled(false);
                infoButton.getBackground().setAlpha(0x66);
                infoButton.setEnabled(false);
                soundButton.getBackground().setAlpha(0x66);
                soundButton.setEnabled(false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "onStartConnection", "Exception: " + e.getMessage());
        }
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        // A null config makes setBarConfig skip the title, colours and attaching the toolbar.
        if (cameraData == null)
            return null;

        ToolbarConfig toolbarConfig = new ToolbarConfig();

        toolbarConfig.backgroundColor = cameraData.getBackgroundColor();
        toolbarConfig.titleColor = cameraData.getTitleColor();
        toolbarConfig.title = getString(StringIds.multiview_title);

        return toolbarConfig;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.multiview_pager;
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    /**
     * Ignored until all four views have reported. Otherwise it shows the wait dialog and asks the
     * current page to go back. The close then finishes in readyToDestroy, reached from the page's
     * onCloseRequested or the wait dialog's timeout.
     */
    @Override
    public void navigateBack() {
        if (!firstChecked || !secondChecked || !thirdChecked || !fourthChecked)
            return;

        AppLog.info(TAG, "goBack", "start");

        MultiviewFragment page = (MultiviewFragment)adapter.instantiateItem(viewPager, activePage);
        if (page != null) {
            showWaitView(true, "");
            page.goBack();
        }
    }

    /**
     * Final step of closing: releases the content of the four shared views, hides the wait dialog
     * and only then performs the base class's back navigation.
     */
    public void readyToDestroy() {
        AppLog.info(TAG, "readyToDestroy", "start");

        if (firstMediaView != null)
            firstMediaView.clearViews();
        if (secondMediaView != null)
            secondMediaView.clearViews();
        if (thirdMediaView != null)
            thirdMediaView.clearViews();
        if (fourthMediaView != null)
            fourthMediaView.clearViews();

        showWaitView(false, "");
        
        super.navigateBack();
    }

    /**
     * Meant to be called before onCreateView, since loadCameraData, the arrows, the new pages and
     * the pager's starting item all read activePage.
     */
    public void setActivePage(int page) {
        activePage = page;
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    /**
     * Inflates a new toolbar with the left and right buttons hidden and the info and sound buttons
     * showing the current AudioSettings state. The toolbar only replaces the container's content
     * when a config is given.
     */
    @Override
    protected void setBarConfig(ToolbarConfig toolbarConfig) {
        if (getActivity() == null || cameraData == null)
            return;

        View toolbar = LayoutInflater.from(getActivity()).inflate(LayoutIds.toolbar, null);
        ViewGroup toolbarContainer = getContentContainer();
        TextView titleView = (TextView)toolbar.findViewById(app.res.ViewIds.toolbar_title);
        ImageButton leftButton = (ImageButton)toolbar.findViewById(app.res.ViewIds.toolbar_left);
        ImageButton rightButton = (ImageButton)toolbar.findViewById(app.res.ViewIds.toolbar_right);
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);

        infoButton = (ImageButton)toolbar.findViewById(ViewIds.toolbar_info_button);
        soundButton = (ImageButton)toolbar.findViewById(ViewIds.toolbar_sound_button);
        infoButton.setBackgroundResource(DrawableIds.info_button_background);
        soundButton.setBackgroundResource(DrawableIds.sound_button_background);
        infoButton.setVisibility(View.VISIBLE);
        soundButton.setVisibility(View.VISIBLE);
        infoButton.setSelected(AudioSettings.isInfoShown());
        soundButton.setSelected(!AudioSettings.isMuted());

        if (toolbarConfig != null) {
            titleView.setText(toolbarConfig.title);
            titleView.setTextColor(toolbarConfig.titleColor);
            toolbar.setBackgroundColor(toolbarConfig.backgroundColor);
            toolbarContainer.removeAllViews();
            toolbarContainer.addView(toolbar);
            toolbarContainer.setVisibility(View.VISIBLE);
        }

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The worker thread only posts the message; the toggle itself runs on the
                // handler's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.PERFORMINFO.ordinal(), null));
                    }
                }).start();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.PERFORMSOUND.ordinal(), null));
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    /**
     * Reuses one dialog. It is created with the wait timeout and a WaitViewCallback, so a timeout
     * also ends in readyToDestroy. A null message becomes an empty string when an existing dialog
     * is updated.
     */
    protected void showWaitView(boolean isShow, String message) {
        try {
            if (isShow) {
                if (waitDialog == null)
                    waitDialog = ((HostActivity)getActivity()).showWaitDialog(message, WaitDialogHelper.timeoutMs, new WaitViewCallback());
                else
                    waitDialog.setMessage((message == null) ? "" : message);

                if (!waitDialog.isShowing())
                    waitDialog.show();
            }
            else {
                // The reference is dropped only after dismissing a showing dialog, so the next
                // show builds a new one.
                if ((waitDialog != null) && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "showWaitView", "Exception: " + e.getMessage());
            // After any failure the reference is dropped so the next call creates a fresh dialog.
            waitDialog = null;
            e.printStackTrace();
        }
    }

    /**
     * Each arrow posts a paging message from a worker thread. The handler moves the pager only
     * while paging is enabled, so arrows do nothing while the controls are locked.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.previous_arrow) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.PAGEPREVIOUS.ordinal(), null));
                }
            }).start();
        } else if (id == ViewIds.next_arrow) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.PAGENEXT.ordinal(), null));
                }
            }).start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageCount must be known before the dots, the page fragments and the adapter are built
        // below.
        loadCameraData();

        View view = super.onCreateView(inflater, container, savedInstanceState);

        pageIndicator = (LinearLayout)getContentView().findViewById(ViewIds.page_indicator);
        pageDots = new ImageView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageDots[i] = new ImageView(getActivity());
            pageDots[i].setBackgroundResource(DrawableIds.page_dot_background);
            pageDots[i].setSelected(false);

            // Each dot is wrapped in its content with a small horizontal margin so the dots sit
            // apart in the indicator row.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 1, 5, 1);
            pageDots[i].setLayoutParams(params);

            pageIndicator.addView(pageDots[i]);
        }
        
        // Marks the first dot; handlePageScroll moves the selection when the page changes.
        pageDots[0].setSelected(true);

        previousArrow = (ImageView)getContentView().findViewById(ViewIds.previous_arrow);
        nextArrow = (ImageView)getContentView().findViewById(ViewIds.next_arrow);
        previousArrow.setOnClickListener(this);
        nextArrow.setOnClickListener(this);
        
        previousArrow.setVisibility(View.VISIBLE);
        nextArrow.setVisibility(View.VISIBLE);
        if (activePage == 0)
            previousArrow.setVisibility(View.INVISIBLE);
        if (activePage >= (pageCount - 1))
            nextArrow.setVisibility(View.INVISIBLE);

        // The views are created only when missing, so they survive a recreated view for as long as
        // this fragment instance lives.
        if (firstMediaView == null) {
            firstMediaView = new MediaView(getActivity());
            firstMediaView.setUseMatrix(true);
        }
        if (secondMediaView == null) {
            secondMediaView = new MediaView(getActivity());
            secondMediaView.setUseMatrix(true);
        }
        if (thirdMediaView == null) {
            thirdMediaView = new MediaView(getActivity());
            thirdMediaView.setUseMatrix(true);
        }
        if (fourthMediaView == null) {
            fourthMediaView = new MediaView(getActivity());
            fourthMediaView.setUseMatrix(true);
        }

        pages = createPageFragments();

        // The child fragment manager makes the page fragments belong to this fragment.
        adapter = new PagerAdapter(getChildFragmentManager(), pages);
        
        viewPager = (MyViewPager)getContentView().findViewById(ViewIds.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        // The pager starts on activePage with paging allowed until the pages report their
        // connection checks.
        viewPager.setCurrentItem(activePage);
        viewPager.setPagingEnabled(true);

        return view;
    }

    /**
     * Drops the screen-on flag and returns to portrait unless in dual-pane mode, then empties the
     * pager and the page list.
     */
    @Override
    public void onDestroy() {
        AppLog.info(TAG, "onDestroy", "start");

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (cameraData != null && !cameraData.isDualPane())
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        viewPager.removeAllViews();
        viewPager = null;

        pages.clear();

        if (cameraData != null && cameraData.isDualPane()) {
            String newKey = cameraData.getDevice().getMacAddress().replace(":", "").toLowerCase();
            // The key is recomputed from the current device, and the selection-change event is
            // sent only when it differs from the key saved at load.
            if (!cameraKey.equals(newKey))
                ((HostActivity)getActivity()).sendStringEvent("id_changeselection", newKey);
        }

        super.onDestroy();

        // In dual-pane mode the master view is shown again after the base teardown.
        if (cameraData != null && cameraData.isDualPane())
            ((HostActivity)getActivity()).sendEvent("id_show_masterview", null);
    }

    @Override
    public void onPause() {
        // When a live view was requested, the screen-on flag and orientation are left for that
        // screen to use.
        super.onPause();

        AppLog.info(TAG, "onPause", "start");

        if (!liveViewOpened) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (cameraData != null && !cameraData.isDualPane())
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        // Each resume keeps the screen on and allows only landscape orientations that follow the
        // sensor.
        super.onResume();

        AppLog.info(TAG, "onResume", "start");

        liveViewOpened = false;

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    // Runs the posted actions on the handler's thread
    private static class ActionHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the fragment in memory; once it is
         * collected, messages are ignored.
         */
        private final WeakReference viewRef;

        public ActionHandler(MultiviewPagerFragment fragment) {
            super();
            viewRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                MultiviewPagerFragment fragment = (MultiviewPagerFragment)viewRef.get();
                if (fragment != null) {
                    // msg.what carries an ActionType ordinal, mapped back through values(); an
                    // unknown value throws and is caught and logged below.
                    ActionType actionType = ActionType.values()[msg.what];
                    if (actionType == ActionType.PAGESCROLL)
                        fragment.handlePageScroll();
                    else if (actionType == ActionType.PAGEIDLE)
                        fragment.resumeCurrentPage();
                    else if (actionType == ActionType.PAGEPREVIOUS) {
                        if (fragment.viewPager.getPagingEnabled()) {
                            // Steps one page from the pager's current item; for example from page
                            // 1 to page 0, animated. ViewPager clamps targets outside 0 to
                            // count-1.
                            int pageNumber = fragment.viewPager.getCurrentItem() - 1;
                            fragment.viewPager.setCurrentItem(pageNumber, true);
                        }
                    }
                    else if (actionType == ActionType.PAGENEXT) {
                        if (fragment.viewPager.getPagingEnabled()) {
                            int pageNumber = fragment.viewPager.getCurrentItem() + 1;
                            fragment.viewPager.setCurrentItem(pageNumber, true);
                        }
                    }
                    else if (actionType == ActionType.STARTCONNECT)
                        fragment.updateControlsState();
                    else if (actionType == ActionType.LIVEVIEW) {
                        // Opens the single-camera live view for the same camera data under the tag
                        // "CamLiveviewPlus".
                        LiveviewPlusFragment liveViewFragment = new LiveviewPlusFragment(fragment.cameraData);
                        fragment.openFragment(liveViewFragment, "CamLiveviewPlus");
                    }
                    else if (actionType == ActionType.PERFORMINFO)
                        fragment.toggleInfo();
                    else if (actionType == ActionType.PERFORMSOUND)
                        fragment.toggleSound();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(TAG, "mActionHandler", "Exception: " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The ordinals of these constants are used as message codes, so senders and handleMessage must
     * use this same enum.
     */
    private enum ActionType {
        PAGESCROLL,
        PAGEIDLE,
        PAGEPREVIOUS,
        PAGENEXT,
        PERFORMINFO,
        PERFORMSOUND,
        STARTCONNECT,
        LIVEVIEW
    }
    
    /**
     * Selection posts PAGESCROLL, which pauses the old page, and the idle state posts PAGEIDLE,
     * which resumes the new one after the scroll settles.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            AppLog.debug(TAG, "onPageScrollStateChanged", "state " + state);
            if (state == ViewPager.SCROLL_STATE_IDLE)
                actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.PAGEIDLE.ordinal(), null));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            AppLog.debug(TAG, "onPageSelected", "position=" + position + ", nActivePage=" + activePage);

            // The old active page is saved before activePage moves so handlePageScroll knows which
            // page to pause.
            previousPage = activePage;
            activePage = position;
            setData("id_activepage", activePage);
            actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.PAGESCROLL.ordinal(), null));
        }
    }

    /**
     * Backed by the list built in createPageFragments, so its count equals pageCount.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private List fragmentList;

        public PagerAdapter(FragmentManager fragmentManager, List pages) {
            super(fragmentManager);
            fragmentList = pages;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment)fragmentList.get(position);
        }
    }

    /**
     * Each page gets its own instance, but all of them write this fragment's fields and post to
     * the same handler.
     */
    private class ViewCallbacks implements MultiviewCallback {

        @Override
        public void onLiveViewRequested() {
            // Set before posting so a pause caused by opening the live view already sees it.
            liveViewOpened = true;
            actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.LIVEVIEW.ordinal(), null));
        }

        @Override
        public void onConnectionChecked(boolean first, boolean second, boolean third, boolean fourth) {
            AppLog.debug(TAG, "onStartConnection", "isCheck " + first + " " + second + " " + third + " " + fourth);

            // The flags are overwritten together, and then STARTCONNECT makes updateControlsState
            // apply them to the controls.
            firstChecked = first;
            secondChecked = second;
            thirdChecked = third;
            fourthChecked = fourth;

            actionHandler.sendMessage(actionHandler.obtainMessage(ActionType.STARTCONNECT.ordinal(), null));
        }

        @Override
        public void onCloseRequested() {
            // Runs directly on the caller's thread, without going through the handler.
            readyToDestroy();
        }
    }

    /**
     * Implemented by ViewCallbacks and passed to each page through setCallback.
     */
    public interface MultiviewCallback {

        void onLiveViewRequested();
        void onConnectionChecked(boolean first, boolean second, boolean third, boolean fourth);
        void onCloseRequested();
    }

    private class WaitViewCallback implements DialogFactory.TimeoutCallback {
        @Override
        public void onTimeout() {
            readyToDestroy();
        }
    }
}
