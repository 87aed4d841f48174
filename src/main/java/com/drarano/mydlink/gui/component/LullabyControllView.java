/*
 * Shows and drives lullaby playback on the current camera: a track label, a volume seek bar, and
 * buttons for timer, previous, play/stop, next and play mode. A constructor runs initView to
 * inflate a layout and wire listeners; initData must then be called to bind the shared
 * LullabyController, the current device and its camera controller, after which updateView fills
 * the widgets from saved state or asks the camera for what is missing. Timing and play-mode
 * changes, both from clicks and from updateView, and the data codes 100 to 104 all pass through
 * one Handler. Playback state is kept in mDevice.mCapStatus.lullabyInfo, and each change is saved
 * there before any play request goes out.
 */
package com.drarano.mydlink.gui.component;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.LullabyController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.LullabyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LullabyControllView extends FrameLayout implements View.OnClickListener {

	/**
	 * Message codes for the timing button; each value equals the index of its string in
	 * timingList, so an index can be sent to the handler as it is.
	 */
	public static final int	LULLABY_SHOWTIMING15_BTN		= 0;
	public static final int	LULLABY_SHOWTIMING30_BTN		= 1;
	public static final int	LULLABY_SHOWTIMING45_BTN		= 2;
	public static final int	LULLABY_SHOWTIMING60_BTN		= 3;
	public static final int	LULLABY_SHOWTIMINGFULL_BTN		= 4;

	/**
	 * Play-mode message codes are playmodeList indexes plus 6. For example, "all_once" at index 2
	 * becomes code 8.
	 */
	public static final int	LULLABY_PLAYMODE_SINGLEONCE_BTN	= 6;
	public static final int	LULLABY_PLAYMODE_LOOPSINGLE_BTN	= 7;
	public static final int	LULLABY_PLAYMODE_ALLONCE_BTN	= 8;
	public static final int	LULLABY_PLAYMODE_LOOPALL_BTN	= 9;

	public static final String	TIMING_15_STR = "00:15:00";
	public static final String	TIMING_30_STR = "00:30:00";
	public static final String	TIMING_45_STR = "00:45:00";
	public static final String	TIMING_60_STR = "00:60:00";
	public static final String	TIMING_FULL_STR = "99:59:59";
	public static final String	TIMING_DEFAULT_STR = "00:00:00";
	
	public static final String	PLAYMODE_SINGLEONCE_STR = "single_once";
	public static final String	PLAYMODE_LOOPSINGLE_STR = "loop_single";
	public static final String	PLAYMODE_ALLONCE_STR = "all_once";
	public static final String	PLAYMODE_LOOPALL_STR = "loop_all";
	
	private static final String	PLAY_MUSIC_PARAM_FILE		= "file";
	private static final String	PLAY_MUSIC_PARAM_TIMER		= "timer";
	private static final String PLAY_MUSIC_PARAM_LOOP 		= "loop";
	private static final String	PLAY_MUSIC_PARAM_SHUFFLE 	= "shuffle";
	
	/**
	 * Order matters: clicking the timing button steps through this list and wraps from the full
	 * timer back to 15 minutes.
	 */
	public static final List<String> timingList = new ArrayList<String>(Arrays.asList(TIMING_15_STR,TIMING_30_STR,TIMING_45_STR,TIMING_60_STR, TIMING_FULL_STR));
	public static final List<String> playmodeList = new ArrayList<String>(Arrays.asList(PLAYMODE_SINGLEONCE_STR,PLAYMODE_LOOPSINGLE_STR,PLAYMODE_ALLONCE_STR,PLAYMODE_LOOPALL_STR));

	private Context mContext;
	private CameraController mController;
	private LullabyController lullabyController;
	/**
	 * Set only by initData; every handler case and click path dereferences it, so initData must
	 * run before the view is used.
	 */
	private AdvancedDevice mDevice;

	private TextView lullaby_text;
	private SeekBar lullaby_volume_seek;
	private Button lullaby_show_timing_btn;
	private Button lullaby_pre_mp3_btn;
	private Button lullaby_play_mp3_btn;
	private Button lullaby_next_mp3_btn;
	private Button lullaby_show_playmode_btn;

	public LullabyControllView(Context context, AttributeSet set) {
		super(context, set);
		mContext = context;
		initView();
	}

	public LullabyControllView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	public LullabyControllView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	/**
	 * removeAllViewsInLayout comes before each inflate so that calling this public method again
	 * swaps the layout instead of adding a second copy. The context must be an Activity, or the
	 * cast throws. The timing button starts disabled; only the loop play modes enable it.
	 */
	public void initView() {
		// 6 = sensor landscape orientation: use the full-screen phone layout
		if (((Activity) mContext).getRequestedOrientation() == 6) {
			removeAllViewsInLayout();
			LayoutInflater.from(getContext()).inflate(R.layout.view_lullaby_controll_phonefull_layout, this);
		} else {
			removeAllViewsInLayout();
			LayoutInflater.from(getContext()).inflate(R.layout.view_lullaby_controll_layout, this);
		}
		
		lullaby_text = (TextView) findViewById(R.id.lullaby_text);
		lullaby_volume_seek = (SeekBar) findViewById(R.id.lullaby_volume_seek);
		lullaby_show_timing_btn = (Button) findViewById(R.id.lullaby_show_timing_btn);
		lullaby_pre_mp3_btn = (Button) findViewById(R.id.lullaby_pre_mp3_btn);
		lullaby_play_mp3_btn = (Button) findViewById(R.id.lullaby_play_mp3_btn);
		lullaby_next_mp3_btn = (Button) findViewById(R.id.lullaby_next_mp3_btn);
		lullaby_show_playmode_btn = (Button) findViewById(R.id.lullaby_show_playmode_btn);
		
		lullaby_show_timing_btn.setOnClickListener(this);
		lullaby_pre_mp3_btn.setOnClickListener(this);
		lullaby_play_mp3_btn.setOnClickListener(this);
		lullaby_next_mp3_btn.setOnClickListener(this);
		lullaby_show_playmode_btn.setOnClickListener(this);
		
		lullaby_volume_seek.setOnSeekBarChangeListener(new VolumeSeekBarListener());
		setBtnEnable(lullaby_show_timing_btn, false);
	}

	/**
	 * Passes this view's handler to the shared controller and finds the camera controller by the
	 * current device's MAC. An empty LullabyInfo is created if none exists, so later code can read
	 * it without a null check. The play button stays disabled until the play status is known,
	 * which happens when case 104 sets the updated flag.
	 */
	public void initData() {
		lullabyController = LullabyController.getInstance();
		lullabyController.setHandler(handler);
		mDevice = DeviceProvider.getInstance().getCurrentDevice();
		mController = CameraControllerProvider.getInstance().getCameraControllerByMac(mDevice.getMac());
		mController.initLullabyController();
		
		//all datas need to be record in mCapStatus
		if (mDevice.mCapStatus.lullabyInfo == null) {
			mDevice.mCapStatus.lullabyInfo = new LullabyInfo();
		}
		if (mDevice.mCapStatus.lullabyInfo.isPlayBtnUpdated()) {
			setBtnEnable(lullaby_play_mp3_btn, true);
		} else {
			setBtnEnable(lullaby_play_mp3_btn, false);
		}
		updateView();
	}
	
	/**
	 * Each widget is filled from saved values when they exist, and the camera is asked only when
	 * they don't. Saved timing and play mode are sent back through the handler. Because
	 * changePlayTiming and changePlayMode return early when the value is unchanged, this only
	 * redraws the buttons and sends no play request.
	 */
	public void updateView() {
		if(mDevice != null && mDevice.mCapStatus.lullabyInfo != null){
			//set Music name from saved values or request getMusicList
			if (mDevice.mCapStatus.lullabyInfo.getMusicList() == null) {
				lullabyController.getMusicListFromCamera();
			} else {
				lullaby_text.setText(mDevice.mCapStatus.lullabyInfo.getCurrentMusicName());
			}
			//set volume from saved values or request getSpeakerInfo
			if(mDevice.mCapStatus.lullabyInfo.getVolumeData() == null){
				lullaby_volume_seek.setEnabled(false);
				lullabyController.getSpeakerInfoFromCamera();
			}else{
				lullaby_volume_seek.setEnabled(true);
				lullaby_volume_seek.setProgress(mDevice.mCapStatus.lullabyInfo.getCurrentVolme());
			}
			//set playBtn from saved values or request getLullabyPlayStatus
			if (!mDevice.mCapStatus.lullabyInfo.isPlayBtnUpdated()) {
				lullabyController.getLullabyPlayStatusFromCamera();
			} else if (mDevice.mCapStatus.lullabyInfo.isPlaying()) {
				lullaby_play_mp3_btn.setBackgroundResource(R.drawable.lullaby_stop_mp3_btn_bg);
			} else {
				lullaby_play_mp3_btn.setBackgroundResource(R.drawable.lullaby_play_mp3_btn_bg);
			}
			
			//set timing from saved value
			int indexTiming = timingList.indexOf(mDevice.mCapStatus.lullabyInfo.getCurrentTiming());
			// If the saved timing is not in timingList, indexOf gives -1, the handler reaches its
			// default case, and the button keeps its current look.
			handler.sendMessage(handler.obtainMessage(indexTiming));
			
			//set playmode from saved value
			int indexPlaymode = playmodeList.indexOf(mDevice.mCapStatus.lullabyInfo.getCurrentPlaymode());
			// A play mode that isn't in the list gives -1 + 6 = 5. That code is not handled, so
			// nothing changes.
			handler.sendMessage(handler.obtainMessage(indexPlaymode + LULLABY_PLAYMODE_SINGLEONCE_BTN));
		}
	}
	
	/**
	 * Called when a fresh music list arrives. It shows the first track and resets the play-mode
	 * button image to single-once. It does not change the saved play mode.
	 */
	private void initOtherStatus() {
		lullaby_text.setText(mDevice.mCapStatus.lullabyInfo.getCurrentMusicName());
		lullaby_show_playmode_btn.setBackgroundResource(R.drawable.lullaby_playmode_singleonce_btn_bg);
	}
	
	private Handler	handler	= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//update timing button 
			case LULLABY_SHOWTIMING15_BTN:
				lullaby_show_timing_btn.setBackgroundResource(R.drawable.lullaby_show_timing15_btn_bg);
				changePlayTiming(TIMING_15_STR);
				break;
			case LULLABY_SHOWTIMING30_BTN:
				lullaby_show_timing_btn.setBackgroundResource(R.drawable.lullaby_show_timing30_btn_bg);
				changePlayTiming(TIMING_30_STR);
				break;
			case LULLABY_SHOWTIMING45_BTN:
				lullaby_show_timing_btn.setBackgroundResource(R.drawable.lullaby_show_timing45_btn_bg);
				changePlayTiming(TIMING_45_STR);
				break;
			case LULLABY_SHOWTIMING60_BTN:
				lullaby_show_timing_btn.setBackgroundResource(R.drawable.lullaby_show_timing60_btn_bg);
				changePlayTiming(TIMING_60_STR);
				break;
			case LULLABY_SHOWTIMINGFULL_BTN:
				lullaby_show_timing_btn.setBackgroundResource(R.drawable.lullaby_show_timingfull_btn_bg);
				changePlayTiming(TIMING_FULL_STR);
				break;
			//update playmode button
			case LULLABY_PLAYMODE_SINGLEONCE_BTN:
				setBtnEnable(lullaby_pre_mp3_btn, true);
				setBtnEnable(lullaby_next_mp3_btn, true);
				lullaby_show_playmode_btn.setBackgroundResource(R.drawable.lullaby_playmode_singleonce_btn_bg);
				setBtnEnable(lullaby_show_timing_btn, false);
				// Single-once plays the current track without a timer, so the timing button is
				// disabled and isLoop is "no".
				changePlayMode(PLAYMODE_SINGLEONCE_STR,mDevice.mCapStatus.lullabyInfo.getCurrentMusicName(),"no");
				break;
			case LULLABY_PLAYMODE_LOOPSINGLE_BTN:
				setBtnEnable(lullaby_pre_mp3_btn, true);
				setBtnEnable(lullaby_next_mp3_btn, true);
				lullaby_show_playmode_btn.setBackgroundResource(R.drawable.lullaby_playmode_loopsingle_btn_bg);
				setBtnEnable(lullaby_show_timing_btn, true);
				changePlayMode(PLAYMODE_LOOPSINGLE_STR,mDevice.mCapStatus.lullabyInfo.getCurrentMusicName(),"yes");
				break;
			case LULLABY_PLAYMODE_ALLONCE_BTN:
				setBtnEnable(lullaby_pre_mp3_btn, true);
				setBtnEnable(lullaby_next_mp3_btn, true);
				lullaby_show_playmode_btn.setBackgroundResource(R.drawable.lullaby_playmode_allonce_btn_bg);
				setBtnEnable(lullaby_show_timing_btn, false);
				// The "all" modes send an empty file name instead of a track.
				changePlayMode(PLAYMODE_ALLONCE_STR,"","no");
				break;
			// Loop-all is the only mode that disables previous and next.
			case LULLABY_PLAYMODE_LOOPALL_BTN:
				lullaby_show_playmode_btn.setBackgroundResource(R.drawable.lullaby_playmode_loopall_btn_bg);
				setBtnEnable(lullaby_show_timing_btn, true);
				setBtnEnable(lullaby_pre_mp3_btn, false);
				setBtnEnable(lullaby_next_mp3_btn, false);
				changePlayMode(PLAYMODE_LOOPALL_STR,"","yes");
				break;
				
			// music list received from the camera
			case 100:
				List<String> musicList = (List<String>) msg.obj;
				//save musicList into mCapStatus
				mDevice.mCapStatus.lullabyInfo.setMusicList(musicList);
				// A null or empty list is still saved, which stops updateView from requesting the
				// list again, but the label is left as it is.
				if (musicList != null && musicList.size() >= 1) {
					String currentMusicName = musicList.get(0);
					//save currentMusicName into mCapStatus
					mDevice.mCapStatus.lullabyInfo.setCurrentMusicName(currentMusicName);
					initOtherStatus();
				}
				break;
			// speaker info received from the camera
			case 101:
				lullaby_volume_seek.setEnabled(true);
				Map<String, String> volumeData = (Map<String, String>) msg.obj;
				//save volumeMsg into mCapStatus
				mDevice.mCapStatus.lullabyInfo.setVolumeData(volumeData);
				if (volumeData != null && volumeData.size() >= 1) {
					int volumeTemp = 0;
					// A speaker that isn't enabled is shown at volume 0. When it is enabled, the
					// "volume" entry must parse as an int, or parseInt throws.
					if("yes".equals(volumeData.get("enable"))){
						volumeTemp = Integer.parseInt(volumeData.get("volume"));
					}
					lullaby_volume_seek.setProgress(volumeTemp);
					//save currentVolme into mCapStatus
					mDevice.mCapStatus.lullabyInfo.setCurrentVolme(volumeTemp);
				}
				break;
			// volume change accepted: keep the seek bar value
			case 102:
				// Makes the value the user released the seek bar at the saved volume, so the next
				// drag is compared against it.
				Map<String, String> volumeData2 = mDevice.mCapStatus.lullabyInfo.getVolumeData();
				if(volumeData2 != null && volumeData2.size() > 0){
					volumeData2.put("volume", String.valueOf(lullaby_volume_seek.getProgress()));
					mDevice.mCapStatus.lullabyInfo.setCurrentVolme(lullaby_volume_seek.getProgress());
				}
				lullaby_volume_seek.setEnabled(true);
				break;
			// volume change failed: restore the saved value
			case 103:
				Map<String, String> volumeData3 = mDevice.mCapStatus.lullabyInfo.getVolumeData();
				if(volumeData3 != null && volumeData3.size() > 0){
					// Moves the seek bar back to the last saved volume. This case and 102 are the
					// only places that re-enable the seek bar after onStopTrackingTouch disables
					// it.
					lullaby_volume_seek.setProgress(Integer.parseInt(volumeData3.get("volume")));
				}
				lullaby_volume_seek.setEnabled(true);
				break;
			// play status received from the camera
			case 104:
				String playStatusStr = (String) msg.obj;
				// A status other than "on" or "off" leaves the playing flag as it was, but the
				// play button is still marked updated and enabled.
				if("on".equals(playStatusStr)){
					//save PlayState into mCapStatus
					mDevice.mCapStatus.lullabyInfo.setPlaying(true);
					lullaby_play_mp3_btn.setBackgroundResource(R.drawable.lullaby_stop_mp3_btn_bg);
				}else if("off".equals(playStatusStr)){
					//save PlayState into mCapStatus
					mDevice.mCapStatus.lullabyInfo.setPlaying(false);
					lullaby_play_mp3_btn.setBackgroundResource(R.drawable.lullaby_play_mp3_btn_bg);
				}
				mDevice.mCapStatus.lullabyInfo.setPlayBtnUpdated(true);
				setBtnEnable(lullaby_play_mp3_btn, true);
				break;
			
			default:
				break;
			}
		}
	};
	
	/**
	 * Drops every queued message and callback on the shared handler, so pending updates no longer
	 * reach this view's widgets.
	 */
	public void removeHandleMsg(){
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		switch (view_id) {
		case R.id.lullaby_show_timing_btn:
			int indexTiming = timingList.indexOf(mDevice.mCapStatus.lullabyInfo.getCurrentTiming());
			// Steps to the next timer and wraps. For example, index 4 (full) gives (4 + 1) % 5 =
			// 0, which is 15 minutes. A timing missing from the list gives -1 + 1 = 0.
			int needIndexTiming = (indexTiming + 1) % timingList.size();
			handler.sendMessage(handler.obtainMessage(needIndexTiming));
			break;
		case R.id.lullaby_pre_mp3_btn:
			List<String> musicList_pre = mDevice.mCapStatus.lullabyInfo.getMusicList();
			if(musicList_pre != null && musicList_pre.size() > 0){
				int index_pre = musicList_pre.indexOf(mDevice.mCapStatus.lullabyInfo.getCurrentMusicName());
				// In Java, % keeps the sign of the dividend, so at the first track (0 - 1) % 3 =
				// -1, and the check below wraps to the last index, 2.
				int needIndex_pre = (index_pre - 1) % musicList_pre.size();
				if (needIndex_pre < 0) {//if needIndex_pre smaller 0, use end music
					needIndex_pre = musicList_pre.size() - 1;
				}
				changePlayMusicName(needIndex_pre);
			}
			break;
		case R.id.lullaby_play_mp3_btn:
			// Flips the icon and the saved flag before the request is sent; nothing here waits for
			// the camera's answer.
			if (mDevice.mCapStatus.lullabyInfo.isPlaying()) {
				lullaby_play_mp3_btn.setBackgroundResource(R.drawable.lullaby_play_mp3_btn_bg);
				mDevice.mCapStatus.lullabyInfo.setPlaying(false);
				lullabyController.stopMusic();
			} else {
				lullaby_play_mp3_btn.setBackgroundResource(R.drawable.lullaby_stop_mp3_btn_bg);
				mDevice.mCapStatus.lullabyInfo.setPlaying(true);
				Map<String, Object> params = new HashMap<String, Object>(); 
				String currentPlaymode = mDevice.mCapStatus.lullabyInfo.getCurrentPlaymode();
				// Single modes send the current track and "all" modes send an empty file. Loop
				// modes send the saved timer and one-pass modes send "00:00:00". A play mode
				// outside the four known strings sends an empty parameter map.
				if (PLAYMODE_SINGLEONCE_STR.equals(currentPlaymode)) {
					params.put(PLAY_MUSIC_PARAM_FILE, mDevice.mCapStatus.lullabyInfo.getCurrentMusicName());
					params.put(PLAY_MUSIC_PARAM_TIMER, TIMING_DEFAULT_STR);
				} else if (PLAYMODE_LOOPSINGLE_STR.equals(currentPlaymode)) {
					params.put(PLAY_MUSIC_PARAM_FILE, mDevice.mCapStatus.lullabyInfo.getCurrentMusicName());
					params.put(PLAY_MUSIC_PARAM_TIMER, mDevice.mCapStatus.lullabyInfo.getCurrentTiming());
				} else if (PLAYMODE_ALLONCE_STR.equals(currentPlaymode)) {
					params.put(PLAY_MUSIC_PARAM_FILE, "");
					params.put(PLAY_MUSIC_PARAM_TIMER, TIMING_DEFAULT_STR);
				} else if (PLAYMODE_LOOPALL_STR.equals(currentPlaymode)) {
					params.put(PLAY_MUSIC_PARAM_FILE, "");
					params.put(PLAY_MUSIC_PARAM_TIMER, mDevice.mCapStatus.lullabyInfo.getCurrentTiming());
				}
				lullabyController.playMusicByParams(params);
			}
			break;
		case R.id.lullaby_next_mp3_btn:
			List<String> musicList_next = mDevice.mCapStatus.lullabyInfo.getMusicList();
			if(musicList_next != null && musicList_next.size() > 0){
				int index_next = musicList_next.indexOf(mDevice.mCapStatus.lullabyInfo.getCurrentMusicName());
				// Wraps past the last track to index 0. A current name that isn't in the list (-1)
				// also gives index 0.
				int needIndex_next = (index_next + 1) % musicList_next.size();
				changePlayMusicName(needIndex_next);
			}
			break;
		case R.id.lullaby_show_playmode_btn:
			int indexPlaymode = playmodeList.indexOf(mDevice.mCapStatus.lullabyInfo.getCurrentPlaymode());
			// Cycles the play mode and wraps from loop-all back to single-once. For example, index
			// 3 gives (3 + 1) % 4 = 0, which is sent as code 6.
			int needIndexPlaymode = (indexPlaymode + 1) % playmodeList.size();
			handler.sendMessage(handler.obtainMessage(needIndexPlaymode + LULLABY_PLAYMODE_SINGLEONCE_BTN));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Does nothing when the chosen track is already current, for example when the list holds a
	 * single track. When a track is playing, only the file parameter is sent.
	 */
	private void changePlayMusicName(int needIndex){
		//update mp3name,  update mp3 playName, if playing, request play new Music
		String needName = mDevice.mCapStatus.lullabyInfo.getMusicList().get(needIndex);
		String currentMusicName = mDevice.mCapStatus.lullabyInfo.getCurrentMusicName();
		if (!needName.equals(currentMusicName)) {
			lullaby_text.setText(needName);
			//save currentMusicName into mCapStatus
			mDevice.mCapStatus.lullabyInfo.setCurrentMusicName(needName);
			if (mDevice.mCapStatus.lullabyInfo.isPlaying()) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("file", needName);
				lullabyController.playMusicByParams(params);
			}
		}
	}
	
	/**
	 * Saves the new timer and, only while playing, resends it. Only the loop modes add a file
	 * parameter; the one-pass modes send the timer alone.
	 */
	private void changePlayTiming(String timingStr){
		String currentTiming = mDevice.mCapStatus.lullabyInfo.getCurrentTiming();
		if(!timingStr.equals(currentTiming)){
			//save Timing into mCapStatus
			mDevice.mCapStatus.lullabyInfo.setCurrentTiming(timingStr);
			if (mDevice.mCapStatus.lullabyInfo.isPlaying()) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put(PLAY_MUSIC_PARAM_TIMER, timingStr);
				if (PLAYMODE_LOOPSINGLE_STR.equals(mDevice.mCapStatus.lullabyInfo.getCurrentPlaymode()))
					params.put(PLAY_MUSIC_PARAM_FILE, mDevice.mCapStatus.lullabyInfo.getCurrentMusicName());
				else if (PLAYMODE_LOOPALL_STR.equals(mDevice.mCapStatus.lullabyInfo.getCurrentPlaymode()))
					params.put(PLAY_MUSIC_PARAM_FILE, "");
				lullabyController.playMusicByParams(params);
			}
		}
	}
	
	/**
	 * Only while playing, it resends playback with the given file. Looping modes keep the saved
	 * timer; other modes send an empty timer.
	 */
	private void changePlayMode(String playmodeStr,String file,String isLoop){
		String currentPlaymode = mDevice.mCapStatus.lullabyInfo.getCurrentPlaymode();
		if(!playmodeStr.equals(currentPlaymode)){
			//save playmode into mCapStatus
			mDevice.mCapStatus.lullabyInfo.setCurrentPlaymode(playmodeStr);
			if (mDevice.mCapStatus.lullabyInfo.isPlaying()) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put(PLAY_MUSIC_PARAM_FILE, file);
				
				if(isLoop.equals("yes"))
					params.put(PLAY_MUSIC_PARAM_TIMER, mDevice.mCapStatus.lullabyInfo.getCurrentTiming());
				else
					params.put(PLAY_MUSIC_PARAM_TIMER, "");
				lullabyController.playMusicByParams(params);
			}
		}
	}
	
	/**
	 * Fades the button's background as well as setting its enabled state, so a disabled button
	 * looks greyed out.
	 */
	private void setBtnEnable(Button button, Boolean isEnabled){
		if(isEnabled)
			button.getBackground().setAlpha(255);//enable
		else
			button.getBackground().setAlpha(102);//disEnable = 0.4*255
		button.setEnabled(isEnabled);
	}
	
	class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// A request is sent only when there is no saved volume data, or when the released
			// value differs from the saved "volume". The seek bar is then locked until case 102 or
			// 103 unlocks it.
			int progress = seekBar.getProgress();
			Map<String, String> volumeData = mDevice.mCapStatus.lullabyInfo.getVolumeData();
			if (volumeData == null || Integer.parseInt(volumeData.get("volume")) != progress) {
				// The camera gets the rounded value, but the seek bar keeps the exact position it
				// was released at.
				progress = getIntStep10(progress);
				lullabyController.setSpeakerVolumeValue(progress);
				seekBar.setEnabled(false);
			}
		}
		// round to the nearest multiple of 10
		private int getIntStep10(int value){
			// For example, 47 gives 4 * 10 + 7 remainder, which rounds up to 50, while 44 rounds
			// down to 40. A remainder of 5 rounds up, so 45 gives 50. The values 0 and 100 are
			// returned as they are.
			if(value != 0 && value != 100){
				int value_temp = value/10;
				int value_ys = value%10;
				value = (value_ys >= 5)?(value_temp + 1)*10:value_temp*10;
			}
			return value;
		}
	}
	
}
