/*
 * One conversation with another user. onCreate resolves the room from the intent's roomId, or by
 * looking up the pair of users; if neither finds one, it falls back to an unsaved placeholder room
 * with id -1. It then marks the room read, cancels its notification and shows the messages
 * ChatManager has stored locally. loadMessages fetches new messages from the server, re-reads the
 * local list and refreshes the adapter; it runs at start, on pull-to-refresh and on each
 * "refresh-messages" broadcast. Sending posts the typed text and appends the confirmed message to
 * the list, and the first send in a new room adopts the room id the server returns.
 */
package pl.elnobex.mkonferencja.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.adapter.ChatAdapter;
import pl.elnobex.mkonferencja.chat.ChatManager;
import pl.elnobex.mkonferencja.chat.ChatMessage;
import pl.elnobex.mkonferencja.chat.ChatRoom;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.RequestCallback;
import pl.elnobex.mmlogin.credentials.User;

public class ChatActivity extends BaseActivity {
    /**
     * Static so other code can tell which room is open; each onCreate overwrites it, and -1 means
     * the room has no id yet.
     */
    public static int roomId = -1;
    /**
     * True only between onResume and onPause of a chat screen.
     */
    public static boolean resumed = false;
    /**
     * User id of the other party; it stays -1 only until onCreate derives it from the room.
     */
    private int receiverId;
    private ChatAdapter adapter;
    private RecyclerView recyclerView;
    private ChatRoom room;
    private int roomType;
    private User currentUser;
    private SwipeRefreshLayout refreshLayout;
    private ArrayList<ChatMessage> messages;
    private LinearLayoutManager layoutManager;
    private ProgressBar sendProgress;
    private TextView emptyView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also reacts while the screen is
     * paused or in the background.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Play notification
            try {

                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }

            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText(R.string.no_chat_messages);
        emptyView.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        final AccountApi accountApi = new AccountApi(this);
        currentUser = accountApi.getSavedUser();
        // A missing roomId means the caller knows only the receiver, and the room is then looked
        // up by the pair of user ids.
        roomId = getIntent().getIntExtra("roomId", -1);
        receiverId = getIntent().getIntExtra("receiverId", -1);
        String name = getIntent().getStringExtra("name");

        final ChatManager chatManager = new ChatManager(this, currentUser.id);

        if (roomId == -1) {
            // Example: opened from a profile with receiverId 42 and no roomId, this asks for an
            // existing room between the current user and user 42.
            room = chatManager.findRoom(currentUser.id, receiverId);
        } else {
            room = chatManager.getRoom(roomId);
        }

        if (room == null) {
            // With no stored room, a placeholder with id -1 and type 0 is built; loadMessages does
            // not contact the server until a send returns a real room id.
            room = new ChatRoom();
            room.createdBy = currentUser.id;
            room.interlocutor = receiverId;
            room.name = name;
            room.id = -1;
            room.type = 0;
        }

        // A room stored under the hidden-name string takes the name passed in the intent, when one
        // was given.
        if (TextUtils.equals(room.name, getString(R.string.hidden)) && !TextUtils.isEmpty(name)) {
            room.name = name;
        }

        if (receiverId == -1) {
            // When the screen is opened by room id alone, the other party is whichever of
            // createdBy and interlocutor is not the current user; example: createdBy 7,
            // interlocutor 3, current user 3 gives receiverId 7.
            receiverId = room.interlocutor == currentUser.id ? room.createdBy : room.interlocutor;
        }

        // Copied back so the static field matches the resolved room, and it is still -1 for a
        // placeholder room.
        roomId = room.id;
        roomType = room.type;
        chatManager.markRead(roomId);

