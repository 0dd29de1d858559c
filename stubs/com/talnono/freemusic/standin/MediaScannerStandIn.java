/*
 * Stand-in for the phone's media scanner: answers ACTION_MEDIA_SCANNER_SCAN_FILE (adds, refreshes or
 * drops that file's row) and scans folders at start-up (adds the folder's audio files that have no
 * row, drops rows whose files are gone) by writing the media store (MediaStoreStandIn), tags read
 * with jaudiotagger.
 */
package com.talnono.freemusic.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MediaScannerStandIn extends BroadcastReceiver {
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final String[][] TYPES = { { "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" } };

    /** Registers a scanner on the application context, as the phone has one running. */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.getApplicationContext().registerReceiver(new MediaScannerStandIn(), filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null || intent.getData().getPath() == null) {
            return;
        }
        scanFile(context, new File(intent.getData().getPath()));
    }

    /** Drops the rows under the folder whose files are gone and adds its audio files that have no row. */
    public static void scanFolder(Context context, File folder) {
        String prefix = folder.getPath().endsWith("/") ? folder.getPath() : folder.getPath() + "/";
        Set<String> known = new HashSet<String>();
        Cursor c = context.getContentResolver().query(AUDIO, new String[] { "_data" }, "_data LIKE ?",
                new String[] { prefix + "%" }, null);
        while (c != null && c.moveToNext()) {
            String path = c.getString(0);
            if (new File(path).isFile()) {
                known.add(path);
            } else {
                context.getContentResolver().delete(AUDIO, "_data=?", new String[] { path });
            }
        }
        if (c != null) {
            c.close();
        }
        addNew(context, folder, known);
    }

    private static void addNew(Context context, File folder, Set<String> known) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                addNew(context, files[i], known);
            } else if (mimeType(files[i]) != null && !known.contains(files[i].getPath())) {
                scanFile(context, files[i]);
            }
        }
    }

    /** Adds or refreshes an audio file's row, or drops the row of a file that is gone. */
    public static void scanFile(Context context, File file) {
        if (!file.isFile()) {
            context.getContentResolver().delete(AUDIO, "_data=?", new String[] { file.getPath() });
            return;
        }
        String mime = mimeType(file);
        if (mime == null) {
            return;
        }
        String name = file.getName();
        String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = MediaStore.UNKNOWN_STRING;
        String album = file.getParentFile() == null ? MediaStore.UNKNOWN_STRING : file.getParentFile().getName();
        long duration = file.length() / 16; // 128 kbit/s
        try {
            AudioFile audio = AudioFileIO.read(file);
            duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = orElse(tag.getFirst(FieldKey.TITLE), title);
                artist = orElse(tag.getFirst(FieldKey.ARTIST), artist);
                album = orElse(tag.getFirst(FieldKey.ALBUM), album);
            }
        } catch (Exception e) {
            // unreadable header or tag: names from the file, length from its size
        }
        String path = file.getPath().toLowerCase(Locale.ROOT);
        boolean ringtone = path.contains("/ringtones/");
        boolean notification = path.contains("/notifications/");
        boolean alarm = path.contains("/alarms/");
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("mime_type", mime);
        values.put("_size", file.length());
        values.put("duration", duration);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("is_music", !(ringtone || notification || alarm));
        values.put("is_ringtone", ringtone);
        values.put("is_notification", notification);
        values.put("is_alarm", alarm);
        context.getContentResolver().insert(AUDIO, values);
    }

    private static String orElse(String value, String other) {
        return value == null || value.trim().length() == 0 ? other : value;
    }

    /** The audio MIME type of the file's extension, or null for files that are not audio. */
    static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String[] type : TYPES) {
            if (name.endsWith("." + type[0])) {
                return type[1];
            }
        }
        return null;
    }
}
