/*
 * Hosts a four-tab page (timeline, events, clips, settings) and keeps a shared page index in step
 * with the selected tab, using codes 3000 to 3003. onCreateView reads the stored page index and a
 * CloudNvrData object under "CloudNVRDataDef" before the base view is built. That data sets
 * cloudMode, which picks the layout, the fragment subclass for each tab and the indicator style.
 * The indicator views made in createTabIndicator are kept in fields so that later icon, badge and
 * tab-bar changes can reach them. Child fragments send integer flags back through onFragmentData,
 * and the page sends a message through the shared Messenger when its view is destroyed.
 */
package app.sylelix.ui;

import app.host.FragmentBase;
import app.host.TabBaseFragment;
import app.res3.ColorIds;
import app.res3.DrawableRes;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;
import app.log.AppLog;
import app.cloud.CloudNvrData;
import app.download.CloudRecordingUtils;
import app.clip.MyClipFragment;
import app.clip.MyClipFragmentLite;
import com.drarano.mydlink.timeline.PlaybackFragment;
import com.drarano.mydlink.timeline.TimelineFragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

public class NvrPageTab
        extends TabBaseFragment
        implements FragmentBase.DataListener {

    final String tag = "NvrPageTab";
    /**
     * Set in createTabIndicator for positions 0 to 3. updateTabIcons and onFragmentData look up
     * the icon, label and badge views inside these, so they stay null until the indicators are
     * built.
     */
    View firstTabView;
    View secondTabView;
    View thirdTabView;
    View fourthTabView;
    /**
     * Root view returned by the base onCreateView. onFragmentData searches it for the
     * android.R.id.tabs widget to show or hide the tab bar.
     */
    View contentView2;
    /**
     * Saved in onPause and returned by getDefaultTabIndex, so coming back to this page reopens the
     * last tab. onCreateView overrides it to 0 or 2 for page codes 3000 and 3002.
     */
    int currentTab = 0;
    /**
     * These hold whichever subclass createTabFragment built for the current mode, such as
     * PlaybackFragment instead of TimelineFragment in cloud mode.
     */
    private TimelineFragment timelineTab;
    private NvrEventListFragment secondTab;
    private MyClipFragment thirdTab;

    private NvrSettingFragment fourthTab;
    /**
     * Only assigned in onDestroyView, from getMessenger, just before sending.
     */
    Messenger messenger;
    /**
     * Stays false unless onCreateView finds a CloudNvrData whose cloudMode is true. getLayoutId,
     * createTabFragment, createTabIndicator and onTabSelected all branch on it.
     */
    boolean cloudMode = false;

    /**
     * Repaints the four cloud-mode indicators. Every tab is first reset to its default icon and
     * colour, then only the chosen tab gets the active icon and selected colour.
     */
    private void updateTabIcons(int newTabIndex) {
        // Uses getTabCount, which is 4. An index of 4 or more highlights tab 0 instead. A negative
        // index passes through and leaves every tab in its default look.
        if ((newTabIndex) >= getTabCount()) {
            newTabIndex = 0;
        }
        // If any indicator view is still null, findViewById throws and the catch leaves every icon
        // as it was, even ones already changed before the throw.
        try {
            ImageView imageView0 = (ImageView) firstTabView.findViewById(ViewIds.tabIcon);
            ImageView imageView1 = (ImageView) secondTabView.findViewById(ViewIds.tabIcon);
            ImageView imageView2 = (ImageView) thirdTabView.findViewById(ViewIds.tabIcon);
            ImageView imageView3 = (ImageView) fourthTabView.findViewById(ViewIds.tabIcon);
            TextView textView0 = (TextView) firstTabView.findViewById(ViewIds.tabLabel);
            TextView textView1 = (TextView) secondTabView.findViewById(ViewIds.tabLabel);
            TextView textView2 = (TextView) thirdTabView.findViewById(ViewIds.tabLabel);
            TextView textView3 = (TextView) fourthTabView.findViewById(ViewIds.tabLabel);

            // Resetting all tabs first is what clears the highlight from the previously selected
            // tab, since nothing records which tab was lit before.
            imageView0.setImageDrawable(getResources().getDrawable(DrawableRes.timelineIconDefault));
            imageView1.setImageDrawable(getResources().getDrawable(DrawableRes.eventsIconDefault));
            imageView2.setImageDrawable(getResources().getDrawable(DrawableRes.clipIconDefault));
            imageView3.setImageDrawable(getResources().getDrawable(DrawableRes.settingsIconDefault));

            textView0.setTextColor(getResources().getColor(ColorIds.colorDefault));
            textView1.setTextColor(getResources().getColor(ColorIds.colorDefault));
            textView2.setTextColor(getResources().getColor(ColorIds.colorDefault));
            textView3.setTextColor(getResources().getColor(ColorIds.colorDefault));

            if (newTabIndex == 0) {
                imageView0.setImageDrawable(getResources().getDrawable(DrawableRes.timelineIconActive));
                textView0.setTextColor(getResources().getColor(ColorIds.colorSelected));
            } else if (newTabIndex == 1) {
                imageView1.setImageDrawable(getResources().getDrawable(DrawableRes.eventsIconActive));
                textView1.setTextColor(getResources().getColor(ColorIds.colorSelected));
            } else if (newTabIndex == 2) {
                imageView2.setImageDrawable(getResources().getDrawable(DrawableRes.clipIconActive));
                textView2.setTextColor(getResources().getColor(ColorIds.colorSelected));
            } else if (newTabIndex == 3) {
                imageView3.setImageDrawable(getResources().getDrawable(DrawableRes.settingsIconActive));
                textView3.setTextColor(getResources().getColor(ColorIds.colorSelected));
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Handles integer flags from child fragments. 1 and 2 show or hide the clips badge and save
     * that state. 3 and 4 show or remove the tab bar. Any other value or non-Integer parameter is
     * ignored.
     */
    @Override
    public void onFragmentData(android.app.Fragment fragment, Object parameter) {
        AppLog.log(tag, "onFragmentCallback", "update!!");
        if (Integer.class.isInstance(parameter)) {
            int flag = ((Integer) parameter).intValue();
            if (flag == 1) {
                AppLog.log(tag, "onFragmentCallback", "New icon VISIBLE!!");
                ImageView newIcon = (ImageView) thirdTabView.findViewById(ViewIds.newBadge);
                // The saved flag is what createTabIndicator reads through hasNewClip. Without it,
                // a rebuilt indicator would lose the badge.
                CloudRecordingUtils.setHasNewClip(this.getActivity(), true);
                newIcon.setVisibility(View.VISIBLE);

            } else if (flag == 2) {
                AppLog.log(tag, "onFragmentCallback", "New icon INVISIBLE!!");
                ImageView newIcon = (ImageView) thirdTabView.findViewById(ViewIds.newBadge);
                CloudRecordingUtils.setHasNewClip(this.getActivity(), false);
                newIcon.setVisibility(View.INVISIBLE);
            } else if (flag == 3) {
                AppLog.log(tag, "onFragmentCallback", "Tab VISIBLE");
                // GONE, used by flag 4, frees the bar's space. Flag 3 brings it back with VISIBLE.
                TabWidget tabWidget = (TabWidget) contentView2.findViewById(android.R.id.tabs);
                tabWidget.setVisibility(View.VISIBLE);

            } else if (flag == 4) {
                AppLog.log(tag, "onFragmentCallback", "Tab GONE");
                TabWidget tabWidget = (TabWidget) contentView2.findViewById(android.R.id.tabs);
                tabWidget.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Cloud mode uses its own page layout. Otherwise the base class chooses the layout.
     */
    @Override
    protected int getLayoutId() {
        return cloudMode ? LayoutRes.layoutCloudPage :
                super.getLayoutId();
    }

    /**
     * Writes page code 2001 into the shared page index, then posts "Finish_CNVR" to the host with
     * no value, in that order.
     */
    @Override
    public void navigateBack() {
        setData(NvrPageRouterFragment.pageIndexKey, 2001);
        setHostData("Finish_CNVR", null);
    }

    /**
     * Also caps the index in updateTabIcons and matches the four branches in createTabFragment and
     * createTabIndicator.
     */
    @Override
    protected int getTabCount() {
        return 4;
    }

    @Override
    public void onPause() {

        // Saved before the base pause so that getDefaultTabIndex can restore this tab later.
        currentTab = getCurrentTabIndex();
        super.onPause();
    }

    @Override
    protected int getDefaultTabIndex() {
        return currentTab;
    }

    /**
     * Maps the tab index to a page code: 0 to 3000, 1 to 3001, 2 to 3002 and 3 to 3003.
     * createTabIndicator uses the same mapping in reverse.
     */
    @Override
    protected void onTabSelected(int tabIndex) {
        if (tabIndex == 0) {
            setData(NvrPageRouterFragment.pageIndexKey,
                    3000);
        } else if (tabIndex == 1) {
            setData(NvrPageRouterFragment.pageIndexKey,
                    3001);
        } else if (tabIndex == 2) {
            // Opening the clips tab sends flag 2 through onFragmentData, which hides the new-clip
            // badge and saves that state, before the page code is written.
            onFragmentData(thirdTab, new Integer(2));
            setData(NvrPageRouterFragment.pageIndexKey,
                    3002);
        } else if (tabIndex == 3) {
            setData(NvrPageRouterFragment.pageIndexKey,
                    3003);
        } else {
            // Any index outside 0 to 3 falls back to the timeline code, 3000.
            setData(NvrPageRouterFragment.pageIndexKey,
                    3000);
        }
        // Only cloud-mode indicators have separate active and default icons. In the other mode the
        // plain icons never change on selection.
        if(cloudMode) {
            updateTabIcons(tabIndex);
        }
    }

    /**
     * Builds a new fragment per position and keeps it in the matching field, choosing the tablet
     * or lite subclass in cloud mode. Positions outside 0 to 3 return null.
     */
    @Override
    protected Fragment createTabFragment(int position) {

        if (position == 0) {

            if(cloudMode) {
                timelineTab = new PlaybackFragment();
            }else{
                timelineTab = new TimelineFragment();
            }
            // Only the timeline and clips fragments get this page as their data listener. Events
            // and settings have no link set here to send flags back.
            timelineTab.setDataListener(this);
            return timelineTab;
        } else if (position == 1) {

            if(cloudMode){
                secondTab = new NvrEventListTabletFragment();
            }else{
                secondTab = new NvrEventListFragment();
            }
            return secondTab;
        } else if (position == 2) {
            if(cloudMode){
                thirdTab = new MyClipFragmentLite();
            }else{
                thirdTab = new MyClipFragment();
            }
            thirdTab.setDataListener(this);
            return thirdTab;
        } else if (position == 3) {

            if(cloudMode){
                fourthTab = new NvrSettingTabletFragment();
            }else{
                fourthTab = new NvrSettingFragment();
            }
            return fourthTab;
        } else {
            return null;
        }
    }

    /**
     * Inflates one indicator per position and stores it in the matching tab-view field. In cloud
     * mode, it works out from the stored page code which tab should start highlighted.
     */
    @Override
    protected View createTabIndicator(int position) {
        View view = null;
        if( cloudMode == true) {
            view = LayoutInflater.from(getActivity())
                    .inflate(LayoutRes.layoutTabCloud, null);
        }else{
            view = LayoutInflater.from(getActivity())
                    .inflate(LayoutRes.layoutTab, null);
        }
        ImageView imageView = (ImageView) view.findViewById(ViewIds.tabIcon);
        TextView textView = (TextView) view.findViewById(ViewIds.tabLabel);
        ImageView newIcon = (ImageView) view.findViewById(ViewIds.newBadge);
        // The badge image is set for every tab, but only position 2 can make it visible. All other
        // positions hide it below.
        newIcon.setImageResource(DrawableRes.newIconBadge);
        int curIndex = 0;
        // Converts the stored page code back to a tab index, for example 3002 becomes 2. A missing
        // value, a non-Integer value or an unknown code leaves index 0.
        Object object = getData(NvrPageRouterFragment.pageIndexKey);
        if (Integer.class.isInstance(object)) {
            int activePage = (Integer) object;
            switch (activePage) {
                case 3000:
                    curIndex = 0;
                    break;
                case 3001:
                    curIndex = 1;
                    break;
                case 3002:
                    curIndex = 2;
                    break;
                case 3003:
                    curIndex = 3;
                    break;
                default:
                    curIndex = 0;
                    break;
            }
        }

        // For example, with a stored code of 3001 and position 0, curIndex is 1, so the timeline
        // tab gets its default icon and colour.
        if (position == 0) {
            if(cloudMode) {
                if (curIndex == position) {
                    imageView.setImageResource(DrawableRes.timelineIconActive);
                    textView.setTextColor(getResources().getColor(ColorIds.colorSelected));
                } else {
                    imageView.setImageResource(DrawableRes.timelineIconDefault);
                    textView.setTextColor(getResources().getColor(ColorIds.colorDefault));
                }
            }else{
                // Plain icons keep the layout's own text colour, so the non-cloud indicators never
                // use the selected colour.
                imageView.setImageResource(DrawableRes.timelineIconPlain);
            }
            newIcon.setVisibility(View.GONE);
            textView.setText(StringRes.labelTimeline);
            firstTabView = view;

        } else if (position == 1) {
            if(cloudMode) {
                if (curIndex == position) {
                    imageView.setImageResource(DrawableRes.eventsIconActive);
                    textView.setTextColor(getResources().getColor(ColorIds.colorSelected));
                } else {
                    imageView.setImageResource(DrawableRes.eventsIconDefault);
                    textView.setTextColor(getResources().getColor(ColorIds.colorDefault));
                }
            }else{
                imageView.setImageResource(DrawableRes.eventsIconPlain);
            }
            newIcon.setVisibility(View.GONE);
            textView.setText(StringRes.labelEvents);
            secondTabView = view;

        } else if (position == 2) {
            if(cloudMode) {
                if (curIndex == position) {
                    imageView.setImageResource(DrawableRes.clipIconActive);
                    textView.setTextColor(getResources().getColor(ColorIds.colorSelected));
                } else {
                    imageView.setImageResource(DrawableRes.clipIconDefault);
                    textView.setTextColor(getResources().getColor(ColorIds.colorDefault));
                }
            }else{
                imageView.setImageResource(DrawableRes.clipIconPlain);
            }

            // Restores the badge from the saved flag, so a badge raised by flag 1 stays visible
            // after the indicators are rebuilt.
            if (CloudRecordingUtils.hasNewClip(this.getActivity())) {
                newIcon.setVisibility(View.VISIBLE);
            } else {
                newIcon.setVisibility(View.GONE);
            }
            textView.setText(StringRes.labelClips);
            thirdTabView = view;
        } else if (position == 3) {
            if(cloudMode) {
                if (curIndex == position) {
                    imageView.setImageResource(DrawableRes.settingsIconActive);
                    textView.setTextColor(getResources().getColor(ColorIds.colorSelected));
                } else {
                    imageView.setImageResource(DrawableRes.settingsIconDefault);
                    textView.setTextColor(getResources().getColor(ColorIds.colorDefault));
                }
            }else{
                imageView.setImageResource(DrawableRes.settingsIconPlain);
            }
            newIcon.setVisibility(View.GONE);
            textView.setText(StringRes.labelSettings);
            fourthTabView = view;
        }
        // Each indicator is inflated without a parent. Attaching it is left to the caller.
        return view;
    }

    /**
     * Returns the Messenger held by the CloudNvrData stored under "CloudNVRDataDef". It returns
     * null when that entry is missing or of another type.
     */
    public Messenger getMessenger(){
        Object object = getData("CloudNVRDataDef");
        CloudNvrData data = null;
        if(object != null && object instanceof CloudNvrData ){
            data = (CloudNvrData) object;
        }
        if(data != null) {
            return data.getMessenger();
        }else{
            return null;
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // A failing getData is swallowed here, and the page then opens with its default tab.
        Object object = null;
        try {
            object = getData(NvrPageRouterFragment.pageIndexKey);
        } catch (Exception e2) {

        }
        if((object != null) && (object instanceof Integer)) {
            int pageID = ((Integer) object).intValue();
            // Only codes 3000 and 3002 preselect a tab here. The value written back under the page
            // key is whatever getCurrentTabIndex returns at this point.
            if (pageID == 3000) {
                setTabIndex(0);
                currentTab = 0;
                setData(NvrPageRouterFragment.pageIndexKey, getCurrentTabIndex());
            } else if (pageID == 3002) {
                setTabIndex(2);
                currentTab = 2;
                setData(NvrPageRouterFragment.pageIndexKey, getCurrentTabIndex());
            }
        }
        // The mode has to be read before the base view is created below, since the layout,
        // fragments and indicators all depend on it.
        Object object2 = getData("CloudNVRDataDef");
        if(object2 instanceof CloudNvrData) {
            CloudNvrData cloudNvrData = (CloudNvrData) object2;
            cloudMode = cloudNvrData.cloudMode;
        }
        // Kept so that onFragmentData can later reach the tab widget inside this view.
        contentView2 = super.onCreateView(inflater, container, savedInstanceState);
        return contentView2;

    }

    @Override
    public void onDestroyView() {

        // Sends a message with what set to 20 to the stored Messenger, if there is one. A failed
        // send is only logged.
        messenger = getMessenger();
        if (messenger != null) {
            Message m = Message.obtain(null, 20);
            try {
                messenger.send(m);
            } catch (Exception e2) {
                AppLog.log(tag, "NvrPageTab", "goBack Exception:" + e2.getMessage());
            }
        }
        // The base teardown runs after the message is sent.
        super.onDestroyView();

    }

}
