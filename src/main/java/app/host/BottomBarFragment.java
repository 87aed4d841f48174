/*
 * Builds a page with a custom top toolbar, the subclass's own layout in the middle and a bottom
 * bar that shows an OK button, a left/right pair or a custom area. onCreateView inflates the
 * shared base layout and puts the layout from getLayoutId into its child container. It then looks
 * up the bars and buttons, wires the bottom buttons to BottomBarClickListener, applies
 * createBottomBarConfig and finally createBarConfig. setBarConfig fills unset colors from
 * resources, hides the system action bar, inflates a toolbar layout chosen by API level and host
 * setting, and places it in contentContainer. Bottom clicks reach onOkClick, onLeftButtonClick2
 * and onRightButtonClick2, while toolbar clicks go through ToolbarClickListener to
 * onLeftButtonClick and onRightButtonClick.
 */
package app.host;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resource2.ColorIds;
import app.resource2.Ids;
import app.resource2.LayoutIds;

public abstract class BottomBarFragment extends FragmentBase {

	/**
	 * Each mode picks which one of the three sub-bars applyBottomBarConfig shows; BOTTOMBAR_GONE
	 * hides the whole bottom bar.
	 */
	public enum BottomBarMode 		
	{
		BOTTOMBAR_GONE, // HIDE ALL
		BOTTOMBAR_ONLY_OK, // HIDE EXCEPT OK BUTTON
		BOTTOMBAR_BUTTON_LR, // LEFT + RIGHT BUTTON
		BOTTOMBAR_CUSTOM // CONTENT MUST BE ADDED BY CHILD FRAGMENT
	};
	
	/**
	 * Holds the toolbar view built by setBarConfig, and is GONE when that config is null;
	 * protected so subclasses can rebuild its contents.
	 */
	protected FrameLayout contentContainer;
	/**
	 * Assigned in onCreateView from getLayoutId, so it is null before the view exists.
	 */
	private View contentView; // FRAGMENT CHILD VIEW
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private LinearLayout okBar;
    private LinearLayout dualBar;
    private LinearLayout customBar;
    
    /**
     * Assigned in onCreateView; setOkEnabled and setRightButtonsEnabled must only be called after
     * that.
     */
    private Button okButton;
    private Button leftButton;
    private Button rightButton;
    
	/**
	 * Read once in onCreateView; returning false makes topBar GONE.
	 */
	protected boolean isTopBarVisible() { return true; }
    /**
     * Called on every onCreateView; returning null hides the bottom bar entirely.
     */
    protected abstract BottomBarConfig createBottomBarConfig();	
    protected void onOkClick() {}
    protected void onLeftButtonClick2() {}
    protected void onRightButtonClick2() {}
    
