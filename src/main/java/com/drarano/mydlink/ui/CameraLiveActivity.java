/*
 * Shows a camera's live video in one activity, with a portrait layout and a landscape full-screen
 * layout, and runs the connection around it. On resume a worker thread waits for TsaController to
 * report available, then asks the ConnectionManager singleton to connect to the camera. When the
 * connection succeeds, its listener builds an MjpegPlayer over the connection's input stream, and
 * the player's own listener reports timeouts, network errors or readiness. Every listener and
 * worker reaches the UI only by posting numbered messages to mHandler, which shows dialogs and
 * toasts, refreshes an info overlay each second and runs a 60 second countdown in connect mode 3.
 * close() raises the static pid so reports from an older player are ignored, drops pending
 * messages and stops the connection on a worker thread; onPause calls it, and onResume connects
 * again unless an error dialog was open at the pause.
 */
package com.drarano.mydlink.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.comm.ConnectionManager;
import com.drarano.mydlink.controller.TsaController;
import com.drarano.mydlink.entity.Camera;
import com.drarano.mydlink.entity.CameraProvider;
import com.drarano.mydlink.mjpeg.FrameHolder;
import com.drarano.mydlink.mjpeg.Info;
import com.drarano.mydlink.mjpeg.MjpegPlayer;
import com.drarano.mydlink.util.BitmapUtility;
import com.drarano.mydlink.util.ErrorMsgDialogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as click listener for every button and for both video surfaces, and as surface callback
 * for both layouts' holders, so surfaceChanged can reopen the info overlay after a layout switch.
 */
public class CameraLiveActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {
	/**
	 * Both layouts are inflated once in onCreate and swapped with setContentView, so each keeps
	 * its views between switches.
	 */
	private View portraintView, landView;
	/**
	 * The S buttons sit in the portrait layout and the F buttons in the control popup over the
	 * landscape layout; each pair is enabled, disabled and restyled together.
	 */
	private Button btnFullScreen, btnStandardScreen, btnSnapshotS, btnSnapshotF,
			btnInfoS, btnInfoF, btnListS, btnListF;
	/**
	 * surface points at whichever of these two belongs to the current layout; it is the target
	 * handed to the player and the one reset paints black.
	 */
	private VideoSurfaceView portSurface, landSurface;
	/**
	 * mPopupWindow is the landscape control bar; infoPopupWindow holds FPS, bit rate and remaining
	 * time, resolutionPopupWindow holds the resolution, and these two are shown and dismissed
	 * together.
	 */
	private PopupWindow mPopupWindow, infoPopupWindow, resolutionPopupWindow;
	/**
	 * isInfoShowing and isDialogShowing are snapshots taken in onPause and read when streaming
	 * starts again.
	 */
	private boolean isLand = false, isDialogShowing = false, isInfoShowing = false;
	private Dialog dialog;
	private Camera camera;
	private MjpegPlayer mjpegPlayer;
	/**
	 * Taken from the player on the first refresh after each new player and cleared in close and
	 * reset, so the next refresh reads it from the current player.
	 */
	private Info info;
	private VideoSurfaceView surface;
	private TextView txtFPS, txtBitRate, txtRemainingTime, txtResolution;
	/**
	 * Seconds left in the mode 3 countdown; set to 60 when the player reports readiness.
	 */
	private int counter;
	private ProgressBar waitingProBar;
	/**
	 * Set when a layout switch closed the info windows, so surfaceChanged posts message 8 and
	 * shows them again at the new layout's offsets; cleared on each switch and in onPause.
	 */
	private boolean showInfo = false;
		
	/**
	 * Generation number stamped on each new player; close increments it, so a player made before
	 * the last close fails the check in onErrorGen. Being static, it keeps counting across
	 * instances of this activity.
	 */
	private static long pid = -1L;

