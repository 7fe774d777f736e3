/*
 * Checks three areas of the settings tab: the reminder mode (none, all or favourites) with its
 * lead time, the reminders firing, and the language choice. Reminders are read from the shadow
 * AlarmManager as a map from agenda item id to trigger time, keyed by the "id" extra of each
 * alarm's PendingIntent. A firing reminder shows as a snackbar while the activity is in front and
 * as a notification once it is paused. A language change restarts the app, switches the language
 * topic and is kept across a new process. Sessions 12 and 13 are put on the server a year ahead,
 * so they are the only upcoming ones.
 */
package pl.elnobex.mkonferencja.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.MKApplication;
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.SplashActivity;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.mkonferencja.exodus.R;

public class SettingsTest extends AppTestBase {

    /** Start of sessions 12 and 13, on the hour a year from now and an hour apart, in ms. */
    private static final long TWELFTH = (System.currentTimeMillis() / 3600000 + 24 * 365) * 3600000;
    /**
     * Session 13 starts when session 12 ends, so their reminders are always exactly 3,600,000 ms
     * apart whatever the lead time.
     */
    private static final long THIRTEENTH = TWELFTH + 3600000;

    /** Adds sessions 12 and 13 to the conference, whose own sessions (June 2026) are past. */
    private static void comingSessions() {
        // The server takes times in seconds, hence the division by 1000. The hour count is
        // truncated before 8760 hours are added. For example, with now at 5,000,000 ms, 5,000,000
        // / 3,600,000 = 1, so TWELFTH = 8761 * 3,600,000 = 31,539,600,000 ms and start_ts =
        // 31,539,600.
        server.putEntry("devforum-2026", "agenda_items", Map.of("id", 12, "category_id", 1, "room_id", 1,
                "title", "Winter keynote", "start_ts", TWELFTH / 1000, "end_ts", THIRTEENTH / 1000, "speakers", List.of()));
        server.putEntry("devforum-2026", "agenda_items", Map.of("id", 13, "category_id", 1, "room_id", 1,
                "title", "Winter workshop", "start_ts", THIRTEENTH / 1000, "end_ts", THIRTEENTH / 1000 + 3600, "speakers", List.of()));
    }

    /** Settings: all sessions still ahead (none for past ones), then a 10 min lead time, then
     * favourites, kept when the tab opens again and set again after an agenda sync, also one the
     * user leaves before it ends; none cancels them. */
    @Test
    public void remindersFollowModeAndLeadTime() throws Exception {
        comingSessions();
        MainActivity main = startApp(0);
        openTab(main, R.string.drawer_settings);
        assertTrue(((RadioButton) main.findViewById(R.id.radioBtnNone)).isChecked());
        assertTrue(alarms(main).isEmpty());

        main.findViewById(R.id.radioBtnAll).performClick();
        // With the default lead time, each alarm is set 3 minutes (180,000 ms) before its session
        // starts.
        assertEquals(Map.of(12, TWELFTH - 3 * 60000, 13, THIRTEENTH - 3 * 60000), alarms(main));

        SeekBar seekBar = main.findViewById(R.id.seekBar);
        // Progress 9 gives 10 minutes, as the label check shows. The stop-tracking callback is
        // invoked by hand because setProgress does not call it, and the new lead time is only
        // checked after that callback.
        seekBar.setProgress(9);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("Remind me 10 min before the start", ((TextView) main.findViewById(R.id.sliderLabel)).getText());
        assertEquals(TWELFTH - 10 * 60000, (long) alarms(main).get(12));

        DatabaseHelper db = new DatabaseHelper(main);
        // Only 13 of the two favourites gets an alarm in the check below, because only upcoming
        // sessions are scheduled.
        db.saveFavorite(9);
        db.saveFavorite(13);
        db.close();
        main.findViewById(R.id.radioBtnFav).performClick();
        assertEquals(Map.of(13, THIRTEENTH - 10 * 60000), alarms(main));

        // The speakers.json request count before the sync; a later rise marks that the agenda sync
        // has run.
        int syncs = count("speakers.json");
        allowAgendaSync();
        openTab(main, R.string.drawer_settings);
        openTab(main, R.string.drawer_agenda);
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout_agenda);
        waitFor("an agenda sync", () -> count("speakers.json") > syncs && !refresh.isRefreshing());
        // After the sync, the favourite's alarm is set again with the same trigger time.
        assertEquals(Map.of(13, THIRTEENTH - 10 * 60000), alarms(main));

        allowAgendaSync();
        openTab(main, R.string.drawer_conference_info);
        openTab(main, R.string.drawer_agenda);
        SwipeRefreshLayout left = main.findViewById(R.id.swipe_refresh_layout_agenda);
        openTab(main, R.string.drawer_conference_info);
        // The second sync is abandoned by switching tabs while it runs. The wait ends once that
        // agenda's refresh layout has been disabled, and the favourite's alarm must survive this
        // as well.
        waitFor("the agenda sync left", () -> !left.isEnabled());
        assertEquals(Map.of(13, THIRTEENTH - 10 * 60000), alarms(main));

