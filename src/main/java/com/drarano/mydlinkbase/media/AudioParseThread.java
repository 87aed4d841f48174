/*
 * Reads an audio byte stream on its own thread, cuts it into frames and passes them to the play
 * thread through a shared MediaFrameHolder: it takes an empty frame with dequeue_free, fills it
 * through a StreamParser, and hands it back with queue_filled. run picks one parse loop from the
 * camera's type, and each loop reads a chunk, parses a header, copies the stream's channel, rate
 * and bit depth onto the camera once, then reads the frame body. A read that returns -1 is retried
 * after 100 ms, and socket or IO errors end the loop. Once the loop ends, the stream is closed and
 * isParsing is cleared.
 */
package com.drarano.mydlinkbase.media;

import com.drarano.mydlink.util.Utils;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.Loger;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 
 * 类的用途 音频流解析线程
 */
public class AudioParseThread extends Thread {

	private InputStream audioStream;
	/**
	 * Shared with AudioPlayThread, which takes filled frames from it and returns them to the free
	 * queue.
	 */
	private MediaFrameHolder frameHolder;
	/**
	 * Reused for every chunk; readHeader overwrites its fields on each pass.
	 */
	private FrameHeader mFrameHeader;
	private AVPlayer.PlayerListener mListener;
	private AdvancedDevice camera;
	/**
	 * Its length of 512 fixes the chunk size read on each pass of the PCM loops, because each pass
	 * swaps in a new zeroed array of the same length.
	 */
	private byte[] pcmBuffer = new byte[512];
	/**
	 * Chunk buffer for the ULAW loop: each read fills up to 340 bytes, and the array is reused
	 * without being cleared.
	 */
	private byte[] ulawBuffer = new byte[340];
	/**
	 * Checked once per pass, so a read that is already blocked finishes before a cleared flag ends
	 * the loop.
	 */
	private boolean StateRuning = true;
	/**
	 * Each of these first flags makes its loop copy the stream format onto the camera only once
	 * per thread object.
	 */
	private boolean isFrist = true;
	private boolean S93_IsFrist = true;
	private boolean ULAW_IsFrist = true;
	/**
	 * Set when run starts and cleared when a loop ends, so a second run call on this object does
	 * not start another loop while one is active.
	 */
	private boolean isParsing = false;
	
	/**
	 * Counts consecutive chunks with no frame count. The counter is not reset after the notice, so
	 * the 90th bad chunk and every later one each notify again until a good header arrives.
	 */
	private static final int CONTENT_LOST_COUNT_CONENT_LIMIT = 90;

	/**
	 * Only stores references and builds the header holder; nothing is read until the thread is
	 * started.
	 */
	AudioParseThread(InputStream dis_audio, AVPlayer.PlayerListener _listener, AdvancedDevice camera,
			MediaFrameHolder audioFrameHolder) {

		this.audioStream = dis_audio;
		this.mListener = _listener;
		this.camera = camera;
		this.frameHolder = audioFrameHolder;
		mFrameHeader = new FrameHeader();

	}

	public void setListener(AVPlayer.PlayerListener listener) {
		this.mListener = listener;
	}

	@Override
	public void run() {
		if(!isParsing){
			isParsing = true;
			// ALPHA cameras take the 93x loop, cameras for which is_stream_parse_940l is true take
			// the ULAW loop, and all others take the PCM loop.
			if(camera.get_camera_type() == CameraType.ALPHA)
				getPCM_93x();
			else if(camera.is_stream_parse_940l()){
				getULAW_940();
			}
			else{
				// 解析PCM受信音频流
				getPCM();
			}
		}
	}

