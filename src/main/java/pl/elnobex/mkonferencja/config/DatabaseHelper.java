/*
 * Keeps a conference app's content in a local SQLite database and reads it back as model objects.
 * onCreate builds the schema once. Most entities then get a save that writes INSERT OR REPLACE on
 * the primary key, a delete by id, and reads that copy Cursor columns by index into new objects.
 * Some reads query again per row: agenda items load speakers, surveys load questions and answers,
 * and partner types load partners packed into rows. Agenda reads join rooms, categories and
 * favorites, bound rows by a start-time window and group them into days. Writes can be batched
 * between beginTransaction and commitTransaction, since every method shares the helper's database
 * handle.
 */
package pl.elnobex.mkonferencja.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.model.Agenda;
import pl.elnobex.mkonferencja.model.AgendaCategory;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.model.Answer;
import pl.elnobex.mkonferencja.model.Article;
import pl.elnobex.mkonferencja.model.ArticleCategory;
import pl.elnobex.mkonferencja.model.Contact;
import pl.elnobex.mkonferencja.model.Conference;
import pl.elnobex.mkonferencja.model.ConferenceSummary;
import pl.elnobex.mkonferencja.model.Hotel;
import pl.elnobex.mkonferencja.model.Material;
import pl.elnobex.mkonferencja.model.PushMessage;
import pl.elnobex.mkonferencja.model.Participant;
import pl.elnobex.mkonferencja.model.Partner;
import pl.elnobex.mkonferencja.model.PartnerGroup;
import pl.elnobex.mkonferencja.model.PartnerType;
import pl.elnobex.mkonferencja.model.Photo;
import pl.elnobex.mkonferencja.model.Place;
import pl.elnobex.mkonferencja.model.Question;
import pl.elnobex.mkonferencja.model.Room;
import pl.elnobex.mkonferencja.model.Speaker;
import pl.elnobex.mkonferencja.model.Survey;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;

