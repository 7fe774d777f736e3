/*
 * Mutable static settings that other classes set and read directly: server addresses, client
 * credentials, current conference and language, and the names used for preference keys, prefs
 * files and the database. There is no validation or synchronisation, and fields without a default
 * stay null until something assigns them.
 */
package pl.elnobex.mkonferencja.util;

/**
 * App-wide settings. The URLs are built from baseUrl and the chosen conference slug by
 * MKApplication (saved slug) and SplashActivity (newly chosen conference):
 * apiUrl = baseUrl + "/api/1", apiRootUrl = apiUrl + "/" + slug, userUrl = apiUrl + "/user",
 * slugUserUrl = userUrl + "/" + slug.
 */
public class AppConfig {
    /** Server root. */
    public static String baseUrl;
    /** Empty until a conference is set up, so the "dev." checks can run on the first start. */
    public static String apiUrl = "";
    /** Per-conference API base. */
    public static String apiRootUrl;
    /** Account-wide user API base. */
    public static String userUrl;
    /** Per-conference user API base (user state in the conference, chat). */
    public static String slugUserUrl;
    /** Current conference. */
    public static String slug;

    /**
     * Client credentials; both stay null until assigned outside this class.
     */
    public static String clientId;
    public static String clientSecret;
    /** Current content language code. */
    public static String language;

    /** Suffix of the version keys and the config prefs file; prefix of the FCM topics. */
    public static String appId = "mkonferencja";
    /** Suffix of the "init_<slug>" flag. */
    public static String initKeySuffix = "";
    /** Suffix of the "userData" prefs file that holds the public flag. */
    public static String userPrefsSuffix = "";
    /** Main database: directory prefix (empty = the app's database directory) and file name. */
    public static String dbPath = "";
    public static String dbName = "mkonferencja.db";

    /**
     * Both flags start false and nothing in this class changes them.
     */
    public static boolean localeChanged = false;
    public static boolean restartRequired = false;
}
