/*
 * Shows the device's music as a tappable list and lets the user act on the tapped song. An Intent
 * extra picks one of four scopes: the .mp3 files of one folder, all music, one artist or one
 * album. Each time the activity resumes, populate is posted; it empties the static row list, fills
 * it from the media store through the fill method for the scope, then calls sortBy, which sorts by
 * the saved preference and refreshes the adapter. Rows are HashMaps that the adapter, dialogs,
 * comparators and the shared playlist MyApp.mPlayList all read. mPressedFileId, set on tap, is the
 * row index every dialog action reads later.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talnono.freemusic.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LibraryActivity extends Activity {

	/**
	 * Ids for showDialog. onCreateDialog builds a dialog once per id and caches it.
	 * onPrepareDialog runs before each showing and rewrites the text that depends on the tapped
	 * row.
	 */
	static final int DLG_LIBRARY_ACTION = 20;
	static final int DLG_EDIT_TAG = 21;
	static final int DLG_CONFIRM_DEL = 23;
	static final int DLG_SORT_OPTION = 24;
	static final int DLG_INFO = 25;
	static final int DLG_INSTALL_PROMPT = 26;

	/**
	 * Intent extra keys. The list-type key picks the scope, and the artist or album name is read
	 * only for its matching scope. The song position and music name are sent on to the player and
	 * the ringtone editor.
	 */
	static final String BUNDLE_LIST_TYPE_KEY = "LIBRARY_INTENT_KEY ALL";
	static final String BUNDLE_ARTIST_NAME = "LIBRARY_ARTIST_NAME";
	static final String BUNDLE_ALBUM_NAME = "LIBRARY_ALBUM_NAME";
	static final String BUNDLE_SONG_POSITION = "BUNDLE_SONG_POSITION";
	static final String BUNDLE_MUSIC_NAME = "BUNDLE_MUSIC_NAME";
	/**
	 * Scope values for mListType. populate runs the one fill method whose value matches.
	 */
	static final int BUNDLE_LIST_TYPE_DOWNLOAD_FOLDER = 0;
	static final int BUNDLE_LIST_TYPE_ALL = 1;
	static final int BUNDLE_LIST_TYPE_ARTIST = 2;
	static final int BUNDLE_LIST_TYPE_ALBUM = 3;

	/**
	 * The sort choice is stored under PREFS_SORT_BY; sortBy uses SORT_BY_LAST_MODIFIED when
	 * nothing is stored. The sort dialog offers only title and modify time, but sortBy also
	 * handles the artist and album values.
	 */
	static final String SHARED_PREFS_NAME = "prefs_gtunes_team_mm";
	static final String PREFS_SORT_BY = "sort_by";
	static final int SORT_BY_TITLE = 0;
	static final int SORT_BY_ARTIST = 1;
	static final int SORT_BY_ALBUM = 2;
	static final int SORT_BY_LAST_MODIFIED = 3;

	/**
	 * Static, so all instances share it and it outlives a recreated activity. The adapter holds
	 * this exact list, so it must be changed in place and each change followed by
	 * notifyDataSetChanged.
	 */
	final static ArrayList<HashMap<String, Object>> mFileList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter mFileListAdapter;
	ListView mFileListView;
	int mListType = 0;
	String mSpecArtist;
	String mSpecAlbum;
	NotificationManager mNotifMgr;
	final Handler mHandler = new Handler();
	Context mContext = null;
	String mDestFileName;
	/**
	 * Index into mFileList of the last tapped row. It stays valid only while the list is not
	 * refilled or shortened between the tap and the chosen action.
	 */
	int mPressedFileId;
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		setTitle(R.string.activity_library_title);
		mContext = this;

		mNotifMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mFileListView = (ListView) findViewById(R.id.file_list);
		mFileListView.setFastScrollEnabled(true);
		mFileListView.setItemsCanFocus(true);
		mFileListView.setCacheColorHint(0);
		mFileListView.setDividerHeight(0);
		mFileListView.setEmptyView(findViewById(R.id.tv_empty));
		// Binds the four row keys to the four row views. SimpleAdapter shows an empty text for a
		// key that is absent, such as MUSIC_SIZE when reading the file failed.
		mFileListAdapter = new SimpleAdapter(this, mFileList, R.layout.library_row, 
				new String[] { "MUSIC_NAME", "SINGER_NAME", "ALBUM_NAME", "MUSIC_SIZE"}, 
				new int[] { R.id.row_title, R.id.row_artist, R.id.row_album, R.id.row_size });
		mFileListView.setAdapter(mFileListAdapter);
		mFileListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// SimpleAdapter's item id is the row position, so this equals the index into
				// mFileList. The size check keeps a stale tap from opening the menu.
				mPressedFileId = (int)id;
				if (mPressedFileId < mFileList.size()) {
					showDialog(DLG_LIBRARY_ACTION);
				}
			}
		});
		
		// Creates the folder that the download-folder query matches, so it exists even before any
		// file is placed there.
		File downloadDir = new File("/sdcard/music/");
		if(!downloadDir.exists()) {
			downloadDir.mkdirs();
		}
		
		Intent it = getIntent();
		// With no extra, the scope is the download folder. The artist or album name is kept for
		// the fill method that filters on it.
		mListType = it.getIntExtra(BUNDLE_LIST_TYPE_KEY, BUNDLE_LIST_TYPE_DOWNLOAD_FOLDER);
		if (mListType == BUNDLE_LIST_TYPE_ARTIST) {
			mSpecArtist = it.getStringExtra(BUNDLE_ARTIST_NAME);
		} else if (mListType == BUNDLE_LIST_TYPE_ALBUM) {
			mSpecAlbum = it.getStringExtra(BUNDLE_ALBUM_NAME);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (isSdCardMounted()) {
			Intent intent = getIntent();
			// The scope was already read in onCreate, so clearing the intent here does not change
			// which list is shown.
			if (intent != null) {
				setIntent(null);
			}
			// This broadcast asks the media scanner to rescan external storage, so files added or
			// removed outside the app show up in the query. From Android 4.4 only the system may
			// send it, and the refusal throws; there the system's own scans keep the store current.
			try {
				getApplicationContext().sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (SecurityException e) {
			}
			// Posting runs populate after onResume returns, on the main thread that owns the
			// adapter.
			mHandler.post(new Runnable() {
				public void run() {
					populate();
				}
			});

		} else {
			Toast.makeText(this, "Please prepare SD card first!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Replaces each of the nine listed characters, space included, with '_' and keeps every other
	 * character, so the length does not change. Example: "a b/c?" becomes "a_b_c_".
	 */
	String replaceSpecialChar(String name) {
		StringBuffer result = new StringBuffer();
		char[] specialChar = new char[]{ '/', ':', '*', '?', '<', '>', '|', '"', ' ' };
		for(int i=0;i<name.length();i++) {
			char ch = name.charAt(i);
			for(int j=0;j<specialChar.length;j++) {
				if(ch == specialChar[j]) {
					ch = '_';
				}
			}
			result.append(ch);
		}
		
		return result.toString();
	}
	
	/**
	 * True only for the exact MEDIA_MOUNTED state, so a card mounted read-only counts as not
	 * mounted.
	 */
	boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.library_option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean hasHandled = false;
		
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			if (isSdCardMounted()) {
				mHandler.post(new Runnable() {
					public void run() {
						populate();
					}
				});

			} else {
				Toast.makeText(this, "Please prepare SD card first!", Toast.LENGTH_LONG).show();
			}
			hasHandled = true;
			break;
		case R.id.menu_sort:
			// Removing the cached dialog forces onCreateDialog to run again. That rereads the
			// saved preference, so the preselected choice is current.
			removeDialog(DLG_SORT_OPTION);
			showDialog(DLG_SORT_OPTION);
			hasHandled = true;
			break;
		case R.id.menu_info:
			showDialog(DLG_INFO);
			hasHandled = true;
			break;
		}
		if (!hasHandled) {
			hasHandled = super.onOptionsItemSelected(item);
		}
		return hasHandled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DLG_LIBRARY_ACTION:
			// The onClick below branches on each item's index, so the order of this array must
			// match those branches.
			CharSequence[] items = { "Play All", "Add to Playlist", "Play", "Edit ID3Tags", "Make ringtone", 
					"Send To", "Delete File" 
			};
			
			dlg = new AlertDialog.Builder(LibraryActivity.this)
			.setTitle("Options")
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					if (item == 0) {
						// Replaces the playlist with every row in the order now shown, so the
						// tapped index is also the start position in the playlist. addAll returns
						// false for an empty list, and then no player is started.
						mHandler.post(new Runnable() {
							public void run() {
								MyApp.mPlayList.clear();
								if (MyApp.mPlayList.addAll(mFileList)) {
									Intent intent = new Intent(LibraryActivity.this, PlayerActivity.class);
									intent.putExtra(BUNDLE_SONG_POSITION, mPressedFileId);
									startActivity(intent);
								}
							}
						});
					}
					// contains compares HashMaps by their contents, so any row equal to this one
					// counts as already queued.
					if (item == 1) {
						mHandler.post(new Runnable() {
							public void run() {
								HashMap<String, Object> fileRow = mFileList.get(mPressedFileId);
								if (!MyApp.mPlayList.contains(fileRow)) {
									MyApp.mPlayList.add(fileRow);
									Toast.makeText(LibraryActivity.this, "Add one song to playlist!", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(LibraryActivity.this, 
											"The song is already on playlist!", Toast.LENGTH_SHORT).show();
								}
							}
						});

					}
					// The position sent is where the row sits in the playlist, found by indexOf on
					// the first equal entry, not its index in this list.
					if (item == 2) {
						mHandler.post(new Runnable() {
							public void run() {
								HashMap<String, Object> fileRow = mFileList.get(mPressedFileId);
								if (!MyApp.mPlayList.contains(fileRow)) {
									MyApp.mPlayList.add(fileRow);
									Toast.makeText(LibraryActivity.this, "Add one song to playlist!", Toast.LENGTH_SHORT).show();
								}
								int position = MyApp.mPlayList.indexOf(fileRow);
								Intent intent = new Intent(LibraryActivity.this, PlayerActivity.class);
								intent.putExtra(BUNDLE_SONG_POSITION, position);
								startActivity(intent);
							}
						});

					}
					if (item == 3) {
						startEditID3Tags();
					}
					if (item == 4) {
						// The ringtone editor gets the file path parsed as the data Uri and the
						// song title as an extra.
						HashMap<String, Object> musicRow = mFileList.get(mPressedFileId);
						String musicName = musicRow.get("MUSIC_NAME").toString();
						String srcFilePath = musicRow.get("FILE_PATH").toString();
						Intent intent = new Intent(LibraryActivity.this, RingdroidEditActivity.class);
						intent.setAction(Intent.ACTION_EDIT);
						intent.setData(Uri.parse(srcFilePath));
						intent.putExtra(BUNDLE_MUSIC_NAME, musicName);
						startActivity(intent);
					}
					if (item == 5) {
						Intent intent = new Intent();   
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mFileList.get(mPressedFileId).get("FILE_PATH").toString())));
						intent.setType("*/*");
						startActivity(intent);

					}
					if (item == 6) {
						// Deleting waits for the confirm dialog, and onPrepareDialog puts the
						// song's name into its message.
						showDialog(DLG_CONFIRM_DEL);
					}
				}
			}).create();
			break;
		case DLG_CONFIRM_DEL:
			dlg = new AlertDialog.Builder(LibraryActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.dialog_confirm_delete_title))	
			.setMessage("")
			.setPositiveButton(getString(R.string.dialog_confirm_delete_btn_label_delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					mHandler.post(new Runnable() {
						public void run() {
							// The playlist and the list are updated only after the file is really
							// deleted. If delete returns false, nothing changes.
							HashMap<String, Object> fileRow = mFileList.get(mPressedFileId);
							String filePath = fileRow.get("FILE_PATH").toString();
							File selectedFile = new File(filePath);
							if (selectedFile.delete()) {
								// The scanner drops the row of the file that is gone. (A rescan of the
								// whole card, MEDIA_MOUNTED, only the system may ask for.)
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
										Uri.fromFile(selectedFile)));
								// Removing an entry before the playing one moves every later entry
								// down one, so the play position is lowered to match. Example:
								// playing at 5 and removing index 2 makes the position 4.
								int index = MyApp.mPlayList.indexOf(fileRow);
								if (index >= 0) {
									MyApp.mPlayList.remove(index);
									Toast.makeText(LibraryActivity.this, "Remove one song from playlist!", Toast.LENGTH_SHORT).show();
									
									if (MyApp.mPlayService != null) {
										int playPosition = MyApp.mPlayService.getPosition();
										if (index < playPosition) {
											MyApp.mPlayService.setPosition(playPosition-1);
										}
										// When the deleted entry is the one playing, playback is
										// stopped and the position is stepped back one, for hasNext
										// to step to the entry after it; with repeat one hasNext
										// stays, so there it is not stepped back. Playback only
										// resumes if the service then reports a next entry and it
										// was playing before the delete.
										if (index == playPosition) {
											boolean isPlaying = MyApp.mPlayService.isPlaying();
											MyApp.mPlayService.stop();
											int size = MyApp.mPlayList.size();
											// If the playlist is now empty, playback stays stopped
											// and the position is left as it was.
											if (size > 0) {
												MyApp.mPlayService.setPosition(MyApp.mRepeatMode == MyApp.RepeatMode.ONE
														? playPosition : playPosition-1);
												if (MyApp.mPlayService.hasNext() && isPlaying) {
													if (MyApp.mPlayService.prepare()) {
														MyApp.mPlayService.start();
													}												
												}
											}
										}
									}
								}

								// Removes the first row equal to fileRow, which is the deleted
								// song unless two rows have identical contents.
								mFileList.remove(fileRow);
								mFileListAdapter.notifyDataSetChanged();
							}
						}
					});

				}
			})
			.setNegativeButton(getString(R.string.dialog_negative_button_label), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			break;
		case DLG_SORT_OPTION:
			// Only these two sort choices are offered to the user.
			CharSequence[] sortByItems = { "Title", "Modify Time" };
			final SharedPreferences prefs = getSharedPreferences(
					SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			// Turns the saved value into the checked choice: a saved title gives 0, and any other
			// value, including artist or album, gives 1.
			int sortBy = prefs.getInt(PREFS_SORT_BY, SORT_BY_LAST_MODIFIED) == SORT_BY_TITLE ? 0 : 1;
			dlg = new AlertDialog.Builder(LibraryActivity.this)
			.setTitle("Sort By")
			.setSingleChoiceItems(sortByItems, sortBy, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					// The value is committed before sortBy runs, because sortBy reads the
					// preference back rather than taking the choice as an argument.
					SharedPreferences.Editor editor = prefs.edit();
					if (item == 0) {
						editor.putInt(PREFS_SORT_BY, SORT_BY_TITLE);
						editor.commit();
					}
					if (item == 1) {
						editor.putInt(PREFS_SORT_BY, SORT_BY_LAST_MODIFIED);
						editor.commit();
					}
					sortBy();
				}
			}).create();
			break;
		case DLG_INFO:
			dlg = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.dialog_info_title)
			.setMessage(R.string.dialog_info_msg)
			.setPositiveButton(getString(R.string.dialog_info_btn_label), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						 PackageManager packMgr = getPackageManager();
						 // getLaunchIntentForPackage returns null when the named package is not
						 // installed, and then the install prompt is shown instead.
						 Intent intent = packMgr.getLaunchIntentForPackage(getString(R.string.pkg_name_afm));
						 if (intent == null) {
							 showDialog(DLG_INSTALL_PROMPT);
						 } else {
							 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 startActivity(intent);
						 }
					} catch (Exception e) {
						
					}
				}
			}).create();
			break;
		case DLG_INSTALL_PROMPT:
			dlg = new AlertDialog.Builder(this).setTitle(R.string.dialog_install_prompt_title)
				.setMessage(R.string.dialog_install_prompt_msg)
				.setPositiveButton(R.string.dialog_positive_button_label, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							// Opens Constants.URI_AFM with ACTION_VIEW, so whichever app handles
							// that Uri is launched.
							Uri appUri = Uri.parse(Constants.URI_AFM);
							Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
							startActivity(intent);
						} catch (Exception e) {
							
						}
					}
				})
				.setNegativeButton(R.string.dialog_negative_button_label, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create();
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Runs on every showing, so the fields show the row tapped this time and not the one shown
		// when the dialog was first built.
		case DLG_EDIT_TAG:
			AlertDialog editTagDialog = (AlertDialog)dialog;

			EditText et_title = (EditText)editTagDialog.findViewById(R.id.et_title);
			EditText et_artist = (EditText)editTagDialog.findViewById(R.id.et_singer);
			EditText et_album = (EditText)editTagDialog.findViewById(R.id.et_album);

			// The bounds check keeps a stale index from throwing. The fields then keep their
			// previous text.
			if (mFileList.size() > mPressedFileId) {
				HashMap<String, Object> musicRow = mFileList.get(mPressedFileId);
				String musicName = musicRow.get("MUSIC_NAME").toString();
				String singerName = musicRow.get("SINGER_NAME").toString();
				String albumName = musicRow.get("ALBUM_NAME").toString();
				
				et_title.setText(musicName);
				et_artist.setText(singerName);
				et_album.setText(albumName);
			}
			
			break;
		case DLG_CONFIRM_DEL:
			// The message is rebuilt on each showing. If the index is past the end of the list, it
			// leaves out the song name.
			AlertDialog dialog4Del = (AlertDialog)dialog;
			StringBuffer deleteMsg = new StringBuffer();
			deleteMsg.append("Are you sure you want to delete music ");
			if (mFileList.size() > mPressedFileId) {
				deleteMsg.append(mFileList.get(mPressedFileId).get("MUSIC_NAME").toString()
					).append(" from sdcard permanently?");				
			} else {
				deleteMsg.append("from sdcard permanently?");
			}
			dialog4Del.setMessage(deleteMsg);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Looks up the tapped row in the media store by MUSIC_ID and starts Id3EditActivity with the
	 * file path, title, artist, album and a content Uri. The last projection entry is the content
	 * Uri wrapped in double quotes. The uri extra is built only when the cursor has a column under
	 * that quoted name: its value, then "/", then the row's _id. With no such column, no matching
	 * row or an empty id, nothing is started.
	 */
	void startEditID3Tags() {
		final String[] EXTERNAL_COLUMNS = new String[] {
				"_id", "_data", "title", "artist", "album",
				"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
		};
		
		HashMap<String, Object> musicRow = mFileList.get(mPressedFileId);
		musicRow.get("FILE_PATH").toString();
		String music_file_id = musicRow.get("MUSIC_ID").toString();
		
		if(music_file_id != null && !music_file_id.equals("")) {
			Cursor c = getContentResolver()
	        			.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS, 
	        					"_id=" + music_file_id, null, null);
			if(c != null) {
				// After moveToFirst on an empty cursor, isAfterLast is true, so no editor is
				// started.
				c.moveToFirst();
				if (!c.isAfterLast()) {
                    final int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    final String filename = c.getString(dataIndex);
                    final int titleIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                    final String title = c.getString(titleIndex);                    
                    final int artistIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                    final String artist = c.getString(artistIndex);
                    final int albumIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                    final String album = c.getString(albumIndex);
                    final int uriIndex = c.getColumnIndex("\"" + 
                    		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
                    String uri = null;
                    if(uriIndex != -1) {
                    	uri = c.getString(uriIndex) + "/" +
                    				c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    }
                    else {
                    	uri = null;
                    }
                    
                    if(uri != null) {
                    	try {
                    		Intent intent = new Intent(this, Id3EditActivity.class);
                            intent.putExtra("filename", filename);
                            intent.putExtra("title", title);
                            intent.putExtra("artist", artist);
                            intent.putExtra("album", album);
                            intent.putExtra("uri", uri);
                            startActivity(intent);
                    		
                    	} catch (Exception ex) {
                    		
                    	}
                    }
				}
				c.close();
			}
		}
	}

	/**
	 * Matches only paths that fit the LIKE pattern: files ending in .mp3 anywhere below that
	 * folder, because % also matches slashes. It also requires IS_MUSIC=1. Each matching row
	 * becomes one map in mFileList.
	 */
	void fillListArrayForDownloadFolder() {
		final String[] columns = new String[] { 
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.IS_MUSIC,
		};

		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, 
				MediaStore.Audio.Media.DATA + " like '/sdcard/music/%.mp3' AND " + 
					MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
		if (cursor == null) {
		} else {
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				String music_name = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String singer_name = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String album_name = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				String filepath = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String music_id = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

				// Null tags become "unknown" because the comparators, the dialogs and the adapter
				// call toString on these values.
				if (music_name == null)
					music_name = "unknown";
				if (singer_name == null)
					singer_name = "unknown";
				if (album_name == null)
					album_name = "unknown";

				HashMap<String, Object> fileRow = new HashMap<String, Object>();
				fileRow.put("MUSIC_NAME", music_name);
				fileRow.put("SINGER_NAME", singer_name);
				fileRow.put("ALBUM_NAME", album_name);
				fileRow.put("FILE_PATH", filepath);
				fileRow.put("MUSIC_ID", music_id);
				
				// For a file that no longer exists, File gives 0 for both length and lastModified,
				// so a stale store entry shows "0B" and sorts last by time. MODIFY_TIME and
				// MUSIC_SIZE are set only if this block finishes.
				try {
					File file = new File(filepath);
					fileRow.put("MODIFY_TIME", file.lastModified());
					long nfileSize = file.length();
					fileRow.put("MUSIC_SIZE", getFormatedFileSize(nfileSize));
				} catch (Exception ex) {
					
				}

				mFileList.add(fileRow);
				cursor.moveToNext();
			}
			// The adapter is told once, after the whole batch is added, rather than once per row.
			mFileListAdapter.notifyDataSetChanged();
			cursor.close();
		}
	}
	
	/**
	 * Builds rows the same way as the folder scope but with no path filter, so it covers all music
	 * the store knows about.
	 */
	void fillListArrayForAll() {
		final String[] columns = new String[] { 
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.IS_MUSIC
		};

		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, 
				MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
		if (cursor == null) {
		} else {
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				String music_name = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String singer_name = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String album_name = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				String filepath = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String music_id = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

				if (music_name == null)
					music_name = "unknown";
				if (singer_name == null)
					singer_name = "unknown";
				if (album_name == null)
					album_name = "unknown";

				HashMap<String, Object> fileRow = new HashMap<String, Object>();
				fileRow.put("MUSIC_NAME", music_name);
				fileRow.put("SINGER_NAME", singer_name);
				fileRow.put("ALBUM_NAME", album_name);
				fileRow.put("FILE_PATH", filepath);
				fileRow.put("MUSIC_ID", music_id);

				try {
					File file = new File(filepath);
					fileRow.put("MODIFY_TIME", file.lastModified());
					long nfileSize = file.length();
					fileRow.put("MUSIC_SIZE", getFormatedFileSize(nfileSize));
				} catch (Exception ex) {
					
				}
				
				mFileList.add(fileRow);
				cursor.moveToNext();
			}
			mFileListAdapter.notifyDataSetChanged();
			cursor.close();
		}
	}
	
	void fillListArrayForSpecArtist() {
		final String[] columns = new String[] { 
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.IS_MUSIC
		};

		try {
			// The artist is bound as a ? argument, so quotes in a name need no escaping.
			// String.valueOf turns a null name into the text "null", and only rows whose artist
			// equals that text match.
			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, 
					MediaStore.Audio.Media.ARTIST + "=? AND " + 
					MediaStore.Audio.Media.IS_MUSIC + "=1", new String[] { String.valueOf(mSpecArtist) }, null);
			if (cursor == null) {
			} else {
				cursor.moveToFirst();

				while (cursor.isAfterLast() == false) {
					String music_name = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					String singer_name = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					String album_name = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
					String filepath = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					String music_id = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

					if (music_name == null)
						music_name = "unknown";
					if (singer_name == null)
						singer_name = "unknown";
					if (album_name == null)
						album_name = "unknown";

					HashMap<String, Object> fileRow = new HashMap<String, Object>();
					fileRow.put("MUSIC_NAME", music_name);
					fileRow.put("SINGER_NAME", singer_name);
					fileRow.put("ALBUM_NAME", album_name);
					fileRow.put("FILE_PATH", filepath);
					fileRow.put("MUSIC_ID", music_id);
					
					try {
						File file = new File(filepath);
						fileRow.put("MODIFY_TIME", file.lastModified());
						long nfileSize = file.length();
						fileRow.put("MUSIC_SIZE", getFormatedFileSize(nfileSize));
					} catch (Exception ex) {
						
					}
					
					mFileList.add(fileRow);
					cursor.moveToNext();
				}
				mFileListAdapter.notifyDataSetChanged();
				cursor.close();
			}
		} catch (Exception ex) {
			
		}
	}

	void fillListArrayForSpecAlbum() {
		final String[] columns = new String[] { 
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.IS_MUSIC,
		};

		try {
			// The same filtering as the artist scope, applied to the album column with mSpecAlbum
			// bound as the argument.
			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, 
					MediaStore.Audio.Media.ALBUM + "=? AND " + 
					MediaStore.Audio.Media.IS_MUSIC + "=1", new String[] { String.valueOf(mSpecAlbum) }, null);
			if (cursor == null) {
			} else {
				cursor.moveToFirst();

				while (cursor.isAfterLast() == false) {
					String music_name = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					String singer_name = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					String album_name = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
					String filepath = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					String music_id = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

					if (music_name == null)
						music_name = "unknown";
					if (singer_name == null)
						singer_name = "unknown";
					if (album_name == null)
						album_name = "unknown";

					HashMap<String, Object> fileRow = new HashMap<String, Object>();
					fileRow.put("MUSIC_NAME", music_name);
					fileRow.put("SINGER_NAME", singer_name);
					fileRow.put("ALBUM_NAME", album_name);
					fileRow.put("FILE_PATH", filepath);
					fileRow.put("MUSIC_ID", music_id);

					try {
						File file = new File(filepath);
						fileRow.put("MODIFY_TIME", file.lastModified());
						long nfileSize = file.length();
						fileRow.put("MUSIC_SIZE", getFormatedFileSize(nfileSize));
					} catch (Exception ex) {
						
					}
					
					mFileList.add(fileRow);
					cursor.moveToNext();
				}
				mFileListAdapter.notifyDataSetChanged();
				cursor.close();
			}
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Each call starts from an empty list, so a refresh never adds the same row twice. A list type
	 * outside the four values leaves the list empty.
	 */
	void populate() { 
		if (mFileList != null) 
			mFileList.clear();

		if (mListType == BUNDLE_LIST_TYPE_DOWNLOAD_FOLDER) {
			fillListArrayForDownloadFolder();
		}
		if (mListType == BUNDLE_LIST_TYPE_ALL) {
			fillListArrayForAll();
		}
		if (mListType == BUNDLE_LIST_TYPE_ARTIST) {
			fillListArrayForSpecArtist();
		}
		if (mListType == BUNDLE_LIST_TYPE_ALBUM) {
			fillListArrayForSpecAlbum();
		}
		
		sortBy();
	}
	
	void sortBy() {
		final SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// The preference is read when sortBy is called, not when the posted sort runs.
		final int sortBy = prefs.getInt(PREFS_SORT_BY, SORT_BY_LAST_MODIFIED);

		// Posted, so when populate calls this from its own posted task, the sort runs in a later
		// message. The unsorted list may be drawn for one frame before this runs.
		mHandler.post(new Runnable() {
			public void run() {
				if(sortBy==SORT_BY_TITLE) {
					Collections.sort(mFileList, new Comparator<HashMap<String, Object>>(){
						public int compare (HashMap<String, Object> m1, HashMap<String, Object> m2) {
							String name1 = m1.get("MUSIC_NAME").toString();
							String name2 = m2.get("MUSIC_NAME").toString();
							// The three text sorts compare lower-cased strings, so "apple" and
							// "Banana" sort a before B.
							return name1.toLowerCase().compareTo(name2.toLowerCase());
						}
					});
				}
				if(sortBy==SORT_BY_ARTIST) {
					Collections.sort(mFileList, new Comparator<HashMap<String, Object>>(){
						public int compare (HashMap<String, Object> m1, HashMap<String, Object> m2) {
							String name1 = m1.get("SINGER_NAME").toString();
							String name2 = m2.get("SINGER_NAME").toString();
							return name1.toLowerCase().compareTo(name2.toLowerCase());
						}
					});
				}
				if(sortBy==SORT_BY_ALBUM) {
					Collections.sort(mFileList, new Comparator<HashMap<String, Object>>(){
						public int compare (HashMap<String, Object> m1, HashMap<String, Object> m2) {
							String name1 = m1.get("ALBUM_NAME").toString();
							String name2 = m2.get("ALBUM_NAME").toString();
							return name1.toLowerCase().compareTo(name2.toLowerCase());
						}
					});
				}
				if(sortBy==SORT_BY_LAST_MODIFIED) {
					Collections.sort(mFileList, new Comparator<HashMap<String, Object>>(){
						public int compare (HashMap<String, Object> m1, HashMap<String, Object> m2) {
							// MODIFY_TIME is parsed back from its text. Comparing time2 with time1
							// puts the newest first, so times 100 and 200 sort as 200, then 100.
							Long time1 = Long.valueOf(m1.get("MODIFY_TIME").toString());
							Long time2 = Long.valueOf(m2.get("MODIFY_TIME").toString());
						    return time2.compareTo(time1);
						}
					});
				}
				
				mFileListAdapter.notifyDataSetChanged();
				// Sets the list's layout animation so the rows animate in on the next layout.
				setListViewAnimation(mFileListView);
			}
		});
	}

	/**
	 * Chooses the unit by thresholds of 1048576 and 1024 bytes, rounding to two decimals. Example:
	 * 5000000 bytes gives 4.77M, 1536 gives 1.5K, 2048 gives 2.0K because the value is a Double,
	 * and 512 gives 512B.
	 */
	String getFormatedFileSize(long size) {
		String formatedSize = null;
		if(size >= 1048576L) {
			formatedSize = roundDouble(size / 1048576.0, 2) + "M";
		} else if(size < 1048576L && size >= 1024L){
			formatedSize = roundDouble(size / 1024.0, 2) + "K";
		} else {
			formatedSize = size + "B";
		}
		return formatedSize;
	}
	
	Double roundDouble(double val, int precision) {
	    double factor = Math.pow(10, precision);
	    // Rounds half up by adding 0.5 before floor. Example: 4.76837 times 100 is 476.837; adding
	    // 0.5 gives 477.337, floor gives 477, and dividing by 100 gives 4.77.
	    return Math.floor(val * factor + 0.5) / factor;
	}
	
	void setListViewAnimation(ListView v) {
		// Each row fades in and slides down from one row height above its place over 200 ms.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(200);
		set.addAnimation(animation);
		// A delay of 0.5 starts each row half a duration, 100 ms, after the row before it.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		v.setLayoutAnimation(controller);
		set.startNow();
	}
}
