/*
 * Sends pan-tilt commands and reads pan-tilt state for the camera in mDevice, storing parsed
 * results in its PtzInfo. Direct camera moves go out as HTTP GETs built from relative-position CGI
 * paths. Moves through an NVR use the manager's NvrControlConnection with named actions. Absolute
 * moves, presets, current position, home and pan/tilt limits go through performAction and are
 * parsed from key=value lines. Every network call runs on a new thread and reports through one of
 * the listener interfaces, so callbacks arrive on that worker thread, except the no-move shortcut
 * in changePtzPosition. The three init methods share a retry-once scheme, each keyed on its own
 * flag.
 */
package com.drarano.mydlinkbase.controller;

import android.text.TextUtils;

import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.entity.PtzPreset;
import com.drarano.mydlinkbase.util.NvrControlConnection;

import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PtzController extends BaseController {
	private static PtzController mInstance;
	
	/**
	 * Passed to the boolean listener callbacks. True means the request completed and, for the init
	 * methods, the parsed values were stored.
	 */
	public final static boolean PTZ_ACTION_SUCCESS = true;
	public final static boolean PTZ_ACTION_FAIL = false;
	
	private final static String PTZ_INFO_URI ="/config/ptz_info.cgi";
	private final static String PTZ_HOME_URI = "/config/ptz_home.cgi?act=get";
	private final static String PTZ_TO_HOME_URI = "/config/ptz_home.cgi?act=go";
	private final static String PTZ_PRESET_LIST_URI = "/config/ptz_preset_list.cgi";
	private final static String PTZ_POSITION_URI = "/config/ptz_pos.cgi";
	/**
	 * Format slots are pan, then tilt, as decimal ints; pan 120 and tilt -20 give
	 * /config/ptz_move.cgi?p=120&t=-20.
	 */
	private final static String PTZ_TO_POSITION_URI = "/config/ptz_move.cgi?p=%1$d&t=%2$d";

	
	public enum PTZAction
	{
		UPLEFT,
		UP,
		UPRIGHT,
		LEFT,
		HOME,
		RIGHT,
		DOWNLEFT,
		DOWN,
		DOWNRIGHT,
	};
	
	private PtzController()
	{
	}
	
    public void performCameraPTZAction(final PTZAction action) 
    {
    	new Thread()
    	{
    		public void run()
    		{
    			String operationString = null;
    			
    	        // Each direction is a relative step of 10: RIGHT sends posX=10, UP sends posY=10
    	        // and UPLEFT sends posX=-10&posY=10. HOME instead uses the absolute home-go path.
    	        switch (action) {
    	        case UPLEFT:
    	        	operationString = "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=10";
    	            break;
    	        case UP:
    	        	operationString = "/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=10";
    	            break;
    	        case UPRIGHT:
    	        	operationString = "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=10";
    	            break;
    	        case LEFT:
    	        	operationString = "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=0";
    	            break;
    	        case HOME:
    	        	operationString = PTZ_TO_HOME_URI;
    	            break;
    	        case RIGHT:
    	        	operationString = "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=0";
    	            break;
    	        case DOWNLEFT:
    	        	operationString = "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=-10";
    	            break;
    	        case DOWN:
    	        	operationString = "/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-10";
    	            break;
    	        case DOWNRIGHT:
    	        	operationString = "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=-10";
    	            break;
    	        }
    	        
    	        // genCommandString turns the path into the final request string. The boolean from
    	        // the send is not used, so callers of performCameraPTZAction get no result.
    	        String command = genCommandString(operationString);
    	        performPtzHttpAction(command);
    		}
    	}.start();
    }
    
    
    /**
     * Returns true only if the request executed and its body was read into a string; any exception
     * is printed and yields false. A command starting with https gets the HTTPS client, anything
     * else the plain one, both built for mDevice.
     */
    private boolean performPtzHttpAction(String commandStr){
		boolean sendCmdRetFlag = false;
		try {
			DefaultHttpClient httpClient = null;
			if (commandStr.startsWith("https")) {
				httpClient = HttpClientHelper.getHttpsClient(mDevice);
			} else {
				httpClient = HttpClientHelper.getHttpClient(mDevice);
			}

			HttpGet httpGet = new HttpGet(commandStr);
			EntityUtils.toString(httpClient.execute(httpGet).getEntity());
			sendCmdRetFlag = true;
		} catch (Exception e) {
			
			e.printStackTrace();
		} 
		return sendCmdRetFlag;
	}
    
    public void performNvrPTZAction(final PTZAction action) 
    {
    	new Thread()
    	{
    		public void run()
    		{
    			performNvrPTZActionInternal(action);
    		}
    	}.start();
    }
	
	private void performNvrPTZActionInternal(final PTZAction action) 
	{
		// With no NVR control connection the action is skipped without any report.
		NvrControlConnection nvrCtrl = mConnectionManager.getNvrControlConnection();
		if(nvrCtrl != null)
		{
	        // Maps each direction to the action name the NVR connection takes, for example UP to
	        // TiltUp and LEFT to PanLeft.
	        switch (action) {
	        case UPLEFT:
	        	nvrCtrl.performPTZAction(mDevice, "UpLeft");
	            break;
	        case UP:
	        	nvrCtrl.performPTZAction(mDevice, "TiltUp");
	            break;
	        case UPRIGHT:
	        	nvrCtrl.performPTZAction(mDevice, "UpRight");
	            break;
	        case LEFT:
	        	nvrCtrl.performPTZAction(mDevice, "PanLeft");
	            break;
	        case HOME:
	        	nvrCtrl.performPTZAction(mDevice, "Home");
	            break;
	        case RIGHT:
	        	nvrCtrl.performPTZAction(mDevice, "PanRight");
	            break;
	        case DOWNLEFT:
	        	nvrCtrl.performPTZAction(mDevice, "DownLeft");
	            break;
	        case DOWN:
	        	nvrCtrl.performPTZAction(mDevice, "TiltDown");
	            break;
	        case DOWNRIGHT:
	        	nvrCtrl.performPTZAction(mDevice, "DownRight");
	            break;
	        }
		}
	}
	

	public static PtzController getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new PtzController();
		}
		return mInstance;
	}

	
	public void changePtzPosition(final int pan, final int tilt, final PtzController.OnPTZMoveListener listener) {

		// When the cached pan and tilt already equal the target, the listener gets success at once
		// on the caller's thread and no request is sent.
		if (mDevice.getPtzInfo().getPan() == pan
				&& mDevice.getPtzInfo().getTilt() == tilt) {
			listener.onPTZMove(PTZ_ACTION_SUCCESS);
			return;
		}

		new Thread() {
			public void run() {

				String operationString = String.format(PTZ_TO_POSITION_URI,
						pan, tilt);
				try {
					performAction(operationString);
					// The cache changes only after performAction returns without throwing. A
					// failed move keeps the old pan and tilt, so a later call with the same target
					// still sends.
					mDevice.getPtzInfo().setPan(pan);
					mDevice.getPtzInfo().setTilt(tilt);
					listener.onPTZMove(PTZ_ACTION_SUCCESS);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					listener.onPTZMove(PTZ_ACTION_FAIL);
				} catch (Exception e) {
					e.printStackTrace();
					listener.onPTZMove(PTZ_ACTION_FAIL);
				}

			}
		}.start();

	}

	
	/**
	 * Retry gate for initPTZPresetList: true lets one failed attempt be retried. It is cleared
	 * before the retry and set back only on success. After a failed retry, later calls get a
	 * single attempt, and if that fails no callback is made.
	 */
	private boolean isFirstInitPTZPresetList = true;
	public void initPTZPresetList(final PtzController.OnPTZPresetListener presetListener) {

		new Thread() {
			public void run() {
				try {
					doAction();
				} catch (Exception e) {
					e.printStackTrace();
					if (isFirstInitPTZPresetList) {
						isFirstInitPTZPresetList = false;


						try {
							doAction();
						} catch (Exception e1) {
							presetListener.onPTZPreset(PTZ_ACTION_FAIL);
							e1.printStackTrace();
						}
					}
				}
			}

			private void doAction() throws Exception {
				// A null or empty result throws, which sends run into its retry or failure path.
				List<String> retList = performAction(PTZ_PRESET_LIST_URI);
				if (retList != null && retList.size() != 0) {
					for (String subStr : retList) {
						// Each line is split on '='. For example, name=30,40 becomes a preset
						// named name with pan 30 and tilt 40. Skipped lines are those whose key
						// contains presets, those without exactly one '=', and those whose value
						// is not exactly two comma-separated parts.
						String retArr[] = subStr.trim().split("=");
						if (retArr.length == 2 && !retArr[0].contains("presets")) {
							PtzPreset ptzPreset = new PtzPreset();
							ptzPreset.setPresetName(retArr[0]);
							String pointsArr[] = retArr[1].trim().split(",");
							if (pointsArr.length == 2) {
								// Presets are appended to the existing list, so a retry after a
								// partial parse adds to what the failed attempt left. A
								// non-numeric part throws NumberFormatException out of doAction.
								ptzPreset.setPan(Integer.parseInt(pointsArr[0]));
								ptzPreset.setTilt(Integer.parseInt(pointsArr[1]));
								mDevice.getPtzInfo().getPresets().add(ptzPreset);
							}
						}
					}
					// Reported as success even when every line was skipped and no preset was
					// added.
					presetListener.onPTZPreset(PTZ_ACTION_SUCCESS);
					isFirstInitPTZPresetList = true;
				} else {
					throw new Exception("initPTZPresetList no data");
				}
			}
		}.start();
	};

	/**
	 * Same retry gate as isFirstInitPTZPresetList, used by initPtzPosition.
	 */
	private boolean isFirstInitPtzPosition = true;
	public void initPtzPosition(final PtzController.OnPTZPositionListener listener) {
		new Thread() {
			public void run() {
				try {
					doAction();
				} catch (Exception e) {
					e.printStackTrace();
					if (isFirstInitPtzPosition) {
						isFirstInitPtzPosition = false;
						

						try {
							doAction();
						} catch (Exception e1) {
							listener.onPTZPosition(PTZ_ACTION_FAIL);
							e1.printStackTrace();
						}
					}
				}
			}

			private void doAction() throws Exception {
				List<String> ptzPositionList = performAction(PTZ_POSITION_URI);
				Map<String, String> ptzPositionMap = listToMap(ptzPositionList);
				if (ptzPositionMap != null && ptzPositionMap.size() != 0) {
					// Keys p and t must both be present and non-empty, or the attempt throws. Both
					// values are stored in PtzInfo before the success callback.
					String panStr = ptzPositionMap.get("p");
					String tiltStr = ptzPositionMap.get("t");

					if (!TextUtils.isEmpty(panStr) && !TextUtils.isEmpty(tiltStr)) {
						int pan = Integer.parseInt(panStr);
						int tilt = Integer.parseInt(tiltStr);
						mDevice.getPtzInfo().setPan(pan);
						mDevice.getPtzInfo().setTilt(tilt);
						listener.onPTZPosition(PTZ_ACTION_SUCCESS);
						isFirstInitPtzPosition = true;
					} else {
						throw new Exception("initPtzPosition no data");
					}
				} else {
					throw new Exception("initPtzPosition no data");
				}
			}
		}.start();
	};

	public void getHomePosition(final PtzController.OnPTZHomePositionListener listener) {
		new Thread() {
			public void run() {
				try {
					// Reads home pan and tilt without storing them. The listener is called only
					// when both parse; missing data or any exception gives no callback and no
					// retry.
					List<String> ptzHomePositionList = performAction(PTZ_HOME_URI);
					Map<String, String> ptzHomePositionMap = listToMap(ptzHomePositionList);
					if (ptzHomePositionMap != null
							&& ptzHomePositionMap.size() != 0) {
						String panStr = ptzHomePositionMap.get("p");
						String tiltStr = ptzHomePositionMap.get("t");

						if (!TextUtils.isEmpty(panStr)
								&& !TextUtils.isEmpty(tiltStr)) {
							int pan = Integer.parseInt(panStr);
							int tilt = Integer.parseInt(tiltStr);
							listener.onPTZHomePosition(pan, tilt);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Same retry gate as the other two flags, used by initPtzSpan.
	 */
	private boolean isFirstInitPtzSpan = true;
	public void initPtzSpan(final PtzController.OnPTZSpanListener listener) {
		new Thread() {
			public void run() {
				try {
					doAction();
				} catch (Exception e) {
					e.printStackTrace();
					if (isFirstInitPtzSpan) {
						isFirstInitPtzSpan = false;

						try {
							doAction();
						} catch (Exception e1) {
							listener.onPTZSpan(PTZ_ACTION_FAIL);
							e1.printStackTrace();
						}
					}
				}
			}

			private void doAction() throws Exception {
				List<String> ptzSpanList = performAction(PTZ_INFO_URI);
				Map<String, String> ptzSpanMap = listToMap(ptzSpanList);
				if (ptzSpanMap != null && ptzSpanMap.size() != 0) {
					// All four limits must be present and non-empty or the attempt throws. A parse
					// failure throws before any limit is stored.
					String pmaxStr = ptzSpanMap.get("pmax");
					String pminStr = ptzSpanMap.get("pmin");
					String tmaxStr = ptzSpanMap.get("tmax");
					String tminStr = ptzSpanMap.get("tmin");

					if (!TextUtils.isEmpty(pmaxStr)
							&& !TextUtils.isEmpty(pminStr)
							&& !TextUtils.isEmpty(tmaxStr)
							&& !TextUtils.isEmpty(tminStr)) {
						int pmax = Integer.parseInt(pmaxStr);
						int pmin = Integer.parseInt(pminStr);
						int tmax = Integer.parseInt(tmaxStr);
						int tmin = Integer.parseInt(tminStr);
						mDevice.getPtzInfo().setPanMax(pmax);
						mDevice.getPtzInfo().setPanMin(pmin);
						mDevice.getPtzInfo().setTiltMax(tmax);
						mDevice.getPtzInfo().setTiltMin(tmin);
						listener.onPTZSpan(PTZ_ACTION_SUCCESS);
						isFirstInitPtzSpan = true;
					} else {
						throw new Exception("initPtzSpan no data");
					}
				} else {
					throw new Exception("initPtzSpan no data");
				}
			}
		}.start();
	};

	
	public interface OnPTZSpanListener {
		public void onPTZSpan(boolean actionResult);
	}

	public interface OnPTZPositionListener {
		public void onPTZPosition(boolean actionResult);
	}

	public interface OnPTZMoveListener {
		public void onPTZMove(boolean actionResult);
	}

	/**
	 * Receives the home pan and tilt exactly as parsed from the device reply.
	 */
	public interface OnPTZHomePositionListener {
		public void onPTZHomePosition(int homePan, int homeTilt);
	}

	public interface OnPTZPresetListener {
		public void onPTZPreset(boolean actionResult);
	}

	
}