        openTab(main, R.string.drawer_settings);
        assertTrue(((RadioButton) main.findViewById(R.id.radioBtnFav)).isChecked());
        assertEquals("Remind me 10 min before the start", ((TextView) main.findViewById(R.id.sliderLabel)).getText());
        main.findViewById(R.id.radioBtnNone).performClick();
        assertTrue(alarms(main).isEmpty());
    }

    /** A reminder going off: in front, the snackbar whose text opens the session; in the
     * background, a notification that opens it. */
    @Test
    public void reminderShowsSnackbarOrNotification() {
        comingSessions();
        MainActivity main = startApp(0);
        openTab(main, R.string.drawer_settings);
        main.findViewById(R.id.radioBtnAll).performClick();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));

        // Alarms are found by item id, so the test never relies on their order in the shadow list.
        alarmManager.fireAlarm(alarm(alarmManager, 12));
        TextView[] text = new TextView[1];
        // The assignment inside the lambda keeps the found view for the assertions after the wait.
        waitFor("the reminder snackbar", () -> (text[0] = snackbarText(main.getWindow().getDecorView())) != null);
        assertEquals("Winter keynote", text[0].getText().toString());
        text[0].performClick();
        Intent detail = nextStarted(main);
        assertEquals(AgendaDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(12, ((AgendaItem) detail.getSerializableExtra("tag_agenda_item")).id);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        alarmManager.fireAlarm(alarm(alarmManager, 13));
        // Idling the main looper runs the work that was posted when the alarm fired, so the
        // notification exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id is the agenda item's id, 13.
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13);
        assertEquals("Winter workshop", shadowOf(notification).getContentText());
        // The intent saved in the PendingIntent is inspected rather than sent, so the item id
        // extra can be read directly.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AgendaDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(13, open.getIntExtra("tag_agenda_item_id", -1));
    }

    /** Language: Polish chosen in Settings is applied and kept, the app restarts through
     * SplashActivity and fetches content in Polish; a fresh start keeps it over the system's. */
    @Test
    public void chosenLanguageIsAppliedKeptAndFetched() {
        MainActivity main = startApp(0);
        openTab(main, R.string.drawer_settings);
        Spinner spinner = main.findViewById(R.id.spinnerLang);
        int polish = -1;
        // The spinner position is found by its English label, because the app is still in English
        // at this point.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals("Polish")) {
                polish = i;
            }
        }
        spinner.setSelection(polish);
        // Idling lets the selection listener run and the restart happen before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The restart goes through SplashActivity, which in turn starts MainActivity.
        Intent restart = nextStarted(main);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        SplashActivity splash = start(SplashActivity.class, restart);
        MainActivity again = start(MainActivity.class, nextStarted(splash));
        assertEquals("Ankiety", again.getString(R.string.drawer_surveys));
        assertEquals("pl", again.getSharedPreferences("lang", Context.MODE_PRIVATE).getString("lang", null));
        // Switching the language swaps the language topic: the pl topic is joined and the en topic
        // is left.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(AppConfig.appId + "__pl_android"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains(AppConfig.appId + "__en_android"));

        openTab(again, R.string.drawer_surveys);
        // Content fetched after the switch is in Polish, which the survey's name on the first row
        // shows.
        waitFor("the surveys in Polish", () -> {
            TextView row = again.findViewById(R.id.textViewSurveyName);
            return row != null && row.getText().toString().equals("Ocena konferencji");
        });

        // A new process on an English system: the saved language wins.
        Locale.setDefault(Locale.ENGLISH);
        // Clearing the static language makes onCreate work it out again, so the saved preference
        // has to beat the English default.
        AppConfig.language = null;
        ((MKApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("pl", AppConfig.language);
    }

    /** The scheduled reminders: agenda item id -> trigger time. */
    private static Map<Integer, Long> alarms(MainActivity main) {
        // A TreeMap keeps the entries ordered by id, and the equals check against Map.of ignores
        // order. An alarm without an "id" extra is stored under -1. If two alarms share an id, the
        // later one in the list overwrites the earlier one.
        Map<Integer, Long> alarms = new TreeMap<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1), alarm.triggerAtTime);
        }
        return alarms;
    }

    private static ScheduledAlarm alarm(ShadowAlarmManager alarmManager, int itemId) {
        for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == itemId) {
                return alarm;
            }
        }
        // Fails with a message naming the session instead of returning null.
        throw new AssertionError("no reminder for session " + itemId);
    }

    private static int count(String path) {
        int n = 0;
        for (String request : server.requests()) {
            // Matches the path anywhere in the request line, so query strings do not affect the
            // count.
            n += request.contains(path) ? 1 : 0;
        }
        return n;
    }

    /**
     * Depth-first search for the first view with the snackbar_text id. Returns null while no
     * snackbar is attached, which keeps the waitFor above polling.
     */
    private static TextView snackbarText(View root) {
        if (root.getId() == R.id.snackbar_text) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = snackbarText(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
