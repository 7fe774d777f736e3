/*
 * Base for Robolectric tests that drive the real app against a local conference server. The server
 * starts once per test class, and its address goes into a system property before any activity
 * runs. The static helpers start activities through recorded controllers and poll the main looper
 * until a condition holds. They also chain the splash screen, the conference picker and the main
 * screen, open drawer entries and fill in the login form. After each test the recorded activities
 * are torn down and the broadcast singleton is cleared, so state from one test does not reach the
 * next.
 */
package pl.elnobex.mkonferencja;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.SplashActivity;
import pl.elnobex.mkonferencja.fragments.AgendaFragment;
import pl.elnobex.mmlogin.activity.LoginActivity;
import pl.mkonferencja.exodus.R;
import server.ConferenceServer;

/**
 * Runs the app against the stand-in conference server: the server starts once per test class,
 * and the setting mkonferencja.baseUrl points MKApplication at it before each test's app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ConferenceServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the server starts, because the server is pointed at this resource path
        // through the property.
        System.setProperty("conferenceServer.res", "src/main/res/values");
        // Port 0; the address actually bound is read back through baseUrl() on the next line.
        server = ConferenceServer.start(0, new File("stubs/server/conference-data.json"));
        System.setProperty("mkonferencja.baseUrl", server.baseUrl());
    }

    /**
     * Filled by start() and emptied after every test. It is static so that the static helpers can
     * record into it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Ends the activities a test started, as leaving the app does, so that their receivers and
     * the rooms they hold open don't outlive the test; the next test's app, as a new process,
     * gets a LocalBroadcastManager of its own. */
    @After
    public void finishActivities() throws Exception {
        // Newest first, so an activity started on top of another is torn down before the one
        // beneath it.
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                // A test that has already destroyed an activity makes these lifecycle calls throw;
                // the catch below ignores that.
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // Already paused, stopped or destroyed by the test itself.
            }
        }
        started.clear();
        // Clearing the static field by reflection makes the next getInstance call build a new
        // manager with no receivers registered.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses real time, not looper time: each pass moves the simulated clock by 50
        // ms and also sleeps 10 ms, so network threads get real time to answer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // On timeout the message lists every request the server received, which shows which
            // call never arrived.
            assertTrue("timed out waiting for " + what + "; server saw " + server.requests(),
                    System.currentTimeMillis() < end);
            // Moving the simulated clock runs delayed posts and timers, not just work that is
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle after the condition holds, so work queued by whatever made it true has run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        // The one-element array lets the lambda hand back what it polled. Each poll also removes
        // the intent from the activity's started list, so repeated calls return successive starts.
        Intent[] next = new Intent[1];
        waitFor("an activity started by " + activity.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is recorded
        // so that finishActivities can tear it down.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The app's start as a device runs it: SplashActivity through to MainActivity, taking the
     * conference at the given position of the picker when the group has several. */
    public static MainActivity startApp(int conference) {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // The picker is found by the fragment tag "Dialog"; startApp fails by timeout if the group
        // shows no picker.
        waitFor("the conference picker", () -> dialog(splash, "Dialog") != null);
        ListView list = find(dialog(splash, "Dialog").getDialog().getWindow().getDecorView(), ListView.class);
        // getChildAt returns only rows that are laid out, so the position must be on screen; the
        // same number serves as both position and id.
        list.performItemClick(list.getChildAt(conference), conference, conference);
        Intent main = nextStarted(splash);
        // The intent the splash recorded is started by hand, because Robolectric records started
        // activities instead of launching them.
        return start(MainActivity.class, main);
    }

    /** The agenda tab syncs at most every five minutes per process (real clock); this lets that
     * time pass, as a new process starts from 0. */
    public static void allowAgendaSync() throws Exception {
        Field last = AgendaFragment.class.getDeclaredField("lastRefreshTime");
        last.setAccessible(true);
        // The field is static, so the target object is null. A value of 0 makes the last sync look
        // long enough ago.
        last.setLong(null, 0);
    }

    /** Chooses the drawer entry with the given label, as a tap on it does. */
    public static void openTab(MainActivity main, int labelRes) {
        String label = main.getString(labelRes);
        // Labels are compared with the string resolved in the app's current locale, and the first
        // matching entry wins.
        for (int i = 0; i < main.drawerItems.size(); i++) {
            if (main.drawerItems.get(i).label.equals(label)) {
                main.onDrawerItemSelected(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    /** Logs in through the drawer's login entry and returns the screen the app opens next. */
    public static Intent logIn(MainActivity main, String email, String password, boolean isPublic) {
        openTab(main, R.string.drawer_login);
        // The drawer entry only records the login intent on main, so the login screen is built
        // here from that intent.
        LoginActivity login = start(LoginActivity.class, nextStarted(main));
        ((EditText) login.findViewById(R.id.loginEmailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.loginPasswordEditText)).setText(password);
        ((CheckBox) login.findViewById(R.id.loginPublicCheckBox)).setChecked(isPublic);
        login.findViewById(R.id.loginButton).performClick();
        // The screen opened after login is taken from main's started list, not from the login
        // activity's.
        return nextStarted(main);
    }

    public static DialogFragment dialog(Activity activity, String tag) {
        // Idling first commits pending fragment transactions, so a dialog that was shown just now
        // can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The Volley request queues whose threads still run, by their one cache thread each. */
    public static Set<Thread> volleyQueues() {
        // A snapshot of all live threads is copied into a mutable set so that removeIf can filter
        // it.
        Set<Thread> queues = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Threads are matched by class name. Each running Volley queue has exactly one cache
        // dispatcher, so the set size equals the number of live queues.
        queues.removeIf(t -> !t.getClass().getName().equals("com.android.volley.CacheDispatcher"));
        return queues;
    }

    /** The first view of the given type in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root is checked before its children, so a matching ViewGroup returns itself. The
        // result is null when nothing in the tree matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
