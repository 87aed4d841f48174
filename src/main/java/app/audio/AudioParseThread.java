/*
 * Reads an audio stream on its own thread and turns it into RecordBuffers for playback. run picks
 * one read loop from the AppConfig, and each loop reads chunks and lets a StreamParser from
 * ParserFactory parse headers and copy payloads into buffers taken from the shared BufferPool.
 * Filled buffers go back to the consumer through offerReady. The first format learned is written
 * into the shared AppConfig and sent to the listener as event 201504, whose bitsPerSample is
 * always 16. A loop ends on setRunning(false), a socket or I/O error, or too many empty reads,
 * then closes the stream and clears parsing.
 */
package app.audio;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.connection.StreamUtils;
import app.log.AppLog;
import norrivio.ParserFactory;
import norrivio.StreamParser;
import app.device.DeviceModel;
import player.AudioEvents;
import app.device.AppConfig;

public class AudioParseThread extends Thread {
    private final String tag = "AudioParseThread";
    private BufferPool pool;
    /**
     * Checked only between chunks, so clearing it through setRunning does not interrupt a read
     * that is blocked on the stream.
     */
    private boolean running;
    private AppConfig output;
    private InputStream stream;
    /**
     * Chunk buffer for the two PCM loops; each pass reads up to its 512 bytes.
     */
    private byte[] readBuffer;
    private FrameInfo packet;
    /**
     * Chunk buffer for the ulaw loop, which reads up to 340 bytes at a time instead of using
     * readBuffer.
     */
    private byte[] ulawBuffer;
    /**
     * One-shot flags, one per loop, so the format is stored and reported once: firstFrame for
     * readPcm, firstPcmFrame for readPcm93x, headerPending for readUlaw940.
     */
    private boolean firstFrame;
    private boolean firstPcmFrame;
    private boolean headerPending;

    private AudioEvents.Listener listener;
    /**
     * Set on entry to run and cleared when a loop ends, so a second call to run while a loop is
     * active does nothing.
     */
    private boolean parsing;

    public AudioParseThread(InputStream instream, AppConfig format, BufferPool streamQueue, AudioEvents.Listener listener) {
        this.readBuffer = new byte[512];
        this.ulawBuffer = new byte[340];
        this.firstFrame = true;
        this.firstPcmFrame = true;
        this.headerPending = true;
        this.running = true;
        this.parsing = false;
        this.stream = instream;
        this.output = format;
        this.pool = streamQueue;
        this.packet = new FrameInfo();
        this.listener = listener;
    }

    private void notifyListener(int s, Object result) {

        // The field is read once into a local so the null check and the call use the same listener
        // even if the field changes in between.
        AudioEvents.Listener listener = this.listener;
        if (listener != null) {
            listener.onEvent(s, result);
        }
    }

    public void setRunning(boolean run) {
        this.running = run;
    }

