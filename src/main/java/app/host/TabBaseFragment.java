/*
 * Base for a tabbed screen. onCreateView finds the TabHost, sets it up and adds getTabCount tabs,
 * each tagged with the prefix plus its index and backed by a fragment from createTabFragment. When
 * the selection changes, onTabChanged reads the index back out of the tag, swaps that tab's
 * fragment into the shared content view and notifies the subclass. onViewCreated then selects the
 * default tab, and onDestroyView clears the tabs and the fragment list.
 */
package app.host;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import app.log.AppLog;
import app.resource2.AppResources;

import java.util.ArrayList;

public abstract class TabBaseFragment
  extends BottomBarFragment
  implements TabHost.OnTabChangeListener
{
  final String logTag2 = "FragmentBaseTab";
  /**
   * Filled in tab order, but only with non-null fragments, so an index here matches a tab index
   * only if no createTabFragment call returned null.
   */
  private ArrayList tabFragments;
  private TabHost tabHost;
  private View rootView;
  private int tabCount = 0;
  /**
   * Tab i gets the tag prefix plus i, for example tabindex2, which onTabChanged strips back down
   * to 2.
   */
  private String tabTagPrefix = "tabindex";

  private void addTabs()
  {
    for (int i = 0; ; i++)
    {
      if (i >= this.tabCount)
        return;
      Object localObject = createTabFragment(i);
      if (localObject != null)
        this.tabFragments.add(localObject);
      localObject = this.tabHost.newTabSpec(this.tabTagPrefix + i);
      ((TabHost.TabSpec)localObject).setContent(new TabHost.TabContentFactory()
      {
        @Override
        public View createTabContent(String paramString)
        {
          // Every tab shares one content view; tab fragments are swapped into it by id.
          return rootView.findViewById(AppResources.Ids.tabContent);
        }
      });
      // Uses a plain text label when the subclass gives no indicator view.
      View localView = createTabIndicator(i);
      if (localView != null)
        ((TabHost.TabSpec)localObject).setIndicator(localView);
      else
        ((TabHost.TabSpec)localObject).setIndicator("item");
      this.tabHost.addTab((TabHost.TabSpec)localObject);
    }
  }

  protected Fragment replaceTabFragment(int paramInt, Fragment paramFragment)
  {
    // Returns null and changes nothing when there are no tab fragments; otherwise it returns the
    // fragment that was at paramInt.
    if ((this.tabFragments == null) || (this.tabFragments.size() <= 0))
      return null;
    Fragment localFragment = (Fragment)this.tabFragments.set(paramInt, paramFragment);
    // set has already thrown for an out-of-range index, so the new fragment is committed into the
    // content view right away, whichever tab is selected.
    if ((paramInt < 0) || (paramInt >= this.tabFragments.size()))
      return localFragment;
    FragmentTransaction localFragmentTransaction = getActivity().getFragmentManager().beginTransaction();
    Object localObject = (Fragment)this.tabFragments.get(paramInt);
    localFragmentTransaction.replace(AppResources.Ids.tabContent, (Fragment)localObject);
    localFragmentTransaction.commit();
    return localFragment;
  }

  protected abstract void onTabSelected(int paramInt);

  protected abstract Fragment createTabFragment(int paramInt);

  protected abstract View createTabIndicator(int paramInt);

  protected abstract int getDefaultTabIndex();

  public int getCurrentTabIndex()
  {
    try
    {
      // Returns 0 if the host is unavailable, for example after onDestroyView sets it to null.
      int i = this.tabHost.getCurrentTab();
      return i;
    }
    catch (Exception localException)
    {
      AppLog.TunnelSettings.logStageB("FragmentBaseTab", "getCurrentSel", localException.getMessage());
      localException.printStackTrace();
    }
    return 0;
  }

  @Override
  protected int getLayoutId()
  {
    return AppResources.LayoutIds.fragmentBaseTab;
  }

  protected abstract int getTabCount();

  @Override
  public void onTabChanged(String paramString)
  {
    if (this.tabTagPrefix.length() < 1)
      return;
    // Tab tags are the prefix followed by the tab index.
    paramString = paramString.substring(this.tabTagPrefix.length());
    if ((paramString == null) || (paramString.length() <= 0))
      return;
    // A non-numeric suffix throws NumberFormatException, which is not caught here; an out-of-range
    // index skips the swap but still reaches onTabSelected.
    int i = Integer.parseInt(paramString);
    if ((i >= 0) && (i < this.tabFragments.size()))
    {
      FragmentTransaction localFragmentTransaction = getActivity().getFragmentManager().beginTransaction();
      Fragment localFragment = (Fragment)this.tabFragments.get(i);
      localFragmentTransaction.replace(AppResources.Ids.tabContent, localFragment);
      localFragmentTransaction.commit();
    }
    onTabSelected(i);
  }

  @Override
  protected BottomBarFragment.BottomBarConfig createBottomBarConfig()
  {
    return null;
  }

  @Override
  protected boolean isTopBarVisible()
  {
    return false;
  }

  @Override
  protected void onLeftButtonClick()
  {
  }

  @Override
  protected void onLeftButtonClick2()
  {
  }

  @Override
  protected void onOkClick()
  {
  }

  @Override
  protected void onRightButtonClick()
  {
  }

  @Override
  protected void onRightButtonClick2()
  {
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    this.rootView = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    this.tabHost = ((TabHost)this.rootView.findViewById(16908306));
    this.tabHost.setOnTabChangedListener(this);
    // TabHost needs setup before any tab is added, so this must come before addTabs.
    this.tabHost.setup();
    this.tabFragments = new ArrayList();
    // Read once here; a later change in getTabCount adds no tabs.
    this.tabCount = getTabCount();
    addTabs();
    return this.rootView;
  }

  @Override
  public void onDestroyView()
  {
    this.tabHost.clearAllTabs();
    // After this, setTabIndex does nothing and the other accessors fall into their catch blocks.
    this.tabHost = null;
    this.tabFragments.clear();
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    int i = getDefaultTabIndex();
    // Default indexes outside 0 to tabCount-1 are ignored.
    if ((i < 0) || (i >= this.tabCount))
      return;
    this.tabHost.setCurrentTab(i);
  }

  public void setTabIndex(int paramInt)
  {
    try
    {
      if (this.tabHost != null)
        this.tabHost.setCurrentTab(paramInt);
      return;
    }
    catch (Exception localException)
    {
      AppLog.TunnelSettings.logStageB("FragmentBaseTab", "setTabIndex", localException.getMessage());
      localException.printStackTrace();
    }
  }

  public void setTabWidgetVisible(boolean paramBoolean)
  {
    try
    {
      if (paramBoolean)
      {
        // 0 and 8 are View.VISIBLE and View.GONE.
        this.tabHost.getTabWidget().setVisibility(0);
        return;
      }
      this.tabHost.getTabWidget().setVisibility(8);
      return;
    }
    catch (Exception localException)
    {
      AppLog.TunnelSettings.logStageB("FragmentBaseTab", "tabWidgetVisibility", localException.getMessage());
      localException.printStackTrace();
    }
  }
}
