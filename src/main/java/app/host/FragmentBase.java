/*
 * A base class for fragments shown by HostActivity. Each helper casts getActivity() to
 * HostActivity and forwards to it: data access through the DataManager, navigation, messages and
 * listener registration. openFragment, openFragmentAnimated and navigateBack go to a
 * ChildEventListener when one is set, and otherwise to the host. The fragment registers with the
 * host either from attach to detach or from resume to pause, depending on the host's
 * registersOnAttach. onCreateView applies the toolbar config and then inflates getLayoutId.
 */
package app.host;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

import app.log.AppLog;
import app.resource2.Ids;

public abstract class FragmentBase extends Fragment implements HostActivity.HostDataListener {
	/**
	 * While set, openFragment, openFragmentAnimated and navigateBack report to this listener
	 * instead of the host; setting it to null restores host routing.
	 */
	protected ChildEventListener childListener;
	protected DataListener dataListener;
    protected void setBarConfig(ToolbarConfig config) {}
    protected abstract ToolbarConfig createBarConfig();
    protected abstract int getLayoutId();
    protected void onLeftButtonClick() {}
    protected void onRightButtonClick() {}
    private final String logTag = "FragmentBase";
	private Fragment rootFragment;
	
	/**
	 * Any failure, such as a detached fragment or a non-HostActivity host, is logged and yields
	 * null, so a null result may mean failure.
	 */
	protected Object getData(String key) {
		try {			
			return ((HostActivity) getActivity()).getDataManager().getData(key);
		}
		catch(Exception e) {
			AppLog.logError(logTag, "getData", e.getMessage());
			e.printStackTrace();
			
			return null;
		}
	}
	
	/**
	 * Returns false on failure, otherwise whatever writeData reports.
	 */
	protected boolean saveData(String key, Serializable value) {
		try {
			return ((HostActivity) getActivity()).getDataManager().writeData(getActivity(), key, value);
		}
		catch(Exception e) {
			AppLog.logError(logTag, "writeData", e.getMessage());
			e.printStackTrace();
			
			return false;
		}
	}

