/*
 * Keeps a simulated device session going inside a single JUnit test. main passes its arguments
 * through a system property and runs the class with JUnitCore; run then loops over stdin lines
 * that a daemon thread reads. Each turn of the loop advances the main looper by the real time that
 * has elapsed, then turns the app's recorded activity and service starts and stops into controller
 * lifecycle calls on the stack and services map. Commands act on the top window that dialog and
 * window find, and show prints and draws the screen about 500 ms after it last changed.
 */
package com.rd.automat.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.automat.AppTestRunner;
import com.rd.automat.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start command: starts the back-end stand-in (stubs/server.py) and runs the app under
 * Robolectric from the manifest's launcher activity, the way a device would: the main looper keeps
 * running in step with the clock, started activities and services are built, finished ones are
 * destroyed, the manifest's receivers get broadcasts, downloads are fetched (ShadowDownloads), and a
 * started video ends after VIDEO_MS. It shows the screen (visible ids and texts, and a PNG) and takes
 * the typed COMMANDS.
 * The main's arguments go to the stand-in (e.g. --pay-after 20).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-port")
public class Launcher {
    /**
     * The longest wait for an input line per loop turn, so while idle the looper advances in steps
     * of about this many milliseconds.
     */
    private static final long STEP_MS = 50;
    private static final String COMMANDS = "commands: show | touch ID|TEXT | type ID TEXT | back"
            + " | broadcast ACTION [URI] [KEY=VALUE]... | server LINE | quit";
    /** The play time of every video, on the looper's clock: the host's video player plays nothing. */
    private static final long VIDEO_MS = 5000;
    /** Wall-clock time: System.currentTimeMillis in the sandbox reads the looper's clock. */
    private static final Clock REAL = Clock.systemUTC();

    /**
     * Activity controllers in start order; the last is the top, which is resumed, and those below
     * were stopped when something was started over them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One controller per service class, kept in start order; a second start of the same class
     * reuses the controller with a new start id.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The start time of each playing VideoView on the looper's clock, set on the first step it is
     * seen in the START state.
     */
    private final Map<VideoView, Long> videos = new HashMap<>();
    private StandInServer server;
    /**
     * The activity that show last printed; a different top makes run schedule a new show.
     */
    private Activity shownTop;
    /**
     * How many toasts have been printed, compared with Robolectric's count to find new ones.
     */
    private int toasts;
    /**
     * The start id handed to startCommand, rising across all services.
     */
    private int startId;

