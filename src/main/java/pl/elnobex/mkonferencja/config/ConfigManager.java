/*
 * Downloads the app's JSON configuration, caches its "config" object under "data" in the
 * preferences file named "config" plus AppConfig.appId, and applies it. Default language,
 * languages, archived flag and speakers order go into instance fields; timezone, theme colors and
 * module options go into static fields read across the app. fetchConfig saves and applies a fresh
 * copy, then stamps the time in the separate "config" file, which refreshConfigIfStale checks.
 * loadSavedConfig re-applies the cached copy without the network. resolveLanguage,
 * hasMultipleLanguages and subscribeTopics depend on languages having been filled by one of these
 * paths.
 */
package pl.elnobex.mkonferencja.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.MKApplication;
import pl.elnobex.mkonferencja.model.Option;
import pl.elnobex.mkonferencja.push.FBIDService;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;

public class ConfigManager extends BaseApiClient {

    public static int colorCardBg;

    public static int colorDrawerBg;
    public static int colorDrawerLine;
    public static int colorDrawerText;
    public static int colorDrawerTextSelected;
    public static int colorDrawerItemSelected;
    public static int colorDrawerIcon;
    public static int colorDrawerIconSelected;
    public static int colorDrawerDivider;
    public static int colorChatBg;
    public static int colorChatNameText;
    public static int colorChatUserBg;
    public static int colorChatUserText;
    public static int colorChatUserTextDate;
    public static int colorChatInterlocutorBg;
    public static int colorChatInterlocutorText;
    public static int colorChatInterlocutorTextDate;
    /**
     * Zone ID that DateFormats uses when formatting in the config's time zone. It stays null until
     * a config is applied.
     */
    public static String timezone;

    /**
     * A missing or empty value falls back to the given color resource. Otherwise the hex text gets
     * a "#" prefix, so "ff0000" becomes "#ff0000". Text that Color.parseColor can't read throws
     * IllegalArgumentException.
     */
    private static int resolveColor(Context context, JSONObject objConfig, String key, int defaultColorId) {
        String color = AppUtils.optString(objConfig, key);
        return TextUtils.isEmpty(color) ? context.getResources().getColor(defaultColorId) : Color.parseColor("#" + color);
    }

    public static Option moduleFacilityMap;
    public static Option moduleRegulation;
    public static Option moduleInfo;
    public static Option moduleNews;
    public static Option moduleComplexAgenda;
    public static Option moduleContacts;
    public static Option moduleFeedback;
    public static Option moduleSpeakers;
    public static Option modulePartners;
    public static Option moduleNotifications;
    public static Option moduleHotels;
    public static Option modulePhotostory;
    public static Option moduleRating;
    public static Option moduleLogin;
    public static Option moduleSurvey;
    public static Option moduleParticipants;
    public static Option moduleChat;
    public static Option moduleQuestions;
    public static Option moduleMaterials;

    public static int colorPrimary;
    public static int colorPrimaryDark;
    public static int colorPrimaryText;
    public static int colorSecondaryText;
    public static int colorBackground;
    public static int colorTopbarAccent;
    public static int colorAccent;

    public String defaultLanguage;
    public int speakersOrder = 1;
    public boolean archived = false;
    public HashMap<String, Locale> languages = new HashMap<>();

    public ConfigManager(final Context context) {
        this.context = context;
    }

    public static boolean getBooleanRes(Context context, int id) {
        return context.getResources().getBoolean(id);
    }

    public static int getIntRes(Context context, int id) {
        return context.getResources().getInteger(id);
    }