	/**
	 * Failures are only logged, so the caller cannot tell that the write was lost.
	 */
	protected void setData(String key, Object value) {
		try {			
			 ((HostActivity) getActivity()).getDataManager().setData(key, value);
		}
		catch(Exception e) {
			AppLog.logError(logTag, "setData", e.getMessage());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns null if the host cannot be reached.
	 */
	protected DataManager getDataManager() {
		try {			
			return ((HostActivity) getActivity()).getDataManager();
		}
		catch(Exception e) {
			AppLog.logError(logTag, "getDataMgr", e.getMessage());
			e.printStackTrace();
			
			return null;
		}		
	}

	public void openFragment(Fragment fragment, String tag) {
		if (childListener == null) {
			((HostActivity) getActivity()).openFragment(fragment, tag);
		}
		else {
			childListener.onFragmentPush(this, fragment, tag);	
		}
	}

	public void openFragmentAnimated(Fragment fragment, String tag, 
			int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
		if (childListener == null) {
			((HostActivity) getActivity()).openFragmentAnimated(fragment, tag, 
					enterAnim, exitAnim, popEnterAnim, popExitAnim);
		}
		else {
			childListener.onFragmentPushAnimated(this, fragment, tag, 
					enterAnim, exitAnim, popEnterAnim, popExitAnim);	
		}		
	}

	/**
	 * Always goes to the host, even when a child listener is set, and passes 0 for all four
	 * animations.
	 */
	public void pushFragment(Fragment fragment, String tag) {
        ((HostActivity) getActivity()).pushFragment(fragment, tag, 0, 0, 0, 0);
	}
	
	public void controlHost(int msgId, Object object) {
		((HostActivity) getActivity()).handleControl(msgId, object);
	}
	
	public void finishHost() {
        ((HostActivity) getActivity()).finishHost();
	}
	
	public Fragment getCurrentFragment() {
		return ((HostActivity) getActivity()).getCurrentFragment();
	}

	/**
	 * Only the listener is told when one is set; the host's goBack is not called.
	 */
	public void navigateBack() {
		if (childListener == null) {
			((HostActivity) getActivity()).goBack();
		}
		else {
			childListener.onFragmentBack(this);	
		}
	}
	
	/** Back to the page shown under tag (the names pages call it by). */
	public void popBackStackTo(String tag) { ((HostActivity) getActivity()).navigateTo(tag); }
	/**
	 * These aliases all reach the host's navigateTo directly and ignore the child listener.
	 */
	public void popToFragment(String tag) { popBackStackTo(tag); }
	public void returnToFragment(String tag) { popBackStackTo(tag); }
	public void showFragment(String tag) { popBackStackTo(tag); }
	/**
	 * Goes through openFragment, so it does honor the child listener.
	 */
	public void addFragment(Fragment fragment, String tag) { openFragment(fragment, tag); }

	public void removeFragment(Fragment fragment) {
		((HostActivity) getActivity()).removeFragment(fragment);
	}
	
	public void postHostMsg(int msgId, Object msgObject) {
		((HostActivity) getActivity()).postMessage(msgId, msgObject);
	}
	
	// The names the device list's helpers use for controlHost and postHostMsg.
	public void sendMessage(int msgId, Object object) { controlHost(msgId, object); }
	public void postMessage(int msgId, Object object) { postHostMsg(msgId, object); }

	public void setHostData(String key, Object value) {
		((HostActivity) getActivity()).setHostData(key, value);
	}

	public void clearData(String key) {
		((HostActivity) getActivity()).removeHostData(key);
	}
	
	public void addHostListener(HostActivity.FirmwareCallback listener) {
		((HostActivity) getActivity()).addHostListener(listener);
	}
	
	public void removeHostListener(HostActivity.HostEventListener listener) {
		((HostActivity) getActivity()).removeHostListener(listener);
	}
	
	protected void setChildListener(ChildEventListener listener) {
		try {
			childListener = listener;
		}
		catch(ClassCastException e) {
			AppLog.logError(logTag, "regChildEventListener", e.getMessage());
			e.printStackTrace();
		}	
	}
	
	public void setDataListener(DataListener listener) {
		dataListener = listener;
	}
	
	/**
	 * Zero colors and zero icon ids mean "unset". Subclass setBarConfig methods fill the colors
	 * from resources and show an icon in preference to text.
	 */
	public class ToolbarConfig {
	    public String title = "";
	    public int titleColor = 0;
	    public int backgroundColor = 0;
	    
	    public String leftText = "";
	    public String rightText = "";
	    public int leftTextColor  = 0;
	    public int rightTextColor = 0;
	    
	    public int extraIconRes = 0;
	    public int leftIconRes = 0; 
	    public int rightIconRes = 0;   
	    public app.device.DeviceModel deviceModel;
	    public String deviceName = "";
	}
	
	/**
	 * Only the left and right controls are handled; any other id is ignored.
	 */
	public class ToolbarClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			if ((id == Ids.toolbarLeftIcon) || (id == Ids.toolbarLeftText)) {
				onLeftButtonClick();
			}
			else if ((id == Ids.toolbarRightIcon) || (id == Ids.toolbarRightText)) {
				onRightButtonClick();
			}				
		}		
	}
	
	public interface ChildEventListener {
		public void onFragmentBack(Fragment fragment);
		public void onRootBack();
		public void onFragmentPush(Fragment fragment, Fragment next, String tag);		
		public void onFragmentPushAnimated(Fragment fragment, Fragment next, String tag, 
				int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim);
	}

	public interface DataListener {
		public void onFragmentData(Fragment fragment, Object msgObject);
	}
	
	@Override
	public void onBackKey() {
		// With a listener, onRootBack fires first and navigateBack then calls onFragmentBack, so
		// the listener receives both calls in that order.
		if (childListener != null) {
			childListener.onRootBack();
		}
						
    	navigateBack();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Hosts that register on attach keep the fragment registered until detach
		HostActivity mainActivity = (HostActivity) getActivity();
    	// Hosts that register on attach skip the onResume/onPause registration, so only one of the
    	// two pairs is ever active.
    	if (mainActivity.registersOnAttach()) {
    		mainActivity.registerFragment(this);
    	}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// setBarConfig runs before the layout is inflated, so the base version has no view to
		// touch.
		rootFragment = this;
		setBarConfig(createBarConfig());
		return inflater.inflate(getLayoutId(), container, false);
	}
	
	@Override
	public void onPause() {
		HostActivity mainActivity = (HostActivity) getActivity();
    	// For hosts that do not register on attach, registration covers only resume to pause.
    	if (!mainActivity.registersOnAttach()) {
    		mainActivity.unregisterFragment(this);
    	}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		HostActivity mainActivity = (HostActivity) getActivity();;
    	if (!mainActivity.registersOnAttach()) {
    		mainActivity.registerFragment(this);
    	}
		super.onResume();
	}
	
	@Override
	public void onDetach() {
		HostActivity mainActivity = (HostActivity) getActivity();;
    	if (mainActivity.registersOnAttach()) {
    		mainActivity.unregisterFragment(this);
    	}		
		super.onDetach();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
