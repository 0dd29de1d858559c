/*
 * Lists the media store audio rows sorted by title, narrowed to rows whose title, artist or album
 * contains the filter text, and opens RingdroidEditActivity on a tapped row's file path, with its
 * title as the name. refreshList rebuilds the shared row list from a fresh query on every resume
 * and after every change to the filter box.
 */
package com.talnono.freemusic.ringdroid;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talnono.freemusic.Constants;
import com.talnono.freemusic.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the audio files of the media store, narrowed by the filter box; a tap
 * opens RingdroidEditActivity on the file.
 */
public class RingdroidSelectActivity extends ListActivity {
	/**
	 * One map per cursor row; the adapter shows title, artist and album, while _data only becomes
	 * the intent data.
	 */
	final ArrayList<HashMap<String, Object>> mFileList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter mAdapter;
	EditText mFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_select);
		mAdapter = new SimpleAdapter(this, mFileList, R.layout.media_select_row,
				new String[] { "title", "artist", "album" },
				new int[] { R.id.row_title, R.id.row_artist, R.id.row_album });
		setListAdapter(mAdapter);
		mFilter = (EditText) findViewById(R.id.search_filter);
		mFilter.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				refreshList();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	void refreshList() {
		mFileList.clear();
		// An empty or blank filter queries every row.
		String filter = mFilter.getText().toString().trim();
		String selection = null;
		String[] args = null;
		if (filter.length() > 0) {
			// Wrapped in % to match anywhere in the text: filter "love" matches "Glove Song"; a %
			// or _ typed by the user still acts as a wildcard.
			String like = "%" + filter + "%";
			selection = "title LIKE ? OR artist LIKE ? OR album LIKE ?";
			args = new String[] { like, like, like };
		}
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_data", "title", "artist", "album" }, selection, args, "title");
		if (c != null) {
			while (c.moveToNext()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("_data", c.getString(0));
				row.put("title", c.getString(1));
				row.put("artist", c.getString(2));
				row.put("album", c.getString(3));
				mFileList.add(row);
			}
			c.close();
		}
		// Runs even when the query gave no cursor, leaving the list empty.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, Object> row = mFileList.get(position);
		Intent intent = new Intent(this, RingdroidEditActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// The path becomes the intent data, which the edit screen reads as a file path.
		intent.setData(Uri.parse((String) row.get("_data")));
		intent.putExtra(Constants.BUNDLE_MUSIC_NAME, (String) row.get("title"));
		startActivity(intent);
	}
}
