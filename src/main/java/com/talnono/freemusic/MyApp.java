/*
 * Holds process-wide state in static fields: the current PlayService, the shared playlist, the
 * playback flags, and one HttpClient configured once when the class loads. Activities and the
 * service read and write these fields directly.
 */
package com.talnono.freemusic;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class MyApp extends Application{
	
	static PlayService mPlayService;
	/**
	 * A multi-threaded connection manager lets several threads share this single client.
	 */
	static final HttpClient HTTP_CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());
	/**
	 * Retries a failed request up to 3 times, including requests already sent (the true flag).
	 */
	static final DefaultHttpMethodRetryHandler RETRY_HANDLER = new DefaultHttpMethodRetryHandler(3, true);
	static {
		HTTP_CLIENT.getParams().setParameter("http.method.retry-handler", RETRY_HANDLER);
		HTTP_CLIENT.getParams().setParameter("http.useragent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; .NET CLR 3.5.30729)");
		// Both limits are 15000 ms: one for waiting on a pooled connection, one for a socket read.
		HTTP_CLIENT.getParams().setParameter("http.connection-manager.timeout", new Long(15000));
		HTTP_CLIENT.getParams().setParameter("http.socket.timeout", new Integer(15000));
		HTTP_CLIENT.getParams().setParameter("http.protocol.cookie-policy", "ignoreCookies");  
	}
	
	static final ArrayList<HashMap<String, Object>> mPlayList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Shuffle and repeat settings live here rather than in PlayService, so they outlast a service
	 * instance.
	 */
	static RepeatMode mRepeatMode = RepeatMode.OFF;
	static boolean mIsShuffle = false;
	static boolean mIsPlayerVisible;
	static boolean mIsPlayerPaused;
	static final String DOWNLOAD_DIR = "/sdcard/music/";
	

	enum RepeatMode {
		OFF,
		ONE,		
		ALL
	}
}
