/*
 * Runs the sign-in screen. It restores saved credentials, checks the typed account and password,
 * and runs the login on a background thread. That thread reports back through mHandler message
 * codes, which switch between the form and a loading panel, show error dialogs or open
 * CameraListActivity. A static pid counter tags each attempt, and results are acted on only while
 * it still matches the pid stored in the shared LoginInfo, so a cancelled or superseded attempt is
 * ignored. Preferences hold the account, a redirect address per account and, when stay-signed-in
 * is checked, the password; a remembered login starts itself a second after creation.
 */
package com.drarano.mydlink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.entity.CameraProvider;
import com.drarano.mydlink.entity.DlinkApp;
import com.drarano.mydlink.entity.LoginInfo;
import com.drarano.mydlink.util.ErrorMsgDialogUtil;
import com.drarano.mydlink.util.PhoneStateUtil;

public class LoginActivity extends Activity {
	
	private Button btnLogin;
	private LinearLayout loginLinearLayout;
	private LinearLayout loadingLinearLayout;
	private EditText edtAccount;
	private EditText edtPassword;
	private CheckBox staySignedInChk;
	private TextView txtStaySignIn;
	private AlertDialog.Builder dlg;
	private boolean isRemembered;	
	/**
	 * Attempt counter, -1 before any attempt so the first loginThread call makes it 0; bumped by
	 * each attempt and by the back key, it is compared with the pid stored in LoginInfo to drop
	 * results from stale attempts.
	 */
	private static int pid = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginview);
		
		initView();
		setListener();
		// restorePrefs must run after initView, since it writes into the views, and before the
		// isRemembered check below, which it sets.
		restorePrefs();
		if (isRemembered) {
			Message message = new Message();
            message.what = 3;	           
            // A remembered user gets message 3, which calls loginThread after a one-second delay
            // using the credentials restorePrefs put into LoginInfo; otherwise message 4 animates
            // the form in.
            mHandler.sendMessageDelayed(message, 1000);
        }
        else {
        	   Message message = new Message();
               message.what = 4;
               mHandler.sendMessage(message);
		}
		DlinkApp.getInstance().getAppVersionName(this);
	}
	
    private void restorePrefs() {
    	SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        isRemembered  = preferences.getBoolean("isRemembered", false);
        staySignedInChk.setChecked(isRemembered);
        
        // The account is restored whether or not stay-signed-in was set; the password, and the
        // copy of both into LoginInfo, only when it was.
        String _account = preferences.getString("account", "");
        edtAccount.setText(_account);
        if(isRemembered)
        {
            String _pw = preferences.getString("password", "");
            edtPassword.setText(_pw);
            DlinkApp.getInstance().getLogInfo().setUserid(_account);
            DlinkApp.getInstance().getLogInfo().setPassword(_pw);
        }
	} 	

	/**
	 * Checks the account first, so only one field gets an error at a time; with both empty only
	 * the account is flagged. Callers pass trimmed text, so whitespace-only input counts as empty.
	 */
	private boolean clientValidation(String _id, String pw) {
		boolean valid = true;

		if ("".equals(_id)) {
			edtAccount.requestFocus();
			edtAccount.setError(getResources().getString(R.string.account_is_empty));
			valid = false;
		} else if("".equals(pw)) {
			edtPassword.requestFocus();
			edtPassword.setError(getResources().getString(R.string.required_hint));
			valid = false;
		}

		return valid;
	}
	
    private void loginThread() {
    	// Each attempt gets a new pid, which the background thread copies into LoginInfo, so
    	// handler cases 0, 1 and 2 and the error listener act only while this attempt is the
    	// latest. Example: attempt 0 is running, back is pressed so pid becomes 1, and when
    	// attempt 0's reply arrives the check 1 == 0 fails and the reply is dropped.
    	pid++;
    	System.out.println("pid ="+String.valueOf(pid));
		loginLinearLayout.setVisibility(View.INVISIBLE);
        loadingLinearLayout.setVisibility(View.VISIBLE);


    	// Maps LoginInfo error codes onto handler messages: 1 to 7 (timeout), 2 to 8 (network
    	// setting error), 4 to 0 (invalid login); any other code sends nothing.
    	LoginInfo.OnErrorListener err_listener = new LoginInfo.OnErrorListener() {			
 			@Override
		   	public void OnErrorGen(int msg) {   
 				if(pid == DlinkApp.getInstance().getLogInfo().getPid())
 		    	{ 					
		       	Log.d("pid", "Login pid = " +pid + " >>>>>>>><<<<<<< " +String.valueOf(DlinkApp.getInstance().getLogInfo().getPid()));
	    		switch(msg)
	    		{
	    			case 1:
	    				mHandler.sendMessage(mHandler.obtainMessage(7));
	    				break;
        			case 2:
        				mHandler.sendMessage(mHandler.obtainMessage(8));
        				break;	
        			case 4:
        				mHandler.sendMessage(mHandler.obtainMessage(0));
        				break;
        			}  
 		    	}     	 
 			} 				
 		};
		DlinkApp.getInstance().getLogInfo().setOnErrorListener(err_listener);
    	   	
	   	 Thread loginThread = new Thread() {
	         public void run() {
	         	try {	   
				// The network check comes first, so a device without internet never reaches
				// LoginInfo; airplane mode gets message 5, which offers the settings screen, and
				// any other loss of connectivity gets message 6.
				if (!PhoneStateUtil.hasInternet(LoginActivity.this))
				{	
				if (PhoneStateUtil.isAirplaneModeOn(LoginActivity.this)) 
				 {	
					 mHandler.sendMessage(mHandler.obtainMessage(5));
				 }
				 else
				 {// connect failed
					 mHandler.sendMessage(mHandler.obtainMessage(6));
				 }								 	
				}
				else
	         	{
	     			DlinkApp.getInstance().getLogInfo().setPid(pid);
	     			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
	     			// saveLoginInfoToPref stores redirect addresses with the user id as key; an
	     			// empty lookup means none is known, so null is set rather than the empty
	     			// string.
	     			String _redirectedAddr = preferences.getString(DlinkApp.getInstance().getLogInfo().getUserid(), "");
	     			if (!"".equals(_redirectedAddr)) {
	     				DlinkApp.getInstance().getLogInfo().setRedirectAddr(_redirectedAddr);
	     			}
	     			else {
	     				DlinkApp.getInstance().getLogInfo().setRedirectAddr(null);
	     			}	     			 
	     			String loginResult  = DlinkApp.getInstance().getLogInfo().login(LoginActivity.this);
	     			if(loginResult != null){	     				
	     				Log.d("login", loginResult);
	     				// Replies starting with "Invalid" or "redirect" both end in message 0, the
	     				// login-failed dialog; a null reply, or one matching none of the prefixes,
	     				// sends no message and leaves the loading panel up.
	     				if((loginResult.startsWith("Invalid"))
	     						||(loginResult.startsWith("redirect"))){
	     					//Invalid login     					
	     					Message message = new Message();
				            message.what = 0;				                       				                     
				            mHandler.sendMessage(message);	     		
	     				}// go back to login view
	     				else if(loginResult.startsWith("success")) {  // login successfully
	     					// Index 8 is the character after "success" and one more character; '0'
	     					// there leads to message 2, the no-camera warning, and anything else
	     					// has CameraProvider build its table from the whole reply before
	     					// message 1.
	     					if (loginResult.charAt(8) == '0'){ // doesn't have camera		     						
	     						Message message = new Message();
	                            message.what = 2;	           
	                            mHandler.sendMessage(message);	     						     				
	     					}
	     					else{ // having camera     						
	     						CameraProvider.Instance().build(loginResult);  //build a table for camera,plug_modle...		     						
	     						Message message = new Message();
	                            message.what = 1;	           
	                            mHandler.sendMessage(message);	     				                    	
	     					}
	     				}
	     			}
					}
				}	  	         		
	         	catch (Exception e) {
	                 e.printStackTrace();
	             }
	         }
	     	};
	     	loginThread.start();    	 		
    }
    
	private void setListener() {
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = edtAccount.getText().toString().trim();
				String password = edtPassword.getText().toString().trim();
				Log.d("login", userId);
				boolean clientValidationFlag = clientValidation(userId,
						password);
				if (clientValidationFlag) {
							// Credentials go into the shared LoginInfo before loginThread runs,
							// because the thread reads the user id from there to look up the
							// redirect address.
							LoginInfo loginInfo = DlinkApp.getInstance().getLogInfo();
							loginInfo.setUserid(userId);
			     			loginInfo.setPassword(password);  
			     				loginThread();
				}				
			}
		});
		staySignedInChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking clears the saved password and flag right away; checking only sets the
				// field, and saveLoginInfoToPref writes the password later, after a successful
				// login.
				isRemembered = isChecked;
				if (!isChecked) {					
					SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("password", "").commit();
					editor.putBoolean("isRemembered", isRemembered).commit();
				}				
			}
		});
		txtStaySignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the label toggles the box, which fires the checkbox listener above.
				staySignedInChk.setChecked(!staySignedInChk.isChecked());
			}
		});
	}
	@Override
	protected void onRestart() {		
		super.onRestart();
		loadingLinearLayout.setVisibility(View.GONE);
		loginLinearLayout.setVisibility(View.VISIBLE);
		// When the shared login state is 49153 on return to this screen, stay-signed-in is
		// unchecked, which also clears the saved password through the checkbox listener, and the
		// password field is emptied.
		if (DlinkApp.getInstance().getLogInfo().getState() == 49153){
			staySignedInChk.setChecked(false);
			edtPassword.setText("");
		}
	}
	
	private void initView() {
		btnLogin = (Button) findViewById(R.id.btnLogin);
		loginLinearLayout = (LinearLayout) findViewById(R.id.loginLinearLayout);
		loadingLinearLayout = (LinearLayout) findViewById(R.id.loadingLinearLayout);
		edtAccount = (EditText) findViewById(R.id.edtAccount);
		edtPassword = (EditText) findViewById(R.id.edtPassword);	
		staySignedInChk = (CheckBox) findViewById(R.id.chkStaySignedIn);
		txtStaySignIn = (TextView) findViewById(R.id.txtStaySignedIn);		
	}	 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always bumps pid, so the reply of an in-flight attempt is ignored. While
			// loading, back cancels by restoring the form and closing the LoginInfo connection;
			// from the form it closes the screen.
			pid++; 
			if(loadingLinearLayout.getVisibility() == View.VISIBLE){
				loadingLinearLayout.setVisibility(View.GONE);
				loginLinearLayout.setVisibility(View.VISIBLE);
				DlinkApp.getInstance().getLogInfo().closeConnection();
			}
			else{
				finish();
			}
		}
		else {
			rc= super.onKeyDown(keyCode, event);
		}
		return rc;
	}

	/**
	 * Created as a field during construction on the UI thread, so handleMessage runs there; the
	 * login thread and the error listener post codes here instead of touching views themselves.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {	
			case 0://invalid login
				if(pid== DlinkApp.getInstance().getLogInfo().getPid()){					
					loadingLinearLayout.setVisibility(View.GONE);
					loginLinearLayout.setVisibility(View.VISIBLE);  				
					edtPassword.setText("");
					DialogInterface.OnClickListener onInvalidErr = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {							
						}
					};
					ErrorMsgDialogUtil dialogUtil = new ErrorMsgDialogUtil(LoginActivity.this,onInvalidErr);				
					Dialog dialog = dialogUtil.createMsgDialog(null, getResources().getString(R.string.Ok), getResources().getString(R.string.login_failed_errmsg));
					dialog.show();
				}		
				break;
			case 1://success loading
				if(pid== DlinkApp.getInstance().getLogInfo().getPid()){
				saveLoginInfoToPref();	
				Intent cameraListViewIntent = new Intent();
				cameraListViewIntent.setClass(LoginActivity.this,
						CameraListActivity.class);
				startActivity(cameraListViewIntent);
				}
				break;
			// Unlike cases 0, 1 and 2 there is no pid check here; the error listener already
			// checked it before sending 7 or 8.
			case 7://timeout
					loadingLinearLayout.setVisibility(View.GONE);
					loginLinearLayout.setVisibility(View.VISIBLE);
					 
					edtPassword.setText("");	
					DialogInterface.OnClickListener onTimeoutErr = new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {										
						}
					};
						ErrorMsgDialogUtil dialogTimeoutErr = new ErrorMsgDialogUtil(LoginActivity.this,onTimeoutErr);				
						Dialog timeoutDialog = dialogTimeoutErr.createMsgDialog(null, getResources().getString(R.string.Ok), getResources().getString(R.string.time_out_errmsg));
						timeoutDialog.show();  				
				break;
			case 2:
				if(pid== DlinkApp.getInstance().getLogInfo().getPid()){	
				
				saveLoginInfoToPref();
				// The login is saved even with no camera; the loading panel stays behind the
				// warning until OK restores the form.
				dlg = new AlertDialog.Builder(LoginActivity.this);
				dlg.setTitle(getResources().getString(R.string.warning));
				dlg.setMessage(getResources().getString(R.string.no_camera_alert));
				dlg.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
				        loadingLinearLayout.setVisibility(View.GONE);
			          	loginLinearLayout.setVisibility(View.VISIBLE);			        
					}
				});
				dlg.create();
				dlg.show();
				
				}
				break;
			case 3:
				loginThread();
				break;
				
			case 4:
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loginanim);
				loginLinearLayout.startAnimation(anim);
				loginLinearLayout.setVisibility(View.VISIBLE);
				break;
			case 5: 				
				DialogInterface.OnClickListener onAirplaneErr = new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Settings opens the system airplane-mode screen; both buttons put the
						// form back, and until one is pressed the loading panel stays visible.
						Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS); 
				        startActivity(intent);								
						loadingLinearLayout.setVisibility(View.GONE);
			          	loginLinearLayout.setVisibility(View.VISIBLE);
					}
				};
				DialogInterface.OnClickListener onAirplaneCancel = new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadingLinearLayout.setVisibility(View.GONE);
			          	loginLinearLayout.setVisibility(View.VISIBLE);
						}
				};
				ErrorMsgDialogUtil airplaneErr = new ErrorMsgDialogUtil(LoginActivity.this, onAirplaneErr, onAirplaneCancel);				
				Dialog airplaneDialog = airplaneErr.createMsgDialog(null, getResources().getString(R.string.Settings),getResources().getString(R.string.Ok),
						getResources().getString(R.string.airplane_errmsg));
				airplaneDialog.show();
				
			break;
			case 6:  		 				
				DialogInterface.OnClickListener onNetworkErr = new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadingLinearLayout.setVisibility(View.GONE);
			          	loginLinearLayout.setVisibility(View.VISIBLE);							
					}
				};
				ErrorMsgDialogUtil networkErr = new ErrorMsgDialogUtil(LoginActivity.this,onNetworkErr);				
				Dialog networkDialog = networkErr.createMsgDialog(null,getResources().getString(R.string.Ok), getResources().getString(R.string.no_internet_errmsg));
				networkDialog.show();	
			break;
			case 8://network setting error
				loadingLinearLayout.setVisibility(View.GONE);
				loginLinearLayout.setVisibility(View.VISIBLE);
				edtPassword.setText("");
				DialogInterface.OnClickListener onNetworkSettingErr = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				ErrorMsgDialogUtil networkSettingErr = new ErrorMsgDialogUtil(LoginActivity.this,onNetworkSettingErr);
				Dialog networkSettingDialog = networkSettingErr.createMsgDialog(null, getResources().getString(R.string.Ok), getResources().getString(R.string.network_setting_errmsg));
				networkSettingDialog.show();
			break;
			}
		}	
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Killing the process after destroy also ends any login thread still running.
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}
	
	private void saveLoginInfoToPref() {
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		
		// Marks the shared login state as 49154; onRestart clears remembered credentials only for
		// state 49153.
		DlinkApp.getInstance().getLogInfo().setState(49154);
		SharedPreferences.Editor editor = preferences.edit();
		// Each commit writes immediately. The redirect address is stored with the user id as key,
		// so the next attempt for the same account reuses it; the password and flag are written
		// only when stay-signed-in is checked.
		editor.putString(DlinkApp.getInstance().getLogInfo().getUserid(), DlinkApp.getInstance().getLogInfo().getRedirectAddr()).commit();
		editor.putString("account", DlinkApp.getInstance().getLogInfo().getUserid()).commit();
		if(isRemembered) {
			editor.putString("password", DlinkApp.getInstance().getLogInfo().getPassword()).commit();
			editor.putBoolean("isRemembered", isRemembered).commit();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting here means that returning from CameraListActivity or the settings screen shows
		// the form rather than the loading panel.
		loadingLinearLayout.setVisibility(View.GONE);
		loginLinearLayout.setVisibility(View.VISIBLE);
	}

	
}
