/*
 * Base for a two-pane screen. It binds the panes from its layout, adds the optional top and
 * sidebar views, then puts a master fragment and a default detail fragment in their frames. Each
 * fragment it shows that is a FragmentBase gets this fragment as its child and data listener.
 * Pushes that reach onFragmentPushAnimated are routed by tag: master tags replace the master
 * frame, detail tags replace the detail frame, and any other tag is passed to the host activity.
 */
package app.host;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.log.AppLog;
import app.resource2.AppResources;

import java.util.List;

public abstract class MasterDetailFragment
  extends BottomBarFragment
  implements FragmentBase.ChildEventListener, FragmentBase.DataListener
{
  /**
   * Holds the identifier returned by the most recent detail transaction commit.
   */
  int backStackId;
  LinearLayout bottomPane;
  FrameLayout detailFrame;
  /**
   * The detail shown at start; replaceDetail never puts it on the back stack.
   */
  Fragment defaultFragment;
  List detailTags;
  LinearLayout headerPane;
  LinearLayout rootPane;
  LinearLayout sidebarPane;
  FrameLayout masterFrame;
  List masterTags;
  Fragment primaryFragment;
  Fragment secondaryFragment;
  LinearLayout topPaneContainer;

  private void bindViews(View paramView)
  {
    this.rootPane = ((LinearLayout)paramView.findViewById(AppResources.Ids.rootPane));
    this.headerPane = ((LinearLayout)paramView.findViewById(AppResources.Ids.headerPane));
    this.bottomPane = ((LinearLayout)paramView.findViewById(AppResources.Ids.bottomPane));
    this.topPaneContainer = ((LinearLayout)paramView.findViewById(AppResources.Ids.topPaneContainer));
    this.sidebarPane = ((LinearLayout)paramView.findViewById(AppResources.Ids.sidebarPane));
    this.masterFrame = ((FrameLayout)paramView.findViewById(AppResources.Ids.masterFrame));
    this.detailFrame = ((FrameLayout)paramView.findViewById(AppResources.Ids.detailFrame));
    // A null from either factory method leaves that pane empty.
    paramView = createTopView();
    if (paramView != null)
      this.topPaneContainer.addView(paramView);
    paramView = createSidebarView();
    if (paramView != null)
      this.sidebarPane.addView(paramView);
    // The master is placed without animation; the default detail goes through replaceDetail, which
    // skips the back stack for it.
    showMaster(createMasterFragment());
    this.defaultFragment = createDefaultFragment();
    showDetailFragment(this.defaultFragment, getDefaultTag());
  }

  protected abstract Fragment createDefaultFragment();

  protected abstract List createDetailTags();

  protected abstract Fragment createMasterFragment();

  protected abstract List createMasterTags();

  protected abstract View createSidebarView();

  protected abstract View createTopView();

  protected abstract String getDefaultTag();

  @Override
  protected int getLayoutId()
  {
    return AppResources.LayoutIds.fragmentBaseMasterDetail;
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
  public void onFragmentBack(Fragment paramFragment)
  {
    ((HostActivity)getActivity()).goBack();
  }

  @Override
  public void onFragmentPush(Fragment paramFragment1, Fragment paramFragment2, String paramString)
  {
    onFragmentPushAnimated(paramFragment1, paramFragment2, paramString, 0, 0, 0, 0);
  }

  @Override
  public void onFragmentPushAnimated(Fragment paramFragment1, Fragment paramFragment2, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Master tags are checked first, so a tag in both lists replaces the master frame with the
    // pushed fragment and the given animations.
    if ((this.masterTags != null) && (this.masterTags.contains(paramString)))
    {
      replaceMaster(paramFragment2, paramInt1, paramInt2, paramInt3, paramInt4);
      return;
    }
    // Detail pushes do not use the four animation ids and go on the back stack under their tag.
    if ((this.detailTags != null) && (this.detailTags.contains(paramString)))
    {
      showDetailFragment(paramFragment2, paramString);
      return;
    }
    ((HostActivity)getActivity()).pushFragment(paramFragment2, paramString, paramInt1, paramInt2, paramInt3, paramInt4);
  }

  // Pops back stack entries until the one whose tag belongs to this fragment.
  public void popBackStackToThis()
  {
    FragmentManager localFragmentManager = getActivity().getFragmentManager();
    // Walks from the newest entry down and pops each one until an entry's name finds this
    // fragment. Example: with 3 entries, i=3 checks index 2, which does not match, so it pops; i=2
    // checks index 1, which matches, so it stops. The loop counts with i instead of rereading the
    // entry count because popBackStack runs asynchronously.
    for (int i = localFragmentManager.getBackStackEntryCount(); i > 0; i--)
    {
      String str = localFragmentManager.getBackStackEntryAt(i - 1).getName();
      if (getFragmentManager().findFragmentByTag(str) == this)
        break;
      localFragmentManager.popBackStack();
    }
  }

  public void replaceDetail(Fragment paramFragment, boolean paramBoolean, String paramString)
  {
    if (paramFragment == null)
      return;
    this.secondaryFragment = paramFragment;
    FragmentTransaction localFragmentTransaction = getActivity().getFragmentManager().beginTransaction();
    registerCallbacks(paramFragment);
    // The default fragment, or a call with paramBoolean false, replaces the detail without a back
    // stack entry, so back does not return to the earlier detail.
    if ((this.defaultFragment != paramFragment) && (paramBoolean))
      localFragmentTransaction.addToBackStack(paramString);
    localFragmentTransaction.replace(this.detailFrame.getId(), paramFragment, paramString);
    this.backStackId = localFragmentTransaction.commit();
  }

  public void replaceMaster(Fragment paramFragment, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (paramFragment == null)
      return;
    registerCallbacks(paramFragment);
    this.primaryFragment = paramFragment;
    FragmentTransaction localFragmentTransaction = getActivity().getFragmentManager().beginTransaction();
    // Animations are set only when both the enter and exit ids are nonzero; showMaster passes
    // zeros, so it replaces without animation.
    if ((paramInt1 != 0) && (paramInt2 != 0))
      localFragmentTransaction.setCustomAnimations(paramInt1, paramInt2, paramInt3, paramInt4);
    localFragmentTransaction.replace(this.masterFrame.getId(), paramFragment);
    localFragmentTransaction.commit();
  }

  public void setMasterVisible(boolean paramBoolean)
  {
    LinearLayout localLinearLayout = this.rootPane;
    // 0 and 8 are View.VISIBLE and View.GONE; this hides the whole root pane.
    localLinearLayout.setVisibility(paramBoolean ? 0 : 8);
  }

  public void showDetailFragment(Fragment paramFragment, String paramString)
  {
    replaceDetail(paramFragment, true, paramString);
  }

  public void showMaster(Fragment paramFragment)
  {
    replaceMaster(paramFragment, 0, 0, 0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    // Built once per view creation; a null list makes onFragmentPushAnimated skip that routing
    // branch.
    this.masterTags = createMasterTags();
    this.detailTags = createDetailTags();
    bindViews(localView);
    return localView;
  }

  private void registerCallbacks(Fragment paramFragment)
  {
    if (paramFragment == null)
      return;
    try
    {
      // A fragment that is not a FragmentBase throws ClassCastException here; it is logged and the
      // fragment is still shown, without listeners.
      FragmentBase localFragmentBase = (FragmentBase)paramFragment;
      localFragmentBase.setChildListener(this);
      localFragmentBase.setDataListener(this);
      return;
    }
    catch (Exception localException)
    {
      AppLog.TunnelSettings.logStageB("FragmentBaseMasterDetail", "regCallback", localException.getMessage());
      localException.printStackTrace();
    }
  }
}
