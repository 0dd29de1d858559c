/*
 * Lists the artists in the external media store with their track counts, and opens the library
 * screen for an artist when a row is tapped. onCreate calls getArtistInfo to read the store into
 * two parallel arrays, then fillArtistArray to build row maps in the shared static list, then
 * configArtistListView to bind that list to the ListView. The static list is shared by all
 * instances and is cleared and rebuilt on each onCreate.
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

public class ArtistListActivity extends Activity
{

	ListView mArtistListView; 
	
	SimpleAdapter mArtistListAdapter;
	
	final String ITEM_ARTIST = "ITEM ARTIST";
	final String ITEM_SONGS = "ITEM SONGS";
	/**
	 * One list for the process. The adapter shows it, and the click handler looks rows up in it by
	 * the same position.
	 */
	static final ArrayList<HashMap<String, Object>> mArtistList = new ArrayList<HashMap<String, Object>>();
	
	String[] m_ArtistName;
	String[] m_ArtistSongNums;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artist_list_layout);
		
		getArtistInfo();
		fillArtistArray();
		
		configArtistListView();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * Index i is valid in both arrays because getArtistInfo sizes them from one cursor count. Null
	 * arrays, left when the query returns no cursor, leave the list empty.
	 */
	void fillArtistArray()
	{
		if (mArtistList != null)
			mArtistList.clear();
		
		if (m_ArtistName != null)
			for (int i = 0; i < m_ArtistName.length; i++)
			{
				HashMap<String, Object> artistRow = new HashMap<String, Object>();
				artistRow.put(ITEM_ARTIST, m_ArtistName[i]);
				artistRow.put(ITEM_SONGS, m_ArtistSongNums[i]);
				mArtistList.add(artistRow);
			}
	}
	void getArtistInfo()
	{
		// MediaStore.Audio.Artists.ARTIST = "artist"
		// MediaStore.Audio.Artists.NUMBER_OF_TRACKS = "number_of_tracks"
		
		String[] projection = new String[] {"artist",  "number_of_tracks"};
		
		// Sorted by artist name, so positions in the list follow that order.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
					   projection, null, null, "artist");
		
		if(cursor != null){
			cursor.moveToFirst();
			
			int i = 0;
			
			// Both arrays take the cursor's row count, so each row fills exactly one slot. An
			// empty result gives zero-length arrays and an empty list.
			String[] LibraryArtistName = new String[cursor.getCount()];
			String[] LibrarySongNums = new String[cursor.getCount()];
			
			while(cursor.isAfterLast() == false){
								
				String strArtistName = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
				String strSongNums = cursor.getString(cursor.getColumnIndexOrThrow("number_of_tracks"));
				
				LibraryArtistName[i] = strArtistName;
				// The track count becomes display text, so a value of 7 becomes "7 songs".
				LibrarySongNums[i] = strSongNums + " songs";
		        
		        i++;
		        cursor.moveToNext();
			}
						 
			m_ArtistName = LibraryArtistName;
			m_ArtistSongNums = LibrarySongNums;
			cursor.close();
		}	
	}
	
	void configArtistListView()
	{
		mArtistListView = (ListView)findViewById(R.id.artist_list);
        // With false, views inside a row cannot take focus, so a tap on any part of the row
        // reaches the item click listener below.
        mArtistListView.setItemsCanFocus(false);
        mArtistListView.setCacheColorHint(Color.TRANSPARENT);
        mArtistListView.setDividerHeight(0);
        
		mArtistListAdapter = new SimpleAdapter(this,
				mArtistList, 
		        R.layout.artist_list_row, 
		        new String[] {ITEM_ARTIST, ITEM_SONGS},
		        new int[] {R.id.item_name, R.id.song_nums});

		mArtistListView.setAdapter(mArtistListAdapter);
		
		mArtistListView.setFastScrollEnabled(true);
		
		mArtistListView.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() 
        		{
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    				{
    					// Reads the artist name from the static list by position; a row with no
    					// name starts nothing.
    					String ItemName = (String)mArtistList.get(position).get(ITEM_ARTIST);
    					if(ItemName != null)
    					{
    						Intent it = new Intent(ArtistListActivity.this, LibraryActivity.class);
    						it.putExtra(Constants.LIBRARY_INTENT_KEY, LibraryActivity.BUNDLE_LIST_TYPE_ARTIST);
    						it.putExtra(Constants.LIBRARY_ARTIST_NAME, ItemName);
    						startActivity(it);
    					}
    				}		
        		});
	}
	

}