	/**
	 * One listener class serves all three bottom buttons by switching on the view id; any other id
	 * is ignored.
	 */
	public class BottomBarClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			if (id == Ids.okButton) {
				onOkClick();
			}
			else if (id == Ids.leftButton) {
				onLeftButtonClick2();
			}
			else if (id == Ids.rightButton) {
				onRightButtonClick2();
			}				
		}
	}
	
	/**
	 * With the defaults a fresh config hides the bar, and each text is used only by the mode that
	 * shows its button. As a non-static inner class it needs an enclosing fragment instance to be
	 * created.
	 */
	public class BottomBarConfig {
		public BottomBarMode mode = BottomBarMode.BOTTOMBAR_GONE;
		public String okText = "OK";
	    public String leftText = "Cancel";
	    public String rightText = "Apply";
	}
		
	@Override
	protected ToolbarConfig createBarConfig() {
		return null;
	}

	@Override
	protected void setBarConfig(ToolbarConfig config) {
		// Any exception while building the toolbar is only printed; the steps after the failure
		// are skipped and contentContainer keeps whatever it showed before.
		try {
			if (config != null) {
				// Zero means "unset", so each such color is replaced from the app's color
				// resources; as a result, a color value of exactly zero can never be requested.
				if (config.backgroundColor == 0)
			    	config.backgroundColor = getResources().getColor(ColorIds.toolbarBackground); // BACKGROUND COLOR
				
				if (config.titleColor == 0)
					config.titleColor = getResources().getColor(ColorIds.toolbarTitle); // TITLE COLOR
				
				if (config.leftTextColor == 0)
					config.leftTextColor = getResources().getColor(ColorIds.toolbarLeftText); // LEFT TEXT COLOR
				
				if (config.rightTextColor == 0)
					config.rightTextColor = getResources().getColor(ColorIds.toolbarRightText); // RIGHT TEXT COLOR
			}
			  
		    // The system action bar is hidden so only this custom toolbar is visible.
		    ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				if (actionBar.isShowing())
					actionBar.hide();  // HIDE SYSTEM ACTION BAR				
			}
			
		    LayoutInflater li = LayoutInflater.from(getActivity());
	        View view = null;
			
	        // On API level 35 and above the host setting chooses between two toolbar layouts;
	        // lower levels always use the default one.
	        if (Build.VERSION.SDK_INT >= 35) {
		        if (HostActivity.useDefaultToolbarLayout(getContext()) == true) {		        	
		        	view = li.inflate(LayoutIds.toolbar, null);
		        }
		        else {
		        	view = li.inflate(LayoutIds.toolbarSecondary, null);
		        }
	        }
	        else {
	        	view = li.inflate(LayoutIds.toolbar, null);
	        }
	        
	        TextView txtTitle = (TextView) view.findViewById(Ids.toolbarTitle);
	        
	        ImageButton leftImgButton = (ImageButton) view.findViewById(Ids.toolbarLeftIcon);
	        ImageButton rightImgButton = (ImageButton) view.findViewById(Ids.toolbarRightIcon);
			ImageButton extraImgButton = (ImageButton) view.findViewById(Ids.toolbarExtraIcon);			
	        Button leftTxtButton = (Button) view.findViewById(Ids.toolbarLeftText);
	        Button rightTxtButton = (Button) view.findViewById(Ids.toolbarRightText);
	        	        
	        // All buttons start INVISIBLE rather than GONE, so they keep their space and the title
	        // does not shift; only configured ones are shown below. The extra icon is never made
	        // visible here.
	        leftImgButton.setVisibility(View.INVISIBLE);
	        rightImgButton.setVisibility(View.INVISIBLE);
	        extraImgButton.setVisibility(View.INVISIBLE);
	        leftTxtButton.setVisibility(View.INVISIBLE);
	        rightTxtButton.setVisibility(View.INVISIBLE);

	        // The extra icon gets no listener in this class.
	        leftImgButton.setOnClickListener(new ToolbarClickListener());
	        rightImgButton.setOnClickListener(new ToolbarClickListener());
	        leftTxtButton.setOnClickListener(new ToolbarClickListener());
	        rightTxtButton.setOnClickListener(new ToolbarClickListener());
	        
	        // ACTION BAR IS VISIBLE
	        if (config != null) {
		        txtTitle.setText(config.title);
		        txtTitle.setTextColor(config.titleColor);
		        
		        view.setBackgroundColor(config.backgroundColor);
		        
				// An icon takes precedence over text: a nonzero leftIconRes shows the image button
				// and leftText is ignored. For example, leftIconRes 0 with leftText "Back" shows
				// the text button in leftTextColor, and an empty text shows nothing.
				if (config.leftIconRes != 0) {
					leftImgButton.setBackgroundResource(config.leftIconRes);
					leftImgButton.setVisibility(View.VISIBLE);					
				}	
				else {
					if (!config.leftText.isEmpty()) {
						leftTxtButton.setText(config.leftText);
						leftTxtButton.setTextColor(config.leftTextColor);
						
						leftTxtButton.setBackgroundColor(config.backgroundColor);
						leftTxtButton.setVisibility(View.VISIBLE);
					}
				}
				
				if (config.rightIconRes != 0) {
					rightImgButton.setBackgroundResource(config.rightIconRes);
					rightImgButton.setVisibility(View.VISIBLE);					
				}
				else {
					if (!config.rightText.isEmpty()) {
						rightTxtButton.setText(config.rightText);
						rightTxtButton.setTextColor(config.rightTextColor);
						
						rightTxtButton.setBackgroundColor(config.backgroundColor);
						rightTxtButton.setVisibility(View.VISIBLE);
					}
				}
									
		        // Old views are removed first, so calling again replaces the toolbar instead of
		        // stacking a second one.
		        contentContainer.removeAllViews();
				contentContainer.addView(view);
				contentContainer.setVisibility(View.VISIBLE);
			}
			else { // ACTION BAR IS GONE
				// With no config the inflated view is never attached; only the container is
				// hidden.
				txtTitle.setText("");
				contentContainer.setVisibility(View.GONE);
			}		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	protected View getContentView() {
		return contentView;
	}
	
	protected ViewGroup getTopBar() {
		return topBar;
	}
	
	public ViewGroup getContentContainer() {
		return contentContainer;
	}
	
	protected void setOkEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
	}
	
	/**
	 * Sets both buttons of the dual bar, left and right.
	 */
	protected void setRightButtonsEnabled(boolean leftEnabled, boolean rightEnabled) {
		leftButton.setEnabled(leftEnabled);
		rightButton.setEnabled(rightEnabled);
	}
	
	/**
	 * Each call first hides all three sub-bars and then shows one, so switching modes at runtime
	 * leaves no stale bar visible.
	 */
	protected void applyBottomBarConfig(BottomBarConfig config) {
		if (config != null) {
		    bottomBar.setVisibility(View.VISIBLE);
		    
		    okBar.setVisibility(View.GONE);
			dualBar.setVisibility(View.GONE);
			customBar.setVisibility(View.GONE);
			
			if (config.mode == BottomBarMode.BOTTOMBAR_ONLY_OK) {
				okBar.setVisibility(View.VISIBLE);
				okButton.setText(config.okText);
				return;
			}
			else if (config.mode == BottomBarMode.BOTTOMBAR_BUTTON_LR) {
				dualBar.setVisibility(View.VISIBLE);
				leftButton.setText(config.leftText);
				rightButton.setText(config.rightText);
				return;
			}
			else if (config.mode == BottomBarMode.BOTTOMBAR_CUSTOM) {
				customBar.setVisibility(View.VISIBLE);
				return;
			}
			
			// Reached only for BOTTOMBAR_GONE, the one mode without its own branch.
			bottomBar.setVisibility(View.GONE);
		}
		else {
			bottomBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View rootView = null;
        // The base layout supplies the child container, the toolbar container, the top bar and the
        // three bottom sub-bars found below.
        rootView = inflater.inflate(LayoutIds.fragmentBase, container, false);
		
		FrameLayout childContainer = (FrameLayout) rootView.findViewById(Ids.childContainer);
		// The parent is passed only for layout params (attach is false), and the view is then
		// added explicitly.
		contentView = LayoutInflater.from(getActivity()).inflate(getLayoutId(), childContainer, false);	
		childContainer.addView(contentView);
		
		contentContainer = (FrameLayout) rootView.findViewById(Ids.toolbarContainer);
		
		topBar = (LinearLayout) rootView.findViewById(Ids.topBar);
		if (isTopBarVisible())
			topBar.setVisibility(View.VISIBLE);
		else
			topBar.setVisibility(View.GONE);
				
		bottomBar = (LinearLayout) rootView.findViewById(Ids.bottomBar);
		okBar = (LinearLayout) rootView.findViewById(Ids.okBar);
		dualBar = (LinearLayout) rootView.findViewById(Ids.dualBar);
		customBar = (LinearLayout) rootView.findViewById(Ids.customBar);
		
		// Each button is looked up inside its own sub-bar.
		okButton = (Button) okBar.findViewById(Ids.okButton);
		leftButton = (Button) dualBar.findViewById(Ids.leftButton);
		rightButton = (Button) dualBar.findViewById(Ids.rightButton);
		
		okButton.setOnClickListener(new BottomBarClickListener());
		leftButton.setOnClickListener(new BottomBarClickListener());
		rightButton.setOnClickListener(new BottomBarClickListener());

		// Both configs are applied only after every field above is assigned, because
		// applyBottomBarConfig and setBarConfig use them.
		applyBottomBarConfig(createBottomBarConfig());	
	    setBarConfig(createBarConfig());
				
		return rootView;
	}

}