    public static void main(String[] args) {
        // The test runs in Robolectric's sandbox, started by JUnitCore, so the arguments reach run
        // through a system property, joined by newlines.
        System.setProperty("launcher.server.args", String.join("\n", args));
        // Android's runtime installs its handler before the app's (RDApp hands on to the one it
        // finds); on a device it ends the process, here it prints and the launcher goes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("app crashed:");
            e.printStackTrace(System.out);
        });
        // The exit code is 0 only when run finished without a failure.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String args = System.getProperty("launcher.server.args", "");
        // An empty property gives no arguments rather than a single empty one.
        server = StandInServer.start(args.isEmpty() ? new String[0] : args.split("\n"));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        // A daemon thread turns stdin into queued lines and queues quit at the end of input or on
        // a read error, so a closed stdin ends the loop.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception ignored) {
            }
            input.add("quit");
        }, "launcher-input");
        reader.setDaemon(true);
        reader.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the app's process runs in front, as SecurityService's watchdog checks
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    app.getPackageName(), android.os.Process.myPid(), null);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(java.util.Collections.singletonList(process));
            registerManifestReceivers(app);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("starting " + launch.getComponent().getClassName()
                    + " (" + COMMANDS + ")");
            startActivity(launch);
            long last = REAL.millis();
            // showAt holds the real time at which to print the screen, or -1 once it has been
            // printed; the first show comes 500 ms after launch.
            long showAt = last + 500;
            while (true) {
                // Waits up to STEP_MS for a line, so the loop turns about every 50 ms even with no
                // input.
                String line = input.poll(STEP_MS, TimeUnit.MILLISECONDS);
                long now = REAL.millis();
                if (line != null && line.trim().equals("quit")) {
                    break;
                }
                try {
                    // The looper is advanced by the real time since the last turn before the
                    // command runs, so the command sees the screen as it stands now.
                    step(now - last);
                    if (line != null) {
                        command(line.trim());
                        // Each command pushes the next show to 500 ms after it; for a command at
                        // 1000 ms the screen prints on the first turn at or after 1500 ms, unless
                        // another command comes first.
                        showAt = now + 500;
                    }
                } catch (RuntimeException e) {
                    // an exception on the app's main thread (a looper task or a touched view's
                    // handler) goes to the thread's default handler
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
                last = now;
                // A new top schedules a show only when none is pending, so it never delays one
                // that is already scheduled.
                if (top() != shownTop && showAt < 0) {
                    showAt = now + 500;
                }
                if (showAt > 0 && now >= showAt) {
                    show();
                    showAt = -1;
                }
            }
        } finally {
            server.stop();
        }
        // Teardown walks the stack from the top; only the top is still resumed, so it alone is
        // paused and stopped before it is destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            (i == stack.size() - 1 ? c.pause().stop() : c).destroy();
        }
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
    }

    /** Runs the main looper for the time that passed, then follows what the app asked for. */
    private void step(long ms) {
        // The clock moves by at least 1 ms on every turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(ms, 1)));
        Application app = RuntimeEnvironment.getApplication();
        // Started activities are built before the finishing sweep, so when a screen starts another
        // and finishes itself, the new one goes on top and the old one is only destroyed, never
        // resumed in between.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            startActivity(next);
        }
        // Walking down from the top, a finishing top is paused, stopped and destroyed, and the one
        // below it is restarted and resumed; a finishing activity lower down was already stopped,
        // so it is only destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                (wasTop ? c.pause().stop() : c).destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        // Each start is resolved to a class; a start that resolves to nothing is dropped, and the
        // first start of a class creates its controller.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = resolve(next, true);
            ServiceController<? extends Service> s = services.get(cls);
            if (s == null && cls != null) {
                s = Robolectric.buildService(cls.asSubclass(Service.class), next).create();
                services.put(cls, s);
            }
            if (s != null) {
                // withIntent hands the new intent to the existing controller before onStartCommand
                // runs with the next start id.
                s.withIntent(next).startCommand(0, ++startId);
            }
        }
        endVideos();
        // Services stopped with stopService are destroyed and removed by class; services that
        // called stopSelf are handled by the removeIf below.
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> s = services.remove(resolve(next, true));
            if (s != null) {
                s.destroy();
            }
        }
        services.values().removeIf(s -> {
            if (shadowOf(s.get()).isStoppedBySelf()) {
                s.destroy();
                return true;
            }
            return false;
        });
        // Only the latest toast is printed, even if several were shown in one step; a toast with a
        // custom view is printed as the texts inside that view.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && ShadowToast.getLatestToast().getView() != null) {
                text = texts(ShadowToast.getLatestToast().getView());
            }
            System.out.println("toast: " + text);
        }
    }

    /**
     * Registers the manifest's receivers with their filters, as the system does at install;
     * Robolectric leaves them unregistered when it reads the manifest from the resource apk.
     */
    public static void registerManifestReceivers(Application app) throws Exception {
        // One receiver instance is made per manifest entry through its no-argument constructor and
        // registered once for each filter, so the broadcasts of all its filters reach the same
        // object.
        for (ActivityInfo r : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(r.name).getDeclaredConstructor().newInstance();
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(app, r.name))) {
                app.registerReceiver(receiver, filter);
            }
        }
    }

    /** Ends each video of the top activity that has played VIDEO_MS, calling the app's listener. */
    private void endVideos() {
        List<View> views = new ArrayList<>();
        // Only the top activity's views are checked, including those scrolled off the screen.
        if (top() != null) {
            collect(top().getWindow().getDecorView(), views, false);
        }
        long now = SystemClock.uptimeMillis();
        for (View v : views) {
            if (v instanceof VideoView) {
                ShadowVideoView video = shadowOf((VideoView) v);
                Long started = videos.get(v);
                // A video not in the START state is forgotten, so playing it again counts VIDEO_MS
                // anew; a video first seen at 10000 ms ends at the first step at or after 15000 ms
                // on the looper clock.
                if (video.getCurrentVideoState() != ShadowVideoView.START) {
                    videos.remove(v);
                } else if (started == null) {
                    videos.put((VideoView) v, now);
                    System.out.println("video: playing " + video.getVideoURIString());
                } else if (now - started >= VIDEO_MS) {
                    videos.remove(v);
                    System.out.println("video: ended " + video.getVideoURIString());
                    ((VideoView) v).stopPlayback();
                    if (video.getOnCompletionListener() != null) {
                        // The completion listener gets null in place of the player.
                        video.getOnCompletionListener().onCompletion(null);
                    }
                }
            }
        }
    }

    /**
     * Gets the class for an intent: the explicit component's class name if there is one, else what
     * the package manager resolves for a service or an activity; returns null when nothing
     * resolves or the class cannot be loaded.
     */
    private Class<?> resolve(Intent intent, boolean service) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo info = service ? app.getPackageManager().resolveService(intent, 0)
                    : app.getPackageManager().resolveActivity(intent, 0);
            if (info != null) {
                name = service ? info.serviceInfo.name : info.activityInfo.name;
            }
        }
        try {
            return name == null ? null : Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void startActivity(Intent intent) {
        Class<?> cls = resolve(intent, false);
        if (cls == null) {
            // the system's own screens (e.g. the package installer) are not rebuilt
            System.out.println("started for the system: action " + intent.getAction() + ", data " + intent.getData()
                    + ", type " + intent.getType());
            return;
        }
        // old is the top captured before any flag handling, so it is the one paused and stopped
        // around the change.
        ActivityController<? extends Activity> old = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // With CLEAR_TASK every current activity is marked finishing; the reorder search below
            // skips them, so a new instance is built, and the next step's sweep destroys the old
            // ones.
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
            }
        }
        int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // The stack is searched from the top down for a live instance of the class only when
        // REORDER_TO_FRONT or CLEAR_TOP is set.
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & flags) != 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().getClass() == cls && !c.get().isFinishing()) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    // CLEAR_TOP marks every activity above the found instance as finishing; the
                    // sweep in step removes them later.
                    for (int j = i + 1; j < stack.size(); j++) {
                        stack.get(j).get().finish();
                    }
                }
                if (c == old) {
                    // When the found instance is already on top, it only receives the new intent
                    // between a pause and a resume.
                    c.pause().newIntent(intent).resume();
                    return;
                }
                // Otherwise the found instance moves to the top in the system's order: the old top
                // pauses, the moved one gets the intent, restarts and resumes, then the old top
                // stops.
                stack.remove(i);
                stack.add(c);
                if (old != null) {
                    old.pause();
                }
                c.newIntent(intent).restart().resume();
                if (old != null) {
                    old.stop();
                }
                return;
            }
        }
        if (old != null) {
            old.pause();
        }
        // setup creates, starts and resumes the new activity between the old top's pause and stop.
        stack.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
        if (old != null) {
            old.stop();
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The showing dialog on top of the screen, if any. */
    private Dialog dialog() {
        // The search starts from the last dialog shown, so the newest showing dialog wins; a
        // dialog owned by another activity is skipped, while one with no owner counts for any top.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity owner = shown.get(i).getOwnerActivity();
            if (shown.get(i).isShowing() && (owner == null || owner == top())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The window a touch or key goes to: the dialog on top, else the top activity. */
    private View window() {
        Dialog d = dialog();
        // Needs a top activity when no dialog is showing; command checks for one before it gets
        // here.
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void command(String line) throws Exception {
        // At most three words are split off, so the last keeps its spaces: "type name Ann Lee"
        // gives the field name and the text Ann Lee.
        String[] w = line.split("\\s+", 3);
        // Without an activity only server and broadcast run; every other word, show included, only
        // reports that no activity is running.
        if (top() == null && !w[0].equals("server") && !w[0].equals("broadcast")) {
            System.out.println("no activity is running");
        } else if (w[0].equals("show")) {
            // show does nothing here because run schedules a show after every command.
            return;
        } else if (w[0].equals("touch") && w.length > 1) {
            // The touch target is the rest of the line, so texts with spaces work.
            touch(line.substring(line.indexOf(' ') + 1).trim());
        } else if (w[0].equals("type") && w.length > 2) {
            View v = find(window(), w[1], true);
            if (v instanceof EditText) {
                ((EditText) v).setText(w[2]);
            } else {
                System.out.println("no field " + w[1]);
            }
        } else if (w[0].equals("back")) {
            Dialog d = dialog();
            // Back is delivered as a down event then an up event, to the showing dialog if there
            // is one, else to the top activity.
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (d != null) {
                    d.dispatchKeyEvent(key);
                } else {
                    top().dispatchKeyEvent(key);
                }
            }
        } else if (w[0].equals("broadcast") && w.length > 1) {
            broadcast(line.split("\\s+"));
        } else if (w[0].equals("server") && w.length > 1) {
            server.type(line.substring(line.indexOf(' ') + 1).trim());
        } else {
            System.out.println(COMMANDS);
        }
    }

    /** Sends broadcast ACTION [URI] [KEY=VALUE]... as the system would, with string extras. */
    private void broadcast(String[] w) {
        Intent intent = new Intent(w[1]);
        // Each word after the action that looks like KEY=VALUE becomes a string extra, and any
        // other word sets the data URI, the last such word winning; "broadcast
        // com.rd.security.action.STATE_CHANGE flag=close" sends that action with the extra flag
        // set to close.
        for (int i = 2; i < w.length; i++) {
            if (w[i].matches("[\\w.]+=.*")) {
                String[] extra = w[i].split("=", 2);
                intent.putExtra(extra[0], extra[1]);
            } else {
                intent.setData(Uri.parse(w[i]));
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        System.out.println("sent " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
    }

    /**
     * Touches a view as a finger would: the view itself or its clickable parent, or a list item. A
     * view scrolled off inside a scrolling parent is first scrolled into view, as a swipe would.
     */
    private void touch(String what) {
        // On-screen views are searched first. Only when none matches is the whole tree searched;
        // the found view is then scrolled into view at once, the looper is run, and the view is
        // kept only if some part of it is visible.
        View v = find(window(), what, true);
        if (v == null && (v = find(window(), what, false)) != null) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            v = v.getGlobalVisibleRect(new Rect()) ? v : null;
        }
        if (v == null) {
            System.out.println("nothing shown as " + what);
            return;
        }
        // Walks up from the found view: a non-clickable item of an AdapterView is clicked as a
        // list item, otherwise the first view that is clickable or has a click listener gets the
        // click; if no such view exists, the found view itself is clicked.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView && !p.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
            if (p.isClickable() || p.hasOnClickListeners()) {
                p.performClick();
                return;
            }
        }
        v.performClick();
    }

    /**
     * A view on the screen named what: by id name, then by its text (a button before a label with
     * the same text), then by text containing what; with onScreen, only views on the screen.
     */
    private View find(View root, String what, boolean onScreen) {
        List<View> views = new ArrayList<>();
        collect(root, views, onScreen);
        // Four passes run in order: id name, exact text on a clickable view, exact text on any
        // view, then text containing what. Within a pass the first view in tree order wins, so
        // "touch OK" picks an OK button before an OK label.
        for (int pass = 0; pass < 4; pass++) {
            for (View v : views) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
                if (pass == 0 ? what.equals(idName(v))
                        : pass == 3 ? text != null && text.contains(what)
                        : what.equals(text) && (pass == 2 || v.isClickable())) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The visible views under v; with onScreen, only those not scrolled or paged off the screen. */
    private void collect(View v, List<View> views, boolean onScreen) {
        // A hidden view prunes its whole subtree, and with onScreen so does a view with no visible
        // rectangle, so the children of a hidden or off-screen parent are never listed.
        if (v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        views.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), views, onScreen);
            }
        }
    }

    private static String idName(View v) {
        try {
            // A view without an id gives null, and so does an id with no resource entry name,
            // which getResourceEntryName reports by throwing.
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Joins the non-empty texts of all visible views under root with " | ", in tree order and
     * including views scrolled off the screen.
     */
    private String texts(View root) {
        StringBuilder sb = new StringBuilder();
        List<View> views = new ArrayList<>();
        collect(root, views, false);
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
            }
        }
        return sb.toString();
    }

    /** Prints the top activity's (and a showing dialog's) visible ids and texts, and draws it. */
    private void show() throws Exception {
        // The top is recorded first, so run treats it as shown from now on.
        shownTop = top();
        if (shownTop == null) {
            System.out.println("== no activity");
            return;
        }
        Dialog d = dialog();
        System.out.println("== " + shownTop.getClass().getName() + (d != null ? " + " + d.getClass().getName() : ""));
        print(shownTop.getWindow().getDecorView(), "  ");
        if (d != null) {
            System.out.println("  -- dialog");
            print(d.getWindow().getDecorView(), "  ");
        }
        View decor = shownTop.getWindow().getDecorView();
        // A window that has not been laid out has no size to draw, so only the text listing is
        // printed.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // A showing dialog is drawn centred over the activity after a half-opaque black dim;
            // with a 540 by 960 decor and a 400 by 300 dialog, the canvas moves by 70 and 330.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        // The PNG goes to the path in the launcher.screen property, else to target/screen.png, and
        // is overwritten at each show.
        File file = new File(System.getProperty("launcher.screen", "target/screen.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot " + file + ")");
    }

    private void print(View root, String indent) {
        List<View> views = new ArrayList<>();
        collect(root, views, true);
        for (View v : views) {
            String id = idName(v);
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            // An empty field shows its hint, marked (hint), in place of nothing.
            if (v instanceof EditText && text.length() == 0 && ((EditText) v).getHint() != null) {
                text = "(hint) " + ((EditText) v).getHint();
            }
            // Only views with an id or some text get a line, such as #name EditText "(hint) Name"
            // [touch]; line breaks in the text become spaces.
            if (id != null || text != null && text.length() > 0) {
                System.out.println(indent + (id != null ? "#" + id + " " : "") + v.getClass().getSimpleName()
                        + (text != null && text.length() > 0 ? " \"" + text.toString().replace('\n', ' ') + "\"" : "")
                        + (v.isClickable() || v.hasOnClickListeners() ? " [touch]" : ""));
            }
        }
    }
}
