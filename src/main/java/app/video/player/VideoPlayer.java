/*
 * Plays a live video stream read from an InputStream, using two worker threads and a bounded pool
 * of ChunkBuffers. A queue thread turns raw bytes into frames and offers each filled buffer as
 * ready. It uses a StreamParser chosen by init, or, for parser types 8 and 9, fixed-size packet
 * headers parsed by readNextFrame. A dequeue thread takes ready buffers, optionally forwards
 * copies to a bound RecordService through Messengers, and passes them to the decoder that renders
 * onto the TextureView. Callers must run init, then start2, then stop or close; worker results
 * reach the StreamListener as messages on the constructing thread.
 */
package app.video.player;

import frame.FrameHeader;
import frame.FrameReader;
import frame.HeaderBuffer;
import app.image.stream.BasicStreamParser;
import app.image.stream.ChunkBuffer;
import app.image.stream.ChunkBufferPool;
import app.image.stream.ContentLengthParser;
import app.image.stream.EmptyStreamParser;
import app.image.stream.FrameHeaderParser;
import app.image.stream.JpegTypeParser;
import app.image.stream.PacketBuffer;
import app.image.stream.SegmentHeaderParser;
import app.image.stream.SizeHeaderParser;
import app.image.stream.StreamFrameParser;
import app.image.stream.StreamParser;
import app.image.stream.ThumbnailHeaderParser;
import app.image.stream.TimestampHeaderParser;
import app.connection.StreamUtils;
import app.log.AppLog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.TextureView;

import com.drarano.Decoder.Video.DecoderFactory;
import com.drarano.mydlink.recordLib.RecordService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Owns the stream state shared by both worker threads: mIsRunning, the buffer pool, the
 * mAvailableFrames semaphore and the decoder.
 */
public class VideoPlayer {

	/**
	 * Callbacks run on the thread that constructed the VideoPlayer, because StreamHandler is
	 * created there and relays each worker message.
	 */
	public interface StreamListener {
		public void onInfo(String fps, String bitrate);
		public void onError2(String string);
		public void onFrameReady();
		public void onStreamStopped();
	};
	
	/**
	 * Invoked from IncomingHandler once the record service reports message 7, after the service
	 * has been unbound.
	 */
	public interface RecordCallback { 
		void onRecordDone(); 
	}

	/**
	 * Only used as a timer: stop() posts a StopTimeoutRunnable on it with a delay, and it handles
	 * no messages of its own.
	 */
	class EmptyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	/**
	 * Holds values already formatted with one decimal place, so the listener receives strings
	 * rather than numbers.
	 */
	public static class StreamStats {
		public String fps, bitrate;
	}

	/**
	 * Message.what carries ordinal(), and StreamHandler decodes it with values()[what], so
	 * reordering these constants changes how every message is read.
	 */
	enum MessageType {
		// responses from worker thread
		RSP_INFO,
		RSP_ERROR,
		RSP_FRAME_READY,
		RSP_STOP_STREAM_SUCCESS,
		RSP_STOP_STREAM_TIMEOUT
	}

	/**
	 * Turns worker-thread messages into StreamListener calls; with a null listener every message
	 * is dropped.
	 */
	private class StreamHandler extends Handler {
		StreamListener mStreamListener;

		public StreamHandler(StreamListener listener) {
			this.mStreamListener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mStreamListener == null)
				return;

