/*
 * Base for fragments whose layout holds one scrolling list. On view creation it looks up the list,
 * installs the subclass's adapter, registers itself for refresh only when isRefreshable returns
 * true, and applies the bottom bar config. On stop it resets the list header and logs any
 * exception rather than rethrowing it, so super.onStop is still reached.
 */
package app.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import app.log.AppLog;
import app.resource2.AppResources;

import com.drarano.framework.ui.control.MyScrollList;

public abstract class BaseListFragment
  extends ExtraButtonFragment
  implements MyScrollList.OnRefreshListener
{
  /**
   * Stays null until onCreateView runs, which is why finishRefresh checks it before use.
   */
  private MyScrollList list;
  private View rootView;

  protected abstract ListAdapter createAdapter();

  protected abstract ListConfig createListConfig();

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    rootView = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    list = ((MyScrollList)rootView.findViewById(AppResources.Ids.scrollList));
    createListConfig();
    list.setAdapter(createAdapter());
    // A fragment that is not refreshable never registers as a listener, but onStop still resets
    // the header.
    if (isRefreshable())
      list.setOnRefreshListener(this);
    applyBottomBarConfig(createBottomBarConfig());
    return rootView;
  }

  @Override
  protected int getLayoutId()
  {
    return AppResources.LayoutIds.fragmentBaseList;
  }

  public MyScrollList getList()
  {
    return list;
  }

  protected abstract boolean isRefreshable();

  @Override
  public void onStop()
  {
    try
    {
      finishRefresh();
    }
    catch (Exception localException)
    {
      AppLog.TunnelSettings.logStageB("FragmentBaseList", "onStop", localException.getMessage());
      localException.printStackTrace();
    }
    super.onStop();
  }

  protected void finishRefresh()
  {
    MyScrollList localList = list;
    if (localList != null)
      localList.resetHeader();
  }

  public static abstract class ListConfig
  {
  }
}
