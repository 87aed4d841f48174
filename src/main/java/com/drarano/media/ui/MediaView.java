/*
 * Hosts two texture views, one for H.264 frames and one for MJPEG frames, and plays media into
 * whichever one is visible. The source is chosen by MediaConfig.sourceType: an HTTP(S) stream
 * decoded by VideoPlayer, caller-supplied input/output streams, a file or URL played by Android's
 * MediaPlayer, or a file handed to FilePlayer. play and playInputStream start work; streaming
 * opens its connection on a background thread and then posts msgPlay, so the decoder is built and
 * started on the handler's thread. pauseVideo, resumeVideo, stopVideo and isPlaying branch on the
 * same sourceType, so config must be set before playback and must not change while a source runs.
 * Player callbacks become EVENT_* codes for the single MediaListener, and layout helpers fit,
 * scale, move or snapshot the visible view.
 */
package com.drarano.media.ui;

import app.connection.Base64Encoder;
import app.connection.ErrorMessages;
import app.log.AppLog;
import app.video.player.FilePlayer;
import app.video.player.VideoPlayer;
import app.net.PinnedSSLSocketFactory;
import widget.ScalableTextureView;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.drarano.Decoder.Video.DecoderFactory.DecoderType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * MediaPlayer callbacks come to this object. The MJPEG view's surface events also come here, while
 * the H.264 view uses SurfaceCallback instead.
 */
