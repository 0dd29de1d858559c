package com.talnono.freemusic.ringdroid;

import android.app.Activity;

public class RingdroidSelectActivity extends Activity {
}
