/*
 * Stand-in for real music files: builds MPEG-1 Layer III audio (128 kbit/s, 44.1 kHz, stereo)
 * as plain frames of silence, with no tag. Used by the web stand-in for the MP3s it serves and
 * by tests that need MP3 files on the SD card.
 */
package com.talnono.freemusic.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Mp3Maker {
    /** Bytes of one frame: 144 * 128000 / 44100, no padding. */
    public static final int FRAME_SIZE = 417;
    /** Samples per Layer III frame at 44.1 kHz: 1152 samples, about 26.1 ms. */
    public static final double FRAME_MILLIS = 1152 * 1000.0 / 44100;

    private Mp3Maker() {
    }

    public static byte[] frames(int count) {
        byte[] data = new byte[count * FRAME_SIZE];
        for (int i = 0; i < count; i++) {
            int at = i * FRAME_SIZE;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            data[at + 2] = (byte) 0x90; // 128 kbit/s, 44.1 kHz, no padding
            data[at + 3] = (byte) 0x00; // stereo
        }
        return data;
    }

    /** Writes an untagged MP3 of about the given length in seconds. */
    public static File write(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(frames((int) Math.ceil(seconds * 1000 / FRAME_MILLIS)));
        } finally {
            out.close();
        }
        return file;
    }
}
