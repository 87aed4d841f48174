/*
 * Shows the account profile summary (name, email, country, verification icon and opt-in text) and
 * opens the screens that change it. onCreateView loads a country CSV map and binds the views. It
 * then builds the dialogs in setupViews, and either asks the shared OpenApiHelper for user info
 * with request id 1009 or reuses a profile already stored under id_myprofile_data. Replies come
 * back through onApiResult, which drops any response whose task is not the one held in
 * pendingRequest, so only the latest request updates the screen. The fragment registers as an API
 * callback in onCreateView and unregisters in onPause; saveProfile sends the displayed values with
 * request id 1054.
 */
package account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.CustomDialog;
import app.dialog.CustomDialog.DialogActionListener;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils.ApiResponse;
import app.openapi.UserAccount;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

public class MyProfileFragment extends BottomBarFragment implements ApiCallback
{
    final String logTag = "MyProfile";
    
    /**
     * Task of the most recent API call. Each new request overwrites it, and onApiResult compares
     * every response's task with it, so replies to older requests or to requests made by other
     * callbacks are ignored.
     */
    private AsyncTask pendingRequest;
    DialogView progressDialog;
    CustomDialog optionsDialog;
    CustomDialog infoDialog;
    CustomDialog errorDialog;
    private UserAccount profileData;
    private OpenApiHelper apiController;
    /**
     * Country map read from MyProfile_Country.csv. showCountry turns a value into its key for
     * display, and saveProfile turns a displayed key back into its value. It stays an empty map if
     * the asset cannot be read, and then every country passes through unchanged.
     */
    HashMap countryNames;
    
    RelativeLayout changeEmailRow;
    RelativeLayout changePasswordRow;
    RelativeLayout myProfileInfoRow;
    RelativeLayout optInRow;
    RelativeLayout deleteAccountRow;
    RelativeLayout countryRow;
    RelativeLayout statusRow;
    TextView nameText;
    TextView emailText;
    TextView countryText;
    TextView statusText;
    ImageView statusIcon;
    
    boolean loaded = false;
    /**
     * Set from the profile's opted-in flag in loadProfile, not from isVerified. saveProfile sends
     * it in the same argument position where MyProfileInfoFragment sends its opt-in toggle.
     */
    boolean emailVerified = false;
    
    // For sharing data with other fragments
    public static String skipGetUserInfoKey = "SkipGetUserInfo";
    /**
     * Shared-data key under which onCreateView publishes the country map.
     */
    public static String countryListKey = "countrylist";
    /**
     * A String stored under this key replaces the displayed country when the cached profile is
     * reused instead of fetched.
     */
    public static String selectCountryKey = "selectcountry";
    
