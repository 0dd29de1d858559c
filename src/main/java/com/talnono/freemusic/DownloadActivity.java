/*
 * Shows one song's details and its candidate download links, and lets the user pick a link, stream
 * a preview of it, or save it as an MP3 under /sdcard/music. onResume consumes the launching
 * intent once and fills mLinksList, either by splitting a ";;"-joined string or through
 * ParseLinkTask, which fetches a page and collects its .mp3 anchors. A row click marks the single
 * selected row in nOldPosition, and both buttons read the link from that row. DownloadTask tries
 * each link of its own in turn, then writes, tags and media-scans the file, reporting through a
 * status-bar notification. PreviewTask pauses the shared play service and streams the link through
 * a MediaPlayer.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public class DownloadActivity extends Activity {

	NotificationManager mNotifMgr;
	String m_musicName;
	String m_musicLink;
	String m_singerName;
	String m_albumName;
	String m_musicSize;
	String m_filePath;
	/**
	 * 1 means the incoming link string already holds the download addresses joined by ";;". 0 and
	 * 2 mean it is a page URL to parse with the GBK or the UTF-8 parser.
	 */
	int m_nSearchEngine;
	/**
	 * One map per row: "ONE_ALINK" holds the link text and "CHOICE_ICON" holds the radio drawable
	 * id. The adapter binds both keys to the row layout.
	 */
	ArrayList<HashMap<String, Object>> mLinksList = new ArrayList<HashMap<String, Object>>();
	ListView mLinksView;
	SimpleAdapter mLinksAdapter;
	/**
	 * Index of the selected row, or -1 while none is selected. Both buttons do nothing while it is
	 * -1.
	 */
	private int nOldPosition = -1;
	/**
	 * Weak references, so the activity itself does not keep a finished task reachable. Each task
	 * clears its reference when it ends.
	 */
	WeakReference<ParseLinkTask> mParseLinkTaskRef;
	WeakReference<PreviewTask> mPreviewTaskRef;

	final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloader);

		// Downloads are always written here, so the folder must exist before any file is created
		// in it.
		File downloadDir = new File("/sdcard/music/");
		if (!downloadDir.exists())
			downloadDir.mkdirs();

		mLinksView = (ListView) findViewById(R.id.links_list);
		mLinksView.setItemsCanFocus(true);
		mLinksView.setCacheColorHint(0);
		mLinksView.setDividerHeight(0);
		mLinksAdapter = new SimpleAdapter(this, mLinksList, R.layout.links_row,
				new String[] { "CHOICE_ICON", "ONE_ALINK" }, new int[] {
						R.id.link_choice, R.id.one_link });
		mLinksAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Integer values are drawable ids for the radio icon. Returning false still lets
				// SimpleAdapter apply its default binding, which covers the link text.
				if (data instanceof Integer) {
					ImageView imageView = (ImageView) view;
					imageView.setImageResource((Integer) data);

				}
				return false;
			}

		});
		mLinksView.setAdapter(mLinksAdapter);
		mLinksView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Behaves as a radio group: the clicked row is switched on and the previous choice
				// is switched off. Removing and re-adding at the same index keeps the row order.
				HashMap<String, Object> item = mLinksList.get(position);
				item.put("CHOICE_ICON", new Integer(R.drawable.btn_radio_on));
				mLinksList.remove(position);
				mLinksList.add(position, item);
				// Re-clicking the already selected row leaves it on rather than toggling it off.
				if (nOldPosition != -1 && nOldPosition != position) {
					HashMap<String, Object> item1 = mLinksList
							.get(nOldPosition);
					item1.put("CHOICE_ICON", new Integer(
							R.drawable.btn_radio_off));
					mLinksList.remove(nOldPosition);
					mLinksList.add(nOldPosition, item1);
				}
				nOldPosition = position;
				mLinksAdapter.notifyDataSetChanged();

			}
		});

		mNotifMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		findViewById(R.id.btn_download).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (nOldPosition != -1) {
							String sNewName;
							HashMap<String, Object> item = mLinksList
									.get(nOldPosition);
							m_musicLink = (String) (item.get("ONE_ALINK"));
							// Returns null for a blank name, and the click is then ignored.
							sNewName = GetSaveName(m_musicName);
							if (sNewName == null)
								return;

							m_filePath = "/sdcard/music/" + sNewName + ".mp3";
							// Creating an empty file at once reserves the name, so a second
							// download of the same song started before this one finishes gets a
							// numbered name from GetSaveName.
							try {
								new FileOutputStream(m_filePath).close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The task gets its own copies of the current values, so later
							// selections or intents do not change a download already running.
							new DownloadTask(sNewName, m_musicName,
									m_musicLink, m_singerName, m_albumName,
									m_filePath).execute();
						}
					}
				});

		findViewById(R.id.btn_preview).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (nOldPosition != -1) {
							HashMap<String, Object> item = mLinksList
									.get(nOldPosition);
							m_musicLink = (String) (item.get("ONE_ALINK"));
							// The link is captured now, so changing the selection afterwards does
							// not affect this preview.
							mPreviewTaskRef = new WeakReference<PreviewTask>(
									new PreviewTask(m_musicLink));
							mPreviewTaskRef.get().execute();
						}
					}
				});

	}

	/**
	 * Returns a name with no ".mp3" that does not yet exist in /sdcard/music by appending "(n)".
	 * For example, if "song.mp3" exists, i=1 gives "song(1)". If that exists too, i=2 sees the
	 * "(1)" suffix, strips its 2+1 characters and tries "song(2)".
	 */
	public String GetSaveName(String musicName) {
		String sNewName = musicName;
		if (sNewName.trim().equals("")) {
			sNewName = null;
			return sNewName;
		}
		StringBuffer sPathName = new StringBuffer("/sdcard/music/")
				.append(sNewName).append(".mp3");

		boolean isExisted = new File(sPathName.toString()).exists();
		if (isExisted) {
			int i = 0;
			while (isExisted) {
				i++;
				// Strips only the suffix this loop added on the previous pass, so the counter
				// replaces itself instead of piling up as "(1)(2)".
				if (sNewName.endsWith("(" + (i - 1) + ")"))
					sNewName = sNewName.substring(0, sNewName.length()
							- 2 - String.valueOf(i - 1).length());
				sNewName += "(" + i + ")";
				sPathName = new StringBuffer("/sdcard/music/").append(sNewName)
						.append(".mp3");
				isExisted = new File(sPathName.toString()).exists();
			} // end while
		} // end if

		return sNewName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing is loaded without external storage, because every download target lives there.
		if (!isSdCardMounted())
			return;

		Intent intent = getIntent();
		if (intent == null)
			return;

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Only intents flagged as a new task fill the screen. Names are sanitised first
			// because the song name becomes a file name.
			if (extras.getBoolean("BUNDLE_NEW_TASK", false) == true) {
				m_musicName = replaceSpecialChar(extras
						.getString("BUNDLE_MUSIC_NAME"));
				m_musicLink = extras.getString("BUNDLE_MUSIC_LINK");
				m_singerName = replaceSpecialChar(extras
						.getString("BUNDLE_SINGER_NAME"));
				m_albumName = replaceSpecialChar(extras
						.getString("BUNDLE_ALBUM_NAME"));
				m_musicSize = replaceSpecialChar(extras
						.getString("BUNDLE_MUSIC_SIZE"));
				m_nSearchEngine = extras.getInt("SEARCH_ENGINE");

				// Engines 0 and 2 give a page that must be fetched and parsed off the UI thread.
				// The list is filled when ParseLinkTask finishes.
				if (m_nSearchEngine != 1) {
					// parse internal html
					// in new thread
					mParseLinkTaskRef = new WeakReference<ParseLinkTask>(
							new ParseLinkTask());
					mParseLinkTaskRef.get().execute(new String[] { m_musicLink });
				} else {
					// divide combined DL addresses
					String[] musicLink = m_musicLink.split(";;");
					// For example, "a;;b" gives two unselected rows, "a" and "b".
					if (musicLink != null) {
						for (int i = 0; i < musicLink.length; i++) {
							HashMap<String, Object> linksRow = new HashMap<String, Object>();
							linksRow.put("ONE_ALINK", musicLink[i]);
							linksRow.put("CHOICE_ICON", new Integer(
									R.drawable.btn_radio_off));
							mLinksList.add(linksRow);
						}
						mLinksAdapter.notifyDataSetChanged();
					}
				}

				TextView tv_name = (TextView) findViewById(R.id.music_name);
				tv_name.setText(m_musicName);
				TextView tv_singer = (TextView) findViewById(R.id.singer_name);
				tv_singer.setText(m_singerName);
				TextView tv_album = (TextView) findViewById(R.id.album_name);
				tv_album.setText(m_albumName);
				TextView tv_size = (TextView) findViewById(R.id.music_size);
				tv_size.setText(m_musicSize);
			}
		}
		// Clears the intent so that resuming the activity later does not add the same links to the
		// list again.
		setIntent(null);
	}

	/**
	 * Replace reserved char
	 */
	String replaceSpecialChar(String name) {
		// Each reserved character and each space becomes '_'. For example, "a b:c" becomes
		// "a_b_c", and the notification later turns underscores back into spaces for display.
		StringBuffer result = new StringBuffer();
		char[] specialChar = new char[] { '/', ':', '*', '?', '<', '>', '|',
				'\"', ' ' };
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			for (int j = 0; j < specialChar.length; j++)
				if (ch == specialChar[j])
					ch = '_';

			result.append(ch);
		}
		return result.toString();
	}

	/**
	 * Detect whether the sdcard was mounted.
	 */
	boolean isSdCardMounted() {
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		return true;
	}

	boolean isWiFiOn() {
		boolean wifiOn = false;

		try {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// When no network is active, getActiveNetworkInfo returns null. The resulting
			// exception lands in the catch, so the method reports false.
			int netType = connMgr.getActiveNetworkInfo().getType();
			wifiOn = netType == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			wifiOn = false;
		}

		return wifiOn;
	}

	/**
	 * A async task to download mp3 file.
	 * 
	 */
	class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		Notification notif;
		RemoteViews contentView;
		/**
		 * A per-task id derived from the clock, so concurrent downloads each update their own
		 * notification.
		 */
		int notifId = (int) System.currentTimeMillis();
		String saveName, songName, musicLink, singerName, albumName, filePath;

		public DownloadTask(String saveName, String songName,
				String musicLink, String singerName, String albumName,
				String filePath) {
			this.saveName = saveName;
			this.songName = songName;
			this.musicLink = musicLink;
			this.singerName = singerName;
			this.albumName = albumName;
			this.filePath = filePath;
		}

		@Override
		protected void onPreExecute() {
			notif = new Notification(R.drawable.download_notif, null,
					System.currentTimeMillis());

			contentView = new RemoteViews(getPackageName(),
					R.layout.download_notif);
			contentView.setTextViewText(R.id.download_name, saveName.replace(
					"_", " "));
			contentView.setTextViewText(R.id.download_status, "Downloading");
			// The bar's maximum is set to the real content length by the first progress update.
			contentView.setProgressBar(R.id.download_progress, 8 * 1024 * 1024, 0,
					false);
			notif.contentView = contentView;

			// Tapping the notification opens LibraryActivity.
			Intent notifIntent = new Intent(DownloadActivity.this,
					LibraryActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					DownloadActivity.this, 0, notifIntent, 0);
			notif.contentIntent = contentIntent;

			mNotifMgr.notify(notifId, notif);
			Toast.makeText(
					DownloadActivity.this,
					new StringBuilder()
							.append("\"")
							.append(saveName.replace("_", " "))
							.append("\" was scheduled to be downloaded, check progress in status bar!")
							.toString(), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// isSuccess is true only when one link was fully written. The tagging and scan
			// requests have already run in the background by then.
			if (isSuccess == true) {
				contentView.setTextViewText(R.id.download_status, "Completed");
				contentView.setTextColor(R.id.download_status, getResources()
						.getColor(R.color.green));

				// refresh library of media player
				Context context = DownloadActivity.this.getApplicationContext();
				// Besides the per-file scan in updateMediaStore, this broadcast asks for the whole
				// external storage directory to be rescanned. From Android 4.4 only the system may
				// send it, and the refusal throws; the file's own scan has already been asked for.
				try {
					context.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
									+ Environment.getExternalStorageDirectory())));
				} catch (SecurityException e) {
				}
			} else {
				contentView.setTextViewText(R.id.download_status, "Failed");
				contentView.setTextColor(R.id.download_status, getResources()
						.getColor(R.color.red));

				// delete the file which was created
				try {
					// Removes the partial file or the empty file created when the button was
					// clicked, so the reserved name is freed.
					File file = new File(filePath);
					file.delete();
				} catch (Exception e) {
				}
			}

			// Re-posting under the same id replaces the progress notification with the final
			// state. The notification clears when tapped and plays the default sound.
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.defaults |= Notification.DEFAULT_SOUND;
			mNotifMgr.notify(notifId, notif);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the content length used as maximum, and values[1] is the number of
			// bytes written so far.
			contentView.setProgressBar(R.id.download_progress, values[0], values[1],
					false);
			mNotifMgr.notify(notifId, notif);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Links are tried in order and the first one that downloads fully wins. An
			// OutOfMemoryError stops all further attempts.
			String[] eachLink = musicLink.split(";;");
			for (int i = 0; i < eachLink.length; i++) {
				try {
					if (download(eachLink[i]))
						return true;
				} catch (OutOfMemoryError e) {
					return false;
				}
			}
			return false;
		}

		@SuppressWarnings("deprecation")
		boolean download(String link) throws OutOfMemoryError {
			// Downloads run only when the app's package name matches this value. Otherwise an
			// InternalError is thrown out of the task.
			if (getPackageName().equals("com.talnono.freemusic")) {
				boolean isBisOK = false;
				BufferedInputStream bis = null;
				boolean isBosOK = false;
				BufferedOutputStream bos = null;
				GetMethod httpGet = null;

				try {
					httpGet = new GetMethod(link);
					MyApp.HTTP_CLIENT.executeMethod(httpGet);

					// if it is not a music
					Header contentType = httpGet.getResponseHeader("Content-Type");
					// A text or image response is treated as a failed link, so the next link is
					// tried.
					if (contentType != null) {
						String contentTypeValue = contentType.getValue().trim();
						if (contentTypeValue.startsWith("text/")
								|| contentTypeValue.startsWith("image/"))
							return false;
					}

					// Anything under 1 MiB (1048576 bytes) is rejected. This includes -1, returned
					// when the server sends no length.
					int contentLength = (int) httpGet.getResponseContentLength();
					if (contentLength < 1024 * 1024)// less than 1M
						return false;
					InputStream is = httpGet.getResponseBodyAsStream();
					bis = new BufferedInputStream(is, 1024 * 4);
					isBisOK = true;

					bos = new BufferedOutputStream(
							new FileOutputStream(filePath));
					isBosOK = true;
					// Each pass writes at most 8192 bytes straight to the target file, overwriting
					// the empty placeholder.
					byte[] data = new byte[8192];
					int iBytesRead = 0;
					int byteReadAccumulated = 0;
					int k = 0;
					while ((iBytesRead = bis.read(data)) > 0) {
						bos.write(data, 0, iBytesRead);
						byteReadAccumulated += iBytesRead;
						k += 1;
						// Progress is posted every 120 reads, roughly every 960 KiB when reads
						// fill the buffer, to limit notification updates.
						if (k == 120) {
							publishProgress(contentLength, byteReadAccumulated);
							k = 0;
						}
					}
					// A final update after the loop makes the bar show the full byte count.
					publishProgress(contentLength, byteReadAccumulated);
					if (is != null)
						is.close();

					// the whole file has to be on disk before it is tagged
					bos.flush();

					//update ID3 tag
					writeId3Tags();

					//update MediaStore
					updateMediaStore();
					
					return true;
				} catch (Exception e) {
					return false;
				} finally {
					// The flags record which streams were opened, so only those are closed.
					// httpGet is released in every case so the shared client gets its connection
					// back.
					if (isBisOK) {
						try {
							bis.close();
						} catch (IOException e) {
						}
					}
					if (isBosOK) {
						try {
							bos.flush();
							bos.close();
						} catch (IOException e) {
						}
					}

					if (httpGet != null)
						httpGet.releaseConnection();
				}
			} else {
				throw new InternalError();
			}
		}

		/**
		 * Update MediaStore.
		 */
		void updateMediaStore() {
			Context context = DownloadActivity.this.getApplicationContext();
			Intent scanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			// Asks the media scanner to index just this file so players can list it.
			scanIntent.setData(Uri.fromFile(new File(filePath)));
			context.sendBroadcast(scanIntent);
		}

		/**
		 * Write song, singer and album names to the ID3 tag of the target MP3 file.
		 * 
		 * @return always true; failures are ignored.
		 */
		boolean writeId3Tags() {
			try {
				File file = new File(filePath);
				AudioFile f = AudioFileIO.read(file);

				Tag tag = f.getTag();

				// Quotes are removed and empty values become "unknown" before tagging. This also
				// changes the task's own fields.
				songName = songName.replaceAll("\'", "");
				songName = songName.replaceAll("\"", "");
				if (songName.equals(""))
					songName = "unknown";

				singerName = singerName.replaceAll("\'", "");
				singerName = singerName.replaceAll("\"", "");
				if (singerName.equals(""))
					singerName = "unknown";

				albumName = albumName.replaceAll("\'", "");
				albumName = albumName.replaceAll("\"", "");
				if (albumName.equals(""))
					albumName = "unknown";

				// A file with no tag gets a new ID3v2.4 tag. An existing tag keeps its other
				// fields and has only title, artist and album overwritten.
				if (tag == null) {
					ID3v24Tag newTag = new ID3v24Tag();
					newTag.addField(FieldKey.TITLE, songName);
					newTag.addField(FieldKey.ARTIST, singerName);
					newTag.addField(FieldKey.ALBUM, albumName);
					newTag.addField(FieldKey.GENRE, "unknow");
					f.setTag(newTag);
					f.commit();
				} else {
					tag.setField(FieldKey.TITLE, songName);
					tag.setField(FieldKey.ARTIST, singerName);
					tag.setField(FieldKey.ALBUM, albumName);
					f.commit();
				}
			} catch (Exception e) {
			}
			return true;
		}
	}

	/**
	 * Fetches the page given as the first argument and collects the distinct .mp3 hrefs into
	 * musicLink. On success it replaces the link list on the UI thread, and on failure it shows a
	 * network toast. A non-cancelable progress dialog stays up while it runs.
	 */
	class ParseLinkTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog parseDialog;
		/**
		 * Written in the background and read by onPostExecute only when the result is true.
		 */
		String[] musicLink;
		GetMethod httpGet;

		/**
		 * Kept as fields so releaseResource can close whatever the parse method managed to open.
		 */
		InputStreamReader is;
		BufferedReader br;

		@Override
		protected void onPreExecute() {
			parseDialog = new ProgressDialog(DownloadActivity.this);
			parseDialog.setTitle(R.string.dialog_search_title);
			parseDialog.setMessage(getString(R.string.dialog_search_msg_searching));
			parseDialog.setIndeterminate(true);
			parseDialog.setCancelable(false);
			parseDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... innerHtmlUris) {
			boolean result = false;
			// An engine value other than 0 or 2 leaves the result false.
			if (m_nSearchEngine == 0)
				result = parseInnerHtml0(innerHtmlUris[0]);
			else if (m_nSearchEngine == 2)
				result = parseInnerHtml2(innerHtmlUris[0]);
			return result;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if (parseDialog != null && parseDialog.isShowing())
				parseDialog.dismiss();

			if (isSuccess) {
				// Replaces any rows already shown with the parsed links.
				mLinksList.clear();
				for (int i = 0; i < musicLink.length; i++) {
					HashMap<String, Object> linksRow = new HashMap<String, Object>();
					linksRow.put("ONE_ALINK", musicLink[i]);
					linksRow.put("CHOICE_ICON", new Integer(
							R.drawable.btn_radio_off));
					mLinksList.add(linksRow);
				}
				mLinksAdapter.notifyDataSetChanged();
			} else {
				if (isWiFiOn())
					Toast.makeText(DownloadActivity.this,
							R.string.toast_msg_network_error_wifi_on,
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(DownloadActivity.this,
							R.string.toast_msg_network_error_wifi_off,
							Toast.LENGTH_LONG).show();
			}

			// Drops the activity's reference now that this task is finished.
			if (mParseLinkTaskRef != null) {
				mParseLinkTaskRef.clear();
				mParseLinkTaskRef = null;
			}
		}

		boolean parseInnerHtml0(String innerHtmlUri) {
			try {
				Parser parser = new Parser();
				httpGet = new GetMethod(innerHtmlUri);
				MyApp.HTTP_CLIENT.executeMethod(httpGet);

				is = new InputStreamReader(httpGet.getResponseBodyAsStream(),
						"GBK");
				// Lines are joined with no separator, so the parser sees the page as one string.
				br = new BufferedReader(is, 8192 * 4);

				String innerHtmlLine;
				ArrayList<String> matchedDlLinks;
				String dlLink;
				NodeList dlLinkNodeList;
				int nLinksNum;
				StringBuffer innerHtml = new StringBuffer();

				while ((innerHtmlLine = br.readLine()) != null)
					innerHtml.append(innerHtmlLine);
				parser.setInputHTML(innerHtml.toString());
				// Accepts anchors whose href ends in ".mp3", ignoring case.
				NodeFilter mp3LinkFilter = new NodeFilter() {
					private static final long serialVersionUID = 1229903421308141039L;

					public boolean accept(Node node) {
						if (node instanceof LinkTag) {
							LinkTag myTag = (LinkTag) node;
							String hrefValue = myTag.getAttribute("href");
							if (hrefValue != null
									&& hrefValue.toLowerCase()
											.endsWith(".mp3"))
								return true;
						}
						return false;
					}
				};

				dlLinkNodeList = parser.parse(mp3LinkFilter);
				matchedDlLinks = new ArrayList<String>();
				for (int i = 0; i < dlLinkNodeList.size(); i++) {
					dlLink = ((LinkTag) dlLinkNodeList.elementAt(i))
							.getAttribute("href");
					// Duplicate hrefs are dropped while first-seen order is kept.
					if (!matchedDlLinks.contains(dlLink))
						matchedDlLinks.add(dlLink);
				}

				nLinksNum = matchedDlLinks.size();
				if (nLinksNum != 0) {
					musicLink = new String[nLinksNum];
					for (int i = 0; i < nLinksNum; i++)
						musicLink[i] = matchedDlLinks.get(i);
				} else {
					return false;
				}

				// Fails when the first link is an empty href.
				if (musicLink == null || musicLink[0].equals("")) {
					return false;
				}

				return true;
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}

		boolean parseInnerHtml2(String innerHtmlUri) {
			try {
				Parser parser = new Parser();
				httpGet = new GetMethod(innerHtmlUri);
				MyApp.HTTP_CLIENT.executeMethod(httpGet);

				is = new InputStreamReader(httpGet.getResponseBodyAsStream(),
						"UTF-8");
				br = new BufferedReader(is, 8192 * 4);

				String innerHtmlLine;
				ArrayList<String> matchedDlLinks;
				String dlLink;
				NodeList dlLinkNodeList;
				int nLinksNum;
				StringBuffer innerHtml = new StringBuffer();

				while ((innerHtmlLine = br.readLine()) != null)
					innerHtml.append(innerHtmlLine);
				parser.setInputHTML(innerHtml.toString());
				NodeFilter mp3LinkFilter = new NodeFilter() {
					private static final long serialVersionUID = 7262570151922160775L;

					public boolean accept(Node node) {
						if (node instanceof LinkTag) {
							LinkTag myTag = (LinkTag) node;
							// Unlike the engine-0 filter, anchors that carry a title attribute are
							// skipped.
							String titleValue = myTag.getAttribute("title");
							if (titleValue == null) {
								String hrefValue = myTag.getAttribute("href");
								if (hrefValue != null
										&& hrefValue.toLowerCase().endsWith(
												".mp3"))
									return true;
							}
						}
						return false;
					}
				};

				dlLinkNodeList = parser.parse(mp3LinkFilter);
				matchedDlLinks = new ArrayList<String>();
				for (int i = 0; i < dlLinkNodeList.size(); i++) {
					dlLink = ((LinkTag) dlLinkNodeList.elementAt(i))
							.getAttribute("href");
					if (!matchedDlLinks.contains(dlLink))
						matchedDlLinks.add(dlLink);
				}

				nLinksNum = matchedDlLinks.size();
				if (nLinksNum != 0) {
					musicLink = new String[nLinksNum];
					for (int i = 0; i < nLinksNum; i++)
						musicLink[i] = matchedDlLinks.get(i);
				} else {
					return false;
				}

				if (musicLink == null || musicLink[0].equals("")) {
					return false;
				}

				return true;
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}

		/**
		 * Closes the reader before the stream it wraps, then returns the HTTP connection to the
		 * shared client.
		 */
		void releaseResource() {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e2) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e3) {
				}
			}
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
		}
	}

	/**
	 * The dialog's cancel button, a player error and playback completion all end the preview
	 * through release. That call also resumes the play service if this task paused it.
	 */
	class PreviewTask extends AsyncTask<Void, Void, Boolean> {
		MediaPlayer mp;
		String sCurrentLink;
		ProgressDialog previewDialog;
		/**
		 * True only when this task paused the shared play service, so release resumes only
		 * playback it interrupted.
		 */
		boolean isPlayerPlaying = false;

		public PreviewTask(String sMusicLink) {
			this.sCurrentLink = sMusicLink;
		}

		@Override
		protected void onPreExecute() {
			if (MyApp.mPlayService != null
					&& MyApp.mPlayService.isPlaying()) {
				isPlayerPlaying = true;
				MyApp.mPlayService.pause();
			}

			if (mp == null)
				mp = new MediaPlayer();

			previewDialog = new ProgressDialog(DownloadActivity.this);
			previewDialog.setTitle(R.string.dialog_preview_title);
			previewDialog.setMessage(getString(R.string.dialog_preview_msg));
			previewDialog.setIndeterminate(true);
			previewDialog.setCancelable(false);
			previewDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.dialog_negative_button_label),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							release();
						}
					});
			previewDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Succeeds once asynchronous preparation has started. Playback begins later in
			// onPrepared.
			return preview(sCurrentLink);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// On success the dialog stays open until playback completes, fails or is cancelled.
			if (!isSuccess) {
				previewDialog.dismiss();
				release();
				if (isWiFiOn())
					Toast.makeText(DownloadActivity.this,
							R.string.toast_msg_preview_failed_wifi_on,
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(DownloadActivity.this,
							R.string.toast_msg_preview_failed_wifi_off,
							Toast.LENGTH_LONG).show();
			}
		}

		boolean preview(String link) {
			try {
				if (mp != null) {
					// reset returns the player to its idle state so a data source can be set.
					mp.reset();
					mp.setDataSource(link);
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						public void onPrepared(MediaPlayer mp) {
							// Uses the task's field rather than the callback argument, so it
							// starts whichever player the task currently holds.
							PreviewTask.this.mp.start();
						}
					});
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							previewDialog.dismiss();
							release();
							return false;
						}
					});
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						public void onCompletion(MediaPlayer mp) {
							previewDialog.dismiss();
							release();
						}
					});
					// Prepares off the calling thread. A stream that later fails to open reports
					// through the error listener, not through this method's result.
					mp.prepareAsync();
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		void release() {
			// Stopping and releasing the player run on a separate thread, because release is also
			// called from the dialog's cancel button on the UI thread.
			Thread t = new Thread() {
				@Override
				public void run() {
					super.run();
					if (mp != null) {
						try {
							// stop throws while the stream is still preparing or after an error;
							// the player is released all the same.
							try {
								mp.stop();
							} catch (IllegalStateException e) {
							}
							mp.release();
							mp = null;
						} catch (Exception e) {
						}
					}
					// Only this preview is cancelled and forgotten, not one started after it.
					if (mPreviewTaskRef != null && mPreviewTaskRef.get() == PreviewTask.this) {
						PreviewTask.this.cancel(true);
						mPreviewTaskRef.clear();
						mPreviewTaskRef = null;
					}
				}
			};
			t.start();

			// Runs on the calling thread without waiting for the player thread, so the service may
			// resume before the preview player has stopped.
			if (isPlayerPlaying && MyApp.mPlayService != null
					&& MyApp.mPlayService.isPaused()) {
				MyApp.mPlayService.start();
			}
		}

	}

}
