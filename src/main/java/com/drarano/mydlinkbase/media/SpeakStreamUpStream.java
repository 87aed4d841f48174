/*
 * Sends audio from the app to a camera's speaker over an HTTP POST to speaker.cgi. connect() must
 * run first: it opens the request with admin basic auth, prepares a 16-bit mono 8000 Hz
 * AudioHeader, writes four random bytes and blocks for one second. Each write() then sends that
 * same header, updated with the frame length, followed by the frame bytes.
 */
package com.drarano.mydlinkbase.media;

import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlinkbase.entity.AdvancedDevice;

import java.util.Random;

public class SpeakStreamUpStream extends UpStream {

	public static final String IPCAM_SPEAKER = "http://%s/dev/speaker.cgi?client=%s";
	
	private AudioHeader mAudioHeader;

	@Override
	public void connect(AdvancedDevice camera) throws Exception {
		super.connect(camera);
		mHttp = new HttpEngine();
		mHttp.setRequestMethod("POST");
		// The declared length of 4 matches the four random bytes written once the request is open.
		mHttp.setContentLength(4L);
		mHttp.setBasicAuth("admin", camera.getDevicePassword());
		mHttp.setRequestProperty("Content-Type", "audio/ACAS");
		mHttp.setRequestProperty("Connection", "Keep-Alive");												
		mHttp.connect(String.format(IPCAM_SPEAKER, mServerAddr, camera.getMac()));

		mAudioHeader = new AudioHeader();
		mAudioHeader.putHdrID(0xF6010000);
		mAudioHeader.putFormat((short) 16);
		mAudioHeader.putChannels((short) 1);
		mAudioHeader.putSampleRate(8000);
		mAudioHeader.putSampleBits((short) 16);

		byte[] speakerHeader = new byte[4];
		Random r = new Random(System.currentTimeMillis());
		r.nextBytes(speakerHeader);

		mOutputStream = mHttp.getOutputStream();
		mOutputStream.write(speakerHeader);
		mOutputStream.flush();
		Thread.sleep(1000);
	}

	@Override
	public void write(MediaFrame frame) throws Exception {
		mAudioHeader.putDataLength(frame.getlength());
		mOutputStream.write(mAudioHeader.getByteBuffer().array());
		mOutputStream.write(frame.getbytes(), 0, frame.getlength());
		mOutputStream.flush();
	}

}