    /**
     * Builds the three dialogs and wires the row click handlers. It must run after onCreateView
     * has looked up the rows and text views, because every step dereferences them. An exception
     * while wiring is printed and stops the remaining steps, leaving later rows unwired.
     */
    private void setupViews()
    {
       optionsDialog = ((HostActivity)getActivity()).showConfirmDialog(
               getString(R.string.title_conf_resend_email), 
               getString(R.string.msg_conf_resend_email),
               getString(R.string.button_label_send),
               getString(R.string.button_label_cancel),
               new DialogActionListener() {

                @Override
                public void onItemClick2(AdapterView parent, View view,
                        int position, long id) {

                }

                @Override
                public void onCheckedChange(CompoundButton buttonView,
                        boolean isChecked) {

                }

                @Override
                public void onViewClick(View view) {
                    // On the positive button, the request starts and the sent notice appears at
                    // once, without waiting for the 1001 reply, which onApiResult only logs.
                    if ((Integer)view.getTag() == CustomDialog.TAG_POSITIVE){
                        optionsDialog.dismiss();                
                        requestProfile();
                        infoDialog.show();
                    } else if ((Integer)view.getTag() == CustomDialog.TAG_NEGATIVE){
                        optionsDialog.dismiss();
                    }                                
                }
            }
           ,false);

       infoDialog = ((HostActivity)getActivity()).showAlertDialog(
               getString(R.string.title_sent), 
               getString(R.string.msg_conf_resend_email),
               getString(R.string.button_label_ok),
               new DialogActionListener() {

                @Override
                public void onItemClick2(AdapterView parent, View view,
                        int position, long id) {

                }

                @Override
                public void onCheckedChange(CompoundButton buttonView,
                        boolean isChecked) {

                }

                @Override
                public void onViewClick(View view) {
                    infoDialog.dismiss();
                }
            }
           ,false);
       
       errorDialog = ((HostActivity)getActivity()).showAlertDialog(
               getString(R.string.title_cannot_send_request),
               getString(R.string.msg_request_failure),
               getString(R.string.button_label_close),
               new DialogActionListener() {

                @Override
                public void onItemClick2(AdapterView parent, View view,
                        int position, long id) {

                }

                @Override
                public void onCheckedChange(CompoundButton buttonView,
                        boolean isChecked) {

                }

                @Override
                public void onViewClick(View view) {
                    errorDialog.dismiss();
                }
            }
        ,false);

        try {        
                statusRow.setClickable(true);
                statusRow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The resend prompt opens only once a profile is loaded and it is not
                        // verified; taps before the profile arrives do nothing.
                        if (profileData!=null && !profileData.isVerified()) {
                            optionsDialog.show();                        
                        }
                    }
                });

                changeEmailRow.setClickable(true);
                changeEmailRow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFragment(new ChangeEmailFragment(), "ChangeEmail");
                    }
                });

                changePasswordRow.setClickable(true);
                changePasswordRow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFragment(new ChangePasswordFragment(), "ChangePassword");                
                    }
                });
                
                myProfileInfoRow.setClickable(true);
                myProfileInfoRow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFragment(new MyProfileInfoFragment(), "MyProfileInfo");                
                    }
                });
                
                // Account deletion is disabled
                deleteAccountRow.setClickable(false);
                deleteAccountRow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFragment(new DeleteAccountDescFragment(), "DeleteAccountDesc");
                    }
                });

            // Clear the content for a blank page during initialization.
                        emailText.setText("");
                        countryText.setText("");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends request id 1001 only when a profile is loaded; otherwise pendingRequest keeps its
     * previous task.
     */
    private void requestProfile(){
        // Resend the verification email
        if (profileData != null) {
            pendingRequest = apiController.getServerStatus(1001);     
        }                
    }
    
    /**
     * Calls display or dismiss only when the wanted state differs from the current one, so
     * repeated calls with the same value are harmless. Nothing happens if no loading dialog was
     * created.
     */
    private void showProgress(boolean show){
        if (progressDialog != null)
        {
            if (show != progressDialog.isDisplayed())
            {
                if (show)                
                    progressDialog.display();
                else 
                    progressDialog.dismiss();
            }        
        }        
    }        
    
    /**
     * Reverse lookup. If name is one of the map's values, the first key found whose value equals
     * it is shown instead; otherwise name is shown as it is. With a map entry A to B, the name B
     * is displayed as A, and a name absent from the map is displayed unchanged.
     */
    private void showCountry(String name) {
        if (countryNames.containsValue(name)) {
            Iterator iterator = countryNames.keySet().iterator();  
            while (iterator.hasNext()){  
                String key = (String)iterator.next();
                String value = (String)countryNames.get(key);
                if (value.equals(name)) {
                    name = key;
                    break;
                }
            }                                                            
        }        
        countryText.setText(name);        
    }
        
    /**
     * Reads the profile from shared data rather than taking a parameter, so callers must store it
     * under id_myprofile_data first. A missing profile throws inside the try, before any view is
     * written.
     */
    private void loadProfile() {
        try{
            profileData = (UserAccount)getData("id_myprofile_data");
            nameText.setText(profileData.getUserName());
            emailText.setText(profileData.getEmail());
                        
            // Both states keep the icon visible and differ only in the drawable.
            if (profileData.isVerified()){
                statusIcon.setImageResource(R.drawable.checkmark);
                statusIcon.setVisibility(View.VISIBLE);
            } else  {
                statusIcon.setImageResource(R.drawable.check);
                statusIcon.setVisibility(View.VISIBLE);
            }
            
            String countryName = profileData.getCountry();
            showCountry(countryName);
            
            if (profileData.isOptedIn()) {                      
                emailVerified = true;
                statusText.setText(R.string.option_opted_in);
            } else {                
                emailVerified = false;
                statusText.setText(R.string.option_not_opted_in);
            }          
        } catch (Exception e) {
            e.printStackTrace();
        }        
    } 
    
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.titleColor = getResources().getColor(R.color.white);
        config.backgroundColor = getResources().getColor(R.color.app_theme_color);
        config.title = getString(R.string.label_my_profile_info);
        return config;
    }

    @Override
    protected int getLayoutId() {
        if (LiteUtils.isLandscape(getActivity())){
            return R.layout.fragment_my_profile_land;
        } else {
            return R.layout.fragment_my_profile;            
        }
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }

    /**
     * Expects result to be an ApiResponse; null results are ignored entirely.
     */
    @Override
    public void onApiResult(int requestId, Object result) {
        
        if (result != null){ 
            ApiResponse response = (ApiResponse)result;
            
            // Statuses 533 and 431 are checked before the task match. They hide the spinner and
            // hand control to the host under id_maintenance or id_service_shutdown for any
            // response, including one for a request this fragment did not make.
            if (response.getStatusCode() == 533) {
                showProgress(false);
                ((HostActivity)getActivity()).setHostData("id_maintenance", null);
                return;
            } else if (response.getStatusCode() == 431) {
                showProgress(false);
                ((HostActivity)getActivity()).setHostData("id_service_shutdown", null);
                return;
            }            
            
            // The request ids below are the ones passed to getUserInfo, updateAccountBasic and
            // getServerStatus respectively.
            if (pendingRequest != null && pendingRequest.equals(response.getTask()))
            {
                // Profile information is loaded, populate data to views
                if (requestId == 1009)
                {
                    try {                        
                        // The fresh profile is stored in shared data before loadProfile runs,
                        // because loadProfile reads it back from there.
                        profileData = (UserAccount)response.getData();
                        setData("id_myprofile_data", profileData);
                        loadProfile();                        
                        showProgress(false);
                    } catch (Exception e) { 
                        e.printStackTrace();
                    }             
                } else if (requestId == 1054) { 
                    // Profile is updated
                    showProgress(false);
                    // A 200 status changes nothing further on this screen; any other status shows
                    // the error dialog.
                    if (response.getStatusCode()!= HttpURLConnection.HTTP_OK) {
                        errorDialog.show();
                    }                        
                } else if (requestId == 1001) { // Resend an email verification.
                    TunnelSettings.logStageA(logTag, "onOpenApiRcv", "--id_resendEmail---");
                }        
            }                                         
        }
    }
        
    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onLeftButtonClick2() {

    }

    @Override
    protected void onOkClick() {

        // Saves whatever the email and country views display at the moment of the click.
        saveProfile();
    }

    @Override
    protected void onRightButtonClick2() {

    }
    
    @Override
    public void onBackKey()
    {
        super.onBackKey();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View fragView = super.onCreateView(inflater, container, savedInstanceState);

        apiController = (OpenApiHelper) getData("id_openapi_ctrl");        
        // The loading dialog is created here with no timeout callback and is only shown or hidden
        // through showProgress.
        progressDialog = ((HostActivity)getActivity()).showLoadingDialog("", 30000, null);
                
        // Seeded with an empty map so that showCountry and saveProfile still work when the CSV
        // cannot be read. On success the map is also published under countryListKey for other
        // screens.
        countryNames = new HashMap();
        try {            
            countryNames = LiteUtils.readCsvMap(getActivity().getAssets().open("MyProfile_Country.csv"));            
            setData(countryListKey, countryNames);
        } catch (Exception e){
            e.printStackTrace();
        }
        
        // Views are looked up before setupViews and before any profile is loaded, because both
        // write to them.
        if (fragView != null)
        {                        
            changeEmailRow = (RelativeLayout)fragView.findViewById(R.id.ChangeEmailRow);
            changePasswordRow = (RelativeLayout)fragView.findViewById(R.id.ChangePasswordRow);
            myProfileInfoRow = (RelativeLayout)fragView.findViewById(R.id.MyProfileInfoRow);
            optInRow = (RelativeLayout)fragView.findViewById(R.id.OptInRow);
            deleteAccountRow = (RelativeLayout)fragView.findViewById(R.id.DeleteAccountRow);
            countryRow = (RelativeLayout)fragView.findViewById(R.id.CountryRow);            
            statusRow = (RelativeLayout)fragView.findViewById(R.id.StatusRow);

            nameText = (TextView)fragView.findViewById(R.id.MyProfileNameText);
            emailText = (TextView)fragView.findViewById(R.id.EmailText);
            countryText = (TextView)fragView.findViewById(R.id.CountryText);
            statusText = (TextView)fragView.findViewById(R.id.MyProfileStatusText);
            statusIcon = (ImageView)fragView.findViewById(R.id.MyProfileStatusIcon);            
            
            setupViews();            
        }

        // Without the API controller, no callback is registered and no profile is requested or
        // shown.
        if (apiController != null)            
        {              
            apiController.addApiCallback(this);

            // Check if there is already loaded user info            
            boolean needLoad = true;
            // A stored true under skipGetUserInfoKey means a profile is already cached, so the
            // fetch is skipped; a missing value or false triggers request 1009 with the spinner
            // shown.
            Object skipObj = getData(skipGetUserInfoKey);
            if (skipObj != null) {
                needLoad = !((Boolean)skipObj).booleanValue();
            }                        
            if (needLoad) {
                showProgress(true);            
                pendingRequest = apiController.getUserInfo(1009);            
            } else {
                loadProfile();
                
                Object countryObj = getData(MyProfileFragment.selectCountryKey);
                if (countryObj!=null && countryObj instanceof String) {
                    showCountry((String)countryObj);
                }
                // The flag is reset so that the next creation of this screen fetches again, unless
                // something sets the flag first.
                setData(skipGetUserInfoKey, false);
                loaded = true;
            }
        }                                       
        
        return fragView;
    }    
    
    /**
     * Unregisters first so that responses arriving while paused do not reach this fragment's
     * views, then closes the resend prompt and the spinner.
     */
    @Override
    public void onPause(){
        if (apiController != null)
        {
            apiController.removeApiCallback(this);
        }
        if (optionsDialog != null) {
            if (optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
        }
        showProgress(false);
        super.onPause();        
    }    
    
    /**
     * The country text is mapped from its displayed key back to the stored value before sending;
     * text that is not a key is sent as it is. showProgress runs only after the request is
     * created, so an exception such as a missing profile leaves no spinner on screen.
     */
    void saveProfile() {        
        try {
            String email = emailText.getText().toString();
            String country = countryText.getText().toString();
            String countryName = country;
            if (countryNames.containsKey(countryName)){
                countryName = (String)countryNames.get(countryName);
            }
            
            // The second argument is always null here. User name, first and last name and mobile
            // are copied unchanged from the loaded profile.
            pendingRequest = apiController.updateAccountBasic(
                     profileData.getUserName(),
                     null,
                     email,
                     profileData.getFirstName(),
                     profileData.getLastName(),
                     profileData.getMobile(),
                     emailVerified,
                     countryName,
                     1054);
            showProgress(true);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
}
