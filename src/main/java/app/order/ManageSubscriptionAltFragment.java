/*
 * Supplies the same subscription management screen as its parent, changing only the layout
 * resource that the base fragment inflates.
 */
package app.order;

import app.res3.LayoutRes;

public class ManageSubscriptionAltFragment
        extends ManageSubscriptionFragment
{

    public ManageSubscriptionAltFragment()
    {
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutRes.manageSubscriptionAltLayout;
    }
}
