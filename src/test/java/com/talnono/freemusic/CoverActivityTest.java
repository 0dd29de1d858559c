/*
 * Drives the main screen through a simulated phone session and checks what each action leads to.
 * It covers which screen each button opens, when the rating prompt appears and what it stores, how
 * an offered update is handled, the prompt to remove an older edition, and the About screen's
 * outgoing links. Each test gets a fresh Phone from start() and issues scripted steps through
 * does(). It then inspects the top activity, the visible dialog, the private preferences file, or
 * the intents collected in phone.outside. The helpers title and rateState turn a dialog and a
 * stored preference into plain values for the asserts.
 */
package com.talnono.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnono.freemusic.ringdroid.RingdroidEditActivity;
import com.talnono.freemusic.ringdroid.RingdroidSelectActivity;
import com.talnono.freemusic.standin.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The main screen: its buttons, rate tip, update check, old editions, About. */
@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {
    Phone phone;

    @Before
    public void start() {
        // Rebuilt before every test, so each test begins from its own session.
        phone = Phone.start(null);
    }

    String title(Dialog dialog) {
        // The cast is there because the title is read through the AlertDialog shadow; any other
        // dialog type would throw ClassCastException.
        return Shadows.shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    int rateState() {
        // Reads the rating state under if_complete_rate; -1 means the key was never written. The
        // tests expect 1 after a start while not yet rated, and 2 once Rate is pressed.
        return phone.app().getSharedPreferences("prefs_myapp_pref_file", Context.MODE_PRIVATE).getInt("if_complete_rate", -1);
    }

    @Test
    public void eachButtonOpensItsScreen() {
        // The two arrays are parallel: the button at index i must open the screen at index i, so a
        // new button needs its screen at the same position.
        String[] buttons = { "btn_search", "btn_chart", "btn_library", "btn_makering", "btn_id3", "btn_record" };
        Class<?>[] screens = { SearchActivity.class, OuterChartActivity.class, LibraryListActivity.class,
                RingdroidSelectActivity.class, Id3SelectActivity.class, RingdroidEditActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            phone.does("tap " + buttons[i]);
            assertEquals(screens[i], phone.top().getClass());
            // Finishing and settling brings the main screen back to the top before the next button
            // is tapped.
            phone.top().finish();
            phone.settle();
        }
        // The ringtone and record buttons both open Ringdroid screens, so their intents are
        // checked too: make-ring asks to get content, and record carries the data string record.
        phone.does("tap btn_makering");
        assertEquals(Intent.ACTION_GET_CONTENT, phone.top().getIntent().getAction());
        phone.does("back; tap btn_record");
        assertEquals("record", phone.top().getIntent().getData().toString());
    }

    @Test
    public void rateTipIsAskedOnTheSecondStartUntilRated() {
        // Each start also offers the update from the web stand-in; "wait; back" closes that offer.
        phone.does("wait; back");
        // After the first start the state is 1 and no rating prompt shows.
        assertEquals(1, rateState());
        assertNull(phone.dialog());
        // The second launch shows the rating prompt; Later closes it and leaves the state at 1, so
        // the prompt comes back on the next launch.
        phone.does("launch; wait; back");
        assertEquals(phone.app().getString(R.string.dialog_rate_tip_info_title), title(phone.dialog()));
        phone.does("button Later");
        assertNull(phone.dialog());
        assertEquals(1, rateState());
        // Rate sends URI_RATE out and stores 2, after which a further launch shows no prompt.
        phone.does("launch; wait; back; button Rate");
        assertEquals(Constants.URI_RATE, phone.outside.get(0).getDataString());
        assertEquals(2, rateState());
        phone.does("launch; wait; back");
        assertNull(phone.dialog());
    }

    @Test
    public void updateIsOfferedButAnApkNotSignedLikeTheAppIsNotInstalled() {
        // Lets the background update check finish so its dialog and the stored admob_id exist
        // before they are read.
        phone.waitIdle();
        SharedPreferences prefs = phone.app().getSharedPreferences("prefs_myapp_pref_file", Context.MODE_PRIVATE);
        assertFalse(prefs.getString("admob_id", "").isEmpty());
        assertEquals(phone.app().getString(R.string.dialog_update_info_title), title(phone.dialog()));
        // Install saves mm.apk among the app's private files, yet nothing is sent outside, because
        // the apk is not signed like the app.
        phone.does("button Install").waitIdle();
        assertTrue(phone.app().getFileStreamPath("mm.apk").length() >= 1024); // in the app's own files
        assertTrue(phone.outside.isEmpty());
    }

    @Test
    public void updatePageThatIsNotNewerOrLacksADivShowsNothing() throws Exception {
        phone.does("wait; back");
        CoverActivity cover = (CoverActivity) phone.top();
        // UpdateTask and DownloadTask are inner classes, so they are built from the cover instance
        // and share its fields such as m_UpdateUrl.
        CoverActivity.UpdateTask task = cover.new UpdateTask();
        // A page that lacks the expected div parses to false.
        assertFalse(task.parseUpdateHtml("http://www.app-info.example/pluto/nothing.html"));
        // Version 1 is not newer than the app, so onPostExecute(true) must open no dialog; settle
        // lets any posted work run before the check.
        task.sNewVersion = "1";
        task.sUpdateLink = "http://www.app-info.example/x.apk";
        task.onPostExecute(true);
        phone.settle();
        assertNull(phone.dialog());
        cover.m_UpdateUrl = "http://www.app-info.example/pluto/nothing.html";
        // The same page fetched as a download also returns false.
        assertFalse(cover.new DownloadTask().download(cover.m_UpdateUrl));
    }

    @Test
    public void oldEditionIsOfferedForUninstall() {
        // Registering the old package makes the next launch offer its removal; Uninstall must send
        // ACTION_DELETE with a package: URI.
        phone.install("com.talnono.music");
        phone.does("launch; wait; back");
        assertEquals(phone.app().getString(R.string.dialog_uninstall_info_title), title(phone.dialog()));
        phone.does("button Uninstall");
        assertEquals(Intent.ACTION_DELETE, phone.outside.get(0).getAction());
        assertEquals("package:com.talnono.music", phone.outside.get(0).getDataString());
    }

    @Test
    public void aboutScreenShowsItsDialogsAndLinks() {
        phone.does("menu About");
        assertEquals(AboutActivity.class, phone.top().getClass());
        phone.does("tap btn_help_developer; button Email us");
        // The outside indexes 0, 1 and 2 follow the order of the three actions, so adding another
        // outgoing action in between shifts them.
        assertEquals(Intent.ACTION_CHOOSER, phone.outside.get(0).getAction());
        phone.does("tap btn_rate");
        assertEquals(Constants.URI_RATE, phone.outside.get(1).getDataString());
        phone.does("tap btn_recomm_apps; tap ll_afm");
        assertEquals(Constants.URI_AFM, phone.outside.get(2).getDataString());
    }
}
