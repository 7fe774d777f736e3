/*
 * Tests the chat screens end to end against the stub server. The logged-in user works through
 * MainActivity's chat tab and ChatActivity, while the second user's side is played by direct HTTP
 * calls that get a password-grant token and post JSON. Each test starts the app and logs in
 * through the AppTestBase helpers. It then waits for server data and checks adapters, views,
 * toasts and the server's stored tables. The helpers at the bottom build room rows and read
 * message views the way the adapters draw them, and wrap HttpURLConnection for the server calls.
 */
package pl.elnobex.mkonferencja.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.activities.ChatActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.UserActivity;
import pl.elnobex.mkonferencja.push.FBMessagingService;
import pl.mkonferencja.exodus.R;

/**
 * Chat for a logged-in user (anna). The other side of a conversation (piotr) uses the
 * server from his own device, over HTTP.
 */
public class ChatTest extends AppTestBase {
    /**
     * Path for posting chat messages. With room_id the message goes into that room, with user_id
     * it goes to that user, and the reply's room_id names the room it landed in.
     */
    private static final String MESSAGES = "/api/1/user/devforum-2026/chat/message.json";

    @Test
    public void chatTabShowsRoomsWithUnreadCountsClearedWhenARoomIsRead() throws Exception {
        MainActivity main = startApp(0);
        logIn(main, true);
        String piotr = token(main, "piotr.kaminski@example.com", "Warsztaty2026");
        // Posted as the second user to user 1, the logged-in one. The text is percent-encoded
        // inside the JSON, and the reply's room_id is kept to match the push and the opened chat
        // below.
        int roomId = post(MESSAGES, piotr, "{\"message\":\"Hej%20Anna\",\"user_id\":1}").getInt("room_id");
        openTab(main, R.string.drawer_chat);
        ListView rooms = main.findViewById(R.id.listViewSpeakers);
        waitFor("the rooms from the server", () -> rooms.getAdapter().getCount() == 4); // 3 rooms and the footer
        // The two common rooms come first; the private room takes the other user's display name.
        assertEquals("General", roomText(rooms, 0, R.id.textViewRoomName));
        assertEquals("Ask the organisers", roomText(rooms, 1, R.id.textViewRoomName));
        assertEquals("Piotr Kamiński", roomText(rooms, 2, R.id.textViewRoomName));
        // the general room's row, recycled for Piotr's, loses the accent tint of its circle
        View recycled = rooms.getAdapter().getView(2, roomRow(rooms, 0), rooms);
        // A null color filter on the reused ImageView shows that the adapter clears the tint when
        // it binds a private room into a recycled view.
        assertNull(((ImageView) recycled.findViewById(R.id.imageViewRoomImage)).getColorFilter());

        // Feeds the messaging service a push as it would arrive for a private message. action_id
        // is the room from the post above and createdBy is the second user's id, so that room's
        // unread count should rise.
        Robolectric.setupService(FBMessagingService.class).onMessageReceived(new RemoteMessage.Builder("chat")
                .addData("action", "chat.private.VIEW").addData("action_id", "" + roomId).addData("createdBy", "2")
                .addData("title", "Piotr Kamiński").addData("message", "Hej%20Anna").build());
        // roomText builds a fresh row on each poll, so the wait sees the adapter's current count
        // rather than a stale on-screen child.
        waitFor("one unread message", () -> "1".equals(roomText(rooms, 2, R.id.textViewRoomCount)));

        // Clicking the private room's row starts ChatActivity with the room id as the roomId
        // extra; the test launches that intent itself.
        rooms.performItemClick(null, 2, 0);
        Intent open = nextStarted(main);
        assertEquals(roomId, open.getIntExtra("roomId", -1));
        ChatActivity chat = start(ChatActivity.class, open);
        // Opening the room marks it read, so the row's count view goes GONE; the row is rebuilt on
        // each poll for the same reason as above.
        waitFor("the count cleared", () -> View.GONE == roomRow(rooms, 2).findViewById(R.id.textViewRoomCount).getVisibility());
        RecyclerView list = chat.findViewById(R.id.recyclerViewChat);
        // The last message in the room is the pushed one, shown with its percent-encoding undone.
        assertEquals("Hej Anna", messageText(chat, list.getAdapter().getItemCount() - 1));
    }

