/*
 * Stand-in for the phone's screen and the user's fingers. On Robolectric (the phone's system here)
 * it sets the device up, starts CoverActivity as the launcher does, takes the user's steps
 * (tap, type, rows, menus, dialogs, back, ...), starts the screens the app asks for, and after
 * each step prints what the screen shows and writes it as a PNG under target/screens/.
 */
package com.talnono.freemusic.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Phone {
    static final String APP = "com.talnono.freemusic";

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app started that no screen of this app takes (market, installer, mail, ...). */
    public final List<Intent> outside = new ArrayList<>();
    final Map<Integer, String> shownNotifs = new HashMap<>();
    PrintStream out;
    int toasts;
    int screens;

    /** Sets the phone up and starts the app from its launcher. */
    public static Phone start(PrintStream out) {
        Device.setUp();
        WebStandIn.start();
        Device.scan();
        Phone phone = new Phone();
        phone.out = out;
        phone.launch();
        return phone;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The dialog on top of the screen (the last shown that still shows over the top screen), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top())) {
                return d;
            }
        }
        return null;
    }

    /** Runs steps separated by ';', each "verb arguments", printing the screen after each. */
    public Phone does(String steps) {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            String verb = step.split("\\s+", 2)[0];
            String arg = step.length() > verb.length() ? step.substring(verb.length()).trim() : "";
            step(verb, arg);
            settle();
            if (out != null) {
                out.println("> " + step);
                print();
            }
        }
        return this;
    }

    void step(String verb, String arg) {
        switch (verb) {
        case "tap":
            view(arg).performClick();
            break;
        case "type": {
            String[] parts = arg.split("\\s+", 2);
            ((TextView) view(parts[0])).setText(parts.length > 1 ? parts[1] : "");
            break;
        }
        case "row":
            row(Integer.parseInt(arg), false);
            break;
        case "long":
            row(Integer.parseInt(arg), true);
            break;
        case "menu":
            menu(arg);
            break;
        case "item":
            item(arg);
            break;
        case "button":
            button(arg);
            break;
        case "back":
            // Back on a dialog dismisses it outright, even a dialog set not cancelable, which
            // Android would leave open; without a dialog the top screen's onBackPressed is called
            // directly.
            if (dialog() != null) {
                dialog().dismiss();
            } else {
                top().onBackPressed();
            }
            break;
        case "launch":
            launch();
            break;
        case "install":
            install(arg);
            break;
        case "wait":
            waitIdle();
            break;
        default:
            throw new IllegalArgumentException("unknown step: " + verb
                    + " (tap ID, type ID TEXT, row N, long N, menu TITLE, item TEXT, button TEXT, back, launch, install PACKAGE, wait)");
        }
    }

    void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(APP, APP + ".CoverActivity");
        open(intent);
    }

    /** Marks a package as installed, with a launcher screen. */
    public void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setPackage(pkg);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(main, resolve);
    }

    void open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The covered screen is only paused, never stopped as Android does once a new full
            // screen covers it; it is stopped and destroyed only when it finishes, in settle.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    View view(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", APP);
        View v = id == 0 ? null : root().findViewById(id);
        if (v == null && id != 0) {
            v = top().findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on this screen");
        }
        return v;
    }

    AbsListView list() {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View v : views) {
            if (v instanceof AbsListView) {
                return (AbsListView) v;
            }
        }
        throw new IllegalArgumentException("no list on this screen");
    }

    void row(int position, boolean longPress) {
        AbsListView list = list();
        // The row is made afresh from the adapter at its position, not taken from the views the
        // list has laid out, so a row can be reached even when it would be scrolled off screen.
        View row = list.getAdapter().getView(position, null, list);
        long id = list.getAdapter().getItemId(position);
        if (!longPress && row.hasOnClickListeners()) {
            row.performClick(); // a footer such as "more" takes its own taps
        } else if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
        } else {
            list.performItemClick(row, position, id);
        }
    }

    void menu(String title) {
        Activity activity = top();
        // A fresh menu is built and onCreateOptionsMenu runs on every menu step, where Android
        // creates the options menu once and afterwards calls only onPrepareOptionsMenu until the
        // menu is invalidated.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    void item(String text) {
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                // The item's position is passed as its id instead of the adapter's getItemId,
                // which Android passes when a row is tapped.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new IllegalArgumentException("no dialog item " + text);
    }

    void button(String text) {
        AlertDialog d = (AlertDialog) dialog();
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
            Button b = d.getButton(which);
            if (b != null && text.equalsIgnoreCase(String.valueOf(b.getText()))) {
                b.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    /** Runs what is due on the main thread, opens the screens the app started, drops finished ones. */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().startsWith(APP)) {
                    open(next);
                } else {
                    outside.add(next);
                }
                changed = true;
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).resume();
                }
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Waits until background work is done and the main thread has nothing due, letting time pass. */
    public Phone waitIdle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 20 && System.currentTimeMillis() < end) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
        return this;
    }

    static void collect(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        into.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }

    static String texts(View v) {
        List<View> views = new ArrayList<>();
        collect(v, views);
        StringBuilder sb = new StringBuilder();
        for (View child : views) {
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                sb.append(sb.length() > 0 ? " | " : "").append(((TextView) child).getText());
            }
        }
        return sb.toString();
    }

    String idName(View v) {
        try {
            return v.getId() > 0 ? app().getResources().getResourceEntryName(v.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    void printViews(View root, String indent) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            String id = idName(v);
            if (v instanceof AdapterView) {
                Adapter adapter = ((AdapterView<?>) v).getAdapter();
                int count = adapter == null ? 0 : adapter.getCount();
                out.println(indent + "list " + (id == null ? "" : id) + " (" + count + " rows)");
                for (int i = 0; i < count; i++) {
                    View row = adapter.getView(i, null, (ViewGroup) v);
                    out.println(indent + "  " + i + ": " + (row == null ? adapter.getItem(i) : texts(row)));
                }
            } else if (v instanceof TextView) {
                CharSequence text = ((TextView) v).getText();
                if (text.length() > 0 || id != null) {
                    out.println(indent + (id == null ? "" : "[" + id + "] ") + text);
                }
            }
        }
    }

    /** Prints the screen: activity and title, texts and list rows, dialog, new toasts and notifications. */
    public void print() {
        Activity activity = top();
        out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printViews(activity.getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            out.println("  dialog:");
            printViews(d.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            String text = notificationText(sbn.getNotification());
            if (!text.equals(shownNotifs.put(sbn.getId(), text))) {
                out.println("  notification: " + text);
            }
        }
        for (Intent intent : outside) {
            out.println("  started outside the app: " + intent.getAction() + " " + intent.getData());
        }
        outside.clear();
        snapshot(d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView());
    }

    String notificationText(Notification n) {
        if (n.contentView != null) {
            return texts(n.contentView.apply(app(), new FrameLayout(app())));
        }
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    void snapshot(View view) {
        try {
            View root = view.getRootView();
            // The image is a fixed 480 pixels wide and at most 800 high, whatever the emulated
            // screen's own size is.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, 480, Math.max(1, root.getMeasuredHeight()));
            Bitmap bitmap = Bitmap.createBitmap(480, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFFFFFFF);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, String.format("screen-%02d.png", ++screens));
            FileOutputStream png = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            png.close();
            out.println("  (screen written to " + file + ")");
        } catch (Exception e) {
            out.println("  (no screen image: " + e + ")");
        }
    }
}
