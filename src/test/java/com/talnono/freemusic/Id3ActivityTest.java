/*
 * Checks the ID3 screens from the MP3 list to the tag editor. A tap in the list opens the editor
 * with the song's file name, title, artist, album and media store uri. Saving writes the new tag
 * to the file, the store row and the labels, but changes nothing once the file is gone. The genre
 * shown comes from an ID3v2 tag, else an ID3v1 tag, else another format's tag, in lower case. A
 * tagged song is written before each test, and all three files are deleted after it.
 */
package com.talnono.freemusic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.talnono.freemusic.standin.Mp3Maker;
import com.talnono.freemusic.standin.Phone;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v11Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ID3 tag screens: the MP3 list and the tag editor. */
@RunWith(RobolectricTestRunner.class)
public class Id3ActivityTest {
    /**
     * Only song exists from the start; other and wav are written by the genre test and removed in
     * clean along with song.
     */
    final File song = new File("/sdcard/music/id3t_1.mp3");
    final File other = new File("/sdcard/music/id3t_2.mp3");
    final File wav = new File("/sdcard/music/id3t_3.wav");
    Phone phone;

    @Before
    public void start() throws Exception {
        Songs.mp3(song.getPath(), 3, 0, "Id3t Song", "Id3t Singer", "Id3t Album");
        phone = Phone.start(null);
    }

    @After
    public void clean() {
        song.delete();
        other.delete();
        wav.delete();
    }

    Id3EditActivity openEditor() {
        phone.does("tap btn_id3");
        // The row index is found by title in the list's data, so other MP3s on the card don't
        // shift it.
        phone.does("row " + Songs.row(((Id3SelectActivity) phone.top()).mFileList, "title", "Id3t Song"));
        return (Id3EditActivity) phone.top();
    }

    @Test
    public void listsTheMp3sAndOpensTheEditorOnATap() {
        Intent intent = openEditor().getIntent();
        String extras = intent.getStringExtra("filename") + "|" + intent.getStringExtra("title") + "|"
                + intent.getStringExtra("artist") + "|" + intent.getStringExtra("album");
        assertEquals(song.getPath() + "|Id3t Song|Id3t Singer|Id3t Album", extras);
        // The media store row behind the passed uri holds the same four values in the same order.
        assertEquals(extras, Songs.store(intent.getStringExtra("uri")));
    }

    @Test
    public void showsTheOldTagsAndSaveWritesFileRowAndLabelsUnlessTheFileFails() throws Exception {
        Id3EditActivity edit = openEditor();
        // The editor opens showing the old title and the genre rock from the written tag.
        assertEquals("Id3t Song|rock", edit.tv_title.getText() + "|" + edit.et_genre.getText());
        phone.does("type et_title Id3t New; type et_artist Id3t Other; type et_album Id3t Disc; type et_genre Jazz; tap bt_save")
                .waitIdle();
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Id3t New|Id3t Other|Id3t Disc|Jazz", tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ARTIST) + "|"
                + tag.getFirst(FieldKey.ALBUM) + "|" + tag.getFirst(FieldKey.GENRE));
        String uri = edit.getIntent().getStringExtra("uri");
        assertEquals(song.getPath() + "|Id3t New|Id3t Other|Id3t Disc", Songs.store(uri));
        assertEquals("Id3t New|Id3t Other|Id3t Disc|Jazz", edit.tv_title.getText() + "|" + edit.tv_artist.getText() + "|"
                + edit.tv_album.getText() + "|" + edit.tv_genre.getText());
        // With the file gone, a second save must change nothing: the label and the store row both
        // keep Id3t New.
        song.delete();
        phone.does("type et_title Id3t Lost; tap bt_save").waitIdle();
        assertEquals("Id3t New", edit.tv_title.getText().toString());
        assertEquals("Id3t New", Songs.store(uri).split("\\|")[1]);
    }

    String genre(File file) {
        Intent intent = new Intent(phone.app(), Id3EditActivity.class).putExtra("filename", file.getPath());
        // Only create is run, since mOldGenre is read straight after it and no screen needs to be
        // shown.
        return Robolectric.buildActivity(Id3EditActivity.class, intent).create().get().mOldGenre;
    }

    @Test
    public void genreComesFromTheV2TagElseTheV1TagOrAnotherFormatsTag() throws Exception {
        assertEquals("rock", genre(song));
        Mp3Maker.write(other, 3);
        // A file with no tag at all gives unknown.
        assertEquals("unknown", genre(other));
        MP3File mp3 = (MP3File) AudioFileIO.read(other);
        ID3v11Tag v1 = new ID3v11Tag();
        v1.setField(FieldKey.GENRE, "Jazz");
        mp3.setID3v1Tag(v1);
        mp3.commit();
        // A v1 genre Jazz is shown in lower case as jazz.
        assertEquals("jazz", genre(other));
        // 16000 zero bytes at 16-bit mono are 8000 frames, one second at 8000 Hz; the WAV then
        // gets a Blues tag through jaudiotagger.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false),
                8000), AudioFileFormat.Type.WAVE, wav);
        AudioFile audio = AudioFileIO.read(wav);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.GENRE, "Blues");
        audio.commit();
        assertEquals("blues", genre(wav));
    }
}
