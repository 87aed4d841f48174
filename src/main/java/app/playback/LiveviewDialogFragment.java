/*
 * Base fragment that offers a confirmation dialog whose confirm button switches to the
 * "CamLiveview" fragment. showDialog asks the hosting HostActivity to build the dialog once, keeps
 * it in the dialog field, and shows it again on each call.
 */
package app.playback;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import app.dialog.CustomDialog;
import mainres.Strings;
import app.host.HostActivity;

public abstract class LiveviewDialogFragment extends app.host.BottomBarFragment {

    protected Dialog dialog;
    protected void showDialog() {
        // Built lazily and reused, so later calls show the same instance. The activity must be a
        // HostActivity, or the cast throws ClassCastException.
        if(dialog==null)
            dialog = ((HostActivity)getActivity()).createDialog(
                    getString(Strings.promptTitle),
                getString(Strings.promptMessage), getString(Strings.promptNegative),
                getString(Strings.promptPositive), new CustomDialog.DialogActionListener() {

                    @Override
                    public void onItemClick2(AdapterView parent, View view, int position, long id) {

                    }

                    @Override
                    public void onViewClick(View view) {
                        // Buttons are told apart by their Integer tags; a clicked view whose tag
                        // is not an Integer makes the cast throw. Cancel only closes the dialog,
                        // while confirm also changes fragment.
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
        // With this set, only the dialog's own buttons or cancellation close it; a touch outside
        // does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