	/**
	 *  解析PCM数据流
	 */
	private void getPCM() {

		// The factory key picks the parser, and each parse loop passes a different key.
		StreamParser streamParser = StreamParserFactory.getStreamParser(4096);
		int failcount = 0;
		int lostCount = 0;
		
		while (StateRuning)
		{
			try
			{
				int size = pcmBuffer.length;
				pcmBuffer = new byte[size];
				
				// A return of -1 means no data was read this time; it is counted as a failure, not
				// treated as end of stream.
				int mp3length = Utils.readDataToAudioBuffer(audioStream,
						pcmBuffer);
				if (mp3length == -1) {
					failcount++;
					Loger.d("RelayConnection", "Read failed count is "
							+ failcount);
					// The failure count only grows across consecutive empty reads. The 201st one
					// in a row, after about 20 seconds of 100 ms sleeps, sends the timeout notice
					// and ends the loop.
					if (failcount > 200) {
						Loger.d("RelayConnection", "Read audio stream timeout");
						// 完成拿流后，停止播放显示菊花超时提示
						notifyObserver(AppEnum.Stream_Audio_Time_Out);
						 break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// 重新设置中断标志位
							Thread.currentThread().interrupt();
						}
					}
					continue;
				} else {
					// Any successful read resets the count, so scattered failures never reach the
					// limit.
					failcount = 0;
				}
				// A count above zero means the header located a frame of that size at pos inside
				// the chunk.
				streamParser.readHeader(mFrameHeader, pcmBuffer);
				if (mFrameHeader.count > 0) {
					lostCount = 0;
					// If no free frame is available, the chunk is dropped without counting as
					// lost.
					MediaFrame mframe = frameHolder.dequeue_free();
					if (mframe != null) {
						mframe.setSecond(mFrameHeader.second);
						mframe.setMicrosecond(mFrameHeader.microSecond);

						// The camera's channel, rate and bit depth are set before the first frame
						// is queued. AudioPlayThread.init reads them to build its AudioTrack, so
						// they are in place by the time the player sees a frame.
						if (isFrist) {
							camera.setChannel(mFrameHeader.channel);
							camera.setRate(mFrameHeader.rate);
							camera.setBit(mFrameHeader.bit);
							isFrist = false;

						}
						// readFrame gets the chunk, its valid length and the stream, so it can
						// read whatever part of the frame lies beyond the chunk. A negative result
						// keeps the frame off the filled queue.
						mp3length = streamParser.readFrame(mframe, pcmBuffer,
								mp3length, mFrameHeader.pos, mFrameHeader.count,
								audioStream);

						// Decoding happens before the length check, so it also runs on a frame
						// that is then not queued.
						streamParser.decodeStream(mframe, camera);

						if (mp3length >= 0)
							frameHolder.queue_filled(mframe);
					}
				} else {
					lostCount++;
					Loger.d("audiotag", "The lost count is " + lostCount);
					if(lostCount >= CONTENT_LOST_COUNT_CONENT_LIMIT)
						notifyObserver(AppEnum.Stream_Audio_Unexpected_Header);
				}

			} catch (SocketTimeoutException socketTimeoutException) {
				Loger.d("HttpAudioStream socketTimeoutException");
				socketTimeoutException.printStackTrace();
				 break;
			} catch (SocketException socketException) {
				Loger.d("RelayConnection", "Read audio stream timeout");
				notifyObserver(AppEnum.Stream_Audio_Time_Out);
				Loger.d("HttpAudioStream in SocketException");
				socketException.printStackTrace();
				 break;
			} catch (IOException ioException) {
				Loger.d("RelayConnection", "Read audio stream timeout");
				notifyObserver(AppEnum.Stream_Audio_Time_Out);
				Loger.d("other Exception in HttpAudioStream");
				ioException.printStackTrace();
				 break;
			}
		}
		
