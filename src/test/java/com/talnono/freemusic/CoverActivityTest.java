package com.talnono.freemusic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.talnono.freemusic.ringdroid.RingdroidEditActivity;
import com.talnono.freemusic.ringdroid.RingdroidSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        int[] buttons = { R.id.btn_search, R.id.btn_chart, R.id.btn_library, R.id.btn_makering, R.id.btn_id3, R.id.btn_record };
        Class<?>[] screens = { SearchActivity.class, OuterChartActivity.class, LibraryListActivity.class,
                RingdroidSelectActivity.class, Id3SelectActivity.class, RingdroidEditActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            cover.findViewById(buttons[i]).performClick();
            Intent started = Shadows.shadowOf(cover).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        Intent record = Shadows.shadowOf(cover).peekNextStartedActivity();
        assertEquals(null, record);
    }
}
