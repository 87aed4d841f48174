/*
 * Drives a camera's pan/tilt head over HTTP through one shared controller and keeps what it learns
 * in a PtzState object supplied through setState. Each public operation starts a new background
 * thread that requests a fixed CGI path through the inherited performHttpActionForList, parses the
 * reply where needed, writes results into the shared state and reports to a callback from that
 * worker thread. setState must come first. loadSpan, loadPosition and loadPresetList fill the
 * state, and changePosition relies on the stored pan and tilt to skip moves that would change
 * nothing.
 */
package app.camera;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import app.device.PtzPreset;
import app.device.PtzState;

public class PtzController extends CameraHttpBase {
	/**
	 * Singleton
	 */
	private static PtzController instance;

	/**
	 * Null until setState is called; worker threads write into it without any locking.
	 */
	private PtzState state;
	
	public interface SpanCallback {
		void onResult(boolean success);
	}
	
	public interface PositionCallback {
		void onResult(boolean success);
	}
	
	public interface PresetListCallback {
		void onResult(boolean success);
	}
	
	public interface PtzCallback {
		void onResult(boolean success);
	}
	
	/**
	 * Receives the home pan and tilt; it is not called at all when the request or the parsing
	 * fails.
	 */
	public interface HomePositionCallback {
		void onResult(int pan, int tilt);
	}
	
	/**
	 * Nine directions laid out like a 3x3 keypad; HOME is the centre and maps to a go-home request
	 * rather than a relative move.
	 */
	public static enum Direction {
		UPLEFT, UP, UPRIGHT, LEFT, HOME, RIGHT, DOWNLEFT, DOWN, DOWNRIGHT
	}

	private PtzController() {
		logTag = "PtzController";
	}
	
	/**
	 * Returns the singleton instance
	 */
	public static PtzController getInstance() {
		if(instance == null) {
			instance = new PtzController();
		}
	
		return instance;
	}
	
