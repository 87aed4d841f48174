/*
 * Shows the live stream of the camera currently selected in the NvrController singleton, as one
 * page of a pager. Construction marks the app as in NVR mode, inflates the layout, hides most
 * toolbar and PTZ controls and starts streaming through connect(). onResume calls restart(), which
 * rebinds the viewer and starts playback if it is not already playing. Fullscreen can be opened
 * from the fullscreen button, a double tap, or a landscape turn on phones. The goToFullScreen flag
 * keeps onStop from stopping the controller while the fullscreen activity is up. Snapshot and info
 * actions arrive both from this view's own buttons and from the pager adapter's button callbacks.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.FullscreenActivity;
import com.drarano.mydlink.gui.MyPagerAdapter;
import com.drarano.mydlink.gui.component.MyDlinkCamViewer;
import com.drarano.mydlink.gui.component.MydlinkOrientationListener;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

/**
 * Acts as the click listener for its own buttons, as the viewer's event listener, and as the pager
 * adapter's button listener.
 */
public class NvrLivePage extends PageView implements View.OnClickListener, MyDlinkCamViewer.CamViewerListener, MyPagerAdapter.OnControllListener
{

	private MyDlinkCamViewer mIpcamViewer;
	private Button				mSoundBtn = null;
	private Button				mSnapBtn = null;
	private ToggleButton	mTalkieBtn = null;
	private Button				mHDBtn = null;
	private Button				mLullabyBtn = null;
	private Button				mViewModeBtn = null;
	private Button				mInfoBtn = null;
	private Button				mPtzPresetBtn = null;
	private Button				mNightBtn = null;
	private Button 				mPtzModeBtn = null;
	private Button				mWhiteLightBtn = null;
	private Button	   			mBtnFullscreen;
	private ImageButton			mBtnSettings;
	private CameraController 	 mController;
	private AdvancedDevice 		 mDevice;
	private TextView timeout,timeoutview,timeout_tip_img;
	private Button btnPTZUpLeftPort, btnPTZUpPort, btnPTZUpRightPort;
	private Button btnPTZLeftPort, btnPTZHomePort, btnPTZRightPort;
	private Button btnPTZDownLeftPort, btnPTZDownPort, btnPTZDownRightPort;
	/**
	 * Sent to the fullscreen activity as the nvr_position extra.
	 */
	private int mCurrenIndex;
	private TextView mDeviceName;
	private MyOrientationDetector orientationDetectorListener;
	/**
	 * Set when fullscreen is launched and cleared by restart(); while it is true, onStop leaves
	 * the controller as showFullscreen paused it instead of stopping it.
	 */
	private boolean goToFullScreen;
	/**
	 * Kept separately and used for the tablet checks, the orientation detector and toasts.
	 */
	private Context context;
	/**
	 * All three constructors keep the same order: initView must come first because connect() uses
	 * the controller, device and viewer that it assigns.
	 */
	public NvrLivePage(Context context)
	{
		super(context);
		this.context = context;
		initView(getContext());
		addOrientationDetectorListener();
		connect();
	}

