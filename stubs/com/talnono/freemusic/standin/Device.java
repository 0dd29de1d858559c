/*
 * Stand-in for the phone itself, set up on Robolectric before each test: a mounted SD card at
 * /sdcard (with /sdcard/music and 1 GB free), the media store and its scanner, media lengths for
 * the media player, and a microphone that hears a 440 Hz tone.
 */
package com.talnono.freemusic.standin;

import android.media.AudioRecord;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Device {
    public static final File SDCARD = new File("/sdcard");
    private static final int MB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    private Device() {
    }

    /** Sets the phone up for the running test; call it first, once a test. */
    public static void setUp() {
        new File(SDCARD, "music").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(SDCARD, 4096 * MB, 1024 * MB, 1024 * MB);
        MediaStoreStandIn.install();
        MediaScannerStandIn.register(RuntimeEnvironment.getApplication());
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            public String toString(FileDescriptor fd, long offset) {
                String path = pathOf(fd);
                return path != null ? path : fd + ":" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String key = ReflectionHelpers.getField(source, "dataSource");
                File file = new File(key.replaceFirst("^file://", ""));
                // 128 kbit/s: 16 bytes a millisecond; a source that is no file plays 3 minutes
                int millis = file.isFile() ? (int) (file.length() / 16) : 3 * 60 * 1000;
                return new ShadowMediaPlayer.MediaInfo(millis, 0);
            }
        });
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new Tone(record.getSampleRate() > 0 ? record.getSampleRate() : 44100,
                        Math.max(1, record.getChannelCount()));
            }
        });
    }

    /** Fills the media store by a scan of /sdcard, as the phone's scanner does at start-up. */
    public static void scan() {
        MediaScannerStandIn.scanFolder(RuntimeEnvironment.getApplication(), SDCARD);
    }

    /** The file an open descriptor reads, found through /proc/self/fd; null if that fails. */
    static String pathOf(FileDescriptor fd) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Class<?> type = unsafe.getClass();
            long offset = (Long) type.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, FileDescriptor.class.getDeclaredField("fd"));
            int number = (Integer) type.getMethod("getInt", Object.class, long.class).invoke(unsafe, fd, offset);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The microphone: a 440 Hz sine at half scale, 16-bit PCM, in real time when reads block. */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private final int channels;
        private long samples;
        private long started = -1;

        Tone(int rate, int channels) {
            this.rate = rate;
            this.channels = channels;
        }

        private short next(boolean blocking) {
            long frame = samples++ / channels;
            if (started < 0) {
                started = System.nanoTime();
            }
            long due = started + frame * 1000000000L / rate;
            if (blocking && frame % 256 == 0 && due > System.nanoTime()) {
                try {
                    Thread.sleep((due - System.nanoTime()) / 1000000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return (short) (16384 * Math.sin(2 * Math.PI * 440 * frame / rate));
        }

        @Override
        public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
            ByteBuffer out = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            int bytes = size - size % 2;
            for (int i = 0; i < bytes; i += 2) {
                out.putShort(offset + i, next(blocking));
            }
            return bytes;
        }
    }
}
