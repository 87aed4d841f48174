/*
 * Signs a user into their account during the device setup wizard by checking the email and
 * password locally, then calling the shared account API helper with request code 1019. Results
 * come back through onApiResult. It first sends two service-wide status codes to their own
 * screens. Otherwise it stores the returned account's user id and token and writes the account
 * back into the shared wizard config held by the host's data manager, then picks a consent dialog,
 * the resend-email flow or device rebinding. The fragment registers as API listener when its views
 * are created and unregisters in onPause.
 */
package app.wizard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;

import app.analytics.AnalyticsHelper;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.host.DataManager;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils.ApiResponse;
import app.openapi.UserAccount;
import app.wifi.WifiUtil;

public class GdprSignInFragment extends BaseWizardFragment implements app.openapi.ApiCallback, View.OnClickListener {

	 final String tag = "Wizard_GDPR_SignInAccount";	
	 protected TextView forgotPasswordText;
	 private View rootView;
	 	 
	 private CustomDialog errorDialog, helpDialog;
	 private DialogView progressDialog;
	 
	 private EditText accountEdit, passwordEdit;
	 private TextView helpView;
	 private Button signInButton;
	 private WizardConfig.Settings2 settings;
	 /**
	  * Taken from the shared wizard config when present; otherwise createDialogs builds one, so it
	  * is set once the view exists.
	  */
	 private OpenApiHelper accountApi = null;
	 /**
	  * Loaded from the config client at creation and replaced by the signed-in account after a
	  * successful 1019 response; showRetryDialog reads its email and session id.
	  */
	 private UserAccount userInfo;
	 private WizardFlow stepController;
	 	 
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
		 wifiPollCount = 19;	
		 // The config lookup must run before createDialogs, which uses settings and accountApi to
		 // decide whether to build a new API helper.
		 DataManager dataManager = ((HostActivity) getActivity()).getDataManager();
	        if (dataManager != null) {
	        	Object data = dataManager.getItem("WizardLIBDataDef");
	        	if (data != null) {
	        		WizardConfig mConfig = (WizardConfig)data;
	    			settings = mConfig.getSettings();
	    			accountApi = mConfig.getClient();
	    			if (accountApi != null ) {
	    				userInfo = accountApi.getAccount();
	    			}
	        	}
	        }
	        stepController = WizardFlow.getInstance(getActivity());	        
	        rootView = super.onCreateView(inflater, container, savedInstanceState);	        
	        // bindViews must come before createDialogs, which attaches listeners to the sign-in
	        // button and help view found here.
	        bindViews();
	        createDialogs();
	        return rootView;
	    }
	    

	    @Override
	    public void onPause() {
	        // Stops results reaching this fragment once paused; the listener is added in
	        // createDialogs.
	        if (accountApi != null)
	        	accountApi.removeListener(this);
	        super.onPause();
	    }
	   
	    @Override
	    protected FragmentBase.ToolbarConfig createBarConfig() { 	    	  
			// Writes the title into the inherited toolbar config object and returns that same
			// object.
			getTitleBarConfig().title = getResources().getString(ResIds.gdprSignInTitle);
			return getTitleBarConfig();
	    }	    
	    	
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Only the help link is handled; other clicks are ignored.
			if (id == ViewIds.helpLinkId) {
				connectionManager.logButtonClick(20);
				if (helpDialog != null)
					helpDialog.show();
			}
		}
		   	  
	    @Override
	    public void onApiResult(int requestCode, Object data) {
	    	 // Dismissed before any branch, so every result, including the early returns, clears
	    	 // the spinner.
	    	 dismissProgress();	    	
	        
	    	 ApiResponse response = (ApiResponse) data;
 			 // These two status checks run before the request code is looked at, so either request
 			 // can divert to the maintenance or shutdown screen.
 			 if(response != null && response.getStatusCode() == 533) {
 				 ((HostActivity) getActivity()).navigateTo("id_maintenance", null);
 				 return;
 			 }else if(response != null && response.getStatusCode() == 431) {
 				 ((HostActivity) getActivity()).navigateTo("id_service_shutdown", null);
 				 return;
 			 }
	        
 			// 1019 is the code the sign-in button passes to loginWithPassword.
 			if (requestCode == 1019) {
 				connectionManager.logRequest(response.getRequestUrl());
 				connectionManager.logResponseBody(response.getBody(), true);
 				
	            int statusCode = response.getStatusCode();
	            
	            // Any status other than 200 shows the sign-in error dialog and leaves the user
	            // here to retry.
	            if (statusCode != HttpURLConnection.HTTP_OK) {
	                errorDialog.show();
	                return;
	            }
	            
	            Object data2 = response.getData();
	            // A 200 response without a UserAccount payload ends here with no dialog and no
	            // navigation.
	            if (data2 == null || !UserAccount.class.isInstance(data2))
	                return;
	            
	            userInfo = (UserAccount) data2;
	            ((HostActivity) getActivity()).getDataManager();
	            // User id and token are stored through static DataManager methods so later steps
	            // can reuse the session.
	            DataManager.saveUserId(getActivity(), userInfo.getUserId());
	            ((HostActivity) getActivity()).getDataManager();
	            DataManager.saveToken(getActivity(), userInfo.getToken());
	            
	            DataManager dataManager = ((HostActivity) getActivity()).getDataManager();
	            if (dataManager != null) {
	            	Object data3 = dataManager.getItem("WizardLIBDataDef");
	            	if (data3 != null) {
	            		WizardConfig config = (WizardConfig) data3;
	            		settings = config.getSettings();
	            		accountApi = config.getClient();
	            		if (accountApi != null) {
	            			// The shared client gets the signed-in account, so later wizard steps
	            			// that read the same config object use it.
	            			accountApi.setAccount(userInfo);
		           		}
	            	}
	            	// Stores the config back under its key, even when the lookup returned null,
	            	// and publishes the account under its own key.
	            	dataManager.putItem("WizardLIBDataDef", data3);
		            dataManager.putItem("id_user_data", userInfo);
	            }	           	           
	            
	            // Consent is checked before email verification: an account needing consent whose
	            // email is also unverified gets the consent dialog, not the resend-email flow.
	            if (userInfo.needsGdprConsent()) {	            	
	            	// true selects the resend button labels in showRetryDialog.
	            	showRetryDialog(true);
	            } else {
	            	if (userInfo.isEmailVerified() == false) {
		                stepController.bindAndShowResendEmail(false, true);
		            } else {	            	
		            	stepController.bindDeviceAgain(true);
		            }
	            }
	            
            }else if(requestCode == 1001){
            	// 1001 is the resend-email code sent from showRetryDialog; its response is logged
            	// and the user goes to the device list whatever the status.
            	connectionManager.logRequest(response.getRequestUrl());
				connectionManager.logResponseBody(response.getBody(), true);
				((HostActivity) getActivity()).navigateTo("WizardDeviceList", null);
            }
	    }
	    
	    
		private void bindViews() {

			 accountEdit = (EditText) rootView.findViewById(ViewIds.accountFieldId);
			 passwordEdit = (EditText) rootView.findViewById(ViewIds.passwordFieldId);
			 // Tapping the right-hand icon toggles password visibility
			 passwordEdit.setOnTouchListener(new View.OnTouchListener() {
				// Per-listener flag for which icon and transformation are active; it starts
				// hidden.
				boolean passwordVisible = false;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int DRAWABLE_RIGHT = 2;
					
					// Index 2 of getCompoundDrawables is the right-hand drawable (left, top,
					// right, bottom order); with no icon the touch is left alone.
					Drawable drawableLeft = passwordEdit.getCompoundDrawables()[DRAWABLE_RIGHT];
					if (drawableLeft == null)  return false;
					    if (event.getAction() != MotionEvent.ACTION_UP) return false;
					
					// Hit test on the icon area: with width 600, right padding 20 and a 48-pixel
					// icon, only touches with x above 532 toggle.
					if (event.getX() > passwordEdit.getWidth() - passwordEdit.getPaddingRight() - drawableLeft.getIntrinsicWidth()) {
						if(passwordVisible){
							passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.iconPasswordHidden, 0);
							passwordEdit.setTransformationMethod(new PasswordTransformationMethod()); 
							passwordVisible = false;
						}else{
							passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.iconPasswordShown, 0);
							passwordEdit.setTransformationMethod(null); 
							passwordVisible = true;
						}
					}
					// Returns false so the EditText still handles the touch itself, for example
					// placing the cursor.
					return false;
				}
			});
			 
		     signInButton = (Button) rootView.findViewById(ViewIds.signInButtonId);
			 helpView = (TextView) rootView.findViewById(ViewIds.helpLinkId);	
			 
			 // Any button closes the help dialog; only the second button leaves for the device
			 // list.
			 helpDialog = WizardUtils.sendAuthRequest(getActivity(), getString(ResIds.helpDialogTitle), getString(ResIds.helpDialogMessage), getString(ResIds.helpDialogFirstButton), getString(ResIds.helpDialogSecondButton), new CustomDialog.DialogActionListener() {
			        @Override
			        public void onViewClick(View view) {
			            helpDialog.cancel();
			            int tagId = (Integer) view.getTag();			           
			            if (tagId == CustomDialog.TAG_SECOND_BUTTON) {
			            	((HostActivity) (getActivity())).navigateTo("WizardDeviceList", null);
			            }
			        }
			        @Override
			        public void onCheckedChange(CompoundButton buttonView,	boolean isChecked) {}
			        @Override
			        public void onItemClick2(AdapterView parent, View view,	int position, long id) {}			        
			        });
			 
			forgotPasswordText = (TextView) rootView.findViewById(ViewIds.forgotPasswordId);
			SpannableString tempSpan;
			String txt = getActivity().getString(ResIds.forgotPasswordLink);
			ClickableSpan clickableSpan = new ClickableSpan() {
		        @Override
		        public void onClick(View textView) {
		        	openForgotPassword();
		        }
		    };
		    tempSpan = new SpannableString(txt);
		    // The span covers the whole text, so a tap anywhere on it opens the forgot-password
		    // page.
		    tempSpan.setSpan(clickableSpan, 0, txt.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		    forgotPasswordText.setText(tempSpan);
		    // LinkMovementMethod is needed for the ClickableSpan to receive taps.
		    forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		    
		
		private void createDialogs() {		 
			 // Built before any request can be sent, because showProgress reads it without a null
			 // check.
			 progressDialog = WizardUtils.fetchDevices(getActivity(), "", 60000, null);
			
			if (accountApi == null)
				accountApi = new OpenApiHelper(getActivity(), settings.tier);
		        accountApi.addListener(this);
		        
	        signInButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	AnalyticsHelper.logSignInClick(getActivity());
	                // Invalid input shows the same error dialog as a failed sign-in and sends no
	                // request.
	                if (!isInputValid()) {
	                    errorDialog.show();
	                    return;
	                }
	                showProgress();
	                String email = accountEdit.getText().toString();
	                String password = passwordEdit.getText().toString();
	                // Code 1019 routes the login response to the sign-in branch of onApiResult.
	                accountApi.loginWithPassword("api.signin.example", email, password, 1019);
	            }
	        });
	        
	        HostActivity activity;
	        try {
	        	// If the cast fails, the method returns before the error dialog is built and
	        	// before the help link gets its click listener.
	        	activity = (HostActivity) getActivity();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	return;
	        }
	        // The error dialog's single button only closes it.
	        errorDialog = WizardUtils.sendSimpleRequest(activity, getString(ResIds.dialogTitle), getString(ResIds.signInErrorMessage), getString(ResIds.okButton), new CustomDialog.DialogActionListener() {
	            @Override
	            public void onViewClick(View view) {
	            	errorDialog.cancel();
	            }
	            @Override
	            public void onCheckedChange(CompoundButton buttonView,	boolean isChecked) {}   
		        @Override
		        public void onItemClick2(AdapterView parent, View view, int position, long id) {} 
	        });
	        
			 
			 helpView.setOnClickListener(this);
			
			
		}
		
	 /**
	  * Passes when the email is non-empty and the password has at least six characters; "abc12"
	  * fails at five, and the email format is not checked.
	  */
	 private boolean isInputValid() {
	       
	        String email = accountEdit.getText().toString();
	        String password = passwordEdit.getText().toString();

	        if (email.length() <= 0)
	            return false;

	        if (password.length() < 6)
	            return false;

	        return true;
	    }

	    private void showProgress() {
	        if (!progressDialog.isShowing())
	            progressDialog.show();
	    }

	    private void dismissProgress() {
	        // The null check allows calls before createDialogs has built the dialog.
	        if (progressDialog != null && progressDialog.isShowing())
	            progressDialog.dismiss();
	    }
	    
	    
	    protected void openForgotPassword() {
			// Without a network nothing happens: no page and no dialog.
			if (WifiUtil.isNetworkConnectedOrConnecting(getActivity())) {
				showProgress();
				try {	
					Bundle data = new Bundle();
					// The WebKey argument tells the web page fragment which page to load.
					data.putString("WebKey", "WebForgotPW");
					account.WebPageFragment fragment1 = new account.WebPageFragment();
					fragment1.setArguments(data);
					openFragment(fragment1, "WebPage");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Progress is dismissed right after the page is opened, also when opening threw.
				dismissProgress();
			}
		}
	    
	    
	    /**
	     * Shows the consent dialog; resend picks the resend or the retry label pair, while the
	     * button actions are the same either way.
	     */
	    public void showRetryDialog(boolean resend) {
	    	 HostActivity activity;
	    	 try {
	    		 activity = (HostActivity) getActivity();
	    	 } catch (Exception e) {
	    		 e.printStackTrace();
	    		 return;
	    	 }
	    	 String resId1 = "";
	    	 String resId2 = "";
	    	 if (resend) {
	    		 resId1 = getString(ResIds.gdprResendFirstButton);
		    	 resId2 = getString(ResIds.gdprResendSecondButton);
	    	 } else {
	    		 resId1 = getString(ResIds.gdprRetryFirstButton);
		    	 resId2 = getString(ResIds.gdprRetrySecondButton);
	    	 }
	         
	         // networkDialog is an inherited field; each button press cancels it first.
	         networkDialog = WizardUtils.sendAuthRequest(activity, getString(ResIds.dialogTitle), getString(ResIds.gdprDialogMessage), resId1, resId2, new CustomDialog.DialogActionListener() {
				@Override
				public void onViewClick(View view) {
				   networkDialog.cancel();					  
				    if (((Integer) view.getTag()) == CustomDialog.TAG_FIRST_BUTTON) {
				    	// With an account, the first button shows progress and requests the
				    	// verification email under code 1001; without one it goes to the device
				    	// list like the second button.
				    	if(userInfo != null){
				    		showProgress();
				    		accountApi.resendEmail(userInfo.getEmail(), userInfo.getSessionId(), 1001);
				    	}else{
				    		((HostActivity) (getActivity())).navigateTo("WizardDeviceList", null);
				    	}
				    } else if (((Integer) view.getTag()) == CustomDialog.TAG_SECOND_BUTTON) {
				    	((HostActivity) (getActivity())).navigateTo("WizardDeviceList", null);
				    } 
				}
				@Override
				public void onCheckedChange(CompoundButton buttonView,	boolean isChecked) {}   
	    	    @Override
	    	    public void onItemClick2(AdapterView parent, View view, int position, long id) {}   
		    });
	         networkDialog.show();
	     } 
	    
	    @Override
	    protected boolean isWeightedLayoutEnabled() {
	        return false;
	    }

	    @Override
	    protected int getContentLayoutId() {
	    	// isDualLens is inherited and selects between the two layouts.
	    	if (isDualLens)
	    		return LayoutIds.gdprSignInDualLayout;
	    	else 
	    		return LayoutIds.gdprSignInLayout;
	    }
	
}
