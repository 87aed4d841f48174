/*
 * A FrameLayout that shows one camera's speaker volume as a seek bar, with a progress spinner
 * while a device request is pending. setup must be called first: it inflates the layout, finds the
 * views and calls loadDevice, which looks up the device's command controller and then shows the
 * cached volume or asks the device for its audio settings. Device replies come back through
 * callbacks and are passed to SpeakerHandler as MessageType messages, and it updates the views.
 * Releasing the bar after a drag sends a new volume, and release drops any queued messages.
 */
package com.drarano.mydlink.fragment.view;

import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.device.MessageType;
import camera.connection.ComponentRegistry;
import app.camera.AudioController;
import app.camera.CameraCommands;
import app.net.ServerConfig;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SpeakerPanel extends FrameLayout {
	
	/**
	 * The panel is held through a WeakReference, so queued messages do not keep a detached panel
	 * alive; once it is collected, messages are ignored. msg.obj carries the MessageType and
	 * msg.what carries the result flag.
	 */
	private static class SpeakerHandler extends Handler {

		private final WeakReference panelRef;

		public SpeakerHandler(SpeakerPanel device) {
            super();
            panelRef = new WeakReference(device);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.obj == null) {
                    return;
                }

                final SpeakerPanel panel = (SpeakerPanel) panelRef.get();

                if (panel != null) {

                    switch ((MessageType) msg.obj) {
					case SPEAKER_VOLUME: {	
			            panel.applyVolumeFromState();
					}
						break;
					case SPEAKER_SET_VOLUME:{
						
						panel.progressBar.setVisibility(View.INVISIBLE);
						// what is 1 only when the device accepted the new volume. Otherwise a
						// toast is shown and the bar is reset from the stored settings, which also
						// re-enables it.
						if (msg.what == 1) {
							panel.setControlsEnabled((Object)panel.volumeBar,true);
						}else{
							Toast.makeText(panel.context, StringIds.speakerSetFailed,
									Toast.LENGTH_SHORT).show();
							panel.applyVolumeFromState();
						}
					}						
						break;					
					default:
						break;
					}

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
	}	
		

    /**
     * Created during field initialization, so the handler is bound to the Looper of the thread
     * that constructs the panel.
     */
    private final SpeakerHandler handler = new SpeakerHandler(this);

    private ProgressBar progressBar;
    private SeekBar volumeBar;
    private ImageView leftIcon;
	private ImageView rightIcon;
    
	private Context context;
	private ServerConfig.Protocol callback;
	private CameraData device;
	private CameraCommands controller;
	private CameraInfo deviceConfig;
	private CameraSettings deviceState;
	
	public SpeakerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

	    this.context=context;
	}
	
	private void loadDevice() {
		this.deviceConfig = device.getInfo();
		this.deviceState = device.getSettings();
		this.controller = ComponentRegistry.getInstance().get(this.deviceConfig.getUid());
		
		this.progressBar.setVisibility(View.VISIBLE);
		// The bar stays disabled, with the spinner showing, until syncVolumeState or a device
		// reply enables it.
		setControlsEnabled((Object)this.volumeBar, false);
		syncVolumeState() ;
	}
	

	/**
	 * A disabled control gets drawable alpha 102 of 255 (40%), and an enabled one gets 255. For a
	 * SeekBar, the backgrounds of both flanking icons follow the same state.
	 */
	private void setControlsEnabled(Object control, Boolean enable) {
		
		if (control == null) {
			return;
		}
		if (control instanceof ImageView) {
			ImageView imageView=(ImageView) control;
			imageView.getBackground().setAlpha((enable) ? 255:102);
			imageView.setEnabled(enable);
		}else if (control instanceof SeekBar){
			SeekBar seekBar=(SeekBar)control;
			seekBar.setAlpha((enable) ? 255.f:102.f);
			seekBar.setEnabled(enable);
			
			this.leftIcon.getBackground().setAlpha((enable) ? 255:102);
			this.rightIcon.getBackground().setAlpha((enable) ? 255:102);
		}
	}

	/**
	 * If the settings map is non-empty, the cached volume is shown at once. If it is empty, the
	 * bar stays disabled and the controller is asked for the audio config. The reply is stored and
	 * SPEAKER_VOLUME is posted, so the handler shows the volume.
	 */
	private void syncVolumeState() {
		
		if (deviceState == null || deviceState.options == null) {
			return;
		}
		Map settings = deviceState.options.getSettings();
		if (settings == null || settings.size() == 0) {
			// sync settings
			setControlsEnabled((Object)this.volumeBar, false);
			
			if (controller != null) {
				controller.sendAudioConfig(new AudioController.MapCallback() {
					
					@Override
					public void onResult(Map values) {
						// No view is touched inside this callback; the update is posted to
						// handler.
						if (values == null) {
							return;
						}
						deviceState.options.setSettings(values);
						
						handler.sendMessage(handler.obtainMessage(0,MessageType.SPEAKER_VOLUME));
					}
				});
				controller.setSettingsDevice(this.callback);
			}			
		}else {// if setting is exist		
			int volume = deviceState.options.getVolume();
			this.volumeBar.setProgress(volume);
			this.progressBar.setVisibility(View.INVISIBLE);
			setControlsEnabled((Object)this.volumeBar, true);
		}		
	}
	
	/**
	 * The volume comes from the entry under AudioController.volumeKey only when the enableKey
	 * entry is "yes"; otherwise it is 0. For example, "yes" with "60" gives 60, and "no" with "60"
	 * gives 0. The result is also written back through setVolume, which is the value
	 * syncVolumeState later shows from its cached path.
	 */
	private void applyVolumeFromState() {
		
		Map settings = deviceState.options.getSettings();
		if (settings == null || settings.size() == 0) {
			return;
		}
		
		int volume = 0;
		if (((String)settings.get(AudioController.enableKey)).equals("yes")) {
			volume =  Integer.parseInt((String) settings.get(AudioController.volumeKey));
		}
	
		this.volumeBar.setProgress(volume);
		deviceState.options.setVolume(volume);

		this.progressBar.setVisibility(View.INVISIBLE);
		setControlsEnabled((Object)this.volumeBar, true);
	}
	

	
	public void setup(CameraData device, ServerConfig.Protocol callback) {
		
		this.device = device;
		this.callback = callback;

		// Clears any earlier inflation so that calling setup again does not stack a second copy of
		// the layout.
		this.removeAllViewsInLayout();
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutIds.speakerPanel, this); 
		this.progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
		this.volumeBar = (SeekBar) findViewById(ViewIds.volumeBar);
		this.leftIcon = (ImageView) findViewById(ViewIds.leftIcon);
	    this.rightIcon = (ImageView) findViewById(ViewIds.rightIcon);

	    this.volumeBar.setOnSeekBarChangeListener(new VolumeChangeListener());
				
		loadDevice();
	}
	
	public void release() {
		if (this.handler != null) {
			// A null token matches everything, so every pending message is removed and no panel
			// update runs after release.
			this.handler.removeCallbacksAndMessages(null);
		}
	}

	private class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        	
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	int volume = seekBar.getProgress();
        	
        	// If the released position equals the device's stored volume string, nothing is sent.
        	// For example, with a stored "50", releasing at 50 does nothing.
        	Map settings = SpeakerPanel.this.deviceState.options.getSettings();
    		if (settings != null) {
    			int currentVolume = Integer.parseInt((String) settings.get(AudioController.volumeKey));
    			if (currentVolume == volume) {
    				return;
    			}
    		}
        	
        	// The rounded value is sent to the device. On success, the callback below stores the
        	// bar's own progress, read at callback time.
        	volume = roundToTen(volume);
        	if (SpeakerPanel.this.controller != null) {
        		SpeakerPanel.this.progressBar.setVisibility(View.VISIBLE);
        		SpeakerPanel.this.controller.sendAudioChannel(volume,new AudioController.BooleanCallback() {
					
					@Override
					public void onResult(boolean result) {
						if (!result) {
							handler.sendMessage(handler.obtainMessage(0,MessageType.SPEAKER_SET_VOLUME)); 
							return;
						}
						Map settings = SpeakerPanel.this.deviceState.options.getSettings();
						if (settings !=null && settings.size() > 0) {
							settings.put(AudioController.volumeKey, String.valueOf(SpeakerPanel.this.volumeBar.getProgress()));
							SpeakerPanel.this.deviceState.options.setVolume(SpeakerPanel.this.volumeBar.getProgress());
						}
						handler.sendMessage(handler.obtainMessage(1,MessageType.SPEAKER_SET_VOLUME)); 
					}
				});
        	}
        	// The bar stays disabled until the handler gets SPEAKER_SET_VOLUME: success re-enables
        	// it through setControlsEnabled, and failure does so through applyVolumeFromState.
        	seekBar.setEnabled(false);
        }
        
        /**
         * 0 and 100 pass through unchanged. Any other value has its remainder dropped by integer
         * division before Math.round, so 47 gives 4 and then 40, and 99 gives 90.
         */
        private int roundToTen(int value) {
        	
            if (value == 0 || value == 100) {
            	return value;              
            }
            return Math.round(value / 10) * 10;
        }
	}
}
