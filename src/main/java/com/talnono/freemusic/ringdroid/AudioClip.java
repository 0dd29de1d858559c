/*
 * Reads an .mp3 or .wav file, chosen by its extension, far enough to know its duration and where
 * its audio lies, and writes a time range of it to a new file. For MP3 it walks the frames from
 * the start offset jaudiotagger reports and records each frame's offset, length and running time.
 * For WAV it reads the fmt and data chunks. cut then copies every MP3 frame that overlaps the
 * range, or the WAV sample frames in the range behind a new 44-byte header; read is the only way
 * to build an instance and rejects a file without audio.
 */
package com.talnono.freemusic.ringdroid;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MPEGFrameHeader;

/**
 * An MP3 or PCM WAV file, read far enough to know its length and where its
 * MP3 frames or WAV samples lie, so that a part of it can be written to a new
 * file of the same format.
 */
class AudioClip {
	final File mFile;
	final boolean mWav;
	/**
	 * Seconds: for MP3 the sum of the counted frames' durations, for WAV the whole sample frames
	 * divided by the sample rate.
	 */
	double mDuration;

	// MP3: offset and length of each whole frame, and its start time (mFrameTimes[n] = end)
	long[] mFrameOffsets = new long[0];
	int[] mFrameLengths = new int[0];
	/**
	 * Starts with a single 0.0 slot so the first frame begins at zero, and is always kept one slot
	 * longer than the other two arrays.
	 */
	double[] mFrameTimes = new double[1];
	/**
	 * Slots in use; addFrame grows the arrays ahead of it.
	 */
	int mFrameCount;

	// WAV
	int mChannels, mSampleRate, mBits, mBlockAlign;
	/**
	 * Offset and byte count of the samples in the data chunk; mDataStart 0 means no data chunk
	 * found yet, which also keeps the chunk loop going.
	 */
	long mDataStart, mDataLength;

	private AudioClip(File file, boolean wav) {
		mFile = file;
		mWav = wav;
	}

	String getMimeType() {
		return mWav ? "audio/x-wav" : "audio/mpeg";
	}

	String getExtension() {
		return mWav ? ".wav" : ".mp3";
	}

	/** Reads an .mp3 or .wav file; throws IOException for anything else or a broken file. */
	static AudioClip read(File file) throws IOException {
		String name = file.getName().toLowerCase();
		AudioClip clip;
		if (name.endsWith(".mp3")) {
			clip = new AudioClip(file, false);
			clip.readMp3();
		} else if (name.endsWith(".wav")) {
			clip = new AudioClip(file, true);
			clip.readWav();
		} else {
			throw new IOException("Unsupported file " + file);
		}
		// A file that parsed but held no frames or no whole sample frame has zero duration and is
		// rejected here.
		if (clip.mDuration <= 0) {
			throw new IOException("No audio in " + file);
		}
		return clip;
	}

	/**
	 * Scans from the first audio byte with a 4-byte window: where the window parses as a frame
	 * header, the rest of the frame is read, recorded and stepped over; otherwise the window
	 * slides one byte, so junk between frames is passed over. End of stream or a frame running
	 * past the end of the file ends the scan without error.
	 */
	private void readMp3() throws IOException {
		long pos;
		try {
			// The byte where the first audio frame starts; any failure in jaudiotagger is reported
			// as an IOException.
			pos = new MP3AudioHeader(mFile).getMp3StartByte();
		} catch (Exception e) {
			throw new IOException("Not an MP3 file: " + e);
		}
		long size = mFile.length();
		InputStream in = new BufferedInputStream(new FileInputStream(mFile));
		try {
			skipFully(in, pos);
			byte[] head = new byte[4];
			int have = 0;
			boolean first = true;
			while (true) {
				while (have < 4) {
					int b = in.read();
					if (b < 0) {
						return;
					}
					head[have++] = (byte) b;
				}
				MPEGFrameHeader frame = null;
				try {
					frame = MPEGFrameHeader.parseMPEGHeader(ByteBuffer.wrap(head));
				} catch (Exception e) {
					// not a frame header: slide one byte on
				}
				// Lengths under 4 are treated as no header, since the body read below takes length
				// - 4 bytes.
				if (frame == null || frame.getFrameLength() < 4) {
					// Keeps the last three bytes and reads one more, so pos still names the
					// window's first byte.
					System.arraycopy(head, 1, head, 0, 3);
					have = 3;
					pos++;
					continue;
				}
				int length = frame.getFrameLength();
				// A truncated last frame is left out, so cut never copies past the end of the
				// file.
				if (pos + length > size) {
					return;
				}
				byte[] body = new byte[length - 4];
				readFully(in, body);
				// Only the very first frame is tested for an info header; such a frame is stepped
				// over in pos but neither timed nor copied by cut.
				if (!first || !isInfoFrame(body)) {
					// Frame time is samples over sample rate, e.g. 1152 / 44100 ≈ 0.0261 s.
					addFrame(pos, length, (double) frame.getNoOfSamples() / frame.getSamplingRate());
				}
				pos += length;
				have = 0;
				first = false;
			}
		} finally {
			in.close();
			// In finally, so the duration is set on the early returns at end of stream too.
			mDuration = mFrameTimes[mFrameCount];
		}
	}