public class MediaView extends RelativeLayout implements
		TextureView.SurfaceTextureListener,
		VideoPlayer.StreamListener,
		MediaPlayer.OnCompletionListener,//文件播放
		MediaPlayer.OnPreparedListener,//文件播放
		MediaPlayer.OnErrorListener,//文件播放
		MediaPlayer.OnVideoSizeChangedListener{//文件播放

	/**
	 * Codes passed to MediaListener.onMediaEvent. PLAYING comes from onInfo and VIDEOPLAYING when
	 * a decoder or MediaPlayer starts. ERROR comes from any player, ENDSTREAM from file completion
	 * or FilePlayer's end, STREAMING from each decoded frame, and STREAMENDED when the decoder's
	 * stream stops.
	 */
	public static final int	EVENT_PLAYING	=	1890;
	public static final int	EVENT_VIDEOPLAYING	=	1891;
	public static final int	EVENT_ERROR	=	1892;
	public static final int	EVENT_ENDSTREAM	=	1893;
	public static final int	EVENT_STREAMING	= 1895;//串流播放中
	public static final int	EVENT_STREAMENDED	=	1896;

	/**
	 * Created from the H.264 view's texture in SurfaceCallback and released together with the
	 * MediaPlayer. It is null until that texture exists, and in that case SurfaceCallback attaches
	 * it to the player later.
	 */
	Surface mSurface;//MediaPlayer播放
	MediaPlayer mMediaPlayer;
	ScalableTextureView mH264View;
	ScalableTextureView mMJPEGView;

	String mUrl;//播放的URL
	Thread mPlayThread;//媒体播放线程
	Context mContext;//MediaPlayer播放用到
	MediaListener mListener;// 媒体播放事件监听接口
	VideoPlayer mDecoderPlayer;
	StreamInfo mInfo;
	/**
	 * setConfig replaces this wholesale; the constructors pass this default instance back through
	 * setConfig to reset state.
	 */
	MediaConfig config = new MediaConfig();
	InputStream mInputStream;


	/**
	 * Size from the last fitViewToVideo call. scaleView multiplies these values, so a zoom is
	 * always relative to the fitted size rather than compounding.
	 */
	int videoViewWidth;
	int videoViewHeight;
	float currentScale;

	private RecordListener mRecListener;

	private String mRecPath;
	private String mRecClipName;

	String tag = "MediaView";
	/**
	 * Created on the constructing thread, so its messages run on that thread's looper.
	 * playStreaming's worker reaches the views only through it.
	 */
	MessageHandler handler = new MessageHandler();
	boolean streamReady;

	/**
	 * Message.what codes that MessageHandler dispatches on.
	 */
	int msgRefreshView = 1799;
	int msgPlay = 1800;
	int msgStop = 1801;
	int msgError = 1901;

	OutputStream mOutputStream;
	OutputStream mOutputStreamToPeer;
	private String currentFile;
	


	private boolean mRecording = false;
	private int baseWidth;
	private int baseHeight;
	float playSpeed = 0;
	/**
	 * Last sizes computed in onMeasure; SurfaceCallback uses them as the video size when config
	 * auto-plays.
	 */
	int measuredWidth;
	int measuredHeight;

	/**
	 * Receives each EVENT_* code with a payload: a message string, MediaPlayer's what code, mInfo
	 * or null.
	 */
	public interface MediaListener {
		public void onMediaEvent(int event, Object obj);
	}	

	FilePlayer filePlayer;
	/**
	 * When true, sizing is delegated to the views' own resize, and onMeasure defers to
	 * RelativeLayout.
	 */
	private boolean mUseMatrix = false;

	public MediaView(Context context) {
		super(context);
		// init must run before setConfig, because the refresh message that setConfig posts touches
		// both views.
		init(context);
		this.setConfig(config);
	}

	public MediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
		this.setConfig(config);
	}

	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each play request builds a fresh VideoPlayer whose decoder matches
			// config.decoderType. It shows only the matching view and feeds that view the current
			// streams starting from config.position. EVENT_VIDEOPLAYING is sent before start2
			// begins decoding.
			if (msg.what == msgPlay) {
				try {
					setViewSize(config.width, config.height);
					if(config.decoderType == DecoderType.H264){
						mDecoderPlayer = new VideoPlayer(mContext, DecoderType.H264, MediaView.this);
					}else{
						mDecoderPlayer = new VideoPlayer(mContext, DecoderType.MJPEG, MediaView.this);
					} 
					if(mDecoderPlayer != null){
						if(config.getDecoderType()==DecoderType.H264){
							AppLog.debug(tag, "ActionHandler", "CMD_PLAY_PF H264");
							mMJPEGView.setVisibility(View.INVISIBLE);
							mH264View.setVisibility(View.VISIBLE);
							mDecoderPlayer.init(mH264View,
									mInputStream,
									mOutputStream,config.position);
						}else{
							AppLog.debug(tag, "ActionHandler", "CMD_PLAY_PF MJPEG");
							mH264View.setVisibility(View.INVISIBLE);
							mMJPEGView.setVisibility(View.VISIBLE);
							mDecoderPlayer.init(mMJPEGView, 
									mInputStream,
									mOutputStream,config.position); 				
						}
						notifyListener(EVENT_VIDEOPLAYING, null); 	

						// The recording flag is reapplied because each play replaces the decoder
						// along with its recording state.
						mDecoderPlayer.setRecording(mRecording);
						mDecoderPlayer.start2(config.width, config.height);
					}
				} catch (Exception localException) {
				}
			} else if (msg.what == msgError) {			
				
				// Errors from the streaming worker arrive here, so the listener is called on the
				// handler's thread. It receives the text ErrorMessages gives for CMD_ERROR; the
				// worker's message in msg.obj is not passed on.
				notifyListener(EVENT_ERROR, ErrorMessages.lookup("CMD_ERROR"));
			}else if(msg.what == msgRefreshView){
				updateSurfaceVisibility();
			}
		}
	}

	/**
	 * Both fields are static and shared by all instances. onInfo fills them and then sends the
	 * mInfo object, so listeners read the path and name from the class, not from the object.
	 */
	public static class StreamInfo{
		public static String recordPath;
		public static String recordName;
	}

	/**
	 * Clears the URL, stream readiness and zoom, then posts a refresh so view visibility follows
	 * the new decoder type on the handler's thread.
	 */
	public void setConfig(MediaConfig config){

		this.config = config;
		this.mUrl = "";
		streamReady = false;
		currentScale = 1.0f;
		handler.sendMessage(handler.obtainMessage(msgRefreshView,null));
	}
	private void updateSurfaceVisibility(){

		// Nothing changes until a decoder type is configured.
		if (config == null || config.getDecoderType() == null)
			return;

		if(config.getDecoderType() == DecoderType.H264){
			mMJPEGView.setVisibility( View.INVISIBLE);
			mH264View.setVisibility(View.VISIBLE);

		}else{
			mH264View.setVisibility(View.INVISIBLE);
			mMJPEGView.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * Releases the Surface first, stops the player only if it is playing, then releases it.
	 * Setting mMediaPlayer to null makes the next playFile build a new player.
	 */
	private void releaseMediaPlayer() {

		if (mMediaPlayer != null) {
			AppLog.debug(tag, "releaseMediaPlayer", "MediaPlayer - release ");
			if(  mSurface != null ){
				mSurface.release();
				mSurface = null;
			}
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();	  	
			}	
			mMediaPlayer.release();			
			mMediaPlayer = null;
		}
	}
	/**
	 * Resizes around the current centre, starting from the fitted size. Example: a fitted 1080x607
	 * view centred at (540,959) at scale 2 becomes 2160x1214, with bounds from (-540,352) to
	 * (1620,1566).
	 */
	private void scaleView(ScalableTextureView view, float localScaleX) {
		if(view==null) return;
		int localWidth = videoViewWidth;
		int localHeight = videoViewHeight;
		float scaleWidth =  localWidth * localScaleX;
		float scaleHeight = localHeight * localScaleX;

		Point videoViewCenter = getVideoViewCenter();
		int centerX = videoViewCenter.x;
		int centerY = videoViewCenter.y;

		int leftX = centerX-(int)(scaleWidth/2);
		int topY = centerY-(int)(scaleHeight/2);

		view.setBounds(leftX, topY, leftX+(int)scaleWidth, topY+(int)scaleHeight);
	} 

	/**
	 * Letterboxes the video into this layout. For a 1080x1920 layout and a 1280x720 video, sx=0.84
	 * is below sy=2.67, so the width stays 1080 and the height becomes 1080*720/1280=607. The view
	 * is then centred at top (1920-607)/2=656 and left 0. setViewSize filters out zero sizes
	 * before calling this.
	 */
	private void fitViewToVideo(ScalableTextureView target_view, int localW, int localH) {
		if( target_view==null ) return;

		RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)target_view.getLayoutParams();
		double videoScale = (double)localW/(double)localH;
		double videoScale_h_w = (double)localH/(double)localW;
		int i = this.getWidth();
		int newW = i;
		int j = this.getHeight();
		int newH = j;
		double sx = (double)newW/(double)localW;
		double sy = (double)newH/(double)localH;

		if(sx<sy){
			newH = (int)((double)newW*videoScale_h_w);
		}else{
			newW = (int)((double)newH*videoScale);
		}
		localLayoutParams.height = newH;
		localLayoutParams.width = newW;

		int topY = (j - newH)/2;
		int leftX = (i - newW)/2;

		target_view.setBounds(leftX, topY, leftX+newW, topY+newH);  

		// Recorded as the base size for later scaleView calls.
		videoViewWidth = newW;
		videoViewHeight = newH;//initial scale
	}

	/**
	 * Keeps the view's current size and centres it on the point, using this layout's coordinates.
	 */
	private void placeView(ScalableTextureView view, Point point) {
		if( view==null ) return;
		int i = view.getWidth();
		int j = view.getHeight();
		int leftX = point.x-(i/2);
		int topY = point.y-(j/2);
		view.setBounds(leftX, topY, leftX+view.getWidth(), topY+view.getHeight()); 

	}

	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture paramSurfaceTexture, int paramInt1, int paramInt2) {
		Log.i(tag, "onSurfaceTextureAvailable");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture paramSurfaceTexture) {
		Log.i(tag, "onSurfaceTextureDestroyed");
		// Returning true lets TextureView release the texture once playback has been stopped.
		stopVideo();

		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture paramSurfaceTexture, int paramInt1, int paramInt2) {
		Log.i(tag, "onSurfaceTextureSizeChanged");
		int w;
		int h;
		// Fits to the MediaPlayer's video size if a player exists, otherwise to the configured
		// size. A zoom other than 1 is reapplied instead of refitting.
		if(mMediaPlayer != null){
			w = mMediaPlayer.getVideoWidth(); 
			h = mMediaPlayer.getVideoHeight();
		}else{
			w = config.getWidth();
			h = config.getHeight();
		}

		if(this.mUseMatrix){//matrix
			setViewSize(w, h);
		}else{//normal
			if(currentScale ==1){
				setViewSize(w, h);
			}else{
				setScale(currentScale);
			}
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture paramSurfaceTexture) {

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
		if(mMediaPlayer != null){
			// A zero width or height means the video size is not known yet, so the update is
			// skipped.
			if(arg1 != 0 && arg2 != 0){
				AppLog.debug(tag, "onVideoSizeChanged", "setViewSize ");
				setViewSize(arg1,arg2);	
			}
		}
	} 

	/**
	 * Called from onPrepared, because MediaPlayer only accepts start once it is prepared.
	 */
	private void startVideoPlayback() {
		Log.v(tag, "startVideoPlayback");
		AppLog.debug(tag, "startVideoPlayback", "MediaPlayer - start ");
		mMediaPlayer.start();  

		notifyListener(EVENT_VIDEOPLAYING, null);	
	}

	private ScalableTextureView getCurrentView(){
		// Returns the MJPEG view whenever the H.264 view is not visible, even if the MJPEG view is
		// hidden too.
		if(mH264View.getVisibility() == View.VISIBLE){
			return mH264View;
		}else{
			return mMJPEGView;
		}
	}

	public void setMute(boolean isMute) { 
		// Acts only when a MediaPlayer exists. It then mutes or unmutes the device's whole music
		// stream through AudioManager, not just this player.
		if(mMediaPlayer!=null){

			if(isMute){
				AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
				am.setStreamMute(AudioManager.STREAM_MUSIC, true);
			}
			else{
				AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
				am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}
		}
	}

	/**
	 * Keeps the width and stretches the height to 16:10 using integer division. For 1280x720 the
	 * new height is 1280/16*10=800, a vertical factor of 800/720; a width of 1000 gives 62*10=620.
	 */
	private Bitmap scaleBitmap(Bitmap b){

		int width = b.getWidth(); 
		int height = b.getHeight();
		int newHeight = width/16*10;
		float swidth = width;
		float sheight = newHeight;

		float scaleWidth =  swidth/width;
		float scaleHeight = sheight/height;
		// 新建Matrix物件
		Matrix matrix = new Matrix();
		// 設定縮放所使用的比例
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizeBitmap = Bitmap.createBitmap(b,0,0,width,height,matrix,true);
		return resizeBitmap;
	}

	/**
	 * Plain HTTP setup with 30 s read and connect timeouts and optional Basic auth. On an
	 * exception it logs and returns whatever connection was assigned, which is null if none was.
	 */
	private HttpURLConnection openConnection(String strUrl) {

		HttpURLConnection httpClient = null;
		try{
			URL url = new URL(strUrl);
			httpClient = (HttpURLConnection) url.openConnection();
			httpClient.setReadTimeout(30*1000); //  回應時間
			httpClient.setConnectTimeout(30*1000);//連線 時間
			httpClient.setRequestProperty("accept", ("*/*"));
			httpClient.setRequestProperty("User-Agent", ("Mozilla/5.0"));
			setAuth(httpClient);			
		}catch(Exception e){
			e.printStackTrace();
			AppLog.error("MediaView", "getHttpClient", e.getMessage());
		}

		return httpClient;
	}

	private Bitmap saveBitmap(TextureView view ,String filePath, final MediaConfig.ImageFormat imageFormat){
		if (view == null)
			return null;	

		Bitmap b = null;

		// For H.264, a frame whose top and bottom rows are not both pure black is first stretched
		// to 16:10. Every H.264 frame is then resized to config.width x config.height, and MJPEG
		// frames are used exactly as grabbed.
		if (config.decoderType == DecoderType.H264){
			if(hasNonBlackEdge(view.getBitmap())){
				b = scaleBitmap(view.getBitmap());
			}else{
				b = view.getBitmap();
			}
		}else{
			b = view.getBitmap();
		}
		if (config.decoderType == DecoderType.H264 && b != null){
			float scaleWidth =  (float)config.width/b.getWidth();
			float scaleHeight = (float)config.height/b.getHeight();
			// 新建Matrix物件
			Matrix matrix = new Matrix();
			// 設定縮放所使用的比例
			matrix.setScale(scaleWidth, scaleHeight);
			Bitmap resizeBitmap = Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),matrix,true);
			
			b = resizeBitmap;
		}
		// Nothing is written for a null or empty path. A path without a '/' makes substring throw;
		// the error is logged and the bitmap is still returned.
		if((filePath != null) && (filePath.length() > 0)){
			try {
				String path = filePath.substring(0, filePath.lastIndexOf("/"));
				File dirPath = new File(path); 
				if(!dirPath.exists()) {  
					dirPath.mkdirs();  
				}
				File file = new File(filePath);
				OutputStream out = new FileOutputStream(file); 
				// Both formats are written at quality 100. Any other format leaves an empty file.
				if(imageFormat == MediaConfig.ImageFormat.JPEG){
					b.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}else if(imageFormat == MediaConfig.ImageFormat.PNG){
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				out.flush();
				out.close();
			}
			catch (Exception exc) {
				Log.e(this.getClass().getSimpleName(), "Error writing bitmap", exc);
			} 
		}
		return b;
	}

	/** 設定認證資訊 **/
	private void setAuth(HttpURLConnection httpClient) {
		// The Authorization header is added only when config.url is non-empty and config.path is
		// non-null, as Base64 of url + ":" + path.
		if(!TextUtils.isEmpty( config.url) && config.path != null) {
			String auth = Base64Encoder.encode(config.url + ":" + config.path);
			httpClient.setRequestProperty("Authorization", "Basic " + auth);
		}
	}

	/**
	 * Returns false only when every pixel in the top row, and then every pixel in the bottom row,
	 * has zero red, green and blue; alpha is ignored. A zero-width bitmap leaves both flags false
	 * and returns true, and any exception also yields true.
	 */
	private boolean hasNonBlackEdge(Bitmap bitmap){
		boolean firstRow = false, lastRow = false;
		try {
			int imageWidth = bitmap.getWidth(); 
			int imageHeight = bitmap.getHeight();
			// The loop variable row actually walks the x coordinate along each edge row.
			int row = 0;
			//check if the first row and last row is full black
			for (row = 0; row < imageWidth; row++) {
				int r = Color.red(bitmap.getPixel(row, 0));
				int b = Color.blue(bitmap.getPixel(row, 0));
				int g = Color.green(bitmap.getPixel(row, 0));
				if(r == 0 && b==0 && g==0){
					firstRow = true;
				}else{
					firstRow = false;
					break;
				}
			}
			if(firstRow == true){
				for (row = 0; row < imageWidth; row++) {
					int r = Color.red(bitmap.getPixel(row, imageHeight-1));
					int b = Color.blue(bitmap.getPixel(row, imageHeight-1));
					int g = Color.green(bitmap.getPixel(row, imageHeight-1));

					if(r == 0 && b==0 && g==0){
						lastRow = true;
					}else{
						lastRow = false;
						break;
					}
				}
			}	
		}catch (Exception e) {
			e.printStackTrace();
			firstRow = false;
		}
		if(firstRow == true && lastRow == true)
			return false;
		else
			return true;
	}	

	public void playInputStream(InputStream inputStream, 
			OutputStream outputStream) {
		currentScale = 1.0f;
		// Takes caller-owned streams for the decoder and ignores a null input. stopVideo closes
		// these streams only for the INPUTSTREAM source type. Play is posted 1 s later so it runs
		// on the handler's thread.
		if(inputStream != null){
			mInputStream = inputStream;
			mOutputStream = outputStream;
			streamReady = true;
			handler.sendMessageDelayed(handler.obtainMessage(msgPlay,null),1000);
		}
	}
	public void play(String url){
		if (config == null || url == null)
			return;

		// Routes by sourceType: STREAMING goes to playStreaming, FILE_EX to playFileEx, and every
		// other type to playFile with the H.264 view shown. Exceptions thrown synchronously become
		// EVENT_ERROR carrying their message.
		mUrl = url; 
		currentScale = 1.0f;
		try{			
			if(config.sourceType == MediaConfig.SourceType.STREAMING)
				playStreaming(url);
			else{
				mMJPEGView.setVisibility(View.INVISIBLE);
				mH264View.setVisibility(View.VISIBLE);
				if(config.sourceType == MediaConfig.SourceType.FILE_EX)
					playFileEx(url);
				else 
					playFile(url);
			}
		}catch (Exception e){
			if (mListener != null)
				mListener.onMediaEvent(EVENT_ERROR, e.getMessage());
		}
	}

	/** 播放串流 
	 **/
	void playStreaming(String url){
		// Only one worker is kept. Interrupting the previous one ends it only while it is in its
		// first 1 s sleep.
		if (mPlayThread != null) {
			mPlayThread.interrupt();
			mPlayThread = null;
		}
		mPlayThread = new Thread(new Runnable() { 
			@Override
			public void run() { 
				try{
					Thread.sleep(1000); 
				}catch(InterruptedException e1){
					e1.printStackTrace();
					return; 
				} 
				// mUrl is read at run time, so a later play call that changed it before this point
				// wins.
				String url = mUrl;
				try {					
					// An existing decoder is stopped (the call is passed 20 000, noted as 20
					// seconds) and given 1 s more before the new connection opens.
					if (mDecoderPlayer != null){						
						mDecoderPlayer.stop(20*1000);//20 秒
						try {
							Thread.sleep(1*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();				
							AppLog.debug(tag, "playStreaming","Thread.sleep exception");
						}						
					}	
					// A null connection fails at connect and is handled by the catch below, like
					// any network error.
					URLConnection conn = openConnection4(url);
					conn.connect();

					// The input stream is published before msgPlay so the handler passes it to the
					// new decoder. mOutputStream keeps its previous value.
					mInputStream = conn.getInputStream();

					streamReady = true;
					handler.sendMessageDelayed(handler.obtainMessage(msgPlay,mUrl),1000);
				} catch (Exception e) {
					ErrorMessages.report(e.getMessage());	
					// Hands the error to the handler thread, which reports EVENT_ERROR.
					handler.obtainMessage(msgError, e.getMessage()).sendToTarget();
				}				
			}
		});

		mPlayThread.start();	 
	}

	void playFile(String url){
		currentFile = url;
		// Keeps one MediaPlayer. A new one is wired to this object's callbacks. An existing one is
		// stopped and reset to idle so setDataSource is accepted again, then rewired.
		if(mMediaPlayer == null){	

			AppLog.debug(tag, "playfile", "new MediaPlayer");
			mMediaPlayer = new MediaPlayer(); 
			mMediaPlayer.reset(); 
			mMediaPlayer.setOnPreparedListener(this); 
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this); 
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				if (mSurface == null){
					AppLog.debug(tag, "playfile", "new MediaPlayer mSurface == null");
				}else
					AppLog.debug(tag, "playfile", "new MediaPlayer mSurface != null");

				mMediaPlayer.setSurface( mSurface); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			if(mMediaPlayer.isPlaying()){
				AppLog.debug(tag, "playfile", "old MediaPlayer : stop");
				mMediaPlayer.stop();
			}

			if(!mMediaPlayer.isPlaying()){
				AppLog.debug(tag, "playfile", "old MediaPlayer : reset");
				mMediaPlayer.reset();
			}
			mMediaPlayer.setSurface( mSurface); 
			mMediaPlayer.setOnPreparedListener(this); 
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this); 
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
		}

		try {
			// Non-empty extras are sent as request headers with the URI and take priority over
			// locationType. Without extras, LOCAL_FILE uses the URI, RESOURCE_ASSET opens the url
			// as an asset path, and other location types set no source.
			if((config.extras != null) && (config.extras.size() > 0)){
				AppLog.debug(tag, "playfile", "setDataSource mHeaderMap != null");
				mMediaPlayer.setDataSource(mContext, Uri.parse(url), config.extras); 
			}
			else{
				if(config.locationType == MediaConfig.LocationType.LOCAL_FILE){
					AppLog.debug(tag, "playfile", "setDataSource mHeaderMap = null");
					mMediaPlayer.setDataSource(mContext, Uri.parse(url)); 
				}
				else if(config.locationType == MediaConfig.LocationType.RESOURCE_ASSET){
					AppLog.debug(tag, "playfile", "setDataSource RESOURCE_ASSET");
					AssetFileDescriptor afd = mContext.getAssets().openFd(url);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}

			if(config.looping == true){
				mMediaPlayer.setLooping(config.looping); 
			} 
			AppLog.debug(tag, "playfile", "MediaPlayer : prepareAsync"); 
			// Preparation finishes asynchronously in onPrepared, which sizes the views and starts
			// playback.
			mMediaPlayer.prepareAsync();

			if(config.looping == true){
				mMediaPlayer.setLooping(config.looping);
			}

			AppLog.debug(tag, "playfile", "MediaPlayer : prepareAsync");
			mMediaPlayer.prepareAsync();  
		} catch(  Exception e){ 
		} 
	}


	void playFileEx(String url){	

		// Releases any MediaPlayer and stops any previous FilePlayer, so only one player renders
		// into the H.264 view. FilePlayer event 105 maps to EVENT_ERROR and 104 to
		// EVENT_ENDSTREAM; other events are dropped.
		releaseMediaPlayer();

		if(filePlayer!=null){
			filePlayer.stop();
		}

		filePlayer = new FilePlayer();
		filePlayer.setTimeout(config.getTimeout());
		filePlayer.setView(mH264View);

		filePlayer.setEventListener(new FilePlayer.PlayerEventListener() {
			@Override
			public void onEvent(int evt) {
				switch (evt) {
				case 105://error
					notifyListener(EVENT_ERROR, "EVENT_ERROR");				
					break;
				case 104://end of stream
					notifyListener(EVENT_ENDSTREAM, "EVENT_ENDSTREAM");
					break;
				}
			}
		});
		filePlayer.open(url,false);
	}

	public void clearCurrentView(){
		getCurrentView().reset();
	}

	public void resumeVideo(){
		if (config == null) 
			return;

		// Each branch matches one source type, so only the player for config.sourceType resumes.
		// FILE resumes by calling start again.
		if(config.sourceType == MediaConfig.SourceType.FILE_EX){
			if(filePlayer!=null){
				filePlayer.resume();
			}
		}

		if(config.sourceType == MediaConfig.SourceType.STREAMING ||
				config.sourceType == MediaConfig.SourceType.INPUTSTREAM){
			if (mDecoderPlayer != null) { 
				mDecoderPlayer.resume();		
			}
		}

		if (config.sourceType == MediaConfig.SourceType.FILE){
			if (mMediaPlayer != null){
				AppLog.debug(tag, "resumeVideo", "start");
				mMediaPlayer.start();
			}
		}
	}

	public void setScale(float scale) {
		//正常出圖是1.0f
		currentScale = scale;
		scaleView(mH264View, scale);

		scaleView(mMJPEGView, scale); 
	} 

	public void seekVideo(int time) {
		// Works only for FILE playback with a MediaPlayer. Negative times are ignored, and the
		// time is in milliseconds, as MediaPlayer expects.
		if(isFilePlaying()){
			if (time >= 0){
				try{ 
					AppLog.debug(tag, "seekVideo", "seekTo");
					mMediaPlayer.seekTo(time);
				}catch(Exception e){
				}
			}
		}
	}

	/**
	 * Every listener call goes through here except the one in play's catch, which calls mListener
	 * directly with the same null check.
	 */
	void notifyListener(int event, Object obj){
		if (mListener!=null)
			mListener.onMediaEvent(event, obj);
	}

	public void zoomView(float paramFloat1, float paramFloat2) {
		getCurrentView().zoom(paramFloat1, paramFloat2);
	}

	public void setViewSize(int arg1, int arg2) { 

		// A zero width or height is ignored. Without matrix mode both views are letterboxed into
		// the layout. With matrix mode, each view resizes itself, with a flag that differs between
		// the H.264 and MJPEG views.
		if(arg2!=0 && arg1 !=0){
			try{

				if(mUseMatrix == false){
					fitViewToVideo( mH264View , arg1 , arg2 );
					fitViewToVideo( mMJPEGView , arg1 , arg2 );
				}else{//mUseMatrix = true
					mH264View.resize(true , arg1 , arg2 );
					mMJPEGView.resize(false , arg1 , arg2 );
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void stopVideo() {
		if (config == null) 
			return;

		// Stops only the player for the current sourceType. For FILE it leaves a reset player that
		// playFile can reuse.
		if(config.sourceType == MediaConfig.SourceType.FILE_EX){
			if(filePlayer!=null){
				filePlayer.stop();
			}
		}

		if(config.sourceType == MediaConfig.SourceType.STREAMING){
			if (mDecoderPlayer != null)
				mDecoderPlayer.stop(20*1000);//20秒 
		}


		if (config.sourceType == MediaConfig.SourceType.FILE){
			if (mMediaPlayer != null){	
				try {						
					if(mMediaPlayer.isPlaying()){						
						AppLog.debug(tag, "stopVideo", "mMediaPlayer stop");
						mMediaPlayer.stop();						
					}

					if(!mMediaPlayer.isPlaying()){
						AppLog.debug(tag, "stopVideo", "mMediaPlayer reset");
						mMediaPlayer.reset();
						AppLog.debug(tag, "stopVideo", "mMediaPlayer reset finish");
					}
				}catch(Exception e){
				}
			}
		}

		// Both caller streams are closed, but only when a decoder was created.
		if (config.sourceType == MediaConfig.SourceType.INPUTSTREAM){
			if (mDecoderPlayer != null){
				mDecoderPlayer.stop(20*1000);//20秒
				try {
					mInputStream.close();					
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					mOutputStream.close();					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void rotateView(float paramFloat1, float paramFloat2,
			float paramFloat3) {
		getCurrentView().rotate(paramFloat1, paramFloat2, paramFloat3);
	}

	@Override
	public void onStreamStopped() {
		notifyListener(EVENT_STREAMENDED, null);

	}

	@Override
	public void onFrameReady() {
		notifyListener(EVENT_STREAMING, null);
	}

	@Override
	public void onError2(String msg) { 
		notifyListener(EVENT_ERROR, msg);
	}
	public HttpURLConnection openConnection4(String httpUrl){
		HttpURLConnection conn;
		// Any URL containing "https" anywhere, not only as its scheme, goes through the HTTPS
		// setup.
		if( httpUrl.contains("https")){
			conn = openHttpsConnection(httpUrl);
		}else{
			conn = openConnection(httpUrl);
		}
		return conn;
	}

	/**
	 * Returns null when the URL or the socket factory cannot be set up; the socket factory comes
	 * from PinnedSSLSocketFactory's SSL context. Failures while setting timeouts or headers are
	 * only logged, and the connection is still returned.
	 */
	public HttpURLConnection openHttpsConnection(String httpUrl){
		HttpsURLConnection httpsClient = null;
		try{
			URL url = new URL(httpUrl);
			httpsClient = (HttpsURLConnection) url.openConnection();
			// 設置信任證書
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			PinnedSSLSocketFactory socketFactory = new PinnedSSLSocketFactory();
			httpsClient.setSSLSocketFactory(socketFactory.getSslContext().getSocketFactory());
		}catch(Exception e){
			e.printStackTrace();
			AppLog.error("MediaView", "getHttpsClient", e.getMessage());
			return null;
		}

		try{
			// 設置連線參數
			httpsClient.setReadTimeout(30*1000); // 回應時間
			httpsClient.setConnectTimeout(30*1000); // 連線 時間
			httpsClient.setRequestProperty("accept", ("*/*"));
			httpsClient.setRequestProperty("connection", ("Keep-Alive"));
			httpsClient.setRequestProperty("User-Agent", ("Mozilla/5.0"));
			setAuth(httpsClient);// 設定認證
		}catch(Exception e){
			e.printStackTrace();
			AppLog.error("MediaView", "getHttpsClient", e.getMessage());
		}

		return httpsClient;
	}
	public float getCurrentScale() {
		return currentScale;
	}

	public String getDecoderName(){

		// Returns an empty string until a decoder exists.
		if (mDecoderPlayer != null)
			return mDecoderPlayer.getDecoderName();
		else
			return "";
	}

	public float getMatrixScale() {
		return getCurrentView().getCurrentScale();
	}

	@Override
	public void onInfo(String filename,String zipFolder) {

		// The decoder reports a file name and folder. They go into the static StreamInfo fields,
		// and mInfo is then sent with EVENT_PLAYING.
		StreamInfo.recordPath = filename;
		StreamInfo.recordName = zipFolder;
		notifyListener(EVENT_PLAYING, mInfo);
	}

	public String getRecordName(){
		// These three getters read the current decoder and expect one to exist, so a stream or
		// input-stream play must have run first.
		return mDecoderPlayer.getFilename();
	}

	public int getResH() {
		return mDecoderPlayer.getHeight();
	}

	public int getResW() {
		return mDecoderPlayer.getWidth();
	}

	public int getVideoCurrentPosition(){
		if(isFilePlaying()){
			try{
				return mMediaPlayer.getCurrentPosition();
			}catch(Exception e){
				//do nothing
			}
		}

		// -1 signals either no FILE playback or a failed query; getVideoDuration uses 0 instead.
		return -1;
	}

	public int getVideoDuration(){
		if(isFilePlaying()){
			try{ 
				AppLog.debug(tag, "getVideoDuration", "getDuration");
				return mMediaPlayer.getDuration();
			}catch(Exception e){
				//do nothing
			}
		}
		return 0;
	}

	/**
	 * Centre of the view being shown, taken as its layout position plus half its size. FILE
	 * playback always uses the H.264 view.
	 */
	public Point getVideoViewCenter(){
		Point p = new Point(0,0);
		View target_view; 
		if(isFilePlaying()){
			//fileplayer
			target_view = (View)mH264View;
		}else{
			if(mH264View.getVisibility() == View.VISIBLE){
				target_view = (View)mH264View;
			}else{
				target_view = (View)mMJPEGView;
			}
		}
		//位置設置
		int leftX = target_view.getLeft();//本身View離屏的左邊
		int topY = target_view.getTop();//本身View離屏的頂部
		int w = target_view.getWidth();
		int h = target_view.getHeight();
		int x = leftX+w/2;
		int y = topY+h/2;
		p.set(x, y);
		return p;
	}

	public int getVideoViewHeight() {
		return videoViewHeight;
	}

	public int getVideoViewWidth() {
		return videoViewWidth;
	}

	public boolean isReady() {
		// Set true when a stream connects or streams are handed in, and cleared by setConfig;
		// stopVideo does not clear it.
		return streamReady;
	}

	boolean isFilePlaying(){
		if(config == null){
			return false;
		}
		// True for a FILE source with a MediaPlayer object, whether or not that player is actually
		// playing.
		if(config.sourceType == MediaConfig.SourceType.FILE && mMediaPlayer != null){
			return true;
		}else{
			return false;
		}
	}

	public boolean isPlaying(){
		// Each source type asks its own player. Stream and input-stream sources ask the decoder
		// whether it is running.
		if(isFilePlaying()){
			try{
				return mMediaPlayer.isPlaying();
			}catch(Exception e){
				return false;
			}
		}
		else{
			if(this.config.sourceType == MediaConfig.SourceType.FILE_EX){
				if(filePlayer!=null){
					return filePlayer.isPlaying();
				}else{
					return false;
				}
			}else{
				if (mDecoderPlayer != null)
					return mDecoderPlayer.isRunning();
				else
					return false;
			}
		}
	}

	public void clearViews(){
		// Drops both view references. Methods that touch the views afterwards dereference null.
		mH264View = null;
		mMJPEGView = null;
	}

	public interface RecordListener {
		/**
		 * Both callbacks default to no-ops, so implementers override only what they need.
		 */
		default void onRecordFinished() {}
		default void onRecordStarted() {}
	}
	public void stopRecording(){
		// Clears the flag so the next decoder built by msgPlay starts without recording.
		// MediaPlayer playback has nothing to stop.
		mRecording = false;

		if(isFilePlaying()){
			//MediaPlayer			
		}else{
			if(mDecoderPlayer!=null){				
				mDecoderPlayer.setRecording(false);
			}	
		} 
	}

	public Bitmap takeSnapshot(String filePath , MediaConfig.ImageFormat imageFormat){

		// Snapshot of whichever view is visible, checking H.264 first; returns null if neither is
		// visible.
		if (mH264View.getVisibility() == View.VISIBLE){
			//h264 
			return saveBitmap(mH264View,filePath,imageFormat);
		}else if(mMJPEGView.getVisibility() == View.VISIBLE){
			//mjpeg
			return saveBitmap(mMJPEGView,filePath,imageFormat); 
		}else{
			return null;
		} 
	}

	public void startRecording(String path){

		// Needs a decoder, so call it after a streaming or input-stream play has started. The file
		// name joins the clip name, the date (yyyy-MM-dd) and the time (HH-mm-ss) with
		// underscores; a clip name that was never set gives the text null. Completion goes to the
		// record listener, so set one first.
		mRecPath = path;
		mRecording = true;

		Date date = new Date();
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		String strDateFor = sdf.format(date);  

		sdf = new SimpleDateFormat("HH-mm-ss");
		String strHourFor = sdf.format(date); 

		String fileName = mRecClipName + "_" + strDateFor+"_"+strHourFor;

		mDecoderPlayer.setRecordDir(mRecPath);
		mDecoderPlayer.setFilename(fileName);

		mDecoderPlayer.setCallback(new VideoPlayer.RecordCallback() {

			@Override
			public void onRecordDone() {
				mRecListener.onRecordFinished();
			}
		});
		mDecoderPlayer.setRecording(mRecording);
	}

	public void init(Context context){

		this.mContext = context;
		mInfo = new StreamInfo();
		// Creates both views as wrap-content and adds H.264 before MJPEG, so MJPEG is drawn on
		// top, then hides MJPEG. The H.264 view gets SurfaceCallback, which drives MediaPlayer's
		// Surface.
		mH264View = new ScalableTextureView(mContext);
		mMJPEGView = new ScalableTextureView(mContext);
		LayoutParams localLayoutParams = new LayoutParams(-2,-2);
		mH264View.setLayoutParams(localLayoutParams);
		mMJPEGView.setLayoutParams(localLayoutParams); 
		addView(mH264View);
		addView(mMJPEGView);
		mMJPEGView.setVisibility(View.INVISIBLE);

		//loading mediaplayer surface callback
		mH264View.setSurfaceTextureListener(new SurfaceCallback());
		mMJPEGView.setSurfaceTextureListener(this); 	
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		notifyListener(EVENT_ENDSTREAM, null); 
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AppLog.debug(tag, "onError", "MediaPlayer - what = " + what + ", extra = " + extra);
		notifyListener(EVENT_ERROR, what);
		// Returning false makes MediaPlayer call onCompletion next. The listener therefore
		// receives EVENT_ERROR with the what code, followed by EVENT_ENDSTREAM.
		return false;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Outside matrix mode the layout takes the size the parent specifies. With an UNSPECIFIED
		// spec it becomes baseWidth x baseHeight, which stay 0 in this class. The result is stored
		// for SurfaceCallback.
		if( mUseMatrix == false ){

			int w = getDefaultSize(baseWidth, widthSpec);
			int h = getDefaultSize(baseHeight, heightSpec);

			AppLog.debug(tag, "onMeasure", "width=" + w);
			AppLog.debug(tag, "onMeasure", "height=" + h);

			measuredWidth = w;
			measuredHeight = h;

			setMeasuredDimension(w, h);
		}else{

			super.onMeasure(widthSpec, heightSpec);
		}
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		AppLog.debug(tag, "onPrepared", "MediaPlayer = " + arg0);
		// Fits the views to the real video size before starting, so the first frame is already
		// letterboxed.
		if (mMediaPlayer != null){
			AppLog.debug(tag, "onPrepared", "setViewSize ");
			setViewSize(mMediaPlayer.getVideoWidth() , mMediaPlayer.getVideoHeight());
		}
		startVideoPlayback();
	}

	public void panView(float paramFloat1, float paramFloat2) {
		getCurrentView().pan(paramFloat1, paramFloat2);
	} 
	public void pauseVideo() {

		if (config == null) 
			return;

		// Same per-source dispatch as resumeVideo, so only the player for config.sourceType
		// pauses.
		if(config.sourceType == MediaConfig.SourceType.FILE_EX){
			if(filePlayer!=null){
				filePlayer.pause();
			}
		}

		if(config.sourceType == MediaConfig.SourceType.STREAMING  
				|| config.sourceType == MediaConfig.SourceType.INPUTSTREAM 
				){
			if (mDecoderPlayer != null) { 
				mDecoderPlayer.pause();	
			}
		}

		if (config.sourceType == MediaConfig.SourceType.FILE){
			if (mMediaPlayer != null){
				AppLog.debug(tag, "pauseVideo", "pause");
				mMediaPlayer.pause();
			}
		}
	}

	public void setListener(MediaListener paramMediaListener) {
		mListener = paramMediaListener;
	}

	public void setOnRecListener(RecordListener listener){
		mRecListener = listener;
		// A listener set once recording runs hears the start at once.
		if (mRecording && listener != null) listener.onRecordStarted();
	}

	public void setReadingTimeout(int mLostLimit){

		// Only reaches the current decoder. Each play creates a new one, so call this after
		// playback starts.
		if (mDecoderPlayer != null) { 
			mDecoderPlayer.setLostLimit(mLostLimit);		
		}
	}

	public void setRecClipName(String name){
		mRecClipName = name;
	}

	public void setSpeed(float speed){
		this.playSpeed = speed;	
	}

	public void setUseMatrix(boolean useMatrix) {

		// Touches both views, so it must run after init and before clearViews.
		this.mUseMatrix = useMatrix;
		mH264View.setUseMatrix(useMatrix);
		mMJPEGView.setUseMatrix(useMatrix);
	}

	public void setViewPosition(Point position) {
		if(position==null) return;

		placeView( mH264View , position );
		placeView( mMJPEGView , position );	
	}

	/**
	 * Surface events of the H.264 view, which is also the MediaPlayer's target.
	 */
	class SurfaceCallback implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture paramSurfaceTexture,final int width,final int height) {
			AppLog.debug(tag, "onSurfaceTextureAvailable", "entry ");
			// A new Surface wraps each new texture. It is attached now only if FILE playback has
			// already created a MediaPlayer; otherwise playFile attaches it later.
			mSurface = new Surface(paramSurfaceTexture);
				
			if (mMediaPlayer != null &&  config != null &&
					config.sourceType == MediaConfig.SourceType.FILE ){ 
				try {
					AppLog.debug(tag, "onSurfaceTextureAvailable", "setSurface ");
					mMediaPlayer.setSurface( mSurface);
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
		} 

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture paramSurfaceTexture) {

			AppLog.debug(tag, "onSurfaceTextureDestroyed", "releaseMediaPlayer ");
			// Stops by source type, then releases the MediaPlayer and its Surface. Returning false
			// tells TextureView not to release the texture itself.
			stopVideo();
			releaseMediaPlayer();
			return false;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture paramSurfaceTexture, final int width, final int height) {

			AppLog.debug(tag, "onSurfaceTextureSizeChanged", "start");
			
			int w;
			int h;
			if(mMediaPlayer != null &&  config.sourceType == MediaConfig.SourceType.FILE){
				w = mMediaPlayer.getVideoWidth(); 
				h = mMediaPlayer.getVideoHeight();
			}else{
				// With autoPlay, the measured layout size stands in for the video size; otherwise
				// the configured size is used.
				if(config.getAutoPlay()){
					w = measuredWidth;
					h = measuredHeight;	
				}else{
					w = config.getWidth();
					h = config.getHeight();
				} 
				AppLog.debug(tag, "onSurfaceTextureSizeChanged", "width=" + w);
				AppLog.debug(tag, "onSurfaceTextureSizeChanged", "height=" + h);
			}

			if(mUseMatrix == false){
				if(currentScale ==1){
					setViewSize(w, h);
				}else{
					setScale(currentScale);
				}
			}else{//mUseMatrix
				setViewSize(w, h); 
			}
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture paramSurfaceTexture) {

		}
	}

}
