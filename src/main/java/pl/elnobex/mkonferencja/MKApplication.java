/*
 * Sets up process-wide state when the application starts: crash reporting, API URLs in AppConfig
 * built from a stored conference slug, the UI language, theme and modules, push registration and
 * chat topic subscription. Language handling is split in two: setLanguage only resolves
 * AppConfig.language, while applyLocale changes the resources and persists the "lang" preference
 * that restoreLanguage reads back on start and on each configuration change. Two receivers keep
 * state current after start: a local "NEW_SESSION" broadcast re-registers the device, and the
 * system locale change re-resolves the language. Startup time is measured and slow launches or
 * failed install checks are logged to analytics.
 */
package pl.elnobex.mkonferencja;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.AppInitializer;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.push.FBIDService;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.SessionManager;

/**
 * ACRA reads this annotation when ACRA.init runs in attachBaseContext to know where to send
 * reports.
 */
@ReportsCrashes(formUri = "https://tools.crashreports.example/api/v/1/android/4/crash.json")
public class MKApplication extends Application {

    /**
     * Fired through LocalBroadcastManager after a login creates a session; passes saveToken true
     * so the token is stored.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MKApplication.registerDevice(context, true);
        }
    };

    /**
     * Only re-resolves AppConfig.language from the new default locale; the flag tells other code
     * that the language changed.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setLanguage(context, Locale.getDefault());

            AppConfig.localeChanged = true; //oznaczamy ze zmienil sie jezyk
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so crashes raised anywhere in onCreate are already reported.
        ACRA.init(MKApplication.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DateFormats.setUseConfigTimezone(true);

        // The system property overrides the default; every URL built below depends on this, so it
        // has to be set first.
        AppConfig.baseUrl = System.getProperty("mkonferencja.baseUrl", "https://conference.example");

        AppConfig.clientId = getString(R.string.clientIdProd);
        AppConfig.clientSecret = getString(R.string.clientSecretProd);

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

        // Start of the launch timing that ends after updateChatSubscription.
        long time = System.currentTimeMillis();

        LocalBroadcastManager.getInstance(MKApplication.this).registerReceiver(sessionReceiver,
                new IntentFilter("NEW_SESSION"));

        // Stops startup at once when the group_id resource is empty.
        if(TextUtils.isEmpty(getString(R.string.group_id))){
            throw new AssertionError("GROUP_ID nie może być puste");
        }

        // The system sends ACTION_LOCALE_CHANGED as a global broadcast, so the receiver is
        // registered with the context, not through LocalBroadcastManager.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, intentFilter);

        // No saved slug means no conference is chosen yet and the API URLs stay unset; for base B
        // and slug "abc", apiRootUrl becomes B + "/api/1/abc" and slugUserUrl B +
        // "/api/1/user/abc".
        String slug = AppUtils.getDefaultPreferences(MKApplication.this).getString("slug", null);
        if (slug != null) {//mamy już ustawiony slug, wiec ustawiamy urle

            AppConfig.apiRootUrl = AppConfig.baseUrl + "/api/1/" + slug;
            AppConfig.apiUrl = AppConfig.baseUrl + "/api/1";

            AppConfig.slugUserUrl = AppConfig.baseUrl + "/api/1/user/" + slug;
            AppConfig.userUrl = AppConfig.baseUrl + "/api/1/user";

            AppConfig.slug = slug;

            // This resolves the language from the saved "lang" that restoreLanguage below applies,
            // or from the current default locale when none is saved.
            setLanguage(MKApplication.this, new Locale(getSharedPreferences("lang", Context.MODE_PRIVATE).getString("lang", Locale.getDefault().getLanguage())));


            if (!AppUtils.getDefaultPreferences(MKApplication.this).getBoolean("clearOldDB" + slug, false)) {
            }
        }

        // Runs whether or not a slug exists, so the saved or configured language is applied to
        // resources on every start.
        restoreLanguage(MKApplication.this);

        ConfigManager.applyTheme(MKApplication.this, null);
        ConfigManager.initModules(MKApplication.this, null);

        // saveToken false here, unlike the session receiver.
        MKApplication.registerDevice(MKApplication.this, false);

        AppInitializer.init(MKApplication.this);

        disableHardwareMenuKey(); // niech zawsze pokazuje sie Options

        updateChatSubscription();

        time = System.currentTimeMillis() - time;

        AppUtils.logError(time + "ms");

        // For example a 730 ms start logs the event with time = 730; 500 ms or less logs nothing.
        if (time > 500) {

            Bundle bundle = new Bundle();
            bundle.putLong("time", time);
            FirebaseAnalytics.getInstance(this).logEvent("LAUNCH_TO_LONG", bundle);

        }

        // These integrity checks only log analytics events; startup continues either way.
        if (!AppUtils.isInstalledFromPlayStore(MKApplication.this)){
            FirebaseAnalytics.getInstance(this).logEvent("APP_NOT_FROM_STORE", null);
        }

        if (!AppUtils.isOwnPackage(MKApplication.this)){

            Bundle bundle = new Bundle();
            bundle.putString("packageName", getPackageName());
            FirebaseAnalytics.getInstance(this).logEvent("INVALID_PACKAGE_NAME", bundle);

        }

        if (!AppUtils.hasValidSignature(MKApplication.this)){
            FirebaseAnalytics.getInstance(this).logEvent("INVALID_SIGNATURE", null);
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LocalBroadcastManager.getInstance(MKApplication.this).unregisterReceiver(sessionReceiver);
        unregisterReceiver(localeReceiver);
    }

    /**
     * Sets the private sHasPermanentMenuKey of ViewConfiguration through reflection so devices
     * with a hardware menu key still show the overflow menu; any failure, such as the field not
     * existing, is swallowed.
     */
    private void disableHardwareMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(MKApplication.this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Sends the Firebase token only when a stored session exists, using its access token; all
     * exceptions are swallowed so neither startup nor the receiver can fail here.
     */
    public static void registerDevice(Context context, boolean saveToken) {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();

            SessionManager sessionManager = new SessionManager(context);
            if (sessionManager.loadSession() != null) {
                FBIDService.sendRegistrationToServer(context, token, sessionManager.loadSession().accessToken, saveToken);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Changes neither resources nor preferences; only AppConfig.language is set, from the saved
     * config's resolution of the locale.
     */
    public static void setLanguage(Context ctx, Locale locale){

        ConfigManager configManager = new ConfigManager(ctx);
        configManager.loadSavedConfig();

        AppConfig.language = configManager.resolveLanguage(locale);

        AppUtils.logError("LANG " + AppConfig.language);
    }

    /**
     * Sets the default locale, updates resource configuration, stores the language code with a
     * synchronous commit, then rebuilds date formats so they pick up the new locale.
     */
    public static void applyLocale(Context ctx, Locale locale){

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());

        ctx.getSharedPreferences("lang", Context.MODE_PRIVATE).edit()
                .putString("lang", locale.getLanguage())
                .commit();

        DateFormats.initFormats();
    }


    /**
     * Falls back to the config's defaultLanguage when nothing is saved; if both are null no locale
     * is applied.
     */
    public void restoreLanguage(Context context) {

        ConfigManager configManager = new ConfigManager(context);
        configManager.loadSavedConfig();

        String lang = context.getSharedPreferences("lang", Context.MODE_PRIVATE)
                .getString("lang", configManager.defaultLanguage);

        if(lang != null) {
            Locale locale = new Locale(lang);
            applyLocale(context, locale);
        }

    }

    /**
     * Run on each start so the slug + "_chat" topic subscription matches the current login state.
     */
    private  void updateChatSubscription() {
        AccountApi accountApi = new AccountApi(this);
        if (accountApi.isLoggedIn()) {
            FBIDService.subscribeToTopic(AppConfig.slug + "_chat");
        } else {
            FBIDService.unsubscribeFromTopic(AppConfig.slug + "_chat");
        }
    }

    /**
     * A configuration change resets resources to the system locale, so the saved language is
     * applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        restoreLanguage(MKApplication.this);
    }
}
