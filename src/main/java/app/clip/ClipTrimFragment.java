/*
 * Adapts the trim screen to table mode. It supplies its own layout, hands the trim result bundle
 * unchanged to a CompactClipSaveFragment, and builds the first-use dialog with a single button
 * wired to the caller's listener. The dialog is set non-cancelable and is dismissed as soon as it
 * is built, so it is created but not left showing.
 */
package app.clip;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.dialog.CustomDialog;
import app.res3.LayoutRes;
import app.res3.StyleRes;
import app.res3.ViewIds;
import com.drarano.mydlink.cnvr.trimmode.TrimModeFragment;

public class ClipTrimFragment extends TrimModeFragment
{
  @Override
  protected int getLayoutId()
  {
    return LayoutRes.fragmentClipTrim;
  }

  @Override
  protected void openSaveFile(Bundle paramBundle)
  {
    // The bundle carries the keys ClipSaveFragment reads, such as StartTime, EndTime and
    // SAVE_MODE.
    Fragment localClipSaveFragment = new CompactClipSaveFragment();
    localClipSaveFragment.setArguments(paramBundle);
    openFragment(localClipSaveFragment, "FragmentSaveFileTable");
  }

  @Override
  protected void showFirstUseDialog(CustomDialog.DialogActionListener paramDialogActionListener)
  {
    CustomDialog.DialogConfig localDialogConfig = new CustomDialog.DialogConfig();
    localDialogConfig.setLayoutRes(LayoutRes.dialogFirstUse);
    List localArrayList = new ArrayList();
    localArrayList.add(Integer.valueOf(ViewIds.firstUseDialogButton));
    localDialogConfig.setItemIds(localArrayList);
    this.firstUseDialog = new CustomDialog(getActivity(), localDialogConfig, StyleRes.dialogTheme);
    this.firstUseDialog.setActionListener(paramDialogActionListener);
    this.firstUseDialog.setCancelable(false);
    this.firstUseDialog.dismiss();
  }

  @Override
  protected boolean isTableMode()
  {
    return true;
  }
}
