/*
 * Tests the search screen end to end. search() taps through from the main screen, types a name and
 * waits, and results are read from SearchActivity's static mMusicList as
 * name|size|singer|album|engine strings. WebStandIn decides which engines are down, and clean()
 * calls WebStandIn.start() after each test to undo that and any TestSite proxy. The parser test
 * serves one handmade page through TestSite and calls the three parse methods directly.
 */
package com.talnono.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.talnono.freemusic.standin.Phone;
import com.talnono.freemusic.standin.WebStandIn;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Search from the main screen, and the three engine parsers' row rules. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    Phone phone;

    @Before
    public void start() {
        phone = Phone.start(null);
    }

    @After
    public void clean() {
        WebStandIn.start();
    }

    SearchActivity search(String name) {
        // Opens the search screen, enters the name, searches and waits for the task, then returns
        // the screen on top.
        return (SearchActivity) phone.does("tap btn_search; type et_name " + name + "; tap btn_search; wait").top();
    }

    /** Row i of the result list as "name|size|singer|album|engine". */
    static String row(int i) {
        HashMap<String, Object> r = SearchActivity.mMusicList.get(i);
        return r.get("MUSIC_NAME") + "|" + r.get("MUSIC_SIZE") + "|" + r.get("SINGER_NAME") + "|" + r.get("ALBUM_NAME") + "|"
                + r.get("SEARCH_ENGINE");
    }

    @Test
    public void searchOnEngineAStreamsRowsIntoTheList() {
        search("love");
        assertEquals(4, SearchActivity.mMusicList.size()); // Short Love ("0.79MB") skipped
        assertEquals("Summer Love|2.82M|Anna Lee|Open Roads|0", row(0));
        assertEquals(5, ((android.widget.ListView) phone.top().findViewById(R.id.music_list)).getCount()); // + footer
    }

    @Test
    public void engineADownSwitchesToBWhoseParser2RowsComeBeforeParser1Rows() {
        // With engine A down, the search moves to engine B, whose button reads " B " with spaces.
        // Its result holds the seven rows tagged 2 first, with sizes kept as "MB", and then four
        // rows tagged 1, with sizes cut after "M".
        WebStandIn.setDown(WebStandIn.ENGINE0);
        SearchActivity a = search("love");
        assertEquals(" B ", a.mEngineBtn.getText().toString());
        assertEquals(7 + 4, SearchActivity.mMusicList.size());
        assertEquals("Summer Love|2.82MB|Anna Lee|Open Roads|2", row(0));
        assertEquals("Summer Love|2.82M|Anna Lee|Open Roads|1", row(7));
    }

    @Test
    public void blankNameDoesNothingNoRowsShowsInfoAndFailureShowsToast() {
        SearchActivity a = search("love");
        // A name of spaces does nothing: the four rows stay and no dialog opens.
        phone.does("type et_name    ; tap btn_search");
        assertEquals(4, SearchActivity.mMusicList.size());
        assertNull(phone.dialog());
        // A name with no hits empties the list and shows the no-result dialog.
        phone.does("type et_name zzz; tap btn_search; wait");
        assertEquals(0, SearchActivity.mMusicList.size());
        assertEquals(a.getString(R.string.dialog_search_msg_no_result_wifi_off),
                shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
        phone.does("back");
        // With all three engines down, the search shows a network-error toast and no dialog.
        for (String site : new String[] { WebStandIn.ENGINE0, WebStandIn.ENGINE1, WebStandIn.ENGINE2 }) {
            WebStandIn.setDown(site);
        }
        phone.does("tap btn_search; wait");
        assertNull(phone.dialog());
        assertEquals(a.getString(R.string.toast_msg_network_error_wifi_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreFooterLoadsTheNextPage() {
        search("love");
        // Row 4 is the footer after four results. Tapping it appends the next page of three rows.
        phone.does("row 4; wait");
        assertEquals(7, SearchActivity.mMusicList.size());
        assertEquals("Paris Love Story|3.24M|Claire Dubois|Rive Gauche|0", row(4));
    }

    @Test
    public void engineDialogSwitchesEngineAndSearchesAgain() {
        SearchActivity a = search("love");
        // Picking Engine B in the dialog sets the button to "B", without the spaces of the
        // automatic switch, and searches again for the same 11 rows.
        phone.does("tap btn_engine; item Engine B; wait");
        assertEquals("B", a.mEngineBtn.getText().toString());
        assertEquals(11, SearchActivity.mMusicList.size());
    }

    @Test
    public void libraryMenuOpensLibrary() {
        phone.does("tap btn_search; menu Library");
        assertEquals(LibraryActivity.class, phone.top().getClass());
    }

    @Test
    public void rowOpensDownloadOnlyWithMoreThan10MbFree() {
        search("love");
        // Row 1 opens DownloadActivity with spaces in its fields turned to underscores.
        phone.does("row 1; wait");
        DownloadActivity d = (DownloadActivity) phone.top();
        assertEquals("Love_Me_Twice|The_Harbor_Lights|Salt_and_Stone|3.11M|0",
                d.m_musicName + "|" + d.m_singerName + "|" + d.m_albumName + "|" + d.m_musicSize + "|" + d.m_nSearchEngine);
        phone.does("back");
        // This many blocks of BLOCK_SIZE make 10 MB. Registering them as free and available leaves
        // exactly 10 MB, which the rule refuses because it needs more.
        int blocks = 10 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats("/sdcard", blocks * 4, blocks, blocks); // exactly 10 MB free
        phone.does("row 1");
        assertEquals(SearchActivity.class, phone.top().getClass());
        assertEquals("There is not enough free space on your SD card!", ShadowToast.getTextOfLatestToast());
    }

    static String tr(String attr, String... cells) {
        // Each cell is wrapped in td tags inside one tr that carries the given attribute.
        StringBuilder b = new StringBuilder("<tr " + attr + ">");
        for (String cell : cells) {
            b.append("<td>").append(cell).append("</td>");
        }
        return b.append("</tr>").toString();
    }

    // Rows of all three parsers on one page; "0" sizes are skipped on the web stand-in's pages already.
    static final String E1 = "onmouseover=\"soso.ie6hover(this,1)\"", E2 = "onmouseover=\"this.className='rowHover';\"", PAGE = "<table>"
            // engine 0: quotes stripped, link from onclick, size cut after "M"; an empty name is skipped
            + tr("id=\"musicmc_1\"", "1", "<a>Rock 'n' \"Roll\"</a>", "<a>O'Neil</a>", "<a>\"Best\"</a>", "", "",
                    "<a onclick=\"return dl('/link/7.html','1');\">D</a>", "", "3.52MB")
            + tr("id=\"musicmc_2\"", "2", "<a>''</a>", "<a>s</a>", "<a>a</a>", "", "", "<a onclick=\"dl('/l/9.html','2');\">D</a>", "", "3MB")
            // engine 1: mp3 links of column 0 joined by ";;", an empty singer kept; a row with no link skipped
            + tr(E1, "<input value=\"http://h/a.mp3;http://h/b.MP3;x\"/>", "<a>\"Quoted\"</a>", "", "<a>Al'bum</a>", "", "", "", "", "",
                    "", "4.00M")
            + tr(E1, "<input value=\"none\"/>", "<a>NoLink</a>", "", "", "", "", "", "", "", "", "4.00M")
            // engine 2: inner URL from the four onclick arguments, a non-link album left empty; an empty name skipped
            + tr(E2, "1", "<input/><span></span><a>It's</a>", "<input/><span></span><a>S</a>", "<input/><span></span>none", "",
                    "<a onclick='return listen(\"q1\",\"d1\",\"p1\",\"k1\");'>L</a>", "", "", "5.1MB")
            + tr(E2, "2", "<input/><span></span><a>\"</a>", "", "", "", "<a onclick='f(\"q\",\"d\",\"p\",\"k\");'>L</a>", "", "", "5MB")
            + "</table>";

    @Test
    public void eachParserKeepsOnlyGoodRowsWithQuotesStripped() throws Exception {
        // A search with no hits leaves an activity with an empty list, which then hosts a
        // SearchTask.
        SearchActivity a = search("zzz");
        phone.does("back");
        // The HTTP client's proxy now points at this server, so all three parsers read PAGE
        // whatever URL they ask for.
        HttpServer site = TestSite.serve(PAGE.getBytes("UTF-8"));
        try {
            SearchActivity.SearchTask task = a.new SearchTask();
            // Each parser returns true here and adds only the rows of its own engine. settle()
            // runs the list updates they post.
            assertTrue(task.parseOuterHtml0() && task.parseOuterHtml1() && task.parseOuterHtml2());
            phone.settle();
        } finally {
            site.stop(0);
        }
        // One row per engine is kept. The others are skipped for an empty name or a missing link.
        assertEquals(3, SearchActivity.mMusicList.size());
        // Double and single quotes are stripped from every field, and 3.52MB is cut after the M.
        assertEquals("Rock n Roll|3.52M|ONeil|Best|0", row(0));
        // The path taken from onclick is appended to engine 0's site.
        assertEquals("http://mp3.engine-a.example/link/7.html", SearchActivity.mMusicList.get(0).get("MUSIC_LINK"));
        assertEquals("Quoted|4.00M||Album|1", row(1));
        // Only the .mp3 links are kept, in either case, each followed by ";;". The "x" piece is
        // dropped.
        assertEquals("http://h/a.mp3;;http://h/b.MP3;;", SearchActivity.mMusicList.get(1).get("MUSIC_LINK"));
        // Engine 2 keeps 5.1MB whole and leaves an album with no link empty.
        assertEquals("Its|5.1MB|S||2", row(2));
        // The onclick arguments q1, d1, p1 and k1 go into the q, d, pos and keyfrom parameters, in
        // the order shown. A t2 value follows and is not checked.
        assertTrue(SearchActivity.mMusicList.get(2).get("MUSIC_LINK").toString()
                .startsWith("http://mp3.engine-c.example/link?q=q1&pos=p1&d=d1&keyfrom=k1&t2="));
    }
}
