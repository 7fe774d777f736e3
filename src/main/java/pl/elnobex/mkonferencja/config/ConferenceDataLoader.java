/*
 * Pulls conference content from a JSON web API with Volley and mirrors it into the local database
 * and shared preferences, and posts ratings, questions and feedback back to the same API. Each
 * fetch method reads a saved version number with getSavedInt and places it in the URL path; the
 * response listener parses every entry, and each parse method hands the entry's version to
 * saveMaxInt under that same key. Entries whose status is "d" are deleted by id and the rest are
 * saved, inside one DatabaseHelper transaction per response. syncInitialData loads the first full
 * snapshot, and refreshConferenceData later drives the throttled incremental refresh through
 * syncOutdatedData and the once-a-day group check. Callers learn about completion through a
 * ConfigCallback or a Volley RequestFinishedListener, depending on the method.
 */
package pl.elnobex.mkonferencja.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.model.AgendaCategory;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.model.Article;
import pl.elnobex.mkonferencja.model.ArticleCategory;
import pl.elnobex.mkonferencja.model.Conference;
import pl.elnobex.mkonferencja.model.ConferenceSummary;
import pl.elnobex.mkonferencja.model.Contact;
import pl.elnobex.mkonferencja.model.Hotel;
import pl.elnobex.mkonferencja.model.Material;
import pl.elnobex.mkonferencja.model.PushMessage;
import pl.elnobex.mkonferencja.model.Participant;
import pl.elnobex.mkonferencja.model.Partner;
import pl.elnobex.mkonferencja.model.PartnerType;
import pl.elnobex.mkonferencja.model.Photo;
import pl.elnobex.mkonferencja.model.Place;
import pl.elnobex.mkonferencja.model.Room;
import pl.elnobex.mkonferencja.model.Speaker;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;

/**
 * Keeps no fields of its own. Refresh timestamps live in the confData and Groups preference files,
 * and versions go through getSavedInt and saveMaxInt, so separate instances built on the same
 * context share all of this state.
 */
public class ConferenceDataLoader extends BaseApiClient {


	/**
	 * The context stored here is used afterwards for the preference files, the group_id string
	 * resource, buildQueryString and every DatabaseHelper opened inside the response listeners.
	 */
	public ConferenceDataLoader(Context context) {
		this.context = context;
	}


	// Refreshes outdated conference data (at most every 5 minutes unless forced),
	// then refreshes the group list if it is stale.
	public void refreshConferenceData(boolean updateImmediately) {
		// Within this class the confData lastTimestamp is written only by the fetchConference
		// response listener. A conference request that fails therefore leaves the throttle open,
		// and the next call tries again.
		SharedPreferences pref = context.getSharedPreferences("confData", Context.MODE_PRIVATE);
		long lastTimestamp = pref.getLong("lastTimestamp", 0);
		long currentTimestamp  = System.currentTimeMillis();
		// With no saved timestamp the default 0 makes delta equal to the whole current epoch time,
		// far above the limit, so the first call on a device runs the sync.
		long delta = currentTimestamp - lastTimestamp;
		long MINUTE = 1000 * 60;

		// Five minutes is 5 × 60,000 = 300,000 ms. For example, a timestamp saved 200,000 ms ago
		// skips the sync unless updateImmediately is true, while one saved 400,000 ms ago triggers
		// it.
		if ((delta > (5*MINUTE)) || updateImmediately) {
			AppUtils.logError("CONFERENCE refreshConferenceData");
			syncOutdatedData();
		}

		// Runs whether or not the conference sync ran above, because the group list has its own
		// daily limit in a separate preference file.
		refreshGroupsIfStale();
	}


	private void refreshGroupsIfStale() {
		// The Groups file is written by fetchGroups only after a successful response. A failed
		// group request therefore leaves the old timestamp, and the next check retries.
		SharedPreferences pref = context.getSharedPreferences("Groups", Context.MODE_PRIVATE);
		long lastTimestamp = pref.getLong("lastTimestamp", 0);
		long currentTimestamp  = System.currentTimeMillis();
		long delta = currentTimestamp - lastTimestamp;
		long MINUTE = 1000 * 60;
		// DAY works out to 60,000 × 60 × 24 = 86,400,000 ms. MINUTE is a long, so this product is
		// computed in long arithmetic.
		long DAY = MINUTE * 60 * 24;
		if (delta > (DAY)) {
			// No callback is passed, so this background refresh reports nothing back and its
			// errors end at printStackTrace in fetchGroups.
			fetchGroups(null);
		}
	}


