/*
 * Drives the app under Robolectric as a device and its user would: AppTest builds one per test,
 * launch and step act on it, and print renders what is showing as text lines. Activities live on
 * stack, last entry on top: start pushes, remove pops, and followIntents starts what the app asked
 * for and drops what finished. Every step ends in settle, which runs the main looper, draws,
 * follows intents and waits on worker threads until a quarter second passes with nothing done.
 * restart, closeAll and resetStatics return the app's in-memory state to that of a new process
 * while storage stays.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The phone that hosts the app under Robolectric: starts activities as the system would, runs the
 * main looper and waits for the app's background work, follows the intents the app sends, prints
 * what is on screen and does a user's steps on it.
 */
public class Phone {

    /**
     * The back stack of activity controllers; the last entry is the top, which top, print and back
     * work on, and remove unwinds it from the end.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents that leave the app (browser, share, store...). */
    public final List<Intent> sentOut = new ArrayList<>();
    /**
     * Texts of the toasts print has already shown; its size is how many of Robolectric's shown
     * toasts have been printed, so each toast is printed once.
     */
    public final List<String> toasts = new ArrayList<>();
    /** The app's media players, whose sound the phone plays. */
    public final List<org.robolectric.shadows.ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Everything the phone reports goes here: screen lines, intents sent out, and the notice when
     * settle gives up.
     */
    private final PrintStream out;
    /**
     * The single Application of the test run; restart calls its onCreate again instead of creating
     * another.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    public Phone(PrintStream out) {
        // The constructor's setup all happens before launch, so the first activity already finds
        // it in place.
        this.out = out;
        // The VM's name as a phone reports it: Retrofit then hands its callbacks to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        // View animations run in the draw passes, which call a view's onAnimationStart/End as a phone's do.
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // The app's own services are created and bound as the system does, onBind's binder handed to the caller.
        System.setProperty("robolectric.bindRealServices", "true");
        // Normal permissions are granted when the app is installed.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.WAKE_LOCK);
        // The id a phone gives itself on its first start.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3f2a9c1d7e5b4a60");
        // Providers come up before any activity, as they do when a real process starts.
        installProviders();
        // Points the shared NotificationUtils at this test's Application before anything posts a
        // notification.
        bindNotifications();
        // Every player's data source is opened through readMedia to learn its duration.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(Phone::readMedia);
        // Every player the app creates is kept so print can report its state and position; nothing
        // removes one, and a new Phone starts a new list.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** NotificationUtils as a new process builds it, on this Application: its INSTANCE outlives a test. */
    private static void bindNotifications() {
        try {
            // A fresh instance is built against this Application and its manager, lastId and
            // notifications fields are copied into INSTANCE, so code holding INSTANCE sees this
            // test's values.
            Object fresh = new ru.fensazo.android.util.NotificationUtils();
            for (String name : new String[]{"manager", "lastId", "notifications"}) {
                Field field = ru.fensazo.android.util.NotificationUtils.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(ru.fensazo.android.util.NotificationUtils.INSTANCE, field.get(fresh));
            }
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or set fails the Phone's construction at once.
            throw new IllegalStateException(e);
        }
    }

