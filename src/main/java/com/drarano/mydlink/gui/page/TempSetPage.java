/*
 * A settings page that shows a temperature range as two integers and lets the user switch their
 * unit between Celsius and Fahrenheit. Celsius starts selected. Each switch converts both shown
 * numbers in place, relabels both unit fields and swaps the button colours. The back key is
 * consumed: on tablets the page asks its responder for the default page, and on phones it stops
 * itself.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;

public class TempSetPage extends PageView{
	
	private TextView temp_set_top_title;
	private Button temp_c_btn,temp_f_btn;
	private LinearLayout temp_show_layout;
	private TextView temp_from,temp_from_unit, temp_to, temp_to_unit;
	public TempSetPage(Context context) {
		super(context);
		initView();
		initListeners();
	}

	public TempSetPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		initListeners();
	}

	public TempSetPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		initListeners();
	}
	
	private void initView(){		
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		view = inflater.inflate(R.layout.page_temp_set, null);
		this.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		temp_set_top_title = (TextView)findViewById(R.id.temp_set_top_title);
		// The page's own title is hidden on tablets and shown on phones.
		if(DeviceInfo.isTablet(getContext())){
			temp_set_top_title.setVisibility(View.GONE);
		}else{
			temp_set_top_title.setVisibility(View.VISIBLE);
		}
		temp_c_btn = (Button)findViewById(R.id.temp_c_btn);
		// Marking Celsius as selected at start means the shown values are read as Celsius, and the
		// Celsius listener ignores clicks until Fahrenheit has been chosen.
		temp_c_btn.setSelected(true);
		temp_f_btn = (Button)findViewById(R.id.temp_f_btn);
		temp_show_layout = (LinearLayout)findViewById(R.id.temp_show_layout);
		
		temp_from = (TextView)findViewById(R.id.temp_from);
		temp_from_unit = (TextView)findViewById(R.id.temp_from_unit);
		temp_to = (TextView)findViewById(R.id.temp_to);
		temp_to_unit = (TextView)findViewById(R.id.temp_to_unit);
	}
	
	private void initListeners(){
		
		temp_c_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Boolean isSelected = v.isSelected();
				// A click on the button that is already selected does nothing, so repeated clicks
				// never convert the same values twice.
				if(!isSelected){
					v.setSelected(true);
					temp_f_btn.setSelected(false);
					showCBtnClicked();
					
					// Both texts must hold plain integers, because Integer.valueOf throws on
					// anything else; for example 77 becomes fToc(77) = 25.
					int from = fToc(Integer.valueOf(String.valueOf(temp_from.getText())));
					int to = fToc(Integer.valueOf(String.valueOf(temp_to.getText())));
					
					changeShowTempLayout(from, to, "°C");
				}
			}
		});
		
		temp_f_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Boolean isSelected = v.isSelected();
				if(!isSelected){
					v.setSelected(true);
					temp_c_btn.setSelected(false);
					showFBtnClicked();
					
					// For example 25 becomes cTof(25) = 77.
					int from = cTof(Integer.valueOf(String.valueOf(temp_from.getText())));
					int to = cTof(Integer.valueOf(String.valueOf(temp_to.getText())));
					
					changeShowTempLayout(from, to, "°F");
				}
			}
		});
	
		// Consumes clicks on the temperature display
		temp_show_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	private void changeShowTempLayout(int from, int to, String unit){
		temp_from.setText(String.valueOf(from));
		temp_to.setText(String.valueOf(to));
		temp_from_unit.setText(unit);
		temp_to_unit.setText(unit);
	}
	
	private int cTof(int c){
		// The cast truncates toward zero, so 26°C gives 78.8 and becomes 78.
		return (int)(c * 1.8 + 32);
	}
	
	private int fToc(int f){
		// Truncation makes a round trip drift: 26°C becomes 78°F, and 78°F gives 46 / 1.8 = 25.5,
		// which becomes 25°C.
		return (int) ((f-32)/1.8);
	}
	
	/**
	 * The selected button is drawn white on black and the other black on light gray;
	 * showFBtnClicked applies the mirror image.
	 */
	private void showCBtnClicked(){
		temp_c_btn.setTextColor(getResources().getColor(R.color.white));
		temp_c_btn.setBackgroundColor(getResources().getColor(R.color.black));
		temp_f_btn.setTextColor(getResources().getColor(R.color.black));
		temp_f_btn.setBackgroundColor(getResources().getColor(R.color.lightgray2));
	}
	
	private void showFBtnClicked(){
		temp_c_btn.setTextColor(getResources().getColor(R.color.black));
		temp_c_btn.setBackgroundColor(getResources().getColor(R.color.lightgray2));
		temp_f_btn.setTextColor(getResources().getColor(R.color.white));
		temp_f_btn.setBackgroundColor(getResources().getColor(R.color.black));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;		
		// Only the back key is handled here; other keys go to PageView.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(DeviceInfo.isTablet(getContext())){
				Bundle bundle = new Bundle();
				bundle.putBoolean("defaultPage", true);
				notifyResponder(bundle);								
			}else{
				stopPage();
			}
			// Returning true on either branch consumes the back event.
			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
