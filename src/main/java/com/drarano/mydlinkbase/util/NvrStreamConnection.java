/*
 * Opens a live video stream from a network video recorder over NUSP requests, reusing the address,
 * port and user session of the shared NVR control connection. connect builds the live URL, then
 * runs DESCRIBE, SETUP and PLAY in that order, retrying the whole sequence up to five times.
 * DESCRIBE fills the 64-byte NuspFileHeader, whose codec tag, width and height are then copied
 * onto the camera. SETUP's request stays open as the stream connection, and its Session value
 * feeds PLAY and TEARDOWN. Callers read through getInputStream after connect returns and finish
 * with close.
 */
package com.drarano.mydlinkbase.util;

import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Utils;
import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NvrStreamConnection {
	/**
	 * Number of DESCRIBE/SETUP/PLAY attempts connect makes; the fifth consecutive exception is the
	 * one that is rethrown.
	 */
	private static final int MAX_RETRY_TIMES = 5;

	private AdvancedDevice mCamera;
	private String mSession;
	/**
	 * Request left open after a successful SETUP; its streams are what getInputStream and
	 * getOutputStream expose, and close shuts it.
	 */
	private NuspRequest mStreamRequest;
	/**
	 * Stays null until a DESCRIBE returns exactly NUSP_FILEHEADER_LENGTH bytes; connect treats
	 * null after the retries as a failed connection.
	 */
	private NuspFileHeader mNuspHeader;
	private long mTotalTime;
	private boolean mEnableAudio = true;

	public void enableAudio(boolean value) {

		mEnableAudio = value;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	public AdvancedDevice getCamera() {
		return mCamera;
	}

	/**
	 * Returns true only when the status is 200 and Content-Length equals the 64-byte header
	 * length, after reading that body into a new mNuspHeader. A non-200 status throws, and a
	 * missing or different length returns false, so connect tries again.
	 */
	private boolean describe(String url, String portString) throws IOException {
		Loger.d("stream --> DESCRIBE");
		// send describe method
		NuspRequest descReq = new NuspRequest();
		descReq.setVersion("NUSP/2.0");
		descReq.setRequestMethod("DESCRIBE");
		descReq.setRequestProperty("CSeq", "0");
		descReq.setRequestProperty("Accept", "application/h264");
		descReq.connect(url, portString);
		int statusCode = descReq.getStatusCode();
		Loger.d(descReq.getResponseRawHeader());
		if (descReq.getStatusCode() != 200) {
			descReq.close();
			throw new IOException("DESCRIBE method response status code = "
					+ statusCode);
		} else {
			// try to parser the nusp file header info
			String contentLen = descReq
					.getResponseProperty("Content-Length");
			Loger.d("DESCRIBE NUSP CONTENT LENGTH = " + contentLen);
			if (contentLen != null) {
				// A non-numeric Content-Length makes parseInt throw NumberFormatException, which
				// connect catches like any other failed attempt.
				int length = Integer.parseInt(contentLen);
				Loger.d("DESCRIBE NUSP FILE HEADER length = " + length);
				if (length == NuspFileHeader.NUSP_FILEHEADER_LENGTH) {
					Loger.d("Read NUSP FILE HEADER");
					InputStream is = descReq.getInputStream();
					mNuspHeader = new NuspFileHeader();
					// The header's backing array is passed in, so the bytes land directly in the
					// buffer the NuspFileHeader getters read.
					Utils.readDataToVideoBuffer(is,
							mNuspHeader.array());
					Loger.d(mNuspHeader.toString());
					is.close();

					descReq.close();
					return true;
				} else {
					Loger.d("header length = " + length);
				}
			}

		}

		return false;
	}

	/**
	 * Must run after describe and before play: it stores the open request in mStreamRequest and
	 * the response Session in mSession, and play needs both.
	 */
	private void setup(String url, String portString) throws IOException {
		Loger.d("stream --> SETUP");
		// send setup method
		NvrControlConnection ctrlConn = NvrController.getInstance()
				.getNvrControlConnection();

		mStreamRequest = new NuspRequest();
		mStreamRequest.setVersion("NUSP/2.0");
		mStreamRequest.setRequestMethod("SETUP");
		mStreamRequest.setRequestProperty(
				"User-Session-No",
				ctrlConn.getUserSession());
		mStreamRequest.setRequestProperty("Transport", "TCP");
		mStreamRequest.setRequestProperty("EnableVideo", "1");
		mStreamRequest.setRequestProperty("EnableAudio",
				(false == mEnableAudio) ? "0" : "0");

		// Largest possible read timeout, because this request's socket carries the live stream for
		// as long as it plays.
		mStreamRequest.setSoTimeOut(Integer.MAX_VALUE);
		mStreamRequest.connect(url, portString);
		Loger.d(mStreamRequest.getResponseRawHeader());

		int statusCode = mStreamRequest.getStatusCode();
		if (statusCode != 200) {

			mStreamRequest.close();
			throw new IOException("SETUP method response status code = "
					+ statusCode);

		} else {
			mSession = mStreamRequest.getResponseProperty("Session");

			// A 200 without a usable Session header still counts as a failure; the request is
			// closed before throwing.
			if (null == mSession || mSession.length() <= 0) {
				String rawHeader = mStreamRequest.getResponseRawHeader();
				mStreamRequest.close();
				throw new IOException("Wrong session id (" + rawHeader + ")");
			}
		}
	}

	/**
	 * Sends PLAY on a separate short-lived request carrying the SETUP session. On a non-200 status
	 * it closes both that request and the stream connection, so a retry starts again from DESCRIBE
	 * and SETUP.
	 */
	private void play(String url, String portString) throws IOException {
		Loger.d("stream --> PLAY");
		NuspRequest playRequest = new NuspRequest();
		playRequest.setVersion("NUSP/2.0");
		playRequest.setRequestMethod("PLAY");
		playRequest.setRequestProperty("CSeq", "2");
		playRequest.setRequestProperty("Session",
				mSession);
		playRequest.setRequestProperty("Transport", "TCP");
		playRequest.connect(url, portString);
		Loger.d(playRequest.getResponseRawHeader());
		int statusCode = playRequest.getStatusCode();
		if (statusCode == 200) {

		} else {
			playRequest.close();
			mStreamRequest.close();
			throw new IOException("PLAY method response status code = "
					+ statusCode);
		}
		playRequest.close();
	}

	/**
	 * Does nothing when there is no control connection, leaving mCamera and the streams unset.
	 */
	public void connect(AdvancedDevice camera) throws IOException {

		NvrControlConnection ctrlConn = NvrController.getInstance()
				.getNvrControlConnection();
		if (null == ctrlConn) {
			return;
		}

		mCamera = camera;
		// Example: if getUrl() returns U and getMydlinkno() returns 123, the request URL is U +
		// "live#123_Low".
		String url = ctrlConn.getUrl() + "live#"
				+ camera.getMydlinkno() + "_Low";
		String portString = ctrlConn.getPortString();

		int tryTimes = 0;
		while (tryTimes < MAX_RETRY_TIMES) {
			Loger.d("[STREAM] tryTimes = " + tryTimes);
			tryTimes++;

			// The sub-error code is set to 1, 2 and 3 just before DESCRIBE, SETUP and PLAY, so the
			// last value left shows which step was attempted last.
			try {
				ErrorCodeUtil
						.setLastSubErrorCode(1);
				// A false result is not an exception, so the loop simply tries again; if all five
				// attempts return false, mNuspHeader stays null and the check below throws.
				if (describe(url, portString)) {

					ErrorCodeUtil.setLastSubErrorCode(2);
					setup(url, portString);

					ErrorCodeUtil.setLastSubErrorCode(3);
					play(url, portString);
					break;
				}
			} catch (Exception e) {

				// Exceptions from the first four attempts are swallowed; only the fifth sets error
				// code 6 and throws.
				if (tryTimes >= MAX_RETRY_TIMES) {

					ErrorCodeUtil.setLastErrorCode(6);

					throw new IOException("Max retry times.");
				}
			}
		}

		// Reached either after PLAY succeeded or after every attempt ended with describe returning
		// false.
		if (null == mNuspHeader) {
			if (null != mStreamRequest) {
				mStreamRequest.close();
			}
			throw new IOException("Bad nusp header.");
		} else {

			// The tag is the header's first four bytes read little-endian. H264 maps to parser
			// type 8 and NUMJ to 9, and any other tag, including TAG_GPXM, TAG_M4NP and TAG_NUM4,
			// is rejected.
			switch (mNuspHeader.getTag()) {
			case NuspFileHeader.TAG_H264:
				camera.set_videoParserType(8);
				break;
			case NuspFileHeader.TAG_NUMJ:
				camera.set_videoParserType(9);
				break;
			default:
				throw new IOException("Unsupported video codec.");
			}
			camera.setResolutionWidth(mNuspHeader.getWidth());
			camera.setResolutionHeight(mNuspHeader.getHeight());
		}
	}

	/**
	 * Only valid after connect has run SETUP; before that mStreamRequest is null.
	 */
	public InputStream getInputStream() {

		return mStreamRequest.getInputStream();
	}

	public OutputStream getOutputStream() {

		return mStreamRequest.getOutputStream();
	}

	public NuspFileHeader getNuspFileHeader() {

		return mNuspHeader;
	}

	public String getSession() {
		return mSession;
	}

	/**
	 * Sends TEARDOWN for the current session through a new request. A connection failure is
	 * printed, not thrown, and nothing is sent when there is no control connection.
	 */
	private void teardown() {
		Loger.d("teardown");
		NvrControlConnection ctrlConn = NvrController.getInstance()
				.getNvrControlConnection();
		if (null != ctrlConn) {

			String url = ctrlConn.getUrl() + "live#"
					+ mCamera.getCap();
			String portString = ctrlConn.getPortString();
			NuspRequest req = new NuspRequest();
			req.setRequestMethod("TEARDOWN");
			req.setRequestProperty("CSeq", "0");
			req.setRequestProperty("Session", getSession());
			try {
				req.connect(url, portString);
				Loger.d("TREARDOWN: " + req.getResponseRawHeader());
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Teardown runs before the stream request is closed; any exception from either is printed, so
	 * close never throws.
	 */
	public void close() {
		Loger.d("close");

		try {
			teardown();
			if (null != mStreamRequest) {

				mStreamRequest.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fixed 64-byte little-endian view of the NUSP file header: bytes 0-3 are the tag, 4-5 file
	 * type, 6-7 width, 8-9 height, 10-11 frame rate and 12-15 OSD flag; no accessor here reads the
	 * remaining bytes.
	 */
	public class NuspFileHeader {
		public static final int NUSP_FILEHEADER_LENGTH = 64;
		/**
		 * Each tag packs four ASCII characters with the first in the low byte, matching a
		 * little-endian read of the header; for example 'H','2','6','4' (0x48, 0x32, 0x36, 0x34)
		 * give 0x34363248.
		 */
		public static final int TAG_GPXM = 'G' | 'P' << 8 | 'X' << 16 | 'M' << 24;

		/**
		 * M4NP
		 */
		public static final int TAG_M4NP = 'M' | '4' << 8 | 'N' << 16 | 'P' << 24;

		/**
		 * NUM4
		 */
		public static final int TAG_NUM4 = 'N' | 'U' << 8 | 'M' << 16 | '4' << 24;

		/**
		 * H264
		 */
		public static final int TAG_H264 = 'H' | '2' << 8 | '6' << 16 | '4' << 24;

		/**
		 * NUMJ
		 */
		public static final int TAG_NUMJ = 'N' | 'U' << 8 | 'M' << 16 | 'J' << 24;

		private ByteBuffer mBuffer;

		public NuspFileHeader() {
			mBuffer = ByteBuffer.wrap(new byte[NUSP_FILEHEADER_LENGTH]);
			mBuffer.order(ByteOrder.LITTLE_ENDIAN);
			mBuffer.limit(NUSP_FILEHEADER_LENGTH);
		}

		public int getTag() {
			// Every accessor sets an absolute position first, so getters and setters work in any
			// order, but they all move the one shared buffer position.
			mBuffer.position(0);
			return mBuffer.getInt();
		}

		public void setTag(int tag) {
			mBuffer.position(0);
			mBuffer.putInt(tag);
		}

		public short getFileType() {
			mBuffer.position(4);
			return mBuffer.getShort();
		}

		public void setFileType(short fileType) {
			mBuffer.position(4);
			mBuffer.putShort(fileType);
		}

		public short getWidth() {
			mBuffer.position(6);
			return mBuffer.getShort();
		}

		public void setWidth(short width) {
			mBuffer.position(6);
			mBuffer.putShort(width);
		}

		public short getHeight() {
			mBuffer.position(8);
			return mBuffer.getShort();
		}

		public void setHeight(short height) {
			mBuffer.position(8);
			mBuffer.putShort(height);
		}

		public short getFrameRate() {
			mBuffer.position(10);
			return mBuffer.getShort();
		}

		public void setFrameRate(short frameRate) {
			mBuffer.position(10);
			mBuffer.putShort(frameRate);
		}

		public int getOsdFlag() {
			mBuffer.position(12);
			return mBuffer.getInt();
		}

		public void setOsdFlag(int osdFlag) {
			mBuffer.position(12);
			mBuffer.putInt(osdFlag);
		}

		public String getCameraName() {
			return "";
		}

		public byte[] array() {
			return mBuffer.array();
		}

		/**
		 * clear resets position and limit to the full 64 bytes, and the fill zeroes the same
		 * backing array that array() hands out.
		 */
		public void reset() {
			mBuffer.clear();
			Arrays.fill(mBuffer.array(), (byte) 0);
		}

		public ByteBuffer getDataBuffer() {
			return mBuffer;
		}

		@Override
		public String toString() {
			return String
					.format("TAG: 0x%08x TYPE: 0x%04x WIDTH: %d HEIGHT: %d FRAME_RATE: %d OSD: %d",
							getTag(), getFileType(), getWidth(), getHeight(),
							getFrameRate(), getOsdFlag());
		}
	}
}
