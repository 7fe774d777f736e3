/*
 * Drives the app's start path: the splash screen fetching the conference group, picking a
 * conference or taking the only one, the saved slug and API root, the connection error dialog,
 * later starts that skip the first-run fetches, the archived block, and the main screen's drawer
 * and menu. A test that needs different server data calls serverWith. It copies the shared data
 * file with one change, starts a second server on the copy and points AppConfig.baseUrl there.
 * Each such test stops that server in finally. Request counts kept by the shared server show which
 * fetches a start makes.
 */
package pl.elnobex.mkonferencja.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.mkonferencja.exodus.R;
import server.ConferenceServer;
import server.Json;

public class StartTest extends AppTestBase {

    private static String title(MainActivity main) {
        // The toolbar title names the tab the main screen shows, so tests compare it with drawer
        // labels.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static long count(String path) {
        // Counts the recorded requests whose text contains path, so a test can compare counts
        // taken before and after a start.
        return server.requests().stream().filter(r -> r.contains(path)).count();
    }

    /** A second stand-in server whose data file is changed as given; the app is pointed at it. */
    @SuppressWarnings("unchecked")
    private static ConferenceServer serverWith(Consumer<Map<String, Object>> group) throws Exception {
        // The copy lives in a temporary file that is deleted when the JVM exits.
        File data = File.createTempFile("conference-data", ".json");
        data.deleteOnExit();
        // The path is relative, so it resolves against the working directory the tests run in.
        Map<String, Object> json = (Map<String, Object>) Json.parse(new String(
                Files.readAllBytes(new File("stubs/server/conference-data.json").toPath()), StandardCharsets.UTF_8));
        // Only the "group" object is handed to the editor. Its changes are made in place, so
        // writing the whole parsed tree back keeps everything else as it was.
        group.accept((Map<String, Object>) json.get("group"));
        Files.write(data.toPath(), Json.write(json).getBytes(StandardCharsets.UTF_8));
        ConferenceServer changed = ConferenceServer.start(0, data);
        // Setting AppConfig.baseUrl is what routes the app to the new server. The caller owns the
        // returned server and must stop it.
        AppConfig.baseUrl = changed.baseUrl();
        return changed;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> conferences(Map<String, Object> group) {
        return (List<Object>) group.get("conferences");
    }

    @Test
    public void firstRunPicksAConferenceSyncsItAndOpensTheAgenda() {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // The group is fetched in the background, so the test polls until the picker fragment
        // tagged "Dialog" exists.
        waitFor("the conference picker", () -> dialog(splash, "Dialog") != null);
        ListView list = find(dialog(splash, "Dialog").getDialog().getWindow().getDecorView(), ListView.class);
        // The shared data lists two conferences. Clicking position 1 must choose medsummit-2027.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The activity the splash asked for is really started, so the state it sees can be
        // checked.
        MainActivity main = start(MainActivity.class, nextStarted(splash));

        assertEquals("medsummit-2027", AppUtils.getDefaultPreferences(main).getString("slug", null));
        // The API root is the base URL followed by "/api/1/" and the chosen slug.
        assertEquals(server.baseUrl() + "/api/1/medsummit-2027", AppConfig.apiRootUrl);
        // A separate helper opens the database to prove the chosen conference was synced before
        // the main screen opened. It is closed afterwards.
        DatabaseHelper db = new DatabaseHelper(main);
        assertFalse(db.getAgendaCategories().isEmpty());
        db.close();
        assertEquals(main.getString(R.string.drawer_agenda), title(main));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void singleConferenceIsTakenWithoutAskingAndOpensOnInfoWithoutCategories() throws Exception {
        ConferenceServer single = serverWith(group -> {
            // Removing the second conference leaves one. Dropping its agenda_categories makes the
            // main screen open on the info tab instead of the agenda.
            conferences(group).remove(1);
            ((Map<String, Object>) conferences(group).get(0)).remove("agenda_categories");
        });
        try {
            SplashActivity splash = start(SplashActivity.class, new Intent());
            // With one conference no picker is shown and the splash moves on by itself, so the
            // next intent is read without waiting for a dialog.
            Intent next = nextStarted(splash);
            assertNull(dialog(splash, "Dialog"));
            assertEquals("devforum-2026", AppUtils.getDefaultPreferences(splash).getString("slug", null));
            MainActivity main = start(MainActivity.class, next);
            assertEquals(main.getString(R.string.drawer_conference_info), title(main));
        } finally {
            single.stop();
        }
    }

    @Test
    public void noServerOrNoConferenceShowsTheConnectionError() throws Exception {
        // First case: an address where no server answers.
        AppConfig.baseUrl = "http://127.0.0.1:1";
        assertConnectionError();
        // Second case: the server answers but lists no conferences. The same error is expected.
        ConferenceServer empty = serverWith(group -> conferences(group).clear());
        try {
            assertConnectionError();
        } finally {
            empty.stop();
        }
    }

    /**
     * Starts a fresh splash, waits for the error dialog, checks its message, and checks that no
     * next activity was started.
     */
    private static void assertConnectionError() {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        waitFor("the error dialog", () -> dialog(splash, "Dialog") != null);
        AlertDialog alert = (AlertDialog) dialog(splash, "Dialog").getDialog();
        assertEquals(splash.getString(R.string.error_connection),
                shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterStartOpensMainWithoutFirstRunFetchesAndRefreshesStaleData() {
        MainActivity first = startApp(0);
        // Counts taken after the first full start, to compare with the second start.
        long groups = count("conference-group.json"), inits = count("init.json"), configs = count("config/android.json");
        // Clearing apiRootUrl and rerunning onCreate shows the application rebuilds it from the
        // saved slug.
        AppConfig.apiRootUrl = null;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(server.baseUrl() + "/api/1/devforum-2026", AppConfig.apiRootUrl);
        // Six minutes later, the saved config is stale.
        first.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putLong("lastTimestamp", System.currentTimeMillis() - 6 * 60 * 1000).commit();

        // The second start goes from the splash straight to the main screen without the picker.
        SplashActivity splash = start(SplashActivity.class, new Intent());
        MainActivity main = start(MainActivity.class, nextStarted(splash));
        // The stale timestamp must trigger a new config request. The group and init counts must
        // stay as they were, which shows a later start skips the first-run fetches.
        waitFor("the stale config refresh", () -> count("config/android.json") > configs);
        assertEquals(groups, count("conference-group.json"));
        assertEquals(inits, count("init.json"));
        assertEquals(main.getString(R.string.drawer_agenda), title(main));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void archivedConferenceShowsTheBlockingDialog() throws Exception {
        // The whole group's config is marked archived before the app starts.
        ConferenceServer archived = serverWith(group -> ((Map<String, Object>) group.get("config")).put("archived", true));
        try {
            MainActivity main = startApp(0);
            assertNotNull(dialog(main, "DialogArchive"));
            // The archive dialog has its own tag and cannot be cancelled, so it blocks the app.
            assertFalse(dialog(main, "DialogArchive").isCancelable());
            assertEquals(main.getString(R.string.app_is_disabled),
                    shadowOf((AlertDialog) dialog(main, "DialogArchive").getDialog()).getMessage().toString());
        } finally {
            archived.stop();
        }
    }

    @Test
    public void mainScreenDrawerTabsAndMenu() {
        MainActivity main = startApp(0);
        // While logged out, the drawer begins with the login entry and then conference info.
        assertEquals(main.getString(R.string.drawer_login), main.drawerItems.get(0).label);
        assertEquals(main.getString(R.string.drawer_conference_info), main.drawerItems.get(1).label);

        openTab(main, R.string.drawer_conference_info);
        assertEquals(main.getString(R.string.drawer_conference_info), title(main));

        // Chat is refused while logged out. A toast is shown and the title stays on conference
        // info.
        openTab(main, R.string.drawer_chat);
        assertEquals(main.getString(R.string.alert_chat_must_be_login), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.drawer_conference_info), title(main));

        // The report menu item must start a SENDTO intent with a mailto address.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_report));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }
}
