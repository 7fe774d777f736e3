/*
 * Checks which analytics events the app records by reading the measurement log that AppMeasurement
 * keeps for the test application. count marks the log's length before an action, and events
 * returns only what was appended after that mark, so each assertion sees just the events that one
 * action caused. settle paces the drawer walk so each tab's network requests finish before the
 * next tab is opened. The start test reruns the application's onCreate after changing the recorded
 * installer, so it can compare the checks of two starts.
 */
package pl.elnobex.mkonferencja.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.AppMeasurement.LoggedEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.mkonferencja.exodus.R;

/** The events the app logs through FirebaseAnalytics into the measurement stand-in. */
public class AnalyticsTest extends AppTestBase {

    /**
     * Returns the names of the events logged from index from onward. A select_content event also
     * carries its content_type and item_id, so a tab opened from the drawer reads as
     * "select_content VIEW <label>". from must lie between 0 and the log size, or subList throws.
     */
    static List<String> events(int from) {
        List<String> names = new ArrayList<>();
        List<LoggedEvent> all = AppMeasurement.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
        for (LoggedEvent e : all.subList(from, all.size())) {
            names.add(e.name + (e.name.equals("select_content") ? " " + e.params.getString("content_type") + " " + e.params.getString("item_id") : ""));
        }
        return names;
    }

    static int count() {
        return AppMeasurement.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().size();
    }

    /** Lets the shown tab's own requests come back before the next tab replaces it, as a user's
     * pace does (a tab left while it loads is not what this test is about). */
    private static void settle() {
        // This is a one-element array so the lambda can keep the previous request count from one
        // poll to the next.
        int[] seen = {-1};
        waitFor("the tab's requests", () -> {
            int now = server.requests().size();
            // The tab counts as quiet once two polls in a row see the same number of server
            // requests. The first poll is never quiet, because seen starts at -1.
            boolean quiet = now == seen[0];
            seen[0] = now;
            // Runs the main looper 300 ms ahead, then sleeps 150 ms of real time. This lets
            // background responses arrive and be posted before the next count.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return quiet;
        });
    }

    @Test
    public void everyShownTabLogsSelectContent() {
        MainActivity main = startApp(0);
        for (int i = 0; i < main.drawerItems.size(); i++) {
            String label = main.drawerItems.get(i).label;
            // The mark is taken before the selection, so events(before) holds only what this
            // selection logged.
            int before = count();
            main.onDrawerItemSelected(i);
            settle();
            boolean refused = label.equals(main.getString(R.string.drawer_login)) || label.equals(main.getString(R.string.drawer_chat));
            // logged out, the login entry opens the login screen and the chat entry is refused: no tab is shown
            assertEquals(label, refused ? List.of() : List.of("select_content VIEW " + label), events(before));
        }
    }

    @Test
    public void startLogsIntegrityAndStartTimeEvents() {
        startApp(0);
        // events(0) reads the whole log, which includes everything startApp logged.
        List<String> events = events(0);
        // under the test runner the app is not installed by the Play Store and carries no release signature
        assertTrue(events.toString(), events.contains("APP_NOT_FROM_STORE"));
        assertTrue(events.contains("INVALID_SIGNATURE"));
        assertFalse(events.contains("INVALID_PACKAGE_NAME"));

        // installed from the Play Store, the next start does not report it
        Application app = RuntimeEnvironment.getApplication();
        // Recording the store as the installer of the app's own package changes only the store
        // check. The signature check still fails on the next start.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        int before = count();
        // Calling onCreate again reruns the start checks without a new process. before leaves out
        // the events of the first start.
        app.onCreate();
        events = events(before);
        assertFalse(events.contains("APP_NOT_FROM_STORE"));
        assertTrue(events.contains("INVALID_SIGNATURE"));
    }
}
