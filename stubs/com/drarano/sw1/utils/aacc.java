// Stand-in for the native WAV-to-AAC helper (not part of the app): encodes with the platform's MediaCodec through app.audio2.AudioConverter.
package com.drarano.sw1.utils;

import java.io.File;

import app.audio2.AudioConverter;

public class aacc {
    /** Encodes the WAV file to AAC; 0 when the AAC file was written, -1 otherwise. */
    public int dgOn7vEA(String wavPath, String aacPath, int sampleRate, int bitRate, int channels, int adts) {
        try {
            new AudioConverter(sampleRate, bitRate, channels).encodeToAac(new File(wavPath), aacPath);
        } catch (Exception e) {
            return -1;
        }
        return new File(aacPath).length() > 0 ? 0 : -1;
    }
}