    /**
     * Each module's switch comes from a boolean resource and its second Option value from an
     * integer resource. The exceptions are facility map, regulation, rating and questions, which
     * get 0. Each call replaces every module Option with a new instance.
     */
    public static void initModules(Context context, JSONObject objConfig) {
        moduleFacilityMap = new Option(getBooleanRes(context, R.bool.module_facility_map), 0);
        moduleRegulation = new Option(getBooleanRes(context, R.bool.module_regulation), 0);

        moduleInfo = new Option(getBooleanRes(context, R.bool.module_info), getIntRes(context, R.integer.module_info));
        moduleNews = new Option(getBooleanRes(context, R.bool.module_news), getIntRes(context, R.integer.module_news));
        moduleComplexAgenda = new Option(getBooleanRes(context, R.bool.module_complex_agenda), getIntRes(context, R.integer.module_complex_agenda));
        moduleContacts = new Option(getBooleanRes(context, R.bool.module_contacts), getIntRes(context, R.integer.module_contacts));
        moduleFeedback = new Option(getBooleanRes(context, R.bool.module_feedback), getIntRes(context, R.integer.module_feedback));
        moduleSpeakers = new Option(getBooleanRes(context, R.bool.module_speakers), getIntRes(context, R.integer.module_speakers));
        modulePartners = new Option(getBooleanRes(context, R.bool.module_partners), getIntRes(context, R.integer.module_partners));
        moduleNotifications = new Option(getBooleanRes(context, R.bool.module_notifications), getIntRes(context, R.integer.module_notifications));
        moduleHotels = new Option(getBooleanRes(context, R.bool.module_hotels), getIntRes(context, R.integer.module_hotels));
        modulePhotostory = new Option(getBooleanRes(context, R.bool.module_photostory), getIntRes(context, R.integer.module_photostory));
        moduleRating = new Option(getBooleanRes(context, R.bool.module_rating), 0);
        moduleLogin = new Option(getBooleanRes(context, R.bool.module_login), getIntRes(context, R.integer.module_login));
        moduleSurvey = new Option(getBooleanRes(context, R.bool.module_survey), getIntRes(context, R.integer.module_survey));
        moduleParticipants = new Option(getBooleanRes(context, R.bool.module_participants), getIntRes(context, R.integer.module_participants));
        moduleChat = new Option(getBooleanRes(context, R.bool.module_chat), getIntRes(context, R.integer.module_chat));
        moduleQuestions = new Option(getBooleanRes(context, R.bool.module_questions), 0);
        moduleMaterials = new Option(getBooleanRes(context, R.bool.module_materials), getIntRes(context, R.integer.module_materials));
    }

