/*
 * Runs on its own thread to pull an NVR's framed audio/video stream off an NvrStreamConnection,
 * acknowledge each packet, and hand payloads to MediaFrameHolder queues. run() opens a decoder
 * chosen by the NUSP file header tag, then loops. In each pass, readPackLength reads a 4-byte
 * length and a 28- or 32-byte header, and readPacket either replaces the file header or reads a
 * 12-byte PacketHeader. readAndDispatchPacket then routes by packet type to the audio or video
 * path, and sendACK answers with four 0xFF bytes. H.264 and MPEG-4 payloads are decoded into the
 * shared mPixel buffer before queuing; in thumbnail mode a bitmap is built and delivered and the
 * stream closes itself. The mStateRuning flag ends the loop once setState, close or an exception
 * clears it, after which the decoder and streams are released.
 */
package com.drarano.mydlinkbase.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Utils;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.NvrStreamConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NvrAVStream extends Thread {
	/**
	 * Wire values of the packet-type field read from PacketHeader. Several names share a value
	 * (both G.711 mu-law names are 0x4000, both AAAC names are 0x1004), so only one name of each
	 * pair can label a switch case.
	 */
	class PacketType {
		public static final int kPACKET_TYPE_NONE = 0x00;
		public static final int kPACKET_TYPE_I = 0x01;
		public static final int kPACKET_TYPE_P = 0x02;
		public static final int kPACKET_TYPE_BBP = 0x04;
		public static final int kPACKET_TYPE_DSP_STATUS = 0x20;

		public static final int kPACKET_TYPE_HIKVISION_AUDIO = 0x09;
		public static final int kPACKET_TYPE_AUDIO = 0x08;

		public static final int kPACKET_TYPE_MOTION_DETECTION = 0x10;
		public static final int kPACKET_TYPE_ORIGIN_IMAGE = 0x40;
		public static final int kPACKET_TYPE_HEADER = 0x80;

		public static final int kPACKET_TYPE_SUB_I = 0x0400;
		public static final int kPACKET_TYPE_SUB_P = 0x0800;
		public static final int kPACKET_TYPE_SUB_BBP = 0x1000;

		public static final int kPACKET_TYPE_SUB_AUDIO = 0x0401;

		public static final int kPACKET_TYPE_SUB_HEADER = 0x2000;

		public static final int kPACKET_TYPE_S = 0x0200;
		public static final int kPACKET_TYPE_BP = 0x0100;

		public static final int kPACKET_TYPE_8KPCM_16_1CH_L = 0x1001;
		public static final int kPACKET_TYPE_12KPCM_16_1CH_B = 0xA011;
		public static final int kPAKCET_TYPE_48KPCM_16_1CH_B = 0xA015;

		public static final int kPACKET_TYPE_I_FLIPPED = 0x4001;
		public static final int kPACKET_TYPE_SUB_I_FLIPPED = 0x4002;
		public static final int kPACKET_TYPE_AG711 = 0x4000;
		public static final int kPACKET_TYPE_AG711_MULAW = 0x4000;
		public static final int kPACKET_TYPE_AG711_ALAW = 0x4003;
		public static final int kPACKET_TYPE_G7221_24K = 0x4004;
		public static final int kPACKET_TYPE_G7221_32K = 0x4005;
		public static final int kPACKET_TYPE_AG711_2CH = 0x4006;
		public static final int kPACKET_TYPE_G72x2_ICANTEK = 0x4009;
		public static final int kPACKET_TYPE_AG711_ALAW_LOUD = 0x4007;
		public static final int kPACKET_TYPE_AG711_MULAW_LOUD = 0x4008;
		public static final int kPACKET_TYPE_AG711_ALAW_X8 = 0x4007;
		public static final int kPACKET_TYPE_AG711_MULAW_X8 = 0x4008;
		public static final int kPACKET_TYPE_AG726_24_L = 0x1002;
		public static final int kPACKET_TYPE_ADPCM_2205 = 0x3000;
		public static final int kPACKET_TYPE_ADPCM_2205_SUB = 0x3001;
		public static final int kPACKET_TYPE_ADPCM_PROBE = 0x3002;

		public static final int kPACKET_TYPE_GSM_0610 = 0x100C;
		public static final int kPACKET_TYPE_8KPCM_08_1CH = 0x3005;
		public static final int kPACKET_TYPE_12KPCM_08_1CH = 0xA010;
		public static final int kPACKET_TYPE_24KPCM_08_1CH = 0xA012;
		public static final int kPACKET_TYPE_48KPCM_08_1CH = 0xA014;
		public static final int kPACKET_TYPE_16KPCM_16_1CH_B = 0xA016;
		public static final int kPACKET_TYPE_A8KPCM = 0x1001;

		public static final int kPACKET_TYPE_ADPCM8K8bit = 0x3100;
		public static final int kPACKET_TYPE_ADPCM8K8bit_SUB = 0x3101;
		public static final int kPACKET_TYPE_ADPCM_HUNT = 0x3003;
		public static final int kPACKET_TYPE_ADPCM_EVERFOCUS = 0x3004;
		public static final int kPACKET_TYPE_AMSADPCM_ETROVISION = 0x1005;

		public static final int kPACKET_TYPE_AG726_16_L = 0x1007;
		public static final int kPACKET_TYPE_AG726_32_L = 0x1009;
		public static final int kPACKET_TYPE_AG726_40_L = 0x100B;

		public static final int kPACKET_TYPE_AG726_16_B = 0x1006;
		public static final int kPACKET_TYPE_AG726_24_B = 0x1008;
		public static final int kPACKET_TYPE_AG726_32_B = 0x1003;
		public static final int kPACKET_TYPE_AG726_40_B = 0x100A;
		public static final int kPACKET_TYPE_8KPCM_16_1CH_B = 0x100D;
		public static final int kPACKET_TYPE_24KPCM_16_1CH_B = 0xA013;

		public static final int kPACKET_TYPE_G726_16_B_RS2 = 0x1010;
		public static final int kPACKET_TYPE_G726_24_B_RS3 = 0x1011;
		public static final int kPACKET_TYPE_G726_32_B_RS2 = 0x1012;
		public static final int kPACKET_TYPE_G726_40_B_RS2 = 0x1013;
		
		public static final int kPACKET_TYPE_GAMR_4750 = 0x5000;
		public static final int kPACKET_TYPE_GAMR_5150 = 0x5001;
		public static final int kPACKET_TYPE_GAMR_5900 = 0x5002;
		public static final int kPACKET_TYPE_GAMR_6700 = 0x5003;
		public static final int kPACKET_TYPE_GAMR_7400 = 0x5004;
		public static final int kPACKET_TYPE_GAMR_7950 = 0x5005;
		public static final int kPACKET_TYPE_GAMR_10200 = 0x5006;
		public static final int kPACKET_TYPE_GAMR_12200 = 0x5007;
		
		public static final int kPACKET_TYPE_AAAC_48K_2CH = 0x2007;
		public static final int kPACKET_TYPE_AAAC_16K = 0x1004;
		public static final int kPACKET_TYPE_AAAC_8K = 0x2008;
		public static final int kPACKET_TYPE_AAAC_6K = 0x2009;
		public static final int kPACKET_TYPE_AAAC_4K = 0x200A;
		public static final int kPACKET_TYPE_AAAC_3K = 0x200B;
		public static final int kPACKET_TYPE_AAAC_2K = 0x200C;
		public static final int kPACKET_TYPE_AAAC_1K = 0x200D;
		public static final int kPACKET_TYPE_AAAC = 0x1004;
	}

	
	/**
	 * Fixed 12-byte little-endian view of each packet's sub-header: tag at offset 0, packet type
	 * at 2, timestamp at 4 and size at 8. Every accessor sets the position itself, so gets and
	 * sets can be made in any order.
	 */
	class PacketHeader {
		public static final int PACKET_HEADER_LENGTH = 0xC;

		private ByteBuffer mBuffer;

		public PacketHeader() {
			mBuffer = ByteBuffer.wrap(new byte[PACKET_HEADER_LENGTH]);
			mBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}

		public void setTag(short tag) {
			mBuffer.position(0);
			mBuffer.putShort(tag);
		}

		public short getTag() {
			mBuffer.position(0);
			return mBuffer.getShort();
		}

		public void setPacketType(short packetType) {
			mBuffer.position(2);
			mBuffer.putShort(packetType);
		}

		public short getPacketType() {
			mBuffer.position(2);
			return mBuffer.getShort();
		}

		public void setTimeStamp(int timeStamp) {
			mBuffer.position(4);
			mBuffer.putInt(timeStamp);
		}

		public int getTimeStamp() {
			mBuffer.position(4);
			return mBuffer.getInt();
		}

		public void setPacketSize(int packetSize) {
			mBuffer.position(8);
			mBuffer.putInt(packetSize);
		}

		public int getPacketSize() {
			mBuffer.position(8);
			return mBuffer.getInt();
		}

		/**
		 * Zeroes the backing array in place; the ByteBuffer and its byte order stay as they are.
		 */
		public void reset() {
			Arrays.fill(mBuffer.array(), (byte) 0x0);
		}

		/**
		 * Rewinds to offset 0 before returning the shared buffer itself, so callers read from the
		 * start.
		 */
		public ByteBuffer getDataBuffer() {
			mBuffer.position(0);
			return mBuffer;
		}

		/**
		 * Returns the backing array itself, which readPacket fills directly from the stream.
		 */
		public byte[] array() {
			return mBuffer.array();
		}

		@Override
		public String toString() {
			return String.format(
					"TAG: 0x%04X PACKET_TYPE: 0x%04x TIME_STAMP: 0x%08x PACKET_SIZE: 0x%08x",
					getTag(), getPacketType(), getTimeStamp(), getPacketSize());
		}
	}

	/**
	 * STREAMING only queues frames; any other mode makes generateThumbnail build a bitmap and
	 * close the stream.
	 */
	public enum NvrPlayMode {
		STREAMING, THUMNAIL
	}

	/**
	 * Upper bound on the payload length taken from the 28/32-byte header; readPacket rejects
	 * anything negative or larger.
	 */
	private static final int MAX_BUFFER_SIZE = 256 * 1024;
	/**
	 * Size of the scratch buffer used for chunked payload reads, also reused as BitmapFactory temp
	 * storage.
	 */
	private static final int PACKET_BUFFER_SIZE = 16 * 1024;

	/**
	 * Sent after every packet; as -1 every byte is 0xFF, so the four bytes are the same whatever
	 * order int2ByteArray writes them in.
	 */
	private static final int TAG_ACK = 0xFFFFFFFF;
	private static final int TAG_REMOTE_PACKET = 0x000011FF;
	private static final int TAG_LOCAL_PACKET = 0x000001FF;
	private static final int TAG_RELAY_PACKET = 0x000021FF;

	// NUSP file header tags
	private static final int NUSP_TAG_MJPEG = 1246582094;
	private static final int NUSP_TAG_H264 = 875967048;
	private static final int NUSP_TAG_MPEG4 = 877483342;

	private static final byte[] locker = new byte[] {};

	/**
	 * Notified with NVR_ERROR only when a read or ACK fails while the loop is still meant to run.
	 */
	private AVPlayer.PlayerListener mListener;
	private DataInputStream mInputStream;
	private DataOutputStream mOutputStream;
	/**
	 * Rebuilt for each packet by readPackLength, sized to the 28 or 32 bytes the prefix announces.
	 */
	private ByteBuffer mH264Header;
	private PacketHeader mPackHeader;
	/**
	 * Holds first the header length, then the payload length read at offset 4 of mH264Header; that
	 * payload length includes the 12-byte PacketHeader.
	 */
	private int mPacketLength;
	private NvrStreamConnection.NuspFileHeader mNuspHeader;

	private byte[] mPackLenBuffer;
	private byte[] mPackBuffer;
	/**
	 * Decoder output for one frame, sized width × height × 2 bytes from the file header at
	 * construction, the byte count of an RGB_565 bitmap of that size; 640×480 gives 614400 bytes.
	 */
	private byte[] mPixel;
	/**
	 * Loop flag, checked once per packet in mainLoop; cleared by setState(false), close() or a
	 * failure.
	 */
	private boolean mStateRuning;
	private AdvancedDevice mCamera;

	private OnThumbnailListener mThumbListener;
	private NvrPlayMode mPlayMode = NvrPlayMode.STREAMING;

	private MediaFrameHolder videoFrameHolder;
	private MediaFrameHolder audioFrameHolder;
	
	/**
	 * Counts H.264 thumbnail frames; the third one is delivered. It is never reset.
	 */
	private int mFrameCount = 0;

	public interface OnThumbnailListener {
		public void onThumbnail(AdvancedDevice camera, Bitmap thumbnail);
	}

	public NvrAVStream() {
	}

	public void setOnThumnailListener(OnThumbnailListener listener) {
		mThumbListener = listener;
	}

	/**
	 * Takes both streams and the current file header from the connection. The flag is set true
	 * here so a thread started right after runs its loop. The camera is set to one-channel,
	 * 16-bit, 8000 Hz audio.
	 */
	public NvrAVStream(NvrStreamConnection connection, AdvancedDevice camera) {
		InputStream inputStream = connection.getInputStream();
		OutputStream outputStream = connection.getOutputStream();
		NvrStreamConnection.NuspFileHeader fileHeader = connection
				.getNuspFileHeader();

		mStateRuning = true;

		mInputStream = new DataInputStream(inputStream);
		mOutputStream = new DataOutputStream(outputStream);

		mPackHeader = new PacketHeader();
		mPackBuffer = new byte[PACKET_BUFFER_SIZE];
		mNuspHeader = fileHeader;

		mPixel = new byte[mNuspHeader.getWidth() * mNuspHeader.getHeight() * 2];

		mPackLenBuffer = new byte[4];

		mCamera = camera;
		mCamera.setChannel(1);
		mCamera.setBit(16);
		mCamera.setRate(8000);

	}

	/**
	 * Thumbnail-capable variant; for generateThumbnail to act, mode must not be STREAMING and a
	 * thumbnail listener must be set before start, or the callback throws.
	 */
	public NvrAVStream(NvrStreamConnection connection,
			AdvancedDevice camera, NvrPlayMode mode,
			MediaFrameHolder videoFrameHolder,
			MediaFrameHolder audioFrameHolder) {
		this(connection, camera);
		mPlayMode = mode;
		this.videoFrameHolder = videoFrameHolder;
		this.audioFrameHolder = audioFrameHolder;
	}

	public void setListener(AVPlayer.PlayerListener listener) {
		mListener = listener;
	}

	/**
	 * Same as the variant above, keeping the default STREAMING mode.
	 */
	public NvrAVStream(NvrStreamConnection mStreamConnection, AdvancedDevice camera, MediaFrameHolder videoFrameHolder, MediaFrameHolder audioFrameHolder) {
		this(mStreamConnection, camera);
		this.videoFrameHolder = videoFrameHolder;
		this.audioFrameHolder = audioFrameHolder;
	}

	/**
	 * Lets another thread stop the loop; it takes effect only after the current packet's blocking
	 * reads return.
	 */
	public void setState(boolean state) {
		mStateRuning = state;
	}

	/**
	 * MJPEG frames are left compressed, so no decoder is set up; H.264 and MPEG-4 both use
	 * H264Decoder at the file header's size.
	 */
	private void openDecoder() {
		Loger.d("openDecoder");
		switch (mNuspHeader.getTag()) {
		case NUSP_TAG_MJPEG:
			break;
		case NUSP_TAG_H264:
			H264Decoder.InitDecoder(mNuspHeader.getWidth(),
					mNuspHeader.getHeight());
			break;
		case NUSP_TAG_MPEG4:
			H264Decoder.InitDecoder(mNuspHeader.getWidth(),
					mNuspHeader.getHeight());
			break;
		}
	}

	/**
	 * Releases the decoder only for the two tags openDecoder initialised; the null check covers an
	 * instance made with the no-argument constructor.
	 */
	private void closeDecoder() {
		Loger.d("closeDecoder");
		if (mNuspHeader != null) {
			if (mNuspHeader.getTag() == NUSP_TAG_H264
					|| mNuspHeader.getTag() == NUSP_TAG_MPEG4) {
				H264Decoder.UninitDecoder();
			}
		}
	}

	/**
	 * Sub error code 1 marks a read in progress and 2 an ACK, so the last code set shows which
	 * step failed. Any exception stops the loop; it is reported only if the flag was still set, so
	 * a stop requested through close() or setState(false) raises no error event.
	 */
	private void mainLoop() {
		Loger.d("mainLoop");
		while (mStateRuning) {
			try {
				ErrorCodeUtil.setLastSubErrorCode(1);
				readPacket();
				ErrorCodeUtil.setLastSubErrorCode(2);
				sendACK();
				ErrorCodeUtil.setLastSubErrorCode(0);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorCodeUtil.setLastErrorCode(9);
				if (mListener != null && mStateRuning) {
					mListener.onListener(AppEnum.NVR_ERROR);
				}
				mStateRuning = false;
			}
		}

		Loger.d("mainLoop end");
	}

	/**
	 * Decoder setup, loop and teardown run in this fixed order on the stream's own thread; close()
	 * here may be a second call after a thumbnail close, which it tolerates.
	 */
	public void run() {
		Loger.d("NvrAVStream start");
		openDecoder();
		mainLoop();
		closeDecoder();
		close();
		Loger.d("NvrAVStream end");
	}

	/**
	 * The 4-byte prefix must equal 32 or 28 (12+20 or 12+16); anything else means the stream is
	 * out of step and aborts the loop. The header of that length is then read, and its
	 * little-endian int at offset 4 becomes the payload length; a value of 4108 means 12 header
	 * bytes plus 4096 payload bytes.
	 */
	private int readPackLength() throws IOException {
		Utils.readDataToVideoBuffer(mInputStream, mPackLenBuffer);
		mPacketLength = Utils.byteArray2Int(mPackLenBuffer);

		if ((mPacketLength != PacketHeader.PACKET_HEADER_LENGTH + 20)
				&& (mPacketLength != PacketHeader.PACKET_HEADER_LENGTH + 16)) {

			throw new IOException("Packet length is bad. (" + mPacketLength
					+ " ) [" + Utils.byteArray2String(mPackLenBuffer) + "]");
		}

		// h264 header length is 32 or 28 bytes
		mH264Header = ByteBuffer.wrap(new byte[mPacketLength]);
		mH264Header.order(ByteOrder.LITTLE_ENDIAN);

		// read h264 header(32 or 28 bytes)
		Utils.readDataToVideoBuffer(mInputStream, mH264Header.array());
		mH264Header.position(4);
		mPacketLength = mH264Header.getInt();
		Loger.d("packetLength: " + mPacketLength);
		return mPacketLength;
	}

	/**
	 * A type of 0x80 at offset 18 means a new NUSP file header follows, and it is read over the
	 * existing one in place. Otherwise the 12-byte PacketHeader is read, the length is checked
	 * against 0..MAX_BUFFER_SIZE and the payload is dispatched.
	 */
	private void readPacket() throws IOException {

		readPackLength();
		mH264Header.position(18);
		if (mH264Header.getShort() == (short) PacketType.kPACKET_TYPE_HEADER) {
			Loger.d("kPACKET_TYPE_HEADER: 0x0080");
			Utils.readDataToVideoBuffer(mInputStream, mNuspHeader.array());
			Loger.d("Switch to new file header: " + mNuspHeader.toString());
		} else {
			mPackHeader.reset();
			Utils.readDataToVideoBuffer(mInputStream, mPackHeader.array());

			Loger.d(mPackHeader.toString());
			if (mPacketLength < 0 || mPacketLength > MAX_BUFFER_SIZE) {
				throw new IOException("Packet length is bad. (" + mPacketLength
						+ " ) [" + Utils.byteArray2String(mPackLenBuffer)
						+ "]");
			}

			readAndDispatchPacket();

		}

	}

	/**
	 * Does nothing in STREAMING mode. For MJPEG, inSampleSize shrinks each side, so the square
	 * root spreads the size ratio over both dimensions: a 409600-byte frame gives ratio 4, root 2,
	 * inSampleSize 2. A failed decode delivers a null bitmap. For H.264 the RGB_565 pixels in the
	 * frame are copied into a bitmap, and only the third is delivered. Delivery calls close(),
	 * which ends the loop.
	 */
	private void generateThumbnail(MediaFrame frame) {
		if(mPlayMode != NvrPlayMode.STREAMING){
			Loger.d("generate thumbnail for camera");
			if (mNuspHeader.getTag() == NUSP_TAG_MJPEG) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inTempStorage = new byte[PACKET_BUFFER_SIZE];
				int MAX_DISPLAY_SIZE = 100 * 1024;
				if (frame.getlength() <= MAX_DISPLAY_SIZE) {
					opts.inSampleSize = 1;
				} else {
					double scale_ratio = (double) frame.getlength()
							/ MAX_DISPLAY_SIZE;
					opts.inSampleSize = (int) Math.ceil(Math
							.sqrt(scale_ratio));
				}
				Bitmap bmp = null;
				try {
					bmp = BitmapFactory.decodeByteArray(frame.getbytes(), 0, frame.getlength(), opts);
				} catch (Exception e) {
					e.printStackTrace();
				}
				videoFrameHolder.queue_free(frame);
				mThumbListener.onThumbnail(mCamera, bmp);
				close();
			} else if (mNuspHeader.getTag() == NUSP_TAG_H264) {
				try {
					Loger.d("resolution " + mNuspHeader.getWidth() + " "
							+ mNuspHeader.getHeight() + " "
							+ frame.getlength());
					Bitmap bmp = Bitmap.createBitmap(mNuspHeader.getWidth(),
							mNuspHeader.getHeight(), Bitmap.Config.RGB_565);
					bmp.copyPixelsFromBuffer(ByteBuffer.wrap(frame.getbytes()));
					videoFrameHolder.queue_free(frame);
					mFrameCount += 1;
					if(mFrameCount >= 3){
						mThumbListener.onThumbnail(mCamera, bmp);
						close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Takes a free frame and reads the payload length minus 12 bytes into it through the 16 KiB
	 * scratch buffer. The packet timestamp becomes the frame's seconds. With no free frame the
	 * payload is skipped, so the next read still starts at a packet boundary.
	 */
	private void processVideoPacket() throws IOException {
		Loger.d("processVideoPacket");

		MediaFrame frame = videoFrameHolder.dequeue_free();
		if (frame != null) {

			DlinkUtils.readDataToVideoBuffer(mInputStream, frame, mPackBuffer,
					PACKET_BUFFER_SIZE, mPacketLength - 12);

			switch (mNuspHeader.getTag()) {
			case NUSP_TAG_MJPEG:
				Loger.d("Packet --> MJPEG");
				generateThumbnail(frame);
				break;
			case NUSP_TAG_H264:
				Loger.d("Packet --> H264");
				H264Decoder.DecoderNal(frame.getbytes(), frame.getlength(),
						mPixel);
				// The compressed bytes are cleared and the whole mPixel buffer becomes the frame,
				// so consumers get width×height×2 bytes of pixels rather than NAL data.
				frame.clean();
				Loger.d("APPEND");
				frame.append(mPixel, 0, mPixel.length);
				generateThumbnail(frame);
				break;
			case NUSP_TAG_MPEG4:
				Loger.d("Packet --> MPEG4");
				H264Decoder.DecoderNal(frame.getbytes(), frame.getlength(),
						mPixel);
				frame.clean();
				frame.append(mPixel, 0, mPixel.length);
				break;
			}
			frame.setSecond(mPackHeader.getTimeStamp());
			frame.setMicrosecond(0);
			videoFrameHolder.queue_filled(frame);
		} else {
			Loger.d("video free queue is empty. skip "
					+ (mPacketLength - 12) + " bytes");
			Utils.skipVideo(mInputStream, mPacketLength - 12);
		}
	}

	/**
	 * Same flow as the video path without decoding; with no free frame the payload is skipped via
	 * skipVideo to keep the stream aligned.
	 */
	private void processAudioPacket() throws IOException {
		Loger.d("processAudioPacket");
		MediaFrame frame = audioFrameHolder.dequeue_free();
		if (frame != null) {
			DlinkUtils.readDataToAudioBuffer(mInputStream,frame, mPackBuffer,
					PACKET_BUFFER_SIZE, mPacketLength - 12);
			frame.setSecond(mPackHeader.getTimeStamp());
			frame.setMicrosecond(0);
			audioFrameHolder.queue_filled(frame);
		} else {
			Loger.d("audio free queue is empty. skip "
					+ (mPacketLength - 12) + " bytes");
			Utils.skipVideo(mInputStream, mPacketLength - 12);
		}
	}

	private void readAndDispatchPacket() throws IOException {
		switch (mPackHeader.getPacketType()) {
		case PacketType.kPACKET_TYPE_8KPCM_16_1CH_L:
		case PacketType.kPACKET_TYPE_8KPCM_16_1CH_B:
			processAudioPacket();
			break;
		case PacketType.kPACKET_TYPE_AG726_16_B:
		case PacketType.kPACKET_TYPE_AG726_16_L:
			processAudioPacket();
			break;
		case PacketType.kPACKET_TYPE_AG711_MULAW:
		case PacketType.kPACKET_TYPE_AG711_ALAW:
			break;
		default:
			processVideoPacket();
			break;
		}
	}

	/**
	 * Skipped when close() has nulled the stream, as after a thumbnail is delivered inside
	 * readPacket.
	 */
	private void sendACK() throws IOException {
		Loger.d("sendACK");
		if (mOutputStream != null) {
			mOutputStream.write(Utils.int2ByteArray(TAG_ACK));
			mOutputStream.flush();
		}
	}

	/**
	 * Clears the flag, then closes and nulls each stream so a second call does nothing; close
	 * errors are printed and ignored.
	 */
	public void close() {
		Loger.d("close");
		mStateRuning = false;
		try {
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}
			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