	public NvrLivePage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initView(getContext());
		addOrientationDetectorListener();
		connect();
	}

	public NvrLivePage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initView(getContext());
		addOrientationDetectorListener();
		connect();
	}

	private void initToolBar() {
		mSoundBtn = (Button) findViewById(R.id.btnsounds_toolbar);
		mSnapBtn = (Button) findViewById(R.id.btnsnapshot_toolbar);
		mTalkieBtn = (ToggleButton) findViewById(R.id.btntalkie_toolbar);
		mHDBtn = (Button) findViewById(R.id.btnhd_toolbar);
		mLullabyBtn = (Button) findViewById(R.id.btn_lullaby);
		mViewModeBtn = (Button) findViewById(R.id.btnviewmode_toolbar);
	    mInfoBtn = (Button) findViewById(R.id.btninfo_toolbar);
	    mBtnFullscreen = (Button) findViewById(R.id.btn_fullscreen);
		mBtnSettings = (ImageButton) findViewById(R.id.device_menu_btn);
		mPtzPresetBtn = (Button) findViewById(R.id.btn_ptz_preset_toolbar);
		mNightBtn = (Button) findViewById(R.id.btnNight_toolbar);
		mWhiteLightBtn = (Button) findViewById(R.id.btn_whitelight);
		mDeviceName = (TextView) findViewById(R.id.txtLiveDeviceName);
		mPtzModeBtn = (Button)findViewById(R.id.btn_ptz_mode);
	    
		// Needs mDevice to be set already; initView assigns it before it calls initToolBar.
		mDeviceName.setText(mDevice.getDeviceName());
		if(!DeviceInfo.isTablet(getContext())){
			mBtnSettings.setVisibility(View.GONE);
		}
		mTalkieBtn.setVisibility(View.GONE);
		mHDBtn.setVisibility(View.GONE);
		mLullabyBtn.setVisibility(View.GONE);
		mViewModeBtn.setVisibility(View.GONE);	    	 
		mSoundBtn.setVisibility(View.GONE);
	    mWhiteLightBtn.setVisibility(View.GONE);
	    mPtzPresetBtn.setVisibility(View.GONE);
	    mNightBtn.setVisibility(View.GONE);
	    if(!DeviceInfo.isTablet(context)){mBtnFullscreen.setVisibility(View.GONE);}
		mPtzModeBtn.setVisibility(View.GONE);
		
        // Only these three buttons get click handlers; the rest are hidden above.
        mBtnFullscreen.setOnClickListener(this);
        mSnapBtn.setOnClickListener(this);
        mInfoBtn.setOnClickListener(this);

	}

	private void addOrientationDetectorListener(){
		// On tablets the detector stays null, so each later use of it is guarded by the same
		// isTablet check.
		if(!DeviceInfo.isTablet(context)){
			orientationDetectorListener = new MyOrientationDetector(context);
			orientationDetectorListener.enable();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		restart();
	}

	@Override
	public void onStop()
	{
		if(mController !=null){
			// The stream is paused by showFullscreen before the fullscreen activity starts, so it
			// is not stopped here.
			if(!goToFullScreen){
				mController.stop(false);
			}
		}
		if(!DeviceInfo.isTablet(context)){
			orientationDetectorListener.disable();
		}
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Clears the NVR flag that initView set.
		AppInfo.getInstance(context).setIsNvr(false);
		if(mController !=null)
			mController.stop(false);
		super.onDestroy();
	}

	private void initView(Context c)
	{
		AppInfo.getInstance(c).setIsNvr(true);
		// The layout is inflated without a parent and then added with MATCH_PARENT params, so it
		// fills the whole page.
		View page = LayoutInflater.from(c).inflate(R.layout.camlive_page, null);
		addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

	    // The page binds to whichever camera and controller NvrController holds as current at
	    // construction; restart() re-reads the device but keeps this controller.
	    mController = NvrController.getInstance().getCurrentCameraController();
	    mDevice = NvrController.getInstance().getCurrentCamera();
	    mIpcamViewer = (MyDlinkCamViewer) findViewById(R.id.single_view_cam);
	    
		AppInfo.getInstance(getContext()).setViewMode(AppInfo.IpcamMode.Live);
		
		// Live view starts muted.
		AppInfo.setMute(true);
	    mIpcamViewer.setListener(this);
	    initToolBar();
	    timeoutview = (TextView)findViewById( R.id.timeoutview );
		timeout = (TextView)findViewById( R.id.timeout );
		timeout_tip_img = (TextView)findViewById( R.id.timeout_tip_img );
		timeout_tip_img.setOnClickListener(this);
	
        btnPTZUpLeftPort = (Button) findViewById(R.id.btnPTZupleft);
        btnPTZUpPort = (Button) findViewById(R.id.btnPTZup);
        btnPTZUpRightPort = (Button) findViewById(R.id.btnPTZupright);
        btnPTZLeftPort = (Button) findViewById(R.id.btnPTZleft);
        btnPTZHomePort = (Button) findViewById(R.id.btnPTZhome);
        btnPTZRightPort = (Button) findViewById(R.id.btnPTZright);
        btnPTZDownLeftPort = (Button) findViewById(R.id.btnPTZdownleft);
        btnPTZDownPort = (Button) findViewById(R.id.btnPTZdown);
        btnPTZDownRightPort = (Button) findViewById(R.id.btnPTZdownright);
        btnPTZUpRightPort.setVisibility(View.GONE);
        btnPTZUpPort.setVisibility(View.GONE);
        btnPTZUpLeftPort.setVisibility(View.GONE);
        btnPTZLeftPort.setVisibility(View.GONE);
        btnPTZHomePort.setVisibility(View.GONE);
        btnPTZRightPort.setVisibility(View.GONE);
        btnPTZDownLeftPort.setVisibility(View.GONE);
        btnPTZDownRightPort.setVisibility(View.GONE);
        btnPTZDownPort.setVisibility(View.GONE);
		// The remaining-time bar stays hidden until onCountDown reports 60 seconds or less.
		showRelayBar(false);
	}
	
	private void showRelayBar( boolean show )
	{
		// INVISIBLE rather than GONE keeps the bar's layout space, so the layout does not shift
		// when it appears.
		timeoutview.setVisibility( show ? View.VISIBLE : View.INVISIBLE );
		timeout.setVisibility( show ? View.VISIBLE : View.INVISIBLE );
		timeout_tip_img.setVisibility( show ? View.VISIBLE : View.INVISIBLE );
	}
	
	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.timeout_tip_img:
						Toast.makeText(context, R.string.content_help_remaining_time, Toast.LENGTH_LONG).show();
				break;
			case R.id.btninfo_toolbar:
				{
					handleInfoClick();
				}
				break;
				
			case R.id.btnsnapshot_toolbar:
				{
					final View videoView = mIpcamViewer.getVideoView();
					handleSnapshotClick(videoView);
				}
				break;
			case R.id.btn_fullscreen:
	        // Fullscreen opens only while the player is actually playing.
	        if (mController != null)
	        {
	        	if(AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState()){
		        	showFullscreen();	
	        	}
	        }
	        break;
		default:
			break;
		}
	}

	private void showFullscreen(){
		// The detector is turned off first so that a further landscape turn cannot fire another
		// launch; restart() turns it back on.
		if(!DeviceInfo.isTablet(context))orientationDetectorListener.disable();
    	// The flag stops a second launch, for example when a button press and a rotation both
    	// arrive before the page stops.
    	if(!goToFullScreen)
    	{
    		goToFullScreen = true;
        	mDevice.setZoom(1.0);
        	mController.pauseVideo();
        	// The page context must be an Activity, since it is cast to one to call
        	// startActivityForResult with request code 0.
        	Intent intent = new Intent(getContext(), FullscreenActivity.class);
        	intent.putExtra("com.drarano.mydlinkbase.intent.extra.CAMERA_TYPE", 2);
        	intent.putExtra("nvr_position", mCurrenIndex);
        	((Activity)getContext()).startActivityForResult(intent, 0);
    	}
	}
	
	private void updateInfo()
	{
		// The viewer's info overlay is toggled first, then the toolbar button is updated from the
		// global AppInfo.info() flag.
		mIpcamViewer.toggleInfo();

		if(AppInfo.info()){
			showInfo();
		}else
		{
			hideInfo();
		}
	}
	
	public void hideInfo()
	{
		mInfoBtn.setBackgroundResource(R.drawable.liveview_control_info_normal);
	}
	
	public void showInfo()
	{
		mInfoBtn.setSelected(true);
	}

	
	public void mute()
	{
       // Shows the sounds icon when not muted and the sound-off icon when muted.
       mSoundBtn.setBackgroundResource((!AppInfo.mute())?R.drawable.btn_sounds:R.drawable.btn_soundoff);
	}

	private void showRemainSecs( int sec )
	{
		// For example, 45 is shown as "45 s".
		timeoutview.setText(sec + " s");
	}

	private void restart()
	{
		// Turns the detector back on after showFullscreen or onStop disabled it.
		if(!DeviceInfo.isTablet(context))orientationDetectorListener.enable();
		goToFullScreen = false;
		mDevice = NvrController.getInstance().getCurrentCamera();
	    mIpcamViewer.setDevice(mDevice);
	    mIpcamViewer.setCameraController(mController);
	    // The surface and state listener are attached only when checkCamViewer reports false for
	    // this viewer; setCamViewer then records the viewer with the controller's play mode.
	    if( ! MyDlinkCamViewer.checkCamViewer(mIpcamViewer) ){
	    	mController.setSurfaceView(mIpcamViewer.getSurfaceView());
	    	mController.setPlayerStateListener(mIpcamViewer);
	    	MyDlinkCamViewer.setCamViewer(mIpcamViewer, mController.getPlayMode());
	    }
	    // Starts playback only if the player is not already in STATE_PLAY, so a running stream is
	    // left alone.
	    if(mController.getPlayerState() != AVPlayer.PlayerState.STATE_PLAY)
	    	mController.start();
	    AppInfo.getInstance(getContext()).setViewMode(AppInfo.IpcamMode.Live);
	    updateInfo();
	}
	
	private void connect()
	{
		// Streaming mode is set on the controller and through MyDlinkCamViewer before the viewer
		// is bound.
		mController.setPlayMode(AVPlayer.PlayMode.STREAMING);
		MyDlinkCamViewer.setPlayMode( mController, AVPlayer.PlayMode.STREAMING );
		mIpcamViewer.setDevice(mDevice);
		mIpcamViewer.setCameraController(mController);
		
		if( !MyDlinkCamViewer.checkCamViewer( mIpcamViewer ) )
		{
			mController.setSurfaceView( mIpcamViewer.getSurfaceView() );
			mController.setPlayerStateListener( mIpcamViewer );
			MyDlinkCamViewer.setCamViewer( mIpcamViewer, mController.getPlayMode() );
		}
		
		// Unlike restart(), this start does not depend on the player state.
		mController.start();		
	}
	

	
	@Override
	public void onCamViewerClicked(MyDlinkCamViewer camViewer, AdvancedDevice device) {}

	@Override
	public void onCamViewerFling( int orientation ) {}

	@Override
	public void onCamConnecting(MyDlinkCamViewer camViewer, AdvancedDevice device) {
		// A new connection hides the remaining-time bar until the countdown brings it back.
		showRelayBar( false );
	}

	@Override
	public void onCamPlay() {}

	@Override
	public void onCamStop() {}

	@Override
	public void onCamViewerDoubliClick(MyDlinkCamViewer camViewer, AdvancedDevice device) {
	    // While playing, tablets always go fullscreen on a double tap; phones do so only when
	    // auto-rotation is unsupported, because otherwise the orientation detector opens
	    // fullscreen on a landscape turn.
	    if (mController != null)
	    {
	    	if(AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState()){
	    		if(!DeviceInfo.isTablet(context)){
	    			if(!PhoneStateUtil.isSupportRotationAuto(context)){
	    				showFullscreen();
	    			}
	    		}else{
	    			showFullscreen();
	    		}
	    	}
	    }
		
	}

	@Override
	public void onSurfaceTextureDestroyed(SurfaceTexture surface) {}

	@Override
	public void onCountDown(int remainSecs ) 
	{
		// For example, 90 hides the bar and 60 shows it; the text is updated in both cases.
		if( remainSecs <= 60 )
			showRelayBar( true );
		else
			showRelayBar( false );
		
		showRemainSecs( remainSecs );
	}

	@Override
	public void onPT() {}
	
	private class MyOrientationDetector extends MydlinkOrientationListener{
		public MyOrientationDetector(Context context) {
			super(context);
		}

		@Override
		public void onMydlinkOrientationChanged(MydlinkOrientationListener.MydlinkOrientation orienttation) {
			// Phones with auto-rotation open fullscreen on a landscape turn, but only while the
			// player is playing.
			if (mController != null)
		    {
		    	if(AVPlayer.PlayerState.STATE_PLAY == mController.getPlayerState()){
		    		if(PhoneStateUtil.isSupportRotationAuto(NvrLivePage.this.context)){
		    			if(orienttation == MydlinkOrientationListener.MydlinkOrientation.landscape)showFullscreen();
		    		}
		    	}
		    }
		}
	}

	private void handleInfoClick()
	{
    	// The global info flag is flipped first, so updateInfo reads the new value.
    	AppInfo.setInfo(!AppInfo.info());
		updateInfo();
	}
	
	public void handleSnapshotClick(final View videoView)
	{
        // Takes no snapshot when there is no controller.
        if (mController != null)
			mController.snapShot(videoView);
	}

	@Override
	public void onButtonItemClick(Button btnItem) {
		// Each button's tag must be a MyPagerAdapter.ButtonStyle; another type throws
		// ClassCastException and a null tag throws NullPointerException on the switch.
		switch((MyPagerAdapter.ButtonStyle)btnItem.getTag()){
		case BS_SNAPSHOT:{
			final View videoView = mIpcamViewer.getVideoView();
			handleSnapshotClick(videoView);
		}break;
		case BS_INFO:{
			handleInfoClick();
		}break;
		default:break;
		}
	}

	@Override
	public void onZoomChanged(int zoom) {
		AdvancedDevice camera = mIpcamViewer.getDevice();
		if(camera != null){
			// The adapter's zoom is shifted by one, so 0 becomes device zoom 1, the same level
			// showFullscreen resets to.
			camera.setZoom(zoom + 1);
		}
	}

	@Override
	public void onTalkie(boolean press) {
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean ret;
		// The back key is consumed by calling stopPage and returning true; any other key goes to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			stopPage();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}


}
