/*
 * Copies the first track of two files into one MPEG-4 file, wraps a raw byte file in a 44-byte PCM
 * WAV header, and runs a raw PCM stream through an AAC encoder into an MPEG-4 muxer, all with the
 * platform media APIs. The sample rate, bit rate and channel count given to the constructor are
 * shared state. encodeToAac passes them to the encoder as its settings, while convertToWav writes
 * them into the header and treats bitRate as bits per sample. readAllBytes gives convertToWav the
 * whole input in memory before any header byte is written.
 */
package app.audio2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioConverter {
  private int sampleRate;
  private int bitRate;
  private int channelCount;
  /**
   * The AAC MIME type serves both to build the encoder's MediaFormat and to create the encoder
   * itself.
   */
  private final String mimeType = "audio/mp4a-latm";
  private ArrayList pendingList;

  public AudioConverter(int sampleRate, int bitRate, int channelCount) {
    this.sampleRate = sampleRate;
    this.bitRate = bitRate;
    this.channelCount = channelCount;
  }

  /**
   * The array is sized from File.length(), so the file must fit in an int-sized array. The file is
   * read in chunks of at most 512 KiB, and offset advances by what each read actually returned. A
   * stream that ends early leaves offset short of length and raises IOException.
   */
  private byte[] readAllBytes(File inputFile) throws IOException {
    InputStream in = new FileInputStream(inputFile);

    int length = (int) inputFile.length();
    byte[] bytes = new byte[length];
    int offset = 0;
    int read = 0;

    while (offset < length) {
      read = in.read(bytes, offset, Math.min(length - offset, 1024 * 512));
      if (read < 0) {
        break;
      }
      offset += read;
    }

    if (offset < length) {
      throw new IOException("Could not completely read file " + inputFile.getName());
    }
    in.close();

    return bytes;
  }

  /**
   * Writes all samples of track 0 of track0 into a new MPEG-4 file, then all samples of track 0 of
   * track1, each under its own muxer track. Returns 0 on success and -1 when any exception is
   * caught.
   */
  public int mergeTracks(String track0, String track1, String result) {
    try {
      // Creates an empty output file if none exists, before the muxer opens the same path.
      new File(result).createNewFile();

      MediaExtractor track0Extractor = new MediaExtractor();
      track0Extractor.setDataSource(track0);

      MediaExtractor track1Extractor = new MediaExtractor();
      track1Extractor.setDataSource(track1);

      MediaMuxer muxer = new MediaMuxer(result, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      // Only track index 0 of each input is selected and added, and the returned muxer indices
      // route the samples later. Every addTrack must come before muxer.start().
      track0Extractor.selectTrack(0);
      int track0Ind = muxer.addTrack(track0Extractor.getTrackFormat(0));

      track1Extractor.selectTrack(0);
      int track1Ind = muxer.addTrack(track1Extractor.getTrackFormat(0));


      // Each input gets its own 256 KiB staging buffer, and each sample is read into it.
      ByteBuffer inputBuf0 = ByteBuffer.allocate(256 * 1024);
      ByteBuffer inputBuf1 = ByteBuffer.allocate(256 * 1024);
      MediaCodec.BufferInfo bufferInfo0 = new MediaCodec.BufferInfo();
      MediaCodec.BufferInfo bufferInfo1 = new MediaCodec.BufferInfo();


      // Rewinds both extractors so that copying begins at the first sync sample.
      track0Extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      track1Extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

      // After start() no more tracks can be added, and samples may now be written.
      muxer.start();

      boolean sawEOS0 = false;
      // Samples are read into the buffer at byte offset 100, and bufferInfo.offset tells the muxer
      // where the sample begins. Track 1 reuses the same offset.
      int offset0 = 100;
      while (sawEOS0 == false) {
        bufferInfo0.offset = offset0;
        bufferInfo0.size = track0Extractor.readSampleData(inputBuf0, offset0);
        // readSampleData returns a negative size once the extractor has no more samples.
        // bufferInfo1.size is still 0 from construction here, so only track 0's size ends this
        // loop.
        if (bufferInfo0.size < 0 || bufferInfo1.size < 0) {
          sawEOS0 = true;
          bufferInfo0.size = 0;

        } else {
          // Timestamps come from each extractor, so each track keeps its own timeline, and every
          // sample is marked as a sync frame.
          bufferInfo0.presentationTimeUs = track0Extractor.getSampleTime();
          bufferInfo0.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
          muxer.writeSampleData(track0Ind, inputBuf0, bufferInfo0);
          track0Extractor.advance();
        }
      }

      boolean sawEOS1 = false;
      while (sawEOS1 == false) {
        bufferInfo1.offset = offset0;
        bufferInfo1.size = track1Extractor.readSampleData(inputBuf1, offset0);
        // bufferInfo0.size was set to 0 when the first loop ended, so this test turns only on
        // track 1's read size.
        if (bufferInfo0.size < 0 || bufferInfo1.size < 0) {
          sawEOS1 = true;
          bufferInfo1.size = 0;
        } else {
          bufferInfo1.presentationTimeUs = track1Extractor.getSampleTime();
          bufferInfo1.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
          muxer.writeSampleData(track1Ind, inputBuf1, bufferInfo1);
          track1Extractor.advance();
        }
      }

      // stop() finishes writing the container, and release() frees the muxer.
      muxer.stop();
      muxer.release();

    } catch (IOException e) {
      e.printStackTrace();
      return -1;
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }

    return 0;
}

  /**
   * Writes a canonical 44-byte RIFF/WAVE header and then the raw bytes unchanged. WAV numbers are
   * little-endian while DataOutputStream writes big-endian, so each one passes through
   * reverseBytes first. Errors are printed, not rethrown, and the stream is flushed and closed on
   * both the success and the failure path.
   */
  public void convertToWav(File rawFile, File wavFile) {
    DataOutputStream output = null;
    try {
      // 36 counts the header bytes after the RIFF size field that are not the data itself: 4 for
      // WAVE, 24 for the fmt chunk and 8 for the data chunk header. Adding the data length gives
      // the file size minus 8, so 1000 data bytes give 1036.
      long totalDataLen = 36;
      byte[] rawData = readAllBytes(rawFile);

      FileOutputStream wavOutputStream = new FileOutputStream(wavFile);
      BufferedOutputStream bos = new BufferedOutputStream(wavOutputStream);
      output = new DataOutputStream(bos);


      output.writeBytes("RIFF");
      output.writeInt(Integer.reverseBytes((int) (totalDataLen + rawData.length)));
      output.writeBytes("WAVE");
      output.writeBytes("fmt ");
      // A PCM fmt chunk body is 16 bytes long, and the format tag 1 that follows means
      // uncompressed PCM.
      output.writeInt(Integer.reverseBytes(16));
      output.writeShort(Short.reverseBytes((short) 1));
      output.writeShort(Short.reverseBytes((short) channelCount));
      output.writeInt(Integer.reverseBytes(sampleRate));
      // Byte rate is sampleRate × channels × bits per sample / 8. For example, 44100 Hz, 2
      // channels and bitRate 16 give 44100*2*16/8 = 176400.
      output.writeInt(Integer.reverseBytes(sampleRate * (short) channelCount * bitRate / 8));
      // Block align is bytes per sample times channels: 16/8 * 2 = 4 for 16-bit stereo.
      output.writeShort(Short.reverseBytes((short) ((short) (bitRate / 8) * (short) channelCount)));
      output.writeShort(Short.reverseBytes((short) bitRate));
      output.writeBytes("data");
      // The data chunk size is the raw length, which puts the data at byte 44.
      output.writeInt(Integer.reverseBytes(rawData.length));
      output.write(rawData);

      output.flush();
      output.close();
    } catch (Exception ex) {
      try {
        if (output != null) {
          output.flush();
          output.close();
        }
      } catch (Exception ex1) {
        ex1.printStackTrace();
      }
      ex.printStackTrace();
    }
  }

  // Encodes raw PCM from wavFile to AAC; returns the percentage of the input consumed.
  public int encodeToAac(File wavFile, String encodedFile) {
    FileInputStream fin = null;
    MediaMuxer muxer = null;
    int trackIndex = 0;
    int percent = 0;

    try {
      pendingList = new ArrayList();
      fin = new FileInputStream(wavFile);
      muxer = new MediaMuxer(encodedFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      final int kSamplingRate = this.sampleRate;
      final int kChannelCount = this.channelCount;
      // Configures an AAC-LC encoder with the constructor's sample rate, channel count and bit
      // rate.
      MediaFormat format = MediaFormat.createAudioFormat(mimeType, kSamplingRate, kChannelCount);
      format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitRate);
      MediaCodec codec = MediaCodec.createEncoderByType(mimeType);
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      codec.start();
      // Uses the array-based buffer API, in which the indices returned by dequeueInputBuffer and
      // dequeueOutputBuffer select entries in these arrays.
      ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
      ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
      MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

      // Each read asks for up to the input buffer's limit, so that limit must not exceed
      // tempBuffer's kSamplingRate*2 bytes.
      byte[] tempBuffer = new byte[kSamplingRate * 2];
      boolean hasMoreData = true;
      double presentationTimeUs = 0;
      int totalBytesRead = 0;

      // n starts at -1, so the first pass always runs. The loop ends only when the flags of the
      // last dequeued output exactly equal BUFFER_FLAG_END_OF_STREAM.
      for (int n = -1; n != MediaCodec.BUFFER_FLAG_END_OF_STREAM;) {
        // Fill input buffers until none is free or the input is exhausted.
        int acceptableInputBufferIndex = 0;
        // dequeueInputBuffer(0) does not wait and returns -1 when no buffer is free, which ends
        // this inner loop.
        while (acceptableInputBufferIndex != -1 && hasMoreData) {
          acceptableInputBufferIndex = codec.dequeueInputBuffer(0);
          if (acceptableInputBufferIndex >= 0) {
            ByteBuffer acceptableInputBuffer = codecInputBuffers[acceptableInputBufferIndex];
            acceptableInputBuffer.clear();

            int sizeRead = fin.read(tempBuffer, 0, acceptableInputBuffer.limit());
            // At end of input an empty buffer flagged END_OF_STREAM is queued, and hasMoreData
            // stops further input dequeues.
            if (sizeRead == -1) {
              hasMoreData = false;
              codec.queueInputBuffer(acceptableInputBufferIndex, 0, 0,
                  (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
              totalBytesRead += sizeRead;

              acceptableInputBuffer.put(tempBuffer, 0, sizeRead);
              codec.queueInputBuffer(acceptableInputBufferIndex, 0, sizeRead,
                  (long) presentationTimeUs, 0);

              // Sets the next buffer's timestamp from the bytes consumed, taking 2 bytes per
              // sample frame. For example, 88200 bytes at 44100 Hz give 44100 frames, which is
              // 1000000 µs. The integer division happens before the result is stored in the
              // double.
              double msecs = (totalBytesRead / 2) * 1000000L / kSamplingRate;
              presentationTimeUs = (msecs);
            }
          }
        }

        int outputBufferIndex = 0;
        // Drains output without waiting, and -1 (try again later) ends the drain.
        while (outputBufferIndex != -1) {
          outputBufferIndex = codec.dequeueOutputBuffer(outBuffInfo, 0);
          if (outputBufferIndex >= 0) {
            ByteBuffer outBuffer = codecOutputBuffers[outputBufferIndex];

            outBuffer.position(outBuffInfo.offset);
            outBuffer.limit(outBuffInfo.offset + outBuffInfo.size);

            // Buffers that carry codec config data are released without being written, and every
            // other buffer goes to the muxer track.
            if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                && outBuffInfo.size != 0) {
              codec.releaseOutputBuffer(outputBufferIndex, false);
            } else {
              muxer.writeSampleData(trackIndex, codecOutputBuffers[outputBufferIndex],
                  outBuffInfo);
              codec.releaseOutputBuffer(outputBufferIndex, false);
            }
          } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = codec.getOutputFormat();
            trackIndex = muxer.addTrack(newFormat);
            muxer.start();
          }
        }

        // Progress is the share of the file's bytes consumed so far, so 500000 of 1000000 bytes
        // gives 50.
        percent = (int) Math.round((float) totalBytesRead / wavFile.length() * 100.0);

        n = outBuffInfo.flags;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (fin != null) {
          fin.close();
        }

        if (muxer != null) {
          muxer.stop();
          muxer.release();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return percent;
  }
}
