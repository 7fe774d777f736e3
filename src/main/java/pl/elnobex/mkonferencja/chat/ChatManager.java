/*
 * Talks to the chat endpoints of the server and keeps a per-user SQLite cache of rooms and
 * messages. loadRooms and loadMessages fetch JSON over Volley, turn each entry into a ChatRoom or
 * ChatMessage and store it through the inner ChatDatabase. sendMessage posts a new message but
 * writes nothing to the cache, so a sent message reaches the cache only through a later
 * loadMessages. All three network calls handle HTTP 401 the same way: they refresh the session
 * and, if that works, repeat the identical call; otherwise they report onCancel. The read methods
 * rebuild room titles and unread counts from cached rows each time they are called.
 */
package pl.elnobex.mkonferencja.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.config.BaseApiClient;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Participant;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mkonferencja.util.BaseApp;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.RequestCallback;
import pl.elnobex.mmlogin.auth.ResultCallback;
import pl.elnobex.mmlogin.auth.SessionManager;
import pl.elnobex.mmlogin.credentials.User;

public class ChatManager extends BaseApiClient {

    /**
     * Owner of this cache: it picks the database file name and the key under which the rooms
     * version is saved. The userId parameters of sendMessage and findRoom shadow this field and
     * are separate values.
     */
    private int userId;
    private ChatDatabase database;
    /**
     * Static, so every ChatManager instance shares one counter: each successful sendMessage adds
     * one, and each successful loadRooms resets it to 0.
     */
    public static int sentCount = 0;

    public ChatManager(Context ctx, int userId) {
        this.userId = userId;
        this.context = ctx;
        // Each user gets a separate database file, so a different userId opens a different cache
        // instead of mixing rows.
        this.database = new ChatDatabase(ctx, userId);
    }

    /*
     *   API
     */

    private ChatRoom parseRoom(JSONObject roomJson) {
        // Only opt getters are used, so missing numeric keys read as 0 rather than throwing.
        // messageCount here is the server's figure; readRoom later keeps only whether it was zero.
        ChatRoom room = new ChatRoom();

        room.id = roomJson.optInt("id");
        room.name = AppUtils.optString(roomJson, "name");
        room.type = roomJson.optInt("type");
        room.position = roomJson.optInt("position");
        room.messageCount = roomJson.optInt("messageCount");
        room.createdBy = roomJson.optInt("createdBy");
        room.interlocutor = roomJson.optInt("interlocutor");
        room.timestamp = roomJson.optInt("lastMessageDate_ts");

        // Each parsed room hands its version to saveMaxInt under a per-user key, and loadRooms
        // puts the value read back from that key into the next rooms URL.
        saveMaxInt(roomJson.optInt("version"), "CHAT_ROOMS_VERSION" + userId);

        return room;
    }

    private ChatMessage parseMessage(JSONObject messageJson) {

        ChatMessage message = new ChatMessage();

        message.id = messageJson.optInt("id");
        try {
            // Undoes the URL encoding applied in sendMessage, e.g. 'hi%20there' becomes 'hi
            // there'; on UnsupportedEncodingException the text stays null.
            message.message = URLDecoder.decode(AppUtils.optString(messageJson, "message"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        message.roomId = messageJson.optInt("room_id");
        // Downloaded rows always start unread, but saveMessage never overwrites an existing id, so
        // a message already marked read locally keeps its flag.
        message.read = 0;
        message.createdBy = messageJson.optInt("createdBy");
        message.timestamp = messageJson.optInt("createdAt_ts");

        return message;
    }


    /**
     * Fetches the room list and upserts every room into the cache before calling
     * onJsonResult(null); nothing is passed in the callback, so the caller reads the rooms back
     * with getRooms.
     */
    public void loadRooms(final RequestCallback callback) {
        try {
            // The saved version is part of the path, e.g. version 12 saved under
            // CHAT_ROOMS_VERSION7 gives .../chat/12/rooms.json for user 7, followed by the query
            // string from buildQueryString.
            String url = AppConfig.slugUserUrl + "/chat/" + getSavedInt("CHAT_ROOMS_VERSION" + userId) + "/rooms.json" + buildQueryString(context, true);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            AppUtils.logError(response.toString());

                            JSONArray rooms = response.optJSONArray("rooms");
                            for (int i = 0; i < rooms.length(); i++) {
                                JSONObject roomJson = rooms.optJSONObject(i);
                                ChatRoom room = parseRoom(roomJson);
                                database.saveRoom(room);
                            }
                            // The shared send counter is reset only after all returned rooms have
                            // been stored.
                            sentCount = 0;
                            if (callback != null) {
                                callback.onJsonResult(null);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A 401 with a response triggers a session refresh: success reruns
                            // loadRooms with the same callback, failure ends in onCancel. Errors
                            // without a network response, such as timeouts, take the else branch.
                            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                SessionManager sm = new SessionManager(context);
                                sm.refreshSession(new ResultCallback<VolleyError>() {
                                    @Override
                                    public void onJsonResult(JSONObject result) {
                                        loadRooms(callback);
                                    }

                                    @Override
                                    public void onResult(VolleyError error) {
                                        if (callback != null) {
                                            callback.onCancel();
                                        }
                                    }
                                });
                            } else {
                                // Any other failure is logged and reported as onResult(null), so
                                // the callback cannot tell which error occurred.
                                logError(error);
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }
                        }
                    });

            // Exceptions thrown while building or queueing the request are caught by the empty
            // handler below, and in that case the callback is never called.
            enqueueRequest(request, null);
        } catch (Exception e) { }

    }

