/*
 * Lists the albums in the external media store, each with its artist and song count, and opens the
 * library screen for an album when its row is tapped. onCreate runs three steps in a fixed order.
 * getAlbumInfo queries the store into three parallel arrays, fillAlbumArray turns them into row
 * maps in the shared static list, and configAlbumListView binds that list to the ListView through
 * a SimpleAdapter. Because the list is static, all instances share it, and each onCreate clears
 * and refills it.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumListActivity extends Activity
{
	ListView mAlbumListView; 
	
	SimpleAdapter mAlbumListAdapter;
	
	final String ITEM_ALBUM = "ITEM ALBUM";
	final String ITEM_SONGS = "ITEM SONGS";
	final String ITEM_ARTIST = "ITEM ARTIST";
	/**
	 * Static and final, so one list object lives for the process. Both the adapter and the click
	 * handler read it by position.
	 */
	static final ArrayList<HashMap<String, Object>> mAlbumList = new ArrayList<HashMap<String, Object>>();
	
	String[] m_AlbumName;
	String[] m_AlbumSongNums;
	String[] m_AlbumArtist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_list_layout);
		
		getAlbumInfo();
		fillAlbumArray();
		
		configAlbumListView();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * Relies on the three arrays having equal length, which getAlbumInfo ensures by sizing them
	 * all from one cursor count. If the query gave no cursor, the arrays stay null and the list is
	 * left empty.
	 */
	void fillAlbumArray()
	{
		if (mAlbumList != null)
			mAlbumList.clear();
		
		if (m_AlbumName != null)
			for (int i = 0; i < m_AlbumName.length; i++)
			{
				HashMap<String, Object> albumRow = new HashMap<String, Object>();
				albumRow.put(ITEM_ALBUM, m_AlbumName[i]);
				albumRow.put(ITEM_SONGS, m_AlbumSongNums[i]);
				albumRow.put(ITEM_ARTIST, m_AlbumArtist[i]);
				mAlbumList.add(albumRow);
			}
	}
	void getAlbumInfo()
	{
		// MediaStore.Audio.Albums.ALBUM= "album" 
		// MediaStore.Audio.Albums.ARTIST = "artist"
		// MediaStore.Audio.Albums.NUMBER_OF_SONGS = "numsongs"
		
		String[] projection = new String[] {"album",  "numsongs", "artist"};
		
		// Sorted by album name, so list positions follow that order.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
					   projection, null, null, "album");
		
		if(cursor != null){
			cursor.moveToFirst();
			
			int i = 0;
			
			// All three arrays are sized from the row count, so index i stays in range while the
			// loop visits each row once. With zero rows, moveToFirst leaves the cursor after the
			// last row and the loop body never runs.
			String[] LibraryAlbumName = new String[cursor.getCount()];
			String[] LibrarySongNums = new String[cursor.getCount()];
			String[] LibraryArtist = new String[cursor.getCount()];
			
			while(cursor.isAfterLast() == false){
								
				String strAlbumName = cursor.getString(cursor.getColumnIndexOrThrow("album"));
				String strSongNums = cursor.getString(cursor.getColumnIndexOrThrow("numsongs"));
				String strArtist= cursor.getString(cursor.getColumnIndexOrThrow("artist"));
				
				LibraryAlbumName[i] = strAlbumName;
				// The count is kept as display text, so a stored value of 12 becomes "12 songs".
				LibrarySongNums[i] = strSongNums + " songs";
				LibraryArtist[i] = strArtist;
		        
		        i++;
		        cursor.moveToNext();
			}
						 
			m_AlbumName = LibraryAlbumName;
			m_AlbumSongNums = LibrarySongNums;
			m_AlbumArtist = LibraryArtist;
			cursor.close();
		}	
	}
	
	void configAlbumListView()
	{
		mAlbumListView = (ListView)findViewById(R.id.album_list);
        mAlbumListView.setItemsCanFocus(true);
        mAlbumListView.setCacheColorHint(Color.TRANSPARENT);
        mAlbumListView.setDividerHeight(0);
        
		mAlbumListAdapter = new SimpleAdapter(this,
		        mAlbumList, 
		        R.layout.album_list_row, 
		        new String[] {ITEM_ALBUM, ITEM_ARTIST, ITEM_SONGS},
		        new int[] {R.id.item_name, R.id.item_artist, R.id.song_nums});

		mAlbumListView.setAdapter(mAlbumListAdapter);
		
		mAlbumListView.setFastScrollEnabled(true);
		
		mAlbumListView.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() 
        		{
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    				{
    					// The position indexes straight into the static list, which is the same
    					// list the adapter draws rows from.
    					String ItemName = (String)mAlbumList.get(position).get(ITEM_ALBUM);
    					if(ItemName != null)
    					{
    						Intent it = new Intent(AlbumListActivity.this, LibraryActivity.class);
    						// The extra tells LibraryActivity to show one album, and the album
    						// name passed below selects which album.
    						it.putExtra(Constants.LIBRARY_INTENT_KEY, LibraryActivity.BUNDLE_LIST_TYPE_ALBUM);
    						it.putExtra(Constants.LIBRARY_ALBUM_NAME, ItemName);
    						startActivity(it);
    					}
    				}		
        		});
	}
}