	/**
	 * close removes each what code handled here, so a new case also needs its own removeMessages
	 * call there or its messages can outlive a close.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Posted by the snapshot thread when it ends, whatever the save returned, so the
				// buttons come back after success and failure alike.
				btnSnapshotS.setEnabled(true);
				btnSnapshotF.setEnabled(true);
				break;
			case 1:
				showToastText(getResources().getString(R.string.no_sdcard));
				break;
			case 2:
				// Posted when the player reports it is running; if the info windows were open at
				// the last pause they are reopened.
				waitingProBar.setVisibility(View.GONE);
				
				if (isInfoShowing) {
					recoverInfoPopupWindow();
				}
				break;
			case 3:// airplanemode
				// Unlike cases 5 to 7, the airplane and no-internet cases do not call close; the
				// positive button opens the system airplane mode settings.
				waitingProBar.setVisibility(View.GONE);
				DialogInterface.OnClickListener positiveListener1 = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS); 
				        startActivity(intent); 
		            }
		        };

		        DialogInterface.OnClickListener negativeListener1 = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        };
		        
		        dialog = new ErrorMsgDialogUtil(CameraLiveActivity.this, positiveListener1, negativeListener1)
		        	.createMsgDialog(null, getResources().getString(R.string.Settings), getResources().getString(R.string.Ok), getResources().getString(R.string.airplane_errmsg));
		        dialog.show();				
				break;
			case 4:// Internet no connected
				waitingProBar.setVisibility(View.GONE);
				
				DialogInterface.OnClickListener positiveListener2 = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        };
				dialog = new ErrorMsgDialogUtil(CameraLiveActivity.this, positiveListener2)
					.createMsgDialog(null, getResources().getString(R.string.Ok), getResources().getString(R.string.no_internet_errmsg));
				dialog.show();
				break;
			case 5:// network setting
				waitingProBar.setVisibility(View.GONE);
				// close runs before the dialog so no queued refresh, countdown tick or second
				// error message fires behind it.
				close();
				
				DialogInterface.OnClickListener positiveListener3 = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        };
		        dialog = new ErrorMsgDialogUtil(CameraLiveActivity.this, positiveListener3)
		        	.createMsgDialog(null, getResources().getString(R.string.Ok), getResources().getString(R.string.network_setting_errmsg));
		        dialog.show();
				break;
			case 6:// maximal connection
				// Cases 6 and 7 and the end of the countdown share one dialog shape: the List
				// button finishes the activity and Reconnect calls reconnect().
				waitingProBar.setVisibility(View.GONE);
				close();
				
				DialogInterface.OnClickListener positiveListener6 = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        };
		        DialogInterface.OnClickListener negativeListener6 = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	reconnect();
		            }
		        };
		        
		        dialog = new ErrorMsgDialogUtil(CameraLiveActivity.this, positiveListener6, negativeListener6)
		        	.createMsgDialog(null, getResources().getString(R.string.list), getResources().getString(R.string.reconnect), getResources().getString(R.string.max_no_errmsg));
		        dialog.show();
		        break;
			case 7:// time out
				waitingProBar.setVisibility(View.GONE);
				close();
				
				DialogInterface.OnClickListener positiveListener4 = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        };
		        DialogInterface.OnClickListener negativeListener4 = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	reconnect();
		            }
		        };
		        
		        dialog = new ErrorMsgDialogUtil(CameraLiveActivity.this, positiveListener4, negativeListener4)
		        	.createMsgDialog(null, getResources().getString(R.string.list), getResources().getString(R.string.reconnect), getResources().getString(R.string.time_out_errmsg));
		        dialog.show();
				break;
			case 8:
				// Info refresh loop: re-posts itself each second while a player exists, and ends
				// when mjpegPlayer is null or message 8 is removed by close, the info button or a
				// layout switch.
				if (mjpegPlayer != null) {
					if (!infoPopupWindow.isShowing()) {
						// Until the windows are placed, updateLocation fails while the player has
						// no video size, and the message retries every 500 ms without touching the
						// text views.
						if (!updateLocation(isLand)) {
							mHandler.sendMessageDelayed(mHandler.obtainMessage(8), 500);
							break;
						}
					}
					
					// The remaining-time line is only meant for mode 3, so any other mode hides
					// it.
					if (ConnectionManager.Instance().getCONNECT_MODE() != 3) {
						if (txtRemainingTime.isShown()) {
							txtRemainingTime.setVisibility(View.GONE);
						}
					}
					
					if (info == null) {
						info = mjpegPlayer.getDisplayInfo();
					}
					txtFPS.setText("FPS: " + info.getFPS() + " ");
					txtBitRate.setText("BitRate: " + info.getKBPS() + " kbps");
					txtResolution.setText(info.getResolution());
					mHandler.sendMessageDelayed(mHandler.obtainMessage(8), 1000);
				}
				
				break;
			case 9:// time limit, 1 min
				// Countdown started at 60 by the readiness report: the first tick, about a second
				// later, shows 59 and the sixtieth shows 0; the next message, about 61 seconds
				// after readiness, finds counter at 0, closes the stream and shows the time-limit
				// dialog.
				txtRemainingTime.setVisibility(View.VISIBLE);
				if (counter > 0) {
					counter--;
					txtRemainingTime.setText("Remaining Time: " + counter + " seconds");
					Log.d("txtRemainingTime", String.valueOf(counter));
					mHandler.sendMessageDelayed(mHandler.obtainMessage(9), 1000);
				} else {
					close();
					
					DialogInterface.OnClickListener positiveListener5 = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	finish();
			            }
			        };
			        DialogInterface.OnClickListener negativeListener5 = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	reconnect();
			            }
			        };
			        
			        dialog = new ErrorMsgDialogUtil(CameraLiveActivity.this, positiveListener5, negativeListener5)
			        	.createMsgDialog(null, getResources().getString(R.string.list), getResources().getString(R.string.reconnect), getResources().getString(R.string.time_limit_errmsg));
			        dialog.show();
			        Log.d("pid", String.valueOf(dialog.isShowing()));
				}
				
				break;
			case 11:
				showToastText(getResources().getString(R.string.sdcard_full));
				break;
			case 12:
				showToastText(getResources().getString(R.string.snapshot_fail));
				break;
			case 13:
				// Codes 13 and 14 end the same way: the out-of-date toast, then the activity
				// finishes.
				showToastText(getResources().getString(R.string.camera_info_outofdate));
				finish();
				break;
			case 14:
				showToastText(getResources().getString(R.string.camera_info_outofdate));
				finish();
				break;
			}
		}
	};
	
	/**
	 * A closed tunnel is handled like a timeout, through message 7.
	 */
	private ConnectionManager.TunnelRecvClosedListener tunnelListener = new ConnectionManager.TunnelRecvClosedListener() {

		@Override
		public void tunnelRecvClosed() {
			Log.d("tunnelRecvClosed", "TunnelRecvCLosed");
			mHandler.sendMessage(mHandler.obtainMessage(7));
		}
	};
	
