/*
 * A variant of BottomBarFragment whose toolbar can also show a third, extra icon button.
 * setBarConfig repeats the base toolbar build: it fills unset colors, hides the system action bar,
 * picks a layout by API level and shows an icon or text on each side. It also shows the extra icon
 * when extraIconRes is nonzero. Every toolbar button, the extra icon included, is routed through
 * ExtraButtonClickListener to onLeftButtonClick, onRightButtonClick or the abstract
 * onExtraButtonClick.
 */
package app.host;

import android.app.ActionBar;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.resource2.ColorIds;
import app.resource2.Ids;
import app.resource2.LayoutIds;

public abstract class ExtraButtonFragment extends BottomBarFragment {

	/**
	 * The icon and the text button on each side share one handler, since only one of the two is
	 * ever visible.
	 */
	public class ExtraButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			if ((id == Ids.toolbarLeftIcon) || (id == Ids.toolbarLeftText)) {
				onLeftButtonClick();
			}
			else if ((id == Ids.toolbarRightIcon) || (id == Ids.toolbarRightText)) {
				onRightButtonClick();
			}
			else if (id == Ids.toolbarExtraIcon) {
				onExtraButtonClick();
			}
		}
	}

	protected abstract void onExtraButtonClick();
		
	@Override
	protected void setBarConfig(ToolbarConfig config) {
		if (config != null) {
			// Zero means "unset" and is replaced by the resource color.
			if (config.backgroundColor == 0)
		    	config.backgroundColor = getResources().getColor(ColorIds.toolbarBackground); // BACKGROUND COLOR
			
			if (config.titleColor == 0)
				config.titleColor = getResources().getColor(ColorIds.toolbarTitle); // TITLE COLOR
			
			if (config.leftTextColor == 0)
				config.leftTextColor = getResources().getColor(ColorIds.toolbarLeftText); // LEFT TEXT COLOR
			
			if (config.rightTextColor == 0)
				config.rightTextColor = getResources().getColor(ColorIds.toolbarRightText); // RIGHT TEXT COLOR
		}
		  
	    ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			if (actionBar.isShowing())
				actionBar.hide();  // HIDE SYSTEM ACTION BAR				
		}
		
	    LayoutInflater li = LayoutInflater.from(getActivity());
        View view = null;
		
        // On API level 35 and above the host setting picks the layout; lower levels always use the
        // default toolbar.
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
        	        
        // INVISIBLE keeps each button's space, so the layout stays fixed whichever ones are shown.
        leftImgButton.setVisibility(View.INVISIBLE);
        rightImgButton.setVisibility(View.INVISIBLE);
        extraImgButton.setVisibility(View.INVISIBLE);
        leftTxtButton.setVisibility(View.INVISIBLE);
        rightTxtButton.setVisibility(View.INVISIBLE);

        leftImgButton.setOnClickListener(new ExtraButtonClickListener());
        rightImgButton.setOnClickListener(new ExtraButtonClickListener());
        // The extra icon is wired here, which the base toolbar does not do.
        extraImgButton.setOnClickListener(new ExtraButtonClickListener());
        leftTxtButton.setOnClickListener(new ExtraButtonClickListener());
        rightTxtButton.setOnClickListener(new ExtraButtonClickListener());
        
        // ACTION BAR IS VISIBLE
        if (config != null) {
	        txtTitle.setText(config.title);
	        txtTitle.setTextColor(config.titleColor);
	        
	        view.setBackgroundColor(config.backgroundColor);
	        
			// A nonzero icon wins over text; the text button appears only when there is no icon
			// and the text is non-empty.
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
			
			// The extra icon has no text fallback and stays hidden when extraIconRes is 0.
			if (config.extraIconRes != 0) {
				extraImgButton.setBackgroundResource(config.extraIconRes);
				extraImgButton.setVisibility(View.VISIBLE);					
			}
								
	        // Clearing first makes repeated calls replace the toolbar.
	        contentContainer.removeAllViews();
			contentContainer.addView(view);
			contentContainer.setVisibility(View.VISIBLE);
		}
		else { // ACTION BAR IS GONE
			txtTitle.setText("");
			contentContainer.setVisibility(View.GONE);
		}		
	}
}
