/*
 * Plays a multipart JPEG stream onto a VideoSurfaceView with two threads that share the
 * FrameHolder singleton. Create only stores the inputs; start launches HttpMjpegStream, which
 * reads the socket, parses headers with a parser chosen by cameraType and moves filled frames into
 * the holder, and RefreshLiveViewThread, which takes them, decodes and draws each one, records
 * statistics and returns the frame to the free pool. Errors and the first successful frame are
 * reported as OnErrorListener codes. The expected order is Create, optionally setOnErrorListener,
 * start, then stop.
 */
package com.drarano.mydlink.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarano.mydlink.ui.VideoSurfaceView;
import com.drarano.mydlink.util.BitmapUtility;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class MjpegPlayer {
    /**
     * Only stored by Create and returned by getPid.
     */
    private long pid;
    private InputStream in;
    private VideoSurfaceView surface; 
    private int cameraType;
    private RefreshLiveViewThread mRefreshThread = null;
    private OnErrorListener _listener = null;
    private HttpMjpegStream mjpegStreamThread = null;
    private MjpegPlayer(){
    }
    /**
     * The constructor is private, so this is the only way to build a player; no thread runs until
     * start is called.
     */
    public static  MjpegPlayer Create(Context context, InputStream in, VideoSurfaceView surface, int cameraType, long pid){
    	MjpegPlayer mp = new MjpegPlayer();
        
        mp.in = in;
        mp.surface = surface;
        mp.cameraType = cameraType;
        mp.pid = pid;
        return mp;
    }
    
    public void release(){
    }
    
    /**
     * Fits the decoded frame inside the surface keeping its aspect ratio by using the smaller
     * scale factor. For a 640x480 bitmap on a 1080x1920 surface, scaleWidth is 1.6875 and
     * scaleHeight is 4.0, so the width factor gives 1080x810. Returns null until the refresh
     * thread is alive and has decoded a first frame.
     */
    public int[] getVideoSize() {
        int[] bitmapSize = getBitmapSize();
        if(bitmapSize == null) return null;
        int[] videosize = new int[2];
        int width = bitmapSize[0];
        int height = bitmapSize[1];
        
        int targetWidth = surface.getMeasuredWidth();
        int targetHeight = surface.getMeasuredHeight();
        
        float scaleWidth = ((float) targetWidth) / width;
        float scaleHeight = ((float) targetHeight) / height;

        if (scaleWidth > scaleHeight) {
        	videosize[0] = (int) (width * scaleHeight);
        	videosize[1] = (int) (height * scaleHeight);
        } else {
        	videosize[0] = (int) (width * scaleWidth);
        	videosize[1] = (int) (height * scaleWidth);
        }

        return videosize;
    }
    
	public void reset() {
	}
	
	public void setDisplay(SurfaceHolder sh) {
	}
	
	/**
	 * Lets the drawing target change mid-playback; the refresh thread uses the new holder and size
	 * from its next frame.
	 */
	public void setSurface(VideoSurfaceView view){
	    surface = view;
	    if(mRefreshThread != null){
	        mRefreshThread.setHolder(view.getHolder());
	        mRefreshThread.setSurface(view);
	    }
	}
	
	/**
	 * Returns the refresh thread's own Info object, which it keeps updating, or null when that
	 * thread is not running.
	 */
	public Info getDisplayInfo(){
	    if(mRefreshThread != null && mRefreshThread.isAlive()){
	        return mRefreshThread.getInfo();
	    }
	    return null;
	}
	
	/**
	 * The bytes come from the last drawn frame before decoding, so this is compressed data, and
	 * the array can be longer than that frame.
	 */
	public byte[] getShowingBitmap(){
	    if(mRefreshThread != null && mRefreshThread.isAlive()){
	        return mRefreshThread.getShowingBitmap();
	    }
	    return null;
	}
	
	private int[] getBitmapSize(){
		if(mRefreshThread != null && mRefreshThread.isAlive()){
			return mRefreshThread.getBitmapSize();
    	}
		return null;
	}
	
	/**
	 * notifyObserver is called with the literal values 1, 2 and 3, which match these constants; 2
	 * is sent once, after the first frame is decoded.
	 */
	public interface OnErrorListener{
		public static final int NO_ERROR = 2;
		public static final int ERROR_TIMEOUT = 3;
		public static final int ERROR_NETACESS = 1;
		public void onErrorGen(int ERROR_MSG);
	}
	/**
	 * Each call creates a new pair of threads, so it should run once per player; both threads use
	 * the same FrameHolder singleton.
	 */
	public void start(){
		mjpegStreamThread = new HttpMjpegStream(in);
		mjpegStreamThread.start();

		mRefreshThread = new RefreshLiveViewThread(surface, ((IGetJpg)FrameHolder.getInstance()));
		mRefreshThread.start();    	
    }
    
	public long getPid(){
		return this.pid;
	}
    /**
     * Closing the stream first makes a read blocked in the stream thread fail. Both threads are
     * only flagged and exit at their next loop check; the refresh thread may still be waiting up
     * to 5 seconds for a frame.
     */
    public void stop(){
    	if(in!=null){
    		try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	if(mjpegStreamThread != null){
    		mjpegStreamThread.SetState(false);
    		mjpegStreamThread = null;
    	}
    	
    	if(mRefreshThread != null){
    		mRefreshThread.setRun(false);
    		mRefreshThread = null;
    	}
    	// Once cleared, later error reports from a still-running thread throw inside
    	// notifyObserver and are caught there.
    	if(_listener != null){
    		_listener = null;
    	}
    }
    
    public void setOnErrorListener(OnErrorListener listener){
    	_listener = listener;
    }
    
    /**
     * Any exception from the listener, including the null case when none is set, is caught and
     * printed.
     */
    private void notifyObserver(int ERROR_MSG){
    	try{
        	_listener.onErrorGen(ERROR_MSG);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Per-read state lives in fields: len is the byte count of the last read, count and pos are
     * the parsed frame size and payload offset.
     */
    private class HttpMjpegStream extends Thread{
    	private boolean StateRuning = true;
    	private MjpegFrame mframe;
    	private int count = 0;
    	private int pos;
    	private int len;
    	/**
    	 * Each read brings in at most 2048 bytes, and readHeader scans this array for the header.
    	 */
    	byte[] buffer = new byte[2048];
        int[] readerInfo = new int[2];
    	private DataInputStream dis;
        public HttpMjpegStream(InputStream in){
            dis = new DataInputStream(in);
        }
    	
        @Override
    	public void run(){
        	Log.d("cameraType", "parserType = " + cameraType);
        	IStreamParser streamParser = StreamParserFactory.getStreamParser(cameraType);
    		int failTimes = 0;
    		try {
				// Waits 50 ms before the first read.
				Thread.sleep(50);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
    		while(StateRuning){
    			try {
					if((len = dis.read(buffer))!=-1){
						failTimes = 0;
						readerInfo = streamParser.readHeader(buffer, readerInfo);
						count = readerInfo[0];
						pos = readerInfo[1];
						// Only a positive parsed size starts a frame; otherwise this chunk is
						// dropped and the loop reads again.
						if(count > 0){
							mframe = FrameHolder.getInstance().dequeue_free();
		    				// readFrame's result becomes the frame length passed on, and
		    				// verifyFrame is what queues the frame for display, so a negative
		    				// result skips queuing.
		    				len = streamParser.readFrame(mframe, buffer, len, pos, count, dis);
							if(len>=0){
			    				streamParser.verifyFrame(len, buffer, mframe);
							}
		    			}
					}else{
						System.out.println(StateRuning);
						failTimes++;
						// At end of stream the thread retries every 100 ms; failTimes resets on
						// any successful read, so 21 consecutive ends, about 2 seconds, report
						// ERROR_TIMEOUT and leave the loop.
						if(failTimes <=20){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else{
							// stream stayed at end for too long
							notifyObserver(3);
							break;
						}
					}
                } catch (SocketTimeoutException  socketTimeoutException){
                	notifyObserver(3);
                	Log.d("Exception", "HttpMjpegStream socketTimeoutException");
                	socketTimeoutException.printStackTrace();
                }catch (SocketException e) {
                	notifyObserver(1);
                	Log.d("Exception", "SocketException in HttpMjpegStream");
					e.printStackTrace();
				} catch (IOException e) {
					notifyObserver(1);
                	Log.d("Exception", "other Exception in HttpMjpegStream");
					e.printStackTrace();
				}
    		}
    		try {
    		    dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
        
        /**
         * Setting false ends run at its next loop check; a read already blocked is not
         * interrupted.
         */
        public void SetState(boolean state){
        	Log.d("SetHttpMjpegStream", "httpStreamThread State = "+ state);
        	StateRuning = state;
        }
    }
	private class RefreshLiveViewThread extends Thread{
        private boolean mRun = true;
        private SurfaceHolder holder = null;
        private SurfaceView msurface = null;
        private Info playInfo = new Info();
        private int[] bitmapSize;
        private IGetJpg getJpg;
        /**
         * Frames above 100 KB are decoded with a sample size greater than 1.
         */
        private int LIMIT = 100 * (1024);
        /**
         * Holds a copy of the last drawn frame; it starts at 20 KB and is replaced only by a
         * larger buffer, so it never shrinks.
         */
        private ByteBuffer bitmapBuffer = ByteBuffer.allocate(20 * 1024);
        
        public RefreshLiveViewThread(SurfaceView surface, IGetJpg iGetJpg){
            holder = surface.getHolder();
            msurface = surface;
            getJpg = iGetJpg;
        }
        
        public void run(){
            Log.d("RefreshLiveViewThread", "refresh thread run");
            int countFrame = 0;
            long countFrameLen = 0;
            long countStart = System.currentTimeMillis();
            long countEnd;
            long timeInterval = 1000;
            String mFPS;
            String mBPS;
            String resolution = null;
            Bitmap showingBitmap = null;
            
            BitmapFactory.Options opts = new BitmapFactory.Options();
			// A fixed scratch buffer reused for every decode.
			opts.inTempStorage = new byte[16384];
			
            int sampleSize;
            MjpegFrame frame;
            Canvas c;
            DecimalFormat df = new DecimalFormat("0.0");
            // True until the first frame decodes, which records bitmapSize and sends NO_ERROR.
            boolean flag = true;
            int countNullTimes = 0;
            while (mRun) {
            	frame = getJpg.getOneJpg();
            	// A null frame means the 5-second wait timed out, and the loop checks mRun again.
            	if(frame == null){
            		continue;
            	}
                int frameLen = frame.getlength();
                byte[] data = frame.getbytes();
                if(data != null){
                	// downsample large frames to limit decoded bitmap size
            		if(frameLen <= LIMIT){
            			sampleSize = 1;
            			opts.inSampleSize = sampleSize;
            		}else{
            			// The sample size is the ceiling of the square root of the size ratio
            			// because it shrinks both dimensions. For 256000 bytes the ratio is 2.5
            			// and the root about 1.58, giving 2; for 460800 bytes the ratio is 4.5,
            			// giving 3.
            			double tmp = ((double)frameLen) / LIMIT;
            			Log.d("pid", "tmp = "+tmp);
                		sampleSize = (int) Math.ceil(Math.sqrt(tmp));
                		Log.d("pid", "sampleSize =" + sampleSize);
    					opts.inSampleSize = sampleSize;
            		}
            		try{
            			showingBitmap = BitmapFactory.decodeByteArray(data, 0, frameLen, opts);
            		}catch(Exception e){
            			e.printStackTrace();
            			showingBitmap = null;
            		}
            		
            		if(showingBitmap != null){
            			try {
            				if(flag){
    							flag = false;
    							bitmapSize = new int[2];
    							bitmapSize[0] = showingBitmap.getWidth();
    							bitmapSize[1] = showingBitmap.getHeight();
    							notifyObserver(2);
            				}
            				c = holder.lockCanvas();
            				Matrix matrix = BitmapUtility.getScaledMatrix(msurface.getMeasuredWidth(), msurface.getMeasuredHeight(), showingBitmap.getWidth(), showingBitmap.getHeight());
            				if(resolution == null){
    							// Set once from the first drawn frame, multiplied back by the
    							// sample size, so a 320x240 bitmap decoded at sample size 2 is
    							// shown as "640 x 480".
    							resolution = String.valueOf(showingBitmap.getWidth() * sampleSize) + " x " + showingBitmap.getHeight() * sampleSize;
    							playInfo.setResolution(resolution);
    						}
            				if(matrix != null){
    							c.drawBitmap(showingBitmap, matrix, null);
    							// The null counter resets only when a frame is actually drawn.
    							countNullTimes = 0;
    						}
    						countFrame++;
    						countFrameLen += frameLen;
    						holder.unlockCanvasAndPost(c);

    						synchronized(bitmapBuffer){
    							bitmapBuffer.clear();
    							if(bitmapBuffer.capacity() < frameLen){
    								bitmapBuffer = ByteBuffer.allocate(frameLen);
    							}
    							bitmapBuffer.put(data, 0, frameLen);
    						}
            			} catch (NullPointerException npe) {
            				npe.printStackTrace();
            				try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
    						countNullTimes++;
    						if(countNullTimes>10){
    							mRun = false;
                			}
            			} catch(Exception e){
            				e.printStackTrace();
            			}
            		}
                }
                // Every frame taken goes back to the free pool, where queue_free cleans it for the
                // stream thread.
                FrameHolder.getInstance().queue_free(frame);

                countEnd = System.currentTimeMillis();
                // Statistics cover windows of at least 1000 ms. For example, 25 frames totalling
                // 512000 bytes over exactly 1000 ms give FPS "25.0" and KBPS "500.0"; then the
                // counters restart from this moment.
                if((countEnd - countStart)>=timeInterval){
					mFPS = df.format(1000 * ((double)countFrame) / (countEnd - countStart));
					mBPS = df.format(1000 * ((double)countFrameLen) / (countEnd - countStart) / 1024);
					playInfo.setFPS(mFPS);
					playInfo.setKBPS(mBPS);
					countFrame = 0;
					countFrameLen = 0;
					countStart = countEnd;
                }
                // A new bitmap is decoded per frame, so each one is recycled after its pass.
                if(showingBitmap != null) showingBitmap.recycle();
            }
        }
        
        public void setHolder(SurfaceHolder sh){
            holder = sh;
        }
        
        public void setSurface(SurfaceView surface){
            msurface = surface;
        }
        
        public void setRun(boolean mRun){
            this.mRun = mRun;
            Log.d("SetRefreshLiveViewThread", "RefreshThread State =" + this.mRun);
        }
        
        /**
         * Returns the backing array itself, not a copy, and it may extend past the last frame's
         * length.
         */
        public byte[] getShowingBitmap(){
        	synchronized(bitmapBuffer){
        		return bitmapBuffer.array();
        	}
        }
        
        public Info getInfo(){
        	return playInfo;
        }
        
        public int[] getBitmapSize(){
        	return bitmapSize;
        }
    }
}
