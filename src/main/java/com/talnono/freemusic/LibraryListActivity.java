/*
 * Shows the top-level library menu as a list of four fixed entries and opens a different screen
 * for each tapped entry. onCreate binds the list view to the static mLibraryList through a
 * SimpleAdapter, and onResume refills that list from library_array each time the screen comes back
 * to the foreground. A tap reads the row's ITEM_NAME and compares it with the same constants that
 * built the rows, so an entry renamed in library_array but not in the click branches does nothing
 * when tapped. The artist and album list setups repeat the same adapter pattern over their own
 * static lists.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryListActivity extends Activity {
	/**
	 * The row lists are static, so they outlive any one activity instance and are shared by all of
	 * them; each row is a map keyed by one of the ITEM_ constants.
	 */
	static final ArrayList<HashMap<String, Object>> mArtistList = new ArrayList<HashMap<String, Object>>();
	static final ArrayList<HashMap<String, Object>> mAlbumList = new ArrayList<HashMap<String, Object>>();
	static final ArrayList<HashMap<String, Object>> mLibraryList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter mArtistListAdapter, mAlbumListAdapter, mLibraryListAdapter;
	ListView mArtistListView, mAlbumListView, mLibraryListView;
	String[] m_ArtistName, m_AlbumName, m_AlbumSongNums, m_ArtistSongNums;
	String m_allSongsNum;
		
	/**
	 * Keys into the row maps; an adapter's from-array must name the same key the rows were filled
	 * with, or that row's text comes out empty.
	 */
	final String ITEM_NAME = "ITEM NAME";
	final String ITEM_ARTIST = "ITEM ARTIST";
	final String ITEM_ALBUM = "ITEM ALBUM";
	final String ITEM_SONGS = "ITEM SONGS";
	/**
	 * Display labels, which also serve as the identifiers the click handler compares against.
	 */
	final String DOWNLOAD_FOLDER = "Download Folder";
	final String ALL_SONGS = "All Songs";
	final String ARTIST = "Artist";
	final String ALBUM = "Album";
	final String GENRE = "Genre";
	
	final String KEY_ARTIST = "KEY ARTIST";
	final String KEY_ALBUM = "KEY ALBUM";
	/**
	 * The order here fixes the row order on screen and therefore the position passed to
	 * onItemClick.
	 */
	String[] library_array = {DOWNLOAD_FOLDER, ALL_SONGS, ARTIST, ALBUM};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {       
		super.onCreate(savedInstanceState);
        setContentView(R.layout.library_list_layout);
        configLibraryListView();
    }
	
	public void onResume(){
		super.onResume();
		fillLibraryArray();
	}
	
	void fillLibraryArray(){
		// Clearing first matters because this runs on every resume; without it each return to the
		// screen would append four more duplicate rows.
		if(mLibraryList != null) {mLibraryList.clear();}
		for(int i = 0; i < library_array.length; i++) {
			HashMap<String, Object> libraryRow = new HashMap<String, Object>();
			libraryRow.put(ITEM_NAME, library_array[i]);
			mLibraryList.add(libraryRow);
		}
	}
	
	
	void configLibraryListView(){
		mLibraryListView = (ListView)findViewById(R.id.library_list);		
		mLibraryListView.setItemsCanFocus(true);
		// A cache colour hint of 0 makes the scrolling cache transparent so the background shows
		// through, and a divider height of 0 removes the lines between rows.
		mLibraryListView.setCacheColorHint(0);
		mLibraryListView.setDividerHeight(0);
		// The adapter shows each row's ITEM_NAME value in the item_name view of library_list_row,
		// reading mLibraryList itself rather than a separate copy of its rows.
		mLibraryListAdapter = new SimpleAdapter(this, mLibraryList,
				R.layout.library_list_row, 
				new String[] { ITEM_NAME }, 
				new int[] { R.id.item_name }
		);
		mLibraryListView.setAdapter(mLibraryListAdapter);
		mLibraryListView.setFastScrollEnabled(true);
		mLibraryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexing mLibraryList by position works because the adapter is backed by that
				// same list in the same order.
				String ItemName = (String)mLibraryList.get(position).get(ITEM_NAME);
				if (ItemName != null){
					if(ItemName.equals(DOWNLOAD_FOLDER)){
						Intent intent = new Intent(LibraryListActivity.this, LibraryActivity.class);
						// Both library entries open LibraryActivity and differ only in the list
						// type passed under the "LIBRARY_INTENT_KEY ALL" extra.
						intent.putExtra("LIBRARY_INTENT_KEY ALL", LibraryActivity.BUNDLE_LIST_TYPE_DOWNLOAD_FOLDER);
						startActivity(intent);
					} else if (ItemName.equals(ALL_SONGS)){
						Intent intent = new Intent(LibraryListActivity.this, LibraryActivity.class);
						intent.putExtra("LIBRARY_INTENT_KEY ALL", LibraryActivity.BUNDLE_LIST_TYPE_ALL);
						startActivity(intent);
					} else if (ItemName.equals(ARTIST)){
						// The artist and album entries open their own screens with no extras.
						Intent intent = new Intent(LibraryListActivity.this, ArtistListActivity.class);
						startActivity(intent);						
					} else if (ItemName.equals(ALBUM)){
						Intent intent = new Intent(LibraryListActivity.this, AlbumListActivity.class);
						startActivity(intent);	
					}
				}
			}		    
		});		
	}
	
	/**
	 * Same setup as the library list, bound to mArtistList and displaying the ITEM_ARTIST key.
	 */
	void configArtistListView(){
		mArtistListView = (ListView)findViewById(R.id.artist_list);
		
		mArtistListView.setItemsCanFocus(true);
		mArtistListView.setCacheColorHint(0);
		mArtistListView.setDividerHeight(0);
		mArtistListAdapter = new SimpleAdapter(this, mArtistList,
				R.layout.library_list_row, 
				new String[] { ITEM_ARTIST }, 
				new int[] { R.id.item_name }
		);
		
		mArtistListView.setAdapter(mArtistListAdapter);
		mArtistListView.setFastScrollEnabled(true);
		mArtistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String ItemName = (String)mArtistList.get(position).get(ITEM_ARTIST);
			}		    
		});	
	}
	/**
	 * Bound to mAlbumList but displaying ITEM_NAME, so album rows must be filled under that key
	 * rather than ITEM_ALBUM.
	 */
	void configAlbumListView(){
		mAlbumListView = (ListView)findViewById(R.id.artist_list);		
		mAlbumListView.setItemsCanFocus(true);
		mAlbumListView.setCacheColorHint(0);
		mAlbumListView.setDividerHeight(0);
		mAlbumListAdapter = new SimpleAdapter(this, mAlbumList,
				R.layout.library_list_row, 
				new String[] { ITEM_NAME }, 
				new int[] { R.id.item_name }
		);
		mAlbumListView.setAdapter(mAlbumListAdapter);
		mAlbumListView.setFastScrollEnabled(true);
		mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String ItemName = (String)mAlbumList.get(position).get(ITEM_NAME);
			}		    
		});	
	}
}
