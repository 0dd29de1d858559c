/*
 * Serves as the app's start screen: it sends six buttons and an About menu item to other screens,
 * and on creation runs three checks. In order, these are a rating prompt tracked in shared
 * preferences, a background fetch of an update page, and a scan for installed packages from a
 * resource list that it offers to uninstall. The update path runs through two tasks: UpdateTask
 * parses the page off the main thread and stores the new ad ID in preferences, and when a higher
 * version code and a link are found it sets m_UpdateUrl and shows the update dialog. That dialog's
 * install button starts DownloadTask, which saves the file into the app's own storage, checks its
 * signature against this app's, and only then opens the package installer on it.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.talnono.freemusic.ringdroid.RingdroidSelectActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.Div;
import org.htmlparser.util.NodeList;

public class CoverActivity extends Activity {
    /**
     * Holds the running UpdateTask only weakly; UpdateTask.onPostExecute clears and nulls it once
     * the fetch is done.
     */
    WeakReference<UpdateTask>    mUpdateTaskRef;

    final String            PREFS_FILE_NAME     = "prefs_myapp_pref_file";
    String                  m_UpdateUrl         = null;
    /**
     * These three key strings do double duty: they name preference entries and they are the div
     * ids that parseUpdateHtml looks for in the fetched page, so renaming one changes both.
     */
    String                  UPDATE_URL_KEY      = "update_url";
    String                  APP_VERSION_KEY     = "app_version";
    String                  m_AdmobId;
    String                  ADMOB_ID_KEY        = "admob_id";
    /**
     * Stores a three-state value: 0 when never set, 1 once the app has been opened before without
     * rating, and 2 once the rate button has been pressed.
     */
    String                  IF_COMPLETE_RATE_KEY     = "if_complete_rate";
    int                     m_nIfCompleteRate;
    
    /**
     * Filled by checkOldVersion and read by the uninstall dialog's button; it is only appended to,
     * so each onCreate adds its matches once.
     */
    ArrayList<String>       mOldPackageNameList = new ArrayList<String>();

    /**
     * Writes state 2, after which initCheck never shows the rate dialog again.
     */
    void setHaveRate()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(IF_COMPLETE_RATE_KEY, 2);
        editor.commit();
    }

    /**
     * A first launch (state 0) only moves the state to 1 and shows nothing, so the rate dialog
     * first appears on the second launch and on every launch after that until the user rates.
     */
    void initCheck()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        m_nIfCompleteRate = prefs.getInt(IF_COMPLETE_RATE_KEY, 0); // 0 means have not know
        if (0 == m_nIfCompleteRate)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(IF_COMPLETE_RATE_KEY, 1); // 1 means did not rate
            editor.commit();
        }
        else if (1 == m_nIfCompleteRate)
        {
            showDialog(Constants.DIALOG_RATE_TIP);
        }
        // Loads the ad ID that an earlier UpdateTask saved; an empty string is the default when
        // none was saved.
        m_AdmobId = prefs.getString(ADMOB_ID_KEY, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover);

        // Add button control
        Button searchBtn = (Button) findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent searchIntent = new Intent();
                searchIntent.setClass(getApplicationContext(), SearchActivity.class);
                startActivity(searchIntent);
            }
        });

        // chart
        Button chartBtn = (Button) findViewById(R.id.btn_chart);
        chartBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent chartIntent = new Intent();
                chartIntent.setClass(getApplicationContext(), OuterChartActivity.class);
                startActivity(chartIntent);
            }
        });

        // Library
        Button libraryBtn = (Button) findViewById(R.id.btn_library);
        libraryBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Context context = getApplicationContext();
                Intent intent = new Intent();
                intent.setClass(context, LibraryListActivity.class);
                startActivity(intent);
            }
        });

        // make ring
        Button makeRingBtn = (Button) findViewById(R.id.btn_makering);
        makeRingBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The GET_CONTENT action is set on an explicit intent, so it reaches
                // RingdroidSelectActivity directly rather than being resolved by the system.
                Intent intent = new Intent(CoverActivity.this, RingdroidSelectActivity.class);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivity(intent);
            }
        });

        // ID3(modify music metadata)
        findViewById(R.id.btn_id3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(CoverActivity.this, Id3SelectActivity.class);
                startActivity(intent);
            }
        });

        // record an audio
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try
                {
                    // The data URI is the bare string "record" and the target is named by class
                    // string, not by a class literal; an extra flags the editor as if it had been
                    // opened for content.
                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("record"));
                    intent.putExtra("was_get_content_intent", true);
                    intent.setClassName("com.talnono.freemusic",
                            "com.talnono.freemusic.ringdroid.RingdroidEditActivity");
                    // Any failure to start the editor, for example no such activity being found,
                    // is swallowed, so the tap then has no effect.
                    CoverActivity.this.startActivity(intent);
                }
                catch (Exception e)
                {

                }
            }
        });

        // Other default operations
        initCheck();
        // Starts the asynchronous update check; its result reaches the user later through the
        // update dialog, not here.
        getUpdateInfo();
        // Runs after initCheck, so when both apply the rate and uninstall dialogs are both
        // requested in the same onCreate.
        checkOldVersion();
        
       
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the single About item; onOptionsItemSelected handles that id and passes any other
        // id to the superclass.
        menu.add(0, Constants.MENU_ABOUT, 0, R.string.menu_about).setIcon(R.drawable.menu_about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Constants.MENU_ABOUT) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
       
        
    }

    /**
     * Returns true only when external storage reports MEDIA_MOUNTED; any other state returns false
     * and also queues a toast.
     */
    public static boolean isSdCardMounted(final Context context) {
        boolean bFlag = true;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            bFlag = false;
            // The update task asks from its background thread; only the main thread shows a toast.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Please mount your SD card first!", Toast.LENGTH_LONG).show();
                }
            });
        }
        return bFlag;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the three dialogs this screen shows through showDialog; any other id falls
        // through to the superclass, which may return null.
        Dialog dialog = null;
        switch (id) {
            case Constants.DIALOG_UPDATE_INFO:
                AlertDialog.Builder updateInfoDialogBuilder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.dialog_update_info_title)
                        .setMessage(R.string.dialog_update_info_msg)
                        .setPositiveButton(R.string.dialog_update_info_btn_install,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts a new download each time the button is pressed,
                                        // using whatever m_UpdateUrl holds at that moment.
                                        new DownloadTask().execute();
                                    }
                                })
                        .setNegativeButton(getString(R.string.dialog_negative_button_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // nothing to do here
                                        dialog.dismiss();
                                    }
                                });
                dialog = updateInfoDialogBuilder.create();
                break;
            case Constants.DIALOG_UNINSTALL_INFO:
                AlertDialog.Builder uninstallInfoDialogBuilder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.dialog_uninstall_info_title)
                        .setMessage(R.string.dialog_uninstall_info_msg)
                        .setPositiveButton(R.string.dialog_uninstall_info_btn_uninstall,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts one system uninstall screen per recorded package,
                                        // so two old packages give the user two separate uninstall
                                        // prompts.
                                        for (int i = 0; i < mOldPackageNameList.size(); i++)
                                        {
                                            Uri packageUri = Uri.parse("package:" + mOldPackageNameList.get(i));
                                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                            startActivity(uninstallIntent);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.dialog_uninstall_info_btn_later,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // nothing to do here
                                        dialog.dismiss();
                                    }
                                });
                dialog = uninstallInfoDialogBuilder.create();
                break;
            case Constants.DIALOG_RATE_TIP:
                AlertDialog.Builder rateInfoDialogBuilder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_rate_tip_info_title)
                .setMessage(R.string.dialog_rate_tip_msg)
                .setPositiveButton(R.string.dialog_rate_tip_btn_rate,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Uri appUri = Uri.parse(Constants.URI_RATE);
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, appUri);
                                    
                                    // setHaveRate runs only if the rating page opened without an
                                    // exception; if no app can handle the URI, the state stays 1
                                    // and the prompt returns next launch.
                                    startActivity(intent);
                                    setHaveRate();
                                } catch (Exception e) {
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_uninstall_info_btn_later,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing to do here
                                dialog.dismiss();
                            }
                        });
                dialog = rateInfoDialogBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Downloads the update on a background thread, verifies it, and on success hands the saved
     * file to the package installer on the main thread.
     */
    class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        Notification            notif;
        RemoteViews             contentView;

        // In the app's own files no other app can replace it between the signature check and the
        // install; it is world-readable so that the installer can read it.
        String                  apkFilePath = getFileStreamPath("mm.apk").getPath();
        int                     notifId = (int)(System.currentTimeMillis()/1000);
        
        public DownloadTask() {
        }
        
        @Override
        protected void onPreExecute() {
            // Built before the download starts; its icon is the download icon and it has no ticker
            // text.
            notif = new Notification(R.drawable.download_notif, null,
                    System.currentTimeMillis());
            
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // A failed download or a failed signature check ends quietly here, with no message and
            // no installer.
            if (!isSuccess)
            {
                return;
            }

            Intent it = new Intent(android.content.Intent.ACTION_VIEW);
            // Uses a file URI to the app's own file, with the standard Android package archive
            // MIME type, so the system installer is the handler chosen.
            it.setDataAndType(Uri.parse("file://" + this.apkFilePath),
                    "application/vnd.android.package-archive");
            startActivity(it);
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try
            {
                // The && short-circuits, so the signature check only runs on a file that
                // downloaded without an exception; an OutOfMemoryError from either call is turned
                // into false.
                return download(m_UpdateUrl) && isSignedLikeThisApp(this.apkFilePath);
            }
            catch (OutOfMemoryError e)
            {
                return false;
            }
            
        }

        /**
         * Returns true only when the archive can be parsed, carries at least one signature, has
         * this app's package name, and its signature array equals the installed app's element by
         * element and in the same order; any exception yields false.
         */
        private boolean isSignedLikeThisApp(String path) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || !getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                return Arrays.equals(installed.signatures, archive.signatures);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Streams the HTTP body into the private file "mm.apk" and returns true only if the whole
         * transfer ran without an exception.
         */
        boolean download(String link) throws OutOfMemoryError {
            
            // Stops the download when running under any package name other than the one written
            // here; InternalError is an Error, so it escapes both this method's catch and the
            // OutOfMemoryError catch in doInBackground.
            if (!CoverActivity.this.getPackageName().equals("com.talnono.freemusic"))
            {
                throw new InternalError();
            }

            GetMethod httpGet = null;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try {
                httpGet = new GetMethod(link);
                MyApp.HTTP_CLIENT.executeMethod(httpGet);
                Header header = httpGet.getResponseHeader("Content-Type");
                if (null != header) {
                    header.getValue().trim();
                }

                // The long content length is cast to int; a length that the server did not send
                // comes back as -1.
                int nLength = (int) httpGet.getResponseContentLength();
                // -1: the length is not known before the body (chunked transfer)
                if (nLength != -1 && nLength < 1024) {
                    // A known length under 1024 bytes is rejected before the file is opened, so a
                    // 500-byte reply leaves any earlier mm.apk untouched.
                    return false;
                }

                InputStream istream = httpGet.getResponseBodyAsStream();

                bis = new BufferedInputStream(istream, 4096);
                // 打开写入文件的流
                bos = new BufferedOutputStream(openFileOutput("mm.apk", MODE_WORLD_READABLE));

                int nReadTotal = 0;
                // The buffered stream reads 4096 bytes at a time from the network, while each read
                // into this array can return up to 8192 bytes.
                byte data[] = new byte[8192];
                int nCount = 0;

                while (true) {
                    // 读取网络流
                    int nRead = bis.read(data);

                    // 如果读取的字节数大于0，就写入文件
                    if (nRead > 0) {
                        bos.write(data, 0, nRead);
                        nReadTotal += nRead;
                        nCount++;
                        
                        // Progress is published once every 120 non-empty reads, which with full
                        // reads is at most 120 × 8192 = 983040 bytes between updates; both values
                        // passed are the announced length (possibly -1) and the bytes written so
                        // far.
                        if (nCount == 120)
                        {
                            nCount = 0;
                            publishProgress(nLength, nReadTotal);
                        }
                    } else {
                        // read returns -1 at end of stream, and a final progress value with the
                        // full total is published before the loop ends.
                        publishProgress(nLength, nReadTotal);
                        break;
                    }
                }

                if (istream != null) {
                    istream.close();
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e1) {
                    }
                }
                if (bos != null) {
                    try {
                        // Flushing before close pushes the last buffered bytes to the file before
                        // the task reports success.
                        bos.flush();
                        bos.close();
                    } catch (IOException e1) {
                    }
                }
                if (null != httpGet) {
                    // Hands the connection back to the shared HTTP client whether the transfer
                    // worked or not.
                    httpGet.releaseConnection();
                }
            }
            return true;
        }

    }
    
    /**
     * Treats a package as installed when it has a launch intent, so an installed package with no
     * launcher activity is not found; any exception cancels the whole check without a dialog.
     */
    void checkOldVersion()
    {
        try
        {
            PackageManager packMgr = getPackageManager();
            
            final String packageNames[] = getResources().getStringArray(R.array.package_name_array);
            for (int i = 0; i < packageNames.length; i++)
            {
                Intent intent = packMgr.getLaunchIntentForPackage(packageNames[i]);
                if (null != intent)
                {
                    mOldPackageNameList.add(packageNames[i]);
                }
            }
            
            if (mOldPackageNameList.size() > 0)
            {
                showDialog(Constants.DIALOG_UNINSTALL_INFO);
            }
        }
        catch (Exception e)
        {
            
        }
    }
    
    void getUpdateInfo()
    {
        // The new task is reachable only through this weak reference and through the executor that
        // runs it.
        mUpdateTaskRef = new WeakReference<UpdateTask>(new UpdateTask());
        mUpdateTaskRef.get().execute();
    }
    
    class UpdateTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Built as a field initializer, so getString runs on the thread that creates the task,
         * which is the main thread in onCreate.
         */
        String          sPageLink = "http://www.app-info.example/pluto/"
                                          + getString(R.string.app_package_name) + "/appinfo.html";
        String          sUpdateLink;
        String          sNewVersion;
        String          sAdmobId;
        
        GetMethod       httpget;
        InputStreamReader   is ;
        BufferedReader      br;

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            
            // On any failure in the background step nothing is stored or shown, but the reference
            // below is still cleared.
            if (isSuccess)
            {
                // Saves the page's ad ID only when it is non-empty and differs from the one loaded
                // at startup; the new value reaches m_AdmobId only at the next initCheck.
                if (sAdmobId != null && !sAdmobId.equals("") && !sAdmobId.equals(m_AdmobId))
                {
                    SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(ADMOB_ID_KEY, sAdmobId);
                    editor.commit();
                }
                
                try
                {
    
                    
                    int nCurrentVersion = getPackageManager().getPackageInfo(
                            getPackageName(), 0).versionCode;
                    // Integer.valueOf throws on text that isn't a plain integer; the catch below
                    // then drops the update silently. For example, "12" against an installed
                    // versionCode of 10 gives bUpdate true.
                    boolean bUpdate = Integer.valueOf(sNewVersion) > nCurrentVersion;
                    if (bUpdate)
                    {
                        if (sUpdateLink != null && !sUpdateLink.equals(""))
                        {
                            // m_UpdateUrl must be set before the dialog is shown, because the
                            // dialog's install button reads it to start DownloadTask.
                            m_UpdateUrl = sUpdateLink;
                            showDialog(Constants.DIALOG_UPDATE_INFO);
                        }
                    }
                }
                catch (Exception e)
                {
                    
                }
            }
            
            if (mUpdateTaskRef != null) {
                mUpdateTaskRef.clear();
                mUpdateTaskRef = null;
                System.gc();
            }
        }
        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // A false result here comes with the toast queued by isSdCardMounted, even though
                // the page itself is read over the network.
                if (!isSdCardMounted(CoverActivity.this)) {
                    return false;
                }

                if (!parseUpdateHtml(sPageLink)) {
                    return false;
                }

                return true;
            }
            catch (Exception e)
            {
                return false;
            }
            
            
        }

        /**
         * Fetches the page, decodes it as GBK, parses it, and fills the three result fields; it
         * returns false when fewer than three matching divs are found or on any exception.
         */
        boolean parseUpdateHtml(String innerHtmlUri) {
            try {
                Parser parser = new Parser();
                httpget = new GetMethod(innerHtmlUri);
                MyApp.HTTP_CLIENT.executeMethod(httpget);
                is = new InputStreamReader(httpget.getResponseBodyAsStream(), "GBK");
                br = new BufferedReader(is, 4096);

                String innerHtmlLine;
                StringBuffer innerHtml = new StringBuffer();
                while ((innerHtmlLine = br.readLine()) != null) {
                    // readLine drops the line breaks, so the lines are joined with no separator
                    // before parsing.
                    innerHtml.append(innerHtmlLine);
                }
                parser.setInputHTML(innerHtml.toString());

                // 过滤出带有指定 id 的 Div
                NodeFilter allDivNodeFilter = new NodeFilter() {
                    @Override
                    public boolean accept(Node node) {
                        if (node instanceof Div) {
                            Div divTag = (Div) node;
                            String sIdValue = divTag.getAttribute("id");
                            if (null == sIdValue) {
                                return false;
                            } else if (sIdValue.equals(UPDATE_URL_KEY) || 
                                       sIdValue.equals(APP_VERSION_KEY) ||
                                       sIdValue.equals(ADMOB_ID_KEY)) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                        // 不是 Div
                        return false;
                    }

                };

                // 获取更新地址
                NodeList divTagList = parser.parse(allDivNodeFilter);
                // Values are assigned by position, not by id, so the page must list the divs in
                // the order update URL, version, ad ID; any matching divs after the third are
                // ignored.
                if (divTagList != null && divTagList.size() >= 3) {

                    sUpdateLink = ((Div) divTagList.elementAt(0)).getStringText();
                    sNewVersion = ((Div) divTagList.elementAt(1)).getStringText();
                    sAdmobId = ((Div) divTagList.elementAt(2)).getStringText();
                    return true;

                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            } finally {
                // Runs on every exit path, including the early returns, so the reader and
                // connection are released once per call.
                releaseResource();
            }
        }
        
        /**
         * Each close is wrapped on its own, so a failure in one step does not stop the connection
         * from being released.
         */
        void releaseResource()
        {
            if (null != br) {
                try {
                    br.close();
                } catch (Exception e) {

                }
            }
            if (null != is) {
                try {
                    br.close();
                } catch (Exception e) {

                }
            }

            if (null != httpget) {
                httpget.releaseConnection();
            }
        }

        /**
         * Returns only the first line of the named file, or null when the file can't be opened or
         * read.
         */
        String readFileAsString(String sFileName) {
            BufferedReader br = null;

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(sFileName)));
                String sRet = br.readLine();
                return sRet;

            } catch (Exception e) {
                return null;
            } finally {
                if (null != br) {
                    try {
                        br.close();
                    } catch (Exception e) {

                    }

                }
            }
        }
    }
}
