/*
 * Lets the user choose a time range of an audio file, play it, and save it as a new file with a
 * media store row, or first record one from the microphone. onCreate wires the buttons and, unless
 * the intent data is the word record, loads the file named by the data; loadFile reads it through
 * AudioClip and fills the start and end boxes. Playback starts a MediaPlayer at the start mark and
 * is checked every 100 ms on the UI thread until the end mark. Recording writes 16-bit mono PCM
 * from a worker thread into a WAV file whose header is rewritten on stop, and that file is then
 * loaded. Saving cuts the range to a free name in the folder for the chosen type, inserts a media
 * store row, and for ringtones and notifications offers to make it the default.
 */
package com.talnono.freemusic.ringdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talnono.freemusic.Constants;
import com.talnono.freemusic.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Cuts a part of an MP3 or WAV file (or of a recording from the microphone, when
 * started with data "record") and saves it as a ringtone, notification, alarm or
 * music file with its media store row, then offers to make it the default.
 */
public class RingdroidEditActivity extends Activity {
	static final String AUDIO_DIR = "/sdcard/media/audio/";
	static final String RECORD_PATH = AUDIO_DIR + "recording.wav";
	static final int RECORD_RATE = 44100;
	// positions in the ringtone_type spinner, and the folders they save to
	static final int TYPE_MUSIC = 0;
	static final int TYPE_ALARM = 1;
	static final int TYPE_NOTIFICATION = 2;
	static final int TYPE_RINGTONE = 3;
	/**
	 * Indexed by the TYPE_ constants, so the order must match the spinner entries built in
	 * askNameAndType.
	 */
	static final String[] TYPE_DIRS = { "music/", "alarms/", "notifications/", "ringtones/" };

	AudioClip mClip;
	String mTitle;
	TextView mInfo;
	EditText mStartText;
	EditText mEndText;
	Button mPlayButton;
	Button mRecordButton;
	MediaPlayer mPlayer;
	/**
	 * End of the range being played, in seconds; mWatchPlayer compares it with the player's
	 * position in milliseconds.
	 */
	double mPlayEnd;
	final Handler mHandler = new Handler();
	AudioRecord mRecorder;
	RandomAccessFile mRecordOut;
	Thread mRecordThread;
	/**
	 * volatile because the UI thread clears mRecording while the recording thread reads it, and
	 * the recording thread sets mRecordFailed for the UI thread to read after join.
	 */
	volatile boolean mRecording;
	volatile boolean mRecordFailed;

