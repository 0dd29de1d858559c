package com.talnono.freemusic.ringdroid;

import android.app.Activity;

public class RingdroidEditActivity extends Activity {
}
