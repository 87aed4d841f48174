/*
 * Gives a PullRefreshListFragment base the same confirmation dialog that LiveviewDialogFragment
 * offers, opening the "CamLiveview" fragment on confirm. showDialog creates the dialog through the
 * HostActivity on the first call only, stores it in the dialog field, and shows that instance
 * every time.
 */
package app.playback;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import app.dialog.CustomDialog;
import mainres.Strings;
import app.host.HostActivity;

public abstract class LiveviewPromptFragment extends app.host.PullRefreshListFragment {

    protected Dialog dialog;
    protected void showDialog() {
        // The dialog is created only while the field is null, so its listener and texts are fixed
        // at the first call. A host that is not a HostActivity fails the cast.
        if (dialog==null)
            dialog = ((HostActivity)getActivity()).createDialog(
                    getString(Strings.promptTitle),
                    getString(Strings.promptMessage), getString(Strings.promptNegative),
                    getString(Strings.promptPositive), new CustomDialog.DialogActionListener() {

                        @Override
                        public void onItemClick2(AdapterView parent, View view, int position, long id) {

                        }

                        @Override
                        public void onViewClick(View view) {
                            // The Integer tag on the clicked view decides the action: TAG_CANCEL
                            // just dismisses, and TAG_CONFIRM dismisses and then shows the other
                            // fragment. Any other tag does nothing.
                            if( ((Integer)view.getTag()).intValue() == CustomDialog.TAG_CANCEL){
                                dialog.dismiss();
                            }else if( ((Integer)view.getTag()).intValue() == CustomDialog.TAG_CONFIRM){
                                dialog.dismiss();
                                showFragment("CamLiveview");
                            }
                        }

                        @Override
                        public void onCheckedChange(CompoundButton buttonView,
                                                    boolean isChecked) {

                        }

                    }, false);
        // Touches outside the dialog are ignored, so the user must pick a button or otherwise
        // cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