	/**
	 * Re-posts itself every 100 ms while playing and stops playback once the player has finished
	 * or reached mPlayEnd; with mPlayEnd 12.5 it stops at 12500 ms or later.
	 */
	final Runnable mWatchPlayer = new Runnable() {
		public void run() {
			if (mPlayer == null) {
				return;
			}
			if (!mPlayer.isPlaying() || mPlayer.getCurrentPosition() >= mPlayEnd * 1000) {
				stopPlaying();
			} else {
				mHandler.postDelayed(this, 100);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		mInfo = (TextView) findViewById(R.id.info);
		mStartText = (EditText) findViewById(R.id.starttext);
		mEndText = (EditText) findViewById(R.id.endtext);
		mPlayButton = (Button) findViewById(R.id.play);
		mRecordButton = (Button) findViewById(R.id.record);

		findViewById(R.id.mark_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPlayer != null) {
					// The mark buttons copy the current play position, in seconds with two
					// decimals, into the boxes; they do nothing while nothing plays.
					mStartText.setText(format(mPlayer.getCurrentPosition() / 1000.0));
				}
			}
		});
		findViewById(R.id.mark_end).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPlayer != null) {
					mEndText.setText(format(mPlayer.getCurrentPosition() / 1000.0));
				}
			}
		});
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPlayer != null) {
					stopPlaying();
				} else {
					startPlaying();
				}
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askNameAndType();
			}
		});
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One button toggles recording; after a good stop the recording is loaded like any
				// other file.
				if (mRecorder == null) {
					startRecording();
				} else if (stopRecording()) {
					loadFile(new File(RECORD_PATH));
				} else {
					showError(R.string.record_error);
				}
			}
		});

		Uri data = getIntent().getData();
		// Record mode loads no file and keeps the record button visible; there is nothing to play
		// or save until a recording is made.
		if (data != null && "record".equals(data.toString())) {
			return;
		}
		mRecordButton.setVisibility(View.GONE);
		// A title from the caller is kept; loadFile falls back to the file name only when none was
		// given.
		mTitle = getIntent().getStringExtra(Constants.BUNDLE_MUSIC_NAME);
		// The data string is used directly as a file path.
		loadFile(new File(data.toString()));
	}

	@Override
	protected void onDestroy() {
		// Releases the player and, if a recording is running, finishes it, so neither the recorder
		// nor its thread outlives the screen.
		stopPlaying();
		if (mRecorder != null) {
			stopRecording();
		}
		super.onDestroy();
	}

	static String format(double seconds) {
		// Locale.US fixes the decimal point, so 3.5 becomes "3.50" in every locale.
		return String.format(Locale.US, "%.2f", seconds);
	}

	void showError(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.alert_title_failure).setMessage(message)
				.setPositiveButton(R.string.alert_ok_button, null).show();
	}

	void loadFile(File file) {
		try {
			// A failed read clears mClip, so play and save then report a read error instead of
			// using an earlier clip.
			mClip = AudioClip.read(file);
		} catch (IOException e) {
			mClip = null;
			showError(R.string.read_error);
			return;
		}
		if (mTitle == null) {
			// Drops only the last extension: "song.live.mp3" becomes "song.live".
			mTitle = file.getName().replaceFirst("\\.[^.]*$", "");
		}
		mInfo.setText(mTitle + "  " + getString(R.string.time_seconds, format(mClip.mDuration)));
		mStartText.setText(format(0));
		mEndText.setText(format(mClip.mDuration));
	}

	/** The chosen start and end in seconds, or null (with a message) if there is no such part. */
	double[] getSelection() {
		if (mClip == null) {
			showError(R.string.read_error);
			return null;
		}
		double start = parse(mStartText);
		// The end is capped at the clip's length.
		double end = Math.min(parse(mEndText), mClip.mDuration);
		// Written as !(end > start) so a NaN from an unreadable box also fails; start 5 with end 5
		// is rejected as too small.
		if (!(end > start) || start < 0) {
			showError(R.string.too_small_error);
			return null;
		}
		return new double[] { start, end };
	}

	static double parse(EditText text) {
		try {
			// A comma is taken as the decimal separator, so "2,5" reads as 2.5; anything
			// unparsable gives NaN.
			return Double.parseDouble(text.getText().toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	void startPlaying() {
		double[] selection = getSelection();
		if (selection == null) {
			return;
		}
		try {
			// mPlayer is set before prepare, so stopPlaying in the catch releases a player that
			// failed halfway.
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(mClip.mFile.getPath());
			mPlayer.prepare();
			// seekTo takes milliseconds: 2.5 s becomes 2500.
			mPlayer.seekTo((int) (selection[0] * 1000));
			mPlayer.start();
		} catch (Exception e) {
			stopPlaying();
			showError(R.string.play_error);
			return;
		}
		mPlayEnd = selection[1];
		mPlayButton.setText(R.string.stop);
		mHandler.postDelayed(mWatchPlayer, 100);
	}

	void stopPlaying() {
		// The watcher is removed first so it cannot run after the player is gone; the method also
		// works when nothing plays, which onDestroy and startRecording rely on.
		mHandler.removeCallbacks(mWatchPlayer);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPlayButton.setText(R.string.play);
	}

	void askNameAndType() {
		final double[] selection = getSelection();
		if (selection == null) {
			return;
		}
		stopPlaying();
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.file_save_title);
		dialog.setContentView(R.layout.file_save);
		final EditText name = (EditText) dialog.findViewById(R.id.filename);
		name.setText(mTitle);
		final Spinner type = (Spinner) dialog.findViewById(R.id.ringtone_type);
		ArrayAdapter<String> types = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				new String[] { getString(R.string.type_music), getString(R.string.type_alarm),
						getString(R.string.type_notification), getString(R.string.type_ringtone) });
		types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(types);
		type.setSelection(TYPE_RINGTONE);
		dialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The range was read when the dialog opened, so edits to the boxes while it is
				// open are not used.
				save(name.getText().toString().trim(), type.getSelectedItemPosition(), selection[0], selection[1]);
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	void save(String title, final int type, double start, double end) {
		File dir = new File(AUDIO_DIR + TYPE_DIRS[type]);
		dir.mkdirs();
		// Characters not allowed in file names become underscores: "a/b?" becomes "a_b_".
		String base = title.replaceAll("[\\\\/:*?\"<>|]", "_");
		File out = null;
		// Tries the base name, then "base 2" up to "base 99"; if all of them exist the save is
		// refused.
		for (int i = 1; i < 100 && out == null; i++) {
			File candidate = new File(dir, (i == 1 ? base : base + " " + i) + mClip.getExtension());
			if (!candidate.exists()) {
				out = candidate;
			}
		}
		if (out == null) {
			showError(R.string.no_unique_filename);
			return;
		}
		double length;
		try {
			mClip.cut(out, start, end);
			// The new file is read back for the duration stored in its row; a cut of whole MP3
			// frames can differ slightly from end - start.
			length = AudioClip.read(out).mDuration;
		} catch (IOException e) {
			// A failed cut or read-back removes the partly written file.
			out.delete();
			showError(R.string.write_error);
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, out.getPath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, out.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mClip.getMimeType());
		values.put(MediaStore.MediaColumns.SIZE, out.length());
		// The duration column is in milliseconds: 2.3456 s becomes 2346.
		values.put(MediaStore.Audio.Media.DURATION, (int) Math.round(length * 1000));
		// Exactly one of the four flags is 1, the one for the chosen type.
		values.put(MediaStore.Audio.Media.IS_MUSIC, type == TYPE_MUSIC ? 1 : 0);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == TYPE_ALARM ? 1 : 0);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == TYPE_NOTIFICATION ? 1 : 0);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == TYPE_RINGTONE ? 1 : 0);
		final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			out.delete();
			showError(R.string.write_error);
			return;
		}
		// Music and alarms finish at once; only ringtones and notifications get the make-default
		// choice.
		if (type != TYPE_RINGTONE && type != TYPE_NOTIFICATION) {
			Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.alert_title_success);
		dialog.setContentView(R.layout.after_save_action);
		dialog.findViewById(R.id.button_make_default).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// type and uri are final so this listener can use them after save returns.
				boolean ringtone = type == TYPE_RINGTONE;
				RingtoneManager.setActualDefaultRingtoneUri(RingdroidEditActivity.this,
						ringtone ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION, uri);
				Toast.makeText(RingdroidEditActivity.this, ringtone ? R.string.default_ringtone_success_message
						: R.string.default_notification_success_message, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				finish();
			}
		});
		dialog.findViewById(R.id.button_do_nothing).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	void startRecording() {
		stopPlaying();
		// The buffer is at least 4096 bytes or the platform minimum for 44.1 kHz mono 16-bit;
		// AudioRecord is given twice that and each read fills one buffer's worth.
		int size = Math.max(4096, AudioRecord.getMinBufferSize(RECORD_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT));
		try {
			new File(AUDIO_DIR).mkdirs();
			mRecordOut = new RandomAccessFile(RECORD_PATH, "rw");
			// Truncates an earlier recording, then writes a header with data length 0 that
			// stopRecording rewrites.
			mRecordOut.setLength(0);
			mRecordOut.write(AudioClip.wavHeader(1, RECORD_RATE, 16, 0));
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size * 2);
			if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioRecord not initialized");
			}
			mRecorder.startRecording();
		} catch (Exception e) {
			// endRecording releases whatever was made before the failure and sets mRecorder back
			// to null, so the next tap starts recording again.
			endRecording();
			showError(R.string.record_error);
			return;
		}
		// The old clip is dropped, so play and save report a read error until the recording is
		// loaded.
		mClip = null;
		mRecording = true;
		mRecordFailed = false;
		// The thread works on these local copies, since endRecording later sets the fields to
		// null.
		final AudioRecord recorder = mRecorder;
		final RandomAccessFile out = mRecordOut;
		final byte[] buffer = new byte[size];
		mRecordThread = new Thread() {
			public void run() {
				try {
					while (mRecording) {
						int n = recorder.read(buffer, 0, buffer.length);
						// A negative count is an AudioRecord error code; it ends the thread and
						// marks the recording failed.
						if (n < 0) {
							mRecordFailed = true;
							return;
						}
						out.write(buffer, 0, n);
					}
				} catch (IOException e) {
					mRecordFailed = true;
				}
			}
		};
		mRecordThread.start();
		mRecordButton.setText(R.string.stop);
	}

	/** Stops the recording and completes its WAV file; false if it failed. */
	boolean stopRecording() {
		// Clearing the flag and stopping the recorder let the thread's read return and its loop
		// end; join then waits for the last write before the header is rewritten.
		mRecording = false;
		mRecorder.stop();
		try {
			mRecordThread.join();
			// Data length is file size minus the 44-byte header: 88244 bytes give 88200, one
			// second of 16-bit mono at 44100 Hz.
			long length = mRecordOut.length() - 44;
			mRecordOut.seek(0);
			mRecordOut.write(AudioClip.wavHeader(1, RECORD_RATE, 16, length));
		} catch (Exception e) {
			mRecordFailed = true;
		}
		endRecording();
		mRecordButton.setText(R.string.button_start_record_activity);
		return !mRecordFailed;
	}

	/**
	 * Releases the recorder and closes the file, checking each for null, so it also tidies up
	 * after a start that failed partway.
	 */
	void endRecording() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		try {
			if (mRecordOut != null) {
				mRecordOut.close();
			}
		} catch (IOException e) {
			mRecordFailed = true;
		}
		mRecordOut = null;
	}
}
