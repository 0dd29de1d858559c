/*
 * Holds shared keys and ids: intent extra keys passed between activities, options-menu item ids,
 * store URIs for ACTION_VIEW, and integer ids for managed dialogs and notifications. All members
 * are static finals. The int ids used as case labels in one onCreateDialog switch must differ from
 * each other, or that switch will not compile.
 */
package com.talnono.freemusic;

import android.view.Menu;

public final class Constants 
{
	// Intent-----------------------------------------------
	
	public static final String BUNDLE_MUSIC_NAME = "BUNDLE_MUSIC_NAME";
	static final String BUNDLE_SINGER_NAME = "BUNDLE_SINGER_NAME";
	static final String BUNDLE_ALBUM_NAME = "BUNDLE_ALBUM_NAME";
	static final String BUNDLE_MUSIC_SIZE = "BUNDLE_MUSIC_SIZE";
	static final String BUNDLE_MUSIC_LINK = "BUNDLE_MUSIC_LINK";
	static final String BUNDLE_SONG_POSITION = "BUNDLE_SONG_POSITION";
	static final String BUNDLE_CHART_NAME = "CHART_NAME";
	static final String BUNDLE_CHART_CODE = "CHART_CODE";
	static final String BUNDLE_NEW_TASK = "BUNDLE_NEW_TASK";
	
	// Intent-----------------------------------------------
	static final String LIBRARY_INTENT_KEY = "LIBRARY_INTENT_KEY ALL";
	static final String LIBRARY_ARTIST_NAME = "LIBRARY_ARTIST_NAME";
	static final String LIBRARY_ALBUM_NAME = "LIBRARY_ALBUM_NAME";
	
	// Main Menu ID
	static final int MENU_SHARE = Menu.FIRST;
	static final int MENU_ABOUT = Menu.FIRST + 1;
	
	/**
	 * Opened with ACTION_VIEW by the rate button. Only an app that handles the market scheme can
	 * open it, which is why the launch sits in a try block.
	 */
	static final String URI_RATE = "market://details?id=com.talnono.freemusic";
	static final int DIALOG_UPDATE_INFO = 12;
	
	static final String URI_AFM = "market://details?id=com.adao.android.afm";
	static final String URI_AC = "market://details?id=com.zjw.android.alarmclock";
	/**
	 * Ids 10 and 11 are the two cases AboutActivity's onCreateDialog builds; any other id goes to
	 * its default branch.
	 */
	static final int DIALOG_HELP_DEVELOPER = 10;
	static final int DIALOG_RECOMM_APPS = 11;
	
	//---------------Search matching engine
	static final String SEARCH_ENGINE = "SEARCH_ENGINE";
	static final int DIALOG_ENGINE = 15;
	static final int DIALOG_SEARCH_OPTION = 16;
	static final int DIALOG_NO_RESULT = 17;
	
	//----------------Music Player
	static final String MUSIC_NAME = "MUSIC_NAME";
    static final String MUSIC_ID = "MUSIC_ID";
    static final String FILE_PATH = "FILE_PATH";
    static final String SINGER_NAME = "SINGER_NAME";
    static final String ALBUM_NAME = "ALBUM_NAME";
    static final String MUSIC_SIZE = "MUSIC_SIZE";
    static final String MUSIC_NUMBER = "MUSIC_NUMBER";
    static final String MODIFY_TIME = "MODIFY_TIME";
	
    //----------------Lyric View
    static final String LYRIC_SENTENCE = "LYRIC_SENTENCE";
    static final String LYRIC_TIMESTAMP = "LYRIC_TIMESTAMP";
    
    //----------------Music Downloader
    static final String MUSIC_LINK = "MUSIC_LINK";
	static final String LINK_LOADED = "LINK_LOADED";
	static final String ONE_LINK = "ONE_ALINK";
	static final String CHOICE_ICON = "CHOICE_ICON";
	
	static final int DIALOG_LIBRARY_OPTION = 20;
	static final int DIALOG_EDIT_TAG = 21;
	static final int DIALOG_CONFIRM_DELETE = 23;
	static final int DIALOG_SORT_BY = 24;
	static final int DIALOG_INSTALL_INFO = 25;
	static final int DIALOG_INSTALL_PROMPT = 26;
	static final int DIALOG_UNINSTALL_INFO = 27;
	static final int DIALOG_RATE_TIP = 28;
	static final int DIALOG_PLAYLIST = 30;
	
	/**
	 * Posting again under the same notification id replaces that one notification instead of
	 * adding a new one.
	 */
	static final int NOTIF_ID_PLAY = 32;
}