        // Notify listeners that the messages were read
        Intent intentMarkRead = new Intent("refresh-read");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentMarkRead);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification whose id equals this room's id.
        notificationManager.cancel(roomId);

        setTitle(room.name);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewChat);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        sendProgress = (ProgressBar) findViewById(R.id.progressBarSend);
        sendProgress.getIndeterminateDrawable().setColorFilter(ConfigManager.colorAccent, PorterDuff.Mode.MULTIPLY);
        sendProgress.setVisibility(View.INVISIBLE);

        // The local list is shown right away; loadMessages at the end of onCreate replaces it once
        // the server answers.
        messages = chatManager.getMessages(room.id);
        if (messages.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }

        adapter = new ChatAdapter(this, messages, currentUser);
        recyclerView.setAdapter(adapter);


        layoutManager.scrollToPosition(messages.size() - 1);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayoutChat);
        refreshLayout.setColorSchemeColors(ConfigManager.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessages();
            }
        });

        // When the layout's bottom edge moves (for example, when the soft keyboard opens), the
        // list jumps back to the last message so it stays in view.
        refreshLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                if (bottomWas != bottom) {
                    layoutManager.scrollToPosition(messages.size() - 1);
                }
            }
        });

        final EditText messageEdit = (EditText) findViewById(R.id.editTextChatMessage);
        messageEdit.getBackground().setColorFilter(ConfigManager.colorAccent, PorterDuff.Mode.SRC_ATOP);
        final ImageButton sendButton = (ImageButton) findViewById(R.id.imageButtonChatSend);
        sendButton.setColorFilter(ConfigManager.colorAccent);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users who are not public get a toast, and nothing is sent.
                if (!currentUser.isPublic) {
                    Toast.makeText(ChatActivity.this, getString(R.string.alert_user_public), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Taps are ignored while a send is in flight; the flag is cleared in onJsonResult
                // and onResult.
                if (sending) return;
                sending = true;
                sendButton.setVisibility(View.INVISIBLE);
                sendProgress.setVisibility(View.VISIBLE);
                // roomId is still -1 for a new conversation; the room_id in the response then
                // becomes the id used for later sends and loads.
                chatManager.sendMessage(roomId, messageEdit.getText().toString(), receiverId,
                        new RequestCallback<VolleyError>() {
                            @Override
                            public void onJsonResult(JSONObject jsonResult) {
                                sending = false;
                                if (jsonResult != null && jsonResult.has("room_id")) {
                                    roomId = jsonResult.optInt("room_id");
                                    room.id = roomId;
                                }
                                // The message is built locally from the edit text instead of being
                                // reloaded, so the text must be read here, before the field is
                                // cleared below.
                                ChatMessage msg = new ChatMessage();
                                msg.message = messageEdit.getText().toString();
                                msg.createdBy = currentUser.id;
                                // If "createdAt_ts" is missing, timestamp keeps its default.
                                try {
                                    msg.timestamp = jsonResult.getInt("createdAt_ts");
                                } catch (JSONException e) { }
                                msg.roomId = roomId;
                                // The sender's own message is stored as already read.
                                msg.read = 1;

                                msg.id = jsonResult.optInt("id");
                                messages.add(msg);
                                adapter.notifyItemInserted(messages.size() - 1);
                                messageEdit.setText(null);
                                layoutManager.scrollToPosition(messages.size() - 1);
                                sendButton.setVisibility(View.VISIBLE);
                                sendProgress.setVisibility(View.INVISIBLE);
                                // Keeps the empty-state label consistent with the list, as in
                                // onCreate and loadMessages.
                                if (messages.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    emptyView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onCancel() {
                                accountApi.logout(1);
                            }

                            @Override
                            public void onResult(VolleyError error) {
                                sending = false;
                                sendButton.setEnabled(true);
                                sendButton.setVisibility(View.VISIBLE);
                                sendProgress.setVisibility(View.INVISIBLE);
                                // A null parse result means there was no readable response, which
                                // is reported as a connection error; otherwise the whole response
                                // text is searched for the substrings "952" and "1008", and any
                                // other error shows no toast.
                                JSONObject response = AppUtils.parseResponse(error);
                                if (response == null) {
                                    Toast.makeText(ChatActivity.this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (response.toString().contains("952")) {
                                        Toast.makeText(ChatActivity.this, getString(R.string.error_message_to_long), Toast.LENGTH_SHORT).show();
                                    } else if (response.toString().contains("1008")) {
                                        Toast.makeText(ChatActivity.this, getString(R.string.error_user_is_private), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
            }
        });
        loadMessages();
        // Registered only after the first load has started, so broadcasts arriving earlier in
        // onCreate are missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("refresh-messages"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }


    /**
     * Send guard shared by the click handler and both send callbacks.
     */
    private boolean sending = false;
    /**
     * Fetches messages for the current room and then re-reads the whole list from ChatManager; a
     * room with id -1 has nothing to fetch, so the method only stops the spinner.
     */
    private void loadMessages() {
        if (room.id == -1) {
            // Posted to the view's message queue so the refreshing state changes after the current
            // work finishes, including when this runs during onCreate.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
            return;
        }
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        final ChatManager chatManager = new ChatManager(ChatActivity.this, currentUser.id);
        // Passes the time of the latest locally stored message and the room type, along with the
        // room id.
        chatManager.loadMessages(room.id, chatManager.getLastMessageTime(room.id), roomType, new RequestCallback<VolleyError>() {
            @Override
            public void onJsonResult(JSONObject jsonResult) {
                messages = chatManager.getMessages(room.id);
                // Both the field and the adapter get the new list, so later sends append to the
                // same list the adapter shows.
                adapter.messages = messages;
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                layoutManager.scrollToPosition(messages.size() - 1);
                // Messages that just arrived are on screen, so the room is marked read again and
                // listeners are notified.
                chatManager.markRead(roomId);
                // Notify listeners that the messages were read
                Intent intentMarkRead = new Intent("refresh-read");
                LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(intentMarkRead);
                if (messages.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancel() {
                new AccountApi(getBaseContext()).logout(1);
            }

            @Override
            public void onResult(VolleyError error) {
                // On a failed fetch the spinner stops and the current list stays on screen.
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
