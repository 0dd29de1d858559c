/*
 * Searches music sites for a song name, lists the songs found and opens a download screen for a
 * tapped row. A search starts from the search button, an engine choice or a name passed in the
 * launching intent. doSearch resets to page 1, empties the shared static list and starts a
 * SearchTask, and the list footer starts another task for the next page. Each task downloads and
 * parses result pages off the UI thread and publishes one map per song, which the adapter binds by
 * key. The task reads the activity's name, page and engine fields from its background thread, and
 * it locks the buttons and footer until it finishes.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.NodeList;

public class SearchActivity extends Activity {
	/**
	 * Static, so every instance of this activity shares one row list, and it outlives a recreated
	 * screen. Each map holds the bound keys MUSIC_NAME, MUSIC_SIZE, SINGER_NAME and ALBUM_NAME,
	 * plus MUSIC_LINK, LINK_LOADED and SEARCH_ENGINE, which startDownload passes on.
	 */
	static final ArrayList<HashMap<String, Object>> mMusicList = new ArrayList<HashMap<String, Object>>();

	SimpleAdapter mMusicListAdapter;
	ListView mMusicListView;
	View mMusicListFooterView;
	Button mEngineBtn;
	ImageButton mSearchBtn;

	/**
	 * Held weakly so the activity does not keep a task alive. Each new search clears it before
	 * storing the next task, and onDestroy uses it to cancel a running task.
	 */
	WeakReference<SearchTask> mSearchTaskRef;

	String mSearchName; // 歌曲名称
	int mSearchPage; // 搜索网页
	/**
	 * 0 is shown as "A" and 1 as "B". A failed engine-0 search switches this to 1 from the
	 * background thread.
	 */
	int mSearchEngine; // 搜索引擎

	/**
	 * A list position, so the footer row's position equals the list size and is rejected by the
	 * bounds checks.
	 */
	int mClickedItemPos; // 被点击的行

	boolean mIsDownload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		setTitle(R.string.activity_search_title);

		mMusicListView = (ListView) findViewById(R.id.music_list);
		mMusicListView.setItemsCanFocus(true);
		mMusicListView.setCacheColorHint(Color.TRANSPARENT);
		mMusicListView.setDividerHeight(0);

		// The footer is both a "load more" button and a progress indicator. SearchTask finds its
		// progress bar and text by id and toggles its clickability.
		mMusicListFooterView = LayoutInflater.from(this).inflate(
				R.layout.list_footer, null);
		mMusicListFooterView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The page number is raised before the task starts because doInBackground reads
				// mSearchPage when it builds the URL. The last mSearchName and the current engine
				// are reused. Before any search there is no name, and nothing to load.
				if (mSearchName == null) {
					return;
				}
				mSearchPage++;
				if (mSearchTaskRef != null) {
					mSearchTaskRef.clear();
					mSearchTaskRef = null;
				}
				mSearchTaskRef = new WeakReference<SearchTask>(new SearchTask());
				mSearchTaskRef.get().execute();
			}
		});
		mMusicListView.addFooterView(mMusicListFooterView);

		mMusicListAdapter = new SimpleAdapter(this, mMusicList,
				R.layout.search_row, new String[] { "MUSIC_NAME",
						"MUSIC_SIZE", "SINGER_NAME", "ALBUM_NAME" },
				new int[] { R.id.music_name, R.id.music_size, R.id.singer_name,
						R.id.album_name });
		mMusicListView.setAdapter(mMusicListAdapter);
		mMusicListView.setFastScrollEnabled(true);
		// Only real rows start a download. A tap on the footer position falls outside the list and
		// is ignored here.
		mMusicListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				mClickedItemPos = position;

				if (mClickedItemPos < mMusicList.size()) {
					startDownload();
				}
			}
		});

		mEngineBtn = (Button) findViewById(R.id.btn_engine);
		mEngineBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Removing first forces onCreateDialog to rebuild the chooser, so its checked item
				// matches the current mSearchEngine.
				removeDialog(DIALOG_SEARCH_ENGINE);
				showDialog(DIALOG_SEARCH_ENGINE);
			}
		});
		mSearchEngine = 0;
		mEngineBtn.setText("A");

		final EditText nameEt = (EditText) findViewById(R.id.et_name);
		mSearchBtn = (ImageButton) findViewById(R.id.btn_search);
		mSearchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mSearchName = nameEt.getText().toString().trim();
				doSearch();
			}
		});

		// A caller can pass a song name so the search runs at once. The trimmed name is also
		// written into the text box for later engine switches.
		String musicName = getIntent().getStringExtra("BUNDLE_MUSIC_NAME");
		if (musicName != null) {
			mSearchName = musicName.trim();
			nameEt.setText(mSearchName);
			doSearch();
		}
	}

	/**
	 * An empty or blank name is ignored, since the buttons trim the text before calling here.
	 * Otherwise the page restarts at 1, the old list is emptied and the adapter refreshed before
	 * the new task adds rows.
	 */
	void doSearch() {
		if (mSearchName == null || mSearchName.equals("")) {
			return;
		}
		// 初始化搜索
		mSearchPage = 1;
		if (mSearchTaskRef != null) {
			mSearchTaskRef.clear();
			mSearchTaskRef = null;
		}
		if (mMusicList.size() != 0) {
			mMusicList.clear();
			mMusicListAdapter.notifyDataSetChanged();
		}
		// 开始搜索
		mSearchTaskRef = new WeakReference<SearchTask>(new SearchTask());
		mSearchTaskRef.get().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_library:
			Intent i = new Intent(this, LibraryActivity.class);
			// The library screen is started in a new task rather than stacked on this one.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Runs one page of one search. Progress values are single row maps, and the Boolean result
	 * tells whether any parser reached and read its page. The httpGet and br fields hold the open
	 * request and reader of whichever parser is running, so releaseResource can close them.
	 */
	class SearchTask extends AsyncTask<Void, HashMap, Boolean> {
		GetMethod httpGet;
		BufferedReader br;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Only the first page blocks the screen with a modal dialog and hides the list. Later
			// pages show progress only in the footer.
			if (mSearchPage == 1) {
				if (mMusicListView.getVisibility() == View.VISIBLE) {
					mMusicListView.setVisibility(View.GONE);
				}
				progressDialog = new ProgressDialog(SearchActivity.this);
				progressDialog.setTitle(R.string.dialog_search_title);
				progressDialog
						.setMessage(getString(R.string.dialog_search_msg_searching));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			View listFooterPb = findViewById(R.id.list_footer_pb);
			TextView listFooterTv = (TextView) findViewById(R.id.list_footer_tv);
			listFooterPb.setVisibility(View.VISIBLE);
			listFooterTv.setText(R.string.tv_list_footer_load);
			// The footer and both buttons stay disabled until onPostExecute, so the user cannot
			// start a second task while this one runs.
			mMusicListFooterView.setClickable(false);
			mSearchBtn.setEnabled(false);
			mEngineBtn.setEnabled(false);
		}

		@Override
		protected void onProgressUpdate(HashMap... musicRowArray) {
			// Rows already on their way when the task was cancelled belong to a closed screen.
			if (isCancelled()) {
				return;
			}
			mMusicListView.setVisibility(View.GONE);
			mMusicList.add(musicRowArray[0]);
			mMusicListAdapter.notifyDataSetChanged();

			// On page 1 the first row to arrive dismisses the modal dialog. Later rows find it
			// already closed.
			if (mSearchPage == 1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			mMusicListView.setVisibility(View.VISIBLE);
		}

		/**
		 * On page 1 with no rows, a failure gives a network toast worded by Wi-Fi state, and a
		 * success gives the no-result info dialog unless the screen is closing. A first page with
		 * rows needs nothing more, since the dialog closed on the first row.
		 */
		protected void onPostExecute(Boolean result) {
			if (mSearchPage == 1) {
				if (mMusicList.size() == 0) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (result == false) {
						if (isWiFiOn()) {
							Toast.makeText(SearchActivity.this,
									R.string.toast_msg_network_error_wifi_on,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SearchActivity.this,
									R.string.toast_msg_network_error_wifi_off,
									Toast.LENGTH_LONG).show();
						}
					} else {
						if (isFinishing() == false) {
							showDialog(DIALOG_INFO);
						}
					}
				}
			} else {
				// A later page that succeeds with no rows shows nothing. A failed one is loaded
				// again by the next footer tap.
				if (result == false) {
					// Stepping back means the next footer tap raises the page to the same number
					// again and retries it. For example, a failed page 3 returns to 2 and is
					// requested as 3 next time.
					mSearchPage--;
					if (isWiFiOn()) {
						Toast.makeText(SearchActivity.this,
								R.string.toast_msg_network_error_wifi_on,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(SearchActivity.this,
								R.string.toast_msg_network_error_wifi_off,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			View listFooterPb = findViewById(R.id.list_footer_pb);
			TextView listFooterTv = (TextView) findViewById(R.id.list_footer_tv);
			listFooterPb.setVisibility(View.GONE);
			listFooterTv.setText(R.string.tv_list_footer_more);
			mMusicListFooterView.setClickable(true);
			mSearchBtn.setEnabled(true);
			mEngineBtn.setEnabled(true);

			// The task is finished, so the reference is dropped. A later footer tap or search then
			// creates a fresh task.
			if (mSearchTaskRef != null) {
				mSearchTaskRef.clear();
				mSearchTaskRef = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean isSuccess = false;
			if (mSearchEngine == 0) {
				isSuccess = parseOuterHtml0(); // 解析外/第一层页面
				if (isSuccess == false) {
					mSearchEngine = 1; // 切换成搜索引擎B
					runOnUiThread(new Runnable() {
						public void run() {
							// The label changes on the UI thread because this method runs in the
							// background.
							mEngineBtn.setText(" B ");
						}
					});
				}
			}
			if (mSearchEngine == 1) {
				boolean isSuccess2 = parseOuterHtml2(); // 解析外/第一层页面
				boolean isSuccess1 = parseOuterHtml1(); // 解析外/第一层页面
				if (isSuccess2 == true || isSuccess1 == true) {
					isSuccess = true;
				}
			}

			return isSuccess;
		}

		/** 解析外/第一层页面 **/
		Boolean parseOuterHtml0() {
			try {
				Parser parser = new Parser();

				StringBuffer outerUri = new StringBuffer(
						getString(R.string.engine0_url1));
				outerUri.append("/music.so?class=1&st=&ac=&pf=mp3&p=&w=02009900");

				outerUri.append("&_asf=").append(getString(R.string.engine0_url2));
				// Adds the current time in whole seconds, milliseconds divided by 1000.
				outerUri.append("&_ast=").append(System.currentTimeMillis() / 1000);
				outerUri.append("&query=").append(
						URLEncoder.encode(mSearchName, "GBK"));
				outerUri.append("&page=").append(mSearchPage);

				// The request is sent only under this exact package name. Otherwise an
				// InternalError is thrown, which is an Error, so the catch below does not turn it
				// into false. The finally block still runs before it propagates out of the task.
				if (getPackageName().equals("com.talnono.freemusic")) {
					httpGet = new GetMethod(outerUri.toString());
					MyApp.HTTP_CLIENT.executeMethod(httpGet);
				} else {
					throw new InternalError();
				}
				
				br = new BufferedReader(new InputStreamReader(httpGet
						.getResponseBodyAsStream(), "GBK"), 32 * 1024);

				StringBuffer outerHtml = new StringBuffer();
				String outerHtmlLine;
				// readLine drops line breaks, so the page is joined into one string before
				// parsing.
				while ((outerHtmlLine = br.readLine()) != null) {
					outerHtml.append(outerHtmlLine);
				}

				parser.setInputHTML(outerHtml.toString());
				NodeList tableRowList = parser.parse(new NodeFilter() {
					private static final long serialVersionUID = -8593633937824020288L;

					public boolean accept(Node node) {
						if (node instanceof TableRow) {
							TableRow tableRow = (TableRow) node;
							String id = tableRow.getAttribute("id");
							// 判断是否为包含歌曲信息的行
							if (id != null && id.startsWith("musicmc_")) {
								return true;
							}
						}
						return false;
					}
				});

				int tableRowListSize = tableRowList.size();
				// Each row has its own try, so a row with missing columns, a non-link cell or a
				// bad substring index is skipped while the rest are kept.
				for (int j = 0; j < tableRowListSize; j++) {
					try {
						TableRow tableRow = (TableRow) tableRowList.elementAt(j);
						TableColumn[] tableCols = tableRow.getColumns();
						String musicName = ((LinkTag) tableCols[1]
								.getFirstChild()).getLinkText();
						String singerName = ((LinkTag) tableCols[2]
								.getFirstChild()).getLinkText();
						String albumName = ((LinkTag) tableCols[3]
								.getFirstChild()).getLinkText();
						String musicSize = tableCols[8].getStringText();
						// Keeps the text up to and including the first "M", so "3.5M xyz" becomes
						// "3.5M". With no "M" the end index is 0 and the size becomes empty.
						musicSize = musicSize.substring(0,
								musicSize.indexOf("M") + 1).trim();
						// A size with a leading zero, such as "0.8M", drops the row.
						if (musicSize.startsWith("0")) {
							continue;
						}

						LinkTag tmpLt = ((LinkTag) tableCols[6].getFirstChild());
						String onclickValue = tmpLt.getAttribute("onclick");
						// The link is the text after the first single quote, up to one character
						// before the first comma. For example, in "play('abc',1)" the quote is at
						// 5 and the comma at 10, so substring(6, 9) gives "abc" and the closing
						// quote is dropped. That text is appended to the site's base URL.
						String musicLink = getString(R.string.engine0_url1)
								+ onclickValue.substring(onclickValue
										.indexOf("'") + 1, onclickValue
										.indexOf(",") - 1);

						// Quote characters are removed from every text field. A name left empty by
						// this drops the row.
						musicName = musicName.replaceAll("'", "");
						musicName = musicName.replaceAll("\"", "");
						if (musicName.equals("")) {
							continue;
						}
						singerName = singerName.replaceAll("'", "");
						singerName = singerName.replaceAll("\"", "");
						albumName = albumName.replaceAll("'", "");
						albumName = albumName.replaceAll("\"", "");

						HashMap<String, Object> musicRow = new HashMap<String, Object>();
						musicRow.put("MUSIC_NAME", musicName);
						musicRow.put("SINGER_NAME", singerName);
						musicRow.put("ALBUM_NAME", albumName);
						musicRow.put("MUSIC_SIZE", musicSize);
						musicRow.put("MUSIC_LINK", musicLink);
						// False here and for engine 2, where MUSIC_LINK is a page address. Only
						// engine 1 stores direct .mp3 addresses and marks them true.
						musicRow.put("LINK_LOADED", false);
						musicRow.put("SEARCH_ENGINE", Integer.valueOf(0));

						publishProgress(musicRow);
					} catch (Exception e) {
						continue;
					}
				}

				return true;
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}

		/** 解析外/第一层页面 **/
		Boolean parseOuterHtml1() {
			try {
				Parser outerParser = new Parser();

				StringBuffer outerUri = new StringBuffer(
						getString(R.string.engine1_url1));
				outerUri.append("&t=1").append("&w=");
				outerUri.append(URLEncoder.encode(mSearchName, "GBK"));
				outerUri.append("&p=").append(mSearchPage);

				httpGet = new GetMethod(outerUri.toString());
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				
				br = new BufferedReader(new InputStreamReader(httpGet
						.getResponseBodyAsStream(), "GBK"), 32 * 1024);

				StringBuffer outerHtml = new StringBuffer();
				String outerHtmlLine;
				while ((outerHtmlLine = br.readLine()) != null) {
					outerHtml.append(outerHtmlLine);
				}

				outerParser.setInputHTML(outerHtml.toString());
				NodeList tableRowList = outerParser.parse(new NodeFilter() {
					private static final long serialVersionUID = 4325838947673827857L;

					public boolean accept(Node node) {
						if (node instanceof TableRow) {
							TableRow tableRow = (TableRow) node;
							String attrValue = tableRow
									.getAttribute("onmouseover");
							// 判断是否为包含歌曲信息的行
							if (attrValue != null
									&& attrValue.equals("soso.ie6hover(this,1)")) {
								return true;
							}
						}
						return false;
					}
				});
				Pattern pattern = Pattern.compile("http://.*\\.mp3",
						Pattern.CASE_INSENSITIVE);

				int tableRowListSize = tableRowList.size();
				for (int j = 0; j < tableRowListSize; j++) {
					try {
						TableRow tableRow = (TableRow) tableRowList.elementAt(j);
						TableColumn[] tableCols = tableRow.getColumns();
						String musicName = ((LinkTag) tableCols[1]
								.getFirstChild()).getLinkText();
						String singerName = "", albumName = "", musicSize = "";
						Node tmpNode = tableCols[2].getFirstChild();
						if (tmpNode != null) {
							singerName = ((LinkTag) tmpNode).getLinkText();
						}
						tmpNode = tableCols[3].getFirstChild();
						if (tmpNode != null) {
							albumName = ((LinkTag) tmpNode).getLinkText();
						}
						musicSize = tableCols[10].toPlainTextString().trim();
						if (musicSize.startsWith("0")) {
							continue;
						}
						// 获取MP3下载链接
						String dataStr = tableCols[0].getStringText();
						String[] dataStrArray = dataStr.split(";");
						Matcher m;
						StringBuffer sb = new StringBuffer();
						for (int k = 0; k < dataStrArray.length; k++) {
							String str = dataStrArray[k];
							m = pattern.matcher(str);
							while (m.find()) {
								String uri = m.group();
								sb.append(uri).append(";;");
							}
						}
						String musicLink = sb.toString();
						if (musicLink.equals("")) {
							continue;
						}

						musicName = musicName.replaceAll("'", "");
						musicName = musicName.replaceAll("\"", "");
						if (musicName.equals("")) {
							continue;
						}
						singerName = singerName.replaceAll("'", "");
						singerName = singerName.replaceAll("\"", "");
						albumName = albumName.replaceAll("'", "");
						albumName = albumName.replaceAll("\"", "");

						HashMap<String, Object> musicRow = new HashMap<String, Object>();
						musicRow.put("MUSIC_NAME", musicName);
						musicRow.put("SINGER_NAME", singerName);
						musicRow.put("ALBUM_NAME", albumName);
						musicRow.put("MUSIC_SIZE", musicSize);
						musicRow.put("MUSIC_LINK", musicLink);
						musicRow.put("LINK_LOADED", true);
						musicRow.put("SEARCH_ENGINE", Integer.valueOf(1));

						publishProgress(musicRow);
					} catch (Exception e) {
						continue;
					}
				}

				return true;
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}

		/** 解析外/第一层页面 **/
		Boolean parseOuterHtml2() {
			try {
				Parser parser = new Parser();

				StringBuffer outerUri = new StringBuffer(
						getString(R.string.engine2_url1));
				outerUri.append("/search?ue=utf8&t=mp3&len=20");

				outerUri.append("&q=").append(
						URLEncoder.encode(mSearchName, "UTF-8"));
				outerUri.append("&start=").append((mSearchPage - 1) * 20);
				outerUri.append("&keyfrom=music.page").append(mSearchPage);

				httpGet = new GetMethod(outerUri.toString());
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				
				br = new BufferedReader(new InputStreamReader(httpGet
						.getResponseBodyAsStream(), "UTF-8"), 32 * 1024);

				StringBuffer outerHtml = new StringBuffer();
				String outerHtmlLine;
				while ((outerHtmlLine = br.readLine()) != null) {
					outerHtml.append(outerHtmlLine);
				}

				parser.setInputHTML(outerHtml.toString());
				NodeList tableRowList = parser.parse(new NodeFilter() {
					private static final long serialVersionUID = 2223314395766005033L;

					public boolean accept(Node node) {
						if (node instanceof TableRow) {
							TableRow tableRow = (TableRow) node;
							String attrValue = tableRow
									.getAttribute("onmouseover");
							// 判断是否为包含歌曲信息的行
							if (attrValue != null
									&& attrValue.equals("this.className='rowHover';")) {
								return true;
							}
						}
						return false;
					}
				});

				int tableRowListSize = tableRowList.size();
				for (int j = 0; j < tableRowListSize; j++) {
					try {
						TableRow tableRow = (TableRow) tableRowList.elementAt(j);
						TableColumn[] tableCols = tableRow.getColumns();
						// This site puts the link text in child 2 of each cell. Singer and album
						// are read only when that child is a link, and otherwise stay empty.
						String musicName = ((LinkTag) tableCols[1]
								.getChild(2)).getLinkText();
						String singerName = "", albumName = "", musicSize = "";
						Node tmpNode = tableCols[2].getChild(2);
						if (tmpNode instanceof LinkTag) {
							singerName = ((LinkTag) tmpNode).getLinkText();
						}
						tmpNode = tableCols[3].getChild(2);
						if (tmpNode instanceof LinkTag) {
							albumName = ((LinkTag) tmpNode).getLinkText();
						}
						musicSize = tableCols[8].getStringText().trim();
						if (musicSize.startsWith("0")) {
							continue;
						}
						StringBuffer innerHtmlUri = new StringBuffer(
								getString(R.string.engine2_url2));

						String attrValue = ((LinkTag) tableCols[5]
								.getFirstChild()).getAttribute("onclick");
						// The onclick arguments between the first "(" and the first ")" are split
						// on commas, and each of the first four is cut to the text between its
						// first and last double quote. They are appended out of order: for
						// f("a","b","c","d") this gives q=a, pos=c, d=b and keyfrom=d. Fewer than
						// four arguments throw, which skips the row.
						String[] paramArray = attrValue.substring(
								attrValue.indexOf("(") + 1,
								attrValue.indexOf(")")).split(",");
						for (int k = 0; k < 4; k++) {
							String value = paramArray[k];
							value = value.substring(value.indexOf("\"") + 1,
									value.lastIndexOf("\""));
							paramArray[k] = value;
						}
						innerHtmlUri.append("?q=").append(paramArray[0]);
						innerHtmlUri.append("&pos=").append(paramArray[2]);
						innerHtmlUri.append("&d=").append(paramArray[1]);
						innerHtmlUri.append("&keyfrom=").append(paramArray[3]);
						// The current time in milliseconds is added to each link.
						innerHtmlUri.append("&t2=").append(
								System.currentTimeMillis());

						musicName = musicName.replaceAll("'", "");
						musicName = musicName.replaceAll("\"", "");
						if (musicName.equals("")) {
							continue;
						}
						singerName = singerName.replaceAll("'", "");
						singerName = singerName.replaceAll("\"", "");
						albumName = albumName.replaceAll("'", "");
						albumName = albumName.replaceAll("\"", "");

						HashMap<String, Object> musicRow = new HashMap<String, Object>();
						musicRow.put("MUSIC_NAME", musicName);
						musicRow.put("SINGER_NAME", singerName);
						musicRow.put("ALBUM_NAME", albumName);
						musicRow.put("MUSIC_SIZE", musicSize);
						// Stored as a StringBuffer. startDownload converts it with toString like
						// the other fields.
						musicRow.put("MUSIC_LINK", innerHtmlUri);
						musicRow.put("LINK_LOADED", false);
						musicRow.put("SEARCH_ENGINE", Integer.valueOf(2));

						publishProgress(musicRow);
					} catch (Exception e) {
						continue;
					}
				}

				return true;
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}

		/**
		 * Closes the reader, ignoring errors, then returns the connection. The fields keep their
		 * old objects, and the next parser overwrites them.
		 */
		void releaseResource() {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSearchTaskRef != null) {
			// A search still running stops with this screen, so that its rows don't reach the
			// shared list after the next screen has started its own search.
			SearchTask task = mSearchTaskRef.get();
			if (task != null) {
				// The dialog is dismissed here as well, because a cancelled task does not reach
				// onPostExecute.
				task.cancel(true);
				if (task.progressDialog != null) {
					task.progressDialog.dismiss();
				}
			}
			mSearchTaskRef.clear();
			mSearchTaskRef = null;
		}
	}

	/**
	 * Shows a toast and returns false when external storage is not mounted or has no more than 10
	 * MiB free. For example, with 4096-byte blocks more than 2560 free blocks are needed. Any
	 * exception also returns false.
	 */
	boolean isSdCardPrepared() {
		boolean isSdCardPrepared = false;
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getAbsolutePath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				if (availableBlocks * blockSize > 10 * 1024 * 1024) {
					isSdCardPrepared = true;
				} else {
					Toast.makeText(SearchActivity.this,
							"There is not enough free space on your SD card!",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(SearchActivity.this,
						"Please prepare SD card first!", Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception ex) {
		}
		return isSdCardPrepared;
	}

	boolean isWiFiOn() {
		boolean isWiFiOn = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any exception, such as having no active network, leaves the result false.
			int netType = connMgr.getActiveNetworkInfo().getType();
			isWiFiOn = (netType == ConnectivityManager.TYPE_WIFI);
		} catch (Exception e) {
		}
		return isWiFiOn;
	}

	/**
	 * The storage check comes first and shows its own toast. The position is checked again because
	 * the list may have changed since the tap.
	 */
	void startDownload() {
		if (!isSdCardPrepared()) {
			return;
		}

		if (mMusicList.size() > mClickedItemPos) {
			HashMap<String, Object> map = mMusicList.get(mClickedItemPos);
			Intent intent = new Intent(this, DownloadActivity.class);
			intent.putExtra("BUNDLE_MUSIC_NAME", map.get("MUSIC_NAME")
					.toString());
			intent.putExtra("BUNDLE_MUSIC_LINK", map.get("MUSIC_LINK")
					.toString());
			intent.putExtra("BUNDLE_SINGER_NAME", map.get("SINGER_NAME")
					.toString());
			intent.putExtra("BUNDLE_ALBUM_NAME", map.get("ALBUM_NAME")
					.toString());
			intent.putExtra("BUNDLE_MUSIC_SIZE", map.get("MUSIC_SIZE")
					.toString());
			// Passes 0, 1 or 2 to identify the parser that built the row, together with the
			// new-task flag.
			intent.putExtra("SEARCH_ENGINE", (Integer) map.get("SEARCH_ENGINE"));
			intent.putExtra("BUNDLE_NEW_TASK", true);
			startActivity(intent);
		}
	}

	static final int DIALOG_SEARCH_ENGINE = 15;
	static final int DIALOG_OPTIONS = 16;
	static final int DIALOG_INFO = 17;

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SEARCH_ENGINE:
			final CharSequence[] items = { "Engine A", "Engine B" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Please select search engine:");
			// The current engine is pre-checked. Choosing either engine reruns the search from
			// page 1 with the text box's current content.
			builder.setSingleChoiceItems(items, mSearchEngine,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							if (item == 0) {
								mSearchEngine = 0;
								mEngineBtn.setText("A");
							}
							if (item == 1) {
								mSearchEngine = 1;
								mEngineBtn.setText("B");
							}
							final EditText nameEt = (EditText) findViewById(R.id.et_name);
							mSearchName = nameEt.getText().toString().trim();
							doSearch();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_OPTIONS:
			final CharSequence[] items2 = { "Preview", "Download" };
			dialog = new AlertDialog.Builder(SearchActivity.this).setTitle(
					"Options").setItems(items2,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// Both choices lead to the same download start, and only for a
							// position inside the list.
							if (mMusicList.size() > mClickedItemPos) {
								if (item == 0 || item == 1) {
									startDownload();
								}
							}
						}
					}).create();
			break;
		case DIALOG_INFO:
			dialog = new AlertDialog.Builder(SearchActivity.this)
					.setTitle("Info").setIcon(
							android.R.drawable.ic_dialog_info).setMessage("")
					.setPositiveButton(
							getString(R.string.dialog_positive_button_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The info dialog is created once and then reused, so its message is chosen here each time it
	 * is shown, worded by whether Wi-Fi is the active network.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_INFO:
			if (isWiFiOn()) {
				((AlertDialog)dialog).setMessage(getString(R.string.dialog_search_msg_no_result_wifi_on));
			} else {
				((AlertDialog)dialog).setMessage(getString(R.string.dialog_search_msg_no_result_wifi_off));
			}
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
}
