/*
 * Tests the ringtone selector and editor. Device.setUp prepares the device and a 10-second MP3 is
 * written before each test. The editor is opened with an edit intent whose data is a file path or
 * "record", and save() enters the range and the name and clicks through the save dialog. Files
 * under /sdcard/media/audio are found by walking that tree: before holds what existed when the
 * test instance was made, and tearDown deletes anything new plus the two songs. Media-store rows
 * are looked up by path to check their flags.
 */
package com.talnono.freemusic.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.talnono.freemusic.Constants;
import com.talnono.freemusic.R;
import com.talnono.freemusic.standin.Device;
import com.talnono.freemusic.standin.Mp3Maker;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RingdroidTest {
    static final File AUDIO = new File("/sdcard/media/audio");
    final File song = new File("/sdcard/music/ringdroid-test-song.mp3");
    final File other = new File("/sdcard/music/ringdroid-other.mp3");
    /**
     * As a field initializer, this snapshot is taken when the test instance is built, before setUp
     * writes anything.
     */
    final HashSet<File> before = list(AUDIO, new HashSet<File>());

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        Mp3Maker.write(song, 10);
    }

    @After
    public void tearDown() {
        // Only files absent from the snapshot are removed.
        for (File f : list(AUDIO, new HashSet<File>())) if (!before.contains(f)) f.delete();
        song.delete();
        other.delete();
    }

    static HashSet<File> list(File dir, HashSet<File> into) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing directory, and the loop treats that as empty.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) list(files[i], into); else into.add(files[i]);
        }
        return into;
    }

    static Activity editor(String data) {
        // The data string is parsed as a Uri, and the was_get_content_intent extra is set. setup()
        // takes the activity through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(data)).setClass(getApplication(), RingdroidEditActivity.class);
        return Robolectric.buildActivity(RingdroidEditActivity.class, intent.putExtra("was_get_content_intent", true)).setup().get();
    }

    static TextView view(Object in, int id) {
        // Looks the id up in an activity or a dialog. The cast fails if the view is not a
        // TextView.
        return (TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id));
    }

    static String alert() {
        return view(ShadowDialog.getLatestDialog(), android.R.id.message).getText().toString();
    }

    /** Picks start to end and saves it under name as a ringtone (the type offered first). */
    static void save(Activity editor, String start, String end, String name) {
        view(editor, R.id.starttext).setText(start);
        view(editor, R.id.endtext).setText(end);
        editor.findViewById(R.id.save).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // When the latest dialog has no name field, as when the range is refused and an alert
        // shows, nothing more is clicked.
        if (view(d, R.id.filename) != null) {
            view(d, R.id.filename).setText(name);
            d.findViewById(R.id.save).performClick();
        }
    }

    static Cursor row(File file) {
        // Finds the media-store row by file path. The cursor is returned open, on its first row.
        Cursor c = getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "is_ringtone", "is_music" }, "_data = ?", new String[] { file.getPath() }, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void selectListsFiltersAndOpensEditor() throws Exception {
        Mp3Maker.write(other, 1);
        Device.scan();
        RingdroidSelectActivity select = Robolectric.buildActivity(RingdroidSelectActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        ListView list = select.getListView();
        // The two written MP3s are counted, and other audio on the card may add more.
        assertTrue(list.getAdapter().getCount() >= 2);
        view(select, R.id.search_filter).setText("ringdroid-test");
        // The filter text narrows the list to the one file whose name contains it.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), next.getComponent().getClassName());
        // The editor receives the file path itself as its data.
        assertEquals(song.getPath(), next.getData().toString());
    }

    @Test
    public void editorCutsMp3AndMakesDefaultRingtone() throws Exception {
        Activity editor = editor(song.getPath());
        // The end field starts at the full length, 10.00 seconds.
        assertEquals("10.00", view(editor, R.id.endtext).getText().toString());
        editor.findViewById(R.id.play).performClick();
        assertEquals("Stop", view(editor, R.id.play).getText().toString());
        save(editor, "2", "5", "ringdroid cut");
        File out = new File(AUDIO, "ringtones/ringdroid cut.mp3");
        // Whole frames from the one holding 2 s through the one holding 5 s are counted, both ends
        // included, each frame FRAME_SIZE bytes long.
        int frames = (int) (5000 / Mp3Maker.FRAME_MILLIS) - (int) (2000 / Mp3Maker.FRAME_MILLIS) + 1;
        assertEquals(frames * Mp3Maker.FRAME_SIZE, out.length());
        assertEquals(frames, new MP3AudioHeader(out).getNumberOfFrames());
        Cursor c = row(out);
        // A saved ringtone is flagged is_ringtone 1 and is_music 0.
        assertEquals(1, c.getInt(1));
        assertEquals(0, c.getInt(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE);
        // Making it the default sets a ringtone URI that ends in the row's _id.
        assertTrue(ringtone.toString().endsWith("/" + c.getLong(0)));
    }

    @Test
    public void recordsThenCutsTheRecording() throws Exception {
        final int[] left = { 3 * 44100 * 2 }; // 3 s of 16-bit mono
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // Reads are rounded down to whole 16-bit samples and end when the three seconds
                // run out. Each sample's high byte follows a falling ramp.
                int n = Math.min(size, left[0]) & ~1;
                for (int i = 0; i < n; i += 2) b[off + i + 1] = (byte) (left[0] - i); // a ramp
                left[0] -= n;
                return n;
            }
        });
        Activity editor = editor("record");
        editor.findViewById(R.id.record).performClick();
        // Waits up to about two seconds for the recorder to use up the source, then stops
        // recording.
        for (int i = 0; i < 200 && left[0] > 0; i++) Thread.sleep(10);
        editor.findViewById(R.id.record).performClick();
        assertEquals("3.00", view(editor, R.id.endtext).getText().toString());
        save(editor, "1", "2", "ringdroid rec");
        RandomAccessFile out = new RandomAccessFile(new File(AUDIO, "ringtones/ringdroid rec.wav"), "r");
        // The range 1 to 2 s is one second, 44100 two-byte samples, plus the 44-byte WAV header.
        assertEquals(44 + 44100 * 2, out.length());
        out.seek(4);
        // Offset 4 holds the RIFF size in little-endian order, so the big-endian readInt is
        // reversed. The value is the file length less 8.
        assertEquals(36 + 44100 * 2, Integer.reverseBytes(out.readInt()));
        out.seek(40);
        // Offset 40 holds the data chunk size, the sample bytes alone.
        assertEquals(44100 * 2, Integer.reverseBytes(out.readInt()));
        out.close();
        assertEquals(1, row(new File(AUDIO, "ringtones/ringdroid rec.wav")).getInt(1));
    }

    @Test
    public void refusesBadSelectionAndUnreadableFile() throws Exception {
        Activity editor = editor(song.getPath());
        // A start after the end is refused with the too-small alert, and no file is written.
        save(editor, "5", "2", "ringdroid bad");
        assertEquals(editor.getString(R.string.too_small_error), alert());
        assertEquals(before, list(AUDIO, new HashSet<File>()));
        // A text file under an .mp3 name fails to load and shows the read-error alert.
        Files.write(other.toPath(), "not audio".getBytes());
        editor(other.getPath());
        assertEquals(editor.getString(R.string.read_error), alert());
    }
}
