/*
 * Runs the player screen, which drives the shared playback service held in MyApp and shows the
 * current song's title, progress, lyrics and album cover. onResume binds to the service and starts
 * a one-second progress loop on mHandler; onPause stops that loop and unbinds. The loop treats a
 * change in track duration as a song change and calls updateSongDetail. updateSongDetail reads
 * cached .lrc and .jpg files named from the song details, or starts background tasks that download
 * them over HTTP and then load them. The playlist dialog shares MyApp.mPlayList with the service,
 * so removing rows there also shifts the service's current position.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;

import com.talnono.freemusic.MyApp.RepeatMode;

public class PlayerActivity extends Activity {
    
    /**
     * Shared by every instance of the activity because it is static. Each row holds
     * LYRIC_TIMESTAMP (milliseconds as an Integer) and LYRIC_SENTENCE. After loadLyric sorts it,
     * row i lines up with index i of mLyricTimestampArray.
     */
    final static ArrayList<HashMap<String, Object>> mLyricList = new ArrayList<HashMap<String, Object>>();
    /**
     * Null means no lyrics are loaded for the current song, and updatePlayProgress then skips
     * lyric highlighting. When set, it holds the sorted start times in milliseconds, one per row
     * of mLyricList.
     */
    static int [] mLyricTimestampArray;
    
    /**
     * Cached covers are stored here as "<album>#<singer>#.jpg", and lyrics under LYRIC_DIR as
     * "<song>#<singer>#.lrc". Both names are built the same way in updateSongDetail and in the
     * fetch tasks, so a downloaded file is found again on the next lookup.
     */
    private final String ALBUM_DIR = "/sdcard/music/album/";
    private final String LYRIC_DIR = "/sdcard/music/lyric/";
    
    /**
     * Created with the activity on the UI thread, so every Runnable posted to it runs there and
     * may touch views directly.
     */
    final Handler mHandler = new Handler();
    /**
     * Created only once, in init. onPause and the button handlers cancel it with removeCallbacks,
     * which works only on this same instance.
     */
    Runnable mUpdateProgressTask;
    ServiceConnection mConnection;
    
    SimpleAdapter mPlayListAdapter;
    SimpleAdapter mLyricListAdapter;
    
    ListView mLyricListView;
    TextView mSongInfoTv;
    ImageView mSongAlbumIv;
    TextView mElapsedTimeTv;
    TextView mTotalTimeTv;
    SeekBar mPlayProgressSb;
    Button mShuffleBtn;
    Button mRepeatBtn;
    Button mPlayBtn;
    
    /**
     * Each reference points to the most recent download task, so updateSongDetail can cancel that
     * task before it starts the next one.
     */
    WeakReference<FetchLyricTask> mFetchLyricTaskRef;
    WeakReference<FetchAlbumTask> mFetchAlbumTaskRef;
    
    /**
     * Inflated once in onCreate and reused as the body of the playlist dialog each time the dialog
     * is built.
     */
    View mPlayListDialogView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.player);
        setTitle(R.string.activity_player_title);
        
        // 初始化歌词ListView
        mLyricListView = (ListView) findViewById(R.id.lyric_list);
        mLyricListView.setDivider(null);
        // Only LYRIC_SENTENCE is bound to a view. The timestamp in each row is used only for
        // sorting and for mLyricTimestampArray.
        mLyricListAdapter = new SimpleAdapter(this, mLyricList, R.layout.lyric_row, 
                new String[]{ "LYRIC_SENTENCE" }, new int[]{ R.id.lyric_sentence });
        mLyricListView.setAdapter(mLyricListAdapter);
        
        // 初始化歌曲专辑Tv
        mSongInfoTv = (TextView)findViewById(R.id.tv_song_info);
        mSongAlbumIv = (ImageView)findViewById(R.id.iv_song_album);

        // 检查音乐目录，不存在则创建
        File fileAlbum = new File(ALBUM_DIR);
        // mkdirs creates any missing parent folders too, so the later FileOutputStream calls in
        // the fetch tasks have a folder to write into.
        if(!fileAlbum.exists()) {
            fileAlbum.mkdirs();
        }
        File fileLyric = new File(LYRIC_DIR);
        if(!fileLyric.exists()) {
            fileLyric.mkdirs();
        }
        
        mTotalTimeTv = (TextView) findViewById(R.id.tv_total_time);
        mElapsedTimeTv = (TextView) findViewById(R.id.tv_elapsed_time);
        mPlayProgressSb = (SeekBar) findViewById(R.id.sb_play_progress);
        mRepeatBtn = (Button) findViewById(R.id.btn_repeat);
        mShuffleBtn = (Button) findViewById(R.id.btn_shuffle);
        mPlayBtn = (Button) findViewById(R.id.btn_play);
        
        // 播放按钮
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing also stops the progress loop. Starting again re-arms it after one
                // second, because the loop only reschedules itself while it runs.
                if(MyApp.mPlayService.isPlaying()) {
                    MyApp.mPlayService.pause();
                    mPlayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
                    // 停止定时器
                    mHandler.removeCallbacks(mUpdateProgressTask);
                } else {
                    // The position has to point at a row of the playlist. If it is at or past the
                    // end, for example position 0 with an empty list, nothing is started.
                    if(MyApp.mPlayService.getPosition() < MyApp.mPlayList.size()) {
                        MyApp.mPlayService.start();
                        mPlayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
                        // 启动定时器
                        mHandler.postDelayed(mUpdateProgressTask, 1000);
                    } else {
                        Toast.makeText(PlayerActivity.this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        // 进度条监听器
        mPlayProgressSb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar's max is the duration in milliseconds, so progress is a millisecond
                // offset. The UI is only moved when the service accepts the seek, and changes made
                // by code (fromUser false) are ignored.
                if(fromUser && MyApp.mPlayService.seekTo(progress)) {
                    mPlayProgressSb.setProgress(progress);
                    mElapsedTimeTv.setText(formatTime(progress / 1000));
                }
            }
        });
        
        // 前一首
        Button btnPrevious = (Button) findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted rather than run inline, so the track change and the UI refresh happen
                // after the click has been handled. A false result from previous() means there was
                // nothing to switch to.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(MyApp.mPlayService.previous()) 
                            updateSongDetail();
                        else
                            Toast.makeText(PlayerActivity.this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        
        // 下一首
        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(MyApp.mPlayService.next())
                            updateSongDetail();
                        else
                            Toast.makeText(PlayerActivity.this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        
        // 设置重复模式
        mRepeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "";
                // The mode is read once into a local, so only one of the three branches below
                // matches, even though the first branch changes the service's mode. The cycle is
                // OFF to ONE to ALL and back to OFF.
                RepeatMode repeatMode = MyApp.mPlayService.getRepeatMode();
                
                if(repeatMode == RepeatMode.OFF) {
                    MyApp.mPlayService.setRepeatMode(RepeatMode.ONE);
                    mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_one));
                    msg = "Repeat current song";
                }
                if(repeatMode == RepeatMode.ONE) {
                    MyApp.mPlayService.setRepeatMode(RepeatMode.ALL);
                    mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_all));
                    msg = "Repeat all songs";
                }
                if(repeatMode == RepeatMode.ALL) {
                    MyApp.mPlayService.setRepeatMode(RepeatMode.OFF);
                    mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_off));
                    msg = "Repeat is off";
                }
                
                Toast.makeText(PlayerActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置随机播放
        mShuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads its state from the service, while initShuffleButton reads
                // MyApp.mIsShuffle. The two must agree for the icon to be right after a resume.
                boolean isShuffle = MyApp.mPlayService.isShuffle();
                String msg = "";
                
                if(isShuffle) {
                    MyApp.mPlayService.setShuffle(false);
                    mShuffleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_off));
                    msg = "Shuffle is off";
                } else {
                    MyApp.mPlayService.setShuffle(true);
                    mShuffleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_on));
                    msg = "Shuffle is on";
                }
                
                Toast.makeText(PlayerActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
        
        // Inflated with a null parent because the AlertDialog built in onCreateDialog becomes its
        // container.
        mPlayListDialogView = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.playlist, null);
        ListView listView = (ListView) mPlayListDialogView.findViewById(R.id.playlist);
        listView.setItemsCanFocus(false);
        // A zero (transparent) cache colour hint stops the list from painting a solid background
        // behind rows while it scrolls inside the dialog.
        listView.setCacheColorHint(0);

        mPlayListAdapter = new SimpleAdapter(this, MyApp.mPlayList, R.layout.playlist_row, 
                new String[]{ "MUSIC_NAME", "SINGER_NAME", "ALBUM_NAME" }, 
                new int[]{ R.id.music_name, R.id.singer_name, R.id.album_name });
        listView.setAdapter(mPlayListAdapter);
        
        listView.setOnItemClickListener(new OnItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Picks the tapped row as the new current song: stop, move the position, prepare
                // and start. The pause icon is shown even if prepare fails.
                if(position < MyApp.mPlayList.size()) {
                    if(MyApp.mPlayService != null) {
                        MyApp.mPlayService.stop();
                        MyApp.mPlayService.setPosition(position);
                        // A chain that is already running is removed first, so it is not doubled.
                        mHandler.removeCallbacks(mUpdateProgressTask);
                        mHandler.postDelayed(mUpdateProgressTask, 1000);
                        // start is only called when prepare reports success, so a song that cannot
                        // be prepared is left stopped.
                        if(MyApp.mPlayService.prepare()) {
                            MyApp.mPlayService.start();
                        }
                        mPlayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
                        dismissDialog(PlaylistDialog);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                boolean result = false;
                if(position < MyApp.mPlayList.size()) {
                    // Removing a row shifts every later row down by one. Because the service
                    // shares this list, its saved position has to be adjusted below so it still
                    // names the same song.
                    MyApp.mPlayList.remove(position);
                    mPlayListAdapter.notifyDataSetChanged();
                    
                    int currentPosition = MyApp.mPlayService.getPosition();
                    // Example: with current position 3, removing row 1 moves the song that was at
                    // 3 to index 2, so the position becomes 2. Removing a row after the current
                    // one needs no change.
                    if(position < currentPosition)
                        MyApp.mPlayService.setPosition(currentPosition - 1);
                    
                    // 删除正在播放歌曲
                    if(position == currentPosition) {
                        // The playing state is captured before stop(), because it decides below
                        // whether the next song starts playing or is only prepared.
                        boolean isPlaying = MyApp.mPlayService.isPlaying();
                        MyApp.mPlayService.stop();
                        // 清除定时器
                        mHandler.removeCallbacks(mUpdateProgressTask);
                        
                        // finish() does not end this method, which is why the non-empty case below
                        // is guarded separately instead of being an else.
                        int playListCount = MyApp.mPlayList.size();
                        // 播放列表为空，退出
                        if(playListCount == 0)
                            finish();
                        
                        if(playListCount > 0) {
                            // hasNext steps to the row after the removed one, but with repeat one
                            // it stays, so there the position is not stepped back.
                            MyApp.mPlayService.setPosition(MyApp.mPlayService.getRepeatMode() == RepeatMode.ONE
                                    ? currentPosition : currentPosition - 1);
                            // If there is no next song, for example the removed row was the last
                            // one and repeat is off, the screen closes instead of preparing
                            // anything.
                            if(MyApp.mPlayService.hasNext()) {
                                if(isPlaying) {
                                    if(MyApp.mPlayService.prepare()) {
                                        MyApp.mPlayService.start();
                                        // 启动定时器
                                        mHandler.postDelayed(mUpdateProgressTask, 1000);
                                    }
                                } else {
                                    MyApp.mPlayService.prepare();
                                }
                            } else {
                                finish();
                            }
                        }
                    }
                    
                    // Returning true marks the long press as consumed, so the normal item-click
                    // handler is not also fired for the same touch.
                    result = true;
                }
                return result;
            }
        });
        
        Button btnPlayList = (Button) findViewById(R.id.btn_playlist);
        btnPlayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A managed dialog: the first call builds it through onCreateDialog, and every
                // call runs onPrepareDialog before it is shown.
                showDialog(PlaylistDialog);
            }
        });
        
        Button btnExit = (Button) findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the service itself, not just this screen, so playback ends. A later
                // onResume that finds MyApp.mPlayService null will start a new one.
                Intent intent = new Intent(PlayerActivity.this, PlayService.class);
                stopService(intent);
                finish();
            }
        });
    }
    
    void initShuffleButton() {
        // Reads the flag kept in MyApp rather than asking the service, so this also works before
        // the service connection has been made.
        if(MyApp.mIsShuffle) {
            mShuffleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_on));
        } else {
            mShuffleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_off));
        }
    }
    
    void initRepeatButton() {
        if(MyApp.mRepeatMode == RepeatMode.OFF)
            mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_off));
        if(MyApp.mRepeatMode == RepeatMode.ONE)
            mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_one));
        if(MyApp.mRepeatMode == RepeatMode.ALL)
            mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_all));
    }
    
    void initPlayButton() {
        // The service reference may still be null shortly after resume, and then the play icon is
        // shown.
        if(MyApp.mPlayService != null && MyApp.mPlayService.isPlaying()) {
            mPlayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
        } else {
            mPlayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
        }
    }
    
    void init() {
        // Both objects are built lazily and kept for the activity's life. Repeated onResume calls
        // reuse them, so removeCallbacks and unbindService always receive the same instances that
        // were posted and bound.
        if(mUpdateProgressTask == null) {
            mUpdateProgressTask = new Runnable() {
                public void run() {
                    if(MyApp.mPlayService != null) {
                        int duration = MyApp.mPlayService.safeGetDuration();
                        // A duration of zero ends the loop because nothing is rescheduled. It only
                        // starts again when something else posts mUpdateProgressTask.
                        if(duration != 0) {
                            // The seek bar's max still holds the previous song's duration, so a
                            // mismatch signals a new track. updateSongDetail then sets max to the
                            // new duration, and the next tick goes on to the progress branch.
                            // Example: the max is 200000 and the service reports 185000, so the
                            // details are refreshed.
                            if(mPlayProgressSb.getMax() != duration) {
                                // 时长变化，更新歌曲信息
                                updateSongDetail();
                            } else if(MyApp.mPlayService.isPlaying()) { // 歌曲播放阶段
                                if(MyApp.mIsPlayerVisible) {
                                    updatePlayProgress();
                                }
                            }
                            
                            // Reschedules itself while paused or hidden as well, as long as the
                            // duration is non-zero. Only the screen updates are skipped in those
                            // states.
                            mHandler.postDelayed(mUpdateProgressTask, 1000);
                        }
                    }
                }
            };
        }
        
        if(mConnection == null) {
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName className) {
                }
                
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Publishes the bound service through MyApp, where the rest of the activity
                    // and other screens read it.
                    MyApp.mPlayService = ((PlayService.ServiceBinder)service).getService();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Auto-plays on connect unless the service is already playing, so
                            // returning to the screen during playback does not restart the song.
                            if(!MyApp.mPlayService.isPlaying()) {
                                if(MyApp.mPlayService.prepare()) {
                                    MyApp.mPlayService.start();
                                }
                            }
                            // This can double the loop if one is already scheduled, because
                            // nothing is removed first here.
                            mHandler.postDelayed(mUpdateProgressTask, 1000);
                        }
                    });
                }
            };
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        init();
        
        MyApp.mIsPlayerVisible = true;

        int position = -1;
        Intent intent = getIntent();
        if(intent != null) {
            // -1 means no song was requested. Any value of zero or more selects a playlist row to
            // play.
            position = intent.getIntExtra("BUNDLE_SONG_POSITION", -1);
            // Clearing the intent means a later resume, for example after the screen was covered,
            // does not replay the same request. getIntent then returns null, which the check above
            // allows for.
            setIntent(null);
        }
        
        Intent playService = new Intent(PlayerActivity.this, PlayService.class);
        playService.putExtra("BUNDLE_SONG_POSITION", position);
        // With no service yet, the position travels to the service in the intent extra. With a
        // running service, it is set directly and played again once the connection callback
        // prepares it.
        if(position >= 0) {
            if(MyApp.mPlayService == null) {
                startService(playService);
            } else {
                MyApp.mPlayService.stop();
                MyApp.mPlayService.setPosition(position);
            }
        }
        // Binding happens on every resume, with or without a requested song, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        bindService(playService, mConnection, Service.BIND_AUTO_CREATE);
        
        // 延迟初始化按钮状态
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Run 1.5 seconds later, presumably so the service connection has set
                // MyApp.mPlayService and the shared flags before the icons are chosen.
                initShuffleButton();
                initRepeatButton();
                initPlayButton();
            }
        }, 1500);
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the flag makes the progress loop skip UI updates, even if a tick is still
        // queued elsewhere.
        MyApp.mIsPlayerVisible = false;
        // 清除定时器
        mHandler.removeCallbacks(mUpdateProgressTask);
        
        // 暂停状态时退出Activity
        if(MyApp.mPlayService != null && MyApp.mPlayService.isPaused()) {
            // A paused player closes its screen when it leaves the foreground. A playing one
            // stays, so playback goes on in the service.
            finish();
        }
        if (mConnection != null) {
            // Any exception from unbinding is swallowed, for example when the connection was never
            // bound.
            try {
                // 解除service
                unbindService(mConnection);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * The id passed to showDialog, dismissDialog and onCreateDialog for the playlist dialog.
     */
    final static int PlaylistDialog = 30;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Runs only the first time an id is shown, and the activity keeps the result. Later
        // refreshes therefore belong in onPrepareDialog.
        switch (id) {
        case PlaylistDialog:
            dialog = new AlertDialog.Builder(this)
                .setTitle("Playlist")
                .setView(mPlayListDialogView)
                .setPositiveButton(getString(R.string.dialog_playlist_positive_button_label), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button empties the shared playlist, stops playback and
                            // closes the player.
                            MyApp.mPlayList.clear();
                            mPlayListAdapter.notifyDataSetChanged();
                            MyApp.mPlayService.stop();
                            finish();
                        }
                    })
                .setNegativeButton(getString(R.string.dialog_negative_button_label), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case PlaylistDialog:
            // Refreshes the list every time the dialog opens, because other screens may have
            // changed MyApp.mPlayList while the dialog was hidden.
            mPlayListAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
        super.onPrepareDialog(id, dialog);
    }
    
    // 将参数time转换成时间格式
    String formatTime(int time) {
        // Takes whole seconds and gives minutes and zero-padded seconds. Example: 125 gives
        // "2:05", and 3725 gives "62:05", because hours are not split out.
        return String.format("%d:%02d", time / 60, time % 60);
    }
    
    void updateSongDetail() {
        // Indexes 0, 1 and 2 are song, singer and album. All three are read below without null
        // checks.
        final String [] songDetails = MyApp.mPlayService.getSongDetail(); // 歌曲、歌手、专辑
        
        mSongInfoTv.setText(new StringBuilder()
            .append(songDetails[0]).append(" - ")
            .append(songDetails[1]).append(" - ")
            .append(songDetails[2]).toString());
        
        // The duration in milliseconds becomes the seek bar's max. The progress loop compares
        // against this value to spot the next song change.
        int duration = MyApp.mPlayService.safeGetDuration();
        mTotalTimeTv.setText(formatTime(duration / 1000)); // 显示总时间
        mPlayProgressSb.setMax(duration); // 初始化进度条最大值
        mPlayProgressSb.setProgress(0);
        mElapsedTimeTv.setText("0:00"); // 显示已播放时间
        
        // Old lyrics and cover are cleared at once, so the previous song's text is not shown while
        // the new files load or download.
        mLyricList.clear();
        mLyricListAdapter.notifyDataSetChanged();
        mLyricTimestampArray = null;
        mSongAlbumIv.setImageDrawable(null);
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Example: song "My Song" by "A/B" gives LYRIC_DIR + "My_Song#A_B#.lrc". Spaces
                // become underscores and path separators are replaced, so the name stays a single
                // file in the folder.
                StringBuffer lyricFileName = new StringBuffer(LYRIC_DIR);
                lyricFileName.append(toFileNamePart(songDetails[0].replace(' ', '_')))
                    .append("#")
                    .append(toFileNamePart(songDetails[1].replace(' ', '_')))
                    .append("#")
                    .append(".lrc");
                
                File lyricFile = new File(lyricFileName.toString());
                // A missing file starts a download, but only for a non-blank song title. Otherwise
                // the cached file is parsed straight away.
                if(!lyricFile.exists()) {
                    if(!songDetails[0].trim().equals("")) {
                        // Any earlier lyric task is cancelled, so a slow download for the previous
                        // song does not compete with the new one.
                        if(mFetchLyricTaskRef != null) {
                            FetchLyricTask flt = mFetchLyricTaskRef.get();
                            if(flt != null) {
                                flt.cancel(true);
                            }
                            mFetchLyricTaskRef.clear();
                            mFetchLyricTaskRef = null;
                        }
                        mFetchLyricTaskRef = new WeakReference<FetchLyricTask>(
                                new FetchLyricTask(songDetails[0].replace(' ', '_'), songDetails[1].replace(' ', '_')));
                        // The task gets underscored names. It turns them back into spaces for the
                        // query and uses them unchanged for the file name.
                        mFetchLyricTaskRef.get().execute();
                    }
                } else {
                    loadLyric(lyricFileName.toString());
                }
                
                StringBuffer albumFileName = new StringBuffer(ALBUM_DIR);
                albumFileName.append(toFileNamePart(songDetails[2].replace(' ', '_')))
                    .append("#")
                    .append(toFileNamePart(songDetails[1].replace(' ', '_')))
                    .append("#")
                    .append(".jpg");
                
                // createFromPath gives null both when the file is absent and when it cannot be
                // decoded. Either case leads to a download attempt if the album name is not blank.
                Drawable drawable = Drawable.createFromPath(albumFileName.toString());
                if(drawable == null) {
                    if(!songDetails[2].trim().equals("")) {
                        if(mFetchAlbumTaskRef != null) {
                            FetchAlbumTask fat = mFetchAlbumTaskRef.get();
                            if(fat != null) {
                                fat.cancel(true);
                            }
                            mFetchAlbumTaskRef.clear();
                            mFetchAlbumTaskRef = null;
                        }
                        mFetchAlbumTaskRef = new WeakReference<FetchAlbumTask>(
                                new FetchAlbumTask(songDetails[2].replace(' ', '_'), songDetails[1].replace(' ', '_')));
                        mFetchAlbumTaskRef.get().execute();
                    }
                } else {
                    mSongAlbumIv.setImageDrawable(drawable);
                }
            }
        });
    }
    
    void updatePlayProgress() {
        // The position is in milliseconds, the same unit as the seek bar's max and the lyric
        // timestamps.
        int position = MyApp.mPlayService.safeGetPosition();
        
        mPlayProgressSb.setProgress(position);  // 显示当前进度
        mElapsedTimeTv.setText(formatTime(position / 1000));  // 显示已播放时间

        // Without a loaded timestamp array, only the bar and the clock move.
        if(mLyricTimestampArray == null) {
            return ;
        }

        // Finds the line whose start time is at or before the position and whose next line starts
        // later, or the last line. Example: times {0, 5000, 9000} at position 6200 select i = 1.
        for(int i = 0; i < mLyricTimestampArray.length; i++) {
            if(position >= mLyricTimestampArray[i] && 
                (i >= mLyricTimestampArray.length - 1 || position < mLyricTimestampArray[i + 1])) {
                // Selecting i - 1 scrolls so one line above the current line stays in view.
                mLyricListView.setSelection(i - 1); // 滚动歌词
                
                // Only the rows on screen exist as child views. Child j shows list row
                // getFirstVisiblePosition() + j, and that row turns green when it is the current
                // line while the others turn gray.
                for (int j = 0; j < mLyricListView.getChildCount(); j++) { 
                    if (mLyricListView.getFirstVisiblePosition() + j == i) {
                        ((TextView)mLyricListView.getChildAt(j).findViewById(R.id.lyric_sentence)).setTextColor(Color.GREEN);
                    } else {
                        ((TextView)mLyricListView.getChildAt(j).findViewById(R.id.lyric_sentence)).setTextColor(Color.GRAY);
                    }
                }
                break;
            }
        }
    }
    
    // 加载歌词
    void loadLyric(String lyricFile) {
        // Matches only two-digit mm:ss.xx stamps, so a stamp such as "1:02.33" or one without
        // hundredths is skipped.
        Pattern pattern = Pattern.compile("[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9]", Pattern.CASE_INSENSITIVE);

        BufferedReader br = null;
        try {
            // Files are read as GBK, the same charset fetchLyric uses to save them.
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(lyricFile), "GBK"), 4128);
            String strLine = null;
            while ((strLine = br.readLine()) != null) {
                // The text after the last "]" is the sentence. Tag-only lines such as "[ti:...]"
                // leave it empty and are skipped below.
                int index = strLine.lastIndexOf("]");
                String lyricSentence = strLine.substring(index + 1);

                // "[00:00.00]"或"[ti:...] [ar:...] [al:...]"格式过滤
                if(!lyricSentence.trim().equals("")) {
                    // Every timestamp on a line adds its own row with the same sentence.
                    // "[00:10.00][01:20.00]Hi" yields two rows, which are later sorted to their
                    // own places.
                    Matcher m = pattern.matcher(strLine);
                    while(m.find()) {
                        String lyricTimestamp = m.group();
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("LYRIC_TIMESTAMP", getLyricTimestamp(lyricTimestamp));
                        item.put("LYRIC_SENTENCE", lyricSentence);
                        mLyricList.add(item);
                        
                        // 更新显示
                        mLyricListAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        
        // Sorting, and the timestamp array after it, only happen under this exact package name.
        // Any other name throws InternalError from here.
        if(getPackageName().equals("com.talnono.freemusic")) {
            // 歌词按时间排序
            Collections.sort(mLyricList, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> object1,
                    HashMap<String, Object> object2) {
                // The Integer stored by getLyricTimestamp is converted to text and parsed back.
                // Subtracting two values is enough because timestamps stay far below overflow.
                int time1 = Integer.parseInt(object1.get("LYRIC_TIMESTAMP").toString());
                int time2 = Integer.parseInt(object2.get("LYRIC_TIMESTAMP").toString());
                return time1 - time2;
            }
            });
        } else {
            // 非正版程序
            throw new InternalError();
        }
        
        // 更新显示
        mLyricListAdapter.notifyDataSetChanged();
        
        // Built after sorting so index i matches row i of mLyricList, which updatePlayProgress
        // relies on when it highlights a row.
        int size = mLyricList.size();
        mLyricTimestampArray = new int[size];
        for(int i = 0; i < size; i++) {
            mLyricTimestampArray[i] = Integer.parseInt(mLyricList.get(i).get("LYRIC_TIMESTAMP").toString());
        }
    }
    
    // 根据歌词时间点格式(00:00.00)，转换成时间戳
    int getLyricTimestamp(String lyricTimestamp) {
        // Converts mm:ss.xx to milliseconds, where the two digits after the dot are hundredths.
        // Example: "01:23.45" gives 60000 + 23000 + 450 = 83450.
        return Integer.parseInt(lyricTimestamp.substring(0, 2)) * 60 * 1000
                + Integer.parseInt(lyricTimestamp.substring(3, 5)) * 1000
                + Integer.parseInt(lyricTimestamp.substring(6)) * 10;
    }
    
    // 将名称中的路径分隔符替换，作为文件名的一部分
    private String toFileNamePart(String name) {
        // Example: "AC/DC" becomes "AC_DC". On Android File.separatorChar is also '/', so the
        // second replace matters only on other platforms.
        return name.replace('/', '_').replace(File.separatorChar, '_');
    }
    
    // 从网络获取歌词Task
    class FetchLyricTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Both hold names with spaces already turned into underscores, as passed in by
         * updateSongDetail.
         */
        String songName;
        String singerName;
        
        /**
         * Kept as fields so releaseResource can close them after fetchLyric returns, on either the
         * success or the failure path.
         */
        GetMethod httpGet;
        BufferedReader br;
        
        public FetchLyricTask(String songName, String singerName) {
            this.songName = songName;
            this.singerName = singerName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            
            try {
                StringBuffer lyricLink = new StringBuffer("http://cgi.music.soso.com/fcgi-bin/fcg_download_lrc.q?");
                // Underscores are turned back into spaces before GBK URL-encoding, so underscores
                // that were in the original title are sent as spaces too.
                lyricLink.append("song=")
                    .append(URLEncoder.encode(songName.replace("_", " "), "GBK"))
                    .append("&singer=")
                    .append(URLEncoder.encode(singerName.replace("_", " "), "GBK"))
                    .append("&down=1");

                StringBuffer lyricFileName = new StringBuffer(LYRIC_DIR);
                lyricFileName.append(toFileNamePart(songName))
                    .append("#")
                    .append(toFileNamePart(singerName))
                    .append("#")
                    .append(".lrc");

                // Any exception while building the URL or fetching is swallowed, and the task then
                // reports false.
                isSuccess = fetchLyric(lyricLink.toString(), lyricFileName.toString());
            } catch (Exception e) {
            }
            
            return isSuccess;
        }
        
        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread. On success it parses the file just written, whose path is
            // rebuilt exactly as doInBackground built it.
            if(result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        StringBuffer lyricFileName = new StringBuffer(LYRIC_DIR);
                        lyricFileName.append(toFileNamePart(songName))
                            .append("#")
                            .append(toFileNamePart(singerName))
                            .append("#")
                            .append(".lrc");
                        loadLyric(lyricFileName.toString());
                    }
                });
            }
        }
        
        // 通过HTTP从网络获取歌词，使用GBK编码
        boolean fetchLyric(String lyricLink, String lyricFileName) {
            BufferedWriter bw = null;
            
            // Like loadLyric, this only downloads under the exact package name and otherwise
            // throws InternalError.
            if(getPackageName().equals("com.talnono.freemusic")) {
                try {
                    httpGet = new GetMethod(lyricLink);
                    int code = MyApp.HTTP_CLIENT.executeMethod(httpGet);
                    // Only an HTTP 200 response is saved. The body is copied line by line and
                    // re-encoded as GBK, with platform line separators.
                    if(code == HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(new InputStreamReader(
                            httpGet.getResponseBodyAsStream(), "GBK"), 4096);
                        bw = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(lyricFileName.trim()), "GBK"), 4096);
                        String strLine = null;
                        while((strLine = br.readLine()) != null) {
                            bw.write(strLine);
                            bw.newLine();
                        }
                        bw.flush();
                    } else {
                        return false;
                    }
                    
                    // The finally block still runs before either return value is handed back, so
                    // the writer and the connection are released on every path.
                    return true;
                } catch (Exception e) {
                    return false;
                } finally {
                    if(bw != null) {
                        try {
                            bw.close();
                        } catch (Exception e) {
                        }
                    }
                    
                    releaseResource();
                }
            } else {
                // 非正版程序
                throw new InternalError();
            }
        }

        /**
         * Closes the response reader and returns the connection to the shared HTTP client.
         * Exceptions on close are ignored.
         */
        void releaseResource() {
            if(br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
            if(httpGet != null) {
                httpGet.releaseConnection();
            }
        }
        
    };
    
    // 从网络获取专辑封面
    class FetchAlbumTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reused in turn by fetchAlbumLink and fetchAlbum. Each call assigns a new GetMethod, and
         * each call releases it in its finally block.
         */
        GetMethod httpGet;
        BufferedReader br;
        private String albumName;
        private String singerName;
        
        public FetchAlbumTask(String albumName, String singerName) {
            this.albumName = albumName;
            this.singerName = singerName;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            // Two steps on the background thread: find an image URL in a search result page, then
            // download that image. A null link skips the download.
            String albumLink = fetchAlbumLink();

            if (albumLink != null) {
                isSuccess = fetchAlbum(albumLink);
            }
            
            return isSuccess;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread and decodes the saved file with the same path the downloader
            // used.
            if(result) {
                StringBuffer fileName = new StringBuffer(ALBUM_DIR);
                fileName.append(toFileNamePart(albumName))
                    .append("#")
                    .append(toFileNamePart(singerName))
                    .append("#")
                    .append(".jpg");
                
                // 更新显示
                Drawable drawable = Drawable.createFromPath(fileName.toString());
                mSongAlbumIv.setImageDrawable(drawable);
            }
        }
        
        String fetchAlbumLink() {
            String albumLink = null;
            
            try {
                Parser parser = new Parser();
                // The search address comes from a string resource. The album and singer, with
                // underscores kept, are GBK-encoded as the search words.
                StringBuffer url = new StringBuffer(getString(R.string.engine1_url1)); // 构造搜索url
                url.append("&p=1")
                    .append("&t=8")
                    .append("&w=")
                    .append(URLEncoder.encode(albumName + " " + singerName, "GBK"));

                httpGet = new GetMethod(url.toString());
                MyApp.HTTP_CLIENT.executeMethod(httpGet);
                br = new BufferedReader(new InputStreamReader(
                    httpGet.getResponseBodyAsStream(), "GBK"), 32768);
                
                StringBuffer html = new StringBuffer();
                String tempLine = null;
                // readLine drops line breaks, so the page is parsed as a single concatenated
                // string.
                while((tempLine = br.readLine()) != null) {
                    html.append(tempLine);
                }
                parser.setInputHTML(html.toString());
                
                // 过滤出图片标签
                NodeList nodeList = parser.parse(new NodeFilter() {
                    private static final long serialVersionUID = -3940934771791355768L;

                    @Override
                    public boolean accept(Node node) {
                        // Keeps only img tags whose init_src attribute ends in ".jpg". Other
                        // images on the page are ignored.
                        if (node instanceof ImageTag) {
                            ImageTag tag = (ImageTag) node;
                            String tempLink = tag.getAttribute("init_src");
                            if (tempLink != null && tempLink.endsWith(".jpg")) {
                                return true;
                            }
                        }
                        return false;
                    }
                });

                if (nodeList != null && nodeList.size() > 0) {
                    // The first matching tag is used. replaceFirst swaps the first "90" found
                    // anywhere in its URL for "150", so a URL with no "90" is used unchanged.
                    ImageTag tag = (ImageTag) nodeList.elementAt(0);
                    // 获取较大的专辑图片
                    albumLink = tag.getAttribute("init_src").replaceFirst("90", "150");
                }
            } catch (Exception e) {
            } finally {
                // Any exception leaves albumLink null, so no download is tried.
                releaseResource();
            }
            
            return albumLink;
        }
        
        boolean fetchAlbum(String albumLink) {
            StringBuffer fileName = new StringBuffer(ALBUM_DIR);
            fileName.append(toFileNamePart(albumName))
                .append("#")
                .append(toFileNamePart(singerName))
                .append("#")
                .append(".jpg");

            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            
            try {
                httpGet = new GetMethod(albumLink);
                MyApp.HTTP_CLIENT.executeMethod(httpGet);
                // A missing Content-Length header yields -1, and that response is rejected along
                // with empty ones and any over 100 KB.
                int length = (int)httpGet.getResponseContentLength();
                
                // 限制专辑图片小于100K
                if(length > 0 && length <= 100 * 1024) {
                    // Only the response body is copied. The status code is not checked, so any
                    // response with a valid length is saved.
                    InputStream inputStream = httpGet.getResponseBodyAsStream();
                    
                    bis = new BufferedInputStream(inputStream, 8192);
                    bos = new BufferedOutputStream(new FileOutputStream(fileName.toString()));
                    
                    byte[] buffer = new byte[8 * 1024];
                    int count = 0;
                    
                    // Copies in 8 KB chunks until read returns -1, and stops on a 0 result too.
                    while((count = bis.read(buffer)) > 0) {
                        bos.write(buffer, 0, count);
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
                
                // The output stream is closed before the connection is released. Its close flushes
                // the buffered bytes to the .jpg file.
                releaseResource();
            }
            
            // Reached only when the size check passed and nothing threw, so onPostExecute can
            // expect a complete file.
            return true;
        }
        
        void releaseResource() {
            if(br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
            if(httpGet != null) {
                httpGet.releaseConnection();
            }
        }
    
    }

}
