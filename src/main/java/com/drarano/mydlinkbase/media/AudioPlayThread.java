/*
 * Plays audio frames that the parse thread leaves in a shared MediaFrameHolder. Each pass takes a
 * filled frame, builds the AudioTrack from the camera's channel count and rate on the first frame,
 * drops frames that lag video too far, writes the frame when not muted and video is ready, and
 * returns it to the free queue. run uses only the PCM path; the other play methods decode ALAW,
 * ULAW or G72x samples before writing. setState(false) ends the loop, which then stops the track.
 */
package com.drarano.mydlinkbase.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.drarano.mydlinkbase.codec.G711;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.Loger;

/**
 * 
 * 类的用途 音频播放线程
 */
public class AudioPlayThread extends Thread {

	/**
	 *  音频播放类
	 */
	private AudioTrack mAudioTrack;
	/**
	 *  音频播放bufferSize
	 */
	private int m_out_buf_size;
	/**
	 * Loop guard cleared by setState; the loop checks it before each frame is taken.
	 */
	private boolean m_keep_running = true;
	/**
	 *  当前设备模型信息
	 */
	private AdvancedDevice camera;
	/**
	 *  缓存
	 */
	private MediaFrameHolder frameHolder;
	/**
	 *  是否初始化
	 */
	private boolean isFirst = true;
	private AVPlayer.PlayerListener mListener;
	/**
	 * Sized in init at twice the first frame's length, since each µ-law byte decodes to a 16-bit
	 * sample.
	 */
	private byte[] res_bytes;
	/**
	 *  音频格式
	 */
	public static int audioFormat;
	/**
	 * 构造函数
	 * @param _listener 播放音频监听器
	 * @param camera 当前设备模型信息
	 * @param audioFrameHolder 缓存
	 */
	public AudioPlayThread(AVPlayer.PlayerListener _listener, AdvancedDevice camera,
			MediaFrameHolder audioFrameHolder) {
		this.mListener = _listener;
		this.camera = camera;
		this.frameHolder = audioFrameHolder;
		AudioPlayThread.audioFormat = -1;
	}
	/**
	 * 设置监听器
	 * @param listener 目标监听器
	 */
	public void setListener(AVPlayer.PlayerListener listener) {
		this.mListener = listener;
	}

	/**
	 *  设置线程状态
	 */
	public void setState(boolean state) {
		m_keep_running = state;
		this.interrupt();
	}
	/**
	 *  初始化音频播放类
	 * @param frame 输入音频帧
	 */
	public void init(MediaFrame frame) {
		// A channel count of 1 selects mono and any other value selects stereo. Samples are always
		// 16-bit PCM, and the buffer is the platform minimum for the camera's rate.
		if (camera.getChannel() == 1) {
			m_out_buf_size = AudioTrack.getMinBufferSize(camera.getRate(),
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					camera.getRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size,
					AudioTrack.MODE_STREAM);
		} else {
			m_out_buf_size = AudioTrack.getMinBufferSize(camera.getRate(),
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					camera.getRate(), AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size,
					AudioTrack.MODE_STREAM);
		}
		res_bytes = new byte[frame.getlength() * 2];
		mAudioTrack.play();
	}

	@Override
	public void run() {
		 playPCM();
	}
	
