package com.talnono.freemusic;

import com.talnono.freemusic.standin.Mp3Maker;

import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: tagged MP3s on the SD card, the song playing, a media store row, the row of a list that holds a value. */
final class Songs {
    private Songs() {
    }

    /** An MP3 of the given length with an ID3v2.4 tag, last modified minutesAgo minutes ago. */
    static File mp3(String path, int seconds, int minutesAgo, String title, String artist, String album) throws Exception {
        File file = Mp3Maker.write(new File(path), seconds);
        AudioFile audio = AudioFileIO.read(file);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, "Rock");
        audio.setTag(tag);
        audio.commit();
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        return file;
    }

    /** The name of the song the player service is on. */
    static String playing() {
        return MyApp.mPlayList.get(MyApp.mPlayService.getPosition()).get("MUSIC_NAME").toString();
    }

    /** The media store row at the uri as "path|title|artist|album", or null if there is none. */
    static String store(String uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri),
                new String[] { "_data", "title", "artist", "album" }, null, null, null);
        String row = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) : null;
        c.close();
        return row;
    }

    static int row(List<HashMap<String, Object>> rows, String key, String value) {
        for (int i = 0; i < rows.size(); i++) {
            if (value.equals(rows.get(i).get(key))) {
                return i;
            }
        }
        throw new AssertionError("no row " + value + " in " + rows);
    }
}