    /**
     * Downloads one page of a room's messages and inserts each into the cache, leaving rows whose
     * id is already stored unchanged. The callback gets onJsonResult(null) once all rows are
     * written, and the caller reads them back with getMessages.
     */
    public void loadMessages(final int roomId, final int from, final int page, final RequestCallback callback) {
        JSONObject json = new JSONObject();
        try {
            // from goes in the POST body while roomId and page go in the path; a 401 retry repeats
            // the call with all three unchanged.
            json.put("from", from);
            json.put("device_type", "android");
            json.put("app_version", "1.6.2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example, room 5 and page 2 give .../chat/5/2/messages.json followed by the query
        // string.
        String url = AppConfig.slugUserUrl + "/chat/" + roomId + "/" + page + "/messages.json" + buildQueryString(context, true);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logError(response.toString());

                        JSONArray messages = response.optJSONArray("messages");
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject messageJson = messages.optJSONObject(i);

                            ChatMessage message = parseMessage(messageJson);
                            // saveMessage opens and closes the writable database for every row, so
                            // a page of n messages costs n open/close cycles.
                            database.saveMessage(message);
                        }
                        if (callback != null) {
                            callback.onJsonResult(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same 401 handling as loadRooms; a successful refresh requests the same
                        // room, from value and page again.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            SessionManager sm = new SessionManager(context);
                            sm.refreshSession(new ResultCallback<VolleyError>() {
                                @Override
                                public void onJsonResult(JSONObject result) {
                                    loadMessages(roomId, from, page, callback);
                                }

                                @Override
                                public void onResult(VolleyError error) {
                                    if (callback != null) {
                                        callback.onCancel();
                                    }
                                }
                            });
                        } else {
                            // Other failures are logged and reported as onResult(null).
                            logError(error);
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                    }
                });

        enqueueRequest(request, null);
    }