	/**
	 *  播放PCM音频
	 */
	private void playPCM() {

		// A null frame is retried at once, so the loop spins until the parser queues a frame or
		// the flag is cleared.
		while (m_keep_running) {
			MediaFrame frame = frameHolder.dequeue_filled();
			if (frame == null) {
				Loger.d("PCM  audio get frame == null");
				continue;
			}
			if (isFirst) {
				init(frame);
				isFirst = false;
			}
			// When avSyncCheck returns true it has already returned the frame to the free queue,
			// so skipping here avoids freeing it twice.
			if(avSyncCheck(frame))
				continue;
			
			// When muted or before video is ready, the frame is still freed below, so the audio is
			// dropped rather than held back.
			if (!AppInfo.mute() && AVPlayer.videoReady) {
				try {
					mAudioTrack.write(frame.getbytes(), 0, frame.getlength());
				} catch (Exception e) {
					e.printStackTrace();
					// A failed write ends playback, and the track is stopped after the loop.
					break;
				}
			}
			frameHolder.queue_free(frame);
		}
		if (mAudioTrack != null)
			mAudioTrack.stop();
		mAudioTrack = null;
	}
	/**
	 *  播放G72X音频
	 */
	private void playG72x() {
		// Each frame decodes a fixed 512 input bytes into a buffer of 1024 shorts, whatever the
		// frame's own length.
		G72x g72x = new G72x(3);
		g72x.g72xInit(32000, 0, 1);
		Loger.d("playG72x");
		int stream_len = 512;
		short[] buffer = new short[1024];
		while (m_keep_running) {
			MediaFrame frame = frameHolder.dequeue_filled();
			if (frame == null) {
				Loger.d("PCM  audio get frame == null");
				continue;
			}
			if (isFirst) {
				init(frame);
				isFirst = false;
			}
			if(avSyncCheck(frame))
				continue;
			if (!AppInfo.mute() && AVPlayer.videoReady) {
				try {
					int decodeSize = g72x.g72xDecode(buffer,
							frame.getbytes(), stream_len);
					mAudioTrack.write(buffer, 0, decodeSize);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			frameHolder.queue_free(frame);
		}
		if (mAudioTrack != null)
			mAudioTrack.stop();
		g72x.g72xRelease();
		mAudioTrack = null;
	}
	/**
	 * 音频和视频的同步
	 * @param frame 音频帧
	 * @return 音频帧落后视频超过2秒而被丢弃时为true
	 */
	private boolean avSyncCheck(MediaFrame frame) {
		/**audio and video frame sync start**/
		if(camera.getDeviceType() != AdvancedDevice.DeviceType.NVR_DEVICE){
			
			int audio_sec = frame.getSecond();
			int audio_usec = frame.getMicrosecond();
			
			// A timestamp of -1 skips the sync check, and the frame plays.
			if(audio_sec == -1|| audio_usec == -1){
				return false;
			}
			FrameTimeStamp.setAudiosec(audio_sec);
			FrameTimeStamp.setAudiousec(audio_usec);
			// Audio frame time earlier than video frame time
			if (frame.getSecond() - FrameTimeStamp.getVideosec() <= 0) {
				// Example: video at 10 s 500000 µs and audio at 8 s 400000 µs give 2·1000000 +
				// 100000 = 2100000, which is over 2000000, so the frame is dropped. Audio at 8 s
				// 600000 µs gives 1900000 and plays. The check runs only when the audio second is
				// not after the video second.
				int gap = (FrameTimeStamp.getVideosec() - audio_sec) * 1000000
						+ (FrameTimeStamp.getVideousec() - audio_usec);
				if (gap > 2000000) {
					// skip the audio frame
					frameHolder.queue_free(frame);
					return true;
				}
			}
		}
		
		/**audio and video frame sync end**/
		return false;
	}
	
	/**
	 *  播放ALAW音频
	 */
	private void playALAW() {
		short[] buffer = new short[1024];
		while (m_keep_running) {
			MediaFrame frame = frameHolder.dequeue_filled();
			if (frame == null) {
				Loger.d("ALAW audio get frame == null");
				continue;
			}
			if (isFirst) {
				init(frame);
				isFirst = false;
			}
			if(avSyncCheck(frame))
				continue;
			
			if (!AppInfo.mute() && AVPlayer.videoReady) {
				try {
					// Decoded samples go into a buffer of 1024 shorts, and only decodeSize of them
					// are written.
					int decodeSize = G711.decodeAlaw(buffer,
							frame.getbytes(), frame.getlength());
					mAudioTrack.write(buffer, 0, decodeSize);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			frameHolder.queue_free(frame);
		}
		if (mAudioTrack != null)
			mAudioTrack.stop();
		mAudioTrack = null;
	}

	/**
	 *  播放ULAW音频
	 */
	private void playULAW() {
		
		while (m_keep_running) {
			MediaFrame frame = frameHolder.dequeue_filled();
			if (frame == null) {
				Loger.d("ULAW audio get frame == null");
				continue;
			}
			if (isFirst) {
				init(frame);
				isFirst = false;
			}
			if(avSyncCheck(frame))
				continue;
			
			if (!AppInfo.mute() && AVPlayer.videoReady) {
				try {
					int p = G711.decodeUlaw(frame.getbytes(), 0, frame.getlength(), res_bytes);
					mAudioTrack.write(res_bytes, 0, p);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			frameHolder.queue_free(frame);
		}
		if (mAudioTrack != null)
			mAudioTrack.stop();
		mAudioTrack = null;
	}
	/**
	 *  播放PCM_93X音频
	 */
	private void playPCM_93x() {
		// No sync check here, so every frame is written in arrival order.
		while (m_keep_running) {
			MediaFrame frame = frameHolder.dequeue_filled();
			if (frame == null) {
				Loger.d("PCM_S93 audio get frame == null");
				continue;
			}
			if (isFirst) {
				init(frame);
				isFirst = false;
			}
			if (!AppInfo.mute() && AVPlayer.videoReady) {
				try {
					mAudioTrack.write(frame.getbytes(), 0, frame.getlength());
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			frameHolder.queue_free(frame);
		}
		if (mAudioTrack != null)
			mAudioTrack.stop();
		mAudioTrack = null;
	}
	/**
	 * Listener exceptions are caught so that a notice cannot end playback.
	 */
	private void notifyObserver(AppEnum ERROR_MSG) {
		try {
			mListener.onListener(ERROR_MSG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 暂停播放
	 */
	public void stopPlay() {
		// Pause and flush throw away queued audio but leave the play loop running.
		if (mAudioTrack != null) {
			mAudioTrack.pause();
			mAudioTrack.flush();
		}
	}
}
