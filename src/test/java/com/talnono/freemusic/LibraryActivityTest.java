/*
 * Tests the library screens. These are the four top rows (download folder, all songs, artists,
 * albums), the artist and album song lists, sorting and refresh, and a song's options from playing
 * to deleting. Further tests cover what deleting does to the playing song, stored sort orders, and
 * the size and rounding helpers. Four tagged songs are written before each test, one of them
 * outside the download folder. titles() reads the shared LibraryActivity.mFileList and keeps only
 * this class's songs, so other files on the card don't change the expected strings. leakedCursors
 * installs a StrictMode policy that gathers the messages of leaked SQLite objects.
 */
package com.talnono.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.os.strictmode.Violation;

import com.talnono.freemusic.ringdroid.RingdroidEditActivity;
import com.talnono.freemusic.standin.Device;
import com.talnono.freemusic.standin.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The library: its four lists, artists and albums, songs sorted, a song's options. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    static final String ARTIST = "Libt Singer";
    /**
     * files[3] is the only one outside /sdcard/music, and files[4] is written by just two tests;
     * clean deletes all five, then the libt_out folder.
     */
    final File[] files = { new File("/sdcard/music/libt_1.mp3"), new File("/sdcard/music/libt_2.mp3"),
            new File("/sdcard/music/libt_3.mp3"), new File("/sdcard/libt_out/libt_4.mp3"), new File("/sdcard/music/libt_5.mp3") };
    Phone phone;

    @Before
    public void start() throws Exception {
        PlayerActivityTest.reset();
        // newest first: Date (outside the download folder), apple, Banana, cherry
        Songs.mp3(files[0].getPath(), 5, 2, "libt apple", ARTIST, "Libt Album");
        Songs.mp3(files[1].getPath(), 5, 3, "Libt Banana", ARTIST, "Libt Album");
        Songs.mp3(files[2].getPath(), 5, 4, "libt cherry", ARTIST, "Libt Other");
        Songs.mp3(files[3].getPath(), 5, 1, "Libt Date", ARTIST, "Libt Other");
        phone = Phone.start(null);
    }

    @After
    public void clean() {
        // Lets pending work finish before the service is stopped and the files are removed.
        phone.waitIdle();
        phone.app().stopService(new Intent(phone.app(), PlayService.class));
        PlayerActivityTest.reset();
        for (File f : files) {
            f.delete();
        }
        // A folder only deletes once it is empty, so this runs after the files are gone.
        files[3].getParentFile().delete();
    }

    /** The titles of this test's songs that the library lists, in order, without "libt ". */
    static String titles() {
        StringBuilder titles = new StringBuilder();
        for (HashMap<String, Object> row : LibraryActivity.mFileList) {
            String title = row.get("MUSIC_NAME").toString();
            // Matches the libt prefix in any case and cuts its five characters, so "Libt Banana"
            // becomes Banana.
            if (title.toLowerCase().startsWith("libt ")) {
                titles.append(titles.length() > 0 ? " " : "").append(title.substring(5));
            }
        }
        return titles.toString();
    }

    void openArtist() {
        phone.does("tap btn_library; row 2");
        // Row 2 opens the artist list, and the artist's row is then found by name.
        phone.does("row " + Songs.row(ArtistListActivity.mArtistList, "ITEM ARTIST", ARTIST));
    }

    int checkedSort() {
        // The sort dialog's checked radio position.
        return ((AlertDialog) phone.dialog()).getListView().getCheckedItemPosition();
    }

    @Test
    public void fourRowsOpenDownloadFolderAllSongsArtistsAndAlbums() {
        phone.does("tap btn_library; row 0");
        // Row 0 lists only the download folder, so Date, kept in libt_out, is left out; row 1
        // lists all four.
        assertEquals("apple Banana cherry", titles());
        phone.does("back; row 1");
        assertEquals("Date apple Banana cherry", titles()); // rows 2 and 3: artistAndAlbumListsOpenTheirSongs
    }

    /** The cursors that the phone (StrictMode) finds unclosed when they are collected, from now on. */
    static List<String> leakedCursors() {
        // Two rounds of collection and finalization run before the policy is set, so cursors left
        // by earlier tests are reported before the listener exists.
        for (int i = 0; i < 2; i++) { // earlier tests' garbage first
            System.gc();
            System.runFinalization();
        }
        final List<String> leaks = Collections.synchronizedList(new ArrayList<String>());
        // The executor runs the listener on the reporting thread itself, and the list is
        // synchronized because finalizers run on their own thread.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(new Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        }, new StrictMode.OnVmViolationListener() {
            public void onVmViolation(Violation v) {
                leaks.add(v.getMessage());
            }
        }).build());
        return leaks;
    }

    @Test
    public void artistAndAlbumListsOpenTheirSongs() {
        List<String> leaks = leakedCursors();
        openArtist();
        assertEquals("4 songs", ArtistListActivity.mArtistList.get(Songs.row(ArtistListActivity.mArtistList, "ITEM ARTIST", ARTIST))
                .get("ITEM SONGS"));
        assertEquals("Date apple Banana cherry", titles());
        phone.does("back; back; row 3");
        HashMap<String, Object> album = AlbumListActivity.mAlbumList.get(Songs.row(AlbumListActivity.mAlbumList, "ITEM ALBUM", "Libt Album"));
        // Only apple and Banana are in Libt Album.
        assertEquals("2 songs " + ARTIST, album.get("ITEM SONGS") + " " + album.get("ITEM ARTIST"));
        phone.does("row " + AlbumListActivity.mAlbumList.indexOf(album));
        assertEquals("apple Banana", titles());
        // Forces collection so any cursor left open while these lists loaded is finalized and
        // reported; afterwards the lax policy is put back.
        System.gc();
        System.runFinalization();
        assertEquals("[]", leaks.toString());
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    @Test
    public void sortRefreshAndInfo() throws Exception {
        openArtist();
        phone.does("menu Sort");
        // The artist list opens with position 1 checked; choosing Title orders the songs ignoring
        // case: apple Banana cherry Date.
        assertEquals(1, checkedSort());
        phone.does("item Title");
        assertEquals("apple Banana cherry Date", titles());
        Songs.mp3(files[4].getPath(), 5, 0, "libt egg", ARTIST, "Libt Album");
        // A new file is written and scanned, and Refresh adds egg at the end of the title order.
        Device.scan();
        phone.does("menu Refresh");
        assertEquals("apple Banana cherry Date egg", titles());
        phone.does("back; row " + Songs.row(ArtistListActivity.mArtistList, "ITEM ARTIST", ARTIST) + "; menu Sort");
        // After choosing Title, reopening the artist shows position 0 checked. Modify Time then
        // lists newest first, with egg on top.
        assertEquals(0, checkedSort());
        phone.does("item Modify Time");
        assertEquals("egg Date apple Banana cherry", titles());
        // Without the file manager installed, Info's button sends URI_AFM; once that package is
        // installed, the same button opens it instead.
        phone.does("menu Info; button Open File Manager; button OK");
        assertEquals(Constants.URI_AFM, phone.outside.get(0).getDataString());
        phone.install("com.adao.android.afm");
        phone.does("menu Info; button Open File Manager");
        assertEquals("com.adao.android.afm", phone.outside.get(1).getComponent().getPackageName());
    }

    @Test
    public void songOptions() {
        openArtist();
        phone.does("row 1; item Add to Playlist");
        // Adding the same song twice keeps one entry and shows the second toast.
        assertEquals("Add one song to playlist!", ShadowToast.getTextOfLatestToast());
        phone.does("row 1; item Add to Playlist");
        assertEquals("The song is already on playlist!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MyApp.mPlayList.size());
        phone.does("row 2; item Play");
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertEquals("Libt Banana", Songs.playing());
        // Play All puts all four songs on the list and starts from row 1, libt apple; row 0 is
        // Libt Date, the newest.
        phone.does("back; row 1; item Play All");
        assertEquals(4, MyApp.mPlayList.size());
        assertEquals("libt apple", Songs.playing());
        assertTrue(MyApp.mPlayService.isPlaying());

        phone.does("back; row 0; item Edit ID3Tags");
        assertEquals(Id3EditActivity.class, phone.top().getClass());
        String uri = phone.top().getIntent().getStringExtra("uri");
        assertEquals(files[3].getPath() + "|Libt Date|" + ARTIST + "|Libt Other", Songs.store(uri));

        phone.does("back; row 0; item Make ringtone");
        Intent ring = phone.top().getIntent();
        assertEquals(RingdroidEditActivity.class, phone.top().getClass());
        assertEquals(Intent.ACTION_EDIT + " " + files[3].getPath() + " Libt Date",
                ring.getAction() + " " + ring.getDataString() + " " + ring.getStringExtra(Constants.BUNDLE_MUSIC_NAME));

        phone.does("back; row 0; item Send To");
        Intent send = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(files[3]), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting removes the file, its library row, its play-list entry and its media store row,
        // after a confirm dialog naming the song.
        phone.does("row 0; item Delete File");
        assertTrue(Shadows.shadowOf((AlertDialog) phone.dialog()).getMessage().toString().contains("Libt Date"));
        phone.does("button Delete");
        assertFalse(files[3].exists());
        assertEquals("apple Banana cherry", titles());
        assertEquals(3, MyApp.mPlayList.size());
        assertNull(Songs.store(uri));
    }

    @Test
    public void deletingARowBeforeOrAfterKeepsThePlayingSongAndDeletingItPlaysTheNext() throws Exception {
        Songs.mp3(files[4].getPath(), 5, 5, "libt egg", ARTIST, "Libt Album"); // the oldest: the last row
        Device.scan();
        openArtist();
        // The rows are Date, apple, Banana, cherry, egg, with apple playing at position 1.
        // Deleting row 3 (cherry, after it) keeps position 1, and deleting row 0 (Date, before it)
        // moves it to 0.
        phone.does("row 1; item Play All; back; row 3; item Delete File; button Delete");
        assertEquals(1, MyApp.mPlayService.getPosition());
        assertEquals("libt apple", Songs.playing());
        phone.does("row 0; item Delete File; button Delete");
        assertEquals(0, MyApp.mPlayService.getPosition());
        assertEquals("libt apple", Songs.playing());
        // Deleting the playing apple moves on to Banana and keeps playing.
        phone.does("row 0; item Delete File; button Delete");
        assertEquals("Libt Banana", Songs.playing());
        assertTrue(MyApp.mPlayService.isPlaying());
        // Even with repeat mode ONE, deleting the playing Banana moves on to egg, the only song
        // left.
        MyApp.mRepeatMode = MyApp.RepeatMode.ONE;
        phone.does("row 0; item Delete File; button Delete");
        assertEquals("libt egg", Songs.playing());
    }

    @Test
    public void storedArtistAndAlbumOrdersIgnoreCase() { // title and newest first: sortRefreshAndInfo
        openArtist();
        LibraryActivity library = (LibraryActivity) phone.top();
        String[] expected = { "c b A", "c A b" }; // by artist, by album
        for (int sort = 1; sort <= 2; sort++) {
            LibraryActivity.mFileList.clear();
            // Each string is title, artist, album. By artist, ignoring case, x Y z gives c b A; by
            // album, a B c gives c A b.
            for (String r : new String[] { "b Y c", "A z B", "c x a" }) { // title, artist, album
                HashMap<String, Object> row = new HashMap<String, Object>();
                row.put("MUSIC_NAME", "libt " + r.split(" ")[0]);
                row.put("SINGER_NAME", r.split(" ")[1]);
                row.put("ALBUM_NAME", r.split(" ")[2]);
                LibraryActivity.mFileList.add(row);
            }
            // sortBy reads the choice from preferences, so it must be written before sortBy runs.
            library.getSharedPreferences(LibraryActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(LibraryActivity.PREFS_SORT_BY, sort).commit();
            library.sortBy();
            phone.settle();
            assertEquals(expected[sort - 1], titles());
        }
    }

    @Test
    public void fileSizesAndRounding() {
        // Created with new instead of through Robolectric, since only the two helpers are called.
        LibraryActivity library = new LibraryActivity();
        String sizes = "";
        // Below 1024 the size stays in bytes; 1536 / 1024 gives 1.5K, and 3256974 / 1048576 ≈
        // 3.106 gives 3.11M.
        for (long size : new long[] { 512, 1023, 1024, 1536, 1048576, 3256974 }) {
            sizes += library.getFormatedFileSize(size) + " ";
        }
        assertEquals("512B 1023B 1.0K 1.5K 1.0M 3.11M ", sizes);
        // 1.2351 to two places gives 1.24 and 2.5 to none gives 3.0, so halves round up.
        assertEquals("1.23 1.24 3.0", library.roundDouble(1.23456, 2) + " " + library.roundDouble(1.2351, 2) + " "
                + library.roundDouble(2.5, 0));
    }
}