    /** Creates the content providers of the manifest, as the system does when the app's process starts. */
    @SuppressWarnings("unchecked")
    /**
     * The phone's media framework opening a player's source: a WAV's length comes from its header;
     * a source that can't be read or decoded is refused (null), as MediaPlayer fails it.
     */
    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo readMedia(org.robolectric.shadows.util.DataSource source) {
        try {
            // DataSource keeps its source in a private dataSource field; it must be a string
            // java.net.URL can open, such as a file: or http: URL, or the read fails and the
            // player is refused.
            Field field = source.getClass().getDeclaredField("dataSource");
            field.setAccessible(true);
            try (java.io.InputStream in = new java.net.URL((String) field.get(source)).openStream()) {
                // Reads at most 44 bytes; readNBytes returns fewer at the end of a short file,
                // which the limit check then refuses.
                java.nio.ByteBuffer head = java.nio.ByteBuffer.wrap(in.readNBytes(44)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                // Refused too when the four bytes at offset 8 differ from the expected tag.
                if (head.limit() < 44 || head.getInt(8) != 0x45564157) {
                    return null;
                }
                // The data chunk's size over the bytes played per second.
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(
                        (int) ((head.getInt(40) & 0xffffffffL) * 1000 / head.getInt(28)), 0);
            }
        } catch (Exception e) {
            // Any failure ends here as a refusal, including a rate of zero, whose division throws
            // ArithmeticException.
            return null;
        }
    }

    private void installProviders() {
        try {
            // All providers declared in the app's manifest.
            android.content.pm.ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // Higher initOrder first, the order in which the system starts the providers of one
            // process.
            java.util.Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (android.content.pm.ProviderInfo info : providers) {
                // Each provider is created with its manifest ProviderInfo, which carries its
                // authority; a class that cannot be loaded fails the Phone's construction.
                Robolectric.buildContentProvider((Class<android.content.ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    public void launch() {
        // The manifest's launcher activity, the same intent restart uses.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        // Unlike start, waits until the first screen has loaded and gone quiet.
        settle();
    }

    public Activity top() {
        // Null once the stack is empty, e.g. after the last activity finishes and followIntents
        // removes it.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts an activity of the app with the intent, without waiting for the app to settle. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) {
        try {
            // Only explicit intents work here: the component's class is loaded by name, and a
            // missing class becomes IllegalStateException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            // With CLEAR_TOP the nearest instance of the class from the top is removed together
            // with everything above it, and a new instance is then created. For example, stack
            // Main, Issue, Reader and a CLEAR_TOP start of Main leaves just a new Main.
            for (int i = stack.size() - 1; clearTop && i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i) {
                        remove(stack.size() - 1);
                    }
                    break;
                }
            }
            // The activity being covered is paused and stopped before the new one is built; remove
            // later relies on it being stopped.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // setup runs create, start, postCreate, resume and visible, so the new activity is
            // laid out and on screen when start returns.
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void remove(int index) {
        // Removes one controller and tears its activity down as the system would.
        ActivityController<? extends Activity> controller = stack.remove(index);
        // The activity is read before teardown so the dialog cleanup can still match dialogs to it
        // after destroy.
        Activity activity = controller.get();
        // An activity already destroyed by the app gets no further lifecycle calls.
        if (!activity.isDestroyed()) {
            if (!activity.isFinishing()) {
                // finish comes first, so isFinishing is true during the teardown callbacks as on a
                // device.
                activity.finish();
            }
            // One under the top was paused and stopped when the next started: pausing it again
            // would run its onPause after the top's onResume.
            boolean stopped = activity instanceof androidx.lifecycle.LifecycleOwner && !((androidx.lifecycle.LifecycleOwner) activity)
                    .getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
            (stopped ? controller : controller.pause().stop()).destroy();
        }
        // The system takes the windows of a destroyed activity away: its dialogs go without a dismiss.
        ShadowDialog.getShownDialogs().removeIf(dialog -> owner(dialog.getContext()) == activity);
    }

    private static Activity owner(android.content.Context context) {
        // Unwraps context wrappers until an Activity turns up, so a dialog built on a themed
        // wrapper of an activity still maps to it; the application context maps to null.
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Runs the main looper, lets background threads finish, and moves the clock on through short
     * delays (up to a few seconds past the last real work) until the app is quiet.
     */
    public void settle() {
        // The test thread drives the main looper itself; worker threads run as real threads.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quietSince is the host time of the last pass that did something; settle returns once it
        // is more than 250 ms old.
        long quietSince = System.currentTimeMillis();
        // advanced is how far the app's clock has moved since background work was last seen, held
        // to 3000 ms; a task due later than that is left unrun. E.g. a 1000 ms postDelayed runs, a
        // 5000 ms one does not.
        long advanced = 0;
        // Host-time limit; when it passes, settle prints a notice and returns instead of throwing,
        // so the test's screen text shows it.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            boolean worked = false;
            if (!main.isIdle()) {
                long before = SystemClock.uptimeMillis();
                // Runs every task already due on the main thread.
                main.idle();
                // An animation's frames move the clock: they count against the same few seconds.
                // Past them, tasks already due still run, but the clock stays.
                if (advanced <= 3000) {
                    draw();
                }
                // Whatever clock the pass moved, by draw's frames or by the tasks, counts toward
                // the 3000 ms budget.
                advanced += SystemClock.uptimeMillis() - before;
                worked = true;
            }
            // Intents started and activities finished in that pass are handled before the workers
            // are checked.
            worked |= followIntents();
            if (backgroundBusy()) {
                worked = true;
                // Background work resets the budget, so delays are counted from the last time a
                // worker was busy; the short real sleep lets the worker get on.
                advanced = 0;
                sleep(5);
            }
            if (worked) {
                // Anything done restarts the quiet window and goes round again.
                quietSince = System.currentTimeMillis();
                continue;
            }
            Duration next = main.getNextScheduledTaskTime();
            // next is zero when nothing is scheduled; wait is negative when the task is already
            // due, hence the clamp to 0.
            long wait = next.toMillis() - SystemClock.uptimeMillis();
            // Moves the clock straight to the next task when it still fits in the budget, e.g.
            // advanced 2500 and a task 400 ms away gives 2900 and it runs; 600 ms away would not.
            if (!next.isZero() && advanced + wait <= 3000) {
                main.idleFor(Duration.ofMillis(Math.max(wait, 0)));
                advanced += Math.max(wait, 0);
                draw();
                continue;
            }
            // Only after 250 ms of real time with no work and no affordable task is the app taken
            // to be settled.
            if (System.currentTimeMillis() - quietSince > 250) {
                return;
            }
            // Short real waits leave workers time to post results before the window closes.
            sleep(5);
        }
        out.println("(the app did not settle in 60 s)");
    }

    /** Draws each window, as the display does after a frame's work: scrolls and animations go on in draw passes. */
    private void draw() {
        // Only windows already laid out can be drawn; an unmeasured root is skipped.
        for (View root : roots()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                // The frame's time, which view animations run on (View.getDrawingTime).
                Object info = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
                // The field is read and set reflectively; a root not attached to a window has no
                // attach info and keeps its old time.
                if (info != null) {
                    org.robolectric.util.ReflectionHelpers.setField(info, "mDrawingTime", SystemClock.uptimeMillis());
                }
                // A new full-size bitmap per root per call, used only to run the draw pass;
                // nothing keeps it.
                root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the waiting loops simply carry on.
            Thread.currentThread().interrupt();
        }
    }

    /** True while a worker thread of the app or its libraries is running rather than waiting. */
    private static boolean backgroundBusy() {
        // Checks every live thread on each call, using one snapshot of all stacks.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] s = e.getValue();
            // The app's downloads wait a few seconds before they try again: that is work going on too.
            for (int i = 0; i < Math.min(3, s.length - 1); i++) {
                // A thread inside TimeUnit called straight from the app's classes, looked for in
                // its top three frames, is an app retry delay; this runs before the state check
                // because such a thread is TIMED_WAITING, not RUNNABLE. The bound s.length - 1
                // keeps s[i + 1] in range.
                if (s[i].getClassName().equals("java.util.concurrent.TimeUnit") && s[i + 1].getClassName().startsWith("ru.fensazo.")) {
                    return true;
                }
            }
            // The test thread itself, threads not RUNNABLE, and threads with no frames never
            // count.
            if (t == Thread.currentThread() || t.getState() != Thread.State.RUNNABLE || s.length == 0) {
                continue;
            }
            String name = t.getName();
            // Only threads whose names match these pool prefixes (OkHttp, executors, AsyncTask,
            // Fresco, Glide, plain Thread-) count.
            if (name.startsWith("OkHttp") || name.startsWith("pool-") || name.startsWith("AsyncTask")
                    || name.startsWith("Fresco") || name.startsWith("glide") || name.startsWith("Thread-")) {
                String where = s[0].getClassName();
                // A thread inside native I/O reports RUNNABLE while it merely waits, so one whose
                // top frame is in sun.nio.ch counts as idle, except OkHttp threads, which count as
                // busy wherever they are.
                if (!where.startsWith("sun.nio.ch") || name.startsWith("OkHttp")) {
                    return true;
                }
            }
        }
        // false means no worker is running, though workers may still be waiting for work.
        return false;
    }

    /** Starts the app's own activities that were asked for, records the others, and drops finished ones. */
    private boolean followIntents() {
        boolean changed = false;
        Intent intent;
        // Drains every start Robolectric recorded, including ones queued by activities created
        // inside this loop.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            ComponentName component = intent.getComponent();
            // An implicit intent has no component and always goes out; so does a component of this
            // package that the manifest does not declare.
            if (component != null && component.getPackageName().equals(app.getPackageName())
                    && isOwnActivity(component)) {
                start(intent);
            } else {
                // Recorded and printed, never started: the browser, share sheet or store never
                // open here.
                sentOut.add(intent);
                out.println("intent out: " + describe(intent));
            }
        }
        // Walks from the top down, so removing index i leaves the indexes still to be visited
        // unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                remove(i);
                changed = true;
                if (wasTop && !stack.isEmpty()) {
                    // Only when the top went does the one beneath come back, through restart and
                    // resume; a finished activity lower down changes nothing on screen.
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        // true counts as work in settle and restarts its quiet window.
        return changed;
    }

    private boolean isOwnActivity(ComponentName component) {
        try {
            // Throws NameNotFoundException for an activity the manifest does not declare.
            app.getPackageManager().getActivityInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String describe(Intent intent) {
        // A chooser is shown by what it wraps, e.g. chooser for android.intent.action.SEND
        // type=text/plain android.intent.extra.TEXT=hello.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser for " + (inner == null ? "nothing" : describe(inner));
        }
        // Parts follow the action in this order, each only when present: data, type=, the short
        // component name, then every extra as key=value; a null action reads null.
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            s.append(' ').append(intent.getComponent().flattenToShortString());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                s.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return s.toString();
    }

    // region screen

    @SuppressWarnings("unchecked")
    private List<View> roots() {
        // Order matters: later roots are drawn over earlier ones, views and tapText see them in
        // this order, and back gives the key to the last.
        List<View> roots = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            roots.add(top.getWindow().getDecorView());
        }
        // Only dialogs still showing and with a window count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        // Popup windows (appcompat popup menus, list popups) of the top activity, over the rest.
        try {
            // WindowManagerGlobal keeps every window's root view in its mViews field, read
            // reflectively; the list is copied before it is iterated.
            Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : new ArrayList<>((List<View>) views.get(android.view.WindowManagerGlobal.getInstance()))) {
                // Popup windows count only when their window token is the top activity's, so those
                // of covered activities stay off screen; with no top there are none.
                if (root.getClass().getName().startsWith("android.widget.PopupWindow") && top != null
                        && ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).token
                        == top.getWindow().getDecorView().getWindowToken()) {
                    roots.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    private static boolean onScreen(View view) {
        // A view hidden itself or through any ancestor is off screen.
        if (!view.isShown()) {
            return false;
        }
        View child = view;
        for (android.view.ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ViewPager) {
                ViewPager pager = (ViewPager) p;
                // Under a ViewPager, the path's child must overlap the pager's scrolled window:
                // with width 1080 and scrollX 1080 a first page spanning 0 to 1080 is off screen,
                // the second page spanning 1080 to 2160 on.
                if (child.getRight() <= pager.getScrollX() || child.getLeft() >= pager.getScrollX() + pager.getWidth()) {
                    return false;
                }
            }
            child = (View) p;
        }
        return true;
    }

    private void collect(View view, List<View> into) {
        // An off-screen view hides its whole subtree, so nothing inside a pager's other pages is
        // collected.
        if (!onScreen(view)) {
            return;
        }
        // Parents come before their children, depth first, in child order; find, print and tapText
        // rely on this order.
        into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }

    /** The views on screen, in order: the top activity's, then each showing dialog's. */
    public List<View> views() {
        List<View> views = new ArrayList<>();
        // Roots come in the order roots gives, so dialog and popup views follow the activity's.
        for (View root : roots()) {
            collect(root, views);
        }
        return views;
    }

    public String idName(View view) {
        // Both NO_ID and 0 mean no id.
        if (view.getId() == View.NO_ID || view.getId() == 0) {
            return null;
        }
        try {
            // An id with no resource entry, such as one made by View.generateViewId, gives null.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isControl(View view) {
        // Counts as a control: anything with a click listener, any text field, checkable or rating
        // bar, and a clickable view that is not a ViewGroup.
        return view.hasOnClickListeners() || view instanceof EditText || view instanceof Checkable
                || view instanceof RatingBar || (view.isClickable() && !(view instanceof ViewGroup));
    }

    /** Prints the top activity, its fragments, and each visible text and control with its id name. */
    public void print() {
        Activity top = top();
        // Header line: == and the activity's class, then its visible fragments, e.g. ==
        // MainActivity  fragments: MainFragment.
        out.println("== " + (top == null ? "(no activity)" : top.getClass().getSimpleName()
                + fragments(top)));
        List<View> views = views();
        // Counts views per id name as they come, including those not printed, so the n-th view
        // with an id prints as id:n, the same n that find and tap:<id>:<n> count.
        java.util.Map<String, Integer> seen = new java.util.HashMap<>();
        for (View view : views) {
            String id = idName(view);
            if (id != null) {
                seen.merge(id, 1, Integer::sum);
            }
            // Text comes from a TextView, or from the page a WebView was given; other views have
            // none.
            String text = view instanceof TextView ? ((TextView) view).getText().toString().trim()
                    : view instanceof android.webkit.WebView ? webText((android.webkit.WebView) view) : "";
            // An empty field shows its hint instead, prefixed with hint:.
            if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
                text = "hint: " + ((EditText) view).getHint();
            }
            boolean zoomable = view instanceof ru.fensazo.android.view.zoomable.ZoomableDraweeView;
            // A view is printed when it has text, is a zoomable image, or has an id and is a
            // control or a pager.
            if (text.isEmpty() && !zoomable && !(id != null && (isControl(view) || view instanceof ViewPager))) {
                continue;
            }
            StringBuilder line = new StringBuilder("  ");
            // E.g. the second title on screen, a TextView reading Hello, prints as title:2
            // TextView "Hello"; a view with no id prints - in place of the id.
            line.append(id == null ? "-" : id + (seen.get(id) > 1 ? ":" + seen.get(id) : ""));
            line.append(' ').append(view.getClass().getSimpleName());
            if (!text.isEmpty()) {
                line.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            if (view instanceof Checkable) {
                line.append(((Checkable) view).isChecked() ? " [on]" : " [off]");
            }
            if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
                // Pages print counted from 1: item 0 of 5 is [page 1 of 5].
                line.append(" [page ").append(((ViewPager) view).getCurrentItem() + 1).append(" of ")
                        .append(((ViewPager) view).getAdapter().getCount()).append(']');
            }
            if (view instanceof RatingBar) {
                line.append(" [").append(((RatingBar) view).getRating()).append(']');
            }
            if (zoomable) {
                // Scale 1 means not zoomed; ZoomableDraweeView keeps it between 1 and its
                // MAX_SCALE of 4.
                line.append(" [zoom ").append(((ru.fensazo.android.view.zoomable.ZoomableDraweeView) view).getScale()).append(']');
            }
            if (!view.isEnabled()) {
                line.append(" (disabled)");
            }
            out.println(line);
        }
        for (MenuItem item : menuItems()) {
            // An icon is named only when Robolectric knows the resource it came from; 0 means
            // none.
            int icon = item.getIcon() == null ? 0 : shadowOf(item.getIcon()).getCreatedFromResId();
            out.println("  menu " + resourceName(item.getItemId()) + " \"" + item.getTitle() + "\""
                    + (item.isCheckable() ? (item.isChecked() ? " [on]" : " [off]") : "")
                    + (icon > 0 ? " (icon " + resourceName(icon) + ")" : ""));
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Only the latest popup menu is checked, and only while it is showing.
        if (popup != null && shadowOf(popup).isShowing()) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                out.println("  popup " + resourceName(item.getItemId()) + " \"" + item.getTitle() + "\"");
            }
        }
        for (org.robolectric.shadows.ShadowMediaPlayer player : players) {
            String state = player.getState().toString();
            // Players that are neither playing nor paused are left out; positions print in
            // seconds, e.g. 1500 ms as 1.5 s.
            if (state.equals("STARTED") || state.equals("PAUSED")) {
                out.println("  sound " + player.getSourceUri() + (state.equals("STARTED") ? " playing" : " paused")
                        + " at " + player.getCurrentPositionRaw() / 1000f + " s of " + player.getDurationRaw() / 1000f);
            }
        }
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Everything spoken by the last TextToSpeech is joined, but only while it is still
        // speaking.
        if (tts != null && tts.isSpeaking()) {
            out.println("  speaking \"" + String.join(" ", shadowOf(tts).getSpokenTextList()) + "\"");
        }
        // Prints only the toasts shown since the last print: with 3 shown and 2 already in toasts,
        // just the third is printed and recorded.
        for (int i = toasts.size(); i < ShadowToast.shownToastCount(); i++) {
            String text = toastText(shadowOf(app).getShownToasts().get(i));
            toasts.add(text);
            out.println("  toast \"" + text + "\"");
        }
        List<android.service.notification.StatusBarNotification> tray = notifications();
        for (int i = 0; i < tray.size(); i++) {
            // Numbered from 1 in tray order, the same numbers notify:<n> takes.
            out.println("  notification " + (i + 1) + " " + describe(tray.get(i).getNotification()));
        }
    }

    /** Keys of the tray's notifications in the order they came. */
    private final List<String> trayOrder = new ArrayList<>();

    /** The tray, in the order its notifications came: one posted again keeps its place. */
    public List<android.service.notification.StatusBarNotification> notifications() {
        // Active notifications sorted by post time, then id, which fixes the order in which new
        // ones join trayOrder.
        List<android.service.notification.StatusBarNotification> tray = new ArrayList<>(java.util.Arrays.asList(shadowOf(
                (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getActiveNotifications()));
        tray.sort(java.util.Comparator.comparingLong(android.service.notification.StatusBarNotification::getPostTime)
                .thenComparingInt(android.service.notification.StatusBarNotification::getId));
        // Keys of cancelled notifications leave trayOrder; a key still active keeps its place, so
        // A posted, B posted and A posted again still lists A first.
        trayOrder.removeIf(key -> tray.stream().noneMatch(n -> n.getKey().equals(key)));
        tray.forEach(n -> {
            if (!trayOrder.contains(n.getKey())) {
                trayOrder.add(n.getKey());
            }
        });
        // Every key is in trayOrder by now, so none sorts to -1.
        tray.sort(java.util.Comparator.comparingInt(n -> trayOrder.indexOf(n.getKey())));
        return tray;
    }

    /** "<title>" "<text>", its bar ([40%], or [busy] when indeterminate) and its actions ([Cancel]). */
    private static String describe(android.app.Notification n) {
        // A missing title or text prints as an empty pair of quotes.
        StringBuilder s = new StringBuilder("\"" + java.util.Objects.toString(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE), "")
                + "\" \"" + java.util.Objects.toString(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT), "") + "\"");
        int max = n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX);
        // Indeterminate wins over any numbers; otherwise the bar shows only with a positive
        // maximum, e.g. 3 of 8 as [37%], integer division rounding down.
        if (n.extras.getBoolean(android.app.Notification.EXTRA_PROGRESS_INDETERMINATE)) {
            s.append(" [busy]");
        } else if (max > 0) {
            s.append(" [").append(n.extras.getInt(android.app.Notification.EXTRA_PROGRESS) * 100 / max).append("%]");
        }
        for (int i = 0; n.actions != null && i < n.actions.length; i++) {
            // Each action adds its title in brackets, in the notification's own order.
            s.append(" [").append(n.actions[i].title).append(']');
        }
        return s.toString();
    }

    /** The text of the page a WebView was handed (loadData), without its markup. */
    private static String webText(android.webkit.WebView view) {
        org.robolectric.shadows.ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
        // Only loadData pages have text here; a WebView given a URL prints nothing.
        if (data == null) {
            return "";
        }
        // base64 content is decoded as UTF-8 first; Jsoup then drops the markup and joins the
        // text.
        String html = "base64".equals(data.encoding) ? new String(android.util.Base64.decode(data.data, 0),
                java.nio.charset.StandardCharsets.UTF_8) : data.data;
        return org.jsoup.Jsoup.parse(html).text();
    }

    private static String toastText(android.widget.Toast toast) {
        try {
            Object shadow = Shadow.extract(toast);
            // The text sits in a private field of Robolectric's toast shadow; if it cannot be read
            // the toast prints as ?.
            Field field = shadow.getClass().getDeclaredField("text");
            field.setAccessible(true);
            return String.valueOf(field.get(shadow));
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    private String resourceName(int id) {
        try {
            // Falls back to the id's decimal number when it names no resource, e.g. a menu item
            // added in code.
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    private static String fragments(Activity activity) {
        // Only FragmentActivity has support fragments to list; others print no fragment part.
        if (!(activity instanceof FragmentActivity)) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        addFragments(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), s);
        return s.length() == 0 ? "" : "  fragments:" + s;
    }

    private static void addFragments(List<Fragment> fragments, StringBuilder s) {
        for (Fragment fragment : fragments) {
            // A fragment counts when added and not hidden, and has no view, a view on screen, or
            // is a dialog fragment; the children of a counted fragment are walked too, depth
            // first.
            if (fragment.isAdded() && !fragment.isHidden() && (fragment.getView() == null || onScreen(fragment.getView())
                    || fragment instanceof androidx.fragment.app.DialogFragment)) {
                // Classes under com.bumptech are left out of the names, but their child fragments
                // are still walked.
                if (!fragment.getClass().getName().startsWith("com.bumptech")) {
                    s.append(' ').append(fragment.getClass().getSimpleName());
                }
                addFragments(fragment.getChildFragmentManager().getFragments(), s);
            }
        }
    }

    private List<MenuItem> menuItems() {
        List<MenuItem> items = new ArrayList<>();
        for (View view : views()) {
            // Only Toolbar menus of views on screen are read; hidden items are skipped.
            if (view instanceof Toolbar) {
                Menu menu = ((Toolbar) view).getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).isVisible()) {
                        items.add(menu.getItem(i));
                    }
                }
            }
        }
        return items;
    }

    // endregion

    // region steps

    /** Does one step: tap:<id>[:<n>], tap:"<text>", type:<id>=<text>, swipe:<id>[:<n>]:<left|right|up|down>, back, net:<off|on|wifi>, restart, rate:<id>=<stars>, doubletap:<id>, enter:<id>, token:<value>, push:<key>=<value>,..., notify:<n>[:<action title>], device:<tablet|phone>, days:<n>. */
    public void step(String step) {
        if (step.equals("back")) {
            back();
        } else if (step.startsWith("swipe:")) {
            // swipe:pager:left gives n 1; swipe:list:2:up picks the second list; the direction is
            // always the last part.
            String[] parts = step.substring(6).split(":");
            swipe(find(parts[0], parts.length > 2 ? Integer.parseInt(parts[1]) : 1), parts[parts.length - 1]);
        } else if (step.startsWith("tap:\"") && step.endsWith("\"")) {
            // A quoted target is matched by its text rather than an id.
            tapText(step.substring(5, step.length() - 1));
        } else if (step.startsWith("tap:")) {
            // tap:<id> takes the first match, tap:<id>:<n> the n-th.
            String[] parts = step.substring(4).split(":");
            tapId(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
        } else if (step.startsWith("type:") && step.contains("=")) {
            String id = step.substring(5, step.indexOf('='));
            // A quoted name finds the field by hint; the text is set at once, without key events.
            View view = id.startsWith("\"") ? findHint(id.substring(1, id.length() - 1)) : find(id, 1);
            ((TextView) view).setText(step.substring(step.indexOf('=') + 1));
        } else if (step.startsWith("net:")) {
            net(step.substring(4));
        } else if (step.equals("restart")) {
            restart();
        } else if (step.startsWith("device:")) {
            // The app starts again on a tablet (sw600dp resources) or on the default phone.
            RuntimeEnvironment.setQualifiers(step.equals("device:tablet") ? "w800dp-h1280dp" : "w411dp-h891dp");
            restart();
        } else if (step.startsWith("days:")) {
            days(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("rate:") && step.contains("=")) {
            RatingBar bar = (RatingBar) find(step.substring(5, step.indexOf('=')), 1);
            float stars = Float.parseFloat(step.substring(step.indexOf('=') + 1));
            // Touches at (stars - 0.25) star widths across the bar: 5 stars over 500 px and rate 3
            // gives x = 275, inside the third star short of its end.
            touch(bar, bar.getPaddingLeft() + (stars - 0.25f) / bar.getNumStars()
                    * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), 0);
        } else if (step.startsWith("token:")) {
            // A new registration token is handed to the app's messaging service in an intent of
            // that action.
            messaging(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", step.substring(6)));
        } else if (step.startsWith("push:")) {
            push(step.substring(5));
        } else if (step.startsWith("notify:")) {
            openNotification(step.substring(7));
        } else if (step.startsWith("enter:")) {
            // The keyboard's action key: the field's own action id when it labels the key, else its IME action.
            TextView field = (TextView) find(step.substring(6), 1);
            // E.g. a field with imeOptions actionSearch and no action label gets
            // IME_ACTION_SEARCH.
            field.onEditorAction(field.getImeActionLabel() != null ? field.getImeActionId()
                    : field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        } else if (step.startsWith("doubletap:")) {
            View view = find(step.substring(10), 1);
            // Two taps at the view's horizontal centre, the second 150 ms after the first.
            touch(view, view.getWidth() / 2f, 0);
            touch(view, view.getWidth() / 2f, 150);
        } else {
            // A misspelt step fails the test at once instead of being ignored.
            throw new IllegalArgumentException("unknown step: " + step);
        }
        // Every step ends by settling, so the next step and screen see its results.
        settle();
    }

    /** A message as Google's service hands it on: key=value data pairs; title and body make it a notification message too. */
    private void push(String pairs) {
        // A unique message id from nanoTime and the sender id from the app's resources, as a
        // delivered message carries.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "0:" + System.nanoTime())
                .putExtra("from", app.getString(ru.fensazo.android.R.string.gcm_defaultSenderId));
        // Pairs split at commas and each at its first =, so values may hold = but not commas:
        // push:title=Hi,issue=7 gives title=Hi, issue=7, gcm.n.e=1 and gcm.n.title=Hi.
        for (String pair : pairs.split(",")) {
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            intent.putExtra(key, value);
            if (key.equals("title") || key.equals("body")) {
                intent.putExtra("gcm.n.e", "1").putExtra("gcm.n." + key, value);
            }
        }
        messaging(intent);
    }

    /**
     * Hands the intent to the app's messaging service on a worker thread, as Firebase's receiver does. The app's
     * process counts as in the foreground while one of its activities is on screen.
     */
    @SuppressWarnings("unchecked")
    private void messaging(Intent intent) {
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // The app's process is reported as foreground (importance 100) while an activity is on the
        // stack, else 400, a background importance.
        process.importance = top() != null ? 100 : 400;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        Throwable[] failed = new Throwable[1];
        try {
            // The messaging service is the one the manifest declares for MESSAGING_EVENT; it is
            // created, used once and destroyed.
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = Robolectric.buildService(
                    (Class<? extends android.app.Service>) Class.forName(app.getPackageManager().resolveService(new Intent(
                            "com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name)).create();
            // handleIntent runs on its own named thread, and join waits for it, so the step's
            // settle sees what it posted.
            Thread worker = new Thread(() -> {
                try {
                    ((com.google.firebase.messaging.FirebaseMessagingService) service.get()).handleIntent(intent);
                } catch (Throwable t) {
                    // A throw on the worker is kept in the array and rethrown on the test thread
                    // below, so a crash fails the test.
                    failed[0] = t;
                }
            }, "Firebase-Messaging-Intent-Handle");
            worker.start();
            worker.join();
            service.destroy();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failed[0] != null) {
            throw new IllegalStateException("the messaging service crashed", failed[0]);
        }
    }

    /** A tap on the n-th notification of the tray (one that cancels itself goes), or on its action with that title. */
    private void openNotification(String which) {
        String[] parts = which.split(":", 2);
        // notify:2 taps the second notification in print's numbering; notify:2:Cancel taps its
        // action titled Cancel. A number past the tray throws.
        android.service.notification.StatusBarNotification posted = notifications().get(Integer.parseInt(parts[0]) - 1);
        android.app.Notification n = posted.getNotification();
        android.app.PendingIntent pending = parts.length > 1 ? null : n.contentIntent;
        for (int i = 0; parts.length > 1 && n.actions != null && i < n.actions.length; i++) {
            // If two actions share the title the last one wins.
            if (parts[1].equals(String.valueOf(n.actions[i].title))) {
                pending = n.actions[i].actionIntent;
            }
        }
        if (parts.length > 1 && pending == null) {
            throw new IllegalStateException("no action " + parts[1] + " on notification " + parts[0]);
        }
        // Only a tap on the body cancels an auto-cancel notification; an action tap leaves it in
        // the tray.
        if (parts.length == 1 && (n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            ((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancel(posted.getTag(), posted.getId());
        }
        try {
            // A notification without a content intent is still cancelled but sends nothing.
            if (pending != null) {
                pending.send();
            }
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** net:off, net:on (mobile) or net:wifi: what the ConnectivityManager reports as the active network, told to the app as a device tells it. */
    private void net(String how) {
        // off leaves no active network; on and wifi report a connected mobile or Wi-Fi network.
        android.net.NetworkInfo info = how.equals("off") ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, how.equals("wifi") ? android.net.ConnectivityManager.TYPE_WIFI
                        : android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
        // The broadcast reaches receivers registered for it, such as NetworkStateListener, which
        // then reads the new state.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * n days go by. java.util.Date reads the host's clock, which the phone can't move, so the dates that the
     * rate prompt library (androidrate) stored move n days back instead.
     */
    private void days(int n) {
        // The rate library keeps its dates in this preferences file.
        android.content.SharedPreferences prefs = app.getSharedPreferences("androidrate_pref_file", 0);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        for (String key : new String[]{"androidrate_install_date", "androidrate_remind_interval"}) {
            long at = prefs.getLong(key, 0);
            // A date never stored (0) stays unset; others move back n days, e.g. days:3 subtracts
            // 259200000 ms, with the long multiplier keeping large n from overflowing int.
            if (at != 0) {
                editor.putLong(key, at - n * 86_400_000L);
            }
        }
        // commit writes synchronously, so the app reads the moved dates at once.
        editor.commit();
    }

    /** Every activity and dialog goes, as when the app's process dies. */
    public void closeAll() {
        // Removes from the top down, each through remove, so every activity gets its teardown.
        while (!stack.isEmpty()) {
            remove(stack.size() - 1);
        }
        // Then forgets every dialog Robolectric recorded, including ones no activity owned.
        ShadowDialog.reset();
    }

    /**
     * What a process death and a tap on the launcher do: every activity and dialog goes, the app's
     * process state is dropped and the Application created again; files and databases stay.
     */
    public void restart() {
        closeAll();
        // Start requests left by the dead activities are dropped so followIntents does not start
        // them in the new process.
        shadowOf(app).clearNextStartedActivities();
        try {
            resetStatics();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The same Application object runs onCreate again over the cleared statics, as a new
        // process's would.
        app.onCreate();
        // Starts without settling; step settles after restart, device: and every other step.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The static fields in which the app keeps the state of its process. */
    private static final String[] STATE = {"BaseFensazoApp#showSubscriptionDialog", "api.FensazoApi#api",
            "api.FensazoApi#client", "api.FensazoApi#defaultClient",
            "api.MsisdnApi#api", "api.MsisdnApi#client", "api.MsisdnApi#longClient", "api.SharedPreferencesAPI#db",
            "api.SharedPreferencesAPI#dbInitState", "api.download.DownloadManager#database",
            "api.download.DownloadManager#databaseUserId", "api.object.FensazoTokenObject#fensazoToken",
            "api.object.FensazoProfileObject#instance", "api.object.CategoryObject#cacheCategories",
            "api.object.CategoriesResponse#instance", "api.object.InterestingCategoriesResponse#instance",
            "api.object.SubscriptionInfoResponse#instance", "api.object.GetPhoneResponse#instance",
            "activity.BaseActivity#currentActivity", "fragment.IssueFragment#alertDialog",
            "fragment.IssueFragment#radioManager", "fragment.MainFragment#alreadyshowExpireMessage",
            "fragment.ArticlesFragment#instance", "fragment.reader.ReaderController#lastStatisticSync",
            "mediaplayer.AudioBookController#lastStatisticTime", "mediaplayer.AudioBookFragment#instance",
            "mediaplayer.PlayListItemLastPosition#cacheItems",
            "util.WifiDownloader#instance", "radio.player.RadioManager#instance", "util.AndroidUtils#lastCheck"};

    /** Sets the app's process state back to what a new process starts with. */
    public static void resetStatics() throws ReflectiveOperationException {
        // The database manager is released before the fields are cleared; each SQLiteDb field's
        // helper is closed before it is nulled.
        ru.fensazo.android.db.DatabaseManager.getInstance().release();
        for (String name : STATE) {
            String[] parts = name.split("#");
            // Each STATE entry names a class under ru.fensazo.android and a field, e.g.
            // api.FensazoApi#api; a name that does not resolve throws.
            Field field = Class.forName("ru.fensazo.android." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (field.get(null) instanceof ru.fensazo.android.db.persistence.SQLiteDb) {
                ((ru.fensazo.android.db.persistence.SQLiteDb) field.get(null)).helper.close();
            }
            // boolean fields go back to false, long and int to 0, and every other field to null.
            field.set(null, type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) 0L
                    : type == int.class ? (Object) 0 : null);
        }
        // DownloadManager's collections are emptied in place, so the same objects serve the next
        // run.
        ru.fensazo.android.api.download.DownloadManager.enqueuedIssues.clear();
        ru.fensazo.android.api.download.DownloadManager.pdfFutures.clear();
        ru.fensazo.android.api.download.DownloadManager.issueProgress.clear();
        ru.fensazo.android.api.download.DownloadManager.issueRunnables.clear();
        ru.fensazo.android.api.download.DownloadManager.cancelledIssues.clear();
        ru.fensazo.android.api.download.DownloadManager.loadedArticles.clear();
        ru.fensazo.android.util.WifiDownloader.pending.clear();
        ru.fensazo.android.fragment.MyShelfFragment.selectedTab = ru.fensazo.android.fragment.MyShelfFragment.HISTORY_TAB;
        // AppRate's singleton is dropped so the next use builds it again against the fresh state.
        Field rate = com.vorlonsoft.android.rate.AppRate.class.getDeclaredField("singleton");
        rate.setAccessible(true);
        rate.set(null, null);
        // skipAuth is left true after every reset.
        ru.fensazo.android.api.object.FensazoProfileObject.skipAuth = true;
    }

    /** A finger drawn across most of the view in a fifth of a second, as a fling. */
    private void swipe(View view, String direction) {
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            // A pager is moved directly: left goes to the next page, any other direction to the
            // previous; no touch events are sent.
            pager.setCurrentItem(pager.getCurrentItem() + (direction.equals("left") ? 1 : -1));
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // The finger moves 60% of the view's size along the axis: leftward on a 1000 px wide view
        // it ends 600 px left of the centre, in ten moves of 60 px.
        float dx = direction.equals("left") ? -0.6f * view.getWidth() : direction.equals("right") ? 0.6f * view.getWidth() : 0;
        float dy = direction.equals("up") ? -0.6f * view.getHeight() : direction.equals("down") ? 0.6f * view.getHeight() : 0;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        // Events go to the root, so parents may intercept them as they would a real finger.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i * 20, android.view.MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        // Ten moves 20 ms apart, then the lift at 200 ms.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 200, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private void back() {
        List<View> roots = roots();
        View last = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        // The last root is the frontmost window; a popup there takes back before any dialog or
        // activity.
        if (last != null && last.getClass().getName().startsWith("android.widget.PopupWindow")) {
            // A popup takes the back key first, and closes.
            last.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            last.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            return;
        }
        // Otherwise the most recently shown dialog still showing gets it.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing()) {
                dialog.onBackPressed();
                return;
            }
        }
        Activity top = top();
        if (top != null) {
            // With no popup or dialog the top activity handles back, which may finish it for
            // followIntents to remove.
            top.onBackPressed();
        }
    }

    /** The n-th view (from 1) on screen with that id name. */
    public View find(String idName, int n) {
        int count = 0;
        for (View view : views()) {
            // Counts with the same order and numbering as print's id:n suffixes.
            if (idName.equals(idName(view)) && ++count == n) {
                return view;
            }
        }
        throw new IllegalStateException("no view " + idName + (n > 1 ? ":" + n : "") + " on screen");
    }

    /** The field on screen with that hint (fields the app makes without an id). */
    public View findHint(String hint) {
        for (View view : views()) {
            // First field whose hint matches exactly; a field with no hint compares as null.
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                return view;
            }
        }
        throw new IllegalStateException("no field \"" + hint + "\" on screen");
    }

    private void tapId(String idName, int n) {
        for (View view : views()) {
            // n counts down as matching views pass; at 0 the current one is clicked.
            if (idName.equals(idName(view)) && --n == 0) {
                click(view);
                return;
            }
        }
        // When the loop ends with n still 1, as for a plain tap:<id> that matched no view, the id
        // is looked up among menu items.
        if (n == 1 && tapMenu(idName, null)) {
            return;
        }
        throw new IllegalStateException("no view " + idName + " on screen");
    }

    private void tapText(String text) {
        List<View> views = views();
        // Two passes, exact text first, then any text that contains it; each goes from the last
        // view back, so a dialog's or popup's text wins over the activity's.
        for (int exact = 1; exact >= 0; exact--) {
            for (int i = views.size() - 1; i >= 0; i--) {
                View view = views.get(i);
                if (view instanceof TextView) {
                    String shown = ((TextView) view).getText().toString().trim();
                    if (exact == 1 ? shown.equals(text) : shown.contains(text)) {
                        click(view);
                        return;
                    }
                }
            }
        }
        // Falls back to menu items with that title.
        if (tapMenu(null, text)) {
            return;
        }
        throw new IllegalStateException("no text \"" + text + "\" on screen");
    }

    /** A finger's tap at x in the view, at half its height, after the given ms (for a double tap). */
    private static void touch(View view, float x, long after) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // down is the clock plus after; the lift follows 50 ms later, at x and half the view's
        // height in window coordinates.
        long down = SystemClock.uptimeMillis() + after;
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0, so only the lift gets the 50 ms.
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + (action == 0 ? 0 : 50), action,
                    at[0] + x, at[1] + view.getHeight() / 2f, 0));
        }
    }

    /** A tap goes to the view, or to the nearest ancestor that takes clicks; on a pager, to the page it shows. */
    private static void click(View view) {
        // On a pager, the click goes to the page under its scroll position, e.g. with scrollX 1080
        // the page spanning 1080 to 2160.
        for (int i = 0; view instanceof ViewPager && i < ((ViewPager) view).getChildCount(); i++) {
            View page = ((ViewPager) view).getChildAt(i);
            if (page.getLeft() <= view.getScrollX() && view.getScrollX() < page.getRight()) {
                click(page);
                return;
            }
        }
        View target = view;
        // Climbs to the nearest view with a click listener or a checkable; a clickable child of a
        // RecyclerView, a list row, stops the climb.
        while (!target.hasOnClickListeners() && !(target instanceof Checkable) && target.getParent() instanceof View) {
            if (target.isClickable() && target.getParent() instanceof androidx.recyclerview.widget.RecyclerView) {
                break;
            }
            target = (View) target.getParent();
        }
        // If the climb ended on a view that takes no clicks, the tapped view itself is clicked.
        if (!target.hasOnClickListeners() && !(target instanceof Checkable) && !target.isClickable()) {
            target = view;
        }
        // A row of a list (popup menus, list dialogs) goes to its list's item click.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            // A row inside an AdapterView fires the list's item click with the row's position,
            // unless the tapped view has its own click listener.
            if (row.getParent() instanceof android.widget.AdapterView && !view.hasOnClickListeners()) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // performClick runs the listener or toggles a checkable, and sends no touch events.
        target.performClick();
    }

    private boolean tapMenu(String idName, String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A showing popup menu comes first: it is dismissed, then its listener is called directly
        // with the item.
        if (popup != null && shadowOf(popup).isShowing()) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                if (matches(item, idName, title)) {
                    popup.dismiss();
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                    return true;
                }
            }
        }
        for (MenuItem item : menuItems()) {
            if (matches(item, idName, title)) {
                // Toolbar items go to the top activity as an options menu selection.
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return true;
            }
        }
        if ("home".equals(idName)) {
            // home is in no menu: a RoboMenuItem with android.R.id.home is selected, as the
            // toolbar's up button would.
            top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
            return true;
        }
        return false;
    }

    private boolean matches(MenuItem item, String idName, String title) {
        // An id name when given, else the title; an id with no resource compares by its decimal
        // string.
        return idName != null ? idName.equals(resourceName(item.getItemId()))
                : title.equals(String.valueOf(item.getTitle()));
    }

    // endregion
}
