/*
 * Splash screen that prepares feature data and then routes the user onward. onCreate starts one
 * UpdateTask, which builds the PSD instance and refreshes the local feature file off the UI
 * thread. When the task finishes, it checks two things: whether a network is available and whether
 * the user has asked not to see the cost reminder again. If a network is up and the reminder has
 * not been dismissed for good, it shows that reminder. Otherwise it calls launchLoginActivity,
 * which opens the new-features screen once per app version or the platform-specific entry screen.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.bugsense.trace.BugSenseHandler;
import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.ReminderDialog;
import com.drarano.mydlink.gui.component.ReminderDialogListener;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.parameterized.LocalFeatureFileController;
import com.drarano.mydlinkbase.parameterized.PsdController;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

public class LaunchActivity extends Activity {
    public final static String NEED_UPDATE = "need_update";
    /**
     * The startup task; onCreate creates it only when this is null, and the back key and the
     * reminder's left button cancel it.
     */
    private UpdateTask mNewsTask;
    /**
     * Created lazily by showUnexpectedCostDialog and reused, so repeated calls never stack a
     * second reminder.
     */
    private ReminderDialog dialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // The crash-reporting session runs only when debug info is off, and onDestroy closes it
        // under the same check, so start and close stay paired.
        if(!((MydlinkApp)MydlinkApp.getAppContext()).isDebugInfoEnabled())
            BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");

        if(mNewsTask == null){
            mNewsTask = new UpdateTask();
            mNewsTask.execute();
        }
    }

    /**
     * AsyncTask whose cancellation before doInBackground returns makes onCancelled run instead of
     * onPostExecute, so a cancelled task never navigates.
     */
    class UpdateTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Both calls run on the worker thread, so the splash layout stays on screen while they
            // complete.
            PsdController.genPsdInstance(getApplicationContext());

            new LocalFeatureFileController().updateLocalFeatureFile(MydlinkApp.getAppContext());

            // Always true; onPostExecute only logs the value and does not branch on it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Loger.d("result = " + result);
            SharedPreferences preferences = getSharedPreferences("dlink", Context.MODE_PRIVATE);
            // Written by the reminder's checkbox handler below, so ticking it skips the reminder
            // on later launches.
            boolean isCostRemembered = preferences.getBoolean("isCostRemembered", false);

            // Example: network up and flag false shows the dialog; no network, or flag true, goes
            // straight to launchLoginActivity.
            if(PhoneStateUtil.isNetworkAvailable(LaunchActivity.this) && !isCostRemembered) {
                showUnexpectedCostDialog();
            } else {
                launchLoginActivity();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tablets are locked to landscape and phones to portrait each time the screen resumes.
        if(DeviceInfo.isTablet(this))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mNewsTask != null) {
            // cancel(true) also interrupts the worker thread, and no forward navigation happens if
            // doInBackground has not yet returned.
            mNewsTask.cancel(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showUnexpectedCostDialog() {
        if(dialog == null) {
            dialog = new ReminderDialog(this, getResources().getString(R.string.unexpected_cost_reminder_title),
                    getResources().getString(R.string.unexpected_cost_reminder_content),
                    new ReminderDialogListener() {

                        @Override
                        public void onClick(View v) {
                            // The right button continues as if the reminder was accepted; the left
                            // button abandons startup and opens airplane-mode settings.
                            switch (v.getId()) {
                                case R.id.buttonRight:
                                    dialog.dismiss();
                                    launchLoginActivity();
                                    break;
                                case R.id.buttonLeft:
                                    if(mNewsTask != null){
                                        mNewsTask.cancel(true);
                                    }

                                    // Clearing the reference keeps a later back key from
                                    // cancelling a task that is already cancelled.
                                    mNewsTask = null;

                                    Intent it = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                                    try{
                                        startActivity(it);
                                    }catch(Exception e){e.printStackTrace();}
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            SharedPreferences preferences = getSharedPreferences("dlink", Context.MODE_PRIVATE);
                            // commit() writes synchronously, so the choice is stored before the
                            // user can press a button.
                            preferences.edit().putBoolean("isCostRemembered", isChecked).commit();
                        }
                    });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // This parameter hides the dialog field; backing out of the reminder dismisses
                    // it and continues to the login flow.
                    dialog.dismiss();
                    launchLoginActivity();
                }
            });
        }


        // Showing a dialog on a finishing activity can fail, so it is shown only while this
        // activity is alive and the dialog is not already visible.
        if(!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }

    }

    private void launchLoginActivity(){
        SharedPreferences pref = this.getSharedPreferences("dlink", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String appVersion = getAppVersionName(this);
        // The new features screen is shown once per app version
        boolean isFirstTime = pref.getBoolean(appVersion, false);
        if (!isFirstTime) {
            editor.putBoolean(appVersion, true).commit();
            Intent intent = new Intent();
            intent.setClass(this, NewFeaturesActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Tablets go to LoginActivity with a slide-up transition; phones go to
            // MainActivityForPhone.
            if (DeviceInfo.isTablet(this)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                this.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Intent intent = new Intent();
                intent.setClass(this, MainActivityForPhone.class);
                startActivity(intent);
            }

            // Each branch finishes the splash so back does not return to it.
            finish();
        }
    }


    protected void onDestroy() {
        if(!((MydlinkApp)MydlinkApp.getAppContext()).isDebugInfoEnabled())
            BugSenseHandler.closeSession(getApplicationContext());

        super.onDestroy();
    }

    /**
     * Looks up versionName for this package; if the lookup throws, the exception is printed and
     * the initial value is returned.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