	/** True for a first frame that holds a Xing, Info or VBRI header instead of sound. */
	private static boolean isInfoFrame(byte[] body) throws IOException {
		// Looks at up to 64 bytes after the 4-byte header; ISO-8859-1 maps each byte to one char,
		// so the tags can be found as text.
		String s = new String(body, 0, Math.min(body.length, 64), "ISO-8859-1");
		return s.contains("Xing") || s.contains("Info") || s.contains("VBRI");
	}

	private void addFrame(long offset, int length, double seconds) {
		if (mFrameCount == mFrameOffsets.length) {
			// Capacity goes 64, 192, 448 and so on; the times array gets one extra slot to keep
			// the end-time slot.
			int grown = mFrameCount * 2 + 64;
			long[] offsets = new long[grown];
			int[] lengths = new int[grown];
			double[] times = new double[grown + 1];
			System.arraycopy(mFrameOffsets, 0, offsets, 0, mFrameCount);
			System.arraycopy(mFrameLengths, 0, lengths, 0, mFrameCount);
			System.arraycopy(mFrameTimes, 0, times, 0, mFrameCount + 1);
			mFrameOffsets = offsets;
			mFrameLengths = lengths;
			mFrameTimes = times;
		}
		mFrameOffsets[mFrameCount] = offset;
		mFrameLengths[mFrameCount] = length;
		// Running total: a frame's end time is its start time plus its own duration.
		mFrameTimes[mFrameCount + 1] = mFrameTimes[mFrameCount] + seconds;
		mFrameCount++;
	}

