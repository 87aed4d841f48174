/*
 * Keeps the signed-in user's account, password, tokens, region, API site and login state in one
 * lazily created shared instance. login checks connectivity, then fetches the device list through
 * UserOpenApiHelper using the stored account and password. It flags each device for first tap and
 * marks devices recorded in a per-account local database as upgrading. Most failures become
 * AppEnum codes passed to the OnErrorListener. ServerInvalidException instead posts its message to
 * the handler. setAccount, setPassword, setOnErrorListener and setHandler must therefore run
 * before login for results to reach the caller.
 */
package com.drarano.mydlinkbase.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlinkbase.db.MyDatabaseAdapter;
import com.drarano.mydlinkbase.exception.NoRedirectAddressException;
import com.drarano.mydlinkbase.exception.NoUserAccessTokenException;
import com.drarano.mydlinkbase.exception.ResponseInvalidException;
import com.drarano.mydlinkbase.exception.ServerInvalidException;
import com.drarano.mydlinkbase.exception.UserInvalidException;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class Users {
	
	private boolean isEmailVerified = false;
	private boolean isAccountExpired = false;
	/**
	 * Receives one AppEnum code for each failure that notify reports.
	 */
	public interface OnErrorListener{
		void onListener(AppEnum erroCode);
	}
	
	
	/**
	 * Values stored through setState, and logOut sets STATE_IDLE; state starts at 0, which matches
	 * neither until setState is called.
	 */
	public static final int STATE_IDLE = 0xC001;
	public static final int STATE_LOGIN = 0xC002;
	private String account;
	private String password;
	private long pid;
	private String redirectAddr;
	private int state;
	private OnErrorListener onErrorListener;
	private static Users mUser;
	private String region;

	private String apiSite;

	private String userAccessToken;

	private String appAccessToken;

	private Handler mHandler;
	
	private int relayDuration;

	private boolean emailSended = false;

	
	
	public boolean isEmailSended() {
		return emailSended;
	}

	public void setEmailSended(boolean isSended) {
		this.emailSended = isSended;
	}

	public boolean isEmailVerified() {
		return isEmailVerified;
	}

	public void setEmailVerified(boolean isEmailVerified) {
		this.isEmailVerified = isEmailVerified;
	}

	/**
	 * Private, so getCurrentUser is the only way to obtain an instance.
	 */
	private Users(){};
	
	public static Users getCurrentUser() {
		if(mUser == null){
			mUser = new Users();
		}
		return mUser;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getApiSite() {
		return apiSite;
	}

	public void setApiSite(String apiSite) {
		this.apiSite = apiSite;
	}
	
	public String getUserAccessToken() {
		return userAccessToken;
	}

	public void setUserAccessToken(String userAccessToken) {
		this.userAccessToken = userAccessToken;
	}

	public String getAppAccessToken() {
		return appAccessToken;
	}

	public void setAppAccessToken(String appAccessToken) {
		this.appAccessToken = appAccessToken;
	}
	
	public int getRelayDuration() {
		return relayDuration;
	}

	public void setRelayDuration(int relayDuration) {
		this.relayDuration = relayDuration;
	}
	
	public boolean isAccountExpired() {
		return isAccountExpired;
	}

	public void setAccountExpired(boolean isAccountExpired) {
		this.isAccountExpired = isAccountExpired;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public synchronized long getPid() {
		return pid;
	}

	public String getRedirectAddr() {
		return redirectAddr;
	}

	public int getState() {
		return state;
	}

	/**
	 * Returns true when hasInternet is true. Otherwise it reports AIRPLANE_MODE if airplane mode
	 * is on, or SignIn_Internet_Connection_2 if not, and returns false.
	 */
	private boolean checkNetworkState(Context context) {
		if(PhoneStateUtil.hasInternet(context)) {
			return true;
		}else {
			if(PhoneStateUtil.isAirplaneModeOn(context)) {
				notify(AppEnum.AIRPLANE_MODE);
			}else {
				notify(AppEnum.SignIn_Internet_Connection_2);
			}
		}
		return false;
	}
	
	/**
	 * Returns null when offline, when context is null, or when any caught exception occurs; the
	 * cause is reported through notify or the handler rather than thrown. On success it returns
	 * the list from getDeviceList.
	 */
	public List<AdvancedDevice> login(Context context){
		List<AdvancedDevice> deviceList = null;
		if(!checkNetworkState(context)){
			return deviceList;
		}
		if(context != null){
			try {
				deviceList = UserOpenApiHelper.getDeviceList(context,account,password);
				// First-tap flags and the firmware lookup run only for a non-empty list, so an
				// empty result skips opening the database.
				if(deviceList.size()!=0){
				 for(AdvancedDevice device : deviceList)
					device.set_first_tap(true);
				// Runs after the first-tap loop so both flags are set on the same device objects
				// returned to the caller.
				initFwUpgradeDevices(account, context, deviceList);
				}
			} catch (SocketException e1) {
				e1.printStackTrace();
				notify(AppEnum.SignIn_Connection_Time_0ut);
			} catch (UserInvalidException e1) {
				e1.printStackTrace();
				notify(AppEnum.SignIn_Login_Fail_2);
			} catch (NetAccessException e1) {
				e1.printStackTrace();
				notify(AppEnum.SignIn_Other_Error_3);
			} catch (ResponseInvalidException e1) {
				e1.printStackTrace();
				notify(AppEnum.SignIn_Login_Fail_1);
			} catch (com.drarano.mydlink.exception.SocketException e1){
				e1.printStackTrace();
				notify(AppEnum.SignIn_Connection_Time_0ut);
			} catch (ResponseIsEmptyException e1) {
				e1.printStackTrace();
				notify(AppEnum.SignIn_Other_Error_2);
			} catch (NoUserAccessTokenException e) {
				e.printStackTrace();
				notify(AppEnum.SignIn_Login_Fail_2);
			} catch (ResponseNot200Exception e) {
				e.printStackTrace();
				notify(AppEnum.SignIn_Other_Error_1);
			} catch (JSONException e) {
				e.printStackTrace();
				notify(AppEnum.SignIn_Other_Error_3);
			} catch (NoRedirectAddressException e) {
				e.printStackTrace();
				notify(AppEnum.SignIn_Login_Fail_3);
			} catch (ServerInvalidException e) {
				// Bypasses the listener: the exception message becomes the obj of a message with
				// what 111 on mHandler.
				String errMsg = e.getMessage();
				mHandler.sendMessage(mHandler.obtainMessage(111, errMsg));
				e.printStackTrace();
			}
		}
		return deviceList;
	}
	
	
	// Marks devices recorded in the local firmware-upgrade database as upgrading.
	private void initFwUpgradeDevices(String account, Context context, List<AdvancedDevice> deviceList){
		
			// The database name is the MD5 of the account plus "fw_upgrade", so each account reads
			// its own firmware-upgrade records.
			String name = account+"fw_upgrade";
			MyDatabaseAdapter fwUpgradeDatabase = new MyDatabaseAdapter(context, DlinkUtils.MD5(name));
			
			fwUpgradeDatabase.openDB(DlinkUtils.MD5(name));
			
			Cursor c = fwUpgradeDatabase.select();
			Map<Integer,Integer> devicesFirmwareList = new HashMap<Integer,Integer>();
			if(c!=null){
				while (c.moveToNext()) {
					// Column 1 is read as the mydlink number and column 2 as the start time;
					// matching below uses only the keys.
					int mydlinkNo = c.getInt(1);
					int startTime = c.getInt(2);
					// A repeated mydlink number overwrites the earlier entry, so the last row's
					// start time is the one kept.
					devicesFirmwareList.put(mydlinkNo, startTime);
				}
				c.close();
			}
			int mydlinkno = 0;
			// Both branches close the database; the empty branch just skips the matching loop.
			if(devicesFirmwareList.size()==0){
				fwUpgradeDatabase.closeDB();
			}else{
				Set<Integer> key = devicesFirmwareList.keySet();
				Iterator<Integer> it = key.iterator();
				// Each recorded number is compared with every device; matches get fw_upgrading
				// true, and unmatched devices keep their current flag. For example, records {5, 9}
				// and devices 5 and 7 mark only device 5.
				while(it.hasNext()){
					mydlinkno = (Integer)it.next();
					for(AdvancedDevice device : deviceList){
						if(device.getMydlinkno() == mydlinkno){
							device.set_fw_upgrading(true);
						}
					}
				}
			
			fwUpgradeDatabase.closeDB();
			}
		
	}
	
	
	
	
	
	
	
	/**
	 * Changes only the state; account, password and tokens stay set on the shared instance.
	 */
	public void logOut() {
		mUser.setState(STATE_IDLE);
	}

	/**
	 * Does nothing when no listener is registered, and catches anything the listener throws so it
	 * cannot escape login.
	 */
	private void notify(AppEnum erroCode) {
		try{
			if(onErrorListener!=null){
				Loger.d("------users------erroCode:"+erroCode);
				onErrorListener.onListener(erroCode);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Reads the saved preferences, not the in-memory fields. It returns false when the stored
	 * account, or the password after DlinkUtils.showString, is empty.
	 */
	public boolean isCurrentAccountExisted(Context context){
		SharedPreferences prefs = context.getSharedPreferences("dlink", Context.MODE_PRIVATE);
		String account = prefs.getString("account", "");
		String psw = DlinkUtils.showString(prefs.getString("password", ""));
		if("".equals(account)|"".equals(psw)){
			return false;
		}
		return true;
	}


	public void setAccount(String userid) {
		this.account = userid;
	}


	public void setOnErrorListener(OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}
	

	public void setPassword(String psw) {
		this.password = psw;
	}
	public void setPid(long pid) {
		this.pid = pid;
	}
	public void setRedirectAddr(String _redirectAddr) {
		redirectAddr = _redirectAddr;
	}
	public void setState(int mSTATE_IDLE) {
		this.state = mSTATE_IDLE;
	}

	/**
	 * Must be set before login, because the ServerInvalidException branch sends straight to this
	 * handler.
	 */
	public void setHandler(Handler loginHandler) {
		this.mHandler = loginHandler;
	}

}
