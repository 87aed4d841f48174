/*
 * Runs a push-to-talk audio session to the bound camera using three threads. A handler thread
 * serializes start and stop requests. A service thread owns the upstream socket and its selector
 * loop. A record thread captures microphone PCM into a shared frame pool. Control packets are
 * 32-byte little-endian headers written to the same UpStream as the audio frames. The shared
 * mState field coordinates all of them: start() waits for RUNNING before switching to TALKING; the
 * selector loop sends occupy on CONNECTING, drains audio frames while TALKING, and sends talk end
 * and release on STOP. Listener callbacks are posted through the handler set by setUIHandler, and
 * nothing is delivered while it is null.
 */
package com.drarano.mydlinkbase.controller;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.exception.ConflictException;
import com.drarano.mydlinkbase.media.MediaFrame;
import com.drarano.mydlinkbase.media.MediaFrameHolder;
import com.drarano.mydlinkbase.media.UpStream;
import com.drarano.mydlinkbase.media.UpStreamFactory;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.Loger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Push2TalkController extends BaseController {
    /**
     * Marker written at offset 0 of every control header built by sendCmd.
     */
    private static final int HEADER_ID = 0xF7010000;

    /**
     * Size in bytes of a control header; it sizes the buffer in sendCmd and is also written into
     * the header's own length field at offset 4.
     */
    private static final int HEADER_LENGTH = 32;

    /**
     * Command codes are written twice into each header, at offsets 24 and 28.
     */
    private static final int CMD_HEART_BEAT = 1;

    private static final int CMD_OCCUPY = 2;

    private static final int CMD_RELEASE = 3;
    
    private static final int CMD_TALK_BEGIN = 4;

    private static final int CMD_TALK_END = 5;

    private static final int CMD_END_SESSION = 6;
    
    /**
     * Sent instead of CMD_TALK_BEGIN when the device features select full duplex; see the choice
     * in talkServiceInternal.
     */
    private static final int CMD_TALK_BEGIN_FULL_DUPLEX = 7;

    /**
     * Period in milliseconds of the timer heartbeat scheduled by stop(); the first run comes 5000
     * ms after scheduling.
     */
    private static final int HEART_BEAT_PERIOD = 25 * 1000;

    /**
     * Together with RETRY_DURATION, a new service waits at most 6 x 500 ms = 3 s for an earlier
     * session to return to idle before it reports SERVICEBUSY.
     */
    private static final int MAX_RETRY_TIMES = 6;

    private static final int RETRY_DURATION = 500;
    
    /**
     * Byte size of each recorded chunk and of each frame in mHolder; also the lower bound for the
     * AudioRecord buffer size.
     */
    private static final int DEFAULT_PACKET_LENGTH = 1024;
    
    private static final int DEFAULT_SAMPLE_RATE = 8000;
    
    /**
     * Used instead of the 8 kHz default when the device's camera type is ALPHA; see initRecorder.
     */
    private static final int SAMPLE_RATE_16K = 16000;


    /** 此处发送探测包的事件处理 */
    private static final int MSG_START = 1;

    /** 此处发送释放mic的事件 */
    private static final int MSG_STOP = 2;

    /** 一直保持传送数据的线程 */
    private Thread mTalkServiceThread;

    /** 录制出来的音频原始流的线程 */
    private Thread mRecordThread;

    /**
     * Taken from the UpStream's HTTP engine, switched to non-blocking and registered with
     * mSelector; release() closes it and sets it to null.
     */
    private SocketChannel mSocketChannel;

    private Selector mSelector;

    /**
     * Carries both the control headers from sendCmd and the audio frames; it is created per
     * session in talkServiceInternal.
     */
    private UpStream mUpStream;

    private AudioRecord mAudioRecord;

    private HandlerThread mTalkThread;

    /**
     * Recorder buffer size in bytes, never below DEFAULT_PACKET_LENGTH.
     */
    private int mMinBufferSize;

    /**
     * Read and written by the caller's thread, the handler thread, the service thread, the record
     * thread and the timer; most changes go through notifyStateChanaged, and resetState sets it
     * directly.
     */
    private TalkState mState;

    private OnTalkListener mTalkListener;

    // 消息循环
    private Handler mHandler;

    /**
     * Callbacks to mTalkListener are posted here; if it is null, no state or error callbacks are
     * sent at all.
     */
    private Handler mUIHandler;
    
    private int mSampleRateInHz = DEFAULT_SAMPLE_RATE;
    
    /**
     * True while the service thread is running talkServiceInternal; cleared in that thread's
     * finally block.
     */
    private boolean serviceStarted = false;

    /**
     * Set true once CMD_OCCUPY has been sent, and false when a server reply contains "409";
     * start() only moves to TALKING while it is true.
     */
    private boolean cantalk;

    private static final String TAG = "Push2Talk";
    
    /** TalkError是用来标识当前中断播放出现的告警类型 */
    public enum TalkError {

        /** 没有任何错误 */
        NO_ERROR,
        
        /**设备不支持talk功能  **/
        NOTSUPPORT,

        /** speaker off **/
        SPEAKER_OFF,

        /** 录音出错 */
        BADRECORDER,

        /** 服务端错误 */
        BADSERVER,

        /** service busy */
        SERVICEBUSY,

        /** 未知错误 */
        UNKNOWN;
    }

    /** TalkState 是用来标识当前中断的状态 */
    public enum TalkState {

        /** 空闲状态 */
        P2T_IDLE,

        /** 服务链接状态 */
        P2T_CONNECTING,

        /** 服务授权运行状态 */
        P2T_RUNNING,

        /** 中断录音传输状态 */
        P2T_TALKING,
        
        /**暂停录音传输状态**/
        P2T_STOP;

    }

    /** 中断状态切换的监听者 */
    public interface OnTalkListener {

        /**
         * 状态切换的事件
         * @param state -
         */
        void onStateChanged(TalkState state);

        /**
         * 错误事件
         * @param error -
         */
        void onStateError(TalkError error);

    }

    /** 每隔25s发送一个心跳包 */
    private class HeartBeatTask extends TimerTask {
        /**
         * Sends a heartbeat only while the state is RUNNING, otherwise it does nothing; exceptions
         * are caught so the Timer thread keeps running for later periods.
         */
        @Override
        public void run() {
            if (mState == TalkState.P2T_RUNNING) {
                try {
                    Loger.d(TAG, "send heart beat command");
                    sendCmd(CMD_HEART_BEAT);
                } catch (Exception e) {
                    Loger.d(TAG, "send heart beat cause " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created lazily by scheduleHeartBeat and cancelled and nulled by cancelHeartBeat.
     */
    private Timer m_timer;
    
    public boolean isServiceStarted() {
        return serviceStarted;
    }

    /**
     * Frame pool shared by two threads. The record thread takes a free frame, fills it and queues
     * it as filled. The service loop takes a filled frame, writes it, cleans it and returns it to
     * the free queue. It holds 128 frames of 1024 bytes.
     */
    private MediaFrameHolder mHolder;

    private static final int MAX_QUEUE_SIZE = 128;

    /**
     * Runs on the TalkService HandlerThread, so start() and stop() execute one at a time in the
     * order their messages were queued.
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START:
                    start();
                    break;

                case MSG_STOP:
                    stop();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Updates mState at once on the caller's thread. The posted runnable reads mState when it runs
     * on the UI thread, so the listener gets the value current at delivery time rather than the
     * argument.
     */
    private synchronized void notifyStateChanaged(final TalkState state) {
        mState = state;

        if (mTalkListener != null && mUIHandler != null) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    mTalkListener.onStateChanged(mState);
                }
            });
        }
    }

    /**
     * @return the mUIHandler
     */
    public Handler getUIHandler() {
        return mUIHandler;
    }

    /**
     * @param mUIHandler
     *            the mUIHandler to set
     */
    public void setUIHandler(Handler mUIHandler) {
        this.mUIHandler = mUIHandler;
    }

    /**
     * Unlike state changes, the error value passed in is captured and delivered unchanged.
     */
    private synchronized void notifyError(final TalkError error) {
        if (mTalkListener != null && mUIHandler != null) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    mTalkListener.onStateError(error);
                }
            });
        }
    }

    private static Push2TalkController mInstance;

    /**
     * Builds the controller on first use. stopService clears mInstance, so the next call creates a
     * new controller with a new handler thread and frame pool.
     */
    public static Push2TalkController getInstance() {
        if (mInstance == null) {
            mInstance = new Push2TalkController();
        }
        return mInstance;
    }

    /** 构造函数 */
    private Push2TalkController() {
        // The HandlerThread is started before getLooper() so that its looper exists when
        // ServiceHandler is bound to it.
        mState = TalkState.P2T_IDLE;
        mHolder = new MediaFrameHolder(MAX_QUEUE_SIZE, DEFAULT_PACKET_LENGTH);
        mTalkThread = new HandlerThread("TalkService");
        mTalkThread.start();
        mHandler = new ServiceHandler(mTalkThread.getLooper());
    }

    /**
     * attach里面进行绑定摄像机的功能
     */
    @Override
    public void attach(AdvancedDevice device) {
        // 如果设备不相等,则进行状态初始化,如果设备相同,则维持原有状态
         if ( device != mDevice ) {
         // The device check compares references, so a different object for the same camera still
         // resets the state to idle.
         resetState();
         super.attach(device);
         }
    }

    public void setOnTalkListener(OnTalkListener listener) {
        mTalkListener = listener;
    }

    /**
     * Picks the sample rate from the camera type and sizes the buffer from the platform minimum,
     * raised to 1024 bytes. For example, a minimum of 640 becomes 1024, while 2048 stays 2048. A
     * negative error code from getMinBufferSize is also replaced by 1024.
     */
    private void initRecorder() throws Exception {
    	if (mDevice.get_camera_type() == CameraType.ALPHA)
    	{
    		mSampleRateInHz = SAMPLE_RATE_16K;
    	}
        int buffSizes = AudioRecord.getMinBufferSize(mSampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Loger.d("Push2Talk" + "Push2Talk init = " + buffSizes);

        if (buffSizes <= DEFAULT_PACKET_LENGTH) {
            buffSizes = DEFAULT_PACKET_LENGTH;
        }
        mMinBufferSize = buffSizes;
        mAudioRecord = new AudioRecord(AudioSource.MIC, mSampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize);
    }

    /**
     * 构造控制命令的 Packet Header，并与音频流走同一个UpStream发送
     * 
     * @param message -
     * @throws Exception -
     */
    private void sendCmd(int message) throws Exception {
        Loger.d(TAG, "send control command " + message);

        // Each field is put at an absolute index, so the buffer's position stays 0 and its limit
        // of 32 covers the whole header. The layout is: marker at 0, header length 32 at 4, the
        // value 4 at 8, zeros at 12 to 20, and the command at 24 and 28.
        ByteBuffer buf = ByteBuffer.wrap(new byte[HEADER_LENGTH]);
        Arrays.fill(buf.array(), (byte) 0);

        // Byte order must be set before the puts; the ints are encoded little-endian.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.limit(HEADER_LENGTH);

        buf.putInt(0, HEADER_ID);
        buf.putInt(4, HEADER_LENGTH);
        buf.putInt(8, 4);
        buf.putInt(12, 0);
        buf.putInt(16, 0);
        buf.putInt(20, 0);
        buf.putInt(24, message);
        buf.putInt(28, message);

        mUpStream.write(buf);
    }

    private void talkServiceInternal() throws Exception {
        int i = 0;
        // Waits for a previous session on this controller to reach idle, polling every 500 ms up
        // to six times.
        while (mState != TalkState.P2T_IDLE && i < MAX_RETRY_TIMES) {
            Loger.d("Push2TalkPush2Talk has running, pls stop it first");
            Thread.sleep(RETRY_DURATION);
            i++;
        }

        if (mState != TalkState.P2T_IDLE) {
        	Loger.d(TAG,"talkServiceInternal state is not idle!!!!!!!!");
            notifyError(TalkError.SERVICEBUSY);
            return;
        }

        // 然后连接音频服务端开始后续的语音通信
        notifyStateChanaged(TalkState.P2T_CONNECTING);

        // Makes Java prefer IPv4 addresses for lookups made after this point, such as the
        // connection opened just below.
        System.setProperty("java.net.preferIPv6Addresses", "false");

        // A ConflictException thrown anywhere in this method reaches startService, which reports
        // it as SERVICEBUSY; other exceptions are reported as BADSERVER.
        mUpStream = UpStreamFactory.getUpStream(mDevice);
        mUpStream.setConnectionMgr(mConnectionManager);
        mUpStream.connect(mDevice);

        HttpEngine http = mUpStream.getHttp();
        mSocketChannel = http.getChannel();
        // A SocketChannel must be non-blocking before it can be registered with a Selector.
        mSocketChannel.configureBlocking(false);
        mSelector = Selector.open();
        mSocketChannel.register(mSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        
        
        boolean talkBegin = true;
        // Runs until this thread is interrupted, either by stopService or by the loop itself after
        // a server reply or a STOP; select(10) waits at most 10 ms for each pass.
        while (!Thread.currentThread().isInterrupted()) {
            int num = mSelector.select(10);
            if (num > 0) {
                final Set<SelectionKey> keys = mSelector.selectedKeys();
                for (final SelectionKey key : keys) {
                    // Any bytes read from the server are taken as a reply that ends the session:
                    // text containing "409" means busy, anything else is a server error. A read of
                    // -1 only breaks out of the key loop and does not interrupt.
                    if (key.isReadable()) {
                        try {
                            byte[] buffer = new byte[4096];
                            int rt = mSocketChannel.read(ByteBuffer.wrap(buffer));
                            // 服务器返回了结果，通知错误并主动关闭链接
                            if (-1 != rt) {
                                String str = new String(buffer, 0, rt);
                                Loger.e(TAG, "--------The server result is " + str + "---------");
                                if (str.contains("409")) {
                                	cantalk = false;
                                	Loger.d("----------header.contains(\"409\")  TalkError.SERVICEBUSY");
                                    notifyError(TalkError.SERVICEBUSY);
                                } else {
                                    notifyError(TalkError.BADSERVER);
                                }
                                Thread.currentThread().interrupt();
                            }
                            break;
                        } catch (Exception e) {
                        	Loger.d(TAG, "--------Get server result cause " + e.toString());
                            break;
                        }
                    } else if (key.isWritable()) {
                        // 发送心跳包，进行摄像机的申请和添加链接
                        if (mState == TalkState.P2T_CONNECTING) {
                            sendCmd(CMD_HEART_BEAT);
                            notifyStateChanaged(TalkState.P2T_RUNNING);
                            sendCmd(CMD_OCCUPY);
                            cantalk = true;
                        }

                        // 如果支持中断传输，进行声音采集等操作
                        if (mState == TalkState.P2T_TALKING) {
                        	// for appro ,should always send CMD_OCCUPY to keep connecting
                        	if (mDevice.get_camera_type() == CameraType.APPRO)
                        		sendCmd(CMD_OCCUPY);
                        	
                        	// Only one begin command is sent per talk, and talkBegin is set back
                        	// to true on STOP. Speaker only sends TALK_BEGIN; full duplex only
                        	// sends TALK_BEGIN_FULL_DUPLEX; with both, getFullDuplexStatus
                        	// decides; with neither, no begin command is sent.
                        	if(talkBegin){
                        		
                              if(mDevice.features.speaker && !mDevice.features.fullDuplex){
                        		  sendCmd(CMD_TALK_BEGIN);
                        	  }
                        	  else if(!mDevice.features.speaker && mDevice.features.fullDuplex){
                        		  sendCmd(CMD_TALK_BEGIN_FULL_DUPLEX);
                        	  }
                            else if(mDevice.features.speaker && mDevice.features.fullDuplex){
                        	    if(!mDevice.getFullDuplexStatus()){
	                        		  sendCmd(CMD_TALK_BEGIN);
	                        	  }
	                        	  else
	                        	  {
	                        		  sendCmd(CMD_TALK_BEGIN_FULL_DUPLEX);
	                        	  }

                              }
                        	  
                        		
                        	   talkBegin = false;
                        	}

                        	 Loger.d(TAG, "The current mstate is " + mState);
                        	// The loop stays here until the state leaves TALKING or a write
                        	// throws, so no server replies are read while audio is flowing. Frames
                        	// whose length is 0 are neither written nor returned to the free
                        	// queue.
                        	while (mState == TalkState.P2T_TALKING) {
                                MediaFrame frame = mHolder.dequeue_filled();
                                Loger.d(TAG, "Get the record data " + frame);
                                if (frame != null
                                        && frame.getlength() > 0) {
                                    try {
                                        mUpStream.write(frame);
                                        Loger.d(TAG, "Write data to camera " + frame);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Loger.d(TAG, "Write data caused " + e.toString());
                                        break;
                                    }
                                    frame.clean();
                                    mHolder.queue_free(frame);
                                }
                            }

                        }
                        
                        // 停止talk传输，监听是否断开
                        //调用了stoptalk的传输。 需要通知服务器断开 mUpStream的连接 
                        if(mState == TalkState.P2T_STOP){
                        	// When talking stops, recording ends, talkBegin is reset for the next
                        	// talk, TALK_END and RELEASE are sent, the state goes back to idle,
                        	// and the interrupt ends the selector loop so that release() runs
                        	// below.
                        	stopRecord();
     
                        	talkBegin = true;
                        	sendCmd(CMD_TALK_END);
                        	sendCmd(CMD_RELEASE);
                        	notifyStateChanaged(TalkState.P2T_IDLE);
                        	Thread.currentThread().interrupt();
                        }
                    }

                    // Selected keys must be removed by hand, otherwise the selector reports them
                    // again on the next select.
                    keys.remove(key);
                }
            }
        }
        release();
        notifyStateChanaged(TalkState.P2T_IDLE);
    }

    /**
     * Each call starts a new service thread. Whether the session ends normally or by exception,
     * the finally block queues a stop, releases the connection again and reports idle.
     */
    public void startService() {
    	Loger.d(TAG, "startService is called");
        mTalkServiceThread = new Thread("tackling service thread") {
            public void run() {

                try {
                	serviceStarted = true;
                    talkServiceInternal();
                } catch (ConflictException ce) {
                    notifyError(TalkError.SERVICEBUSY);
                    Loger.d(TAG,"startService occurred exception " + ce.toString());
                    ce.printStackTrace();
                }catch (Exception e) {
                    notifyError(TalkError.BADSERVER);
                    Loger.d(TAG, "startService occurred exception " + e.toString());
                    e.printStackTrace();
                } finally {
                    // 状态切换回空闲
                	serviceStarted = false;
                	stopTalk();
                    release();
                    notifyStateChanaged(TalkState.P2T_IDLE);
                }
            }
        };
        mTalkServiceThread.start();

    }

    /**
     * 释放各类资源
     */
    public void release() {
    	// The END_SESSION header is written before the heartbeat timer is cancelled and the
    	// channel, selector and stream are closed in that order. An exception at any step skips
    	// the steps after it.
    	Loger.d(TAG, "release is called");
        try {
            sendCmd(CMD_END_SESSION);

            // 主动销毁定时器任务
            cancelHeartBeat();

            if (mSocketChannel != null) {
                mSocketChannel.close();
                mSocketChannel = null;
            }

            if (mSelector != null) {
                mSelector.close();
                mSelector = null;
            }

            if (mUpStream != null) {
                mUpStream.close();
                mUpStream = null;
            }

        } catch (Exception e) {
        	Loger.d(TAG, "release is called cause " + e.toString());
            e.printStackTrace();
        } 
    }

    /**
     * 停止服务
     */
    public void stopService() {
    	Loger.d(TAG, "stopService is called");
        try {
            // STOP is set before the interrupt, so if the selector loop still sees a writable key
            // it sends talk end and release. The interrupt then ends the loop, and clearing
            // mInstance makes getInstance build a new controller.
            notifyStateChanaged(TalkState.P2T_STOP);
            if (mTalkServiceThread != null) {
            	mTalkServiceThread.interrupt();
            	mTalkServiceThread = null;
            }
            mInstance = null;
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据当前状态开始对讲录音
     */
    private void start() {
    	// Runs on the handler thread. From IDLE it starts the service, then, as from CONNECTING,
    	// waits for RUNNING, sleeps 1 s and begins talking only if occupy succeeded. From STOP it
    	// polls every 10 ms. From RUNNING it only switches to TALKING when cantalk is set, without
    	// starting a record thread.
    	switch (mState) {
		case P2T_IDLE:
		case P2T_CONNECTING: {
			if (mState == TalkState.P2T_IDLE) {
				startService();
			}
			
			// 这个地方要等待一下,因为要等UpStream创建起来.先等等
			do {
				// Checks the handler thread's interrupt flag on each pass while waiting for the
				// service thread to reach RUNNING.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			} while (mState != TalkState.P2T_RUNNING);
			sleep(1000);// 等1s,保证在此之前发完HEARTBEAT与OCCUPY
			if(cantalk){
	        	notifyStateChanaged(TalkState.P2T_TALKING);
	        	startRecord();
			}

			Loger.d(TAG, "startRecord is called P2T_CONNECTING");
		}
			break;
		case P2T_STOP: {
			do {
				// Gives up when interrupted, when something else has moved the state off STOP, or
				// when a newer stop request is already queued.
				if (Thread.currentThread().isInterrupted() || mState != TalkState.P2T_STOP
						|| mHandler.hasMessages(MSG_STOP)) {
					return;
				}
				sleep(10);
			} while (mState != TalkState.P2T_RUNNING);
			notifyStateChanaged(TalkState.P2T_TALKING);
			Loger.d(TAG, "startRecord is called P2T_STOP");
			startRecord();
		}
			break;
		case P2T_RUNNING: {
			if(cantalk){
				notifyStateChanaged(TalkState.P2T_TALKING);
				Loger.d(TAG, "startRecord is called P2T_RUNNING");
			}
			break;
		}
		default:
			break;
		}
    }
    

    /** start to record */
    public void startTalk() {
    	// Removing any queued start and stop means only the latest request runs. The heartbeat
    	// timer is cancelled because a talk is about to begin.
    	Loger.d(TAG, "startTalk is called");
        mHandler.removeMessages(MSG_START);
        mHandler.removeMessages(MSG_STOP);
        mHandler.sendEmptyMessage(MSG_START);
        cancelHeartBeat();
    }

    private void stop() {
    	//只有在正在传送数据的时候,才可以让它stop
		if (mState == TalkState.P2T_TALKING) {
        notifyStateChanaged(TalkState.P2T_STOP);
        scheduleHeartBeat();
		}
    }
    
    /**
     * Reuses an existing timer, so a second call before cancelHeartBeat adds a second task running
     * in parallel.
     */
    private void scheduleHeartBeat() {
    	Loger.d(TAG, "scheduleHeartBeat is called");

        if (m_timer == null) {
            m_timer = new Timer();
        }
        m_timer.schedule(new HeartBeatTask(), 5000, HEART_BEAT_PERIOD);
		
	}

    private void cancelHeartBeat() {
    	if (m_timer != null) {
        	Loger.d(TAG, "cancelHeartBeat is called");
            // A cancelled Timer cannot accept new tasks, so the field is set to null and
            // scheduleHeartBeat creates a fresh one.
            m_timer.cancel();
            m_timer.purge();
            m_timer = null;
        }
    }
    
    /** stop the recording */
    public void stopTalk() {
    	Loger.d(TAG, "stopTalk is called");
        Loger.d("Push2TalkstopTalk");
        // Like startTalk, it drops pending requests so that this stop is the only one queued.
        mHandler.removeMessages(MSG_START);
        mHandler.removeMessages(MSG_STOP);
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    /** stopTalk方法的应用 */
    private void stopRecord() {
        try {

            // Only sets the record thread's interrupt flag; recordInternal checks it, together
            // with the state, on each pass of its read loop.
            if (mRecordThread != null) {
            	Loger.d(TAG,"stopRecord is called");
                mRecordThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** startTalk方法的应用 */
    private void startRecord() {
        // Each call creates a new record thread and keeps only the latest reference in
        // mRecordThread; any exception is reported as BADRECORDER.
        mRecordThread = new Thread("Record Thread") {
            @Override
            public void run() {
                try {
                	Loger.d(TAG, "startRecord is called");
                    recordInternal();
                } catch (Exception e) {
                    e.printStackTrace();
                    Loger.d(TAG, "record cause exception!!!!!!!!");
                    notifyError(TalkError.BADRECORDER);
                } 
            }
        };

        mRecordThread.start();
    }

    /** record */
    private void recordInternal() throws Exception {
    	Loger.d("Push2TalkSet state from IDLE 2 RUNNING");

        // If the recorder fails to initialize, the method returns without reporting an error.
        initRecorder();
        if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            return;
        }

        byte[] audioBuffer = new byte[DEFAULT_PACKET_LENGTH];

        Loger.d(TAG, "start recording !!!!!");

        mAudioRecord.startRecording();
        while (mState == TalkState.P2T_TALKING && !Thread.currentThread().isInterrupted()) {
            // Reads up to 1024 bytes per pass. When no free frame is available, that chunk is
            // dropped instead of waiting for one.
            int readLength = mAudioRecord.read(audioBuffer, 0, audioBuffer.length);

            Loger.d("Push2TalkreadLength: " + readLength);
            if (readLength > 0) {

                MediaFrame frame = mHolder.dequeue_free();
                Loger.d(TAG, "record and get the frame from holder " + frame);
                if (frame != null) {
                    frame.clean();
                    frame.append(audioBuffer, 0, readLength);
                    mHolder.queue_filled(frame);
                }
            }
        }

        Loger.d("[record] release resource");
        Loger.d("Push2Talkrelease resources");
        // release resources
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
        cleanMediaHolder();
    }

    /**
     * Moves every filled frame back to the free queue, cleaning each one, until dequeue_filled
     * returns null.
     */
    private void cleanMediaHolder() {
        MediaFrame frame = null;
        while (true) {
            frame = mHolder.dequeue_filled();
            if (frame == null) {
                break;
            }
            Loger.d(TAG, "clean the filled media frame");
            frame.clean();
            mHolder.queue_free(frame);
        }
    }
    public TalkState getState() {
        return mState;
    }

    /**
     * Sets the state directly without notifying the listener; attach() uses it when a different
     * device is bound.
     */
    public void resetState() {
        mState = TalkState.P2T_IDLE;
    }
}
