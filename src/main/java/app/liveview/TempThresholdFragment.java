/*
 * Edits the temperature unit and the low and high thresholds for one camera directly in the shared
 * CameraSettings from CameraData, so TempDetectionFragment sees the changes when it resumes.
 * onCreateView wires the two unit buttons and the two value labels to onClick and shows the
 * current values. onClick either converts both thresholds to the other unit or opens a dialog with
 * two number pickers whose confirm writes the chosen values. The toolbar and bottom-bar button
 * hooks do nothing here.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import com.drarano.mydlink.common.DeviceUtils;
import app.device.CameraData;
import app.device.CameraSettings;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class TempThresholdFragment extends BottomBarFragment implements View.OnClickListener {
	/**
	 * Taken from the shared data in onCreateView before the base view is built; createBarConfig
	 * reads it.
	 */
	private CameraData cameraData;
	private CameraSettings settings;
	private Button celsiusButton;
	private Button fahrenheitButton;
	private TextView lowValue;
	private TextView highValue;

	//----[Temperature threshold config Dialog]-------------------------------
	private CustomDialog dialog;

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig barConfig = new FragmentBase.ToolbarConfig();
		
		barConfig.backgroundColor = cameraData.getBackgroundColor();
		barConfig.titleColor = cameraData.getTitleColor();
		barConfig.title = getString(StringIds.temperature_threshold);
		
		return barConfig;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.temp_threshold;
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		return null;
	}

	@Override
	protected void onLeftButtonClick() {
		
	}

	@Override
	protected void onLeftButtonClick2() {
		
	}

	@Override
	protected void onOkClick() {
		
	}

	@Override
	protected void onRightButtonClick() {
		
	}

	@Override
	protected void onRightButtonClick2() {
		
	}
	
	/**
	 * Formats both values with the unit name chosen by settings.celsius, so callers must switch
	 * the unit flag before calling.
	 */
	private void showThresholds(int low, int high) {
		String unit = getString(settings.celsius ? StringIds.unit_celsius : StringIds.unit_fahrenheit);
		
		String lowStr = low + " " + unit;
		String highStr = high + " " + unit;
		
		lowValue.setText(lowStr);
		highValue.setText(highStr);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		// Only a change of unit acts, and pressing the unit already selected does nothing. Both
		// thresholds are converted, rounded to whole degrees in settings and then redisplayed.
		if (viewId == ViewIds.celsius_button && settings.celsius != true) {
			settings.celsius = true;
			
			celsiusButton.setSelected(true);
			fahrenheitButton.setSelected(false);
			
			settings.lowThreshold = Math.round(DeviceUtils.toCelsius(settings.lowThreshold));
			settings.highThreshold = Math.round(DeviceUtils.toCelsius(settings.highThreshold));
			
			showThresholds(settings.lowThreshold, settings.highThreshold);
		}
		else if (viewId == ViewIds.fahrenheit_button && settings.celsius == true) {
			settings.celsius = false;
			
			celsiusButton.setSelected(false);
			fahrenheitButton.setSelected(true);
			
			settings.lowThreshold = Math.round(DeviceUtils.toFahrenheit(settings.lowThreshold));
			settings.highThreshold = Math.round(DeviceUtils.toFahrenheit(settings.highThreshold));
			
			showThresholds(settings.lowThreshold, settings.highThreshold);
		}
		else if (viewId == ViewIds.low_value || viewId == ViewIds.high_value) {
			// A new picker layout is inflated on each click on either value, so both pickers
			// always appear together.
			View pickerView = LayoutInflater.from(getActivity()).inflate(LayoutIds.threshold_picker, null);

			final NumberPicker lowPicker = (NumberPicker)pickerView.findViewById(ViewIds.low_picker);
			// Blocking descendant focus keeps the picker's text field from taking focus, so values
			// are chosen by scrolling rather than typing.
			lowPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			lowPicker.setWrapSelectorWheel(false);
			// The ranges depend on the unit: in Celsius the low runs 0 to 44 and the high 1 to 45,
			// in Fahrenheit 32 to 112 and 33 to 113. With wrapping off, setValue clamps a stored
			// value outside its range, so a Celsius low of 50 shows as 44.
			if (settings.celsius == true) {
				lowPicker.setMinValue(0);
				lowPicker.setMaxValue(44);
				lowPicker.setValue(settings.lowThreshold);
			}
			else {
				lowPicker.setMinValue(32);
				lowPicker.setMaxValue(112);
				lowPicker.setValue(settings.lowThreshold);
			}
			
			final NumberPicker highPicker = (NumberPicker)pickerView.findViewById(ViewIds.high_picker);
			highPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			highPicker.setWrapSelectorWheel(false);
			if (settings.celsius == true) {
				highPicker.setMinValue(1);
				highPicker.setMaxValue(45);
				highPicker.setValue(settings.highThreshold);
			}
			else {
				highPicker.setMinValue(33);
				highPicker.setMaxValue(113);
				highPicker.setValue(settings.highThreshold);
			}
			
			dialog = ((HostActivity)getActivity()).createViewDialog(pickerView, getString(StringIds.temperature_threshold), getString(StringIds.cancel), getString(StringIds.ok), new CustomDialog.DialogActionListener() {

				@Override
				public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
				}

				@Override
				public void onItemClick2(AdapterView parent, View view, int position, long id) {
				}

				@Override
				public void onViewClick(View view) {
					if ((Integer) view.getTag() == CustomDialog.TAG_ID_1701) {	// Cancel button
						dialog.dismiss();
					} else if ((Integer) view.getTag() == CustomDialog.TAG_ID_1700) {	// Confirm button
						// Confirm shows and stores both picker values as they are; cancel leaves
						// settings untouched.
						showThresholds(lowPicker.getValue(), highPicker.getValue());
						settings.lowThreshold = lowPicker.getValue();
						settings.highThreshold = highPicker.getValue();
						dialog.dismiss();
					}
				}
			}, false);
			dialog.show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cameraData = (CameraData)getData("id_camera_data");
		settings = cameraData.getSettings();
		
		// The shared settings are read before super.onCreateView; the views are then looked up
		// under getContentView.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		celsiusButton = (Button)getContentView().findViewById(ViewIds.celsius_button);
		fahrenheitButton = (Button)getContentView().findViewById(ViewIds.fahrenheit_button);
		lowValue = (TextView)getContentView().findViewById(ViewIds.low_value);
		highValue = (TextView)getContentView().findViewById(ViewIds.high_value);
		
		celsiusButton.setOnClickListener(this);
		fahrenheitButton.setOnClickListener(this);
		lowValue.setOnClickListener(this);
		highValue.setOnClickListener(this);
		
		// Exactly one unit button is selected, matching settings.celsius.
		celsiusButton.setSelected(settings.celsius);
		fahrenheitButton.setSelected(!settings.celsius);
		
		showThresholds(settings.lowThreshold, settings.highThreshold);
		
		return view;
	}

	@Override
	public void onDestroy() {
		// Closes a threshold dialog left open so it is not shown after the fragment is gone.
		if ((dialog != null) && (dialog.isShowing() == true))
			dialog.dismiss();
		super.onDestroy();
	}
	
	
}