    @Test
    public void roomShowsItsMessagesAndSendsANewOneAtOnce() throws Exception {
        MainActivity main = startApp(0);
        // The second user posts into room 1 before the logged-in user signs in, so the room holds
        // exactly one message when it opens.
        post(MESSAGES, token(main, "piotr.kaminski@example.com", "Warsztaty2026"), "{\"message\":\"Witam%20wszystkich\",\"room_id\":1}");
        logIn(main, true);
        openTab(main, R.string.drawer_chat);
        ListView rooms = main.findViewById(R.id.listViewSpeakers);
        // More than one entry means at least one room besides the footer has loaded.
        waitFor("the rooms from the server", () -> rooms.getAdapter().getCount() > 1);
        rooms.performItemClick(null, 0, 0);
        ChatActivity chat = start(ChatActivity.class, nextStarted(main));
        RecyclerView list = chat.findViewById(R.id.recyclerViewChat);
        waitFor("the room's messages", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Witam wszystkich", messageText(chat, 0));
        // The name view joins the sender's display name and job title on two lines.
        assertEquals("Piotr Kamiński\nTeam lead", ((TextView) messageView(chat, 0).findViewById(R.id.textViewChatName)).getText().toString());

        EditText edit = chat.findViewById(R.id.editTextChatMessage);
        // Counted before the empty send, so the final check proves that the two clicks stored
        // exactly one message.
        int stored = server.stored("chat_messages").size();
        View send = chat.findViewById(R.id.imageButtonChatSend);
        send.performClick();
        // An empty message is neither stored nor shown.
        waitFor("the send button back", () -> send.getVisibility() == View.VISIBLE);
        // Still only the first message: the empty click added nothing to the list.
        assertEquals(1, list.getAdapter().getItemCount());
        edit.setText("Dzień dobry, to ja");
        send.performClick();
        waitFor("the sent message in the list", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Dzień dobry, to ja", messageText(chat, 1));
        // A successful send clears the input.
        assertEquals("", edit.getText().toString());
        assertEquals(stored + 1, server.stored("chat_messages").size());
        // The server stores the typed text percent-encoded as UTF-8, with createdBy 1, the
        // logged-in user.
        assertTrue(server.stored("chat_messages").stream().anyMatch(m -> "Dzie%C5%84%20dobry%2C%20to%20ja".equals(m.get("message"))
                && "1".equals(String.valueOf(m.get("createdBy")))));
    }

    @Test
    public void newPrivateChatFromTheChatTab() {
        MainActivity main = startApp(0);
        logIn(main, true);
        openTab(main, R.string.drawer_chat);
        // The new-chat button shows a participant chooser, an AlertDialog reached through the
        // dialog found by the tag Dialog.
        main.findViewById(R.id.fabNewChat).performClick();
        AlertDialog choose = (AlertDialog) dialog(main, "Dialog").getDialog();
        assertEquals(main.getString(R.string.alert_choose_participant), shadowOf(choose).getTitle().toString());
        ListView people = find(choose.getWindow().getDecorView(), ListView.class);
        assertEquals(1, people.getAdapter().getCount()); // everyone but anna
        people.performItemClick(null, 0, 0);
        Intent open = nextStarted(main);
        // Choosing a person starts ChatActivity with receiverId rather than roomId, since no room
        // exists yet.
        assertEquals(2, open.getIntExtra("receiverId", -1));

        ChatActivity chat = start(ChatActivity.class, open);
        assertEquals("Piotr Kamiński", chat.getTitle().toString());
        ((EditText) chat.findViewById(R.id.editTextChatMessage)).setText("Cześć Piotr");
        chat.findViewById(R.id.imageButtonChatSend).performClick();
        // The test waits for the static ChatActivity.roomId to leave -1. That happens once the
        // first send has made the server create the room.
        waitFor("the new room", () -> ChatActivity.roomId != -1);
        // Values are compared through string concatenation, so their stored Java types don't
        // matter. createdBy followed by interlocutor must read 12 or 21, so the room joins users 1
        // and 2 in either order.
        assertTrue(server.stored("chat_rooms").stream().anyMatch(r -> ("" + r.get("id")).equals("" + ChatActivity.roomId)
                && ("" + r.get("createdBy") + r.get("interlocutor")).matches("12|21")));
        assertEquals("Cześć Piotr", messageText(chat, 0));
    }

    @Test
    public void sendingChecksLengthAndPrivacy() throws Exception {
        MainActivity main = startApp(0);
        Intent userScreen = logIn(main, true);
        Intent toPiotr = new Intent(main, ChatActivity.class).putExtra("receiverId", 2).putExtra("name", "Piotr Kamiński");
        ChatActivity chat = start(ChatActivity.class, toPiotr);
        EditText edit = chat.findViewById(R.id.editTextChatMessage);
        // new char[501] is all '\0', and replace turns it into 501 'a' characters, a length the
        // app refuses with the too-long toast.
        edit.setText(new String(new char[501]).replace('\0', 'a'));
        chat.findViewById(R.id.imageButtonChatSend).performClick();
        waitForToast(main.getString(R.string.error_message_to_long));

        String piotr = token(main, "piotr.kaminski@example.com", "Warsztaty2026");
        // Posting isPublic false makes the second user private, so a message to that user is
        // refused with the private-user toast.
        post("/api/1/user/devforum-2026/user.json", piotr, "{\"isPublic\":false}");
        try {
            edit.setText("Hej");
            chat.findViewById(R.id.imageButtonChatSend).performClick();
            waitForToast(main.getString(R.string.error_user_is_private));
        } finally {
            // The finally block makes the user public again even when the toast never shows and
            // the wait fails.
            post("/api/1/user/devforum-2026/user.json", piotr, "{\"isPublic\":true}");
        }

        // Logs out through the user screen that the login returned, then logs back in as
        // non-public. The steps below check that such a user can start no chat.
        start(UserActivity.class, userScreen).findViewById(R.id.buttonUserLogout).performClick();
        logIn(main, false);
        openTab(main, R.string.drawer_chat);
        main.findViewById(R.id.fabNewChat).performClick();
        assertEquals(main.getString(R.string.alert_user_public), ShadowToast.getTextOfLatestToast());
        ChatActivity privateChat = start(ChatActivity.class, toPiotr);
        ((EditText) privateChat.findViewById(R.id.editTextChatMessage)).setText("Hej");
        // A private chat opened directly by intent is refused the same way when sending.
        privateChat.findViewById(R.id.imageButtonChatSend).performClick();
        assertEquals(main.getString(R.string.alert_user_public), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    /** Anna logs in through the drawer with the given public flag; returns the user screen opened next. */
    private static Intent logIn(MainActivity main, boolean isPublic) {
        return logIn(main, "anna.nowak@example.com", "Konferencja2026", isPublic);
    }

    /** A row of the rooms list as the app's adapter draws it. */
    private static View roomRow(ListView rooms, int position) {
        // A null convertView makes the adapter inflate and bind a new row on every call, so
        // repeated reads see current data.
        return rooms.getAdapter().getView(position, null, rooms);
    }

    private static String roomText(ListView rooms, int position, int id) {
        return ((TextView) roomRow(rooms, position).findViewById(id)).getText().toString();
    }

    /** The text of the message at the position, as the list shows it on screen. */
    private static String messageText(ChatActivity chat, int position) {
        return ((TextView) messageView(chat, position).findViewById(R.id.textViewChatMessage)).getText().toString();
    }

    private static View messageView(ChatActivity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.recyclerViewChat);
        // findViewHolderForAdapterPosition gives null until the RecyclerView has laid out that
        // position, so it is polled before the item view is read.
        waitFor("message " + position + " on screen", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitForToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Piotr's own device: an access token from the server's password grant. */
    private static String token(MainActivity main, String email, String password) throws IOException, JSONException {
        // Takes the client id and secret from the app's own string resources and returns the
        // access_token of the JSON reply.
        return call("GET", "/oauth/v2/token?grant_type=password&client_id=" + main.getString(R.string.clientIdProd)
                + "&client_secret=" + main.getString(R.string.clientSecretProd) + "&username=" + email
                + "&password=" + password, null).getString("access_token");
    }

    private static JSONObject post(String path, String token, String json) throws IOException, JSONException {
        // The token travels as the access_token query parameter, not as a header.
        return call("POST", path + "?access_token=" + token, json);
    }

    private static JSONObject call(String method, String path, String json) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            // setDoOutput and the content type must be set before getOutputStream; closing the
            // stream ends the body before the reply is read.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for an error status, so a failed call fails the
        // test. Otherwise the whole body is read as one UTF-8 JSON object.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
