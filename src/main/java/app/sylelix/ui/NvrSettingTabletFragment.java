/*
 * Tablet settings menu: same behaviour, different layout resource.
 */
package app.sylelix.ui;

import app.res3.LayoutRes;

public class NvrSettingTabletFragment extends NvrSettingFragment
{
	@Override
	protected int getLayoutId()
	{
		return LayoutRes.L;
	}
}
