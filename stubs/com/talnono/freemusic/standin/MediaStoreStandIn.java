/*
 * Stand-in for the phone's media store (Android's MediaProvider, authority "media"): audio rows of
 * the external volume in SQLite, with the albums and artists views computed from them.
 * URIs: content://media/external/audio/media[/<id>], .../audio/albums, .../audio/artists.
 */
package com.talnono.freemusic.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
            + "_display_name TEXT, title TEXT, artist TEXT, album TEXT, mime_type TEXT, _size INTEGER, "
            + "duration INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 0, "
            + "is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0";

    private static MediaStoreStandIn installed;
    private SQLiteDatabase db;

    /** Registers a fresh, empty media store for authority "media", in place of any other. */
    public static MediaStoreStandIn install() {
        if (installed != null) {
            installed.db.close(); // the last test's store
        }
        installed = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        return installed;
    }

    @Override
    public boolean onCreate() {
        // A helper with a null name opens an in-memory database, so each install starts with an
        // empty store and nothing stays between tests, unlike the phone's store on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE external (" + COLUMNS + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String volume = volume(uri);
        String kind = uri.getPathSegments().get(2);
        String from = volume;
        if (kind.equals("albums")) {
            // An album row's _id here is the lowest _id among its songs, and its artist is the
            // least artist name by MIN, where Android's media store gives albums ids of their own,
            // apart from song ids.
            from = "(SELECT MIN(_id) AS _id, album, MIN(artist) AS artist, COUNT(*) AS numsongs FROM "
                    + volume + " WHERE is_music=1 GROUP BY album)";
        } else if (kind.equals("artists")) {
            from = "(SELECT MIN(_id) AS _id, artist, COUNT(*) AS number_of_tracks FROM "
                    + volume + " WHERE is_music=1 GROUP BY artist)";
        } else if (!kind.equals("media")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        if (projection == null) {
            sql.append('*');
        }
        for (int i = 0; projection != null && i < projection.length; i++) {
            String column = projection[i];
            if (i > 0) {
                sql.append(", ");
            }
            if (column.length() > 1 && column.startsWith("\"") && column.endsWith("\"")) {
                // A double-quoted constant: its text as the value, the quoted name as the column name.
                String text = column.substring(1, column.length() - 1);
                sql.append('\'').append(text.replace("'", "''")).append("' AS \"")
                        .append(column.replace("\"", "\"\"")).append('"');
            } else {
                sql.append(column);
            }
        }
        sql.append(" FROM ").append(from);
        String where = where(uri, selection);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (sort != null) {
            sql.append(" ORDER BY ").append(sort);
        }
        Cursor cursor = db.rawQuery(sql.toString(), args(uri, args));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Adds a row; a row with the same _data is updated instead. Returns the row's URI. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String volume = volume(uri);
        values = new ContentValues(values);
        String data = values.getAsString("_data");
        if (data != null) {
            String name = new File(data).getName();
            if (!values.containsKey("_display_name")) {
                values.put("_display_name", name);
            }
            if (values.getAsString("title") == null) {
                values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            }
        }
        long id = -1;
        if (data != null) {
            Cursor old = db.rawQuery("SELECT _id FROM " + volume + " WHERE _data=?", new String[] { data });
            if (old.moveToFirst()) {
                id = old.getLong(0);
                db.update(volume, values, "_id=?", new String[] { String.valueOf(id) });
            }
            old.close();
        }
        if (id < 0) {
            if (!values.containsKey("date_added")) {
                values.put("date_added", System.currentTimeMillis() / 1000);
            }
            id = db.insert(volume, null, values);
        }
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(Uri.parse("content://media/" + volume + "/audio/media"), id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update(table(uri), values, where(uri, selection), args(uri, args));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(table(uri), where(uri, selection), args(uri, args));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + uri.getPathSegments().get(2);
    }

    private static String volume(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Only the external volume is served; a URI for the internal or any other volume fails
        // with IllegalArgumentException here, though Android's media store answers those volumes
        // too.
        if (path.size() < 3 || !path.get(1).equals("audio") || !path.get(0).equals("external")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return path.get(0);
    }

    /** The audio table that insert, update and delete write to. */
    private static String table(Uri uri) {
        if (!uri.getPathSegments().get(2).equals("media")) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return volume(uri);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection == null || selection.length() == 0 ? null : selection;
        }
        return selection == null || selection.length() == 0 ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] args) {
        if (!isItem(uri)) {
            return args;
        }
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = String.valueOf(ContentUris.parseId(uri));
        for (int i = 1; i < all.length; i++) {
            all[i] = args[i - 1];
        }
        return all;
    }
}
