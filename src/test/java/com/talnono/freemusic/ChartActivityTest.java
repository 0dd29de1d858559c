/*
 * Robolectric tests of the chart screens and of parseChart. The first two drive the app with Phone
 * commands and check list sizes, the chart title and the static search list; the third feeds
 * hand-made HTML straight to parseChart.
 */
package com.talnono.freemusic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import com.talnono.freemusic.standin.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Charts: the chart list, a chart's songs, a song's search; and the chart page's rows. */
@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    @Test
    public void chartSongOpensSearchWhichSearchesAtOnce() {
        Phone phone = Phone.start(null);
        phone.does("tap btn_chart");
        // The chart list is expected to hold 19 entries.
        assertEquals(19, phone.top().<ListView>findViewById(R.id.charts_list).getCount());
        phone.does("row 1; wait");
        InnerChartActivity chart = (InnerChartActivity) phone.top();
        assertEquals("Japan and South Korea Pop Chart", chart.getTitle().toString());
        // The chosen chart is expected to load three songs, read back here by their Constants key
        // names.
        assertEquals(3, chart.mSongList.size());
        assertEquals("1 Love Letter Kenji Mori", chart.mSongList.get(0).get("MUSIC_NUMBER") + " "
                + chart.mSongList.get(0).get("MUSIC_NAME") + " " + chart.mSongList.get(0).get("SINGER_NAME"));
        phone.does("row 0; wait");
        assertEquals(SearchActivity.class, phone.top().getClass());
        // mMusicList is static on SearchActivity, so it is read from the class once the search
        // screen is on top.
        assertEquals(1, SearchActivity.mMusicList.size());
        assertEquals("Love Letter", SearchActivity.mMusicList.get(0).get("MUSIC_NAME"));
    }

    @Test
    public void searchOpenedWithANameAndRecreatedWhileSearchingListsItsRowsOnce() {
        Phone phone = Phone.start(null);
        // Queued first on AsyncTask's serial executor, so tasks queued after it cannot run until
        // countDown.
        final CountDownLatch earlierWork = new CountDownLatch(1); // keeps the first search waiting
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    earlierWork.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // The screen is recreated while its first search is still held back; once released, the
        // list must hold 4 rows, not those rows twice.
        Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("BUNDLE_MUSIC_NAME", "love")).setup().recreate();
        earlierWork.countDown();
        phone.waitIdle();
        assertEquals(4, SearchActivity.mMusicList.size());
    }

    @Test
    public void parseChartKeepsItemRowsOfThreeColumnsAsPlainText() throws Exception {
        ArrayList<HashMap<String, Object>> songs = InnerChartActivity.parseChart("<table>"
                + "<tr class=\"chart_head\"><td>No.</td><td>Song</td><td>Singer</td></tr>"
                + "<tr class=\"chart_item\"><td> 1 </td><td><a href=\"#\"><b>Sun</b> Song</a></td><td>A and B</td></tr>"
                + "<tr class=\"chart_item\"><td>2</td><td>Short row</td></tr>"
                + "<tr class=\"chart_item other\"><td>3</td><td>X</td><td>Y</td></tr></table>");
        // Of the four rows, the head row has another class, the second has two cells and the
        // last's class is not exactly chart_item, so one song is left.
        assertEquals(1, songs.size());
        // Nested tags are flattened and the spaces around the rank trimmed.
        assertEquals("1|Sun Song|A and B", songs.get(0).get("MUSIC_NUMBER") + "|" + songs.get(0).get("MUSIC_NAME") + "|"
                + songs.get(0).get("SINGER_NAME"));
    }
}