	private MjpegPlayer.OnErrorListener mjpegPlayerListener = new MjpegPlayer.OnErrorListener() {
		
		@Override
		public void onErrorGen(int msg) {
			// Reports from a player whose pid differs were made before the last close and are
			// dropped, so a stopped player cannot raise dialogs for the current stream.
			if (pid != mjpegPlayer.getPid()) {
				return;
			}
			
			switch (msg) {
			case 3:// timeout
				Log.d("OnErrorListener", "MjpegPlayer Timeout");
				mHandler.sendMessage(mHandler.obtainMessage(7));
				break;
			case 1:// net access error
				Log.d("OnErrorListener", "MjpegPlayer NETACCESSERROR");
				mHandler.sendMessage(mHandler.obtainMessage(5));
				break;
			case 2:// no error
				Log.d("OnErrorListener", "Mjpeg No ERROR");
				mHandler.sendMessage(mHandler.obtainMessage(2));
				// In mode 3 the one-minute limit starts when the stream is ready, not when the
				// connection was requested.
				if (ConnectionManager.Instance().getCONNECT_MODE() == 3) {
					counter = 60;
					
					mHandler.sendMessageDelayed(mHandler.obtainMessage(9), 1000);
				}
				break;
			}
		}
	};
	
	/**
	 * ConnectionManager's codes differ from the player's: here 5 means connected and 1 means
	 * timeout, and both map onto the same handler messages as the player's reports.
	 */
	private ConnectionManager.OnErrorListener connManagerListener = new com.drarano.mydlink.comm.ConnectionManager.OnErrorListener() {
		
		@Override
		public void OnErrorGen(int msg) {
			
			switch (msg) {
			case 5:// no error
				InputStream in = ConnectionManager.Instance().getInputStream();
				// With a null stream no player is made and nothing is posted, so the spinner stays
				// up.
				if (in != null) {
					// The current pid is passed in, so this player's later reports can be matched
					// against it in onErrorGen.
					mjpegPlayer = MjpegPlayer.Create(CameraLiveActivity.this, in, surface, camera.get_parserType(), pid);
					mjpegPlayer.setOnErrorListener(mjpegPlayerListener);
					mjpegPlayer.start();
				}
				
				break;
			case 1:// timeout
				Log.d("OnErrorListener", "CONNECTION MANAGER TIMEOUT ERROR");
				mHandler.sendMessage(mHandler.obtainMessage(7));
				break;
			case 4:// net access error
				Log.d("OnErrorListener", "CONNECTION MANAGER NETACCESS ERROR");
				mHandler.sendMessage(mHandler.obtainMessage(5));
				break;
			case 2:// airplane mode
				mHandler.sendMessage(mHandler.obtainMessage(3));
				break;
			case 3:// no internet connection
				mHandler.sendMessage(mHandler.obtainMessage(4));
				break;
			case 6:// maximal connection
				mHandler.sendMessage(mHandler.obtainMessage(6));
				break;
			case 7:
				mHandler.sendMessage(mHandler.obtainMessage(13));
				break;
			case 8:
				mHandler.sendMessage(mHandler.obtainMessage(14));
				break;
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater mLayoutInflater = getLayoutInflater();
        portraintView = mLayoutInflater.inflate(R.layout.cameraliveview, null);
        landView = mLayoutInflater.inflate(R.layout.cameraliveviewland, null);
        // Portrait is the first layout; init looks up views in both inflated layouts, so it must
        // run after both inflates.
        setContentView(portraintView);
        init();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only the listeners are registered here; the connection itself starts in onResume.
        ConnectionManager.Instance().set_listener(connManagerListener);
        ConnectionManager.Instance().set_tunnelClosedListener(tunnelListener);
        ConnectionManager.Instance().setContext(this);
    }

	private void init() {
		Intent cameraLiveIntent = getIntent();
		// The launching intent must carry an int extra "index" selecting the camera from
		// CameraProvider.
		int index = cameraLiveIntent.getExtras().getInt("index");
		camera = CameraProvider.Instance().getCameraByIndex(index);
		landSurface = (VideoSurfaceView) landView.findViewById(R.id.mSurface);
        portSurface = (VideoSurfaceView) portraintView.findViewById(R.id.mSurface);
        // Both holders report to this activity, so surfaceChanged fires for whichever layout is
        // attached.
        landSurface.getHolder().addCallback(this);
        portSurface.getHolder().addCallback(this);
		refreshPortraintViewLayout();
        
        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	    // The spinner is its own non-focusable, non-touchable window, so it floats over either
	    // layout without taking touches; onDestroy removes it.
	    waitingProBar = new ProgressBar(this);
	    WindowManager.LayoutParams lp = new  
		    WindowManager.LayoutParams(  
		            LayoutParams.WRAP_CONTENT,  
		            LayoutParams.WRAP_CONTENT,  
		            LayoutParams.TYPE_APPLICATION,  
		            LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,  
		            PixelFormat.TRANSLUCENT);  
	    mWindowManager.addView(waitingProBar, lp);
		
		LayoutInflater mLayoutInflater = getLayoutInflater();
        View mView = mLayoutInflater.inflate(R.layout.popup_example, null);
        View infoView = mLayoutInflater.inflate(R.layout.popup_info, null);
        View resolutionView = mLayoutInflater.inflate(R.layout.pupup_resolution, null);
        txtFPS = (TextView) infoView.findViewById(R.id.txtFPS);
        txtBitRate = (TextView) infoView.findViewById(R.id.txtBitRate);
        // The resolution text lives in its own popup, apart from FPS and bit rate.
        txtResolution = (TextView) resolutionView.findViewById(R.id.txtResolution);
        txtRemainingTime = (TextView) infoView.findViewById(R.id.txtRemainingTime);
        // Only the control bar is focusable; the two info windows are not.
        mPopupWindow = new PopupWindow(mView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        infoPopupWindow = new PopupWindow(infoView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        resolutionPopupWindow = new PopupWindow(resolutionView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        btnStandardScreen = (Button)mView.findViewById(R.id.btnStandardScreen);
        btnSnapshotF = (Button)mView.findViewById(R.id.btnSnapshotF);
        btnInfoF = (Button)mView.findViewById(R.id.btnInfoF);
        btnListF = (Button)mView.findViewById(R.id.btnListF);
        
        btnStandardScreen.setOnClickListener(this);
        btnSnapshotF.setOnClickListener(this);
        btnInfoF.setOnClickListener(this);
        btnListF.setOnClickListener(this);
        
        TextView txtDeviceName = (TextView)portraintView.findViewById(R.id.txtLiveDeviceName);
        btnFullScreen = (Button)portraintView.findViewById(R.id.btnFullscreen);
        btnSnapshotS = (Button)portraintView.findViewById(R.id.btnSnapshot);
        btnInfoS = (Button)portraintView.findViewById(R.id.btnInfo);
        btnListS = (Button)portraintView.findViewById(R.id.btnList);
        
        txtDeviceName.setText(camera.get_device_name());
        
        btnFullScreen.setOnClickListener(this);
        btnSnapshotS.setOnClickListener(this);
        btnInfoS.setOnClickListener(this);
        btnListS.setOnClickListener(this);
	}
	
	private void refreshPortraintViewLayout() {
        // Callers that switch layouts also hand this surface to the player, so video follows the
        // visible layout.
        surface = portSurface;
        surface.setOnClickListener(this);
	}
	
	private void refreshLandscapeViewLayout() {
        surface = landSurface;
        surface.setOnClickListener(this);
	}
	
	private void cancelControlPopupWindow() {
        mPopupWindow.dismiss();
    }

    private void showControlPopupWindow() {
        // Centered on the current layout's surface, 65 pixels below center.
        mPopupWindow.showAtLocation((View) findViewById(R.id.mSurface), Gravity.CENTER, 0, 65);
    }
    
    private void setFullScreen() {
    	showInfo = false;
    	// Open info windows are closed and their refresh stopped because their offsets depend on
    	// orientation; showInfo makes surfaceChanged reopen them once the new surface is laid out.
    	if (resolutionPopupWindow.isShowing()) {
    		resolutionPopupWindow.dismiss();
    		infoPopupWindow.dismiss();
    		mHandler.removeMessages(8);
    		showInfo = true;
    	}
    	
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(landView);
    	refreshLandscapeViewLayout();
    	if (mjpegPlayer != null) {
    		// The player keeps running; only the surface it draws on changes.
    		mjpegPlayer.setSurface(surface);
    	}
    	
    	isLand = true;
	}
    
    private void setStandardScreen() {
    	showInfo = false;
    	// The control bar belongs to landscape, so it is closed before going back to portrait.
    	if (mPopupWindow.isShowing()) {
    		cancelControlPopupWindow();
		}
    	if (resolutionPopupWindow.isShowing()) {
    		resolutionPopupWindow.dismiss();
    		infoPopupWindow.dismiss();
    		mHandler.removeMessages(8);
    		showInfo = true;
    	}
    	
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(portraintView);
    	refreshPortraintViewLayout();
    	if (mjpegPlayer != null) {
        	mjpegPlayer.setSurface(surface);
    	}
    	
    	isLand = false;
	}
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mSurface:
			
			// Tapping the video toggles the control bar in landscape only; in portrait the buttons
			// are part of the layout.
			if (isLand) {
				if (mPopupWindow.isShowing()) {
					cancelControlPopupWindow();
				} else {
					showControlPopupWindow();
				}
			}
			
			break;
			
		case R.id.btnFullscreen:
			// Orientation is locked to match the layout that setFullScreen puts up.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setFullScreen();
			break;
		case R.id.btnStandardScreen:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setStandardScreen();
			break;
		case R.id.btnSnapshot:
		case R.id.btnSnapshotF:
			if (mjpegPlayer != null) {
				// Both snapshot buttons stay disabled until the worker posts message 0, so a
				// second press cannot start another save meanwhile.
				btnSnapshotS.setEnabled(false);
				btnSnapshotF.setEnabled(false);
				new Thread(new Runnable() {
    				@Override
    				public void run() {
    					// Checked again on the worker because close may have cleared the player
    					// since the click.
    					if (mjpegPlayer != null) {
	        				snapShot(mjpegPlayer.getShowingBitmap());
    					}
        				mHandler.sendMessage(mHandler.obtainMessage(0));
    				}    				
    			}).start();
			}
			break;
		case R.id.btnList:
		case R.id.btnListF:
			finish();
			break;
		case R.id.btnInfo:
		case R.id.btnInfoF:
			if (mjpegPlayer != null) {
				// The info button toggles the overlay: closing stops the refresh loop, and opening
				// posts message 8, which both places the windows and fills the text.
				if (infoPopupWindow.isShowing()) {
					infoPopupWindow.dismiss();
					resolutionPopupWindow.dismiss();
					mHandler.removeMessages(8);
					
					btnInfoS.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_info));
                	btnInfoF.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullscreen_btn_info));
				} else {
					btnInfoS.setBackgroundDrawable(getResources().getDrawable(R.drawable.funcbtn_02_info_pressed));
					btnInfoF.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullscreen_funcbtn_02_info_pressed));
					mHandler.sendMessage(mHandler.obtainMessage(8));
				}
			}
			
			break;
		}
	}
    
    /**
     * Places both info windows relative to the video size and returns false while the size is
     * unknown or its width is 0. For a 640 by 480 video, x is 160 and y is 120: in portrait the
     * info window goes to (-112, 216) and the resolution window to (-240, -144); in landscape to
     * (-176, 216) and (-256, -168).
     */
    private boolean updateLocation(boolean _isLand) {
    	int[] size = mjpegPlayer.getVideoSize();
    	if (size == null) {
    		return false;
    	} else if (size[0] == 0) {
    		Log.d("updateLocation", "surface  = 0");
    		return false;
    	}
    	int x = size[0] / 4, y = size[1] / 4;
		Log.d("DEBUG", String.valueOf(x) + "==" + String.valueOf(y));
		if (!_isLand) {
			infoPopupWindow.showAtLocation((View) findViewById(R.id.mSurface), 
					   Gravity.CENTER, (int)(-x * 0.7), (int)(y * 1.8));
			resolutionPopupWindow.showAtLocation((View) findViewById(R.id.mSurface), 
					   Gravity.CENTER, (int)(-x * 1.5), (int)(-y * 1.2));
		} else {
			infoPopupWindow.showAtLocation((View) findViewById(R.id.mSurface), 
					   Gravity.CENTER, (int)(-x * 1.1), (int)(y * 1.8));
			resolutionPopupWindow.showAtLocation((View) findViewById(R.id.mSurface), 
					   Gravity.CENTER, (int)(-x * 1.6), (int)(-y * 1.4));
		}
		
		return true;
    }
    
    /**
     * Runs on the snapshot thread. Saves under external storage in a folder per camera number and
     * per day, named by time as HH_mm_ss.jpg, so two captures in the same second get the same file
     * name.
     */
    private void snapShot(byte[] bitmap) {
    	Date now = new Date(); 
    	SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
    	String date = dateFormater.format(now);
    	SimpleDateFormat timeFormater = new SimpleDateFormat("HH_mm_ss");
    	String time = timeFormater.format(now);
    	String filePath = Environment.getExternalStorageDirectory().toString() + "/mydlink/" + camera.get_mydlinkno() + "/" + date + "/" + time + ".jpg";
    	int returnValue = BitmapUtility.saveBitmapToSDcard(bitmap, new File(filePath));
    	// Return codes: 1 plays the shutter sound and adds the image to the gallery, -1 posts the
    	// no-card toast, -2 the card-full toast, and any other value the generic failure toast.
    	if (returnValue == 1) {
    		MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.camera_click);  
    		mediaPlayer.setLooping(false);  
    		mediaPlayer.start(); 
    		insertToMediaStore(filePath, time + ".jpg");
    	} else if (returnValue == -1) {
    		mHandler.sendMessage(mHandler.obtainMessage(1));
    	} else if (returnValue == -2) {
    		mHandler.sendMessage(mHandler.obtainMessage(11));
    	} else {
    		mHandler.sendMessage(mHandler.obtainMessage(12));
    	}
    }
	
	@Override
	protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        if (dialog != null) {
        	Log.d("pid", "onresume dialog.isShowing()" + dialog.isShowing());
        }
        
        // When an error dialog was open at the pause, nothing restarts here, so the dialog's
        // buttons decide what happens next.
        if (!isDialogShowing) {
	        waitingProBar.setVisibility(ProgressBar.VISIBLE);
			
			btnSnapshotS.setEnabled(true);
			btnSnapshotF.setEnabled(true);
			
			// Clears the stop flag that close sets, otherwise the new thread below would quit at
			// once.
			ConnectionManager.Instance().setStop_StartThread(false);
	        new Thread() {
	    		@Override
	    		public void run() {
	    			// Polls once a second; from the eighth failed check on, every pass also calls
	    			// setState_idle. If close sets the stop flag meanwhile, the thread returns
	    			// without connecting.
	    			int times = 0;
	    			while(!TsaController.available()){
	    				Log.d("TsaController.available()", String.valueOf(TsaController.available()));
	    				try {
							Thread.sleep(1000);
	    				} catch (InterruptedException e) {
							e.printStackTrace();
	    				}
	    				if (++times > 7) {
	    					TsaController.setState_idle();
	    				}
	    				if (ConnectionManager.Instance().getStop_StartThread()) {
	    					return;
	    				}
	    			}
	    			
	    			ConnectionManager.Instance().connect(camera);
	    		}
	    	}.start();
        }
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause", "onPause");
        
        // The info window is checked before close, because close dismisses it.
        isInfoShowing = false;
        showInfo = false;
        if (infoPopupWindow != null && infoPopupWindow.isShowing()) {
        	isInfoShowing = true;
        }
        close();
        
        // The dialog is not dismissed by close, so onResume can read this to leave it alone.
        isDialogShowing = false;
        if (dialog != null && dialog.isShowing()) {
        	isDialogShowing = true;
        	Log.d("pid", "dialog isShowing");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
	protected void onDestroy() {
        super.onDestroy();
        // Removes the spinner window added in init; it was added straight to the window manager,
        // so it needs removing here.
        getWindowManager().removeView(waitingProBar);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back finishes the activity directly.
    	if ( keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
    private void showToastText(String msg) {
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    private void insertToMediaStore(String filePath, String displayname) {
    	// The DATE_ADDED column takes seconds, hence the division by 1000.
    	ContentValues values = new ContentValues(4);
    	// From Android 10 on the gallery takes no file path: the image goes in by name and folder,
    	// and its bytes are copied in after the insert.
    	boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    	if (scoped) {
    		values.put(Images.ImageColumns.DISPLAY_NAME, displayname);
    		// The folder under Pictures repeats the file's layout, per camera number and then the
    		// day folder taken from the file's parent.
    		values.put(Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/mydlink/"
    				+ camera.get_mydlinkno() + "/" + new File(filePath).getParentFile().getName());
    	} else {
    		// Before Android 10 the row points at the file already written by saveBitmapToSDcard.
    		values.put(Images.ImageColumns.DATA, filePath);
    	}
    	values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
    	values.put(Images.ImageColumns.DATE_ADDED, (System.currentTimeMillis()/1000));
		values.put(Images.ImageColumns.TITLE, displayname);
		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (scoped) {
			// Copies the written file's bytes into the new gallery entry; the file under external
			// storage stays where it is.
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				out.write(Files.readAllBytes(new File(filePath).toPath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Asks the media scanner to pick up the new entry's uri.
		sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
    }
    
    private void close() {
    	// pid goes up first so any report still coming from the old player is ignored, then every
    	// pending message is dropped so no tick, refresh or queued dialog runs after a close.
    	pid++;
    	mHandler.removeMessages(0);
    	mHandler.removeMessages(1);
    	mHandler.removeMessages(2);
    	mHandler.removeMessages(3);
    	mHandler.removeMessages(4);
    	mHandler.removeMessages(5);
    	mHandler.removeMessages(6);
    	mHandler.removeMessages(7);
    	mHandler.removeMessages(8);
    	mHandler.removeMessages(9);
    	mHandler.removeMessages(11);
    	mHandler.removeMessages(12);
    	mHandler.removeMessages(13);
    	mHandler.removeMessages(14);
    	
    	if (mjpegPlayer != null) {
        	mjpegPlayer.stop();
        	mjpegPlayer = null;
        	info = null;
    	}
    	
    	// Runs on a worker, setting the stop flag before stop() so a thread still waiting on
    	// TsaController quits instead of connecting.
    	new Thread() {
    		@Override
    		public void run() {
    			ConnectionManager.Instance().setStop_StartThread(true);
    			ConnectionManager.Instance().stop();	
    		}
    	}.start();
    	FrameHolder.getInstance().clearHolder();
    	
    	if (mPopupWindow.isShowing()) {
			cancelControlPopupWindow();
		}
    	// The info buttons go back to their normal look only when the resolution window was open,
    	// which the info button always opens together with the info window.
    	if (resolutionPopupWindow.isShowing()) {
    		resolutionPopupWindow.dismiss();
    		btnInfoS.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_info));
        	btnInfoF.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullscreen_btn_info));
    	}
    	if (infoPopupWindow.isShowing()) {
    		infoPopupWindow.dismiss();
    	}
    }
    
    /**
     * Used by the dialogs' Reconnect button, after close has already run: it clears the screen,
     * then repeats onResume's wait-and-connect.
     */
    private void reconnect() {
    	reset();
    	
		ConnectionManager.Instance().setStop_StartThread(false);
    	new Thread() {
    		@Override
    		public void run() {
    			int times = 0;
    			while(!TsaController.available()){
    				Log.d("TsaController.available()", String.valueOf(TsaController.available()));
    				try {
						Thread.sleep(1000);
    				} catch (InterruptedException e) {
						e.printStackTrace();
    				}
    				if (++times > 7) {
    					TsaController.setState_idle();
    				}
    				if (ConnectionManager.Instance().getStop_StartThread()) {
    					return;
    				}
    			}

    			ConnectionManager.Instance().connect(camera);
    		}
    	}.start();
    }
    
    private void reset() {
    	// Painting the surface black hides the last frame of the closed stream while the spinner
    	// shows.
    	SurfaceHolder holder = surface.getHolder();
    	Canvas c = holder.lockCanvas();
    	c.drawColor(Color.BLACK);
    	holder.unlockCanvasAndPost(c);
        
    	waitingProBar.setVisibility(ProgressBar.VISIBLE);
    	
        // Cleared so the next refresh reads fresh numbers from the new player.
        info = null;
        btnSnapshotS.setEnabled(true);
		btnSnapshotF.setEnabled(true);
    }
    
    /**
     * Restores the pressed look of both info buttons and restarts the refresh, which also places
     * the windows again.
     */
    private void recoverInfoPopupWindow() {
    	if (mjpegPlayer != null) {
			btnInfoS.setBackgroundDrawable(getResources().getDrawable(R.drawable.funcbtn_02_info_pressed));
			btnInfoF.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullscreen_funcbtn_02_info_pressed));
			mHandler.sendMessage(mHandler.obtainMessage(8));
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d("surface", "SurfaceChanged");
		
		// After a layout switch this fires for the new layout's surface; showInfo is only set when
		// the switch closed the info windows.
		if (showInfo) {
			mHandler.sendMessage(mHandler.obtainMessage(8));
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("surface", "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("surface", "SurfaceDestoryed");
	}
}
