/*
 * Runs the full clip save flow with a more compact layout.
 */
package app.clip;

import app.res3.LayoutRes;

public class CompactClipSaveFragment extends ClipSaveFragment
{
  @Override
  protected int getLayoutId()
  {
    return LayoutRes.fragmentClipSaveCompact;
  }
}
