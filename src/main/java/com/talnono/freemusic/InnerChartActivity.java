/*
 * Downloads one chart's web page in the background, pulls the song rows out of its HTML and lists
 * them; a tapped song opens SearchActivity with its name. onCreate reads the chart code and title
 * from the intent, builds the address with chartUrl and starts LoadChartTask. The task shows a
 * progress dialog that cannot be dismissed, then downloads and parses on a worker thread. Back on
 * the UI thread it either appends the songs to mSongList or shows a network toast chosen by
 * whether Wi-Fi is the active network.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.NodeList;

/**
 * Lists the songs of one chart, read from the chart's page. Tapping a song searches for it.
 */
public class InnerChartActivity extends Activity {
	/**
	 * Filled only by LoadChartTask.onPostExecute; the keys are the Constants names that the
	 * adapter binds to the row views.
	 */
	final ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter mSongListAdapter;
	String mChartCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inner_chart);
		mChartCode = getIntent().getStringExtra(Constants.BUNDLE_CHART_CODE);
		setTitle(getIntent().getStringExtra(Constants.BUNDLE_CHART_NAME));

		ListView songListView = (ListView) findViewById(R.id.chart_list);
		// A zero cache colour hint and divider height let the row layout draw on a transparent
		// list with no lines between rows.
		songListView.setCacheColorHint(0);
		songListView.setDividerHeight(0);
		mSongListAdapter = new SimpleAdapter(this, mSongList, R.layout.chart_row,
				new String[] { Constants.MUSIC_NUMBER, Constants.MUSIC_NAME, Constants.SINGER_NAME },
				new int[] { R.id.music_number, R.id.music_name, R.id.singer_name });
		songListView.setAdapter(mSongListAdapter);
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(InnerChartActivity.this, SearchActivity.class);
				// Only the song name is passed on; the singer and rank stay in this list.
				intent.putExtra(Constants.BUNDLE_MUSIC_NAME, (String) mSongList.get(position).get(Constants.MUSIC_NAME));
				startActivity(intent);
			}
		});

		new LoadChartTask().execute(chartUrl(mChartCode));
	}

	/** The four big charts have pages of their own; the others share one address pattern. */
	String chartUrl(String code) {
		if ("us".equals(code))
			return getString(R.string.chart_url_us);
		if ("uk".equals(code))
			return getString(R.string.chart_url_uk);
		if ("ja".equals(code))
			return getString(R.string.chart_url_ja);
		if ("ch".equals(code))
			return getString(R.string.chart_url_ch);
		// Any code other than the four above goes between the two base parts of the address.
		return getString(R.string.chart_url_base1) + code + getString(R.string.chart_url_base2);
	}

	/**
	 * Rows of the chart table are tr class="chart_item" with three columns: rank, song and
	 * singer.
	 */
	static ArrayList<HashMap<String, Object>> parseChart(String html) throws Exception {
		// The filter is applied to nodes at any depth, so rows inside a table are found; the class
		// must equal chart_item exactly, so "chart_item other" is dropped.
		Parser parser = new Parser();
		parser.setInputHTML(html);
		NodeList rows = parser.parse(new NodeFilter() {
			// NodeFilter is serializable, so the anonymous filter declares a version id.
			private static final long serialVersionUID = 1L;

			public boolean accept(Node node) {
				return node instanceof TableRow
						&& "chart_item".equals(((TableRow) node).getAttribute("class"));
			}
		});
		ArrayList<HashMap<String, Object>> songs = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < rows.size(); i++) {
			TableColumn[] cols = ((TableRow) rows.elementAt(i)).getColumns();
			// Rows with fewer than three cells are skipped; any cells after the third are ignored.
			if (cols.length < 3)
				continue;
			HashMap<String, Object> song = new HashMap<String, Object>();
			// toPlainTextString drops nested tags, so a cell holding a link with bold text yields
			// just its words; trim turns " 1 " into "1".
			song.put(Constants.MUSIC_NUMBER, cols[0].toPlainTextString().trim());
			song.put(Constants.MUSIC_NAME, cols[1].toPlainTextString().trim());
			song.put(Constants.SINGER_NAME, cols[2].toPlainTextString().trim());
			songs.add(song);
		}
		return songs;
	}

	/**
	 * Takes the page address and returns the parsed songs, or null on any failure; onPostExecute
	 * reads null as a network error.
	 */
	class LoadChartTask extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InnerChartActivity.this);
			progressDialog.setMessage(getString(R.string.dialog_load_chart_msg));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the screen stays behind the dialog until onPostExecute dismisses
			// it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... urls) {
			GetMethod httpGet = new GetMethod(urls[0]);
			try {
				// The request goes through the shared client in MyApp; the body is then read as
				// UTF-8 through an 8 KB buffer.
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpGet.getResponseBodyAsStream(), "UTF-8"), 8192);
				StringBuffer html = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					// readLine strips line breaks and nothing is put back, so text split over two
					// lines is joined with no space.
					html.append(line);
				}
				br.close();
				return parseChart(html.toString());
			} catch (Exception e) {
				// Every failure, from connecting to parsing, becomes null.
				return null;
			} finally {
				// In finally, so the connection is given back to the client on both success and
				// failure.
				httpGet.releaseConnection();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> songs) {
			// Dismissed before either outcome is handled.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (songs == null) {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// Wi-Fi counts as on only when it is the active network; with no active network
				// the Wi-Fi-off message is chosen.
				boolean isWiFiOn = connMgr.getActiveNetworkInfo() != null
						&& connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
				Toast.makeText(InnerChartActivity.this, isWiFiOn ? R.string.toast_msg_network_error_wifi_on
						: R.string.toast_msg_network_error_wifi_off, Toast.LENGTH_LONG).show();
				return;
			}
			// Appended, not replaced; the task is started once per onCreate, so the list starts
			// empty.
			mSongList.addAll(songs);
			mSongListAdapter.notifyDataSetChanged();
		}
	}
}
