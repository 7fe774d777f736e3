/*
 * Checks what the app does with data pushes: each push becomes a system notification, a snackbar,
 * refreshed data or nothing, and tapping a notification opens MainActivity on the right tab or
 * detail screen. push builds a RemoteMessage from key/value pairs and hands it directly to
 * FBMessagingService. notification polls the shadow NotificationManager until a notification with
 * the given content text appears, and tap fires that notification's intent and starts the
 * MainActivity it launched. Entries are put on the shared server fixture before each push, so the
 * fetches the push causes find them. Several cases depend on whether an activity is paused, so the
 * tests pause activities by hand.
 */
package pl.elnobex.mkonferencja.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.activities.ChatActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.NewsDetailActivity;
import pl.elnobex.mkonferencja.activities.SurveyActivity;
import pl.elnobex.mkonferencja.chat.ChatManager;
import pl.elnobex.mkonferencja.chat.ChatMessage;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.fragments.ChatRoomsFragment;
import pl.elnobex.mkonferencja.fragments.NewsFragment;
import pl.elnobex.mkonferencja.fragments.PushFragment;
import pl.elnobex.mkonferencja.model.Article;
import pl.elnobex.mkonferencja.model.Survey;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.mkonferencja.exodus.R;

/** Pushes delivered through the Firebase stand-in to the app's FBMessagingService, and the taps on their notifications. */
public class PushMessagesTest extends AppTestBase {

    /**
     * Arguments are read two at a time as key then value, so push("a", "1", "b", "2") adds a=1 and
     * b=2. An odd count throws ArrayIndexOutOfBoundsException when it reaches the last key.
     */
    static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("test@gcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // setupService creates a fresh service and runs its onCreate; the message then goes
        // straight to onMessageReceived, bypassing Firebase's own delivery.
        Robolectric.setupService(FBMessagingService.class).onMessageReceived(message.build());
    }

