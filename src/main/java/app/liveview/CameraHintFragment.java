/*
 * Shows a hint picture and text chosen by an integer hint type, with no top bar. The host must
 * call setHintType before the view is created, because onCreateView reads the type once. That call
 * fills the image and the text and, for types 2 and 3, installs a bottom bar with a single OK
 * button. Pressing OK passes the selected camera from the shared camera data to the host activity,
 * then asks it to clear the selection.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.CameraData;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

public class CameraHintFragment extends BottomBarFragment{
	/**
	 * -1 matches no hint. A fragment created without setHintType keeps the layout's own image and
	 * text and gets no OK bar.
	 */
	private int hintType = -1;
	private ImageView hintImage;
	private TextView hintText;
	/**
	 * Created on first use and then reused, so rebuilding the view reuses one config object.
	 */
	private BottomBarConfig bottomBar5;
	private CameraData cameraData;
	
	/**
	 * Selects the hint shown by this fragment (1, 2 or 3).
	 */
	public void setHintType(int type){
		// Only onCreateView reads this. A change made after the view exists shows nothing until
		// the view is built again.
		hintType = type;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fetched before super.onCreateView so that it is already set if the base class asks
		// createBarConfig, which reads colors from it, for the toolbar during that call.
		cameraData = (CameraData) this.getData("id_camera_data");
		View result = super.onCreateView(inflater, container, savedInstanceState);
		hintImage = (ImageView) getContentView().findViewById(ViewIds.hint_image);
		hintText = (TextView) getContentView().findViewById(ViewIds.hint_text);

		if( hintType == 1 ){
			hintImage.setImageDrawable( getResources().getDrawable(DrawableIds.hint_type1_image));
			hintText.setText(StringIds.hint_type1_text);
		}
		else if(hintType == 2){
			hintImage.setImageDrawable( getResources().getDrawable(DrawableIds.hint_type2_image));
			hintText.setText(StringIds.hint_type2_text);
			if(bottomBar5==null)
				bottomBar5 = new BottomBarConfig();
			bottomBar5.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
			bottomBar5.okText = this.getString(StringIds.ok_button);
			applyBottomBarConfig(bottomBar5);
		}else if(hintType == 3){
			hintImage.setImageDrawable( getResources().getDrawable(DrawableIds.hint_type3_image));
			hintText.setText(StringIds.hint_type3_text);
			if(bottomBar5==null)
				bottomBar5 = new BottomBarConfig();
			bottomBar5.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
			bottomBar5.okText = this.getString(StringIds.ok_button);
			applyBottomBarConfig(bottomBar5);
		}
		return result;
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.camera_hint;
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	/**
	 * No bar by default; only hint types 2 and 3 install one in onCreateView.
	 */
	@Override
	protected BottomBarConfig createBottomBarConfig() {
		return null;
	}

	@Override
	protected void onLeftButtonClick2() {
	}
	
	@Override
	protected void onLeftButtonClick() {
	}

	@Override
	protected void onRightButtonClick2() {
	}

	@Override
	protected void onRightButtonClick() {

	}
	
	/**
	 * The selected camera is sent first and the selection cleared second. cameraData must be set,
	 * so this relies on onCreateView having run.
	 */
	@Override
	protected void onOkClick() {
		((HostActivity) this.getActivity()).sendEvent("id_change_cam_wifi_status", (Object)this.cameraData.getSelectedCamera());
		((HostActivity) this.getActivity()).sendEvent("id_updatedevice_clearselection", (Object)null);
	}

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		ToolbarConfig config = new ToolbarConfig();
		config.backgroundColor = cameraData.getPrimaryColor();
		config.titleColor = cameraData.getSecondaryColor();
		config.title = this.getString(StringIds.camera_hint_title);
		return config;
	}
}