    /**
     * Posts one message. A roomId or userId of -1 leaves that field out of the body, so the body
     * can name an existing room, a user, or both. The response JSON goes to onJsonResult, and the
     * cache is not touched.
     */
    public void sendMessage(final int roomId, final String message, final int userId, final RequestCallback callback) {
        JSONObject json = new JSONObject();

        // Start time for the SEND log line; a 401 retry calls sendMessage again and takes a fresh
        // start time.
        long before = System.currentTimeMillis();

        try {
            // Spaces first become %20, which URLEncoder escapes to %2520; the last replace turns
            // that back into %20, so spaces go out as %20 instead of the '+' URLEncoder would
            // produce. Example: 'hi there' becomes 'hi%20there', then 'hi%2520there', then
            // 'hi%20there'.
            String encodedMessage = URLEncoder.encode(message.replace(" ", "%20"), "UTF-8").replace("%2520", "%20");
            json.put("message", encodedMessage);
            if (roomId != -1) {
                json.put("room_id", roomId);
            }
            if (userId != -1) {
                json.put("user_id", userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = AppConfig.slugUserUrl + "/chat/message.json" + buildQueryString(context, true);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logError(response.toString());

                        AppUtils.logError("SEND " + (System.currentTimeMillis() - before));


                        // Counted only on success; failed or cancelled sends leave sentCount
                        // unchanged.
                        sentCount++;

                        if (callback != null) {
                            callback.onJsonResult(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a successful refresh the retry encodes the original text again, not
                        // the already encoded string.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            SessionManager sm = new SessionManager(context);
                            sm.refreshSession(new ResultCallback<VolleyError>() {
                                @Override
                                public void onJsonResult(JSONObject result) {
                                    sendMessage(roomId, message, userId, callback);
                                }

                                @Override
                                public void onResult(VolleyError result) {
                                    if (callback != null) {
                                        callback.onCancel();
                                    }
                                }
                            });
                        } else {
                            // Unlike loadRooms and loadMessages, this branch does not log the
                            // error and hands the VolleyError itself to the callback.
                            if (callback != null) {
                                callback.onResult(error);
                            }
                        }
                    }
                });

        enqueueRequest(request, null);
    }

    /*
     *   DATABASE
     */

    public ChatRoom getRoom(int roomId) {
        // These pass-through methods only read or change what earlier loads cached; they make no
        // network call.
        return database.getRoom(roomId);
    }

    public ChatRoom findRoom(int userId, int interlocutorId) {
        // Matches the room between the two users whichever of them created it; see
        // ChatDatabase.findRoom.
        return database.findRoom(userId, interlocutorId);
    }

    public ArrayList<ChatRoom> getRooms() {
        return database.getRooms();
    }

    public ArrayList<ChatMessage> getMessages(int roomId) {
        return database.getMessages(roomId);
    }

    public int getLastMessageTime(int roomId) {
        return database.getLastMessageTime(roomId);
    }

    public void markRead(int roomId) {
        database.markRead(roomId);
    }

    public void renameRoom(int roomId, String name) {
        // The new name exists only in the cache: the next loadRooms that returns this room
        // replaces the whole row, name included.
        database.renameRoom(roomId, name);
    }

    /*
     *  CACHE DATABASE: ChatDatabase
     */

    private class ChatDatabase extends SQLiteOpenHelper {

        private final Context context;
        public final String databaseName;

        public ChatDatabase(Context context, int userId) {
            // The file name and version 4 passed here decide when onCreate or onUpgrade run;
            // databaseName holds the same name so reset can delete the file.
            super(context, BaseApp.DATABASE_NAME + userId, null, 4);
            databaseName = BaseApp.DATABASE_NAME + userId;
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // readRoom reads SELECT * rows by position, so the ChatRoom columns must stay in this
            // order. The ChatMessage id is the primary key, which is what makes saveMessage reject
            // an id already stored.
            database.execSQL("CREATE TABLE 'ChatRoom' ('id' integer PRIMARY KEY, 'name' text, 'type' integer, 'position' integer, "
                    + "'messageCount' integer, 'createdBy' integer, 'interlocutor' integer, 'timestamp' integer);");
            database.execSQL("CREATE TABLE 'ChatMessage' ('id' integer PRIMARY KEY, 'message' text, 'room_id' integer, 'createdBy' integer, "
                    + "'read' integer DEFAULT 0, 'timestamp' integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any schema older than 4 is dropped and created anew on the open connection, so all
            // cached rooms and messages are lost.
            if (oldVersion < 4) {
                database.execSQL("DROP TABLE IF EXISTS 'ChatRoom'");
                database.execSQL("DROP TABLE IF EXISTS 'ChatMessage'");
                onCreate(database);
            }
        }

        public void reset() {
            // Deletes the cache file, then creates an empty file under the same name, built from
            // the outer userId field; the new file is opened through the Context, not through this
            // helper.
            this.context.deleteDatabase(databaseName);
            this.context.openOrCreateDatabase(BaseApp.DATABASE_NAME + userId, 4, null);
        }

        // ROOM

        private void saveRoom(ChatRoom room) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", room.id);
            values.put("name", room.name);
            values.put("type", room.type);
            values.put("position", room.position);
            values.put("messageCount", room.messageCount);
            values.put("createdBy", room.createdBy);
            values.put("interlocutor", room.interlocutor);
            values.put("timestamp", room.timestamp);
            // replace inserts, or overwrites the row with the same id, so a room already cached is
            // replaced in full, including any local rename.
            db.replace("ChatRoom", null, values);
            db.close();
        }

        /**
         * Builds a room from a SELECT * row, so the column indices follow the CREATE TABLE order.
         * Each call runs two count queries against the same cache.
         */
        private ChatRoom readRoom(Cursor cursor, DatabaseHelper helper, User user) {
            ChatRoom room = new ChatRoom();
            room.id = cursor.getInt(0);
            room.name = cursor.getString(1);
            room.type = cursor.getInt(2);
            room.position = cursor.getInt(3);
            // empty comes from the server's messageCount as stored by saveRoom, not from local
            // rows.
            room.empty = (cursor.getInt(4) == 0);
            int readCount = countRead(room.id, user.id);
            // messageCount becomes the local unread count: for example, 10 cached messages, 3
            // marked read and 2 others written by the user give countRead 5, so messageCount is 5.
            room.messageCount = countMessages(room.id, user.id) - readCount;
            room.createdBy = cursor.getInt(5);
            room.interlocutor = cursor.getInt(6);
            room.timestamp = cursor.getInt(7);

            // private room: show the other participant's name and avatar
            if (room.type == 0) {
                // The other side is createdBy when the current user is the interlocutor, and
                // interlocutor otherwise; e.g. with createdBy 3, interlocutor 8 and user 8,
                // participant 3 is used.
                Participant other = helper.getParticipant(user.id == room.interlocutor ? room.createdBy : room.interlocutor);
                // Falls back to the participant's nick when firstName is empty.
                room.name = AppUtils.isNullOrEmpty(other.firstName) ? other.nick : other.firstName + " " + other.lastName;
                room.avatar = other.photo;
            }

            return room;
        }

        public ArrayList<ChatRoom> getRooms() {
            AccountApi api = new AccountApi(this.context);

            // The saved user drives the unread counts and picks which participant a private room
            // shows; the DatabaseHelper opened below is used for participant lookups and closed at
            // the end.
            User user = api.getSavedUser();
            DatabaseHelper helper = new DatabaseHelper(this.context);
            SQLiteDatabase database = this.getReadableDatabase();
            // Rows with a greater type come first, then newest timestamp first within each type,
            // so private rooms (type 0) sort after rooms with a greater type.
            Cursor cursor = database.rawQuery("SELECT * FROM ChatRoom ORDER BY type DESC, timestamp DESC", null);
            cursor.moveToFirst();
            ArrayList<ChatRoom> rooms = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                rooms.add(readRoom(cursor, helper, user));
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
            helper.close();
            return rooms;
        }

        public ChatRoom getRoom(int roomId) {
            AccountApi api = new AccountApi(this.context);

            User user = api.getSavedUser();
            DatabaseHelper helper = new DatabaseHelper(this.context);
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor cursor = database.rawQuery("SELECT * FROM ChatRoom WHERE id = ?", new String[]{String.valueOf(roomId)});
            cursor.moveToFirst();
            ChatRoom room = null;
            // id is the primary key, so at most one row matches; the result is null when the room
            // is not cached.
            while (!cursor.isAfterLast()) {
                room = readRoom(cursor, helper, user);
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
            helper.close();
            return room;
        }

        public ChatRoom findRoom(int userId, int interlocutor) {
            AccountApi api = new AccountApi(this.context);

            User user = api.getSavedUser();
            DatabaseHelper helper = new DatabaseHelper(this.context);
            SQLiteDatabase database = this.getReadableDatabase();
            // Matches either direction: for the pair (4, 9) it finds rooms with createdBy 4 and
            // interlocutor 9, or createdBy 9 and interlocutor 4. If several rows match, the last
            // one the cursor returns wins; null if none matches.
            Cursor cursor = database.rawQuery("SELECT * FROM ChatRoom WHERE (createdBy = ? AND interlocutor = ?)"
                    + " OR (createdBy = ? AND interlocutor = ?)", new String[]{String.valueOf(userId), String.valueOf(interlocutor), String.valueOf(interlocutor), String.valueOf(userId)});
            cursor.moveToFirst();
            ChatRoom room = null;
            while (!cursor.isAfterLast()) {
                room = readRoom(cursor, helper, user);
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
            helper.close();
            return room;
        }

        // MESSAGE

        private void saveMessage(ChatMessage message) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", message.id);
            values.put("message", message.message);
            values.put("room_id", message.roomId);
            values.put("createdBy", message.createdBy);
            values.put("read", message.read);
            values.put("timestamp", message.timestamp);
            try {
                // With CONFLICT_ABORT an insert with an existing id fails, and the catch below
                // logs it, so the stored row and its read flag stay as they were. The ADD MSG line
                // is logged only when the insert does not throw.
                db.insertWithOnConflict("ChatMessage", null, values, SQLiteDatabase.CONFLICT_ABORT);
                AppUtils.logError("ADD MSG "+message.id+" "+message.message);
            } catch (Exception e) {
                AppUtils.logError("ERROR MSG "+message.id+" "+message.message);
            }
            db.close();
        }

        public ArrayList<ChatMessage> getMessages(int roomId) {
            SQLiteDatabase database = this.getReadableDatabase();
            // Only text, author and timestamp are filled; id, roomId and read keep their default 0
            // in the returned objects. Rows come in ascending id order.
            Cursor cursor = database.rawQuery("SELECT message, createdBy, timestamp FROM ChatMessage WHERE room_id = ? ORDER BY id", new String[]{String.valueOf(roomId)});
            cursor.moveToFirst();
            ArrayList<ChatMessage> messages = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                ChatMessage message = new ChatMessage();
                message.message = cursor.getString(0);
                message.createdBy = cursor.getInt(1);
                message.timestamp = cursor.getInt(2);
                messages.add(message);
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
            return messages;
        }

        public int getLastMessageTime(int roomId) {
            SQLiteDatabase database = this.getReadableDatabase();
            // The last message is picked by highest id, not by highest timestamp; the result is 0
            // when the room has no cached messages.
            Cursor cursor = database.rawQuery("SELECT timestamp FROM ChatMessage WHERE room_id = ? ORDER BY id DESC LIMIT 1", new String[]{roomId + ""});
            cursor.moveToFirst();
            int timestamp = 0;
            while (!cursor.isAfterLast()) {
                timestamp = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
            return timestamp;
        }

        public void markRead(int roomId) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("read", 1);
            // Marks every message of the room read, the user's own included; countRead already
            // counts own messages, so marking them read does not change the unread figure.
            db.update("ChatMessage", values, "room_id = ?", new String[]{String.valueOf(roomId)});
            db.close();
        }

        // counts messages that are read or were written by the given user
        public int countRead(int roomId, int userId) {
            SQLiteDatabase database = this.getReadableDatabase();
            // count(read) skips NULL values, but saveMessage always writes read, so this counts
            // the matching rows. A message that is both read and the user's own is counted once.
            Cursor cursor = database.rawQuery("SELECT count(read) FROM ChatMessage WHERE room_id = ? AND (read = 1 OR createdBy = ?)", new String[]{roomId + "", "" + userId});
            cursor.moveToFirst();
            int read = 0;
            while (!cursor.isAfterLast()) {
                read = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
            return read;
        }

        public int countMessages(int roomId, int userId) {
            SQLiteDatabase database = this.getReadableDatabase();
            // Counts every cached message of the room, read or not and whoever wrote it.
            Cursor cursor = database.rawQuery("SELECT count(read) FROM ChatMessage WHERE room_id = ?", new String[]{roomId + ""});
            cursor.moveToFirst();
            int messages = 0;
            while (!cursor.isAfterLast()) {
                messages = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
            return messages;
        }

        public void renameRoom(int roomId, String name) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", name);
            // Only the cached name changes, and for private rooms readRoom replaces the stored
            // name with the participant's name, so a rename does not show there.
            db.update("ChatRoom", values, "id = ?", new String[]{String.valueOf(roomId)});
            db.close();
        }

    }

}