		// Runs after every way out of the loop. The decoder is released in finally, so this
		// happens even if close throws.
		try {
			if(audioStream != null)
				audioStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			streamParser.releaseDecoder();
		}
		isParsing = false;
	}
	
	/**
	 *  解析ADPCM数据流
	 */
	private void getADPCM() {

		// Follows the PCM loop but never calls decodeStream. It also neither re-sets the interrupt
		// flag nor releases the decoder.
		StreamParser streamParser = StreamParserFactory.getStreamParser(4098);
		int failcount = 0;
		int lostCount = 0;
		while (StateRuning)
		{
			try {
				int size = pcmBuffer.length;
				pcmBuffer = new byte[size];
				int mp3length = Utils.readDataToAudioBuffer(audioStream,
						pcmBuffer);
				if (mp3length == -1) {
					failcount++;
					Loger.d("RelayConnection", "Read failde count is "
							+ failcount);
					if (failcount > 200) {
						Loger.d("RelayConnection", "Read audio stream timeout");
						notifyObserver(AppEnum.Stream_Audio_Time_Out);
						 break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;
				} else {
					failcount = 0;
				}

				streamParser.readHeader(mFrameHeader, pcmBuffer);
				if (mFrameHeader.count > 0) {
					lostCount = 0;
					MediaFrame mframe = frameHolder.dequeue_free();
					if (mframe != null) {
						mframe.setSecond(mFrameHeader.second);
						mframe.setMicrosecond(mFrameHeader.microSecond);

						if (isFrist) {
							camera.setChannel(mFrameHeader.channel);
							camera.setRate(mFrameHeader.rate);
							camera.setBit(mFrameHeader.bit);
							isFrist = false;

						}

						mp3length = streamParser.readFrame(mframe, pcmBuffer,
								mp3length, mFrameHeader.pos, mFrameHeader.count,
								audioStream);

						if (mp3length >= 0)
							frameHolder.queue_filled(mframe);
					}
				} else {
					lostCount++;
					if(lostCount >= CONTENT_LOST_COUNT_CONENT_LIMIT)
						notifyObserver(AppEnum.Stream_Audio_Unexpected_Header);
				}

			} catch (SocketTimeoutException socketTimeoutException) {
				Loger.d("HttpAudioStream socketTimeoutException");
				socketTimeoutException.printStackTrace();
				 break;
			} catch (SocketException socketException) {
				notifyObserver(AppEnum.Stream_Audio_Time_Out);
				Loger.d("HttpAudioStream in SocketException");
				Loger.d("RelayConnection", "Read audio stream timeout");
				socketException.printStackTrace();
				 break;
			} catch (IOException ioException) {
				notifyObserver(AppEnum.Stream_Audio_Time_Out);
				Loger.d("other Exception in HttpAudioStream");
				Loger.d("RelayConnection", "Read audio stream timeout");
				ioException.printStackTrace();
				 break;
			}
			
		}
		
		try {
			if(audioStream != null)
				audioStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		isParsing = false;
	}
	
	/**
	 *  解析93x的PCM
	 */
	private void getPCM_93x()
	{
		StreamParser streamParser = StreamParserFactory.getStreamParser(4099);
		int failcount = 0;
		int lostCount = 0;
		int count = 0;
		while (StateRuning)
		{
			try {
				int size = pcmBuffer.length;
				pcmBuffer = new byte[size];

				int mp3length = Utils.readDataToAudioBuffer(audioStream,
						pcmBuffer);
				if (mp3length == -1) {
					failcount++;
					Loger.d("RelayConnection", "Read failde count is "
						+ failcount);
					if (failcount > 200) {
						Loger.d("RelayConnection", "Read audio stream timeout");
						notifyObserver(AppEnum.Stream_Audio_Time_Out);
						 break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// 重新设置中断标志位
							Thread.currentThread().interrupt();
						}
					}
					continue;
				} else {
					failcount = 0;
				}
				
				// The first chunk is treated only as a header: its count and format are saved, and
				// its bytes are never queued as audio.
				if(S93_IsFrist)
				{
					streamParser.readHeader(mFrameHeader, pcmBuffer);
					count = mFrameHeader.count;
					camera.setChannel(mFrameHeader.channel);
					camera.setRate(mFrameHeader.rate);
					camera.setBit(mFrameHeader.bit);
					S93_IsFrist = false;
				}
				else 
				{
					// The count from that first header decides every later chunk. If it was zero,
					// each later chunk counts as lost.
					if(count > 0)
					{
						lostCount = 0;
						MediaFrame mframe = frameHolder.dequeue_free();
						if (mframe != null) {
							// Each later chunk is read whole as one frame, from offset 0 to the
							// length read, and no timestamps are set on it.
							mp3length = streamParser.readFrame(mframe, pcmBuffer,
									mp3length, 0, mp3length,
									audioStream);

							if (mp3length >= 0)
								frameHolder.queue_filled(mframe);
						}
					}
					else {
						lostCount++;
						if(lostCount >= CONTENT_LOST_COUNT_CONENT_LIMIT)
							notifyObserver(AppEnum.Stream_Audio_Unexpected_Header);
					}
				}

			} catch (SocketTimeoutException socketTimeoutException) {
				Loger.d("HttpAudioStream socketTimeoutException");
				socketTimeoutException.printStackTrace();
				 break;
			} catch (SocketException socketException) {
				Loger.d("RelayConnection", "Read audio stream timeout");
				notifyObserver(AppEnum.Stream_Audio_Time_Out);
				Loger.d("HttpAudioStream in SocketException");
				socketException.printStackTrace();
				 break;
			} catch (IOException ioException) {
				Loger.d("RelayConnection", "Read audio stream timeout");
				notifyObserver(AppEnum.Stream_Audio_Time_Out);
				Loger.d("other Exception in HttpAudioStream");
				ioException.printStackTrace();
				 break;
		}
	}
		
		try {
			if(audioStream != null)
				audioStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		isParsing = false;
	}
	
	/**
	 *  解析9xxL系列的ULAW
	 */
	private void getULAW_940()
	{
		StreamParser streamParser = StreamParserFactory.getStreamParser(4097);
		
		// The system header is read straight from the stream before the loop. If it reports
		// failure, the loop still runs and the camera format stays unset. An IOException closes
		// the stream and returns without entering the loop.
		if (ULAW_IsFrist) {
			try{
				boolean isSuccess = streamParser.readSystemHeader(audioStream, mFrameHeader);
				if(isSuccess)
				{
					camera.setChannel(mFrameHeader.channel);
					camera.setBit(mFrameHeader.bit);
					camera.setRate(mFrameHeader.rate);
					ULAW_IsFrist = false;
				}
			}catch (IOException e){
				try {
					audioStream.close();
					return ;
				} catch (IOException e1) {
					e1.printStackTrace();
					e.printStackTrace();
				}
			}
		}
		
		int failcount = 0;
		int lostCount = 0;
		while (StateRuning)
		{
			try{
				int size = pcmBuffer.length;
				pcmBuffer = new byte[size];
				
				// This loop reads into ulawBuffer, so each pass handles at most 340 bytes.
				int stream_length = Utils.readDataToAudioBuffer(audioStream,
						ulawBuffer);
				if (stream_length == -1) {
					failcount++;
					Loger.d("RelayConnection", "Read failde count is "
							+ failcount);
					if (failcount > 200) {
						Loger.d("RelayConnection", "Read audio stream timeout");
						// 完成拿流后，停止播放显示菊花超时提示
						notifyObserver(AppEnum.Stream_Audio_Time_Out);
						 break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// 重新设置中断标志位
							Thread.currentThread().interrupt();
						}
					}
					continue;
				} else {
					failcount = 0;
				}
				streamParser.readHeader(mFrameHeader, ulawBuffer);
				if (mFrameHeader.count > 0) {
					lostCount = 0;
					MediaFrame mframe = frameHolder.dequeue_free();
					if (mframe != null) {
						mframe.setSecond(mFrameHeader.second);
						mframe.setMicrosecond(mFrameHeader.microSecond);
						stream_length = streamParser.readFrame(mframe, ulawBuffer,
								stream_length, mFrameHeader.pos, mFrameHeader.count,
								audioStream);
						// Decoded with the camera so the parser can apply the format recorded from
						// the system header.
						streamParser.decodeStream(mframe,  camera);
						if (stream_length >= 0)
							frameHolder.queue_filled(mframe);
					}
				} else {
					lostCount++;
					if(lostCount >= CONTENT_LOST_COUNT_CONENT_LIMIT)
						notifyObserver(AppEnum.Stream_Audio_Unexpected_Header);
		}
			} catch (SocketTimeoutException socketTimeoutException) {
				Loger.d("HttpAudioStream socketTimeoutException");
				socketTimeoutException.printStackTrace();
				 break;
			} catch (SocketException socketException) {
				Loger.d("RelayConnection", "Read audio stream timeout");
				notifyObserver(AppEnum.Stream_Audio_Time_Out);
				Loger.d("HttpAudioStream in SocketException");
				socketException.printStackTrace();
				 break;
			} catch (IOException ioException) {
				Loger.d("RelayConnection", "Read audio stream timeout");
				notifyObserver(AppEnum.Stream_Audio_Time_Out);
				Loger.d("other Exception in HttpAudioStream");
				ioException.printStackTrace();
				 break;
			}
	}
		
		try {
			if(audioStream != null)
				audioStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		isParsing = false;
	}

	/**
	 *  设置线程状态
	 */
	public void setState(boolean state) {
		// The interrupt wakes a thread sleeping between failed reads. With the flag false, the
		// loop exits at its next check.
		StateRuning = state;
		this.interrupt();
	}

	// 异常监听
	private void notifyObserver(AppEnum ERROR_MSG) {
		// Exceptions from the listener, including a null listener, are caught so that a notice
		// never ends the parse loop.
		try {
			mListener.onListener(ERROR_MSG);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