	/**
	 * Loads PTZ pan/tilt span
	 * 
	 * @param callback
	 */
	public void loadSpan(final SpanCallback callback) {
		
		Thread worker	= new Thread() {
			public void run() {
				try {
					String path		= "/config/ptz_info.cgi";
					
					List<String> ret	= performHttpActionForList(path);
					
					Map<String,String> params = parseParams(ret);
					
					// An empty or unusable reply reports failure without touching the state.
					if(params == null || params.size() == 0) {
						callback.onResult(false);
						return;
					}
					
					String pmax	= params.get("pmax");
					String pmin	= params.get("pmin");
					String tmax	= params.get("tmax");
					String tmin	= params.get("tmin");
					
					if( TextUtils.isEmpty(pmax) ||  TextUtils.isEmpty(pmin) 
							|| TextUtils.isEmpty(tmax) || TextUtils.isEmpty(tmin)) {
						callback.onResult(false);
						return;
					}
					
					// All four values are parsed before any is stored, so a non-numeric value
					// throws before the state changes and the catch reports false.
					int panMax	= Integer.parseInt(pmax);
					int panMin	= Integer.parseInt(pmin);
					int tiltMax	= Integer.parseInt(tmax);
					int tiltMin	= Integer.parseInt(tmin);

					// If setState was never called this throws NullPointerException, which the
					// catch also turns into a false result.
					state.setPanMax(panMax);
					state.setPanMin(panMin);
					state.setTiltMax(tiltMax);
					state.setTiltMin(tiltMin);

					callback.onResult(true);
				} catch(Exception e) {
					callback.onResult(false);
					e.printStackTrace();
					logError("initPtzSpan", e);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Performs action in the given direction
	 * 
	 * @param callback
	 */
	public void performAction(final Direction direction, final PtzCallback callback) {
		
		Thread worker	= new Thread() {
			public void run() {
				
				// Each relative move steps 10 units on each axis it involves, with up and right
				// positive: UPLEFT sends posX=-10&posY=10 and DOWN sends posX=0&posY=-10.
				String url	= null;
				
				switch(direction) {
				case UPLEFT :
					url		= "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=10";
					break;
					
				case UP :
					url		= "/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=10";
					break;
					
				case UPRIGHT :
					url		= "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=10";
					break;
					
				case LEFT :
					url		= "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=0";
					break;
					
				case HOME :
					url		= "/config/ptz_home.cgi?act=go";
					break;
					
				case RIGHT :
					url		= "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=0";
					break;
					
				case DOWNLEFT :
					url		= "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=-10";
					break;
					
				case DOWN :
					url		= "/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-10";
					break;
					
				case DOWNRIGHT :
					url		= "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=-10";
					break;
				}
				
				try {
					// The reply body is ignored; success only means the request returned without
					// throwing.
					performHttpActionForList(url);
					callback.onResult(true);
				} catch(Exception e) {
					e.printStackTrace();
					callback.onResult(false);
					logError("performCameraPTZAction", e);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Must be called before loadSpan, loadPosition, loadPresetList or changePosition, which all
	 * read or write this object.
	 */
	public void setState(PtzState state) {
		this.state	= state;
	}
	
	/**
	 * Changes pan/tilt position
	 * 
	 * @param pan
	 * @param tilt
	 * @param callback
	 */
	public void changePosition(final int pan, final int tilt, final PtzCallback callback) {
		
		// Runs on the caller's thread: a null state throws here. When the stored position already
		// equals the target, the callback fires synchronously and no request is sent.
		if(state.getPan() == pan && state.getTilt() == tilt) {
			callback.onResult(true);
			return;
		}
		
		Thread worker	= new Thread() {
			public void run() {
				// For pan 30 and tilt -15 this builds /config/ptz_move.cgi?p=30&t=-15.
				String path	= String.format("/config/ptz_move.cgi?p=%1$d&t=%2$d", pan, tilt);
				
				try {
					performHttpActionForList(path);
					
					// The cached position changes only after the request completes without an
					// exception, so a failed move keeps the old values.
					state.setPan(pan);
					state.setTilt(tilt);
					
					callback.onResult(true);
				} catch(Exception e) {
					e.printStackTrace();
					
					callback.onResult(false);
					logError("changePtzPosition", e);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Gets home position
	 */
	public void getHomePosition(final HomePositionCallback callback) {
		
		Thread worker	= new Thread() {
			public void run() {
				String path	= "/config/ptz_home.cgi?act=get";
				
				try {
					List<String> ret	= performHttpActionForList(path);
					
					Map<String,String> params = parseParams(ret);
					
					// Empty replies, missing keys and parse errors all end the thread without
					// invoking the callback.
					if(params == null || params.size() == 0 ) {
						return;
					}
					
					String pp	= params.get("p");
					String pt	= params.get("t");
					
					if( TextUtils.isEmpty(pp) || TextUtils.isEmpty(pt)) {
						return;
					}
					
					int pan		= Integer.parseInt(pp);
					int tilt	= Integer.parseInt(pt);
					
					callback.onResult(pan, tilt);
					
				} catch(Exception e) {
					e.printStackTrace();
					logError("getHomePosition", e);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Loads preset list
	 * 
	 * @param callback
	 */
	public void loadPresetList(final PresetListCallback callback) {
		
		Thread worker	= new Thread() {
			public void run() {
				String path	= "/config/ptz_preset_list.cgi";
				
				try {
					List<String> ret	= performHttpActionForList(path);
					
					// Only a missing or empty reply fails up front; lines of the wrong shape are
					// skipped and the load can still report true.
					if(ret == null || ret.size() == 0) {
						callback.onResult(false);
						return;
					}
					
					// Each line is expected as name=pan,tilt, so "door=120,-30" yields a preset
					// named door at pan 120 and tilt -30.
					for(String str : ret) {
						str	= str.trim();
						
						String[] arr	= str.split("=");
						
						// A line with a second '=' splits into more than two parts and is skipped.
						if(arr.length != 2 ) {
							continue;
						}
						
						if( arr[0].contains("presets") ) {
							continue;
						}
						
						PtzPreset preset	= new PtzPreset();
												
						preset.setName(arr[0]);

						String position		= arr[1].trim();
						arr	= position.split(",");
						
						if(arr.length != 2) {
							continue;
						}
						
						// The numbers are not trimmed, so "120, -30" makes parseInt throw; the
						// catch then reports false even though earlier presets were already added.
						int pan		= Integer.parseInt(arr[0]);
						int tilt	= Integer.parseInt(arr[1]);

						preset.setPan(pan);
						preset.setTilt(tilt);
						
						
						// Presets are appended to the existing list, which is not cleared first,
						// so a second call adds the same entries again.
						state.getPresetList().add(preset);
					}
					
					callback.onResult(true);
					
				} catch(Exception e) {
					e.printStackTrace();
					callback.onResult(false);
					logError("initPTZPresetList", e);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Gets current position
	 * 
	 * @param callback
	 */
	public void loadPosition(final PositionCallback callback) {
		Thread worker	= new Thread() {
			public void run() {
				String path	= "/config/ptz_pos.cgi";
				
				try {
					List<String> ret	= performHttpActionForList(path);
					
					Map<String,String> params = parseParams(ret);
					
					// Same reply handling as loadSpan: an empty map or a missing p or t reports
					// false and leaves the cached position unchanged.
					if(params == null || params.size() == 0 ) {
						callback.onResult(false);
						return;
					}
					
					String pp	= params.get("p");
					String pt	= params.get("t");
					
					if( TextUtils.isEmpty(pp) || TextUtils.isEmpty(pt)) {
						callback.onResult(false);
						return;
					}
					
					int pan		= Integer.parseInt(pp);
					int tilt	= Integer.parseInt(pt);
					
					state.setPan(pan);
					state.setTilt(tilt);
					
					callback.onResult(true);
					
				} catch(Exception e) {
					callback.onResult(false);
					e.printStackTrace();
					logError("initPtzPosition", e);
				}
			}
		};
		
		worker.start();
	}
}