    /**
     * Every chunk carries its own header, and only a positive packet.size produces a buffer.
     */
    private void readPcm() {
        // Counts consecutive reads that return -1; any successful read sets it back to 0.
        int count = 0;
        int len = 0;

        // The parser lives for this loop only and is reset after the loop ends; readPcm93x and
        // readUlaw940 build theirs with codes 4099 and 4097.
        StreamParser parser = ParserFactory.create(4096);

        while (this.running) {
            try {
                // A fresh zeroed array each pass means bytes from an earlier, longer chunk can
                // never show up past len in this one.
                readBuffer = new byte[readBuffer.length];
                len = StreamUtils.read(stream, readBuffer);
                if (len != -1) {
                    count = 0;
                    // The header parse fills packet in place; a packet.size of zero or less skips
                    // the chunk without taking a buffer from the pool.
                    parser.parseHeader(packet, readBuffer);
                    if (packet.size > 0) {
                        RecordBuffer pcmaudio = this.pool.acquire();
                        // With no free buffer, the chunk already read is dropped and the loop
                        // moves on to the next read.
                        if (pcmaudio == null) {
                            continue;
                        }

                        pcmaudio.setHeight(packet.timestamp);   // height holds the seconds of the timestamp
                        pcmaudio.setWidth(packet.frameOffset);     // width holds the microseconds of the timestamp

                        // Only the first chunk with a positive size sets sample rate, channels and
                        // bits per sample in the shared AppConfig, which the player reads when it
                        // builds its AudioTrack.
                        if (firstFrame) {
                            output.setSampleRate(packet.sampleRate);
                            output.setChannels(packet.channels);
                            output.setBitsPerSample(packet.bitsPerSample);

                            firstFrame = false;

                            AudioEvents.FormatInfo format = new AudioEvents.FormatInfo();
                            format.channels = packet.channels;
                            format.sampleRate = packet.sampleRate;
                            format.bitsPerSample = 16;
                            notifyListener(201504, format);

                        }

                        // The payload starts at packet.dataOffset within the len bytes read and is
                        // packet.size bytes long; the stream is handed over as well. decode then
                        // runs on the buffer whatever readPackets returned.
                        int writ = parser.readPackets(pcmaudio,readBuffer, len, packet.dataOffset, packet.size, stream);
                        parser.decode(pcmaudio, output);

                        // A negative result keeps the buffer off the ready queue.
                        if(writ >= 0) {
                            pool.offerReady(pcmaudio);
                        }
                    }
                } else {
                    count++;
                    AppLog.debug(this.tag, "getPCM", "Trace: Read failed count is " + count);
                    // Each -1 read sleeps 100 ms while count is at most 200, so the 201st
                    // consecutive failure, after about 20 seconds of waiting, sends event 201502
                    // and ends the loop.
                    if (count <= 200) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            AppLog.error(this.tag, "getPCM ", "getPCM InterruptedException");
                        }
                    } else {
                        AppLog.info(this.tag, "getPCM", "Trace: Read audio stream timeout");
                        notifyListener(201502, this.tag + ": Read audio stream timeout");
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException and SocketException are both IOException subclasses, so
                // they must be caught before IOException; all three end the loop, and in this loop
                // only SocketException does so without notifying the listener.
                AppLog.error(this.tag, "getPCM", "HttpAudioStream SocketTimeoutException");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream SocketTimeoutException");
                break;
            } catch (SocketException e) {
                AppLog.error(this.tag, "getPCM", "HttpAudioStream in SocketException");
                e.printStackTrace();
                break;
            } catch (IOException e) {
                AppLog.error(this.tag, "getPCM", "other Exception in HttpAudioStream");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream IOException");
                break;
            } catch (Exception e) {
                // Any other exception is logged and reported with event 201502 but does not break,
                // so the loop goes on with the next read.
                AppLog.error(this.tag, "getPCM", "other Exception in HttpAudioStream");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream other Exception");
            }
        }

        // The stream is closed once the loop ends; parser.reset sits in finally so it runs even if
        // close throws.
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.reset();
        }

