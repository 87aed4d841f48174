/*
 * Edits a camera's motion mask and sensitivity through a MotionDetection grid seeded from the
 * camera's RecordSettings, a reset button that clears the grid, a sensitivity seek bar and a
 * thumbnail. Sensitivity is written into RecordSettings as the bar moves, while the mask is
 * written back only by updateMaskState, which runs on back key and on destroy. updateMaskState
 * converts the grid string into a per-model hex format, uppercases it and sets maskChanged by
 * comparing against the values captured when the view was created.
 */
package app.liveview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.Res;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.RecordSettings;
import app.device.DeviceModel;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.AppLog;

import com.drarano.mydlink.fragment.view.MotionDetection;

import java.math.BigInteger;
import java.util.Locale;

public class LullabyFragment extends BottomBarFragment {

	private static String TAG = "LullabyPanel";
	
	private CameraData cameraInfo;
	private CameraDevice camera;
	private MotionDetection motionDetection;
	private TextView maskResetButton;
	private RecordSettings motionSettings;
	private SeekBar sensitivitySeekBar;
    private TextView sensitivityValue;
	private ImageView thumbnail;
	/**
	 * Values captured in onCreateView that updateMaskState compares against to decide maskChanged.
	 */
	private int savedSensitivity = 30;
	private String savedMask = "";

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig cfg = new FragmentBase.ToolbarConfig();
		cfg.backgroundColor = cameraInfo.getBackgroundColor();
		cfg.titleColor = cameraInfo.getTitleColor();
		cfg.title = getString(Res.StringRes.lullabyTitle);
		return cfg;
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutIds.lullabyPanel;
	}

	@Override
	protected void onLeftButtonClick() {
	}

	@Override
	protected void onRightButtonClick() {
	}

	@Override
	protected BottomBarConfig createBottomBarConfig() {
		return null;
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected void onLeftButtonClick2() {
	}

	@Override
	protected void onRightButtonClick2() {
	}

	@Override
	protected void onOkClick() {
	}

	@Override
	public void onBackKey() {
		updateMaskState();
		super.onBackKey();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cameraInfo = (CameraData)getData("id_camera_data");
		camera = cameraInfo.getCameraDevice();
		motionSettings = cameraInfo.getRecordSettings();
		View view = super.onCreateView(inflater, container, savedInstanceState);
		motionDetection = (MotionDetection)getContentView().findViewById(Res.ViewIds.motionDetection);
		motionDetection.setLandCount(5);
		motionDetection.setPortCount(5);
		motionDetection.setMask(motionSettings.mask);
		thumbnail = (ImageView)getContentView().findViewById(Res.ViewIds.thumbnail);
		// In privacy mode the thumbnail is cleared; otherwise a cached bitmap is shown only if one
		// is stored.
		Boolean isPrivacy = (Boolean)getData("id_camera_privacy_mode");
		if (isPrivacy != null && isPrivacy) {
			thumbnail.setImageBitmap(null);
		} else {
			Bitmap bm = (Bitmap)getData("id_camera_thumnail");
			if (bm != null)
				thumbnail.setImageBitmap(bm);
		}
		maskResetButton = (TextView)getContentView().findViewById(Res.ViewIds.resetButton);
		maskResetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the on-screen grid is cleared; the settings keep the old mask until
				// updateMaskState runs.
				motionDetection.clear();
			}
			
		});
		sensitivitySeekBar = (SeekBar)getContentView().findViewById(Res.ViewIds.sensitivitySeekBar);
		sensitivitySeekBar.setProgress(motionSettings.sensitivity);
		sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Written straight into the shared settings, so the new value stands even before
				// updateMaskState runs.
				motionSettings.sensitivity = progress;
                sensitivityValue.setText(motionSettings.sensitivity + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		savedMask = motionSettings.mask;
		savedSensitivity = motionSettings.sensitivity;
		sensitivityValue = (TextView)getContentView().findViewById(Res.ViewIds.sensitivityValue);
		sensitivityValue.setText(motionSettings.sensitivity + "%");

		return view;
	}
	
	@Override
	public void onDestroy() {
		updateMaskState();
		super.onDestroy();
	}

    /**
     * Turns a bit string into hex, one lowercase digit per 4 bits, e.g. "10100001" gives "a1".
     * Null input or a length not divisible by 4 gives "". A group that is not binary throws inside
     * the loop, is logged, and leaves the digits built so far as the result.
     */
    public String binaryToHex(String strVal) {
        String hexVal = "";
        int nTmp;
        String strTmp;
        BigInteger bitBig;
        try{
            if (strVal != null) {
                if (strVal.length() % 4 != 0 )
                    return hexVal;
                nTmp = strVal.length() / 4;
                for( int i = 0; i < nTmp; i++ ) {
                    strTmp = strVal.substring(i*4, (i*4)+4) ;
                    bitBig = new BigInteger(strTmp, 2 )  ;
                    hexVal = hexVal + bitBig.toString(16) ;
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
            AppLog.log(TAG, "binary_to_hex", "Exception: "+ex.getMessage());
        }
        return hexVal;
    }

	/**
	 * Recomputes everything from the grid, so the back-key and destroy calls give the same result
	 * when the grid is unchanged. Models other than NIPCA and APPRO keep the raw grid string,
	 * which is uppercased too.
	 */
	void updateMaskState() {
		String strMask = null;
		String strTmep = null;
		
		strMask = motionDetection.getMaskString();
		if(camera.getModel() == DeviceModel.NIPCA) {
			strTmep= motionDetection.getMaskString();
			strMask = convertMaskForNipca(strTmep);
		} else if(camera.getModel() == DeviceModel.APPRO) {
			strMask = motionDetection.getMaskString();
			strMask = convertMaskForAPPro(strMask);
		}

		if(strMask != null) {
			strMask = strMask.toUpperCase(Locale.ENGLISH);
		}
		
		motionSettings.mask = strMask;
		
		// maskChanged is true if either the sensitivity or the converted mask differs from the
		// values captured in onCreateView.
		if (savedSensitivity != motionSettings.sensitivity || 
				!savedMask.equals(strMask))
			motionSettings.maskChanged = true;
		else
			motionSettings.maskChanged = false;
	}

	/**
	 * Reads 25 cells as a 5x5 grid, row by row; a '1' marks a cell and any other character leaves
	 * it clear. Edge columns widen to 7 bits and the three inner ones to 6, so each row is 32
	 * bits, or 8 hex digits. Example: row "10001" gives 1111111, three times 000000, then 1111111,
	 * which is "fe00007f".
	 */
	public String convertMaskForAPPro(String oldStrMaskForFw) {
		String ret = "";
		String last5byteMask = "";
		try {
			for(int i = 1 ; i < 26; i++){//25 point
				boolean isCornerPoint = (i%5 == 1) || (i%5 == 0);
				if(oldStrMaskForFw.charAt(i-1) == '1') {
					if(isCornerPoint)
						last5byteMask += "1111111";
					else
						last5byteMask += "111111";
					
				} else {
					if(isCornerPoint)
						last5byteMask += "0000000";
					else
						last5byteMask += "000000";
				}
			}
			String M = binaryToHex(last5byteMask);
			// Each 8-digit row is repeated 3 times and the middle row 4 times: 3+3+4+3+3 gives 16
			// rows, 128 hex digits. An input shorter than 25 characters throws in the first loop
			// and the method returns "".
			for( int i = 0; i < 5; i++ ) {
				String mask_section = M.substring(0+(8*i),8+(8*i));
				int total_cnt = (i == 2) ? 4 : 3;//middle 5 point
				for(int j = 0 ; j < total_cnt; j++){
					ret += mask_section;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.log(TAG, "convertMaskForAPPro", "Exception: "+ex.getMessage());
		}
		
		return ret;
	}

	/**
	 * Each cell becomes "FF" or "00", so a row is 10 characters; each finished row is appended 6
	 * times, giving 30 rows and 300 characters. Example: row "10001" adds "FF000000FF" six times.
	 * Input shorter than 25 characters throws to the caller, as nothing here catches it.
	 */
	public String convertMaskForNipca(String oldStrMaskForFw) {
		String ret = "";
		StringBuilder last1byteMask = new StringBuilder();
		for(int i = 1 ; i < 26; i++){//25 point
			boolean isRowEnd = (i%5 == 0);
			if(oldStrMaskForFw.charAt(i-1) == '1') {
				last1byteMask.append("FF");
			} else {
				last1byteMask.append("00");
			}
			if(isRowEnd) {
				for(int j = 0; j < 6; j++)
					ret += last1byteMask;
				last1byteMask.delete(0, last1byteMask.length());
			}
		}
		return ret;
	}
}
