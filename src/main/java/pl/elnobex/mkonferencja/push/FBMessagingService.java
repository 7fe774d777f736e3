/*
 * Receives Firebase push messages and turns them into notifications, chat refreshes or survey
 * prompts. onMessageReceived dispatches on the data payload's "action": general notifications show
 * at once, article messages first reload articles, survey messages make sure the survey is stored
 * locally, and chat messages pass through handleChatMessage and handleIncomingMessage. Those two
 * may reload participants, rooms and messages before notifying. Chat notifications use the room id
 * as notification id, so a newer message from a room replaces the older one; general notifications
 * get random ids. Static state on ChatActivity and BaseActivity decides whether the user already
 * sees the content, in which case a broadcast or a snackbar replaces the system notification.
 */
package pl.elnobex.mkonferencja.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.BaseActivity;
import pl.elnobex.mkonferencja.activities.ChatActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.SurveyActivity;
import pl.elnobex.mkonferencja.chat.ChatManager;
import pl.elnobex.mkonferencja.chat.ChatRoom;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.ConfigCallback;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.SurveyApi;
import pl.elnobex.mkonferencja.model.Participant;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.RequestCallback;

public class FBMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logError("onMessageReceived " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppUtils.logError("Message data payload: " + remoteMessage.getData());


            final ArrayMap<String, String> data = (ArrayMap<String, String>) remoteMessage.getData();
            if (data == null)
                return;
            // Every handled action returns. Any other action, or none, falls through to the
            // notification-payload check below.
            final String action = data.get("action");
            // A switch on a null String throws NullPointerException, so a missing action is mapped
            // to "" and falls through to the notification-payload check.
            switch (action == null ? "" : action) {
                case "notification.VIEW":
                    try {
                        // The message field arrives URL-encoded and is decoded as UTF-8; "-1" is
                        // passed on as the id extra because this action carries no target item.
                        showNotification(data.get("title"), URLDecoder.decode(data.get("message"), "UTF-8"), action, "-1");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return;
                case "article.VIEW":
                    ConferenceDataLoader loader = new ConferenceDataLoader(getBaseContext());
                    // The notification is posted from the finish listener, so it appears only
                    // after the article fetch completes and can carry action_id for MainActivity
                    // to open.
                    loader.fetchArticles(new RequestQueue.RequestFinishedListener<JsonObjectRequest>() {
                        @Override
                        public void onRequestFinished(Request<JsonObjectRequest> response) {
                            try {
                                showNotification(data.get("title"), URLDecoder.decode(data.get("message"), "UTF-8"), action, data.get("action_id"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                case "survey.PUBLISH":
                    handleSurveyMessage(data);
                    return;
                case "chat.private.VIEW":
                case "chat.general.VIEW":
                    handleChatMessage(data);
                    return;
            }
        }
        // Reached for messages without data, and for data messages whose action matched no case;
        // the app name serves as the title.
        if (remoteMessage.getNotification() != null) {
            // Check if message contains a notification payload.
            AppUtils.logError("Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(getString(R.string.app_name), remoteMessage.getNotification().getBody(), "", "-1");
        }

    }

    /**
     * Does nothing for logged-out users. action_id holds the room id and createdBy the sender id;
     * Integer.parseInt throws NumberFormatException if either is missing or not numeric.
     */
    private void handleChatMessage(final ArrayMap<String, String> data) {
        final AccountApi api = new AccountApi(FBMessagingService.this);
        if (api.isLoggedIn()) {

            final ChatManager chatManager = new ChatManager(FBMessagingService.this, api.getSavedUser().id);
            final int roomId = Integer.parseInt(data.get("action_id"));
            final int createdBy = Integer.parseInt(data.get("createdBy"));
            if (createdBy == api.getSavedUser().id) return;// ignore own messages

            Participant sender;
            DatabaseHelper db = new DatabaseHelper(FBMessagingService.this);
            sender = db.getParticipant(createdBy);
            db.close();
            // An unknown sender, or one shown with the hidden nick, triggers a participant reload
            // first so the sender can be resolved locally; the message is handled after the reload
            // either way.
            if (sender == null || getString(R.string.hidden).equals(sender.nick)) {
                ConferenceDataLoader loader = new ConferenceDataLoader(FBMessagingService.this);
                loader.fetchParticipants(new RequestQueue.RequestFinishedListener<JsonObjectRequest>() {
                    @Override
                    public void onRequestFinished(Request<JsonObjectRequest> response) {
                        handleIncomingMessage(chatManager, roomId, data, api);
                    }
                });
            } else {
                handleIncomingMessage(chatManager, roomId, data, api);
            }
        }
    }

    /**
     * There are three paths. If the chat screen shows this room, only a refresh broadcast is sent
     * and no notification. If the room is not known locally, rooms are reloaded and then joined
     * (or, still unknown, only notified). Otherwise the room is joined directly.
     */
    private void handleIncomingMessage(final ChatManager chatManager, final int roomId, final ArrayMap<String, String> data, final AccountApi api) {
        final ChatRoom room = chatManager.getRoom(roomId);

        // The open chat screen refreshes itself from the broadcast, so no notification is posted
        // for the room the user is reading.
        if (ChatActivity.resumed && ChatActivity.roomId == roomId) { // refresh chat room
            Intent intent = new Intent("refresh-messages");
            LocalBroadcastManager.getInstance(FBMessagingService.this).sendBroadcast(intent);
        } else if (room == null) {
            chatManager.loadRooms(new RequestCallback<VolleyError>() {
                @Override
                public void onJsonResult(JSONObject json) {
                    ChatRoom room = chatManager.getRoom(roomId);
                    // A room the reload did not bring either is notified as the failed load is.
                    if (room == null) {
                        showDecodedNotification(data, null);
                        return;
                    }
                    // Type 0 rooms take the message title as their name, the same rule as in the
                    // direct path below.
                    if (room.type == 0) {
                        chatManager.renameRoom(room.id, data.get("title"));
                    }
                    joinChatRoom(chatManager, room, data);
                }

                @Override
                public void onResult(VolleyError error) {
                    // The room captured before the reload is always null on this branch, so the
                    // notification gets the default avatar and room id -1.
                    showDecodedNotification(data, room);
                }

                @Override
                public void onCancel() {
                    api.logout(1);
                }
            });
        } else {
            if (room.type == 0) { // use the message title as the room name
                chatManager.renameRoom(room.id, data.get("title"));
            }
            joinChatRoom(chatManager, room, data);
        }
    }

    /**
     * Ids fall in 10000 to 19999, so general notifications rarely replace each other; the same id
     * is the PendingIntent request code, which keeps each notification's extras apart.
     */
    private void showNotification(String title, String message, String action, String id) {
        Random random = new Random();
        int notificationId = random.nextInt(10000) + 10000;

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the intent be used once, so a second tap cannot reopen it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_mk)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void showNotificationWithAvatar(final String title, final String message, final ChatRoom room) {
        // Without a room or avatar URL the notification is posted at once with the bundled
        // placeholder image; room id -1 is used when room is null.
        if (room == null || AppUtils.isNullOrEmpty(room.avatar)) {
            showChatNotification(title, message, room == null ? -1 : room.id, BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_avatar));
            return;
        }
        // Avatar loading is posted to the main thread, and the notification is posted from the
        // loader's callback, with the placeholder when no bitmap arrives.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.displayWithFlagAndListener(null, room.avatar,
                        false, new ImageLoader.ImageCallback() {
                            @Override
                            public void onBitmapReady(ImageView image, Bitmap bitmap, boolean converted) {
                                if (bitmap == null) {
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_avatar);
                                }
                                showChatNotification(title, message, room.id, bitmap);
                            }
                        });
            }
        });

    }

    private void showChatNotification(String title, String message, int roomId, Bitmap icon) {
        if (icon != null) {
            // The large icon is cropped to a circle of size 42 before use.
            icon = AppUtils.toCircleBitmap(getBaseContext(), icon, 42);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action", "openChat");
        intent.putExtra("roomId", roomId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The room id is both the request code and the notification id, so room 7 always posts
        // under id 7 and a new message replaces the old one; all unknown rooms share id -1.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, roomId, intent,
                PendingIntent.FLAG_ONE_SHOT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_mk)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        notificationManager.notify(roomId, notificationBuilder.build());

    }

    /**
     * Any exception while decoding, for instance a malformed percent escape, falls back to an
     * empty message so a notification is still shown.
     */
    private void showDecodedNotification(ArrayMap<String, String> data, ChatRoom room) {
        try {
            showNotificationWithAvatar(data.get("title"), URLDecoder.decode(data.get("message"), "UTF-8"), room);
        } catch (Exception e) {
            showNotificationWithAvatar(data.get("title"), "", room);
        }
    }

    private void joinChatRoom(final ChatManager chatManager, final ChatRoom room, final ArrayMap<String, String> data) {
        // Fetches only messages newer than the last stored one. Every outcome posts the
        // notification, but only a successful load broadcasts "refresh-rooms" so open room lists
        // reload.
        chatManager.loadMessages(room.id, chatManager.getLastMessageTime(room.id), room.type, new RequestCallback() {
            @Override
            public void onJsonResult(JSONObject json) {
                Intent intent = new Intent("refresh-rooms");
                LocalBroadcastManager.getInstance(FBMessagingService.this.getBaseContext()).sendBroadcast(intent);
                showDecodedNotification(data, room);
            }

            @Override
            public void onResult(Object obj) {
                showDecodedNotification(data, room);
            }

            @Override
            public void onCancel() {
                showDecodedNotification(data, room);
            }
        });
    }


    /**
     * action_id holds the survey id. A survey missing locally is fetched first and notified
     * whether the fetch succeeds or fails; only a stored survey is marked published here.
     */
    private void handleSurveyMessage(ArrayMap<String, String> data) {
        final int surveyId = Integer.parseInt(data.get("action_id"));// survey id
        DatabaseHelper db = new DatabaseHelper(getBaseContext());
        if (db.getSurvey(surveyId) == null) {
            SurveyApi surveyApi = new SurveyApi(FBMessagingService.this);
            surveyApi.fetchSurveys(new ConfigCallback() {
                @Override
                public void onSuccess() {
                    showSurveyNotification(surveyId);
                }

                @Override
                public void onError(VolleyError error) {
                    showSurveyNotification(surveyId);
                }
            });
        } else {
            db.publishSurvey(surveyId);
            showSurveyNotification(surveyId);
        }
        // The database is closed right after the fetch is started; the fetch callbacks do not use
        // it.
        db.close();
    }

    private void showSurveyNotification(final int surveyId) {
        // With an activity in the foreground the prompt is a snackbar in its content view plus the
        // notification sound, not a system notification.
        if (BaseActivity.isActive) {
            final BaseActivity activity = BaseActivity.currentActivity.get();
            View view = activity.findViewById(android.R.id.content);
            Snackbar snackBar = Snackbar.make(view, getString(R.string.new_survey), Snackbar.LENGTH_LONG);

            TextView tv = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackBar.setActionTextColor(Color.WHITE);
            snackBar.setAction(getString(R.string.show), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The survey screen is started from the main looper; 100 is the request code
                    // the activity receives in its result callback.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, SurveyActivity.class);
                            intent.putExtra("surveyId", surveyId);
                            activity.startActivityForResult(intent, 100);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                        }
                    });
                }
            });
            snackBar.show();

            try { // play notification sound
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("action", "openSurvey");
            intent.putExtra("id", surveyId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The survey id keeps each survey's PendingIntent and extras distinct, while the fixed
            // notification id 3425 makes a newer survey notification replace the previous one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, surveyId, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            String message = getString(R.string.new_survey);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_mk)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(3425, notificationBuilder.build());
        }
    }
}
