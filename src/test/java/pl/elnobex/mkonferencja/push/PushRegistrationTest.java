/*
 * Checks three things: the device's FCM token reaches the server with the logged-in user's id,
 * group and device type; a changed token is sent again either at the next start or through
 * FBIDService; and FCM topic subscriptions follow the login state. Registrations are observed in
 * the devices stored by the server fixture and by counting POST requests to the push endpoint.
 * cachedToken reads the preference holding the last token the app saw accepted. PushMessagesTest
 * reuses login to get a session.
 */
package pl.elnobex.mkonferencja.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.UserActivity;
import pl.mkonferencja.exodus.R;

/** Token registration with the server and the FCM topics. */
public class PushRegistrationTest extends AppTestBase {

    /** Logs in through the login screen, as the drawer's login entry does; returns the user screen opened after it. */
    static UserActivity login(MainActivity main, String email, String password, boolean isPublic) {
        // logIn performs the login and returns the intent the app starts afterwards. Asserting on
        // that intent makes a failed login fail here rather than in a later step.
        Intent user = logIn(main, email, password, isPublic);
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        return start(UserActivity.class, user);
    }

    static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    /**
     * Linear search of the stored device records by token. Returns null when the server has no
     * such record, which keeps the waitFor conditions polling.
     */
    static Map<String, Object> device(String token) {
        for (Map<String, Object> d : server.stored("devices")) {
            if (token.equals(d.get("device_token"))) return d;
        }
        return null;
    }

    static long pushCalls() {
        // Counts every request with this method and path prefix. Comparing the count before and
        // after a step shows whether that step sent a registration.
        return server.requests().stream().filter(r -> r.startsWith("POST /api/1/push.json?access_token=")).count();
    }

    @Test
    public void tokenRegisteredAtLoginAndOnRefresh() throws Exception {
        // Counted before startApp, so the assertion after it covers every request the start sends.
        long calls = pushCalls();
        MainActivity main = startApp(0);
        assertEquals(calls, pushCalls()); // no session, nothing sent
        login(main, "anna.nowak@example.com", "Konferencja2026", true);
        String first = FirebaseInstanceId.getInstance().getToken();
        waitFor("the device registered at login", () -> device(first) != null);
        Map<String, Object> d = device(first);
        assertEquals(1, ((Number) d.get("user_id")).intValue());
        assertEquals(main.getString(R.string.group_id), d.get("group_id"));
        assertEquals("android", d.get("device_type"));

        // a new token is announced to FBIDService (INSTANCE_ID_EVENT), which registers it
        FirebaseInstanceId.getInstance().deleteInstanceId();
        // Deleting the instance id makes Firebase start a service. Resolving that intent proves it
        // reaches FBIDService before the test runs the service by hand.
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FBIDService.class.getName(), main.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // startCommand runs the service as if the system had delivered the event; the token read
        // after it is the new one.
        Robolectric.buildService(FBIDService.class, event).create().startCommand(0, 1);
        String second = FirebaseInstanceId.getInstance().getToken();
        waitFor("the refreshed token registered", () -> device(second) != null);
        assertEquals(1, ((Number) device(second).get("user_id")).intValue());
    }

    @Test
    public void startWithSavedSessionRegistersOnlyChangedToken() throws Exception {
        MainActivity main = startApp(0);
        login(main, "anna.nowak@example.com", "Konferencja2026", true);
        String first = FirebaseInstanceId.getInstance().getToken();
        // the server stores the device before the app has its answer; the app skips a token only once it has it
        waitFor("the registration at login answered", () -> device(first) != null && first.equals(cachedToken()));
        Object id = device(first).get("id");
        Application app = RuntimeEnvironment.getApplication();

        // the token changed while the app was not running; the next start sends old and new token,
        // and the server moves its device record to the new one
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String second = FirebaseInstanceId.getInstance().getToken();
        // Calling onCreate again on the same application replays a process start.
        app.onCreate();
        waitFor("the device moved to the new token", () -> device(second) != null && second.equals(cachedToken()));
        // The unchanged record id shows the server moved the existing device record to the new
        // token rather than creating a new one.
        assertEquals(id, device(second).get("id"));
        assertEquals(null, device(first));

        // another start with the same token and session sends nothing
        long calls = pushCalls();
        app.onCreate();
        long until = System.currentTimeMillis() + 1500; // time for a wrongly sent request to arrive
        // The condition turns true only once the deadline has passed, so this is a fixed wait of
        // about 1.5 s.
        waitFor("the start's requests", () -> System.currentTimeMillis() > until);
        assertEquals(calls, pushCalls());
    }

    /** The token the app last saw the server accept. */
    static String cachedToken() {
        // Returns an empty string when nothing is stored, so a comparison with a real token stays
        // false until a registration has been saved.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("GCM_TOKEN", "");
    }

    @Test
    public void topicsFollowLogin() {
        MainActivity main = startApp(0);
        // Before login, the exact set contains only the language and general topics, which also
        // proves no chat topic is joined.
        assertEquals(Set.of("mkonferencja__en_android", "mkonferencja_general_android"), topics());

        UserActivity user = login(main, "anna.nowak@example.com", "Konferencja2026", true);
        assertTrue(topics().contains("devforum-2026_chat_android"));

        // logged out, the next start leaves the chat topic
        user.findViewById(R.id.buttonUserLogout).performClick();
        // The chat topic is left at the next start, not at logout, so a start is replayed before
        // the check.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(Set.of("mkonferencja__en_android", "mkonferencja_general_android"), topics());
    }
}