    static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Compares content text through String.valueOf, so a notification with no text is compared as
     * "null" instead of throwing. When several notifications match, the last one in the manager's
     * list is returned. The one-element array lets the lambda record the match, because a lambda
     * cannot assign to a local variable.
     */
    static Notification notification(String text) {
        Notification[] found = new Notification[1];
        waitFor("a notification \"" + text + "\"", () -> {
            for (Notification n : notifications()) {
                if (text.equals(String.valueOf(shadowOf(n).getContentText()))) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the notification and returns the MainActivity it opens. */
    static MainActivity tap(Notification n) throws Exception {
        // Sending the PendingIntent only records the started activity in the shadow application.
        // The test checks that the intent targets MainActivity, then starts that activity itself
        // with the same intent so its extras reach the activity.
        n.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return start(MainActivity.class, intent);
    }

    /**
     * Returns whatever fragment currently occupies the R.id.container slot, which is the tab the
     * activity shows.
     */
    static Fragment shownTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void notificationPushOpensPushTab() throws Exception {
        startApp(0);
        // The message value is URL-encoded, with %20 for spaces; the expected text on the next
        // line shows the app decodes it.
        push("action", "notification.VIEW", "title", "Zmiana sali", "message", "Panel%20w%20Sali%20B");
        Notification n = notification("Panel w Sali B");
        assertEquals("Zmiana sali", shadowOf(n).getContentTitle());
        MainActivity opened = tap(n);
        assertEquals("notification.VIEW", opened.getIntent().getStringExtra("action"));
        assertTrue(shownTab(opened) instanceof PushFragment);
    }

    @Test
    public void articlePushFetchesArticleAndOpensIt() throws Exception {
        startApp(0);
        // The article is stored before the push so that the fetch triggered by action_id 50 finds
        // it on the server.
        server.putEntry("devforum-2026", "article_items", Map.of("id", 50, "title", "Nowy artykuł",
                "short_description", "Krótko", "description", "<p>Treść</p>", "category_id", 1,
                "photo", "", "video", "", "publishedAt_ts", 1781000000));
        push("action", "article.VIEW", "action_id", "50", "title", "Nowy artykuł", "message", "Przeczytaj");
        MainActivity opened = tap(notification("Przeczytaj"));
        // The tap lands in MainActivity, which then starts the detail screen itself; that second
        // start is read here.
        Intent detail = nextStarted(opened);
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(50, ((Article) detail.getSerializableExtra("tag_article")).id);

        // an article the server does not have: the notification still comes and opens the news list
        push("action", "article.VIEW", "action_id", "51", "title", "Brak", "message", "Nieznany");
        assertTrue(shownTab(tap(notification("Nieznany"))) instanceof NewsFragment);
    }

    @Test
    public void surveyPushShowsSnackbarInFrontElseNotification() throws Exception {
        MainActivity main = startApp(0);
        // Survey 30 is published on the server and 31 is not; the foreground half and the
        // background half of the test each use one of them.
        server.putEntry("devforum-2026", "surveys", survey(30, true));
        server.putEntry("devforum-2026", "surveys", survey(31, false));

        // in front: the survey is fetched and a snackbar offers it
        push("action", "survey.PUBLISH", "action_id", "30");
        // The snackbar appears only after the survey has been fetched, so the test waits for it
        // instead of looking it up at once.
        waitFor("the survey snackbar", () -> main.findViewById(R.id.snackbar_action) != null);
        assertEquals(main.getString(R.string.new_survey),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        main.findViewById(R.id.snackbar_action).performClick();
        Intent survey = nextStarted(main);
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(30, survey.getIntExtra("surveyId", 0));

        // in the background: the stored, unpublished survey 31 is published and notified
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        push("action", "survey.PUBLISH", "action_id", "31");
        DatabaseHelper db = new DatabaseHelper(main);
        boolean published = false;
        // The flag is OR-ed over every published survey, so the order in which the database
        // returns them does not matter.
        for (Survey s : db.getPublishedSurveys()) published |= s.id == 31;
        db.close();
        assertTrue(published);
        // Found by its notification id rather than by content text.
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3425);
        assertNotNull(n);
        survey = nextStarted(tap(n));
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(31, survey.getIntExtra("surveyId", 0));
    }

    /**
     * Builds a server survey record with one question and an empty answer list. The id is reused
     * as the position and as the question id, so fixtures with different ids never collide.
     */
    static Map<String, Object> survey(int id, boolean published) {
        return Map.of("id", id, "name", "Ankieta " + id, "description", "", "position", id,
                "start_ts", 1781074800, "end_ts", 0, "published", published,
                "questions", List.of(Map.of("id", id, "question", "Jak było?", "type", 1, "position", 1, "answers", List.of())));
    }

    @Test
    public void chatPushLoadsMessagesAndOpensRoom() throws Exception {
        MainActivity main = startApp(0);
        // Chat pushes need a session. The user logged in here has user id 1, as
        // PushRegistrationTest asserts, which is why createdBy 1 below counts as the user's own
        // message.
        PushRegistrationTest.login(main, "anna.nowak@example.com", "Konferencja2026", true);
        // Reads what the app has stored for the chat, so the test can check that the push loaded
        // the new message.
        ChatManager chat = new ChatManager(main, 1);

        // own messages are ignored
        push("action", "chat.general.VIEW", "action_id", "1", "createdBy", "1", "title", "Ogólny", "message", "moja");
        // a message from piotr: the room's messages are loaded and a notification opens the room
        sendAs("piotr.kaminski@example.com", "Warsztaty2026", 1, "Cze%C5%9B%C4%87");
        // The message must already be on the server before this push, because the check two lines
        // down reads the message text the app loaded after the push.
        push("action", "chat.general.VIEW", "action_id", "1", "createdBy", "2", "title", "Ogólny", "message", "Cze%C5%9B%C4%87");
        Notification n = notification("Cześć");
        // A count of exactly one shows that the earlier own-message push produced no notification.
        assertEquals(1, notifications().size());
        assertEquals("Cześć", last(chat.getMessages(1)).message);
        MainActivity opened = tap(n);
        assertTrue(shownTab(opened) instanceof ChatRoomsFragment);
        Intent room = nextStarted(opened);
        assertEquals(ChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(1, room.getIntExtra("roomId", -1));

        // the room is open: it refreshes itself and no notification is shown
        ChatActivity open = start(ChatActivity.class, room);
        // With the room's activity running, a push for the same room must refresh that room
        // instead of notifying.
        sendAs("piotr.kaminski@example.com", "Warsztaty2026", 1, "drugi");
        push("action", "chat.general.VIEW", "action_id", "1", "createdBy", "2", "title", "Ogólny", "message", "drugi");
        waitFor("the open room to load the new message", () -> "drugi".equals(last(chat.getMessages(1)).message));
        assertTrue(notifications().isEmpty()); // the open room cancelled the first one; no new one came
        // Pausing the room's activity so the next push is handled with no room in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(open);

        // a room that the rooms reload does not bring: the notification still comes
        push("action", "chat.private.VIEW", "action_id", "99", "createdBy", "2", "title", "Piotr", "message", "obcy");
        // No assertion follows; the call's own wait fails if no notification with this text
        // appears.
        notification("obcy");
    }

    /**
     * An empty list yields a blank ChatMessage, so the polling lambdas can read .message without
     * first checking the list's size.
     */
    static ChatMessage last(List<ChatMessage> messages) {
        return messages.isEmpty() ? new ChatMessage() : messages.get(messages.size() - 1);
    }

    /** Another user's device sends a chat message to the server. */
    static void sendAs(String email, String password, int room, String text) throws Exception {
        // Gets an OAuth token through the password grant using the app's client id and secret,
        // then posts the message as that user. Only the e-mail is URL-encoded. The text is placed
        // into the JSON body exactly as given, which is why callers pass already percent-encoded
        // text such as "Cze%C5%9B%C4%87".
        String token = new JSONObject(http("GET", "/oauth/v2/token?client_id=" + AppConfig.clientId + "&client_secret="
                + AppConfig.clientSecret + "&grant_type=password&username=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + password, null)).getString("access_token");
        http("POST", "/api/1/user/devforum-2026/chat/message.json?access_token=" + token,
                "{\"room_id\":" + room + ",\"message\":\"" + text + "\"}");
    }

    /**
     * Builds the URL from the fixture server's base URL plus the path. Output is switched on only
     * when a body is given, and the whole response is read as UTF-8. No Content-Type header is
     * set.
     */
    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8"); // throws on an error status
    }

    @Test
    public void otherPayloadsShowPlainNotification() throws Exception {
        startApp(0);
        // None of these three pushes has an action. Only the gcm.n.body key supplies text, so the
        // third push, which has a title but no body, shows nothing; the count of 2 below proves
        // this.
        push("gcm.n.body", "Tylko treść");
        push("title", "bez akcji", "gcm.n.body", "Bez akcji");
        push("title", "bez akcji i bez treści");
        Notification n = notification("Tylko treść");
        notification("Bez akcji");
        assertEquals(2, notifications().size());
        // The body-only push carries no title, so the app's name is used as the notification
        // title.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(n).getContentTitle());
        MainActivity opened = tap(n);
        // For a push without an action, the action extra is an empty string, not null, and no push
        // tab is chosen.
        assertEquals("", opened.getIntent().getStringExtra("action"));
        assertFalse(shownTab(opened) instanceof PushFragment);
    }
}
