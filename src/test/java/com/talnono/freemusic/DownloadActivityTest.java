/*
 * Exercises the download screen and the rules of a download. It checks which links each search
 * engine gives and which one is picked, and saving under a free file name with ID3 tags and a
 * media store entry. It also checks that dead, short, text and image answers are refused, how save
 * names are built, and the preview player. The open helper builds the activity with the extras a
 * search row passes and picks link 0. The links, tags and status helpers turn the link list, a
 * file's tags and the download notification into strings to compare. After each test the play
 * service is stopped and every DlTest file in the music folder is deleted.
 */
package com.talnono.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talnono.freemusic.standin.Mp3Maker;
import com.talnono.freemusic.standin.Phone;
import com.talnono.freemusic.standin.WebStandIn;

import java.io.File;
import java.util.HashMap;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Links, download and preview, and the download's rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * One link entry: %d picks the mirror host and %s the path, and each entry ends in ;; so two
     * formatted entries joined give a two-link list, dl0 then dl1.
     */
    static final String DL = "http://dl%d.mp3-mirror.example/%s/2.mp3;;";
    static final File DIR = new File("/sdcard/music");
    Phone phone;

    @Before
    public void start() {
        phone = Phone.start(null);
    }

    @After
    public void clean() {
        phone.app().stopService(new Intent(phone.app(), PlayService.class));
        // Only names starting with DlTest are deleted, so any file these tests write must keep
        // that prefix or it survives into later tests.
        for (File f : DIR.listFiles()) {
            if (f.getName().startsWith("DlTest")) {
                f.delete();
            }
        }
    }

    /** DownloadActivity as SearchActivity.startDownload starts it for an engine 1 row; link 0 picked. */
    DownloadActivity open(String links) {
        Intent i = new Intent(phone.app(), DownloadActivity.class).putExtra("BUNDLE_MUSIC_NAME", "DlTest Song")
                .putExtra("BUNDLE_MUSIC_LINK", links).putExtra("BUNDLE_SINGER_NAME", "Anna Lee").putExtra("BUNDLE_ALBUM_NAME", "")
                .putExtra("BUNDLE_MUSIC_SIZE", "3.11M").putExtra("SEARCH_ENGINE", 1).putExtra("BUNDLE_NEW_TASK", true);
        // setup runs create through resume, so the link list view exists before it is clicked.
        DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, i).setup().get();
        // Picks link 0 before returning, so every test starts with the first link chosen.
        d.mLinksView.performItemClick(null, 0, 0);
        return d;
    }

    /** "engine link link ...", the picked link starred. */
    static String links(DownloadActivity d) {
        StringBuilder b = new StringBuilder(d.m_nSearchEngine + " ");
        for (HashMap<String, Object> row : d.mLinksList) {
            b.append(row.get("ONE_ALINK")).append(row.get("CHOICE_ICON").equals(R.drawable.btn_radio_on) ? "* " : " ");
        }
        return b.toString().replace("http://", "").replace(".mp3-mirror.example", "").trim();
    }

    static String tags(File file) throws Exception {
        // Joins title, artist, album and genre with |, so an empty field leaves an empty slot
        // between bars.
        Tag t = AudioFileIO.read(file).getTag();
        return t.getFirst(FieldKey.TITLE) + "|" + t.getFirst(FieldKey.ARTIST) + "|" + t.getFirst(FieldKey.ALBUM) + "|"
                + t.getFirst(FieldKey.GENRE);
    }

    /** The download notification's status and its colour, for a file name. */
    String status(String saveName) {
        Context app = phone.app();
        // Inflates each active notification's custom view and matches it by the file name it
        // shows; null means no notification shows that name.
        for (StatusBarNotification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()) {
            View v = n.getNotification().contentView.apply(app, new FrameLayout(app));
            TextView status = v.findViewById(R.id.download_status);
            if (saveName.equals(((TextView) v.findViewById(R.id.download_name)).getText().toString())) {
                int color = status.getCurrentTextColor();
                // Adds green or red only when the status text uses one of those colours, so a
                // status in any other colour comes back as bare text such as Downloading.
                return status.getText() + (color == app.getColor(R.color.green) ? " green" : color == app.getColor(R.color.red) ? " red" : "");
            }
        }
        return null;
    }

    @Test
    public void linksComeFromEachEnginesSourceAndATapPicksOne() {
        // Searching love and opening a result ends on engine 0's three mirrors, with the first one
        // picked.
        phone.does("tap btn_search; type et_name love; tap btn_search; wait; row 1; wait; row 2; row 0");
        assertEquals("0 dl0/song/2.mp3* dl1/song/2.mp3 dl2/song/2.mp3", links((DownloadActivity) phone.top()));
        // engine B: parser 2's rows read their link page (its titled preview clip is no download link)
        phone.does("back; tap btn_engine; item Engine B; wait; row 0; wait");
        assertEquals("2 dl1/song/1.mp3 dl2/song/1.mp3", links((DownloadActivity) phone.top()));
        phone.does("back; row 7; wait"); // parser 1's row carries its links
        assertEquals("1 dl1/song/1.mp3 dl2/song/1.mp3", links((DownloadActivity) phone.top()));
    }

    @Test
    public void downloadGetsThePickedLinkUnderAFreeNameTagsAndScansIt() throws Exception {
        // DlTest_Song.mp3 already exists, so the download must take DlTest_Song(1).mp3, and its
        // notification shows DlTest Song(1).
        Mp3Maker.write(new File(DIR, "DlTest_Song.mp3"), 1);
        DownloadActivity d = open(String.format(DL + DL, 0, "song", 1, "song")); // dl0 is dead
        // Link 1 is picked because link 0 points at the dead mirror.
        d.mLinksView.performItemClick(null, 1, 1);
        d.findViewById(R.id.btn_download).performClick();
        assertEquals("Downloading", status("DlTest Song(1)"));
        phone.waitIdle();
        File file = new File(DIR, "DlTest_Song(1).mp3");
        // More than 3,000,000 bytes, in line with the 3.11M size passed by open.
        assertTrue(file.length() > 3000000);
        // Spaces in title and artist become underscores, the empty album is written as unknown and
        // the genre as unknow, exactly as those strings stand.
        assertEquals("DlTest_Song|Anna_Lee|unknown|unknow", tags(file));
        // Looks the file up by path in the media store to show it was scanned; the cursor is
        // closed after the read.
        Cursor c = d.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "title" }, "_data=?",
                new String[] { file.getPath() }, null);
        assertTrue(c.moveToFirst());
        assertEquals("DlTest_Song", c.getString(0));
        c.close();
        assertEquals("Completed green", status("DlTest Song(1)"));
    }

    @Test
    public void deadTextImageAndShortAnswersAreRefusedAndTheFileGoes() throws Exception {
        DownloadActivity d = open(String.format(DL + DL, 0, "song", 1, "song")); // dl0: dead (404 text/html)
        // A task built on a throwaway path; download is called with single URLs, so each refusal
        // is checked on its own, and onPreExecute runs first so its notification is set up.
        DownloadActivity.DownloadTask task = d.new DownloadTask("x", "x", "", "", "", new File(DIR, "DlTest_x.mp3").getPath());
        task.onPreExecute(); // its notification shows the progress
        assertFalse(task.download("http://dl1.mp3-mirror.example/clip/2.mp3")); // a 30 s clip
        // The same served body is asked for three times, differing only in the type parameter: the
        // text and image answers are refused and only audio/mpeg is accepted.
        HttpServer site = TestSite.serve(Mp3Maker.frames(3000)); // 1.19 MiB
        try {
            assertFalse(task.download("http://site.example/a?type=text/plain"));
            assertFalse(task.download("http://site.example/a?type=image/jpeg"));
            assertTrue(task.download("http://site.example/a?type=audio/mpeg"));
        } finally {
            site.stop(0);
            // WebStandIn.start runs again after the local server stops, so the mirror URLs used
            // below answer as before.
            WebStandIn.start();
        }
        // The real download now uses link 0, the dead mirror: the name is taken at once, deleted
        // after the failure, and the notification ends Failed in red.
        d.findViewById(R.id.btn_download).performClick();
        assertTrue(new File(DIR, "DlTest_Song.mp3").exists()); // the name is reserved at once
        phone.waitIdle();
        assertFalse(new File(DIR, "DlTest_Song.mp3").exists());
        assertEquals("Failed red", status("DlTest Song"));
    }

    @Test
    public void id3TagsGoOverAnOldTagKeepingItsOtherFields() throws Exception {
        File file = Mp3Maker.write(new File(DIR, "DlTest_tags.mp3"), 2); // a file without tag: see the download test
        AudioFile f = AudioFileIO.read(file);
        f.getTagOrCreateAndSetDefault().setField(FieldKey.GENRE, "Jazz");
        f.getTag().setField(FieldKey.TITLE, "Old");
        f.commit();
        // The title It's "Me" loses its apostrophe and quotes, the empty artist becomes unknown,
        // and Album is set. The old title is replaced while the old genre Jazz stays.
        open("").new DownloadTask("s", "It's \"Me\"", "", "", "Album", file.getPath()).writeId3Tags();
        assertEquals("Its Me|unknown|Album|Jazz", tags(file));
    }

    @Test
    public void saveNamesAreNumberedAndSpecialCharsReplaced() throws Exception {
        DownloadActivity d = open("");
        // A free name comes back unchanged; with name.mp3 and name(1).mp3 present, the next
        // number, (2), is used.
        assertEquals("DlTest_n", d.GetSaveName("DlTest_n"));
        Mp3Maker.write(new File(DIR, "DlTest_n.mp3"), 1);
        Mp3Maker.write(new File(DIR, "DlTest_n(1).mp3"), 1);
        assertEquals("DlTest_n(2)", d.GetSaveName("DlTest_n"));
        // A name of only spaces gives null.
        assertNull(d.GetSaveName("  "));
        // Each of / : * ? < > | " and the space becomes an underscore.
        assertEquals("a_b_c_d_e_f_g_h_i_j", d.replaceSpecialChar("a/b:c*d?e<f>g|h\"i j"));
    }

    @Test
    public void previewPlaysTheLinkAndPausesThePlayerUntilClosed() throws Exception {
        HashMap<String, Object> song = new HashMap<String, Object>();
        song.put("MUSIC_NAME", "DlTest play");
        song.put("SINGER_NAME", "x");
        song.put("ALBUM_NAME", "y");
        song.put("FILE_PATH", Mp3Maker.write(new File(DIR, "DlTest_play.mp3"), 60).getPath());
        // Puts a song on the shared play list and opens the player at position 0, so the service
        // is already playing when the preview starts.
        MyApp.mPlayList.add(song);
        Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("BUNDLE_SONG_POSITION", 0)).setup();
        phone.waitIdle();
        assertTrue(MyApp.mPlayService.isPlaying());
        DownloadActivity d = open(String.format(DL, 1, "song"));
        d.findViewById(R.id.btn_preview).performClick();
        phone.waitIdle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(d.getString(R.string.dialog_preview_title), shadowOf(dialog).getTitle().toString());
        // Opening the preview pauses the play service, while the preview's own player is started
        // on the picked link's URL.
        assertFalse(MyApp.mPlayService.isPlaying());
        // mPreviewTaskRef holds the running preview task, and its mp is the player whose shadow
        // state is read.
        ShadowMediaPlayer preview = shadowOf(d.mPreviewTaskRef.get().mp);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        assertEquals(DataSource.toDataSource("http://dl1.mp3-mirror.example/song/2.mp3"), preview.getDataSource());
        // The negative button closes the dialog, and the service plays again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.waitIdle();
        assertFalse(dialog.isShowing());
        assertTrue(MyApp.mPlayService.isPlaying());
    }
}
