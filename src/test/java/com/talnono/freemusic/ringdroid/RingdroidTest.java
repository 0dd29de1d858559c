package com.talnono.freemusic.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnono.freemusic.Constants;
import com.talnono.freemusic.R;
import com.talnono.freemusic.standin.Device;
import com.talnono.freemusic.standin.Mp3Maker;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    final List<File> before = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        Mp3Maker.write(song, 10);
        list(AUDIO, before);
    }

    @After
    public void tearDown() {
        List<File> now = new ArrayList<>();
        list(AUDIO, now);
        now.removeAll(before);
        for (File f : now) f.delete();
        song.delete();
        new File("/sdcard/music/ringdroid-other.mp3").delete();
    }

    static void list(File dir, List<File> into) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            if (f.isDirectory()) list(f, into); else into.add(f);
        }
    }

    static Intent edit(String data) {
        return new Intent(Intent.ACTION_EDIT, Uri.parse(data)).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), RingdroidEditActivity.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Saves the selection under name as a ringtone (the type shown first); returns the file-save dialog. */
    static Dialog save(Activity editor, String name) {
        editor.findViewById(R.id.save).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.filename)).setText(name);
        d.findViewById(R.id.save).performClick();
        return d;
    }

    static Cursor row(File file) {
        Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "is_ringtone", "is_music" },
                "_data = ?", new String[] { file.getPath() }, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void selectListsFiltersAndOpensEditor() throws Exception {
        Mp3Maker.write(new File("/sdcard/music/ringdroid-other.mp3"), 1);
        Device.scan();
        RingdroidSelectActivity select = Robolectric.buildActivity(RingdroidSelectActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        ListView list = select.getListView();
        assertTrue(list.getAdapter().getCount() >= 2);
        set(select, R.id.search_filter, "ringdroid-test");
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(song.getPath(), next.getData().toString());
    }

    @Test
    public void editorCutsMp3AndMakesDefaultRingtone() throws Exception {
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class,
                edit(song.getPath()).putExtra(Constants.BUNDLE_MUSIC_NAME, "Song")).setup().get();
        assertEquals("10.00", text(editor, R.id.endtext));
        set(editor, R.id.starttext, "2");
        set(editor, R.id.endtext, "5");
        editor.findViewById(R.id.play).performClick();
        assertEquals("Stop", text(editor, R.id.play));
        save(editor, "ringdroid cut");
        File out = new File(AUDIO, "ringtones/ringdroid cut.mp3");
        int frames = (int) (5000 / Mp3Maker.FRAME_MILLIS) - (int) (2000 / Mp3Maker.FRAME_MILLIS) + 1;
        assertEquals(frames * Mp3Maker.FRAME_SIZE, out.length());
        assertEquals(frames, new MP3AudioHeader(out).getNumberOfFrames());
        Cursor c = row(out);
        assertEquals(1, c.getInt(1));
        assertEquals(0, c.getInt(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone.toString().endsWith("/" + c.getLong(0)));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void recordsThenCutsTheRecording() throws Exception {
        final int total = 3 * 44100 * 2;
        final int[] given = { 0 };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                int n = Math.min(size, total - given[0]) & ~1;
                for (int i = 0; i < n; i += 2) {
                    short v = (short) (8000 * Math.sin((given[0] + i) / 2 * 2 * Math.PI * 440 / 44100));
                    b[off + i] = (byte) v;
                    b[off + i + 1] = (byte) (v >> 8);
                }
                given[0] += n;
                return n;
            }
        });
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class,
                edit("record").putExtra("was_get_content_intent", true)).setup().get();
        editor.findViewById(R.id.record).performClick();
        for (int i = 0; i < 200 && given[0] < total; i++) Thread.sleep(10);
        editor.findViewById(R.id.record).performClick();
        assertEquals("3.00", text(editor, R.id.endtext));
        set(editor, R.id.starttext, "1");
        set(editor, R.id.endtext, "2");
        save(editor, "ringdroid rec");
        File out = new File(AUDIO, "ringtones/ringdroid rec.wav");
        assertEquals(44 + 44100 * 2, out.length());
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        RandomAccessFile f = new RandomAccessFile(out, "r");
        f.readFully(head.array());
        f.close();
        assertEquals(36 + 44100 * 2, head.getInt(4));
        assertEquals(44100 * 2, head.getInt(40));
        assertEquals(1, row(out).getInt(1));
    }

    @Test
    public void refusesBadSelectionEmptyNameAndUnreadableFile() throws Exception {
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class, edit(song.getPath())).setup().get();
        set(editor, R.id.starttext, "5");
        set(editor, R.id.endtext, "2");
        editor.findViewById(R.id.save).performClick();
        assertEquals(editor.getString(R.string.too_small_error), alert());
        set(editor, R.id.starttext, "2");
        set(editor, R.id.endtext, "5");
        Dialog saveDialog = save(editor, "  ");
        assertEquals(editor.getString(R.string.empty_name_error), alert());
        assertTrue(saveDialog.isShowing());
        List<File> now = new ArrayList<>();
        list(AUDIO, now);
        assertEquals(new HashSet<>(before), new HashSet<>(now));

        File text = new File("/sdcard/music/ringdroid-test-song.txt");
        Files.write(text.toPath(), "not audio".getBytes());
        try {
            Robolectric.buildActivity(RingdroidEditActivity.class, edit(text.getPath())).setup();
            assertEquals(editor.getString(R.string.read_error), alert());
        } finally {
            text.delete();
        }
    }
}
