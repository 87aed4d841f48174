/*
 * Edits a text field filled from the profile's email, the country and an opt-in toggle, then saves
 * them. It follows the same flow as MyProfileFragment: the same country CSV map, the same
 * id_myprofile_data cache and skip flag, request 1009 to fetch and 1054 to save, with responses
 * filtered through pendingRequest. The opt-in state lives in optedIn, which the toggle row flips
 * and saveProfile sends. A successful save closes the host and a failed one shows the error
 * dialog, while a timeout of the loading dialog reaches onTimeout, which shows confirmDialog.
 */
package account;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.CustomDialog;
import app.dialog.CustomDialog.DialogActionListener;
import app.dialog.DialogFactory.TimeoutCallback;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils.ApiResponse;
import app.openapi.UserAccount;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

public class MyProfileInfoFragment extends BottomBarFragment implements ApiCallback, TimeoutCallback {
    
    final String logTag = "MyProfileInfo";
    
	/**
	 * Task of the latest request; onApiResult handles only responses whose task equals it.
	 */
	private AsyncTask pendingRequest;
	private DialogView progressDialog;
	private CustomDialog errorDialog;
	private CustomDialog confirmDialog;
	
	private UserAccount profileData;
	private OpenApiHelper apiController;

	private EditText nameInput;
	private TextView countryText;
    private RelativeLayout countryRow;
    private RelativeLayout toggleRow;
    private ImageView toggleIcon;
    private HashMap countryNames;
    
    /**
     * Current toggle state. loadProfile sets it from the profile, each tap flips it, and
     * saveProfile sends it; the icon is updated together with it so the two stay in step.
     */
    private boolean optedIn = false;
    private boolean loaded = false;
	