	// Request the list of conferences that belong to this app's group.
	public void fetchGroups(final ConfigCallback callback) {
		// The default locale's language code goes into the lang parameter; a Polish default
		// locale, for example, gives "?lang=pl".
		Locale locale = Locale.getDefault();
		// Unlike the other requests, this URL is built from baseUrl and the group_id resource
		// rather than apiRootUrl and buildQueryString, and it carries no saved version.
		String url = AppConfig.baseUrl + "/api/1/" + context.getString(R.string.group_id)
				+ "/conference-group.json?lang=" + locale.getLanguage();
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The second constructor argument here differs from every other listener in this
				// class, which opens DatabaseHelper with the context alone.
				DatabaseHelper dh = new DatabaseHelper(context, true);
				// Expects a conference_group object holding a conferences array. Each element
				// becomes one ConferenceSummary, saved one by one without a transaction.
				JSONArray groupArray = response.optJSONObject("conference_group").optJSONArray("conferences");
				for (int i = 0; i < groupArray.length(); i++) {
					dh.saveConferenceSummary(parseConferenceSummary(groupArray.optJSONObject(i)));
				}
				dh.close();

				SharedPreferences pref = context.getSharedPreferences("Groups", Context.MODE_PRIVATE);
				// Written only after all summaries are saved; refreshGroupsIfStale compares
				// against this value to decide whether a day has passed.
				pref.edit().putLong("lastTimestamp", System.currentTimeMillis()).commit();

				// callback may be null, which is what refreshGroupsIfStale passes; both listeners
				// check for null before calling it.
				if (callback != null) callback.onSuccess();
			}
		};
		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				if (callback != null) callback.onError(error);
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errListener);

		// No finish listener is attached, so the outcome reaches the caller only through callback.
		enqueueRequest(jsObjRequest, null);
	}


	// Full sync of the conference data from init.json
	public void syncInitialData(final ConfigCallback callback) {
		// Unlike the incremental fetch methods, this URL has no version path segment, and the
		// listener below fills the conference, agenda, speakers, speaker categories and rooms from
		// a single response.
		String url = AppConfig.apiRootUrl + "/init.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Every section below is written inside this one transaction, which is committed
				// only after the rooms.
				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();

				// Conference
				Conference conference = parseConference(response.optJSONObject("conference"));
				// parseConference also records CONFERENCE_VERSION, the key syncOutdatedData checks
				// before it starts any incremental update.
				dh.saveConference(conference);
				// The address is nested inside the conference object and is stored under the fixed
				// id 1 that parseAddress assigns.
				Place address = parseAddress(response.optJSONObject("conference").optJSONObject("address"));
				dh.saveAddress(address);

				// Agenda categories
				JSONArray agCatArray = response.optJSONArray("agenda_categories");
				// Here each array is read without a null check, unlike the fetch methods that
				// guard their arrays.
				for (int i = 0; i < agCatArray.length(); i++) {
					JSONObject entry = agCatArray.optJSONObject(i);
					AgendaCategory agCat = parseAgendaCategory(entry);
					// Status "d" means the category was deleted on the server, so it is removed by
					// id; any other status value is saved.
					if (agCat.status.compareTo("d") == 0)
						dh.deleteAgendaCategory(agCat.id);
					else dh.saveAgendaCategory(agCat);
				}

				// Agenda items
				JSONArray agItemArray = response.optJSONArray("agenda_items");
				AppUtils.logError("agendaItemsArray --> " + agItemArray.toString());
				for (int i = 0; i < agItemArray.length(); i++) {
					JSONObject entry = agItemArray.optJSONObject(i);
					AgendaItem agItem = parseAgendaItem(entry);
					// A deleted item also loses its speaker links, so no link rows stay behind
					// pointing at it.
					if (agItem.status.compareTo("d") == 0) {
						dh.deleteAgendaItem(agItem.id);
						dh.deleteAgendaItemSpeakers(agItem.id);
					}
					else {
						// Old links are removed before the new ones are written, so the list is
						// replaced rather than merged. An item once linked to speakers 3 and 5
						// that now lists only 5 ends up with one link.
						dh.deleteAgendaItemSpeakers(agItem.id);
						dh.saveAgendaItem(agItem);
						for (int j = 0; j < agItem.speakerIds.length; j++) {
							dh.saveAgendaItemSpeaker(agItem.id, agItem.speakerIds[j]);
						}
					}
				}

				// Speakers
				JSONArray speakersArray = response.optJSONArray("speakers");
				for (int i = 0; i < speakersArray.length(); i++) {
					JSONObject entry = speakersArray.optJSONObject(i);
					Speaker speaker = parseSpeaker(entry);
					if (speaker.status.compareTo("d") == 0)
						dh.deleteSpeaker(speaker.id);
					else {
						dh.saveSpeaker(speaker);

						// Speakers categories
						JSONArray speakerCatArray = speakersArray.optJSONObject(i).optJSONArray("speaker_categories");
						for (int q = 0; q < speakerCatArray.length(); q++) {
							String categoryId = speakerCatArray.optString(q);
							dh.saveSpeakerToCategory(speaker.id, Integer.parseInt(categoryId));
						}
					}
				}

				// Speaker's categories
				JSONArray speakerCatArray = response.optJSONArray("speaker_categories");
				for (int i = 0; i < speakerCatArray.length(); i++) {
					JSONObject entry = speakerCatArray.optJSONObject(i);
					// Speaker categories have no parse method. The version is recorded first, for
					// deleted and kept entries alike, and then the id and name are read straight
					// from the entry.
					saveSpeakerCategoryVersion(entry);
					if (entry.optString("status").compareTo("d") == 0)
						dh.deleteSpeakerCategory(entry.optInt("id"));
					else
						dh.saveSpeakerCategory(entry.optInt("id"), AppUtils.optString(entry, "name"));
				}

				// Rooms
				JSONArray room_array = response.optJSONArray("rooms");
				for (int i = 0; i < room_array.length(); i++) {
					JSONObject entry = room_array.optJSONObject(i);
					Room room = parseRoom(entry);
					if (room.status.compareTo("d") == 0)
						dh.deleteRoom(room.id);
					else dh.saveRoom(room);
				}

				// Committing and closing before the callback means a caller reacting to onSuccess
				// reads the new snapshot from the database.
				dh.commitTransaction();
				dh.close();

				// Runs only after a successful response; on failure the error listener below calls
				// onError instead.
				if (callback != null) callback.onSuccess();
			}
		};
		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				if (callback != null) callback.onError(error);
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errListener);

		enqueueRequest(jsObjRequest, null);
	}


	private void syncOutdatedData() {
		// A conference version of 0 means no data has been stored yet. Only parseConference
		// records this key, and it runs from syncInitialData or fetchConference. Since
		// fetchConference is called only below and by the agenda sync, nothing is fetched here
		// until syncInitialData has stored a version other than 0.
		int currentVer = getSavedInt("CONFERENCE_VERSION");

		// Is this the first sync?
		if (currentVer != 0) {

			// Passing null means the agenda-items request chained after the conference has no
			// finish listener in this background refresh.
			fetchConference(null);

			// Only these lists (and the agenda items, which follow the conference) are refreshed
			// on the timer. Articles, photos, partners, hotels and the rest are fetched only when
			// their methods are called directly.
			fetchSpeakerCategories(null);
			// Categories are enqueued before speakers, but each is a separate Volley request, so
			// this fixes only the order in which they are sent, not the order in which their
			// responses are handled.
			fetchSpeakers(null);

			fetchRooms(null);

			// Participants and materials are fetched only for modules whose enabled flag is set in
			// ConfigManager.
			if (ConfigManager.moduleParticipants.enabled)
				fetchParticipants(null);

			if( ConfigManager.moduleMaterials.enabled)
				fetchMaterials(null);
		}
	}


	/**
	 * The agenda items are fetched after the conference; responseCallback (may be null) goes to
	 * that second request, so it runs once both are stored.
	 */
	public void fetchConference(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		// The saved version goes into the path; a saved version of 12, for example, gives
		// apiRootUrl + "/12/conference.json" followed by the query string from buildQueryString.
		int conferenceVer = getSavedInt("CONFERENCE_VERSION");
		String url = AppConfig.apiRootUrl + "/" + conferenceVer + "/conference.json"
				+ buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				// Parsing happens before the database is opened, and parseConference records the
				// new CONFERENCE_VERSION as it runs.
				Conference conference = parseConference(response.optJSONObject("conference"));
				Place address = parseAddress(response.optJSONObject("conference").optJSONObject("address"));
				DatabaseHelper dh = new DatabaseHelper(context);
				// Conference and address are written together in one short transaction.
				dh.beginTransaction();
				dh.saveConference(conference);
				dh.saveAddress(address);
				dh.commitTransaction();
				dh.close();

				// Remember when the conference data was last refreshed, in milliseconds.
				SharedPreferences pref = context.getSharedPreferences("confData", Context.MODE_PRIVATE);
				pref.edit().putLong("lastTimestamp", System.currentTimeMillis()).commit();
			}
		};
		// Errors are only logged here. The caller's listener is attached to the agenda request
		// instead, so a failure here does not stop that request from running.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		// The finish listener passed to enqueueRequest starts fetchAgendaItems with the caller's
		// listener, which chains the two requests so that agenda items are requested only after
		// the conference request ends.
		enqueueRequest(jsObjRequest, new RequestQueue.RequestFinishedListener<JsonObjectRequest>() {
			@Override
			public void onRequestFinished(Request<JsonObjectRequest> request) {
				fetchAgendaItems(responseCallback);
			}
		});
	}


	/**
	 * Reports through a ConfigCallback, and both listeners call it without a null check, so
	 * callback must not be null. The method is not called from syncOutdatedData.
	 */
	public void fetchAgendaCategories(final ConfigCallback callback) {
		int agendaCategVer = getSavedInt("AGENDA_CATEGORIES_VERSION");
		String url = AppConfig.apiRootUrl + "/" + agendaCategVer + "/agenda-categories.json"
				+ buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray agCatArray = response.optJSONArray("agenda_categories");
				// A missing agenda_categories array counts as nothing to change: the transaction
				// still opens and commits with no writes, and onSuccess is still called.
				if (agCatArray != null) {
					for (int i = 0; i < agCatArray.length(); i++) {
						JSONObject entry = agCatArray.optJSONObject(i);
						AgendaCategory agCat = parseAgendaCategory(entry);
						if (agCat.status.compareTo("d") == 0)
							dh.deleteAgendaCategory(agCat.id);
						else dh.saveAgendaCategory(agCat);
					}
				}
				dh.commitTransaction();
				dh.close();
				// Called after commit and close, so the caller can read the updated categories
				// straight away.
				callback.onSuccess();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
				callback.onError(error);
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, null);
	}


	/**
	 * responseCallback goes straight to enqueueRequest. When fetchConference is the caller, this
	 * is the listener that fetchConference's own caller supplied, or null from syncOutdatedData.
	 */
	public void fetchAgendaItems(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int agendaItemVer = getSavedInt("AGENDA_ITEMS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + agendaItemVer + "/agenda-items.json"
				+ buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray agItemArray = response.optJSONArray("agenda_items");
				// A missing agenda_items array skips the loop but still commits an empty
				// transaction.
				if (agItemArray != null) {
					for (int i = 0; i < agItemArray.length(); i++) {
						JSONObject entry = agItemArray.optJSONObject(i);
						AgendaItem agItem = parseAgendaItem(entry);
						if (agItem.status.compareTo("d") == 0) {
							dh.deleteAgendaItem(agItem.id);
							dh.deleteAgendaItemSpeakers(agItem.id);
						}
						else {
							// Uses the same replace-then-add order as syncInitialData, so a
							// speaker no longer listed for the item loses its link.
							dh.deleteAgendaItemSpeakers(agItem.id);
							dh.saveAgendaItem(agItem);
							for (int j = 0; j < agItem.speakerIds.length; j++) {
								dh.saveAgendaItemSpeaker(agItem.id, agItem.speakerIds[j]);
							}
						}
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * Contacts are refreshed only when this method is called directly; syncOutdatedData does not
	 * include them.
	 */
	public void fetchContactPersons(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int contactVer = getSavedInt("CONTACT_VERSION");
		String url = AppConfig.apiRootUrl + "/" + contactVer + "/contact-persons.json"
				+ buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray contactArray = response.optJSONArray("contact_persons");
				if (contactArray != null) {
					for (int i = 0; i < contactArray.length(); i++) {
						JSONObject entry = contactArray.optJSONObject(i);
						Contact contactPerson = parseContactPerson(entry);
						// parseContactPerson has already recorded CONTACT_VERSION by this point,
						// for deleted entries as well as kept ones.
						if (contactPerson.status.compareTo("d") == 0) {
							dh.deleteContact(contactPerson.id);
						}
						else {
							dh.saveContact(contactPerson);
						}
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * The path carries SPEAKERS_VERSION, which parseSpeaker updates for every entry in the
	 * response.
	 */
	public void fetchSpeakers(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int speakerVer = getSavedInt("SPEAKERS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + speakerVer + "/speakers.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray speakersArray = response.optJSONArray("speakers");
				if (speakersArray != null) {
					for (int i = 0; i < speakersArray.length(); i++) {
						JSONObject entry = speakersArray.optJSONObject(i);
						Speaker speaker = parseSpeaker(entry);
						if (speaker.status.compareTo("d") == 0) {
							dh.deleteSpeaker(speaker.id);
							// deleteSpeakerLinks runs on deletion and on update alike. On update
							// it clears the speaker's old category links before the current ones
							// are added back below.
							dh.deleteSpeakerLinks(speaker.id);
						}
						else {
							dh.saveSpeaker(speaker);
							dh.deleteSpeakerLinks(speaker.id);
							JSONArray speakerCatArray = speakersArray.optJSONObject(i).optJSONArray("speaker_categories");
							for (int j = 0; j < speakerCatArray.length(); j++) {
								String categoryId = speakerCatArray.optString(j);
								// optString returns category ids as text whether they were sent as
								// numbers or strings, and parseInt turns them back into ints; a
								// non-numeric element makes parseInt throw NumberFormatException
								// inside this listener.
								dh.saveSpeakerToCategory(speaker.id, Integer.parseInt(categoryId));
							}
						}
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	public void fetchSpeakerCategories(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		// Reads SPEAKERS_CATEGORY_VERSION, the key saveSpeakerCategoryVersion writes, so the URL
		// carries the last category version recorded by either this method or syncInitialData.
		int speakerVer = getSavedInt("SPEAKERS_CATEGORY_VERSION");
		String url = AppConfig.apiRootUrl + "/" + speakerVer + "/speaker-categories.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray speakerCategoriesArray = response.optJSONArray("speaker_categories");
				if (speakerCategoriesArray != null) {
					for (int i = 0; i < speakerCategoriesArray.length(); i++) {
						JSONObject entry = speakerCategoriesArray.optJSONObject(i);

						// The version is recorded before the status check, so deleted categories
						// move the saved version too.
						saveSpeakerCategoryVersion(entry);
						if (entry.optString("status").compareTo("d") == 0)
							dh.deleteSpeakerCategory(entry.optInt("id"));
						else
							dh.saveSpeakerCategory(entry.optInt("id"), AppUtils.optString(entry, "name"));
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * Articles are fetched only when this method is called directly. Their entries come from the
	 * article_items array rather than an "articles" key.
	 */
	public void fetchArticles(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int articlesVer = getSavedInt("ARTICLES_VERSION");
		String url = AppConfig.apiRootUrl + "/" + articlesVer + "/articles.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray articlesArray = response.optJSONArray("article_items");
				if (articlesArray != null) {
					for (int i = 0; i < articlesArray.length(); i++) {
						JSONObject entry = articlesArray.optJSONObject(i);

						Article article = parseArticle(entry);
						// A "d" status removes the article by id; any other status saves it with
						// the fields from parseArticle.
						if (article.status.compareTo("d") == 0)
							dh.deleteArticle(article.id);
						else
							dh.saveArticle(article);
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * The path carries ARTICLES_CATEGORIES_VERSION, which parseArticleCategory updates for each
	 * entry.
	 */
	public void fetchArticleCategories(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int articleCategoriesVer = getSavedInt("ARTICLES_CATEGORIES_VERSION");
		String url = AppConfig.apiRootUrl + "/" + articleCategoriesVer + "/article-categories.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray articleCategoriesArray = response.optJSONArray("article_categories");
				if (articleCategoriesArray != null) {
					for (int i = 0; i < articleCategoriesArray.length(); i++) {
						JSONObject entry = articleCategoriesArray.optJSONObject(i);

						ArticleCategory articleCategory = parseArticleCategory(entry);

						if (articleCategory.status.compareTo("d") == 0)
							dh.deleteArticleCategory(articleCategory.id);
						else
							dh.saveArticleCategory(articleCategory);
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	public void fetchPhotos(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int photosVer = getSavedInt("PHOTOS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + photosVer + "/photos.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				// Photo entries come from photo_items, and each carries an optional video field as
				// well as the photo.
				JSONArray photosArray = response.optJSONArray("photo_items");

				if (photosArray != null) {
					for (int i = 0; i < photosArray.length(); i++) {
						JSONObject entry = photosArray.optJSONObject(i);

						Photo photo = parsePhoto(entry);

						if (photo.status.compareTo("d") == 0)
							dh.deletePhoto(photo.id);
						else
							dh.savePhoto(photo);
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	public void fetchNotifications(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {

		// Reads NOTIFICATIONS_VERSION, which parseNotification updates. Notifications are fetched
		// only when this method is called directly.
		int notificationsVer = getSavedInt("NOTIFICATIONS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + notificationsVer + "/notifications.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray notificationsArray = response.optJSONArray("notification_items");

				if (notificationsArray != null) {
					for (int i = 0; i < notificationsArray.length(); i++) {
						JSONObject entry = notificationsArray.optJSONObject(i);

						// Each entry becomes a PushMessage; status "d" removes the stored message
						// with that id.
						PushMessage notification = parseNotification(entry);

						if (notification.status.compareTo("d") == 0)
							dh.deleteNotification(notification.id);
						else
							dh.saveNotification(notification);
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * Partner types are fetched separately from partners, which refer to them through
	 * partner_type_id; there is no ordering between the two requests.
	 */
	public void fetchPartnerTypes(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int partnerTypesVer = getSavedInt("PARTNER_TYPES_VERSION");
		String url = AppConfig.apiRootUrl + "/" + partnerTypesVer + "/partner-types.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray partnerTypesArray = response.optJSONArray("partner_types");

				if (partnerTypesArray != null) {
					for (int i = 0; i < partnerTypesArray.length(); i++) {
						JSONObject entry = partnerTypesArray.optJSONObject(i);

						PartnerType partnerType = parsePartnerType(entry);

						if (partnerType.status.compareTo("d") == 0)
							dh.deletePartnerType(partnerType.id);
						else
							dh.savePartnerType(partnerType);
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * The path carries PARTNERS_VERSION, which parsePartner updates for each entry.
	 */
	public void fetchPartners(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int partnersVer = getSavedInt("PARTNERS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + partnersVer + "/partners.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray partnersArray = response.optJSONArray("partners");

				if (partnersArray != null) {
					for (int i = 0; i < partnersArray.length(); i++) {
						JSONObject entry = partnersArray.optJSONObject(i);

						Partner partner = parsePartner(entry);

						if (partner.status.compareTo("d") == 0)
							dh.deletePartner(partner.id);
						else
							dh.savePartner(partner);
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * The path carries HOTELS_VERSION, which parseHotel updates.
	 */
	public void fetchHotels(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int hotelsVer = getSavedInt("HOTELS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + hotelsVer + "/hotels.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray hotelsArray = response.optJSONArray("hotels");

				if (hotelsArray != null) {
					for (int i = 0; i < hotelsArray.length(); i++) {
						JSONObject entry = hotelsArray.optJSONObject(i);

						// parseHotel also parses the nested address when it is present.
						Hotel hotel = parseHotel(entry);

						if (hotel.status.compareTo("d") == 0)
							dh.deleteHotel(hotel.id);
						else
							dh.saveHotel(hotel);
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * Rooms are also written by syncInitialData and refreshed by syncOutdatedData, both through
	 * parseRoom.
	 */
	public void fetchRooms(final RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int roomsVer = getSavedInt("ROOMS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + roomsVer + "/rooms.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();
				JSONArray roomsArray = response.optJSONArray("rooms");

				if (roomsArray != null) {
					for (int i = 0; i < roomsArray.length(); i++) {
						JSONObject entry = roomsArray.optJSONObject(i);

						Room room = parseRoom(entry);

						if (room.status.compareTo("d") == 0)
							dh.deleteRoom(room.id);
						else
							dh.saveRoom(room);
					}
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	public void fetchParticipants(RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int participantsVer = getSavedInt("PARTICIPANTS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + participantsVer + "/participants.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				// When the users array is missing, the listener returns before any DatabaseHelper
				// is created, so nothing is opened or written.
				JSONArray participArray = response.optJSONArray("users");
				if (participArray == null)
					return;

				DatabaseHelper dh = new DatabaseHelper(context);
				dh.beginTransaction();

				for (int i = 0; i < participArray.length(); i++) {
					JSONObject entry = participArray.optJSONObject(i);

					Participant participant = parseParticipant(entry);
					// A participant is removed locally when the server marks it "d" or when
					// is_public is false or missing, because parseParticipant maps both of those
					// to 0. Only participants marked public stay stored.
					if (participant.status.compareTo("d") == 0 || participant.isPublic == 0)
						dh.deleteParticipant(participant.id);
					else
						dh.saveParticipant(participant);
				}
				dh.commitTransaction();
				dh.close();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	public void fetchMaterials(RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int materialsVer = getSavedInt("MATERIALS_VERSION");
		String url = AppConfig.apiRootUrl + "/" + materialsVer + "/materials.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError("updateMaterials " +  response.toString());

				// As with participants, a missing material_items array means no DatabaseHelper is
				// opened at all.
				JSONArray materials_array = response.optJSONArray("material_items");
				if (materials_array != null) {

					DatabaseHelper dh = new DatabaseHelper(context);
					dh.beginTransaction();

					for (int i = 0; i < materials_array.length(); i++) {
						JSONObject entry = materials_array.optJSONObject(i);

						Material material = parseMaterial(entry);
						if (material.status.compareTo("d") == 0)
							dh.deleteMaterial(material.id);
						else
							dh.saveMaterial(material);
					}
					dh.commitTransaction();
					dh.close();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError("updateMaterials " + error);
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	/**
	 * The result is stored in preferences rather than the database, and the response holds a
	 * single privacy_policy object instead of an array.
	 */
	public void fetchPrivacyPolicy(RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int privacyPolicyVer = getSavedInt("PRIVACY_POLICY_VERSION");
		String url = AppConfig.apiRootUrl + "/" + privacyPolicyVer + "/privacy-policy.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				JSONObject jsonObject = response.optJSONObject("privacy_policy");

				String policy = AppUtils.optString(jsonObject, "policy");
				String status = AppUtils.optString(jsonObject, "status");
				// The version is recorded through saveMaxInt before the policy text is written to
				// preferences.
				int version = jsonObject.optInt("version");

				// save version number for updating data
				saveMaxInt(version, "PRIVACY_POLICY_VERSION");
				// Status "d" stores an empty string under the PrivacyPolicy preference rather than
				// removing the entry.
				if (status.compareTo("d") == 0)
					AppUtils.putStringPref(context, "PrivacyPolicy", "PrivacyPolicy", "");
				else
					AppUtils.putStringPref(context, "PrivacyPolicy", "PrivacyPolicy", policy);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError("updatePrivacyPolicy " + error);
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	public void fetchTermsOfUse(RequestQueue.RequestFinishedListener<JsonObjectRequest> responseCallback) {
		int termsOfUseVer = getSavedInt("TERMS_OF_USE_VERSION");
		String url = AppConfig.apiRootUrl + "/" + termsOfUseVer + "/terms-of-use.json" + buildQueryString(context, false);
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.logError(response.toString());

				// The object is read from the privacy_policy key and its terms field is taken; the
				// text ends up in the Regulations preference.
				JSONObject jsonObject = response.optJSONObject("privacy_policy");

				String status = AppUtils.optString(jsonObject, "status");
				String terms = AppUtils.optString(jsonObject, "terms");
				int version = jsonObject.optInt("version");

				// save version number for updating data
				saveMaxInt(version, "TERMS_OF_USE_VERSION");

				// Status "d" stores an empty string under Regulations rather than removing the
				// entry.
				if (status.compareTo("d") == 0)
					AppUtils.putStringPref(context, "Regulations", "Regulations", "");
				else
					AppUtils.putStringPref(context, "Regulations", "Regulations", terms);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logError(error + "");
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener,
				errorListener);

		enqueueRequest(jsObjRequest, responseCallback);
	}


	// *****************************************************
	// User actions
	// *****************************************************

	public void rateAgendaItem(int itemId, int rate, String comment, final ConfigCallback callback) {
		// Posts to a fixed path with no version segment. The body is the JSON object built below,
		// sent by JsonObjectRequest as the POST payload.
		String url = AppConfig.apiRootUrl + "/agenda-item-rate.json"
				+ buildQueryString(context, false);

		JSONObject jsonObject = new JSONObject();
		// Every key here is a non-null constant and the values are ints or strings, so org.json
		// has nothing to reject and the empty catch is not reached.
		try {
			jsonObject.put("agenda_item_id", itemId);
			jsonObject.put("rate", rate);
			jsonObject.put("device_type", "android");
			jsonObject.put("app_version", "1.6.2");
			// TextUtils.isEmpty is true for null as well as empty text, so the comment key is sent
			// only when there is text.
			if (!TextUtils.isEmpty(comment))
				jsonObject.put("comment", comment);
		} catch (JSONException e) {
		}
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// callback is called without a null check in both listeners, so it must not be
				// null.
				callback.onSuccess();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onError(error);
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, listener,
				errorListener);

		// No finish listener is attached; the outcome reaches the caller only through callback.
		enqueueRequest(jsObjRequest, null);
	}


	public void sendFeedback(String comment, String email, final ConfigCallback callback) {
		String url = AppConfig.apiRootUrl + "/feedback.json"
				+ buildQueryString(context, false);

		JSONObject jsonObject = new JSONObject();
		try {
			// With a null comment, Android's JSONObject.put removes the key instead of storing
			// null, so the body would then lack comment.
			jsonObject.put("comment", comment);
			// The email is sent only when non-empty, using the same null-and-empty test as the
			// rating comment.
			if (!TextUtils.isEmpty(email))
				jsonObject.put("email", email);
			jsonObject.put("device_type", "android");
			jsonObject.put("app_version", "1.6.2");
		} catch (JSONException e) {
		}
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				callback.onSuccess();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Passes the Volley error on unchanged; nothing is logged here, unlike the fetch
				// methods.
				callback.onError(error);
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, listener,
				errorListener);

		enqueueRequest(jsObjRequest, null);
	}


	public void askAgendaItemQuestion(int itemId, String question, final ConfigCallback callback) {
		String url = AppConfig.apiRootUrl + "/agenda-item-question.json"
				+ buildQueryString(context, false);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("agenda_item_id", itemId);
			// Like the feedback comment, a null question leaves the key out of the body, because
			// put with a null value removes the mapping.
			jsonObject.put("question", question);
			jsonObject.put("device_type", "android");
			jsonObject.put("app_version", "1.6.2");
		} catch (JSONException e) {
		}
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				callback.onSuccess();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// callback must not be null; both listeners call it directly.
				callback.onError(error);
			}
		};
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, listener,
				errorListener);

		enqueueRequest(jsObjRequest, null);
	}


	// *****************************************************
	// Parsing
	// *****************************************************

	private ConferenceSummary parseConferenceSummary(JSONObject response) {
		// Only the name, slug and dates are filled; no id or version is read for a group entry.
		ConferenceSummary conference = new ConferenceSummary();

		conference.name = AppUtils.optString(response, "name");
		conference.slug = AppUtils.optString(response, "slug");
		conference.startDate = AppUtils.optString(response, "startDate");
		conference.endDate = AppUtils.optString(response, "endDate");

		return conference;
	}


	/**
	 * Called from syncInitialData and fetchConference. It fills the model and also has the side
	 * effect of recording CONFERENCE_VERSION.
	 */
	private Conference parseConference(JSONObject response) {
		Conference conference = new Conference();

		// Fixed id 1, so there is a single conference record and every sync writes under the same
		// id.
		conference.id = 1;
		conference.name = AppUtils.optString(response, "name");
		conference.description = AppUtils.optString(response, "description");
		conference.link = AppUtils.optString(response, "link");
		conference.startDate = AppUtils.optString(response, "startDate");
		conference.endDate = AppUtils.optString(response, "endDate");
		conference.socialFacebook = AppUtils.optString(response, "socialFacebook");
		conference.socialGoogle = AppUtils.optString(response, "socialGoogle");
		conference.socialTwitter = AppUtils.optString(response, "socialTwitter");
		conference.socialLinkedIn = AppUtils.optString(response, "socialLinkedIn");
		conference.socialEmail = AppUtils.optString(response, "socialEmail");
		conference.socialYouTube = AppUtils.optString(response, "socialYouTube");
		conference.socialInstagram = AppUtils.optString(response, "socialInstagram");
		conference.status = AppUtils.optString(response, "status");
		// optInt returns 0 when version is missing or not numeric, the same value syncOutdatedData
		// reads as "nothing stored yet".
		int version = response.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "CONFERENCE_VERSION");

		return conference;
	}


	private Place parseAddress(JSONObject jsonAddress) {
		Place address = new Place();

		// Also fixed at id 1. parseHotel reuses this method, so hotel addresses carry id 1 as
		// well.
		address.id = 1;
		address.buildingNumber = AppUtils.optString(jsonAddress, "building_nb");
		address.city = AppUtils.optString(jsonAddress, "city");
		address.country = AppUtils.optString(jsonAddress, "country");
		address.email = AppUtils.optString(jsonAddress, "email");
		address.link = AppUtils.optString(jsonAddress, "link");
		address.name = AppUtils.optString(jsonAddress, "name");
		address.phone = AppUtils.optString(jsonAddress, "phone");
		address.postalCode = AppUtils.optString(jsonAddress, "postal_code");
		address.street = AppUtils.optString(jsonAddress, "street");
		try {
			// getDouble throws when latitude is missing or not numeric. The catch then skips
			// longitude too, leaving both as the Place constructor set them, while the fields
			// after the try block are still read.
			address.latitude = jsonAddress.getDouble("latitude");
			address.longitude = jsonAddress.getDouble("longitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		address.localNumber = AppUtils.optString(jsonAddress, "local_nb");
		address.status = AppUtils.optString(jsonAddress, "status");

		return address;
	}

	private AgendaCategory parseAgendaCategory(JSONObject entry) {
		AgendaCategory agendaCategory = new AgendaCategory();

		// optInt gives 0 for a missing id, so an entry without an id is saved or deleted under id
		// 0.
		agendaCategory.id = entry.optInt("id");
		agendaCategory.name = AppUtils.optString(entry, "name");
		agendaCategory.position = entry.optInt("position");
		agendaCategory.status = AppUtils.optString(entry, "status");
		agendaCategory.color = AppUtils.optString(entry, "color");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "AGENDA_CATEGORIES_VERSION");

		return agendaCategory;
	}


	private AgendaItem parseAgendaItem(JSONObject entry) {
		AgendaItem agendaItem = new AgendaItem();

		agendaItem.id = entry.optInt("id");
		agendaItem.categoryId = entry.optInt("category_id");
		agendaItem.roomId = entry.optInt("room_id");
		agendaItem.speakerType = entry.optInt("speakers_type");
		agendaItem.additionalSpeakers = AppUtils.optString(entry, "additional_speakers");
		agendaItem.title = AppUtils.optString(entry, "title");
		agendaItem.descriptionText = AppUtils.optString(entry, "description");
		// start_ts and end_ts are read as int timestamps; a missing value becomes 0.
		agendaItem.start = entry.optInt("start_ts");
		agendaItem.end = entry.optInt("end_ts");
		// optBoolean without a default returns false for a missing key, so an item is ratable,
		// shows its rating or accepts questions only when the server sends true.
		agendaItem.ratable = entry.optBoolean("ratable");
		agendaItem.showRate = entry.optBoolean("show_rate");
		agendaItem.askable = entry.optBoolean("askable");
		JSONArray speakers = entry.optJSONArray("speakers");
		if (speakers != null) {
			int size = speakers.length();
			// The id array is sized to match the JSON array. When speakers is absent, speakerIds
			// keeps whatever the AgendaItem constructor gave it, and that is what the save loops
			// in the listeners iterate.
			agendaItem.speakerIds = new int[size];
			for (int i = 0; i < size; i++)
				agendaItem.speakerIds[i] = speakers.optInt(i);
		}
		agendaItem.status = AppUtils.optString(entry, "status");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "AGENDA_ITEMS_VERSION");

		return agendaItem;
	}


	private Contact parseContactPerson(JSONObject entry) {
		Contact contactPerson = new Contact();

		contactPerson.id = entry.optInt("id");
		contactPerson.name = AppUtils.optString(entry, "name");
		contactPerson.descriptionText = AppUtils.optString(entry, "description");
		contactPerson.email = AppUtils.optString(entry, "email");
		contactPerson.phone = AppUtils.optString(entry, "phone");
		contactPerson.position = entry.optInt("position");
		contactPerson.status = AppUtils.optString(entry, "status");
		contactPerson.photo = AppUtils.optString(entry, "photo");
		contactPerson.type = entry.optInt("type");
		contactPerson.additionalDescription = AppUtils.optString(entry, "additional_description");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "CONTACT_VERSION");

		return contactPerson;
	}


	private Speaker parseSpeaker(JSONObject entry) {
		Speaker speaker = new Speaker();

		speaker.id = entry.optInt("id");
		// The server's name is kept only when prefix, first name and last name are all empty;
		// otherwise it is rebuilt below.
		speaker.name = AppUtils.optString(entry, "name");
		speaker.firstName = AppUtils.optString(entry, "firstName");
		speaker.lastName = AppUtils.optString(entry, "lastName");
		speaker.prefix = AppUtils.optString(entry, "prefix");
		speaker.descriptionText = AppUtils.optString(entry, "description");
		speaker.title = AppUtils.optString(entry, "title");
		speaker.photo = AppUtils.optString(entry, "photo");
		speaker.socialFacebook = AppUtils.optString(entry, "socialFacebook");
		speaker.socialGoogle = AppUtils.optString(entry, "socialGoogle");
		speaker.socialTwitter = AppUtils.optString(entry, "socialTwitter");
		speaker.socialLinkedIn = AppUtils.optString(entry, "socialLinkedIn");
		speaker.socialEmail = AppUtils.optString(entry, "socialEmail");
		speaker.socialYouTube = AppUtils.optString(entry, "socialYouTube");
		speaker.socialInstagram = AppUtils.optString(entry, "socialInstagram");
		speaker.position = entry.optInt("position");
		speaker.status = AppUtils.optString(entry, "status");
		// Stored as 1 or 0; a missing in_list key counts as 0.
		speaker.inList = entry.optBoolean("in_list") ? 1 : 0;

		boolean hasFirstName = !TextUtils.isEmpty(speaker.firstName);
		boolean hasLastName = !TextUtils.isEmpty(speaker.lastName);
		boolean hasPrefix = !TextUtils.isEmpty(speaker.prefix);

		// Each present part is followed by a space, and trim removes the last one. For example,
		// prefix "Dr", first name "A" and an empty last name give "Dr A " and then "Dr A".
		if (hasFirstName || hasLastName || hasPrefix) {
			StringBuilder sb = new StringBuilder();
			if (hasPrefix) { sb.append(speaker.prefix);sb.append(" ");}
			if (hasFirstName) { sb.append(speaker.firstName);sb.append(" ");}
			if (hasLastName) {sb.append(speaker.lastName);sb.append(" ");}
			speaker.name = sb.toString().trim();
		}

		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "SPEAKERS_VERSION");

		return speaker;
	}


	/**
	 * Speaker category entries are not turned into a model, so this helper only records
	 * SPEAKERS_CATEGORY_VERSION; fetchSpeakerCategories and syncInitialData both call it once per
	 * entry.
	 */
	private void saveSpeakerCategoryVersion(JSONObject entry) {
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "SPEAKERS_CATEGORY_VERSION");
	}


	private Article parseArticle(JSONObject entry) {
		Article article = new Article();

		article.id = entry.optInt("id");
		article.title = AppUtils.optString(entry, "title");
		article.shortDescription = AppUtils.optString(entry, "short_description");
		article.description = AppUtils.optString(entry, "description");
		article.categoryId = entry.optInt("category_id");
		article.photo = AppUtils.optString(entry, "photo");
		article.video = AppUtils.optString(entry, "video");
		// publishedAt_ts is read as an int timestamp; a missing value becomes 0.
		article.publishedAt = entry.optInt("publishedAt_ts");
		article.status = AppUtils.optString(entry, "status");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "ARTICLES_VERSION");

		return article;
	}


	private ArticleCategory parseArticleCategory(JSONObject entry) {
		ArticleCategory articleCategory = new ArticleCategory();

		articleCategory.id = entry.optInt("id");
		articleCategory.name = AppUtils.optString(entry, "name");
		articleCategory.position = entry.optInt("position");
		// show_published_date defaults to true, so a missing key stores 1, unlike the other
		// optBoolean calls in this class, which default to false and store 0.
		articleCategory.showPublishedDate = entry.optBoolean("show_published_date", true) ? 1 : 0;
		articleCategory.status = AppUtils.optString(entry, "status");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "ARTICLES_CATEGORIES_VERSION");

		return articleCategory;
	}


	private Photo parsePhoto(JSONObject entry) {
		Photo photo = new Photo();

		photo.id = entry.optInt("id");
		photo.title = AppUtils.optString(entry, "title");
		photo.photo = AppUtils.optString(entry, "photo");
		photo.video = AppUtils.optString(entry, "video");
		photo.status = AppUtils.optString(entry, "status");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "PHOTOS_VERSION");

		return photo;
	}


	private PushMessage parseNotification(JSONObject entry) {
		PushMessage notification = new PushMessage();

		notification.id = entry.optInt("id");
		notification.title = AppUtils.optString(entry, "title");
		notification.message = AppUtils.optString(entry, "message");
		// publishAt_ts is read as an int timestamp; 0 when missing.
		notification.publishAt = entry.optInt("publishAt_ts");
		notification.status = AppUtils.optString(entry, "status");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "NOTIFICATIONS_VERSION");

		return notification;
	}


	private PartnerType parsePartnerType(JSONObject entry) {
		PartnerType partnerType = new PartnerType();

		partnerType.id = entry.optInt("id");
		partnerType.name = AppUtils.optString(entry, "name");
		partnerType.position = entry.optInt("position");
		// grid and priority are plain ints copied from the entry, and each is 0 when absent.
		partnerType.grid = entry.optInt("grid");
		partnerType.priority = entry.optInt("priority");
		partnerType.status = AppUtils.optString(entry, "status");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "PARTNER_TYPES_VERSION");

		return partnerType;
	}


	private Partner parsePartner(JSONObject entry) {
		Partner partner = new Partner();

		partner.id = entry.optInt("id");
		partner.name = AppUtils.optString(entry, "name");
		partner.description = AppUtils.optString(entry, "description");
		// partner_type_id links the partner to a PartnerType saved by fetchPartnerTypes; it is 0
		// when absent.
		partner.partnerTypeId = entry.optInt("partner_type_id");
		partner.photo = AppUtils.optString(entry, "photo");
		partner.position = entry.optInt("position");
		partner.status = AppUtils.optString(entry, "status");
		partner.link = AppUtils.optString(entry, "link");
		partner.socialFacebook = AppUtils.optString(entry, "socialFacebook");
		partner.socialTwitter = AppUtils.optString(entry, "socialTwitter");
		partner.socialGoogle = AppUtils.optString(entry, "socialGoogle");
		partner.socialLinkedIn = AppUtils.optString(entry, "socialLinkedIn");
		partner.socialEmail = AppUtils.optString(entry, "socialEmail");
		partner.socialYouTube = AppUtils.optString(entry, "socialYouTube");
		partner.socialInstagram = AppUtils.optString(entry, "socialInstagram");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "PARTNERS_VERSION");

		return partner;
	}


	private Hotel parseHotel(JSONObject entry) {
		Hotel hotel = new Hotel();

		hotel.id = entry.optInt("id");
		hotel.name = AppUtils.optString(entry, "name");
		hotel.description = AppUtils.optString(entry, "description");
		hotel.position = entry.optInt("position");
		try {
			// getJSONObject throws when address is missing or not an object. The catch leaves
			// hotel.address unassigned by this method, and the hotel is still returned and saved.
			hotel.address = parseAddress(entry.getJSONObject("address"));
		} catch (JSONException e) {
			// nothing to do
		}

		hotel.status = AppUtils.optString(entry, "status");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "HOTELS_VERSION");

		return hotel;
	}


	private Room parseRoom(JSONObject entry) {
		Room room = new Room();

		// Shared by syncInitialData and fetchRooms, so both paths record ROOMS_VERSION in the same
		// way.
		room.id = entry.optInt("id");
		room.name = AppUtils.optString(entry, "name");
		room.position = entry.optInt("position");
		room.status = AppUtils.optString(entry, "status");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "ROOMS_VERSION");

		return room;
	}


	private Participant parseParticipant(JSONObject entry) {
		Participant participant = new Participant();

		participant.id = entry.optInt("id");
		participant.nick = AppUtils.optString(entry, "nick");
		participant.firstName = AppUtils.optString(entry, "firstName");
		participant.lastName = AppUtils.optString(entry, "lastName");
		participant.title = AppUtils.optString(entry, "title");
		participant.bio = AppUtils.optString(entry, "bio");
		participant.status = AppUtils.optString(entry, "status");
		participant.photo = AppUtils.optString(entry, "photo");
		participant.socialFacebook = AppUtils.optString(entry, "socialFacebook");
		participant.socialTwitter = AppUtils.optString(entry, "socialTwitter");
		participant.socialGoogle = AppUtils.optString(entry, "socialGoogle");
		// The keys here differ from the other parsers: the LinkedIn key is socialLinkedin in lower
		// case, and contactEmail fills socialEmail.
		participant.socialLinkedIn = AppUtils.optString(entry, "socialLinkedin");
		participant.socialEmail = AppUtils.optString(entry, "contactEmail");
		participant.socialYoutube = AppUtils.optString(entry, "socialYouTube");
		participant.socialInstagram = AppUtils.optString(entry, "socialInstagram");
		// A missing is_public becomes 0, which makes fetchParticipants delete the participant.
		participant.isPublic = entry.optBoolean("is_public") ? 1 : 0;
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "PARTICIPANTS_VERSION");

		return participant;
	}


	private Material parseMaterial(JSONObject entry) {
		Material material = new Material();

		material.id = entry.optInt("id");
		material.name = AppUtils.optString(entry, "name");
		material.url = AppUtils.optString(entry, "url");
		// Both flags are stored as 1 or 0, and a missing key counts as 0.
		material.onlyLogged = entry.optBoolean("only_logged") ? 1 : 0;
		material.showInGeneral = entry.optBoolean("show_in_general") ? 1 : 0;
		material.status = AppUtils.optString(entry, "status");
		// file_size is kept as text, not parsed as a number.
		material.size = AppUtils.optString(entry, "file_size");
		// agenda_item_id ties the material to an agenda item; it is 0 when absent.
		material.agendaItemId = entry.optInt("agenda_item_id");
		int version = entry.optInt("version");

		// save version number for updating data
		saveMaxInt(version, "MATERIALS_VERSION");

		return material;
	}

}