			// A what value outside the enum's range would throw here; every sender in this class
			// uses MessageType.ordinal().
			switch (VideoPlayer.MessageType.values()[msg.what]) {
				case RSP_INFO:
					StreamStats stats = (StreamStats) msg.obj;
					mStreamListener.onInfo(stats.fps, stats.bitrate);
					break;

				case RSP_ERROR:
					String errorMessage = (String) msg.obj;
					AppLog.debug("VideoPlayer", "StreamHandler", "RSP_ERROR msg=" + errorMessage);
					mStreamListener.onError2(errorMessage);
					break;

				case RSP_FRAME_READY:
					mStreamListener.onFrameReady();
					break;

				// Recording the success lets a timeout that fires later be ignored.
				case RSP_STOP_STREAM_SUCCESS:
					mStopSucceeded = true;
					AppLog.debug("VideoPlayer", "StreamHandler", "RSP_STOP_STREAM_SUCCESS");
					mStreamListener.onStreamStopped();
					break;
				// Posted by stop() after its timeout; it becomes an error only if the dequeue
				// thread has not reported RSP_STOP_STREAM_SUCCESS since the last reset of
				// mStopSucceeded.
				case RSP_STOP_STREAM_TIMEOUT:
					if (!mStopSucceeded) {
						AppLog.debug("VideoPlayer", "StreamHandler", "RSP_STOP_STREAM_TIMEOUT");
						mStreamListener.onError2("RSP_STOP_STREAM_TIMEOUT");
					}
					break;
			}
		}
	}
	 
	private final String tag = "VideoPlayer";

	private DecoderFactory.DecoderType mCodecType;
	private Context mContext;
	private Handler mUIHandler;
	private TextureView mTextureView;
	private RecordCallback mCallback;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	/**
	 * mIsNVR is true for parser types 8 and 9 and makes start2 use startNvrQueue; mIs93x is true
	 * when the parser is a StreamFrameParser (type 10), which reads frames straight from the
	 * stream.
	 */
	private boolean mIsNVR, mIs93x;

	private StreamParser mStreamParser;
	private ChunkBufferPool mBufPool;
	/**
	 * Scratch buffer of 64 << 8 = 16384 bytes, handed to FrameReader.readInto by readPacket.
	 */
	private byte[] mReadBuffer;
	private FrameHeader mFrameHeader;
	/**
	 * 1024-byte window for the non-93x path: bytes left pending from the previous parse are copied
	 * to its start, then new stream bytes fill the rest.
	 */
	private byte[] mFrameData;
	private PacketBuffer mPacket;
	private DecoderFactory.Decoder mDecoder;
	private HeaderBuffer mHeaderBuffer;

	/**
	 * Volatile because stop() clears it from other threads while both worker loops read it on
	 * every pass.
	 */
	private volatile boolean mIsRunning;
	/**
	 * Set by readHeader: first to the length decoded from the 4-byte prefix, then replaced by the
	 * int found at offset 4 of the header block.
	 */
	int mPacketLength;
	/**
	 * Little-endian view of the most recent 28- or 32-byte header block; readNextFrame reads the
	 * short at offset 18 from it.
	 */
	private ByteBuffer mPacketBuffer;
	private byte[] mHeaderBuf;

	private RecordServiceConnection mConnection;
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	private boolean mRecording = false;
	private String mRecordDir;
	private Messenger mService = null;

	private Thread mQueueThread, mDequeueThread;
	QueueRunnable mQueueTask;
	StopTimeoutRunnable mStopTimeoutTask;
	DequeueRunnable mDequeueTask;
	EmptyHandler mStopHandler = new EmptyHandler();
	boolean mStopSucceeded = false, mServiceBound = false;

	/**
	 * Defaults apply until start2 stores the caller's values; they are also sent to the record
	 * service when recording ends.
	 */
	private int mResW = 320, mResH = 480;
	/**
	 * mLostLimit counts consecutive empty passes, each followed by a sleep of mBufferWaitMs, so 30
	 * × 1000 ms gives about 30 seconds before "Out of lost limit".
	 */
	private int mLostLimit = 30, mBufferWaitMs = 1000;
	private boolean mInitialized = false;
	private volatile boolean mStatsEnabled = true;
	/**
	 * Fair semaphore with one initial permit: the queue threads release a permit per ready buffer,
	 * the dequeue thread acquires only when no buffer is ready, and stop() releases one so a
	 * blocked dequeue thread can wake and exit.
	 */
	private Semaphore mAvailableFrames = new Semaphore(1, true);
	
	private String filename = "";

	private String mSnapshotPath;
	private boolean mClosed = false;							// prevent double close

	/**
	 * Every Handler here, including the ones created in field initializers, binds to the calling
	 * thread's Looper, so construction must happen on a thread that has one. The decoder is
	 * created now, which lets getDecoderName answer before init.
	 */
	public VideoPlayer(Context context, final DecoderFactory.DecoderType codecType,
			final StreamListener streamListener) {
		this.mCodecType = codecType;
		this.mContext = context;
		this.mUIHandler = new StreamHandler(streamListener);
		this.mPacket = new PacketBuffer();
		this.mFrameData = new byte[1024];
		this.mBufPool = new ChunkBufferPool();
		this.mHeaderBuf = new byte[4];
		this.mDecoder = DecoderFactory.create(codecType);
		this.mHeaderBuffer = new HeaderBuffer();
		this.mFrameHeader = new FrameHeader();
		this.mReadBuffer = new byte[64 << 8];
	}

	/**
	 * Maps integer parser codes to parsers; codes 2 and 7 share one parser, as do 5 and 160, and
	 * any other code yields null, which init turns into -1.
	 */
	private StreamParser createParser(int parserType) {
		switch (parserType) {
			case 1:
				return new ContentLengthParser();
			case 2:
			case 7:
				return new ThumbnailHeaderParser();
			case 3:
				return new JpegTypeParser();
			case 4:
				return new SegmentHeaderParser();
			case 5:
			case 160:
				return new BasicStreamParser();
			case 6:
				return new SizeHeaderParser();
			case 8:
				return new EmptyStreamParser();
			case 9:
				return new TimestampHeaderParser();
			case 10:
				return new StreamFrameParser();
			case 161:
				return new FrameHeaderParser();
			default:
				return null;
		}
	}

	/**
	 * Reads the remaining mPacketLength - 12 body bytes. With no idle buffer, it reads those bytes
	 * and discards them, so the next read still starts at a header, and returns null.
	 */
	private ChunkBuffer readPacket() throws IOException, InterruptedException {
		final ChunkBuffer buf = mBufPool.takeIdle();
		if (buf != null) {
			FrameReader.readInto(mInputStream, buf, mReadBuffer, mReadBuffer.length, mPacketLength - 12);
			buf.setFrameLength(mFrameHeader.getLength());
			buf.setFrameOffset(0);
		}
		else {
			skipBytes(mInputStream, mPacketLength - 12);
		}
		return buf;
	}

	/**
	 * The listed header types give null here; every other type goes through readPacket.
	 */
	private ChunkBuffer readFrame() throws IOException, InterruptedException {
		final short stream = mFrameHeader.getType();
		switch (stream) {
			case 4097:
			case 4109:
			case 16384:
			case 16387:
			case 4102:
			case 4103:
				return null;
			default:
				return readPacket();
		}
	}

	/**
	 * Accepts only a 28- or 32-byte block. For example, if the prefix decodes to 32, 32 bytes are
	 * read and bytes 4..7 give the packet length. End of stream on the prefix returns -1; any
	 * other prefix length throws an IOException carrying the prefix in hex.
	 */
	private int readHeader() throws IOException {
		int readHeader = StreamUtils.readFully(mInputStream, mHeaderBuf);
		if (readHeader != -1) {
			mPacketLength = StreamUtils.readPacketLength(mHeaderBuf);
			if (mPacketLength == 32 || mPacketLength == 28) {
				byte[] buffer = new byte[mPacketLength];
				mPacketBuffer = ByteBuffer.wrap(buffer);
				mPacketBuffer.order(ByteOrder.LITTLE_ENDIAN);
				StreamUtils.readFully(mInputStream, mPacketBuffer.array());
				mPacketBuffer.position(4);
				mPacketLength = mPacketBuffer.getInt();
			} else {
				throw new IOException("Packet length is bad. (" + mPacketLength + " ) [" + StreamUtils.toHexString(mHeaderBuf) + "]");
			}
		} else {
			return -1;
		}
		return mPacketLength;
	}

	/**
	 * Channel 128 marks a block the size of HeaderBuffer that is consumed and yields null.
	 * Otherwise a FrameHeader is read and the body is accepted only for lengths 0..262144 (256 <<
	 * 10). End of stream becomes an IOException, which ends the NVR loop.
	 */
	private ChunkBuffer readNextFrame() throws IOException, InterruptedException {
		if (readHeader() != -1) {
			// Offset 18 plus a 2-byte short fits inside both accepted block sizes, 28 and 32.
			mPacketBuffer.position(18);
			short channel = mPacketBuffer.getShort();

			if (channel == 128) {
				StreamUtils.readFully(mInputStream, mHeaderBuffer.getBytes());
				return null;
			}
			mFrameHeader.reset();
			StreamUtils.readFully(mInputStream, mFrameHeader.getBytes());
			if (mPacketLength >= 0 && mPacketLength <= (256 << 10)) {
				return readFrame();
			}
			throw new IOException("Packet length is bad. (" + mPacketLength + " ) [" + StreamUtils.toHexString(mHeaderBuf) + "]");
		} else {
			throw new IOException("IO Error");
		}
	}

	/**
	 * Discards bytes by reading them into a temporary array of the requested size; the return
	 * value is the requested count, and a negative count throws NegativeArraySizeException when
	 * the array is created.
	 */
	public static int skipBytes(InputStream inStream, int byteskip) throws IOException {

		byte[] array = new byte[byteskip];

		StreamUtils.readFully(inStream, array);
		return byteskip;

	}

	/**
	 * Returns "" once close() has set mDecoder to null.
	 */
	public String getDecoderName() {

		if (mDecoder != null)
			return mDecoder.getDecoderName();
		else
			return "";

	}

	public String getFilename() {
		return filename;
	}

	public String getRecordDir() {
		return mRecordDir;
	}

	public int getHeight() {
		return mResH;
	}

	public int getWidth() {
		return mResW;
	}

	/**
	 * Must succeed before start2, which returns at once while mInitialized is false. Returns -1
	 * for an unknown parser type or any exception, and 0 otherwise.
	 */
	public int init(TextureView textureView, InputStream is, OutputStream os, int streamParserType) {
		try {
			if (streamParserType == 8 || streamParserType == 9) {
				mIsNVR = true;
				AppLog.info("VideoPlayer", "init", "mIsNVR=true");
			} else {
				mIsNVR = false;
				AppLog.info("VideoPlayer", "init", "mIsNVR=false");
			}

			AppLog.debug("VideoPlayer", "init", "StreamParserType=" + streamParserType);

			this.mStreamParser = createParser(streamParserType);

			if (this.mStreamParser == null) {
				return -1;
			}
			if (this.mStreamParser instanceof StreamFrameParser) {
				mIs93x = true;
				AppLog.info("VideoPlayer", "init", "mIs93x=true");
			}
			else {
				mIs93x =false;
				AppLog.info("VideoPlayer", "init", "mIs93x=false");
			}

			this.mOutputStream = os;
			this.mInputStream = is;
			this.mTextureView = textureView;
			this.mSnapshotPath = String.format("%s%s", Environment.getExternalStorageDirectory(), "/snapshot.png");

			mInitialized = true;
			return 0;

		} catch (Exception e) {
			return -1;
		}
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public boolean isRecording() {
		return this.mRecording;
	}

	public void pause() {
		if (mDecoder != null)
			mDecoder.pause();
	}

	public void resume() {
		if (mDecoder != null)
			mDecoder.resume();
	}

	/**
	 * Converts milliseconds to a count of waits by integer division: 5000 ms gives 5, while 999 ms
	 * gives 0, so the first empty pass already reaches the limit. Values of zero or below are
	 * ignored.
	 */
	public void setLostLimit(int ms) {
		if (ms > 0)
			mLostLimit = ms / mBufferWaitMs;
	}

	public void setCallback(RecordCallback cb) {
		mCallback = cb; 
	}

	public void setFilename(String s) {
		filename = s;
	}

	public void setRecordDir(String s) {
		mRecordDir = s;
	}

	/**
	 * Enabling only requests a bind; frames sent before onServiceConnected are dropped by
	 * RecordServiceConnection.sendMessage.
	 */
	public void setRecording(boolean toggle) {
		mRecording = toggle;
		if (toggle) {
			bindRecordService();
		}
		else {
			// While bound, message 5 carries the codec, filename, directory and resolution to the
			// record service. When not bound, the leftover .h264, audio.wav and audio.txt files in
			// mRecordDir are deleted instead.
			if (mConnection != null && mServiceBound) {
				Message msg = new Message();
				msg.replyTo = mMessenger;
				msg.what = 5;
	
				Bundle bundle = new Bundle();
				bundle.putInt("type", mCodecType.ordinal() == DecoderFactory.DecoderType.H264.ordinal()
						? RecordService.VideoCodec.H264.ordinal() : RecordService.VideoCodec.MJPEG.ordinal());			
				bundle.putString("filename", getFilename());	
				bundle.putString("pathrec", getRecordDir());	
				bundle.putInt("record_fw", mResW);	
				bundle.putInt("record_fh", mResH);
	
				msg.setData(bundle);
				try {
					mConnection.sendMessage(msg);
	
				} catch (RemoteException e) {
					e.printStackTrace();
					AppLog.error("VideoPlayer", "doDequeueThread", e.getMessage());
				}
			}
			else {
				try {
					if (mRecordDir != null) {
						String filepath = mRecordDir + "/" + filename + ".h264";
						File remove = new File(filepath);

						if (remove.exists() == true)
							remove.delete();

						String audiopath = mRecordDir + "/audio.wav";
						File audioremove = new File(audiopath);

						if (audioremove.exists() == true)
							audioremove.delete();

						String audiotxt = mRecordDir + "/audio.txt";
						File audiotxtremove = new File(audiotxt);

						if (audiotxtremove.exists() == true)
							audiotxtremove.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	/**
	 * The resolution is stored even when init has not run or stop() has cleared mInitialized, but
	 * then no thread starts. Both queue starters set mIsRunning before the dequeue thread is
	 * created, and that thread's loop exits at once when mIsRunning is false.
	 */
	public void start2(int resW, int resH) {
		this.mResW = resW;
		this.mResH = resH;
		Log.i("tag","start.mResW="+mResW+",mResH="+mResH);

		if (!mInitialized) {
			return;
		}

		if (mIsNVR) {
			startNvrQueue(resW, resH);
		} 
		else {
			startQueueThread(resW, resH);
		}
		startDequeueThread();
	}

	/**
	 * Callable from any thread, including the queue threads' own cleanup. It first replaces any
	 * pending timeout and releases a permit so a dequeue thread blocked in acquire sees mIsRunning
	 * false. It then cancels both tasks, waits 50 ms, and interrupts both threads to break
	 * blocking reads.
	 */
	public void stop(int timeout) {
		mIsRunning = false;
		mInitialized = false;
		if (mStopHandler != null && mStopTimeoutTask != null)
			mStopHandler.removeCallbacks(mStopTimeoutTask);
		mAvailableFrames.release();

		mStopTimeoutTask = new StopTimeoutRunnable();
		AppLog.debug("VideoPlayer", "stop", "stop timeout set=" + timeout);
		mStopHandler.postDelayed(mStopTimeoutTask, timeout);

		if (mQueueTask != null)
			mQueueTask.cancel();
		if (mDequeueTask != null)
			mDequeueTask.cancel();

		try {
			Thread.sleep(50);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (mQueueThread != null && !mQueueThread.isInterrupted())
			mQueueThread.interrupt();
		if (mDequeueThread != null && !mDequeueThread.isInterrupted())
			mDequeueThread.interrupt();
	}

	/**
	 * Runs once: unbinds the record service, stops with a 20-second timeout, then closes the
	 * decoder and sets it to null, which also stops the worker cleanup from calling close again.
	 */
	public void close() {
		if (!mClosed) {
			unbindRecordService();
			mClosed = true;
			stop(20000);				
			if (mDecoder != null) {
				mDecoder.close();
				mDecoder = null;
			}
		}
	}

	// Action for service connection
	void bindRecordService() {
		// mServiceBound is set as soon as the bind is requested; mService stays null until
		// onServiceConnected runs.
		mConnection = new RecordServiceConnection();
		mContext.bindService(new Intent(mContext, RecordService.class), mConnection, Context.BIND_AUTO_CREATE);
		mServiceBound = true;
		AppLog.info("VideoPlayer", "doBindService", "Binding");
	}
	
	/**
	 * When the messenger exists, message 2 goes to the service before unbinding; a failed send is
	 * ignored so the unbind still happens.
	 */
	void unbindRecordService() {
		if (mServiceBound) {
			if (mService != null) {
				try {

					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);

				} catch (RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed.
				} 
			}
			mContext.unbindService(mConnection);
			mServiceBound = false;
			mConnection = null;
			AppLog.info("VideoPlayer", "doUnbindService", "Unbinding");
		}
	}

	// Service connection
	class RecordServiceConnection implements ServiceConnection {
		/**
		 * True only between onServiceConnected and onServiceDisconnected.
		 */
		boolean bound = false;

		public boolean isBound() {
			return bound;
		}

		/**
		 * Messages sent while not connected are silently dropped instead of queued.
		 */
		public void sendMessage(Message msg) throws RemoteException {
			if (isBound())
				mService.send(msg);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			VideoPlayer.this.mService = new Messenger(service);
			bound = true;
			try {
				// Message 1, with an empty bundle, is the first message the service receives after
				// each connection.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;

				Bundle bundle = new Bundle();
				msg.setData(bundle);
				sendMessage(msg);

			} catch (RemoteException e) {
				AppLog.error("VideoPlayer", "onServiceConnected", e.getMessage());
			}

			AppLog.info("VideoPlayer", "onServiceConnected", "Play service connected");

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			VideoPlayer.this.mService = null;
			bound = false;
			AppLog.info("VideoPlayer", "onServiceDisconnected", "Play service disconnected");
		}
	}

	class IncomingHandler extends Handler { // Handler of incoming messages from the record service.

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				Bundle bundle = msg.getData();
				String debugMsg = bundle.getString("msg");

				if (debugMsg == null)
					debugMsg = "no message";

				// Message 6 is only logged. Message 7 unbinds and calls mCallback, so setCallback
				// must have been called before a recording finishes.
				switch (msg.what) {
					case 6:
						AppLog.debug("VideoPlayer", "IncomingHandler", "debugMsg=" + debugMsg);
						return;
					case 7:
						AppLog.debug("VideoPlayer", "IncomingHandler", "RecordService.MSG_DONE msg=" + debugMsg);
						unbindRecordService();
						mCallback.onRecordDone();
						return;
					default:
						super.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * Runs on mStopHandler's thread and forwards the timeout to StreamHandler, which decides
	 * whether it is still an error.
	 */
	class StopTimeoutRunnable implements Runnable {

		@Override
		public void run() {
			if (mUIHandler != null)
				mUIHandler.obtainMessage(MessageType.RSP_STOP_STREAM_TIMEOUT.ordinal(), null).sendToTarget();
		}
	}

	/**
	 * Consumer side: blocks on mAvailableFrames only when the pool has no ready buffer, so
	 * leftover permits can wake it with nothing to take; the takeReady null check covers that
	 * case.
	 */
	class DequeueRunnable implements Runnable {

		boolean cancelled = false;

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			AppLog.trace("VideoPlayer", "doDequeueThread", "Enter doDequeueThread");

			try {
				// The one-second head start gives the queue thread time to initialise the decoder
				// and fill buffers.
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
				AppLog.error("VideoPlayer", "doDequeueThread", "Thread.sleep exception");
			}
			boolean firstRun = true;
			int cnt = 0;
			int recordCount = 0;
			boolean got2SPS = false;
			// Given the trailing !cancelled, this loop runs exactly while mIsRunning is true and
			// cancel() has not been called.
			while ((!cancelled || !mDequeueThread.isInterrupted()) && mIsRunning && !cancelled) {
				try {
					int framesAvailable = mBufPool.readyCount();
					if (framesAvailable < 1)
						mAvailableFrames.acquire();
					// wait until a few frames are buffered before decoding starts
					if (firstRun) {
						// Counts come from the top of each pass: with 1 or 2 ready, the loop spins
						// without blocking; at 3 it leaves warm-up but still continues, so
						// decoding starts on the next pass.
						if (framesAvailable >= 3)
							firstRun = false;
						continue;
					}

					ChunkBuffer buf = mBufPool.takeReady();
					if (buf == null) {
						continue;
					}
					final int size = buf.size();
					if (size <= 0) {
						continue;
					}

					// Buffers are returned to the pool rather than dropped, so the queue side
					// keeps getting idle buffers after close().
					if (mDecoder == null) {
						mBufPool.recycle(buf);
						continue;
					}

					try {
						byte[] array = buf.toArray();
						int length = buf.size();
						// recordData copies only the first size() bytes of toArray(), so the
						// bundle carries exactly the frame's length.
						byte[] recordData = new byte[length];
						System.arraycopy(array, 0, recordData, 0, length);

						// H.264 frames go as message 3 with filename and directory; other codecs
						// go as message 4 with a running file_count of 0, 1, 2 and so on for this
						// thread run.
						if (isRecording()) {
							if (mCodecType.ordinal() == DecoderFactory.DecoderType.H264.ordinal()) {
								Message msgx = new Message();
								msgx.replyTo = mMessenger;
								int type = RecordService.VideoCodec.H264.ordinal();
								Bundle bundlex = new Bundle();
								bundlex.putInt("type", type);
								msgx.what = 3;
								bundlex.putByteArray("recordData", recordData);
								bundlex.putString("filename", getFilename());	
								bundlex.putString("pathrec", getRecordDir());								
								msgx.setData(bundlex);
								mConnection.sendMessage(msgx);
							} else {
								Message msgx = new Message();
								msgx.replyTo = mMessenger;
								int type = RecordService.VideoCodec.MJPEG.ordinal();
								msgx.what = 4;
								Bundle bundlex = new Bundle();
								bundlex.putInt("type", type);
								bundlex.putByteArray("recordData", recordData);
								String file_count = String.format("%d", cnt++);
								bundlex.putInt("file_count", Integer.parseInt(file_count));
								bundlex.putString("filename", getFilename());
								msgx.setData(bundlex);
								mConnection.sendMessage(msgx);
							}
						}

						if (mIsRunning && !cancelled) {
							int offset = 0;
							if (mIs93x && !got2SPS) {
								byte[] bytes = buf.toArray();
								AppLog.debug("VideoPlayer", "DequeqRunnable", "93x's first packet=" + Arrays.toString(bytes));

								got2SPS = true;
								// the first 93x packet is decoded from offset 128
								offset = 128;
							}
							mDecoder.setData(buf.toArray(), offset, buf.size());
						}

						// Tracing recordCount: passes 1 and 2 only count, pass 3 sends
						// RSP_FRAME_READY, pass 4 stops the counting, so the listener hears it
						// once per thread run.
						if (recordCount < 4 && ++recordCount == 3)
							mUIHandler.obtainMessage(MessageType.RSP_FRAME_READY.ordinal(), "").sendToTarget();

					} catch (Exception e2) {
						e2.printStackTrace();
					}
					// Reached after both success and a caught decode or send error, so each taken
					// buffer goes back to the pool.
					mBufPool.recycle(buf);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					AppLog.trace("VideoPlayer", "doDequeueThread", "Interrupted");
				}
			}
			// Leftover ready buffers are drained before success is reported; that report sets
			// mStopSucceeded and silences the pending stop timeout.
			mBufPool.drainReady();
			AppLog.trace("VideoPlayer", "doDequeueThread", "Leave doDequeueThread");
			if (mUIHandler != null)
				mUIHandler.obtainMessage(MessageType.RSP_STOP_STREAM_SUCCESS.ordinal(), null).sendToTarget();
		}
	}

	/**
	 * A previous task is cancelled and mStopSucceeded is reset only when an earlier dequeue task
	 * exists.
	 */
	void startDequeueThread() {
		if (mDequeueTask != null) {
			mStopSucceeded = false;
			mDequeueTask.cancel();
		}
		mDequeueTask = new DequeueRunnable();
		mDequeueThread = new Thread(mDequeueTask);
		mDequeueThread.start();
	}

	/**
	 * Cancels a previous task that has not been cancelled yet, without waiting for its thread to
	 * exit, before the new thread starts.
	 */
	void startQueueThread(int resW, int resH) {
		if (mQueueTask != null && !mQueueTask.isCancelled())
			mQueueTask.cancel();
		mIsRunning = true;
		mQueueTask = new QueueRunnable(resW, resH);
		mQueueThread = new Thread(mQueueTask);
		mQueueThread.start();
	}

	/**
	 * Producer for the non-NVR parsers: initialises the decoder on this thread, then loops
	 * reading, parsing and filling idle buffers until cancelled, stopped or an error breaks out.
	 */
	class QueueRunnable implements Runnable {

		boolean cancelled = false;
		int width, height;

		public QueueRunnable(int resW, int resH) {
			width = resW;
			height = resH;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void run() {
			int framesParsed = 0;
			int bytesParsed = 0;

			long startTime = System.currentTimeMillis();
			NumberFormat fpsFormat = new DecimalFormat("0.0");
			int readSize = 0;
			int noFrameCntQueue = 0;
			int noDataCntQueue = 0;
			try {
				if (mTextureView != null && mDecoder != null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						AppLog.error("VideoPlayer", "QueueRunnable", "Thread.sleep exception");
						e1.printStackTrace();
					}

					AppLog.debug("VideoPlayer", "QueueRunnable", "resW=" + width);
					AppLog.debug("VideoPlayer", "QueueRunnable", "resH=" + height);

					// A width or height of 0 falls back to 320 or 480 before decoder init.
					if (width == 0) {
						width = 320;
						AppLog.debug("VideoPlayer", "QueueRunnable", "resW=" + "0");
					}
					if (height == 0) {
						height = 480;
						AppLog.debug("VideoPlayer", "QueueRunnable", "resH=" + "0");
					}

					final int r = mDecoder.init(mTextureView, width, height);
					// On decoder init failure, the released permit and stop() let the dequeue
					// thread end before the error reaches the listener.
					if (r < 0) {
						mAvailableFrames.release();
						stop(20000);
						String errMsg = "Init decoder fail code=" + r;
						AppLog.error("VideoPlayer", "doQueueThread", errMsg);
						mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
						return;
					}
				}
				// Together with the break below, the loop ends once mIsRunning is false or
				// cancel() has been called.
				while (!cancelled || !mQueueThread.isInterrupted()) {
					if (!mIsRunning || cancelled)
						break;
					ChunkBuffer buf = null;
					try {
						if (!mIs93x) {
							// Bytes the parser left pending are moved to the front, new bytes are
							// read after them, and readSize then covers both parts.
							if (mPacket.pendingLength > 0)
								System.arraycopy(mPacket.pendingData, 0, mFrameData, 0, mPacket.pendingLength);
							else
								mPacket.pendingLength = 0;
							readSize = StreamUtils.readAvailable(mInputStream, mFrameData, mPacket.pendingLength, mFrameData.length - mPacket.pendingLength);
							readSize += mPacket.pendingLength;
							// A -1 result counts toward mLostLimit, with a wait of mBufferWaitMs
							// between tries; any other result resets the count.
							if (readSize == -1) {
								noDataCntQueue++;
								if (noDataCntQueue >= mLostLimit) {
									AppLog.error("VideoPlayer", "doQueueThread", "Out of lost limit");
									mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), "Out of lost limit").sendToTarget();
									break;
								}
								try {
									Thread.sleep(mBufferWaitMs);// After timeout, get out of if condition, re-enter this.
								} catch (InterruptedException e1) {
									e1.printStackTrace();
									AppLog.error("VideoPlayer", "doQueueThread", "Thread.sleep exception: Utils.readDataToVideoBuffer");
								}
								AppLog.error("VideoPlayer", "doQueueThread", "call sleep");
								continue;
							} else {
								noDataCntQueue = 0;
							}

							// The mPacket fields set here drive the next step: available > 0 leads
							// to a buffer fill, otherwise the pass counts as a frame miss.
							mStreamParser.parse(mPacket, mFrameData, width, height);
						}
						// For the 93x parser, every pass tries a buffer fill, because that parser
						// reads a whole frame itself from mInputStream.
						if (mPacket.available > 0 || mIs93x) {
							noFrameCntQueue = 0;

							try {
								buf  = mBufPool.takeIdle();
							} catch (Exception e1) {
								e1.printStackTrace();
								buf = null;
							}

							// With no idle buffer, the parser's skipBytes consumes the current
							// frame's bytes instead.
							if (buf != null) {
								buf.setFrameLength(mPacket.frameLength);
								buf.setFrameOffset(mPacket.frameOffset);

								// for NVR video data
								if (mIs93x) {
									try {
										readSize = mStreamParser.readInto(buf, null, 0, 0, 0, mInputStream);
									} catch (Exception e1) {
										AppLog.error("VideoPlayer", "doQueueThread", "mStreamParser.readFrame error");
										if (cancelled) {
											mUIHandler.obtainMessage(MessageType.RSP_STOP_STREAM_SUCCESS.ordinal(), null).sendToTarget();
											break;
										}
										mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), "mStreamParser.readFrame error").sendToTarget();									
										break;
									}

									// A negative read counts toward mLostLimit and sleeps, like
									// the other empty paths; any non-negative result resets the
									// count.
									if (readSize >= 0) {
										noDataCntQueue = 0;
									}
									else {
										noDataCntQueue++;
										if (noDataCntQueue >= mLostLimit) {
											AppLog.error("VideoPlayer", "doQueueThread", "Out of lost limit");
											mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), "Out of lost limit").sendToTarget();
											break;
										}
										try {
											Thread.sleep(mBufferWaitMs);// After timeout, get out of if condition, re-enter this.
										} catch (InterruptedException e1) {
											e1.printStackTrace();
											AppLog.error("VideoPlayer", "doQueueThread", "Thread.sleep exception: mStreamParser.readFrame");
										}

										AppLog.error("VideoPlayer", "doQueueThread", "call sleep");
										noFrameCntQueue = 0;
										continue;
									}
								} else {
									readSize = mStreamParser.readInto(buf, mFrameData, readSize, mPacket.dataOffset,
											mPacket.available, mInputStream);
								}

								// On the 93x path only buffers over 1024 bytes count as frames,
								// while every buffer's bytes count toward bitrate.
								if (!mIs93x || buf.size() > 1024)
									framesParsed++;
								bytesParsed += buf.size();

								if (mStatsEnabled) {
									long currentTime = System.currentTimeMillis();
									long elapsed = currentTime - startTime;
									// Example: 30 frames and 120000 bytes in 1500 ms give fps 20.0
									// and bitrate 120000 × 1000 / 1500 / 1024 × 8 = 625.0, in
									// units of 1024 bits per second.
									if (elapsed > 1000) {
										String fps = fpsFormat.format(framesParsed * 1000.0 / elapsed);
										String bitrate = fpsFormat.format(bytesParsed * 1000.0 / elapsed / 1024.0 * 8.0);
										StreamStats stats = new StreamStats();
										stats.fps = fps;
										stats.bitrate = bitrate;
										mUIHandler.obtainMessage(MessageType.RSP_INFO.ordinal(), stats).sendToTarget();
										startTime = currentTime;
										framesParsed = bytesParsed = 0;
									}
								}

							} else {
								mStreamParser.skipBytes(mFrameData, readSize, mPacket.dataOffset, mPacket.available, mInputStream);
							}
						} else {
							noFrameCntQueue++;
							if (noFrameCntQueue >= mLostLimit) {
								AppLog.error("VideoPlayer", "doQueueThread", "Out of lost limit");
								mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), "Out of lost limit").sendToTarget();
								break;
							}
							try {
								Thread.sleep(mBufferWaitMs);// After timeout, get out of if condition, re-enter this.
							} catch (InterruptedException e1) {
								e1.printStackTrace();
								AppLog.error("VideoPlayer", "doQueueThread", "Thread.sleep exception: lostFrameCount");
							}

							AppLog.error("VideoPlayer", "doQueueThread", "call sleep");
						}
					} catch (SocketTimeoutException e) {
						String errMsg = e.getMessage();
						AppLog.error("VideoPlayer", "doQueueThread", errMsg);
						mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
						break;
					} catch (SocketException e) {
						String errMsg = e.getMessage();
						AppLog.error("VideoPlayer", "doQueueThread", errMsg);
						mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
						break;
					} catch (InterruptedIOException e) {
						String errMsg = e.getMessage();
						AppLog.error("VideoPlayer", "doQueueThread", errMsg);
						if (cancelled)
							mUIHandler.obtainMessage(MessageType.RSP_STOP_STREAM_SUCCESS.ordinal(), null).sendToTarget();
						else
							mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
					} catch (IOException e) {
						String errMsg = e.getMessage();
						AppLog.error("VideoPlayer", "doQueueThread", errMsg);
						mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
						e.printStackTrace();
						break;
					}
					// Each non-empty buffer is offered as ready, and one permit is released for it
					// so a waiting dequeue thread wakes.
					if (buf != null && buf.size() > 0) {
						try {
							mBufPool.offerReady(buf);
							mAvailableFrames.release();
						} catch (Exception e) {
							String errMsg = e.getMessage();
							AppLog.error("VideoPlayer", "doQueueThread", errMsg);
							mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
						}
					}
				}
				// Closing the input stream happens only after a normal loop exit; the outer catch
				// skips it.
				try {
					if (mInputStream != null)
						mInputStream.close();

				} catch (IOException e) {
					String errMsg = e.getMessage();
					AppLog.error("VideoPlayer", "doQueueThread", errMsg);
					mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
				}
			} catch (Exception e2) {
				String errMsg = e2.getMessage();
				AppLog.error("VideoPlayer", "doQueueThread", errMsg);
				mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
			} finally {
				if (mDecoder != null) {
					AppLog.trace("VideoPlayer", "doQueueThread", "Leave Queue Thread");
					if (mIsRunning) {
						stop(20000);
						close();
					}
					else {
						close();
					}
				}
			}
		}
	}

	/**
	 * Interrupts any earlier queue thread without waiting for it, then starts a thread that reads
	 * fixed-header packets through readNextFrame.
	 */
	void startNvrQueue(int resW, int resH) {
		if (mQueueThread != null && !mQueueThread.isInterrupted()) {
			mQueueThread.interrupt();
		}
		mIsRunning = true;

		final int width = resW;
		final int height = resH;
		// Four 0xFF bytes written to mOutputStream after every successful readNextFrame, including
		// calls that return null.
		final byte[] ack = new byte[4];
		ack[0] = (byte) 0xff;
		ack[1] = (byte) 0xff;
		ack[2] = (byte) 0xff;
		ack[3] = (byte) 0xff;

		mQueueThread = new Thread(new Runnable() {

			@Override
			public void run() {
				AppLog.trace("VideoPlayer", "doNVRQueueThread", "Enter NVRQueue Thread");

				ChunkBuffer buf = null;
				int frameCnt = 0, lostFrameCount = 0;
				int byteCount = 0;
				long startTime = System.currentTimeMillis();
				NumberFormat fpsFormat = new DecimalFormat("0.0");

				try {
					// Decoder init runs on this thread, with the same failure handling as
					// QueueRunnable but without the 320×480 fallback for zero sizes.
					if (mTextureView != null && mDecoder != null) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							AppLog.error("VideoPlayer", "doNVRQueueThread", "Thread.sleep exception");
						}

						final int r = mDecoder.init(mTextureView, width, height);
						if (r < 0) {
							mAvailableFrames.release();
							stop(20000);
							String errMsg = "Init decoder fail code=" + r;
							AppLog.error("VideoPlayer", "doNVRQueueThread", errMsg);
							mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
							return;
						}
					}
					// IOExceptions report an error and end the loop; any other exception ends it
					// silently.
					while (!mQueueThread.isInterrupted() && mIsRunning) {
						try {
							buf = readNextFrame();

							// The write happens before the buffer is checked, so it follows
							// filtered packets too.
							if (mOutputStream != null)
								mOutputStream.write(ack);
						} catch (IOException e1) {
							e1.printStackTrace();
							String errMsg = e1.getMessage();
							AppLog.error("VideoPlayer", "doNVRQueueThread", errMsg);
							mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
							break;
						} catch (Exception e1) {
							break;
						}

						// Only non-empty buffers reset lostFrameCount and count toward stats,
						// measured the same way as in QueueRunnable.
						if (buf != null && buf.size() > 0) {
							lostFrameCount = 0;
							frameCnt++;

							try {
								byteCount += buf.size();

								if (mStatsEnabled) {
									long currentTime = System.currentTimeMillis();
									long time = currentTime - startTime;

									if (time > 1000) {
										String fps = fpsFormat.format(frameCnt * 1000.0 / time);
										String bitrate = fpsFormat.format(byteCount * 1000.0 / time / (double) 1024 * 8);
										StreamStats stats = new StreamStats();
										stats.fps = fps;
										stats.bitrate = bitrate;
										mUIHandler.obtainMessage(MessageType.RSP_INFO.ordinal(), stats).sendToTarget();

										startTime = currentTime;
										frameCnt = 0;
										byteCount = 0;
									}
								}

								try {
									mBufPool.offerReady(buf);
								} catch (Exception e1) {
									e1.printStackTrace();
									String errMsg = e1.getMessage();
									AppLog.error("VideoPlayer", "doNVRQueueThread", errMsg);
									mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
								String errMsg = e1.getMessage();
								AppLog.error("VideoPlayer", "doNVRQueueThread", errMsg);
								mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
							} finally {
								// The permit is released even when offering the buffer failed, so
								// the dequeue thread re-checks the pool.
								mAvailableFrames.release();
							}
						} else {
							// Null results, including channel-128 blocks, filtered frame types and
							// exhausted pools, each count as lost and cost a mBufferWaitMs sleep.
							// With the default of 30, thirty in a row end the stream.
							lostFrameCount++;
							if (lostFrameCount >= mLostLimit) {
								AppLog.error("VideoPlayer", "doNVRQueueThread", "Out of lost limit");
								mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), "Out of lost limit").sendToTarget();
								break;
							}
							try {
								Thread.sleep(mBufferWaitMs);// After timeout, get out of if condition, re-enter this.
							} catch (InterruptedException e1) {
								e1.printStackTrace();
								AppLog.error("VideoPlayer", "doNVRQueueThread", "Thread.sleep exception: lostFrameCount");
							}
							mAvailableFrames.release();
						}
					}
					// Both streams are closed on a normal loop exit, so the connection cannot be
					// reused after this thread ends.
					try {
						if (mInputStream != null)
							mInputStream.close();
						if (mOutputStream != null)
							mOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						String errMsg = e.getMessage();
						AppLog.error("VideoPlayer", "doNVRQueueThread", errMsg);
						mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
					}
				} catch (Exception e2) {
					String errMsg = e2.getMessage();
					AppLog.error("VideoPlayer", "doNVRQueueThread", errMsg);
					mUIHandler.obtainMessage(MessageType.RSP_ERROR.ordinal(), errMsg).sendToTarget();
				} finally {
					// As in QueueRunnable, leaving this thread stops and closes the player while
					// the decoder still exists.
					if (mDecoder != null) {
						AppLog.trace("VideoPlayer", "doNVRQueueThread", "Leave NVRQueue Thread");
						if (mIsRunning) {
							stop(20000);
							close();
						} else
							close();
					}
				}
			}
		});
		mQueueThread.start();
	}

}
