/*
 * Lets the user view and edit the title, artist, album and genre of one audio file named in the
 * starting Intent. onCreate takes the filename, title, artist, album and a content URI from the
 * extras, reads the genre from the file's tag, and shows each old value both in a read-only label
 * and in an edit box. Pressing save starts a WriteTagsTask: it copies the boxes on the UI thread,
 * writes the tag to the file in the background, and on success updates the content row at the URI
 * and refreshes labels and boxes.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public class Id3EditActivity extends Activity
{
    TextView tv_filename;
    TextView tv_title;
    TextView tv_artist;
    TextView tv_album;
    TextView tv_genre;

    String mOldFilename;
    String mOldTitle;
    String mOldArtist;
    String mOldAlbum;
    /**
     * Stays "unknown" unless readId3Tags finds a genre; every value it assigns comes from trim(),
     * so the field is never null.
     */
    String mOldGenre = "unknown";

    EditText et_title;
    EditText et_artist;
    EditText et_album;
    EditText et_genre;
    Button bt_save;

    String mUri;
    Handler mHandler = new Handler();
    /**
     * Held only weakly; onPostExecute clears and nulls it once the write finishes.
     */
    WeakReference<WriteTagsTask> mWriteTagsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.id3_edit);

        // get data from intent
        Intent i = getIntent();
        mOldFilename = i.getStringExtra("filename");
        mOldTitle = i.getStringExtra("title");
        mOldArtist = i.getStringExtra("artist");
        mOldAlbum = i.getStringExtra("album");
        mUri = i.getStringExtra("uri");
        // Runs on the UI thread before the views are looked up and touches only mOldGenre; a null
        // filename makes new File throw, which readId3Tags swallows, keeping the default genre.
        readId3Tags(mOldFilename);

        // update the view
        tv_filename = (TextView)findViewById(R.id.id3_old_filename);
        tv_title = (TextView)findViewById(R.id.id3_old_title);
        tv_artist = (TextView)findViewById(R.id.id3_old_artist);
        tv_album = (TextView)findViewById(R.id.id3_old_album);
        tv_genre = (TextView)findViewById(R.id.id3_old_genre);
        et_title = (EditText)findViewById(R.id.et_title);
        et_artist = (EditText)findViewById(R.id.et_artist);
        et_album = (EditText)findViewById(R.id.et_album);
        et_genre = (EditText)findViewById(R.id.et_genre);

        
        // Each label and box is filled only when its extra was supplied, so missing extras leave
        // the layout's own text.
        if(mOldFilename!=null)
        {
            tv_filename.setText(mOldFilename);
        }
        
        if(mOldTitle!=null)
        {
            tv_title.setText(mOldTitle);
            et_title.setText(mOldTitle);
        }

        if(mOldArtist!=null)
        {
            tv_artist.setText(mOldArtist);
            et_artist.setText(mOldArtist);
        }

        if(mOldAlbum!=null)
        {
            tv_album.setText(mOldAlbum);
            et_album.setText(mOldAlbum);
        }

        if(mOldGenre!=null)
        {
            tv_genre.setText(mOldGenre);
            et_genre.setText(mOldGenre);
        }
        
        
        bt_save = (Button)findViewById(R.id.bt_save);
        bt_save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every click builds and starts a fresh task; nothing here blocks a second click
                // while one is running.
                mWriteTagsTask = new WeakReference<Id3EditActivity.WriteTagsTask>(new WriteTagsTask());
                mWriteTagsTask.get().execute();
            }
        });
    }

    /**
     * Sets mOldGenre to the tag's first genre, trimmed and lowercased, e.g. " Rock " becomes
     * "rock". Non-MP3 files use their generic tag; MP3 files prefer the ID3v2 tag (read as v2.4)
     * and fall back to ID3v1; an MP3 with neither keeps the default.
     */
    void readId3Tags(String filename)
    {
        File f = null;
        MP3File f2 = null;
        ID3v24Tag id3v24tag = null;
        ID3v1Tag id3v1tag = null;

        try
        {
            f = new File(filename);
            // An unreadable file throws here and lands in the empty catch, leaving mOldGenre at
            // its default. Other audio formats have no ID3 frames: their genre is their tag's.
            AudioFile audioFile = AudioFileIO.read(f);
            if (!(audioFile instanceof MP3File))
            {
                mOldGenre = audioFile.getTag().getFirst(FieldKey.GENRE).trim().toLowerCase();
                return;
            }
            f2 = (MP3File)audioFile;

            boolean hasV1Tag = f2.hasID3v1Tag();
            boolean hasV2Tag = f2.hasID3v2Tag();

            // Checked first so an ID3v2 genre wins when both tag versions are present.
            if (hasV2Tag)
            {
                id3v24tag = f2.getID3v2TagAsv24();
                mOldGenre = id3v24tag.getFirst(FieldKey.GENRE).trim().toLowerCase();
            }
            else
                if (hasV1Tag)
                {
                    id3v1tag = (ID3v1Tag)f2.getTag();
                    mOldGenre = id3v1tag.getFirstGenre().trim().toLowerCase();
                }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Writes the path, title, artist and album into the content row at mUri, marking it music with
     * MIME type audio/mpeg; the genre is not sent, so only the file's tag carries it.
     */
    void UpdateMp3File(String songPath, String songName, String songArtist, String songAlbum)
    {
        ContentValues values = new ContentValues();
        values.put("_data", songPath);
        values.put("title", songName);
        values.put("mime_type", "audio/mpeg");
        values.put("artist", songArtist);
        values.put("album", songAlbum);
        values.put("is_music", true);
        Uri uri = Uri.parse(mUri);
        getContentResolver().update(uri, values, null, null);
    }
    
    /**
     * Moves the tag write off the UI thread; onPreExecute must run first because it fills the
     * fields that doInBackground and onPostExecute read.
     */
    class WriteTagsTask extends AsyncTask<Void, Void, Boolean>
    {
        String filePath;
        String newSongName;
        String newArtistName;
        String newAlbumName;
        String newGenre;

        ProgressDialog saveDialog;
        
        @Override
        protected void onPreExecute()
        {
            saveDialog = new ProgressDialog(Id3EditActivity.this);
            saveDialog.setTitle(R.string.dialog_write_id3_tags);
            saveDialog.setMessage(getString(R.string.dialog_msg_write_tags));
            saveDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss the dialog while the file is still being
            // written.
            saveDialog.setCancelable(false);
            saveDialog.show();

            // Captured here on the UI thread so the background step never reads the views.
            filePath = mOldFilename;
            newSongName = et_title.getText().toString();
            newArtistName = et_artist.getText().toString();
            newAlbumName = et_album.getText().toString();
            newGenre = et_genre.getText().toString();

        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return writeId3Tags();
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // On failure only the dialog is dismissed; labels, boxes and the content row keep
            // their old values.
            if(success)
            {
                UpdateMp3File(filePath, newSongName, newArtistName, newAlbumName);
                
                if (newSongName != null)
                {
                    tv_title.setText(newSongName);
                    et_title.setText(newSongName);
                }
                
                if (newArtistName != null)
                {
                    tv_artist.setText(newArtistName);
                    et_artist.setText(newArtistName);
                }
                
                if (newAlbumName != null)
                {
                    tv_album.setText(newAlbumName);
                    et_album.setText(newAlbumName);
                }
                
                if (newGenre != null)
                {
                    tv_genre.setText(newGenre);
                    et_genre.setText(newGenre);
                }
            }
            
            if ((saveDialog != null) && (saveDialog.isShowing()))
            {
                saveDialog.dismiss();
            }
            
            // Drops the reference so the finished task is not kept around.
            if (mWriteTagsTask != null)
            {
                mWriteTagsTask.clear();
                mWriteTagsTask = null;
            }
        }

        /**
         * Reads the file, edits its tag and commits it to disk, returning true; any exception from
         * reading, setting a field or committing yields false.
         */
        boolean writeId3Tags()
        {
            try
            {
                File file = new File(filePath);
                AudioFile audioFile = AudioFileIO.read(file);
                Tag tag = audioFile.getTag();
                // A file with no tag gets a new ID3v2.4 tag built with addField; an existing tag
                // has each field replaced through setField, keeping its own format.
                if (tag == null)
                {
                    ID3v24Tag id3tag = new ID3v24Tag();
                    id3tag.addField(FieldKey.TITLE, newSongName);
                    id3tag.addField(FieldKey.ARTIST, newArtistName);
                    id3tag.addField(FieldKey.ALBUM, newAlbumName);
                    id3tag.addField(FieldKey.GENRE, newGenre);
                    audioFile.setTag(id3tag);
                    audioFile.commit();
                }
                else
                {
                    tag.setField(FieldKey.TITLE, newSongName);
                    tag.setField(FieldKey.ARTIST, newArtistName);
                    tag.setField(FieldKey.ALBUM, newAlbumName);
                    tag.setField(FieldKey.GENRE, newGenre);
                    audioFile.commit();
                }

            }
            catch (Exception e)
            {
                return false;
            }
            
            return true;
        }

    }
}
