/*
 * Settings menu that lists four string-resource entries and, on a tap, opens the event list, the
 * orders page, subscription management or the intro fragment. The tablet variants of the orders
 * and subscription pages are picked from the cloud data's isTablet flag. Back and the back key
 * both store page index 2001 under the router's key and then pop to the gateway fragment. The
 * adapter's row clicks work only while an item click listener is set, and initViews sets the empty
 * one for that purpose.
 */
package app.sylelix.ui;

import app.base.BaseNvrFragment;
import app.cloud.CloudNvrData;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.TunnelSettings;
import app.order.ManageSubscriptionAltFragment;
import app.order.ManageSubscriptionFragment;
import app.order.MyOrdersFragment;
import app.order.MyOrdersSimpleFragment;
import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.ViewIds;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NvrSettingFragment extends BaseNvrFragment
{
	private final String logTag4 = "NvrTabSetting";
	
	List menuItems;

	MenuAdapter menuAdapter;
	
    protected ListView listView;
    protected View rootView6;
    
	String title = "";
	private boolean isTablet = false;

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig()
	{
		FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
		config.title = getActivity().getResources().getString(StringRes.d0);
		return config;
	}

	@Override
	protected int getLayoutId()
	{
		return LayoutRes.K;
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
	public void navigateBack()
	{
		try
		{
			// A failure to store the page index is ignored, so the pop still happens.
			setData(NvrPageRouterFragment.pageIndexKey, 2001);
		}
		catch ( Exception ex )
		{

		}
		popToFragment("FragmentGateway");

	}

	@Override
	protected void onRightButtonClick()
	{

	}

	@Override
	protected void onLeftButtonClick2()
	{

	}

	@Override
	protected void onRightButtonClick2()
	{

	}

	@Override
	protected void onOkClick()
	{

	}

	@Override
	protected void loadData()
	{

	}

	@Override
	public void onBackKey()
	{
		navigateBack();

	}

	@Override
	protected void initViews()
	{
        rootView6 = getContentView();
        
        CloudNvrData data = this.cloudData;
		// Without cloud data the phone layout and the phone fragments are used.
		if ( data != null )
			isTablet = data.isTablet;
		
		listView = (ListView) rootView6.findViewById(ViewIds.viewIdG0);
		Resources resources = getActivity().getResources();
		
		menuItems = new ArrayList();
		// If a string lookup fails, the entries added before it stay in the list and the failure
		// is logged.
		try
		{
			menuItems.add(resources.getString(StringRes.q));
			menuItems.add(resources.getString(StringRes.l0));
			menuItems.add(resources.getString(StringRes.r));
			menuItems.add(resources.getString(StringRes.s));
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			TunnelSettings.logStageB(logTag4, "getadapter", " ");
		}
		menuAdapter = new MenuAdapter(menuItems);

		// The listener does nothing itself, but a non-null listener is what lets bindItemClick act
		// on taps.
		menuAdapter.setItemClickListener(new EmptyItemClickListener());

		listView.setAdapter(menuAdapter);
		
	}
	
	class EmptyItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView adaptView, View view, int index, long id)
		{
		}
	}

	/**
	 * Adapter whose rows are the menu titles; getItem returns the position, not the title.
	 */
	private class MenuAdapter extends BaseAdapter
	{
		private List items;
		private AdapterView.OnItemClickListener itemClickListener;

		LayoutInflater inflater;

		public MenuAdapter(List newItems)
		{
			// A null list becomes an empty one, so getCount returns 0.
			if ( newItems != null )
			{
				items = newItems;
			}
			else
			{
				items = new ArrayList();
			}

			inflater = LayoutInflater.from(getActivity().getApplicationContext());
		}

		public void setItemClickListener(AdapterView.OnItemClickListener listener)
		{
			itemClickListener = listener;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MenuViewHolder holder;
			if ( convertView == null )
			{
				convertView = inflater.inflate(LayoutRes.y, parent, false); 

				holder = new MenuViewHolder();

				holder.actionButton = (Button)convertView.findViewById(ViewIds.viewIdLowerD);

				holder.titleView = (TextView)convertView.findViewById(ViewIds.viewIdLowerF1);
				
				holder.position = position;
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (MenuViewHolder)convertView.getTag();
				// A recycled row updates its holder's position, because the click handler reads
				// the row index from the view tag.
				holder.position = position;
			}
			
			holder.titleView.setText((CharSequence)items.get(position));
			// Titles are drawn in opaque black.
			holder.titleView.setTextColor(0xff000000);

			// On tablets the row's action button is hidden.
			if ( isTablet )
			{
				holder.actionButton.setVisibility(View.INVISIBLE);
			}
			
			bindItemClick(position, convertView);
			
			return convertView;
		}

		public final class MenuViewHolder
		{
			Button actionButton;

			TextView titleView;
			
			int position;
		}

		private void bindItemClick(final int position, View itemView)
		{
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					if ( itemClickListener != null )
					{
						MenuViewHolder holder = (MenuViewHolder) v.getTag();
						int id = holder.position;
						// Index 0 opens the event list, 1 the orders page, 2 subscription
						// management and 3 the intro; the tag string names each fragment for
						// navigation.
						if ( id == 0 )
						{
							openFragment( new CnvrEventListFragment(), 
									"FragmentSelectCamera");
						}
						else if ( id == 1 )
						{
							// Orders open with the search mode flag cleared.
							setData("KeepSearchMode", false);

							if ( isTablet )
							{
								openFragment(new MyOrdersSimpleFragment(), 
										"FragmentMyOrdersTablet");
							}
							else
							{
								openFragment(new MyOrdersFragment(), 
										"FragmentMyOrders");
							}
						}
						else if ( id == 2 )
						{
							if ( isTablet )
							{
								openFragment(new ManageSubscriptionAltFragment(), 
										"FragmentManageSubscriptionTablet");
							}
							else
							{
								openFragment(new ManageSubscriptionFragment(), 
										"FragmentManageSubscription");
							}
						}
						else if ( id == 3 )
						{
							openFragment( new CnvrIntroFragment(),
									"FragmentIntro");
						}
					}
				}
			});
		}
	}
}