    /**
     * Colors come from the given JSON, or from the cached config when style is null. When
     * applyConfig calls this, the whole config object is the style, so color keys sit at the
     * config's top level.
     */
    public static void applyTheme(Context context, JSONObject style) {
        if (style == null) {
            SharedPreferences prefs = context.getSharedPreferences("config" + AppConfig.appId, Context.MODE_PRIVATE);
            String savedConfig = prefs.getString("data", null);
            if (savedConfig == null) {
                savedConfig = "";
            }
            try {
                style = new JSONObject(savedConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Style is still null here when nothing is cached or the cached text fails to parse. An
        // empty object makes every lookup below fall back to its resource color.
        if (style == null) {
            style = new JSONObject();
        }

        colorPrimary = resolveColor(context, style, "color_primary", R.color.primary);
        colorPrimaryDark = resolveColor(context, style, "color_primary_dark", R.color.primary_dark);
        colorBackground = resolveColor(context, style, "color_background", R.color.app_background);
        colorTopbarAccent = resolveColor(context, style, "color_topbar_accent", R.color.text_color_primary);
        colorPrimaryText = resolveColor(context, style, "color_primary_text", R.color.text_color_primary);
        colorSecondaryText = resolveColor(context, style, "color_secondary_text", R.color.text_color_primary);
        colorCardBg = resolveColor(context, style, "color_card_bg", R.color.card_bg);
        colorAccent = resolveColor(context, style, "color_accent", R.color.accent);


        colorDrawerBg = resolveColor(context, style, "color_drawer_bg", R.color.drawer_background);
        colorDrawerLine = resolveColor(context, style, "color_drawer_line", R.color.drawer_line);
        colorDrawerText = resolveColor(context, style, "color_drawer_text", R.color.drawer_text);
        colorDrawerTextSelected = resolveColor(context, style, "color_drawer_text_selected", R.color.drawer_text_selected);
        colorDrawerItemSelected = resolveColor(context, style, "color_drawer_item_selected", R.color.drawer_item_selected);
        colorDrawerIcon = resolveColor(context, style, "color_drawer_icon", R.color.drawer_icon);
        colorDrawerIconSelected = resolveColor(context, style, "color_drawer_icon_selected", R.color.drawer_icon_selected);
        colorDrawerDivider = resolveColor(context, style, "color_drawer_divider", R.color.drawer_divider);

        colorChatBg = resolveColor(context, style, "color_chat_bg", R.color.chat_bg);
        colorChatNameText = resolveColor(context, style, "color_chat_name_text", R.color.primary_dark);
        colorChatUserBg = resolveColor(context, style, "color_chat_user_bg", R.color.chat_user_bg);
        colorChatUserText = resolveColor(context, style, "color_chat_user_text", R.color.chat_user_text);
        colorChatUserTextDate = resolveColor(context, style, "color_chat_user_text_date", R.color.chat_user_date_text);
        colorChatInterlocutorBg = resolveColor(context, style, "color_chat_interlocutor_bg", R.color.chat_participant_bg);
        colorChatInterlocutorText = resolveColor(context, style, "color_chat_interlocutor_text", R.color.chat_participant_text);
        colorChatInterlocutorTextDate = resolveColor(context, style, "color_chat_interlocutor_text_date", R.color.chat_participant_date_text);
    }

    /**
     * Refetches when more than 5 * 60 * 1000 = 300000 ms have passed since the last successful
     * fetch. With no stamp, the 0 default makes it stale at once. A failed fetch leaves the stamp
     * unchanged, so the next call tries again.
     */
    public void refreshConfigIfStale() {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        long timestamp = prefs.getLong("lastTimestamp", 0);
        if (System.currentTimeMillis() - timestamp > 5 * 60 * 1000) {
            AppUtils.logError("ConfigManager refreshConfig");
            fetchConfig(false, null);
        }
    }

    /**
     * Requests /config/android.json under AppConfig.baseUrl. On success the "config" object is
     * cached and applied, the locale is optionally switched, the callback is told, and only then
     * is the time stamped. On failure the cache, applied values and stamp stay unchanged; only the
     * callback learns of the error.
     */
    public void fetchConfig(final boolean updateLocale, final ConfigCallback callback) {
        String url = AppConfig.baseUrl + "/config/android.json";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                AppUtils.logError("getConfig " + response.toString());
                // This must run before resolveLanguage below, which reads the languages map this
                // call fills.
                saveConfig(response.optJSONObject("config"));
                if (updateLocale) {
                    AppConfig.language = resolveLanguage(Locale.getDefault());
                    MKApplication.setLanguage(context, new Locale(AppConfig.language));
                    MKApplication.applyLocale(context, new Locale(AppConfig.language));
                }
                if (callback != null) {
                    callback.onSuccess();
                }
                SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                prefs.edit().putLong("lastTimestamp", System.currentTimeMillis()).commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        enqueueRequest(request, null);
    }

    /**
     * The map is cleared and rebuilt with the default language first, then each listed code. A
     * code that repeats, or equals the default, just overwrites its own entry. speakers_order
     * falls back to 1 and archived to false when absent.
     */
    private void applyConfig(JSONObject config) {

        defaultLanguage = AppUtils.optString(config, "default_language");
        timezone = AppUtils.optString(config, "timezone");
        archived = config.optBoolean("archived", false);
        JSONArray arrLanguages = config.optJSONArray("languages");
        languages.clear();
        languages.put(defaultLanguage, new Locale(defaultLanguage));
        if (arrLanguages != null) {
            for (int i = 0; i < arrLanguages.length(); i++) {
                String language = arrLanguages.optString(i);
                languages.put(language, new Locale(language));
            }
        }
        applyTheme(context, config);
        initModules(context, config);
        speakersOrder = config.optInt("speakers_order", 1);
    }

    /**
     * Cached with a synchronous commit before applying, so a later loadSavedConfig or
     * applyTheme(null) sees this copy.
     */
    private void saveConfig(JSONObject config) {
        SharedPreferences prefs = context.getSharedPreferences("config" + AppConfig.appId, Context.MODE_PRIVATE);
        prefs.edit().putString("data", config.toString()).commit();
        applyConfig(config);
    }

    /**
     * Prefers the system language if it is configured, then English, then the default. For
     * example, with pl and en configured, system pl gives pl and system de gives en. With only pl
     * configured, de gives defaultLanguage.
     */
    public String resolveLanguage(Locale systemLocale) {
        String systemLanguage = systemLocale.getLanguage();
        if (languages.containsKey(systemLanguage)) {
            Locale language = languages.get(systemLanguage);
            return language.getLanguage();
        }
        if (languages.containsKey("en")) {
            return "en";
        }
        return defaultLanguage;
    }

    /**
     * Does nothing when no copy is cached. Cached text that fails to parse prints a stack trace
     * and leaves every field as it was.
     */
    public void loadSavedConfig() {
        SharedPreferences prefs = context.getSharedPreferences("config" + AppConfig.appId, Context.MODE_PRIVATE);

        String savedConfig = prefs.getString("data", null);
        if (savedConfig != null) {
            try {
                applyConfig(new JSONObject(savedConfig));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * applyConfig always inserts the default language, so a size of 1 means no extra languages.
     * Before any config is applied the map is empty and this returns false.
     */
    public boolean hasMultipleLanguages() {
        return languages.size() > 1;
    }

    /**
     * Reloads the cached config so languages is current. It then leaves the push topic of every
     * other configured language and joins "<appId>__<language>" for the current one, plus
     * "<appId>_general". compareTo is non-zero exactly when the codes differ. With one language,
     * nothing is unsubscribed.
     */
    public void subscribeTopics() {
        loadSavedConfig();

        if (hasMultipleLanguages()) {
            for (Locale locale : languages.values()) {
                if (locale.getLanguage().compareTo(AppConfig.language) != 0) {
                    FBIDService.unsubscribeFromTopic(AppConfig.appId + "__" + locale.getLanguage());
                }
            }
        }
        FBIDService.subscribeToTopic(AppConfig.appId + "__" + AppConfig.language);
        FBIDService.subscribeToTopic(AppConfig.appId + "_general");
    }


}
