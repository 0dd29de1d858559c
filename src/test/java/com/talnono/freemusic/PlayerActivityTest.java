/*
 * Drives the player screen and its play service through Robolectric. Each test fills MyApp's
 * static playlist with four ten-second MP3s, starts PlayerActivity at a position, and checks the
 * current song, the play state and the notification count through state(). MyApp's playlist,
 * repeat mode and shuffle flag outlive each test, so start() and clean() both reset them. clean()
 * also waits for lyric and cover fetches, stops the service and deletes the files the tests wrote.
 * pass() moves the main looper's clock forward, so songs end without real waiting.
 */
package com.talnono.freemusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnono.freemusic.MyApp.RepeatMode;
import com.talnono.freemusic.standin.Mp3Maker;
import com.talnono.freemusic.standin.Phone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player and its service, lyrics, album covers, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Each entry is name|singer|album, split on the pipe in play(). Index 1 is the song whose
     * lyric and cover the tests expect to be fetched and stored (FETCHED_LRC, FETCHED_JPG). The
     * other three share a singer and an album.
     */
    static final String[] SONGS = { "Plyt One|Plyt Singer|Plyt Album", "Summer Love|Anna Lee|Open Roads",
            "Plyt Three|Plyt Singer|Plyt Album", "Plyt Four|Plyt Singer|Plyt Album" };
    /**
     * Stored names follow name#singer#.ext, with spaces turned to underscores, as the Summer Love
     * paths show. Covers use the album name in place of the song name.
     */
    static final File LRC = new File("/sdcard/music/lyric/Plyt_One#Plyt_Singer#.lrc");
    static final File JPG = new File("/sdcard/music/album/Plyt_Album#Plyt_Singer#.jpg");
    static final File FETCHED_LRC = new File("/sdcard/music/lyric/Summer_Love#Anna_Lee#.lrc");
    static final File FETCHED_JPG = new File("/sdcard/music/album/Open_Roads#Anna_Lee#.jpg");
    /**
     * These are the files clean() deletes. start() adds the fetched paths only when they were
     * absent beforehand, so a copy already on the card survives the run.
     */
    final Set<File> created = new HashSet<File>(Arrays.asList(LRC, JPG, new File("/sdcard/music/lyric/plyt_rules.lrc")));
    Phone phone;

    @Before
    public void start() {
        // The reset runs before each test as well as after, so the static playlist and modes start
        // from OFF, no shuffle and empty whatever ran earlier.
        reset();
        for (File f : new File[] { FETCHED_LRC, FETCHED_JPG }) {
            if (!f.exists()) {
                created.add(f);
            }
        }
        phone = Phone.start(null);
    }

    @After
    public void clean() {
        // The service is stopped and the files deleted only after this wait, so no fetch is still
        // writing when its file is removed below.
        phone.waitIdle(); // lyric and cover fetches still running
        phone.app().stopService(new Intent(phone.app(), PlayService.class));
        reset();
        for (int i = 0; i < SONGS.length; i++) {
            new File("/sdcard/music/plyt_" + i + ".mp3").delete();
        }
        for (File f : created) {
            f.delete();
        }
    }

    static void reset() {
        MyApp.mPlayList.clear();
        MyApp.mRepeatMode = RepeatMode.OFF;
        MyApp.mIsShuffle = false;
    }

    /** Fills the playlist with the songs (10 s each) and starts the player at the position, as "Play All" does. */
    PlayerActivity play(int position) throws Exception {
        for (int i = 0; i < SONGS.length; i++) {
            String[] song = SONGS[i].split("\\|");
            HashMap<String, Object> row = new HashMap<String, Object>();
            row.put("MUSIC_NAME", song[0]);
            row.put("SINGER_NAME", song[1]);
            row.put("ALBUM_NAME", song[2]);
            // Each song is a fresh 10-second MP3 at plyt_i.mp3, so one pass(10) lasts exactly one
            // song.
            row.put("FILE_PATH", Mp3Maker.write(new File("/sdcard/music/plyt_" + i + ".mp3"), 10).getPath());
            MyApp.mPlayList.add(row);
        }
        // The position extra picks the song to start with. settle() lets the activity start and
        // the service begin before the top screen is cast to PlayerActivity.
        phone.top().startActivity(new Intent(phone.top(), PlayerActivity.class).putExtra(Constants.BUNDLE_SONG_POSITION, position));
        phone.settle();
        return (PlayerActivity) phone.top();
    }

    /** The current song, whether it plays, and the notifications showing. */
    String state() {
        NotificationManager nm = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A typical result is "Plyt Three playing 1". The tests expect one notification while
        // playing and none while paused.
        return Songs.playing() + (MyApp.mPlayService.isPlaying() ? " playing " : " paused ") + shadowOf(nm).size();
    }

    void pass(int seconds) {
        // idleFor advances the main looper's clock by the given seconds and runs every message
        // that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        phone.settle();
    }

    @Test
    public void playsFromTheGivenPositionWithItsControls() throws Exception {
        // Position 2 is Plyt Three.
        PlayerActivity player = play(2);
        assertEquals("Plyt Three playing 1", state());
        phone.does("tap btn_play");
        assertEquals("Plyt Three paused 0", state());
        phone.does("tap btn_play; tap btn_next");
        assertEquals("Plyt Four playing 1", state());
        assertEquals("Plyt Four - Plyt Singer - Plyt Album", player.mSongInfoTv.getText().toString());
        // From index 3, two previous taps land on index 1, Summer Love.
        phone.does("tap btn_previous; tap btn_previous");
        assertEquals("Summer Love playing 1", state());
        SeekBar bar = player.mPlayProgressSb;
        // The listener is called directly with fromUser true, as a drag would do. 5000 ms both
        // seeks the service and shows as 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        phone.settle();
        assertEquals(5000, MyApp.mPlayService.safeGetPosition());
        assertEquals("0:05", player.mElapsedTimeTv.getText().toString());
        String modes = "";
        // Repeat cycles ONE, ALL, OFF and shuffle toggles on and off, as the expected string
        // records after each tap.
        for (String tap : "repeat repeat repeat shuffle shuffle".split(" ")) {
            phone.does("tap btn_" + tap);
            modes += MyApp.mRepeatMode + "/" + MyApp.mIsShuffle + " ";
        }
        assertEquals("ONE/false ALL/false OFF/false OFF/true OFF/false ", modes);
        TelephonyManager calls = (TelephonyManager) phone.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback and clears the notification. The idle state then resumes
        // playback.
        shadowOf(calls).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals("Summer Love paused 0", state());
        shadowOf(calls).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals("Summer Love playing 1", state());
        // Picking row 3 in the playlist dialog closes the dialog and plays Plyt Four.
        phone.does("tap btn_playlist; row 3");
        assertNull(phone.dialog());
        assertEquals("Plyt Four playing 1", state());
        // Clearing the playlist stops playback and goes back to CoverActivity.
        phone.does("tap btn_playlist; button Clear all");
        assertTrue(MyApp.mPlayList.isEmpty());
        assertEquals(false, MyApp.mPlayService.isPlaying());
        assertEquals(CoverActivity.class, phone.top().getClass());
        play(0);
        // Exit stops the service, which leaves MyApp.mPlayService null.
        phone.does("tap btn_exit");
        assertNull(MyApp.mPlayService);
        assertEquals(CoverActivity.class, phone.top().getClass());
    }

    @Test
    public void atASongsEndTheNextPlaysAsRepeatSays() throws Exception {
        play(2);
        // Under OFF, the end of index 2 plays index 3.
        pass(10);
        assertEquals("Plyt Four playing 1", state());
        MyApp.mRepeatMode = RepeatMode.ONE;
        // Under ONE, the same song starts again.
        pass(10);
        assertEquals("Plyt Four playing 1", state());
        MyApp.mRepeatMode = RepeatMode.ALL;
        // Under ALL, the end of the last song wraps to index 0.
        pass(10);
        assertEquals("Plyt One playing 1", state());
        MyApp.mRepeatMode = RepeatMode.OFF;
        // Previous from index 0 moves to index 3, the last song. Under OFF, its end stops the
        // play.
        phone.does("tap btn_previous");
        pass(10);
        assertEquals("Plyt Four paused 0", state());
        phone.does("tap btn_shuffle; tap btn_play"); // shuffled: the play ends when each song has had its turn
        // After thirty seconds, the song then playing is taken as the round's last. Ten more
        // seconds end the play on it.
        pass(30);
        String last = Songs.playing();
        pass(10);
        assertEquals(last + " paused 0", state());
    }

    @Test
    public void removingARowBeforeOrAfterKeepsThePlayingSongAndRemovingItPlaysTheNext() throws Exception {
        // Summer Love plays at index 1. Removing row 3, which comes after it, keeps position 1.
        // Removing row 0, which comes before it, shifts the position to 0 with the same song still
        // playing.
        play(1);
        phone.does("tap btn_playlist; long 3");
        assertEquals(1, MyApp.mPlayService.getPosition());
        phone.does("long 0");
        assertEquals(0, MyApp.mPlayService.getPosition());
        assertEquals("Summer Love playing 1", state());
        // Removing the playing row plays the next one, Plyt Three, now at index 0.
        phone.does("long 0");
        assertEquals("Plyt Three playing 1", state());
        // Removing the only row left empties the playlist, which returns to CoverActivity.
        phone.does("long 0");
        assertEquals(CoverActivity.class, phone.top().getClass());
        play(0);
        // Even under repeat ONE, removing the playing song plays the song after it.
        MyApp.mRepeatMode = RepeatMode.ONE;
        phone.does("tap btn_playlist; long 0");
        assertEquals("Summer Love playing 1", state());
    }

    @Test
    public void hasNextNextAndPreviousUnderEachRepeatModeWithAndWithoutShuffle() throws Exception {
        play(0);
        PlayService service = MyApp.mPlayService;
        String moves = "";
        for (RepeatMode mode : RepeatMode.values()) { // hasNext from the second and the last song, then next and previous
            service.setRepeatMode(mode);
            for (int from : new int[] { 1, 3 }) {
                service.setPosition(from);
                moves += service.hasNext() + " " + service.getPosition() + ", ";
            }
            moves += service.next() + " " + service.getPosition() + " " + service.previous() + " " + service.getPosition() + "; ";
        }
        // The groups are OFF, ONE, ALL. hasNext also moves the position. Under OFF, from the last
        // song it returns false and leaves position 4, past the end. next then gives 0 and
        // previous gives 3. Under ONE, hasNext keeps the position. Under ALL, the last song wraps
        // to 0, and next and previous give 1 and 0.
        assertEquals("true 2, false 4, true 0 true 3; true 1, true 3, true 0 true 3; true 2, true 0, true 1 true 0; ", moves);
        for (RepeatMode mode : new RepeatMode[] { RepeatMode.OFF, RepeatMode.ALL }) { // shuffled: each song once a round
            service.setRepeatMode(mode);
            // Shuffle goes off, then on again at position 2, so a fresh round starts with song 2
            // already used.
            service.setShuffle(false);
            service.setPosition(2);
            service.setShuffle(true);
            Set<Integer> round = new HashSet<Integer>();
            round.add(2);
            service.hasNext();
            round.add(service.getPosition());
            service.next();
            round.add(service.getPosition());
            service.previous();
            round.add(service.getPosition());
            // Song 2 and the positions reached by hasNext, next and previous are four distinct
            // indexes, one for each song.
            assertEquals(4, round.size());
        }
        MyApp.mPlayList.remove(0); // after a full round: a new round over the songs left
        assertTrue(service.next());
        // Only three songs remain, so the new position is below 3.
        assertTrue(service.getPosition() < 3);
        MyApp.mPlayList.clear();
        // With an empty playlist, each of the three moves returns false.
        assertEquals("false false false", service.hasNext() + " " + service.next() + " " + service.previous());
    }

    static String sentences() {
        StringBuilder text = new StringBuilder();
        // Each LYRIC_SENTENCE is followed by a slash, so "A/B/" means two lines in list order.
        for (HashMap<String, Object> row : PlayerActivity.mLyricList) {
            text.append(row.get("LYRIC_SENTENCE")).append('/');
        }
        return text.toString();
    }

    static void write(File file, String text) throws Exception {
        // The text is written as GBK so that the Chinese lines in lyricLinesTimestampsAndTimes
        // come back intact through loadLyric.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "GBK");
        out.write(text);
        out.close();
    }

    @Test
    public void storedLyricShownInTimeOrderAndHighlightedElseFetchedAndStored() throws Exception {
        new File("/sdcard/music/lyric").mkdirs();
        // The line with two stamps yields entries at 1 s and 8.5 s. Sorting by time gives First
        // and last, Second, Third, First and last. The [ti:] line gives no entry.
        write(LRC, "[ti:Plyt One]\r\n[00:06.00]Third\r\n[00:01.00][00:08.50]First and last\r\n[00:03.00]Second\r\n");
        PlayerActivity player = play(0);
        phone.waitIdle();
        pass(2); // at 4-5 s: the second line
        assertEquals("First and last/Second/Third/First and last/", sentences());
        ListView lines = player.mLyricListView;
        assertTrue(lines.getChildCount() > 2);
        for (int j = 0; j < lines.getChildCount(); j++) {
            TextView line = (TextView) lines.getChildAt(j).findViewById(R.id.lyric_sentence);
            // Only list index 1, Second at 3 s, is green. Every other visible row is gray.
            assertEquals(lines.getFirstVisiblePosition() + j == 1 ? Color.GREEN : Color.GRAY, line.getCurrentTextColor());
        }
        // Summer Love has no stored lyric, so it is fetched, written to FETCHED_LRC and parsed
        // into the list.
        phone.does("tap btn_next").waitIdle();
        assertTrue(FETCHED_LRC.isFile());
        assertEquals("Summer love is calling me/Down the open road/Sun upon the sea/Down the open road/", sentences());
    }

    @Test
    public void storedCoverShownElseFoundByImageSearchAndStored() throws Exception {
        new File("/sdcard/music/album").mkdirs();
        // An 8x8 JPEG at the stored cover path is enough for the image view to get a drawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", JPG);
        PlayerActivity player = play(0);
        phone.waitIdle();
        assertNotNull(player.mSongAlbumIv.getDrawable());
        // Open Roads has no stored cover, so one is found, saved to FETCHED_JPG and shown.
        phone.does("tap btn_next").waitIdle();
        assertTrue(FETCHED_JPG.isFile());
        assertNotNull(player.mSongAlbumIv.getDrawable());
    }

    @Test
    public void lyricLinesTimestampsAndTimes() throws Exception {
        // A created activity is enough to call the parsing and formatting methods directly.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).create().get();
        File file = new File("/sdcard/music/lyric/plyt_rules.lrc");
        // A line with two stamps yields one entry per stamp. Tag lines such as [ti:] and [al:]
        // yield none. A three-digit fraction is cut to two digits, and a line with blank text is
        // dropped.
        write(file, "[ti:夜空的光]\n[00:19.50][00:45.00]星河在远方\n[al:星河]\n[00:13.00]夜空的光\n[01:02.345]Three digits\n[00:30.00]  \n");
        PlayerActivity.mLyricList.clear();
        player.loadLyric(file.getPath());
        assertEquals("夜空的光/星河在远方/星河在远方/Three digits/", sentences());
        // 00:13.00 gives 13000 ms, and 01:02.345 gives 62000 + 340 = 62340.
        assertArrayEquals(new int[] { 13000, 19500, 45000, 62340 }, PlayerActivity.mLyricTimestampArray);
        // 01:23.45 gives 60000 + 23000 + 450 = 83450 ms.
        assertEquals(83450, player.getLyricTimestamp("01:23.45"));
        // formatTime takes seconds and writes minutes:two-digit seconds, with no hours. 125 gives
        // 2:05 and 3725 gives 62:05.
        assertEquals("0:00 2:05 62:05", player.formatTime(0) + " " + player.formatTime(125) + " " + player.formatTime(3725));
    }
}