        // Clearing parsing lets run enter a read loop again.
        parsing = false;
    }

    /**
     * Used for DeviceModel.ALPHA. The first chunk is read only for its header and is never played.
     * Its packet.size is kept as standardBitRate, and if that is not positive, no later chunk is
     * ever queued.
     */
    private void readPcm93x() {
        // Failure counting works as in readPcm: reset on each successful read, exit after 200
        // sleeps of 100 ms.
        int count = 0;
        int standardBitRate = 0;

        StreamParser parser = ParserFactory.create(4099);

        while (this.running) {
            try {
                readBuffer = new byte[readBuffer.length];
                int len = StreamUtils.read(stream, readBuffer);
                if (len != -1) {
                    count = 0;
                    if (firstPcmFrame) {
                        parser.parseHeader(packet, readBuffer);
                        // The first chunk's packet.size gates every later chunk; the first chunk's
                        // own bytes are not queued.
                        standardBitRate = packet.size;
                        output.setSampleRate(packet.sampleRate);
                        output.setChannels(packet.channels);
                        output.setBitsPerSample(packet.bitsPerSample);
                        firstPcmFrame = false;

                        AudioEvents.FormatInfo format = new AudioEvents.FormatInfo();
                        format.channels = packet.channels;
                        format.sampleRate = packet.sampleRate;
                        format.bitsPerSample = 16;
                        notifyListener(201504, format);

                    } else {
                        if (standardBitRate > 0) {
                            // When the pool has no free buffer, the chunk is dropped.
                            RecordBuffer pcmaudio = this.pool.acquire();
                            if (pcmaudio != null) {
                                // Later chunks carry no header here: the whole len bytes from
                                // offset 0 go to readPackets, no timestamp is set on the buffer
                                // and decode is not called.
                                int writ = parser.readPackets(pcmaudio, readBuffer, len, 0, len,stream);
                                if(writ >= 0)
                                    pool.offerReady(pcmaudio);
                            }
                        }
                    }
                } else {
                    count++;
                    AppLog.debug(this.tag, "getPCM_93x", "Trace: Read failde count is " + count);
                    if (count <= 200) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            AppLog.error(this.tag, "getPCM_93x", e.getMessage());
                        }
                    } else {
                        AppLog.info(this.tag, "getPCM_93x", "Trace: Read audio stream timeout");
                        notifyListener(201502, this.tag + ": Read audio stream timeout");
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
                AppLog.error(this.tag, "getPCM_93x","HttpAudioStream socketTimeoutException");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream SocketTimeoutException");
                break;
            } catch (SocketException e) {
                // Unlike readPcm, a SocketException here also sends event 201502 before the loop
                // ends.
                AppLog.error(this.tag, "getPCM_93x","HttpAudioStream in SocketException");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream SocketException");
                break;
            } catch (IOException e) {
                AppLog.error(this.tag, "getPCM_93x","IOException in HttpAudioStream");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream IOException");
                break;
            } catch (Exception e) {
                // Other exceptions are reported but keep the loop running.
                AppLog.error(this.tag, "getPCM_93x","other Exception in HttpAudioStream");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream other Exception");

            }
        }

        // Only the stream is closed after this loop; the parser is not reset here.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.error(this.tag, "getPCM_93x", e.getMessage());
        }
        parsing = false;
    }

    private void readUlaw940() {
        int count = 0;

        StreamParser parser = ParserFactory.create(4097);

        // The stream starts with a header that carries the audio format
        if (this.headerPending) {
            try {
               // parseStreamHeader reads the header straight from the stream before any chunk; if
               // it returns false, the format is neither stored nor reported and headerPending
               // stays true, but the chunk loop still runs.
               if (parser.parseStreamHeader(stream, packet)) {
                   output.setSampleRate(packet.sampleRate);
                   output.setBitsPerSample(packet.bitsPerSample);
                   output.setChannels(packet.channels);
                   headerPending = false;

                   AudioEvents.FormatInfo format = new AudioEvents.FormatInfo();
                   format.channels = packet.channels;
                   format.sampleRate = packet.sampleRate;
                   format.bitsPerSample = 16;
                   notifyListener(201504, format);
               }

            } catch (IOException e) {
                try {
                    // On a header read error the stream is closed and the method returns before
                    // the loop; only if close also fails does it log and fall through into the
                    // loop.
                    stream.close();

                    notifyListener(201502, this.tag + ": HttpAudioStream IOException");
                    return;

                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    e.printStackTrace();
                    AppLog.error(this.tag, "getULAW_940", e.getMessage());
                }
            }
        }

        while (this.running) {
            try {
                readBuffer = new byte[readBuffer.length];
                // Chunks for this format are read into the 340-byte ulawBuffer, and both header
                // and payload are parsed from it.
                int len = StreamUtils.read(stream, ulawBuffer);
                if (len != -1) {
                    count = 0;
                    parser.parseHeader(packet, ulawBuffer);
                    if (packet.size > 0) {
                        RecordBuffer pcmaudio = this.pool.acquire();
                        // With no free buffer, this chunk is dropped.
                        if (pcmaudio == null) {
                            continue;
                        }

                        // The timestamp goes into height and width as in readPcm; the player reads
                        // them to decide whether a frame is late.
                        pcmaudio.setHeight(packet.timestamp);
                        pcmaudio.setWidth(packet.frameOffset);

                        int writ = parser.readPackets(pcmaudio, ulawBuffer, len, packet.dataOffset, packet.size, stream);
                        parser.decode(pcmaudio, output);

                        // decode has already run; only a non-negative readPackets result queues
                        // the buffer.
                        if(writ >= 0)
                            pool.offerReady(pcmaudio);
                    }
                } else {
                    count++;
                    AppLog.debug(this.tag, "getULAW_940", "Trace: Read failde count is " + count);
                    // Same retry budget as the other loops: 200 sleeps of 100 ms before the
                    // timeout event.
                    if (count <= 200) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            AppLog.error(this.tag, "getULAW_940",  e.getMessage());
                        }
                    } else {
                        AppLog.info(this.tag, "getULAW_940", "Trace: Read audio stream timeout");
                        notifyListener(201502, this.tag + ": Read audio stream timeout");
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
                AppLog.error(this.tag, "getULAW_940","HttpAudioStream SocketTimeoutException");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream SocketTimeoutException");
                break;
            } catch (SocketException e) {
                AppLog.error(this.tag, "getULAW_940","HttpAudioStream in SocketException");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream SocketException");
                break;
            } catch (IOException e) {
                AppLog.error(this.tag, "getULAW_940","IOException in HttpAudioStream");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream IOException");
                break;
            } catch (Exception e) {
                // Other exceptions are reported but keep the loop running.
                AppLog.error(this.tag, "getULAW_940", "other Exception in HttpAudioStream");
                e.printStackTrace();
                notifyListener(201502, this.tag + ": HttpAudioStream other Exception");
            }
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.error(this.tag, "getULAW_940", e.getMessage());
        }
        // Clearing parsing lets run enter a read loop again.
        this.parsing = false;
    }

    @Override
    public void run() {
        // The device model is checked before the ulaw flag, so an ALPHA device always takes
        // readPcm93x even when isUlawAudio is true; any other non-ulaw case goes to readPcm.
        if (!this.parsing) {
            this.parsing = true;
            if (this.output.getDeviceModel() == DeviceModel.ALPHA) {
                this.readPcm93x();
            } else if (this.output.isUlawAudio()) {
                this.readUlaw940();
            } else {
                this.readPcm();
            }
        }
    }
}