	/**
	 * Must run after the views are looked up. The dialogs are built first, then the rows are
	 * wired, and an exception while wiring stops the remaining steps.
	 */
	private void setupViews()
	{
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
       
       confirmDialog = ((HostActivity)getActivity()).showAlertDialog(
               getString(R.string.title_conf_resend_email),
               getString(R.string.msg_timeout),
               getString(R.string.msg_timeout),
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
                    // Only a click on the view with id button_1 closes the timeout dialog; other
                    // clicks are ignored.
                    if (view.getId() == R.id.button_1){
                        confirmDialog.cancel();
                    }
                }
            }
            ,false);

       try {
                
    	   countryRow.setClickable(true);
           countryRow.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                   Bundle bundle = new Bundle();
                   // Passes the loaded profile's stored country under key_name, not the country
                   // text currently shown.
                   bundle.putString("key_name",profileData.getCountry());
                   Fragment fragment = new CountryFragment();
                   fragment.setArguments(bundle);
                   openFragment(fragment, "SelectCountry");                    
               }
           });
           
           toggleRow.setClickable(true);
           toggleRow.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                   // Each tap inverts the state and redraws the icon to match; nothing is sent
                   // until saveProfile.
                   optedIn=!optedIn;
                   if (optedIn)
                       toggleIcon.setImageResource(R.drawable.toggle_on);
                   else 
                       toggleIcon.setImageResource(R.drawable.toggle_off);
               }
           });
           
           
           nameInput.setText("");
           countryText.setText("");
       }
       catch (Exception e) {
           e.printStackTrace();
       }
	}
		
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
     * Same reverse lookup as in MyProfileFragment: a name that matches a map value is shown as the
     * first key found for that value, and any other name is shown unchanged.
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
     * Fills the text field from the profile's email, then syncs optedIn and the toggle icon. It
     * reads the profile from shared data, so id_myprofile_data must be set before it is called.
     */
    private void loadProfile() {
        try{
            profileData = (UserAccount)getData("id_myprofile_data");
            nameInput.setText(profileData.getEmail());
                        
            String countryName = profileData.getCountry();
            showCountry(countryName);
            
            if (profileData.isOptedIn()) {                      
                toggleIcon.setImageResource(R.drawable.toggle_on);
                optedIn = true;                                
            } else {                
                optedIn = false;
                toggleIcon.setImageResource(R.drawable.toggle_off);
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
		config.title = getString(R.string.label_my_profile_information);
		return config;
	}

	@Override
	protected int getLayoutId() {
		if (LiteUtils.isLandscape(getActivity())){
			return R.layout.fragment_my_profile_info_land;
		} else {
			return R.layout.fragment_my_profile_info;
		}
	}

	@Override
	protected void onLeftButtonClick() {
	}

	@Override
	protected void onRightButtonClick() {
	}

	/**
	 * This screen shows an OK-only bottom bar labelled with button_label_save, and its click
	 * reaches onOkClick.
	 */
	@Override
	protected BottomBarConfig createBottomBarConfig() {
		BottomBarConfig ret = new BottomBarConfig();
		ret.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		ret.okText = getString(R.string.button_label_save);
		return ret;
	}

	@Override
	public void onApiResult(int requestId, Object result) {
		// The cast comes before the null check; casting null is allowed, so a null result simply
		// skips the whole body.
		ApiResponse response = (ApiResponse) result;
		if (result != null) {
		    
            // Statuses 533 and 431 are handled before the task match and hand control to the host
            // under id_maintenance or id_service_shutdown.
            if (response!=null && response.getStatusCode() == 533) {
                showProgress(false);
                ((HostActivity)getActivity()).setHostData("id_maintenance", null);
                return;
            } else if (response!=null && response.getStatusCode() == 431) {
                showProgress(false);
                ((HostActivity)getActivity()).setHostData("id_service_shutdown", null);
                return;
            }
            
			if (pendingRequest != null && pendingRequest.equals(response.getTask())) {
				// Profile information is loaded, populate data to views
				if (requestId == 1009)
				{
				    try {
				        profileData = (UserAccount)response.getData();
				        setData("id_myprofile_data", profileData);
				        loadProfile();
                        showProgress(false);				                    
				    } catch (Exception e){
				        e.printStackTrace();
				    }
				} else if (requestId == 1054) {
					showProgress(false);
					// A 200 status closes the host through finishHost; any other status keeps the
					// screen open and shows the error dialog.
					if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
						finishHost();
					} else {
						errorDialog.show();
					}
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
		
		saveProfile();
	}

	@Override
	protected void onRightButtonClick2() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = super.onCreateView(inflater, container,
				savedInstanceState);

        apiController = (OpenApiHelper) getData("id_openapi_ctrl");
        // Passes this as the timeout callback, so a loading dialog that runs out calls onTimeout.
        progressDialog = ((HostActivity)getActivity()).showLoadingDialog("", 30000, this);
        
        // An empty map is the fallback when the CSV cannot be read, so country text then passes
        // through unchanged.
        countryNames = new HashMap();
        try {            
            countryNames = LiteUtils.readCsvMap(getActivity().getAssets().open("MyProfile_Country.csv"));            
            setData(MyProfileFragment.countryListKey, countryNames);
        } catch (Exception e){
            e.printStackTrace();
        }
                
        if (fragView != null)
        {
            nameInput = (EditText) fragView.findViewById(R.id.profile_name_value);
            countryRow = (RelativeLayout) fragView.findViewById(R.id.CountryRow);
    		countryText = (TextView) fragView.findViewById(R.id.CountryText);
    		toggleRow = (RelativeLayout) fragView.findViewById(R.id.OptInRow);    		
    		toggleIcon = (ImageView) fragView.findViewById(R.id.profile_opt_value);
            setupViews();
                       
        }
        
        if (apiController != null)
        {
        	apiController.addApiCallback(this);

            // Check if there is already loaded user info            
            boolean needLoad = true;
            // Uses MyProfileFragment's static keys, so the cache flag and selected country are
            // shared between the two screens.
            Object skipObj = getData(MyProfileFragment.skipGetUserInfoKey);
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
                // The skip flag is reset so that the next creation fetches again unless it is set
                // anew.
                setData(MyProfileFragment.skipGetUserInfoKey, false);
                loaded = true;
            }
        }                                       
        
		return fragView;
	}
	
	@Override
	public void onPause() {
		// Unregisters before hiding the spinner, so responses that arrive while paused are not
		// delivered here.
		if (apiController != null)
		{
			apiController.removeApiCallback(this);
		}

		showProgress(false);
		super.onPause();
	}

	/**
	 * Sends the text field in the third argument and the toggle state in the seventh. The
	 * displayed country is mapped from key to value as in MyProfileFragment: with an entry A to B,
	 * a displayed A is sent as B. showProgress runs only after the request is created.
	 */
	void saveProfile() {		
		try {
		    String country = countryText.getText().toString();
		    String name = nameInput.getText().toString();
			String countryName = country;
            if (countryNames.containsKey(countryName)){
                countryName = (String)countryNames.get(countryName);
            }	    		
			pendingRequest = apiController.updateAccountBasic(
					 profileData.getUserName(),
				     null,
				     name,
				     profileData.getFirstName(),
				     profileData.getLastName(),
				     profileData.getMobile(),
				     optedIn,
				     countryName,				     
					 1054);
			showProgress(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTimeout() {
	    // Called by the loading dialog created in onCreateView when its timeout passes.
	    confirmDialog.show();        
	}
}