/**
 * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or getWritableDatabase
 * call and then hands back the same open connection. So every method below shares one handle and
 * one transaction state.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Held only so getParticipant can load the localized placeholder nick for a participant that
     * is not stored.
     */
    private Context context;

    /**
     * Opens the file named by AppConfig.dbPath followed by AppConfig.dbName, with schema version
     * 22. The two strings are concatenated with nothing placed between them.
     */
    public DatabaseHelper(Context context) {
        super(context, AppConfig.dbPath + AppConfig.dbName, null, 22);
        // The field is static, so the path written by the latest instance built with this
        // constructor is visible to any code reading DatabaseHelper.databaseName, even without an
        // instance.
        databaseName = AppConfig.dbPath + AppConfig.dbName;
        this.context = context;
    }

    /**
     * Opens a separate database named "groups" in the app's default database location. It has the
     * same version and therefore gets the same onCreate schema. The boolean is never read, and
     * databaseName is left as it was.
     */
    public DatabaseHelper(Context context, boolean groups) {
        super(context, "groups", null, 22);
        this.context = context;
    }

    /**
     * Null until the first constructor runs; the "groups" constructor never sets it.
     */
    public static String databaseName;

    /**
     * SQLiteOpenHelper calls this only when the file has no schema yet, on its first open. Every
     * table is created in this single pass, so schema changes made here reach only files created
     * from scratch.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
//conferences
        db.execSQL(
                "CREATE TABLE 'conferences' ('slug' text PRIMARY KEY, 'name' text, 'startDate' text, 'endDate' text);");
//main
        db.execSQL(
                "CREATE TABLE 'Address' ('id' integer PRIMARY KEY AUTOINCREMENT, 'buildingNumber' text, 'latitude' real, 'longitude' real, 'city' string, 'country' text, 'email' text, 'link' text, 'localNumber' text, 'name' text, 'phone' text, 'postalCode' text, 'street' text);");

        // filter defaults to 1, so a category shows in filtered agenda lists until
        // setAgendaCategoryFilter writes 0. saveAgendaCategory never puts this column.
        db.execSQL(
                "CREATE TABLE 'AgendaCategories' ('id' integer PRIMARY KEY AUTOINCREMENT, 'position' integer, 'name' text, 'color' text, 'filter' integer DEFAULT 1);");

        // start and end hold Unix seconds, since the readers multiply them by 1000 to make Date
        // values. ratable, showRate and askable store 0 or 1 and are read back as booleans by
        // comparing with 1.
        db.execSQL(
                "CREATE TABLE 'AgendaItems' ('id' integer PRIMARY KEY AUTOINCREMENT, 'categoryId' integer, 'roomId' integer, 'additionalSpeakers' text, 'title' text, 'descriptionText' text, 'end' integer, 'start' integer, 'ratable' integer, 'showRate' integer, 'askable' integer, 'speakerType' integer DEFAULT 1);");

        // getConference keeps the last row it reads, so the code uses this table as if it held a
        // single conference.
        db.execSQL(
                "CREATE TABLE 'Conference' ('id' integer PRIMARY KEY AUTOINCREMENT, 'descriptionText' text, 'endDate' text, 'link' text, 'name' string, 'socialFacebook' text, 'socialGoogle' text, 'socialTwitter' text, 'socialLinkedIn' text, 'socialEmail' text, 'socialYouTube' text, 'socialInstagram' text, 'startDate' text);");

        // type and position are plain integers; getContacts orders by position and returns type
        // unchanged.
        db.execSQL(
                "CREATE TABLE 'Contact' ('id' integer PRIMARY KEY AUTOINCREMENT, 'position' integer, 'descriptionText' text, 'email' text, 'name' string, 'phone' text, 'photo' text, 'type' integer,'additionalDescription' text);");

        // inList = 1 is what the speaker list and search queries require. Speakers with any other
        // value are reached only through their agenda items.
        db.execSQL(
                "CREATE TABLE 'Speaker' ('id' integer PRIMARY KEY AUTOINCREMENT, 'position' integer, 'descriptionText' text, 'name' text, 'photo' string, 'title' text, 'inList' integer, 'socialFacebook' text, 'socialTwitter' text, 'socialGoogle' text, 'socialLinkedIn' text, 'socialEmail' text, 'socialYouTube' text, 'socialInstagram' text,'firstName' text,'lastName' text,'prefix' text);");

        // Links speakers to speaker categories. There is no key or unique constraint, so the same
        // pair can be stored more than once.
        db.execSQL("CREATE TABLE 'SpeakerToCategory' ('idSpeaker' integer, 'idCategorySpeaker' integer);");
        // id has no AUTOINCREMENT, so the value always comes from the caller of
        // saveSpeakerCategory.
        db.execSQL("CREATE TABLE 'SpeakerCategory' ('id' integer PRIMARY KEY, 'position' integer, 'name' text);");

        // Read back by four methods that all list the same fourteen columns in the same order and
        // copy them by index.
        db.execSQL(
                "CREATE TABLE 'Participant' ('id' integer PRIMARY KEY AUTOINCREMENT, 'nick' text, 'firstName' text, 'lastName' text, 'title' string, 'bio' string, 'photo' text, 'socialFacebook' text, 'socialTwitter' text, 'socialGoogle' text, 'socialLinkedIn' text, 'socialEmail' text, 'socialYoutube' text, 'socialInstagram' text);");

        // publishedAt is an integer that getArticles sorts descending, so the largest value comes
        // first.
        db.execSQL(
                "CREATE TABLE 'Article' ('id' integer PRIMARY KEY AUTOINCREMENT, 'title' text, 'short_description' text, 'description' text, 'category_id' integer, 'photo' text, 'publishedAt' int, 'video' text);");
        // showPublishedDate is stored and returned as a raw integer rather than converted to a
        // boolean.
        db.execSQL(
                "CREATE TABLE 'ArticleCategory' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'position' integer, 'showPublishedDate' integer);");

        // A row may carry a photo, a video or both; getPhotos lists rows by id, highest first.
        db.execSQL("CREATE TABLE 'Photo' ('id' integer PRIMARY KEY AUTOINCREMENT, 'title' text, 'photo' text, 'video' text);");

        // publishAt holds Unix seconds and is compared against the current time in
        // getDueNotifications.
        db.execSQL(
                "CREATE TABLE 'Notification' ('id' integer PRIMARY KEY AUTOINCREMENT, 'title' text, 'message' text, 'publishAt' integer);");

        // The composite primary key makes each item–speaker pair unique, so replacing an existing
        // pair still leaves one row.
        db.execSQL(
                "CREATE TABLE 'AgendaItemsSpeakers' ('id_agendaItem' INTEGER NOT NULL , 'id_speaker' INTEGER NOT NULL , PRIMARY KEY ('id_agendaItem', 'id_speaker'))");

        // partnerTypeId points at PartnerType.id and is the only way getPartnerGroups gathers
        // partners under a type.
        db.execSQL(
                "CREATE TABLE 'Partner' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'description' text, 'partnerTypeId' integer, 'photo' text, 'position' integer, 'link' text, 'socialFacebook' text, 'socialTwitter' text, 'socialGoogle' text, 'socialLinkedIn' text, 'socialEmail' text, 'socialYouTube' text, 'socialInstagram' text);");

        // grid is the number of partners per row built by getPartnerGroups. priority is copied
        // onto the type's header and every one of its rows.
        db.execSQL("CREATE TABLE 'PartnerType' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'position' integer, 'grid' integer, 'priority' integer);");

        // A hotel's address is flattened into the hotel's own columns. The address name goes to
        // addressName so it does not clash with the hotel's name.
        db.execSQL(
                "CREATE TABLE 'Hotel' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'description' text, 'position' integer, 'buildingNumber' text, 'latitude' real, 'longitude' real, 'city' string, 'country' text, 'email' text, 'link' text, 'localNumber' text, 'addressName' text, 'phone' text, 'postalCode' text, 'street' text);");

        // position orders rooms in the room-sorted agenda view of getFilteredAgendaItems.
        db.execSQL("CREATE TABLE 'Room' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'position' int);");

        // This table and Question, Answer and Material have no AUTOINCREMENT, so ids come from the
        // caller. published becomes 1 through publishSurvey or through a saved survey that carries
        // it.
        db.execSQL("CREATE TABLE 'Survey' ('id' integer PRIMARY KEY, 'name' text, 'position' integer, 'description' text, 'startDate' integer, 'endDate' integer, 'published' integer);");

        // Questions belong to a survey through surveyId; deleteQuestionsForSurvey removes them by
        // that column.
        db.execSQL("CREATE TABLE 'Question' ('id' integer PRIMARY KEY, 'surveyId' integer, 'question' text, 'questionType' integer, 'position' integer);");

        db.execSQL("CREATE TABLE 'Answer' ('id' integer PRIMARY KEY, 'questionId' integer, 'answer' text, 'position' integer);");

        // showInGeneral selects the general materials list; agendaItemId ties a material to a
        // single agenda item.
        db.execSQL("CREATE TABLE 'Material' ('id' integer PRIMARY KEY, 'name' text, 'url' text, 'showInGeneral' integer, 'onlyLogged' integer, 'size' text, 'agendaItemId' integer);");

        // idAgendaItem is UNIQUE, so an agenda item can be favorite only once. The presence of a
        // row is the favorite flag itself.
        db.execSQL(
                "CREATE TABLE 'AgendaFavorites' ('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'idAgendaItem' INTEGER NOT NULL UNIQUE );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens a transaction on the shared writable connection. Every save or delete until
     * commitTransaction joins it, because those methods fetch the same connection. It must be
     * paired with commitTransaction on the same thread, or the connection stays inside the
     * transaction.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    /**
     * Ends the transaction opened by beginTransaction. Calling it with no transaction open makes
     * setTransactionSuccessful throw IllegalStateException.
     */
    public void commitTransaction() {
        SQLiteDatabase database = getWritableDatabase();
        // Success is marked before ending, so the writes since beginTransaction are committed.
        // Without it, endTransaction rolls them back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    /**
     * Keyed on slug: saving a summary whose slug already exists replaces that row, so there is at
     * most one summary per slug.
     */
    public void saveConferenceSummary(ConferenceSummary conference) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("slug", conference.slug);
        values.put("name", conference.name);
        values.put("startDate", conference.startDate);
        values.put("endDate", conference.endDate);

        database.replace("conferences", null, values);
    }

    /**
     * There is no ORDER BY, so the list follows SQLite's row order. An empty table gives an empty
     * list.
     */
    public ArrayList<ConferenceSummary> getConferenceSummaries() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery("SELECT slug, name, startDate, endDate FROM conferences", null);
        // moveToFirst on an empty cursor leaves it past the last row, so the loop body never runs.
        // Every reader below uses the same pattern.
        cursor.moveToFirst();
        ArrayList<ConferenceSummary> conferences = new ArrayList<ConferenceSummary>();
        while (!cursor.isAfterLast()) {
            ConferenceSummary c = new ConferenceSummary();
            c.slug = cursor.getString(0);
            c.name = cursor.getString(1);
            c.startDate = cursor.getString(2);
            c.endDate = cursor.getString(3);
            conferences.add(c);
            cursor.moveToNext();
        }
        cursor.close();
        return conferences;
    }

    /**
     * replace deletes any row with the same id and inserts the new one. All thirteen columns are
     * put, so the whole record is rewritten. The model's description field is stored in
     * descriptionText.
     */
    public void saveConference(Conference conference) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", conference.id);
        values.put("descriptionText", conference.description);
        values.put("endDate", conference.endDate);
        values.put("link", conference.link);
        values.put("name", conference.name);
        values.put("socialFacebook", conference.socialFacebook);
        values.put("socialGoogle", conference.socialGoogle);
        values.put("socialTwitter", conference.socialTwitter);
        values.put("socialLinkedIn", conference.socialLinkedIn);
        values.put("socialEmail", conference.socialEmail);
        values.put("socialYouTube", conference.socialYouTube);
        values.put("socialInstagram", conference.socialInstagram);
        values.put("startDate", conference.startDate);

        database.replace("Conference", null, values);
    }

    /**
     * Returns null when the table is empty. With several rows each pass overwrites conference, so
     * the last row read wins. SQLite matches the lower-case table name to Conference
     * case-insensitively.
     */
    public Conference getConference() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, descriptionText, endDate, link, name, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram, startDate FROM conference",
                        null);
        cursor.moveToFirst();
        Conference conference = null;
        while (!cursor.isAfterLast()) {
            conference = new Conference();
            conference.id = cursor.getInt(0);
            conference.description = cursor.getString(1);
            conference.endDate = cursor.getString(2);
            conference.link = cursor.getString(3);
            conference.name = cursor.getString(4);
            conference.socialFacebook = cursor.getString(5);
            conference.socialGoogle = cursor.getString(6);
            conference.socialTwitter = cursor.getString(7);
            conference.socialLinkedIn = cursor.getString(8);
            conference.socialEmail = cursor.getString(9);
            conference.socialYouTube = cursor.getString(10);
            conference.socialInstagram = cursor.getString(11);
            conference.startDate = cursor.getString(12);
            cursor.moveToNext();
        }
        cursor.close();
        return conference;
    }

    /**
     * place.id decides which Address row is replaced. Latitude and longitude go to real columns
     * and come back through getDouble.
     */
    public void saveAddress(Place place) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", place.id);
        values.put("buildingNumber", place.buildingNumber);
        values.put("latitude", place.latitude);
        values.put("longitude", place.longitude);
        values.put("city", place.city);
        values.put("country", place.country);
        values.put("email", place.email);
        values.put("link", place.link);
        values.put("localNumber", place.localNumber);
        values.put("name", place.name);
        values.put("phone", place.phone);
        values.put("postalCode", place.postalCode);
        values.put("street", place.street);

        database.replace("Address", null, values);
    }

    /**
     * Null when no address is stored; otherwise the last row the cursor returns.
     */
    public Place getAddress() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, buildingNumber, latitude, longitude, city, country, email, link, localNumber, name, phone, postalCode, street FROM Address",
                        null);
        cursor.moveToFirst();
        Place place = null;
        while (!cursor.isAfterLast()) {
            place = new Place();
            place.id = cursor.getInt(0);
            place.buildingNumber = cursor.getString(1);
            place.latitude = cursor.getDouble(2);
            place.longitude = cursor.getDouble(3);
            place.city = cursor.getString(4);
            place.country = cursor.getString(5);
            place.email = cursor.getString(6);
            place.link = cursor.getString(7);
            place.localNumber = cursor.getString(8);
            place.name = cursor.getString(9);
            place.phone = cursor.getString(10);
            place.postalCode = cursor.getString(11);
            place.street = cursor.getString(12);
            cursor.moveToNext();
        }
        cursor.close();
        return place;
    }

    /**
     * filter is not among the values, so replace writes the column default 1 into the new row. A
     * category saved after setAgendaCategoryFilter(id, false) therefore has filter 1 again.
     */
    public void saveAgendaCategory(AgendaCategory category) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", category.id);
        values.put("position", category.position);
        values.put("name", category.name);
        values.put("color", category.color);

        database.replace("AgendaCategories", null, values);
    }

    /**
     * Changes only the filter column of the matching row and leaves the rest; an id with no row
     * updates nothing. true is stored as 1 and false as 0, the value the filtered agenda queries
     * test with filter = 1.
     */
    public void setAgendaCategoryFilter(int id, boolean checked) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("filter", (checked ? 1 : 0));

        database.update("AgendaCategories", values, "id = ?", new String[]{"" + id});
    }

    /**
     * Removes the category row only; agenda items keep their categoryId. getFilteredAgendaItems'
     * LEFT JOIN then finds no category, so filter is NULL and those items fail the filter = 1
     * test.
     */
    public void deleteAgendaCategory(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("AgendaCategories", "id = ?", new String[]{"" + id});
    }

    /**
     * The INNER JOIN with GROUP BY ac.id returns only categories that at least one agenda item
     * uses, each once, ordered by position.
     */
    public ArrayList<AgendaCategory> getAgendaCategories() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT ac.id, ac.position, ac.name, ac.color, ac.filter FROM AgendaCategories AS ac " +
                "INNER JOIN AgendaItems AS ai ON ac.id = ai.categoryId GROUP BY ac.id ORDER BY ac.position", null);
        return readAgendaCategories(cursor);
    }
    /**
     * Expects the columns id, position, name, color and filter in that order. It closes the cursor
     * it is given, so callers must not use it afterwards.
     */
    private ArrayList<AgendaCategory> readAgendaCategories(Cursor cursor) {
        cursor.moveToFirst();
        ArrayList<AgendaCategory> categories = new ArrayList<AgendaCategory>();
        while (!cursor.isAfterLast()) {
            AgendaCategory c = new AgendaCategory();
            c.id = cursor.getInt(0);
            c.position = cursor.getInt(1);
            c.name = cursor.getString(2);
            // A hash is put in front of the stored value, so "FF0000" comes back as "#FF0000".
            c.color = "#" + cursor.getString(3);
            // Any value other than 1, including 0, reads as false.
            c.filter = cursor.getInt(4) == 1;
            categories.add(c);
            cursor.moveToNext();
        }
        cursor.close();
        return categories;
    }

    /**
     * All twelve columns are written, so replacing by id fully rewrites the item. Speaker links
     * live in AgendaItemsSpeakers and are not touched here.
     */
    public void saveAgendaItem(AgendaItem item) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("categoryId", item.categoryId);
        values.put("additionalSpeakers", item.additionalSpeakers);
        values.put("title", item.title);
        values.put("descriptionText", item.descriptionText);
        values.put("end", item.end);
        values.put("start", item.start);
        values.put("roomId", item.roomId);
        values.put("ratable", item.ratable);
        values.put("showRate", item.showRate);
        values.put("askable", item.askable);
        values.put("speakerType", item.speakerType);

        database.replace("AgendaItems", null, values);
    }

    /**
     * Deletes the item row only. Its speaker links, favorite row and materials stay until
     * deleteAgendaItemSpeakers, deleteFavorite or deleteMaterial removes them.
     */
    public void deleteAgendaItem(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("AgendaItems", "id = ?", new String[]{"" + id});
    }

    /**
     * Writes one item–speaker link. Because of the composite key, repeated calls with the same
     * pair leave a single row.
     */
    public void saveAgendaItemSpeaker(int agendaItemId, int speakerId) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id_agendaItem", agendaItemId);
        values.put("id_speaker", speakerId);

        database.replace("AgendaItemsSpeakers", null, values);
    }

    /**
     * Removes every speaker link of one item in one statement; the Speaker rows themselves stay.
     */
    public void deleteAgendaItemSpeakers(int agendaItemId) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("AgendaItemsSpeakers", "id_agendaItem = ?", new String[]{"" + agendaItemId});
    }

    /**
     * AF.id is selected as the tenth column, which is why readAgendaDays is called with favorites
     * = true. The LEFT JOINs keep items that have no room or favorite, with NULL in those columns.
     */
    public List<Agenda> getAgendaDays() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, R.id AS 'roomId', R.name AS 'roomName', AF.id, AI.ratable, AI.showRate, AI.askable, AI.speakerType FROM AgendaItems AS AI " +
                                "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                                "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                                "GROUP BY AI.start ORDER BY AI.start, AI.id",
                        null);

        return readAgendaDays(cursor, true);
    }

    /**
     * Starts from the link table, so only items linked to this speaker are returned. There is no
     * favorites join, so the column list lacks AF.id and readAgendaDays reads it with favorites =
     * false. Rows are ordered by start, which the day grouping depends on.
     */
    public List<Agenda> getAgendaDaysForSpeaker(int speakerId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, R.id AS 'roomId', R.name AS 'roomName', AI.ratable, AI.showRate, AI.askable, AI.speakerType FROM AgendaItemsSpeakers AS ais " +
                                "INNER JOIN AgendaItems AS ai ON ais.id_agendaItem = ai.id " +
                                "LEFT JOIN Room AS R ON ai.roomId = R.id " +
                                "WHERE id_speaker = ? ORDER BY AI.start, AI.id", new String[]{"" + speakerId});

        return readAgendaDays(cursor, false);
    }

    /**
     * Reads the eleven-column layout used by getAgendaItems, getAgendaItem and
     * getFavoriteAgendaItems: ratable, showRate and askable sit at 7–9 and speakerType at 10.
     * Room, speakers, color and favorite are left unset. It neither moves nor closes the cursor.
     */
    private AgendaItem readAgendaItem(Cursor cursor) {
        AgendaItem item = new AgendaItem();
        item.id = cursor.getInt(0);
        item.categoryId = cursor.getInt(1);
        item.additionalSpeakers = cursor.getString(2);
        item.title = cursor.getString(3);
        item.descriptionText = cursor.getString(4);
        item.end = cursor.getInt(5);
        item.start = cursor.getInt(6);
        item.ratable = cursor.getInt(7) == 1;
        item.showRate = cursor.getInt(8) == 1;
        item.askable = cursor.getInt(9) == 1;
        item.speakerType = cursor.getInt(10);
        // start is in seconds, so it is multiplied by 1000L to get milliseconds: 3600 gives a Date
        // 3,600,000 ms after the epoch. The long literal makes the multiplication 64-bit, so
        // values above 2,147,483 seconds do not overflow int.
        item.startDate = new Date(item.start * 1000L);
        // An end of 0 means no end time, so endDate is left unset.
        if (item.end != 0) {
            item.endDate = new Date(item.end * 1000L);
        }
        return item;
    }

    /**
     * Returns every item in table order, with no room, speaker, favorite or category data filled
     * in.
     */
    public ArrayList<AgendaItem> getAgendaItems() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, categoryId, additionalSpeakers, title, descriptionText, end, start, ratable, showRate, askable, speakerType FROM AgendaItems", null);
        cursor.moveToFirst();
        ArrayList<AgendaItem> items = new ArrayList<AgendaItem>();
        while (!cursor.isAfterLast()) {
            AgendaItem item = readAgendaItem(cursor);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    /**
     * Counts items whose start lies in [firstDayStartTime, nextDayStartTime), in seconds. With
     * favorites, the first cursor is closed and replaced by one that also requires a favorite row.
     * Unlike getFilteredAgendaItems, this count does not test the category filter.
     */
    public int countAgendaItems(int firstDayStartTime, int nextDayStartTime, boolean favorites) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT count(AI.id) FROM AgendaItems AS AI " +
                "LEFT JOIN AgendaCategories ON AI.categoryId = AgendaCategories.id " +
                "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                "WHERE start >= ? AND start < ? ORDER BY AI.start, AI.id", new String[]{String.valueOf(firstDayStartTime), String.valueOf(nextDayStartTime)});
        // AF.id != 0 drops rows whose LEFT JOIN found no favorite, because comparing NULL yields
        // NULL and WHERE treats that as false.
        if (favorites) {
            cursor.close();
            cursor = database.rawQuery("SELECT count(AI.id) FROM AgendaItems AS AI " +
                    "LEFT JOIN AgendaCategories ON AI.categoryId = AgendaCategories.id " +
                    "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                    "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                    "WHERE start >= ? AND start < ? AND AF.id != 0 ORDER BY AI.start, AI.id", new String[]{String.valueOf(firstDayStartTime), String.valueOf(nextDayStartTime)});
        }
        cursor.moveToFirst();
        int count = 0;
        // count() yields exactly one row, so the loop runs once and count holds its value.
        while (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return count;
    }

    /**
     * Loads one time window of items: start in [firstDayStartTime, nextDayStartTime), category
     * filter equal to 1, and only favorites when asked. orderMode 2 sorts by room position then
     * room id, 3 by category position and name, and any other value by start. Each branch runs the
     * plain query first and, if favorites is set, closes it and runs the favorites query. All six
     * queries share one column layout.
     */
    public ArrayList<AgendaItem> getFilteredAgendaItems(int firstDayStartTime, int nextDayStartTime, boolean favorites, int orderMode) {
        // Start time for the duration logged at the end.
        long time = System.currentTimeMillis();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        if (orderMode == 2) {
            // filter = 1 also drops items whose category row is missing, since the LEFT JOIN then
            // leaves filter NULL.
            cursor = database.rawQuery(
                    "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable, AI.showRate, color, AI.askable, AC.name, AI.speakerType FROM AgendaItems AS AI " +
                            "LEFT JOIN AgendaCategories as AC ON AI.categoryId = AC.id " +
                            "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                            "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                            "WHERE start >= ? AND start < ? AND filter = 1 ORDER BY R.position, AI.roomId, AI.start, AI.id",
                    new String[]{String.valueOf(firstDayStartTime), String.valueOf(nextDayStartTime)});

            if (favorites) {
                cursor.close();
                cursor = database.rawQuery(
                        "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable, AI.showRate, color, AI.askable, AC.name, AI.speakerType FROM AgendaItems AS AI " +
                                "LEFT JOIN AgendaCategories as AC ON AI.categoryId = AC.id " +
                                "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                                "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                                "WHERE start >= ? AND start < ? AND filter = 1 AND AF.id != 0 ORDER BY R.position, AI.roomId, AI.start, AI.id", new String[]{String.valueOf(firstDayStartTime), String.valueOf(nextDayStartTime)});
            }
        } else {
            if (orderMode == 3) {
                cursor = database.rawQuery(
                        "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable, AI.showRate, color, AI.askable, AC.name, AI.speakerType FROM AgendaItems AS AI " +
                                "LEFT JOIN AgendaCategories as AC ON AI.categoryId = AC.id " +
                                "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                                "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                                "WHERE start >= ? AND start < ? AND filter = 1 ORDER BY AC.position, AC.name, AI.start, AI.id",
                        new String[]{String.valueOf(firstDayStartTime), String.valueOf(nextDayStartTime)});

                if (favorites) {
                    cursor.close();
                    cursor = database.rawQuery(
                            "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable, AI.showRate, color, AI.askable, AC.name, AI.speakerType FROM AgendaItems AS AI " +
                                    "LEFT JOIN AgendaCategories as AC ON AI.categoryId = AC.id " +
                                    "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                                    "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                                    "WHERE start >= ? AND start < ? AND filter = 1 AND AF.id != 0 ORDER BY AC.position, AC.name, AI.start, AI.id", new String[]{String.valueOf(firstDayStartTime), String.valueOf(nextDayStartTime)});
                }
            } else {
                cursor = database.rawQuery(
                        "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable, AI.showRate, color, AI.askable, AC.name, AI.speakerType FROM AgendaItems AS AI " +
                                "LEFT JOIN AgendaCategories as AC ON AI.categoryId = AC.id " +
                                "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                                "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                                "WHERE start >= ? AND start < ? AND filter = 1 ORDER BY AI.start, AI.id", new String[]{String.valueOf(firstDayStartTime), String.valueOf(nextDayStartTime)});

                if (favorites) {
                    cursor.close();
                    cursor = database.rawQuery(
                            "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable, AI.showRate, color, AI.askable, AC.name, AI.speakerType FROM AgendaItems AS AI " +
                                    "LEFT JOIN AgendaCategories as AC ON AI.categoryId = AC.id " +
                                    "LEFT JOIN Room AS R ON AI.roomId = R.id " +
                                    "LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id " +
                                    "WHERE start >= ? AND start < ? AND filter = 1 AND AF.id != 0 ORDER BY AI.start, AI.id", new String[]{String.valueOf(firstDayStartTime), String.valueOf(nextDayStartTime)});
                }
            }
        }
        // Layout shared by all six queries: 0–6 are item fields, 7–8 the room id and name, 9 the
        // favorite id, 10–11 ratable and showRate, 12 the category color, 13 askable, 14 the
        // category name and 15 speakerType.
        cursor.moveToFirst();
        ArrayList<AgendaItem> items = new ArrayList<AgendaItem>();
        while (!cursor.isAfterLast()) {
            AgendaItem item = new AgendaItem();
            item.id = cursor.getInt(0);
            item.categoryId = cursor.getInt(1);
            item.additionalSpeakers = cursor.getString(2);
            item.title = cursor.getString(3);
            item.descriptionText = cursor.getString(4);
            item.end = cursor.getInt(5);
            // Runs a separate speaker query for each row, so a window of n items costs n + 1
            // queries.
            item.speakers = getAgendaItemSpeakers(item.id);
            item.start = cursor.getInt(6);
            item.roomId = cursor.getInt(7);
            // A Room is built only for a positive room id. Items whose LEFT JOIN found no room
            // have NULL in that column and get no Room.
            if (item.roomId > 0) {
                item.room = new Room();
                item.room.id = item.roomId;
                item.room.name = cursor.getString(8);
            }
            // Only a positive favorites-row id marks the item as favorite. Autoincrement ids start
            // at 1, so any stored favorite qualifies.
            item.favorite = cursor.getLong(9) > 0L;
            item.ratable = cursor.getInt(10) == 1;
            item.showRate = cursor.getInt(11) == 1;
            // The category color gets a leading hash, as in readAgendaCategories.
            item.color = "#" + cursor.getString(12);
            item.askable = cursor.getInt(13) == 1;
            item.categoryName = cursor.getString(14);
            item.speakerType = cursor.getInt(15);
            item.startDate = new Date(item.start * 1000L);
            if (item.end != 0) {
                item.endDate = new Date(item.end * 1000L);
            }
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        // Logs the elapsed milliseconds through the error log on each call that reaches this line,
        // for example "GET ITEMS 12ms".
        AppUtils.logError("GET ITEMS " + (System.currentTimeMillis() - time) + "ms");
        return items;
    }

    /**
     * A missing id returns a freshly constructed AgendaItem instead of null, so callers get an
     * object whose fields hold their defaults.
     */
    public AgendaItem getAgendaItem(int agendaItemId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, categoryId, additionalSpeakers, title, descriptionText, end, start, ratable, showRate, askable, speakerType FROM AgendaItems where id = ? ", new String[]{"" + agendaItemId});
        cursor.moveToFirst();
        AgendaItem item = new AgendaItem();
        while (!cursor.isAfterLast()) {
            item = readAgendaItem(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return item;
    }

    /**
     * The INNER JOIN keeps only items that have a favorite row. There is no ORDER BY, so the order
     * follows SQLite.
     */
    public ArrayList<AgendaItem> getFavoriteAgendaItems() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title, AI.descriptionText, AI.end, AI.start, AI.ratable, AI.showRate, AI.askable, AI.speakerType FROM AgendaItems AS AI INNER JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id", null);
        cursor.moveToFirst();
        ArrayList<AgendaItem> items = new ArrayList<AgendaItem>();
        while (!cursor.isAfterLast()) {
            AgendaItem item = readAgendaItem(cursor);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    // Groups consecutive items into days; the favorites flag tells whether the cursor has the AF.id column
    private List<Agenda> readAgendaDays(Cursor cursor, boolean favorites) {
        cursor.moveToFirst();
        List<Agenda> days = new ArrayList<Agenda>();
        // Days are compared as yyyyMMdd strings in the formatter's default time zone. Two items
        // share a day when their start times fall on the same local calendar date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        int rowIndex = 0;
        while (!cursor.isAfterLast()) {
            AgendaItem item = new AgendaItem();
            item.id = cursor.getInt(0);
            item.categoryId = cursor.getInt(1);
            item.additionalSpeakers = cursor.getString(2);
            item.title = cursor.getString(3);
            item.descriptionText = cursor.getString(4);
            item.end = cursor.getInt(5);
            // One speaker query per row, as in getFilteredAgendaItems.
            item.speakers = getAgendaItemSpeakers(item.id);
            item.start = cursor.getInt(6);
            item.roomId = cursor.getInt(7);
            if (item.roomId > 0) {
                item.room = new Room();
                item.room.id = item.roomId;
                item.room.name = cursor.getString(8);
            }
            // The two column layouts differ only by AF.id at index 9: with it, ratable is at 10;
            // without it, ratable is at 9. Passing the wrong flag shifts every later field by one
            // column.
            if (favorites) {
                item.favorite = cursor.getLong(9) > 0L;
                item.ratable = cursor.getInt(10) == 1;
                item.showRate = cursor.getInt(11) == 1;
                item.askable = cursor.getInt(12) == 1;
                item.speakerType = cursor.getInt(13);
            } else {
                item.ratable = cursor.getInt(9) == 1;
                item.showRate = cursor.getInt(10) == 1;
                item.askable = cursor.getInt(11) == 1;
                item.speakerType = cursor.getInt(12);
            }
            item.startDate = new Date(item.start * 1000L);
            if (item.end != 0) {
                item.endDate = new Date(item.end * 1000L);
            }
            // The first row always opens a day, dated by that item's own start.
            if (rowIndex == 0) {
                Agenda agenda = new Agenda();
                agenda.date = item.startDate;
                agenda.items.add(item);
                days.add(agenda);
            } else {
                Agenda agenda = days.get(days.size() - 1);
                // Only the last day is compared, so rows must arrive sorted by start; both callers
                // order by AI.start. Rows dated A, A, B, A would produce three days, because the
                // final A is compared only with B.
                if (TextUtils.equals(dateFormat.format(agenda.date), dateFormat.format(item.startDate))) {
                    agenda.items.add(item);
                } else {
                    agenda = new Agenda();
                    agenda.date = item.startDate;
                    agenda.items.add(item);
                    days.add(agenda);
                }
            }
            cursor.moveToNext();
            rowIndex++;
        }
        cursor.close();
        return days;
    }

    /**
     * All nine columns are written, so replacing by id overwrites the whole contact.
     */
    public void saveContact(Contact contact) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", contact.id);
        values.put("position", contact.position);
        values.put("descriptionText", contact.descriptionText);
        values.put("email", contact.email);
        values.put("name", contact.name);
        values.put("phone", contact.phone);
        values.put("photo", contact.photo);
        values.put("additionalDescription", contact.additionalDescription);
        values.put("type", contact.type);

        database.replace("Contact", null, values);
    }

    public void deleteContact(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Contact", "id = ?", new String[]{"" + id});
    }

    /**
     * Ordered by position; type is returned as the stored integer.
     */
    public ArrayList<Contact> getContacts() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, position, descriptionText, email, name, phone, photo, type, additionalDescription FROM Contact ORDER BY position",
                        null);
        cursor.moveToFirst();
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        while (!cursor.isAfterLast()) {
            Contact contact = new Contact();
            contact.id = cursor.getInt(0);
            contact.position = cursor.getInt(1);
            contact.descriptionText = cursor.getString(2);
            contact.email = cursor.getString(3);
            contact.name = cursor.getString(4);
            contact.phone = cursor.getString(5);
            contact.photo = cursor.getString(6);
            contact.type = cursor.getInt(7);
            contact.additionalDescription = cursor.getString(8);
            contacts.add(contact);
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    /**
     * Only id and name are put, so replacing an existing category writes NULL into its position.
     */
    public void saveSpeakerCategory(int id, String name) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);

        database.replace("SpeakerCategory", null, values);
    }

    /**
     * SpeakerToCategory has no key, so replace acts as a plain insert, and the same pair saved
     * twice is stored twice.
     */
    public void saveSpeakerToCategory(int idSpeaker, int idCategorySpeaker) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("idSpeaker", idSpeaker);
        values.put("idCategorySpeaker", idCategorySpeaker);

        database.replace("SpeakerToCategory", null, values);
    }

    /**
     * Clears every category link of one speaker and leaves the categories themselves.
     */
    public void deleteSpeakerLinks(int idSpeaker) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("SpeakerToCategory", "idSpeaker = ?", new String[]{"" + idSpeaker});
    }

    /**
     * Deletes the category and then every link that points at it, so no speaker stays linked to
     * the removed id.
     */
    public void deleteSpeakerCategory(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("SpeakerCategory", "id = ?", new String[]{"" + id});
        database.delete("SpeakerToCategory", "idCategorySpeaker = ?", new String[]{"" + id});
    }

    /**
     * All seventeen columns are written; inList decides whether the speaker appears in list and
     * search results.
     */
    public void saveSpeaker(Speaker speaker) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", speaker.id);
        values.put("position", speaker.position);
        values.put("descriptionText", speaker.descriptionText);
        values.put("name", speaker.name);
        values.put("firstName", speaker.firstName);
        values.put("lastName", speaker.lastName);
        values.put("prefix", speaker.prefix);
        values.put("photo", speaker.photo);
        values.put("title", speaker.title);
        values.put("inList", speaker.inList);
        values.put("socialFacebook", speaker.socialFacebook);
        values.put("socialGoogle", speaker.socialGoogle);
        values.put("socialTwitter", speaker.socialTwitter);
        values.put("socialLinkedIn", speaker.socialLinkedIn);
        values.put("socialEmail", speaker.socialEmail);
        values.put("socialYouTube", speaker.socialYouTube);
        values.put("socialInstagram", speaker.socialInstagram);

        database.replace("Speaker", null, values);
    }

    /**
     * Removes only the Speaker row. Links in SpeakerToCategory and AgendaItemsSpeakers stay until
     * deleteSpeakerLinks or deleteAgendaItemSpeakers removes them, and getAgendaItemSpeakers' join
     * then finds no speaker for them.
     */
    public void deleteSpeaker(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Speaker", "id = ?", new String[]{"" + id});
    }

    /**
     * Lists speakers with inList = 1: all of them when categoryID is below 1, otherwise only those
     * linked to that category. sortMode 2 sorts by lastName, 3 by name and anything else by
     * position. The ORDER BY text is built only from these three literals, never from caller text.
     */
    public ArrayList<Speaker> getSpeakersByCategory(int sortMode, int categoryID) {
        SQLiteDatabase database = getReadableDatabase();
        String sort = "position";
        switch (sortMode) {
            case 2:
                sort = "lastName";
                break;
            case 3:
                sort = "name";
            default:
                break;
        }
        Cursor cursor;
        if (categoryID < 1) {
            cursor = database.rawQuery(
                    "SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram, lastName FROM Speaker WHERE inList = 1 ORDER BY " + sort,
                    new String[]{});
        } else {
            // The WHERE on stc.idCategorySpeaker keeps only speakers that have a link to this
            // category. A speaker linked twice to the same category appears twice.
            cursor = database.rawQuery(
                    "SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram, lastName FROM Speaker AS s " +
                            "LEFT JOIN SpeakerToCategory AS stc ON s.id = stc.idSpeaker WHERE inList = 1 AND stc.idCategorySpeaker = ? ORDER BY " + sort,
                    new String[]{"" + categoryID});
        }
        cursor.moveToFirst();
        ArrayList<Speaker> speakers = new ArrayList<Speaker>();
        while (!cursor.isAfterLast()) {
            Speaker speaker = new Speaker();
            speaker.id = cursor.getInt(0);
            speaker.position = cursor.getInt(1);
            speaker.descriptionText = cursor.getString(2);
            speaker.name = cursor.getString(3);
            speaker.photo = cursor.getString(4);
            speaker.title = cursor.getString(5);
            speaker.socialFacebook = cursor.getString(6);
            speaker.socialGoogle = cursor.getString(7);
            speaker.socialTwitter = cursor.getString(8);
            speaker.socialLinkedIn = cursor.getString(9);
            speaker.socialEmail = cursor.getString(10);
            speaker.socialYouTube = cursor.getString(11);
            speaker.socialInstagram = cursor.getString(12);
            String lastName = cursor.getString(13);
            // lastName is read only to be written to the log; the returned Speaker does not
            // receive it.
            AppUtils.logError(lastName);
            speakers.add(speaker);
            cursor.moveToNext();
        }
        cursor.close();
        return speakers;
    }

    /**
     * An empty or null query falls back to getSpeakersByCategory, so both paths share the sorting
     * and category rules. Otherwise the text is matched against name, descriptionText and title,
     * case-insensitively.
     */
    public ArrayList<Speaker> searchSpeakers(int sortMode, String query, int categoryID) {
        ArrayList<Speaker> speakers;

        if (TextUtils.isEmpty(query)) {
            speakers = getSpeakersByCategory(sortMode, categoryID);
        } else {
            SQLiteDatabase database = getReadableDatabase();
            String sort = "position";
            switch (sortMode) {
                case 2:
                    sort = "lastName";
                    break;
                case 3:
                    sort = "name";
                    break;
                default:
                    break;
            }
            Cursor cursor;
            // Wraps the text in % wildcards and lowercases it to match the LOWER() columns. "Ann"
            // becomes "%%ann%%", and since consecutive % match like one, it finds "Joanna". A % or
            // _ typed by the user keeps its wildcard meaning.
            query = ("%%" + query + "%%").toLowerCase();
            // Same categoryID rule as getSpeakersByCategory: 1 or more restricts the result to
            // linked speakers.
            if (categoryID >= 1) {
                cursor = database.rawQuery("SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram FROM Speaker AS s " +
                                "LEFT JOIN SpeakerToCategory AS stc ON s.id = stc.idSpeaker " +
                                "WHERE inList = 1 AND stc.idCategorySpeaker = ? AND (LOWER(name) LIKE ? OR LOWER(descriptionText) LIKE ? OR LOWER(title) LIKE ?) ORDER BY " + sort,
                        new String[]{"" + categoryID, query, query, query});
            } else {
                cursor = database.rawQuery("SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram FROM Speaker WHERE inList = 1 AND (LOWER(name) LIKE ? OR LOWER(descriptionText) LIKE ? OR LOWER(title) LIKE ?) ORDER BY " + sort,
                        new String[]{query, query, query});
            }
            cursor.moveToFirst();
            speakers = new ArrayList<Speaker>();
            while (!cursor.isAfterLast()) {
                Speaker speaker = new Speaker();
                speaker.id = cursor.getInt(0);
                speaker.position = cursor.getInt(1);
                speaker.descriptionText = cursor.getString(2);
                speaker.name = cursor.getString(3);
                speaker.photo = cursor.getString(4);
                speaker.title = cursor.getString(5);
                speaker.socialFacebook = cursor.getString(6);
                speaker.socialGoogle = cursor.getString(7);
                speaker.socialTwitter = cursor.getString(8);
                speaker.socialLinkedIn = cursor.getString(9);
                speaker.socialEmail = cursor.getString(10);
                speaker.socialYouTube = cursor.getString(11);
                speaker.socialInstagram = cursor.getString(12);
                speakers.add(speaker);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return speakers;
    }

    /**
     * Returns the speakers linked to one agenda item, ordered by their position. An item with no
     * links gives an empty list. The agenda readers call this once per row.
     */
    public ArrayList<Speaker> getAgendaItemSpeakers(int agendaItemId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram FROM Speaker AS S " +
                        "JOIN AgendaItemsSpeakers AS AIS ON AIS.id_speaker = S.id " +
                        "WHERE AIS.id_agendaItem = ? ORDER BY S.position",
                new String[]{"" + agendaItemId});
        cursor.moveToFirst();
        ArrayList<Speaker> speakers = new ArrayList<Speaker>();
        while (!cursor.isAfterLast()) {
            Speaker speaker = new Speaker();
            speaker.id = cursor.getInt(0);
            speaker.position = cursor.getInt(1);
            speaker.descriptionText = cursor.getString(2);
            speaker.name = cursor.getString(3);
            speaker.photo = cursor.getString(4);
            speaker.title = cursor.getString(5);
            speaker.socialFacebook = cursor.getString(6);
            speaker.socialGoogle = cursor.getString(7);
            speaker.socialTwitter = cursor.getString(8);
            speaker.socialLinkedIn = cursor.getString(9);
            speaker.socialEmail = cursor.getString(10);
            speaker.socialYouTube = cursor.getString(11);
            speaker.socialInstagram = cursor.getString(12);
            speakers.add(speaker);
            cursor.moveToNext();
        }
        cursor.close();
        return speakers;
    }

    /**
     * The model's shortDescription and categoryId go to the snake_case columns short_description
     * and category_id.
     */
    public void saveArticle(Article article) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", article.id);
        values.put("title", article.title);
        values.put("short_description", article.shortDescription);
        values.put("description", article.description);
        values.put("category_id", article.categoryId);
        values.put("photo", article.photo);
        values.put("video", article.video);
        values.put("publishedAt", article.publishedAt);

        database.replace("Article", null, values);
    }

    public void deleteArticle(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Article", "id = ?", new String[]{"" + id});
    }

    /**
     * Sorted by publishedAt, highest first. Every stored article is returned regardless of
     * category.
     */
    public ArrayList<Article> getArticles() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, title, short_description, description, category_id, photo, publishedAt, video FROM Article ORDER BY publishedAt DESC", null);
        cursor.moveToFirst();
        ArrayList<Article> articles = new ArrayList<Article>();
        while (!cursor.isAfterLast()) {
            Article article = new Article();
            article.id = cursor.getInt(0);
            article.title = cursor.getString(1);
            article.shortDescription = cursor.getString(2);
            article.description = cursor.getString(3);
            article.categoryId = cursor.getInt(4);
            article.photo = cursor.getString(5);
            article.publishedAt = cursor.getInt(6);
            article.video = cursor.getString(7);
            articles.add(article);
            cursor.moveToNext();
        }
        cursor.close();
        return articles;
    }

    /**
     * Null when no article has this id.
     */
    public Article getArticle(int id) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, title, short_description, description, category_id, photo, publishedAt, video FROM Article WHERE id = ?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        Article article = null;
        while (!cursor.isAfterLast()) {
            article = new Article();
            article.id = cursor.getInt(0);
            article.title = cursor.getString(1);
            article.shortDescription = cursor.getString(2);
            article.description = cursor.getString(3);
            article.categoryId = cursor.getInt(4);
            article.photo = cursor.getString(5);
            article.publishedAt = cursor.getInt(6);
            article.video = cursor.getString(7);
            cursor.moveToNext();
        }
        cursor.close();
        return article;
    }

    /**
     * showPublishedDate is written as whatever integer the model holds.
     */
    public void saveArticleCategory(ArticleCategory articleCategory) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", articleCategory.id);
        values.put("name", articleCategory.name);
        values.put("position", articleCategory.position);
        values.put("showPublishedDate", articleCategory.showPublishedDate);

        database.replace("ArticleCategory", null, values);
    }

    public void deleteArticleCategory(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("ArticleCategory", "id = ?", new String[]{"" + id});
    }

    /**
     * Ordered by position.
     */
    public ArrayList<ArticleCategory> getArticleCategories() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery("SELECT id, name, position, showPublishedDate FROM ArticleCategory ORDER BY position",
                        null);
        cursor.moveToFirst();
        ArrayList<ArticleCategory> categories = new ArrayList<ArticleCategory>();
        while (!cursor.isAfterLast()) {
            ArticleCategory c = new ArticleCategory();
            c.id = cursor.getInt(0);
            c.name = cursor.getString(1);
            c.position = cursor.getInt(2);
            c.showPublishedDate = cursor.getInt(3);
            categories.add(c);
            cursor.moveToNext();
        }
        cursor.close();
        return categories;
    }

    public void savePhoto(Photo photo) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", photo.id);
        values.put("title", photo.title);
        values.put("photo", photo.photo);
        values.put("video", photo.video);

        database.replace("Photo", null, values);
    }

    public void deletePhoto(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Photo", "id = ?", new String[]{"" + id});
    }

    /**
     * Ordered by id, highest first.
     */
    public ArrayList<Photo> getPhotos() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery("SELECT id, title, photo, video FROM Photo ORDER BY id DESC",
                        null);
        cursor.moveToFirst();
        ArrayList<Photo> photos = new ArrayList<Photo>();
        while (!cursor.isAfterLast()) {
            Photo p = new Photo();
            p.id = cursor.getInt(0);
            p.title = AppUtils.emptyIfNull(cursor.getString(1));
            p.photo = cursor.getString(2);
            p.video = cursor.getString(3);
            photos.add(p);
            cursor.moveToNext();
        }
        cursor.close();
        return photos;
    }

    /**
     * The id comes from the message, so saving a message with a known id replaces the earlier row
     * instead of adding another.
     */
    public void saveNotification(PushMessage notification) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", notification.id);
        values.put("title", notification.title);
        values.put("message", notification.message);
        values.put("publishAt", notification.publishAt);

        database.replace("Notification", null, values);
    }

    public void deleteNotification(long id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Notification", "id = ?", new String[]{"" + id});
    }

    /**
     * Returns messages whose publishAt is not later than now, newest first. Later ones stay out of
     * the list until their time has passed.
     */
    public ArrayList<PushMessage> getDueNotifications() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery("SELECT id, title, message, publishAt FROM Notification WHERE publishAt <= ? ORDER BY publishAt DESC",
                        new String[]{String.valueOf((int) (new Date().getTime() / 1000L))});
        cursor.moveToFirst();
        ArrayList<PushMessage> notifications = new ArrayList<PushMessage>();
        while (!cursor.isAfterLast()) {
            PushMessage n = new PushMessage();
            n.id = cursor.getInt(0);
            n.title = cursor.getString(1);
            n.message = cursor.getString(2);
            n.publishAt = cursor.getInt(3);
            notifications.add(n);
            cursor.moveToNext();
        }
        cursor.close();
        return notifications;
    }

    /**
     * Writes all five columns; grid and priority drive the row layout built by getPartnerGroups.
     */
    public void savePartnerType(PartnerType pt) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", pt.id);
        values.put("name", pt.name);
        values.put("position", pt.position);
        values.put("grid", pt.grid);
        values.put("priority", pt.priority);

        database.replace("PartnerType", null, values);
    }

    /**
     * Removes only the type. Its partners keep their partnerTypeId and no longer appear in
     * getPartnerGroups, which reaches partners only through existing types.
     */
    public void deletePartnerType(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("PartnerType", "id = ?", new String[]{"" + id});
    }

    /**
     * All fourteen columns are written, so replacing by id rewrites the partner fully.
     */
    public void savePartner(Partner partner) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", partner.id);
        values.put("name", partner.name);
        values.put("description", partner.description);
        values.put("partnerTypeId", partner.partnerTypeId);
        values.put("photo", partner.photo);
        values.put("position", partner.position);
        values.put("link", partner.link);
        values.put("socialFacebook", partner.socialFacebook);
        values.put("socialTwitter", partner.socialTwitter);
        values.put("socialGoogle", partner.socialGoogle);
        values.put("socialEmail", partner.socialEmail);
        values.put("socialLinkedIn", partner.socialLinkedIn);
        values.put("socialYouTube", partner.socialYouTube);
        values.put("socialInstagram", partner.socialInstagram);

        database.replace("Partner", null, values);
    }

    public void deletePartner(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Partner", "id = ?", new String[]{"" + id});
    }

    // Each partner type yields a header group followed by rows of up to 'grid' partners
    public ArrayList<PartnerGroup> getPartnerGroups() {
        // Types are read in position order. Each header is built with PartnerGroup(0), while rows
        // use PartnerGroup(grid).
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, name, position, grid, priority FROM PartnerType ORDER BY position", null);
        cursor.moveToFirst();
        ArrayList<PartnerGroup> groups = new ArrayList<PartnerGroup>();
        PartnerGroup header = null;
        while (!cursor.isAfterLast()) {
            // The header carries the type's name and priority and is always marked expanded.
            header = new PartnerGroup(0);
            header.name = cursor.getString(1);
            header.priority = cursor.getInt(4);
            header.expanded = true;
            groups.add(header);
            // id and grid must be read before moveToNext moves the outer cursor to the next type.
            // The inner query then runs on the same connection while the outer cursor stays open.
            int id = cursor.getInt(0);
            int grid = cursor.getInt(3);
            cursor.moveToNext();

            // Partners of one type in position order; this cursor is closed once the type's rows
            // are built.
            Cursor pCursor = database.rawQuery(
                    "SELECT id, name, description, partnerTypeId, photo, position, link, socialFacebook, socialTwitter, socialGoogle, socialEmail, socialLinkedIn, socialYouTube, socialInstagram FROM Partner WHERE partnerTypeId = ? ORDER BY position",
                    new String[]{"" + id});
            pCursor.moveToFirst();
            int cur = 0;
            PartnerGroup rowGroup;
            while (!pCursor.isAfterLast()) {
                // When cur % grid is 0 a new row starts; otherwise the row is the last element of
                // groups, created for the same type. With grid 3 and five partners, cur 0 and 3
                // open rows and 1, 2 and 4 fill them, giving a header, a row of 3 and a row of 2.
                // A grid of 0 throws ArithmeticException on the type's first partner.
                if ((cur % grid) == 0) {
                    rowGroup = new PartnerGroup(grid);
                } else {
                    rowGroup = groups.get(groups.size() - 1);
                }
                // Every row gets its type's priority, the same value as the header.
                rowGroup.priority = header.priority;

                Partner p = new Partner();
                p.id = pCursor.getInt(0);
                p.name = pCursor.getString(1);
                p.description = pCursor.getString(2);
                p.partnerTypeId = pCursor.getInt(3);
                p.photo = pCursor.getString(4);
                p.position = pCursor.getInt(5);
                p.link = pCursor.getString(6);
                p.socialFacebook = pCursor.getString(7);
                p.socialTwitter = pCursor.getString(8);
                p.socialGoogle = pCursor.getString(9);
                p.socialEmail = pCursor.getString(10);
                p.socialLinkedIn = pCursor.getString(11);
                p.socialYouTube = pCursor.getString(12);
                p.socialInstagram = pCursor.getString(13);

                // cur % grid is the slot within the current row, from 0 to grid-1. The row is
                // added to groups only when its first slot is filled, so each row appears once.
                rowGroup.partners[cur % grid] = p;
                if ((cur % grid) == 0) {
                    groups.add(rowGroup);
                }
                pCursor.moveToNext();
                cur++;
            }
            pCursor.close();
        }
        cursor.close();
        return groups;
    }

    /**
     * With a null address only id, name, description and position are put, so replace leaves every
     * address column NULL.
     */
    public void saveHotel(Hotel hotel) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", hotel.id);
        values.put("name", hotel.name);
        values.put("description", hotel.description);
        values.put("position", hotel.position);

        if (hotel.address != null) {
            values.put("buildingNumber", hotel.address.buildingNumber);
            values.put("latitude", hotel.address.latitude);
            values.put("longitude", hotel.address.longitude);
            values.put("city", hotel.address.city);
            values.put("country", hotel.address.country);
            values.put("email", hotel.address.email);
            values.put("link", hotel.address.link);
            values.put("localNumber", hotel.address.localNumber);
            values.put("addressName", hotel.address.name);
            values.put("phone", hotel.address.phone);
            values.put("postalCode", hotel.address.postalCode);
            values.put("street", hotel.address.street);
        }

        database.replace("Hotel", null, values);
    }

    public void deleteHotel(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Hotel", "id = ?", new String[]{"" + id});
    }

    /**
     * Always attaches a Place, even for hotels saved without an address; its fields then hold
     * whatever the cursor returns for NULL columns. The Place gets no id.
     */
    public ArrayList<Hotel> getHotels() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, name, description, position, buildingNumber, latitude, longitude, city, country, email, link, localNumber, addressName, phone, postalCode, street FROM Hotel ORDER BY position",
                null);
        cursor.moveToFirst();
        ArrayList<Hotel> hotels = new ArrayList<Hotel>();
        while (!cursor.isAfterLast()) {
            Hotel hotel = new Hotel();
            hotel.id = cursor.getInt(0);
            hotel.name = cursor.getString(1);
            hotel.description = cursor.getString(2);
            hotel.position = cursor.getInt(3);

            Place address = new Place();
            address.buildingNumber = cursor.getString(4);
            address.latitude = cursor.getDouble(5);
            address.longitude = cursor.getDouble(6);
            address.city = cursor.getString(7);
            address.country = cursor.getString(8);
            address.email = cursor.getString(9);
            address.link = cursor.getString(10);
            address.localNumber = cursor.getString(11);
            address.name = cursor.getString(12);
            address.phone = cursor.getString(13);
            address.postalCode = cursor.getString(14);
            address.street = cursor.getString(15);
            hotel.address = address;

            hotels.add(hotel);
            cursor.moveToNext();
        }
        cursor.close();
        return hotels;
    }

    /**
     * All three columns are written; position orders rooms in the room-sorted agenda.
     */
    public void saveRoom(Room room) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", room.id);
        values.put("name", room.name);
        values.put("position", room.position);

        database.replace("Room", null, values);
    }

    /**
     * Removes the room only. Items keep their roomId, the room joins then return NULL, and the
     * readers build no Room for those items.
     */
    public void deleteRoom(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Room", "id = ?", new String[]{"" + id});
    }

    /**
     * idAgendaItem is UNIQUE, so saving an existing favorite deletes that row and inserts a new
     * one with a new autoincrement id. The item stays favorite exactly once.
     */
    public void saveFavorite(long id) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("idAgendaItem", id);

        database.replace("AgendaFavorites", null, values);
    }

    /**
     * Deletes by agenda item id, not by the favorites row's own id.
     */
    public void deleteFavorite(long id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("AgendaFavorites", "idAgendaItem = ?", new String[]{"" + id});
    }

    /**
     * True when at least one row matches. The cursor is closed on both paths.
     */
    public boolean isFavorite(long agendaItemId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT idAgendaItem FROM AgendaFavorites WHERE idAgendaItem = ?", new String[]{"" + agendaItemId});
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * published is written as given, so saving a survey again can reset the flag that
     * publishSurvey set.
     */
    public void saveSurvey(Survey survey) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", survey.id);
        values.put("position", survey.position);
        values.put("name", survey.name);
        values.put("description", survey.description);
        values.put("startDate", survey.startDate);
        values.put("endDate", survey.endDate);
        values.put("published", survey.published);

        database.replace("Survey", null, values);
    }

    /**
     * Removes the survey and then its questions through deleteQuestionsForSurvey. Answers are
     * removed only through deleteAnswer.
     */
    public void deleteSurvey(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Survey", "id = ?", new String[]{"" + id});
        deleteQuestionsForSurvey(id);
    }

    /**
     * Sets only published to 1; every other column keeps its saved value.
     */
    public void publishSurvey(int id) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("published", 1);
        database.update("Survey", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Loads published surveys by position, and for each one its questions and their answers, so s
     * surveys with q questions in total cost 1 + s + q queries. A survey is added to the list
     * before its questions are set, and the list holds that same object.
     */
    public ArrayList<Survey> getPublishedSurveys() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, name, description, startDate, endDate FROM Survey WHERE published = 1 ORDER BY position", null);
        cursor.moveToFirst();
        ArrayList<Survey> surveys = new ArrayList<Survey>();
        while (!cursor.isAfterLast()) {
            Survey s = new Survey();
            s.id = cursor.getInt(0);
            s.name = cursor.getString(1);
            s.description = cursor.getString(2);
            s.startDate = cursor.getInt(3);
            s.endDate = cursor.getInt(4);
            surveys.add(s);
            s.questions = getQuestions(s.id);
            cursor.moveToNext();
        }
        cursor.close();
        return surveys;
    }

    /**
     * Null when no survey has this id. published is not checked, so unpublished surveys load too.
     */
    public Survey getSurvey(int surveyId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, name, description, startDate, endDate FROM Survey WHERE id = ?", new String[]{String.valueOf(surveyId)});
        cursor.moveToFirst();
        Survey survey = null;
        while (!cursor.isAfterLast()) {
            survey = new Survey();
            survey.id = cursor.getInt(0);
            survey.name = cursor.getString(1);
            survey.description = cursor.getString(2);
            survey.startDate = cursor.getInt(3);
            survey.endDate = cursor.getInt(4);
            survey.questions = getQuestions(survey.id);
            cursor.moveToNext();
        }
        cursor.close();
        return survey;
    }

    public void saveQuestion(Question question) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", question.id);
        values.put("surveyId", question.surveyId);
        values.put("position", question.position);
        values.put("question", question.question);
        values.put("questionType", question.questionType);

        database.replace("Question", null, values);
    }

    public void deleteQuestion(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Question", "id = ?", new String[]{"" + id});
    }

    /**
     * Removes every question of one survey; deleteSurvey calls this after deleting the survey row.
     */
    public void deleteQuestionsForSurvey(int surveyId) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Question", "surveyId = ?", new String[]{"" + surveyId});
    }

    /**
     * Questions of one survey ordered by position; position itself is not copied to the model.
     * Each question then loads its answers with a further query.
     */
    public ArrayList<Question> getQuestions(int surveyId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT id, surveyId, question, questionType FROM Question WHERE surveyId = ? ORDER BY position", new String[]{String.valueOf(surveyId)});
        cursor.moveToFirst();
        ArrayList<Question> questions = new ArrayList<Question>();
        while (!cursor.isAfterLast()) {
            Question q = new Question();
            q.id = cursor.getInt(0);
            q.surveyId = cursor.getInt(1);
            q.question = cursor.getString(2);
            q.questionType = cursor.getInt(3);
            questions.add(q);
            q.answers = getAnswers(q.id);
            cursor.moveToNext();
        }
        cursor.close();
        return questions;
    }

    public void saveAnswer(Answer answer) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", answer.id);
        values.put("questionId", answer.questionId);
        values.put("answer", answer.answer);
        values.put("position", answer.position);

        database.replace("Answer", null, values);
    }

    public void deleteAnswer(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Answer", "id = ?", new String[]{"" + id});
    }

    /**
     * Answers of one question ordered by position; position is not copied to the model.
     */
    public ArrayList<Answer> getAnswers(int questionId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, questionId, answer FROM Answer WHERE questionId = ? ORDER BY position",
                        new String[]{String.valueOf(questionId)});
        cursor.moveToFirst();
        ArrayList<Answer> answers = new ArrayList<Answer>();
        while (!cursor.isAfterLast()) {
            Answer a = new Answer();
            a.id = cursor.getInt(0);
            a.questionId = cursor.getInt(1);
            a.answer = cursor.getString(2);
            answers.add(a);
            cursor.moveToNext();
        }
        cursor.close();
        return answers;
    }

    /**
     * Writes all fourteen columns; replace by id rewrites the participant fully.
     */
    public void saveParticipant(Participant participant) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", participant.id);
        values.put("nick", participant.nick);
        values.put("firstName", participant.firstName);
        values.put("lastName", participant.lastName);
        values.put("title", participant.title);
        values.put("bio", participant.bio);
        values.put("photo", participant.photo);
        values.put("socialFacebook", participant.socialFacebook);
        values.put("socialGoogle", participant.socialGoogle);
        values.put("socialTwitter", participant.socialTwitter);
        values.put("socialLinkedIn", participant.socialLinkedIn);
        values.put("socialEmail", participant.socialEmail);
        values.put("socialYoutube", participant.socialYoutube);
        values.put("socialInstagram", participant.socialInstagram);

        database.replace("Participant", null, values);
    }

    public void deleteParticipant(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Participant", "id = ?", new String[]{"" + id});
    }

    /**
     * Sorted by lower-cased lastName, then nick, then firstName, so letter case does not affect
     * the order.
     */
    public ArrayList<Participant> getParticipants() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYoutube, socialInstagram FROM Participant ORDER BY lower(lastName), lower(nick), lower(firstName)",
                        null);
        cursor.moveToFirst();
        ArrayList<Participant> participants = new ArrayList<Participant>();
        while (!cursor.isAfterLast()) {
            Participant p = new Participant();
            p.id = cursor.getInt(0);
            p.nick = cursor.getString(1);
            p.firstName = cursor.getString(2);
            p.lastName = cursor.getString(3);
            p.title = cursor.getString(4);
            p.bio = cursor.getString(5);
            p.photo = cursor.getString(6);
            p.socialFacebook = cursor.getString(7);
            p.socialGoogle = cursor.getString(8);
            p.socialTwitter = cursor.getString(9);
            p.socialLinkedIn = cursor.getString(10);
            p.socialEmail = cursor.getString(11);
            p.socialYoutube = cursor.getString(12);
            p.socialInstagram = cursor.getString(13);
            participants.add(p);
            cursor.moveToNext();
        }
        cursor.close();
        return participants;
    }

    /**
     * search must not be null, since length() is called on it; an empty string returns the full
     * list from getParticipants. Otherwise nick, first and last name, bio and title are matched
     * case-insensitively.
     */
    public ArrayList<Participant> searchParticipants(String search) {
        ArrayList<Participant> participants;

        if (search.length() == 0) {
            participants = getParticipants();
        } else {
            SQLiteDatabase database = getReadableDatabase();
            // Same wildcard wrapping as searchSpeakers: "Kow" becomes "%%kow%%" and matches any
            // value containing "kow" in any case.
            String pattern = ("%%" + search + "%%").toLowerCase();
            // Sorts by the raw columns, unlike getParticipants. Under SQLite's default binary
            // collation, "Zed" therefore comes before "adam".
            Cursor cursor = database
                    .rawQuery(
                            "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYoutube, socialInstagram FROM Participant WHERE LOWER(nick) LIKE ? OR LOWER(firstName) LIKE ? OR LOWER(lastName) LIKE ? OR LOWER(bio) LIKE ? OR LOWER(title) LIKE ? ORDER BY lastName, nick, firstName",
                            new String[]{pattern, pattern, pattern,
                                    pattern, pattern});
            cursor.moveToFirst();
            participants = new ArrayList<Participant>();
            while (!cursor.isAfterLast()) {
                Participant p = new Participant();
                p.id = cursor.getInt(0);
                p.nick = cursor.getString(1);
                p.firstName = cursor.getString(2);
                p.lastName = cursor.getString(3);
                p.title = cursor.getString(4);
                p.bio = cursor.getString(5);
                p.photo = cursor.getString(6);
                p.socialFacebook = cursor.getString(7);
                p.socialGoogle = cursor.getString(8);
                p.socialTwitter = cursor.getString(9);
                p.socialLinkedIn = cursor.getString(10);
                p.socialEmail = cursor.getString(11);
                p.socialYoutube = cursor.getString(12);
                p.socialInstagram = cursor.getString(13);
                participants.add(p);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return participants;
    }

    /**
     * Every stored participant except the one with this id, using the same raw-column ordering as
     * searchParticipants.
     */
    public ArrayList<Participant> getOtherParticipants(int id) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYoutube, socialInstagram FROM Participant WHERE id != ? ORDER BY lastName, nick, firstName",
                        new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        ArrayList<Participant> participants = new ArrayList<Participant>();
        while (!cursor.isAfterLast()) {
            Participant p = new Participant();
            p.id = cursor.getInt(0);
            p.nick = cursor.getString(1);
            p.firstName = cursor.getString(2);
            p.lastName = cursor.getString(3);
            p.title = cursor.getString(4);
            p.bio = cursor.getString(5);
            p.photo = cursor.getString(6);
            p.socialFacebook = cursor.getString(7);
            p.socialGoogle = cursor.getString(8);
            p.socialTwitter = cursor.getString(9);
            p.socialLinkedIn = cursor.getString(10);
            p.socialEmail = cursor.getString(11);
            p.socialYoutube = cursor.getString(12);
            p.socialInstagram = cursor.getString(13);
            participants.add(p);
            cursor.moveToNext();
        }
        cursor.close();
        return participants;
    }

    /**
     * Never returns null. With no stored row it builds a placeholder with the requested id and the
     * nick from R.string.hidden, while every other field keeps its default.
     */
    public Participant getParticipant(int participantId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, socialLinkedIn, socialEmail, socialYoutube, socialInstagram FROM Participant WHERE id = ?",
                        new String[]{String.valueOf(participantId)});
        cursor.moveToFirst();
        Participant p = null;
        while (!cursor.isAfterLast()) {
            p = new Participant();
            p.id = cursor.getInt(0);
            p.nick = cursor.getString(1);
            p.firstName = cursor.getString(2);
            p.lastName = cursor.getString(3);
            p.title = cursor.getString(4);
            p.bio = cursor.getString(5);
            p.photo = cursor.getString(6);
            p.socialFacebook = cursor.getString(7);
            p.socialGoogle = cursor.getString(8);
            p.socialTwitter = cursor.getString(9);
            p.socialLinkedIn = cursor.getString(10);
            p.socialEmail = cursor.getString(11);
            p.socialYoutube = cursor.getString(12);
            p.socialInstagram = cursor.getString(13);
            cursor.moveToNext();
        }
        cursor.close();

        if (p == null) {
            p = new Participant();
            p.id = participantId;
            p.nick = context.getString(R.string.hidden);
        }
        return p;
    }

    /**
     * All seven columns are written, so replacing by id rewrites the material fully.
     */
    public void saveMaterial(Material material) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", material.id);
        values.put("name", material.name);
        values.put("url", material.url);
        values.put("showInGeneral", material.showInGeneral);
        values.put("onlyLogged", material.onlyLogged);
        values.put("size", material.size);
        values.put("agendaItemId", material.agendaItemId);

        database.replace("Material", null, values);
    }

    public void deleteMaterial(int id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Material", "id = ?", new String[]{"" + id});
    }

    /**
     * Only materials with showInGeneral = 1 and a non-empty url. There is no ORDER BY, and
     * showInGeneral and agendaItemId are not copied to the model.
     */
    public ArrayList<Material> getGeneralMaterials() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, name, url, onlyLogged, size FROM Material WHERE showInGeneral = 1 AND (url IS NOT NULL AND url != '')",
                        null);
        cursor.moveToFirst();
        ArrayList<Material> materials = new ArrayList<Material>();
        while (!cursor.isAfterLast()) {
            Material material = new Material();
            material.id = cursor.getInt(0);
            material.name = cursor.getString(1);
            material.url = cursor.getString(2);
            material.onlyLogged = cursor.getInt(3);
            material.size = cursor.getString(4);
            materials.add(material);
            cursor.moveToNext();
        }
        cursor.close();
        return materials;
    }

    /**
     * Materials of one agenda item that have a non-empty url. The same material also appears in
     * the general list when its showInGeneral is 1.
     */
    public ArrayList<Material> getMaterialsForAgendaItem(int agendaItemId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .rawQuery(
                        "SELECT id, name, url, onlyLogged, size FROM Material WHERE agendaItemId = ? AND (url IS NOT NULL AND url != '')",
                        new String[]{String.valueOf(agendaItemId)});
        cursor.moveToFirst();
        ArrayList<Material> materials = new ArrayList<Material>();
        while (!cursor.isAfterLast()) {
            Material material = new Material();
            material.id = cursor.getInt(0);
            material.name = cursor.getString(1);
            material.url = cursor.getString(2);
            material.onlyLogged = cursor.getInt(3);
            material.size = cursor.getString(4);
            materials.add(material);
            cursor.moveToNext();
        }
        cursor.close();
        return materials;
    }
}
