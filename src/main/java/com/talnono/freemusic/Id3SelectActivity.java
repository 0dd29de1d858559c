/*
 * Lists the media store audio rows whose path ends in .mp3, sorted by title, and opens
 * Id3EditActivity with the tapped row's path, tags and content URI. onResume refills the shared
 * row list from a fresh query each time the screen returns, so changes made on the next screen
 * show on return. The click listener reads that same list by position.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the MP3 files of the media store. Tapping one opens Id3EditActivity on it.
 */
public class Id3SelectActivity extends Activity {
	/**
	 * Each map holds one cursor row under its column names; the adapter shows title, artist and
	 * album, while _id and _data only feed the intent.
	 */
	final ArrayList<HashMap<String, Object>> mFileList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter mFileListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.id3_select);

		ListView fileListView = (ListView) findViewById(R.id.mp3_file_list);
		fileListView.setEmptyView(findViewById(R.id.tv_empty));
		mFileListAdapter = new SimpleAdapter(this, mFileList, R.layout.id3_select_row,
				new String[] { "title", "artist", "album" },
				new int[] { R.id.row_title, R.id.row_artist, R.id.row_album });
		fileListView.setAdapter(mFileListAdapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> row = mFileList.get(position);
				Intent intent = new Intent(Id3SelectActivity.this, Id3EditActivity.class);
				intent.putExtra("filename", (String) row.get("_data"));
				intent.putExtra("title", (String) row.get("title"));
				intent.putExtra("artist", (String) row.get("artist"));
				intent.putExtra("album", (String) row.get("album"));
				// The _id was stored as a Long in onResume; appended to the external audio URI it
				// gives this item's own content URI, passed on as a string.
				intent.putExtra("uri", ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (Long) row.get("_id")).toString());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first so each resume rebuilds the list instead of appending the same rows again.
		mFileList.clear();
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id", "_data", "title", "artist", "album" },
				"_data LIKE ?", new String[] { "%.mp3" }, "title");
		if (c != null) {
			while (c.moveToNext()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("_id", c.getLong(0));
				row.put("_data", c.getString(1));
				row.put("title", c.getString(2));
				row.put("artist", c.getString(3));
				row.put("album", c.getString(4));
				mFileList.add(row);
			}
			c.close();
		}
		// Runs even when the query gave no cursor, so the list is then empty and its empty view
		// shows.
		mFileListAdapter.notifyDataSetChanged();
	}
}