	private void readWav() throws IOException {
		RandomAccessFile in = new RandomAccessFile(mFile, "r");
		try {
			byte[] b = new byte[12];
			in.readFully(b);
			// The first 12 bytes must be RIFF, a size, then WAVE.
			if (!"RIFF".equals(new String(b, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(b, 8, 4, "US-ASCII"))) {
				throw new IOException("Not a WAV file");
			}
			long pos = 12;
			int format = 0;
			byte[] chunk = new byte[8];
			// Walks chunks from offset 12, each an id and a little-endian size, until the data
			// chunk is found or fewer than 8 bytes remain.
			while (pos + 8 <= in.length() && mDataStart == 0) {
				in.seek(pos);
				in.readFully(chunk);
				String id = new String(chunk, 0, 4, "US-ASCII");
				long size = le(chunk, 4, 4);
				// Only the first 16 bytes of fmt are read; any extra bytes are passed over by the
				// step at the end of the loop.
				if ("fmt ".equals(id) && size >= 16) {
					byte[] fmt = new byte[16];
					in.readFully(fmt);
					format = (int) le(fmt, 0, 2);
					mChannels = (int) le(fmt, 2, 2);
					mSampleRate = (int) le(fmt, 4, 4);
					mBlockAlign = (int) le(fmt, 12, 2);
					mBits = (int) le(fmt, 14, 2);
				} else if ("data".equals(id)) {
					mDataStart = pos + 8;
					// Capped at the bytes really in the file, so a size larger than what was
					// written does not lead cut past the end.
					mDataLength = Math.min(size, in.length() - mDataStart);
				}
				// Chunks are padded to an even length, so an odd size of 9 steps 8 + 9 + 1 = 18
				// bytes.
				pos += 8 + size + (size & 1);
			}
			// Format 1 is PCM; a missing fmt chunk leaves format 0 and is rejected like any other
			// format.
			if (format != 1 || mChannels <= 0 || mSampleRate <= 0 || mBlockAlign <= 0 || mDataStart == 0) {
				throw new IOException("Not a PCM WAV file");
			}
			// The integer division drops a partial sample frame: 176401 bytes at block align 4 and
			// 44100 Hz give 44100 frames, 1.0 s.
			mDuration = (double) (mDataLength / mBlockAlign) / mSampleRate;
		} finally {
			in.close();
		}
	}

	/** Writes the part from start to end (seconds) to out: whole MP3 frames, or WAV sample frames. */
	void cut(File out, double start, double end) throws IOException {
		RandomAccessFile in = new RandomAccessFile(mFile, "r");
		OutputStream os = new FileOutputStream(out);
		try {
			if (mWav) {
				// Seconds become sample frame indexes: 1.5 s at 44100 Hz is frame 66150; the end
				// is capped at the last whole frame, and an empty or reversed range writes a
				// header with no data.
				long first = (long) (start * mSampleRate);
				long last = Math.min((long) (end * mSampleRate), mDataLength / mBlockAlign);
				long length = Math.max(0, last - first) * mBlockAlign;
				os.write(wavHeader(mChannels, mSampleRate, mBits, length));
				copy(in, os, mDataStart + first * mBlockAlign, length);
				// The pad byte keeps the chunk even, matching the RIFF size that wavHeader writes.
				if ((length & 1) != 0) {
					os.write(0);
				}
			} else {
				for (int i = 0; i < mFrameCount; i++) {
					// A frame is kept if any part of it overlaps the range, so the output may
					// begin a little before start and end a little after end.
					if (mFrameTimes[i + 1] > start && mFrameTimes[i] < end) {
						copy(in, os, mFrameOffsets[i], mFrameLengths[i]);
					}
				}
			}
		} finally {
			in.close();
			os.close();
		}
	}

	/** The 44-byte header of a PCM WAV file holding dataLength bytes of samples. */
	static byte[] wavHeader(int channels, int sampleRate, int bits, long dataLength) {
		// Bytes per sample rounded up, times channels: 16-bit mono gives 2, 24-bit stereo gives 6.
		int blockAlign = channels * ((bits + 7) / 8);
		byte[] h = new byte[44];
		ascii(h, 0, "RIFF");
		// The RIFF size counts everything after these 8 bytes: 36 header bytes, the data, and its
		// pad byte.
		putLe(h, 4, 4, 36 + dataLength + (dataLength & 1));
		ascii(h, 8, "WAVEfmt ");
		putLe(h, 16, 4, 16);
		putLe(h, 20, 2, 1);
		putLe(h, 22, 2, channels);
		putLe(h, 24, 4, sampleRate);
		// Byte rate, computed in long.
		putLe(h, 28, 4, (long) sampleRate * blockAlign);
		putLe(h, 32, 2, blockAlign);
		putLe(h, 34, 2, bits);
		ascii(h, 36, "data");
		putLe(h, 40, 4, dataLength);
		return h;
	}

	private static void ascii(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putLe(byte[] b, int at, int n, long v) {
		for (int i = 0; i < n; i++) {
			// Least significant byte first; bits beyond n bytes are dropped.
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	private static long le(byte[] b, int at, int n) {
		long v = 0;
		// Reads from the highest byte down, so b[at] ends up least significant: bytes 0x10, 0x00
		// read as 16.
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[at + i] & 0xFF);
		}
		return v;
	}

	private static void copy(RandomAccessFile in, OutputStream out, long from, long length) throws IOException {
		byte[] buf = new byte[8192];
		in.seek(from);
		while (length > 0) {
			// Reads at most a buffer or what is left; an early end of file is an error, not a
			// short copy.
			int n = in.read(buf, 0, (int) Math.min(buf.length, length));
			if (n < 0) {
				throw new IOException("Unexpected end of file");
			}
			out.write(buf, 0, n);
			length -= n;
		}
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			// skip may move fewer bytes than asked; a result of zero or less is treated as end of
			// file so the loop cannot spin.
			if (skipped <= 0) {
				throw new IOException("Unexpected end of file");
			}
			n -= skipped;
		}
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		int done = 0;
		while (done < b.length) {
			int n = in.read(b, done, b.length - done);
			if (n < 0) {
				throw new IOException("Unexpected end of file");
			}
			done += n;
		}
	}
}
