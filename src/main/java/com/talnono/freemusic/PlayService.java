/*
 * Plays the songs of the shared list MyApp.mPlayList through one static MediaPlayer, tracking the
 * current index in mPlayPosition. Clients bind to get the instance, optionally setting the start
 * index in the binding intent, then call prepare to load that song's file and start to play it.
 * next, previous and the completion handler move the index according to the shuffle and repeat
 * flags kept in MyApp. A phone-state listener pauses playback for calls and resumes it afterwards,
 * and a status-bar notification is shown while playing. Most player calls swallow exceptions and
 * report failure by returning false or 0.
 */
package com.talnono.freemusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PlayService extends Service {
	private final IBinder mBinder = new ServiceBinder();
    private int mPlayPosition;
    /**
     * Indices already played in the current shuffle round; shuffle skips them until every index
     * has been used.
     */
    private ArrayList<Integer> mShuffledList = new ArrayList<Integer>();
    /**
     * Static, so the player belongs to the class; onCreate reuses it when it is not null.
     */
    private static MediaPlayer mMediaPlayer;	
    private PhoneStateListener mPhoneStateListener;
    private TelephonyManager mTelephonyManager;
    private NotificationManager mNotifMgr;
    
    public class ServiceBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }
    
    @Override
	public void onCreate() {
		mNotifMgr  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);//Notification 
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				reset();
				return true;
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// The Handler posts to the thread delivering the completion, so the advance runs
				// as a later message instead of inside the player's callback.
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					public void run() {
						
						if (hasNext()) {
							if (prepare()) {
								start();
							}
						} else {
							clearNotif();
							// hasNext leaves the index one past the last song played, so stepping
							// back one keeps it on that song; e.g. with 3 songs, index 2 becomes 3
							// and then 2 again.
							setPosition(getPosition() - 1);
						}
					}
				};
				handler.post(runnable);
			}
		});
		mTelephonyManager =(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			// mShouldResume records whether music was playing when a call began; mIncomingCall
			// tells an answered incoming call apart from an outgoing one when the line goes
			// off-hook.
			private boolean mShouldResume = false;
			private boolean mIncomingCall = false;

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					mIncomingCall = false;
					resumeIfNeeded();					
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					mIncomingCall = true;
					pauseIfNeeded();					
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// An incoming call already paused playback when it rang, so only an outgoing
					// call pauses here.
					if (!mIncomingCall) {
						pauseIfNeeded();
					}
					break;
				default:
					break;
				}
			}
			private void pauseIfNeeded() {
				mShouldResume = isPlaying();
				if (mShouldResume) {
					if (isPlaying()) {
						pause();
					} else {
						start();
					}
				}
			}

			private void resumeIfNeeded() {
				if (mShouldResume) {
					// Clearing the flag before acting makes a second idle notice do nothing.
					mShouldResume = false;
					if (isPlaying()) {
						pause();
					} else {
						start();
					}
				}
			}
		};
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The default of -1 means a binding without the extra keeps the current index.
		int position = intent.getIntExtra("BUNDLE_SONG_POSITION", -1);
		if (position >= 0) {
			mPlayPosition = position;			
		}
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		clearNotif();
		// Destroying the service empties the shared playlist and nulls the static references, so
		// the next instance starts with no songs and a new player.
		MyApp.mPlayList.clear();
		if (mMediaPlayer != null) {
			stop();
			release();
		}
		mMediaPlayer = null;
		MyApp.mPlayService = null;
	}
	
	void showNotif() {		
		Notification notif = new Notification(R.drawable.icon_small, null, System.currentTimeMillis());
		notif.flags |= Notification.FLAG_ONGOING_EVENT;
		notif.flags |= Notification.FLAG_NO_CLEAR;
		// The title is "song - singer" built from getSongDetail, and tapping the notification
		// opens PlayerActivity.
		CharSequence contentTitle = getSongDetail()[0] + " - " + getSongDetail()[1];	
		CharSequence contentText = "Tips:click here to go to player";		
		Context context = getApplicationContext();
		Intent notifIntent = new Intent(context, PlayerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notifIntent, 0);		
		notif.setLatestEventInfo(context, contentTitle, contentText, contentIntent);		
		mNotifMgr.notify(Constants.NOTIF_ID_PLAY, notif);
	}
	
	void clearNotif() {
		mNotifMgr.cancel(Constants.NOTIF_ID_PLAY);
	}
	
	public void start() {
		try {
			mMediaPlayer.start();			
			showNotif();
		} catch (Exception e) {
		}	
	}

	public void pause() {
		try {
			mMediaPlayer.pause();
			clearNotif();
		} catch (Exception e) {
		}	
	}
	
	public boolean prepare() {
		boolean result = false;
		try {
			// An index outside the list or a row without FILE_PATH throws here, and the method
			// returns false; reset then returns the player to its idle state before a new data
			// source is set.
			String filePath = MyApp.mPlayList.get(mPlayPosition).get("FILE_PATH").toString();
			reset();
			FileInputStream in = new FileInputStream(filePath);
			mMediaPlayer.setDataSource(in.getFD());
			in.close(); // the player keeps its own descriptor
			mMediaPlayer.prepare();//may throw IOException 
			result = true;
		} catch (Exception e) {
		}
		return result;
	}			
	
	public void reset() {
		try {
			mMediaPlayer.reset();
		} catch (Exception e) {
		}
	}
	
	public void setCompletionListener(MediaPlayer.OnCompletionListener l) {
		mMediaPlayer.setOnCompletionListener(l);
	}

	public boolean seekTo(int seekPosition) {
		boolean result = false;
		try {
			mMediaPlayer.seekTo(seekPosition);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	public void stop() {
		try {
			mMediaPlayer.stop();
		} catch (Exception e) {
		} finally {
			reset();
			clearNotif();
		}
	}

	public void release() {
		try {
			mMediaPlayer.release();
		} catch (Exception e) {
		}
	}
	
	public boolean isPlaying() {
		boolean result = false;
		try {
			result = mMediaPlayer.isPlaying();
		} catch (Exception e) {
		}
		return result;
	}
	
	public boolean isPaused() {
		boolean result = false;
		try {
			// A player that is not playing but still reports a positive duration counts as paused;
			// isStopped is the zero-duration counterpart.
			result = !isPlaying() && safeGetDuration() > 0;
		} catch (Exception e) {
		}
		return result;
	}
	
	public boolean isStopped() {
		boolean result = false;
		try {
			return !isPlaying() && safeGetDuration() == 0;
		} catch (Exception e) {
		}
		return result;
	}
	
	public boolean isShuffle() {
		return MyApp.mIsShuffle;
	}
	
	public void setShuffle(boolean shuffle) {
		MyApp.mIsShuffle = shuffle;
		if (!MyApp.mIsShuffle) {
			mShuffledList.clear();
		} else {
			// Marking the current song as played keeps the first shuffled pick from landing on it
			// again.
			mShuffledList.add(mPlayPosition);
		}
	}
	
	/**
	 * Draws random indices until one is not in mShuffledList, restarting the round with an empty
	 * list once every index is used. E.g. with 4 songs and {0, 2} used, draws repeat until 1 or 3
	 * comes up. The playlist must not be empty, since nextInt(0) throws IllegalArgumentException.
	 */
	public int shuffle() {
		Random random = new Random();
		int count = MyApp.mPlayList.size();
		if (mShuffledList.size() >= count) {
			mShuffledList.clear();
		}
		while (true) {
			int playPosition = random.nextInt(count);
			if (!mShuffledList.contains(playPosition)) {
				mShuffledList.add(playPosition);
				return playPosition;
			}
		} 
	}

	public MyApp.RepeatMode getRepeatMode() {
		return MyApp.mRepeatMode;
	}
	
	public void setRepeatMode(MyApp.RepeatMode repeatMode) {
		MyApp.mRepeatMode = repeatMode;
	}
	
	public int safeGetDuration() {
		int duration = 0;
		try {
			duration = mMediaPlayer.getDuration();
		} catch (Exception e) {
		}
		return duration;		
	}
	
	public int safeGetPosition() {
		int position = 0;
		try {
			position = mMediaPlayer.getCurrentPosition();
		} catch (Exception e) {
		}
		return position;
	}
	
	public boolean previous(){
		boolean result = false;
		if (MyApp.mPlayList.size() == 0) {
			result = false;
		} else {
			boolean isPlaying = isPlaying();
			if (!isShuffle()) {
				// Without shuffle the index wraps backwards, from 0 to the last song.
				mPlayPosition--;
				if (mPlayPosition < 0) {
					mPlayPosition = MyApp.mPlayList.size() - 1;
				}
			} else {
				mPlayPosition = shuffle();
			}
            prepare();   
            // Playback starts again only if it was playing before, so a paused player stays paused
            // on the new song.
            if (isPlaying) {
				start();
			}
            result = true;
		}
		return result;
	}
	
	public boolean next() {
		boolean result = false;
		if (MyApp.mPlayList.size() == 0) {
			result = false;
		} else {
			boolean isPlaying = isPlaying();
			if (!isShuffle()) {
				mPlayPosition++;
				if (mPlayPosition > MyApp.mPlayList.size() - 1) {
					mPlayPosition = 0;
				}
			} else {
				mPlayPosition = shuffle();
			}
            prepare();   
            if (isPlaying) {
				start();
			}
            result = true;
		} 
		return result;
	}	
	
	public int getPosition() {
		return mPlayPosition;
	}
	
	public void setPosition(int position) {
		mPlayPosition = position;
	}
	
	/**
	 * Moves mPlayPosition as a side effect and reports whether it still points into the list. With
	 * repeat OFF and no shuffle it steps by one, so from the last index of 3 songs it becomes 3
	 * and returns false. ALL wraps to 0, and ONE leaves the index alone so the same song plays
	 * again.
	 */
	public boolean hasNext() {
		int size = MyApp.mPlayList.size();
		if (MyApp.mRepeatMode == MyApp.RepeatMode.OFF) {//not loop
			if (MyApp.mIsShuffle) {
				if (size == 0) {
					return false;
				}
				// The play ends once each song has had its turn; one past the current one, as
				// without shuffle, for the caller that steps back one.
				if (mShuffledList.size() >= size) {
					mPlayPosition++;
					return false;
				}
				mPlayPosition = shuffle();
			} else {
				mPlayPosition ++;
			}
		}
		if (MyApp.mRepeatMode == MyApp.RepeatMode.ALL) {
			if (MyApp.mIsShuffle) {
				if (size == 0) {
					return false;
				}
				mPlayPosition = shuffle();
			} else {
				mPlayPosition++;
				if (mPlayPosition >= size) {
					mPlayPosition = 0;
				}
			}
		}
		return mPlayPosition < size;
	}
	
	public String[] getSongDetail() {
		String[]detail;
		// An index past the list, as hasNext leaves it at the end, stops the player and yields
		// three empty strings.
		if (mPlayPosition < MyApp.mPlayList.size()) {
			HashMap<String, Object> musicRow = MyApp.mPlayList.get(mPlayPosition);
			String musicName = musicRow.get("MUSIC_NAME").toString();
			String singerName = musicRow.get("SINGER_NAME").toString();
			String albumName = musicRow.get("ALBUM_NAME").toString(); 
			detail = new String[] { musicName, singerName, albumName };
		} else {
			stop();
			detail = new String[] { "", "", "" };
		}
		return detail;
	}
}
