/*
 * Keeps the server's push registration in step with the device's Firebase messaging token and the
 * user's access token, and manages topic subscriptions. When Firebase reports a new token,
 * onTokenRefresh clears the remembered pair in default shared preferences and calls
 * sendRegistrationToServer, which posts the token to the push endpoint. The pair under GCM_TOKEN
 * and GCM_ACCESS_TOKEN records what the server last accepted: it is written only on a successful
 * response and removed on an error. A later call with the same pair is therefore skipped unless
 * forced. Topic names get a platform suffix and, on the development server, a "_dev" suffix before
 * use.
 */
package pl.elnobex.mkonferencja.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.OkHttpStack;
import pl.elnobex.mkonferencja.config.BaseApiClient;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.SessionManager;

public class FBIDService extends FirebaseInstanceIdService {


    @Override
    public void onTokenRefresh() {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String token = FirebaseInstanceId.getInstance().getToken();
            AppUtils.logError("[FBIDservice] onTokenRefresh");
            SharedPreferences.Editor editor = sp.edit();
            // Removing the stored pair before sending matters twice: the "already sent" check in
            // sendRegistrationToServer can no longer match, and the old token read there is empty,
            // so the new token goes out as device_token alone.
            editor.remove("GCM_TOKEN");
            editor.remove("GCM_ACCESS_TOKEN");
            editor.commit();

            SessionManager sm = new SessionManager(FBIDService.this);
            // Without a saved session nothing is sent; because the pair was already cleared, the
            // next call that supplies an access token will not be skipped.
            if (sm.loadSession() != null) {
                sendRegistrationToServer(FBIDService.this, token, sm.loadSession().accessToken, false);
            } else {
                AppUtils.logError("[FBIDservice] accessToken IS EMPTY");
            }
        } catch (Exception e) {
            AppUtils.logError("[FBIDservice] Failed to complete token refresh " + e);
        }
    }

    /**
     * Sends asynchronously and returns nothing; the only lasting result is the stored token pair,
     * which the response listeners write or clear. Either token being null stops the call before
     * any network work.
     */
    public static void sendRegistrationToServer(Context context, final String fcmToken, final String accessToken, boolean force) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (fcmToken == null) {
            AppUtils.logError("[FBIDservice] fcmToken IS EMPTY");
        } else if (accessToken == null) {
            AppUtils.logError("[FBIDservice] accessToken IS EMPTY");
        } else if (TextUtils.equals(sp.getString("GCM_TOKEN", ""), fcmToken) &&
                TextUtils.equals(sp.getString("GCM_ACCESS_TOKEN", ""), accessToken) && !force) {
            AppUtils.logError("[FBIDservice] token was send earlier");
        } else {
            AppUtils.logError("[FBIDservice] sendRegistrationToServer");
            final Context fcontext = context;
            String apiUrl = "/push.json?access_token=" + accessToken;
            String url = AppConfig.apiUrl + apiUrl;
            JSONObject params = new JSONObject();
            try {
                String oldToken = sp.getString("GCM_TOKEN", "");
                // Token rotation: stored "old" and new "new" send device_token "old" and
                // new_device_token "new", so the server can swap them; an empty or equal stored
                // token sends device_token "new" only.
                if (!TextUtils.isEmpty(oldToken) && !TextUtils.equals(oldToken, fcmToken)) {
                    params.put("device_token", oldToken);
                    params.put("new_device_token", fcmToken);
                    AppUtils.logError("GCM OLD TOKEN");
                } else {
                    params.put("device_token", fcmToken);
                }
                params.put("group_id", context.getString(R.string.group_id));
                params.put("device_type", "android");
                params.put("app_version", "1.6.2");
            } catch (JSONException e) {
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    AppUtils.logError("[FBIDservice] onResponse " + response.toString());
                    // The pair is stored only after the server answers, so the skip check reflects
                    // confirmed registrations.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fcontext).edit();
                    editor.putString("GCM_TOKEN", fcmToken);
                    editor.putString("GCM_ACCESS_TOKEN", accessToken);
                    editor.commit();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.logError("[FBIDservice] onErrorResponse " + error.toString());
                    // Clearing on failure ensures the next call retries instead of being skipped
                    // as already sent.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fcontext).edit();
                    editor.remove("GCM_TOKEN");
                    editor.remove("GCM_ACCESS_TOKEN");
                    editor.commit();
                }
            });

            RequestQueue queue = Volley.newRequestQueue(context, new OkHttpStack());
            // A queue per registration, stopped once its request has finished, so its threads end.
            BaseApiClient.stopWhenFinished(queue);

            // Each attempt waits up to 10000 ms, with two retries using Volley's default backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        }


    }

    /**
     * Example: topic "news" becomes "news_android" on production and "news_android_dev" when the
     * base URL contains "dev.".
     */
    public static void subscribeToTopic(String topic) {
        // topics on the development server carry a "_dev" suffix
        String suffix = AppConfig.baseUrl.contains("dev.") ? "_dev" : "";
        topic = topic + "_android" + suffix;
        Log.e("[FBIDservice]", "subscribeToTopic " + topic);
        try {
            if (!TextUtils.isEmpty(topic))
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } catch (Exception err) {
            // do nothing
        }
    }

    /**
     * Leaves both name forms, so "news" on production unsubscribes "news" and "news_android"; on
     * the development server both get "_dev" appended.
     */
    public static void unsubscribeFromTopic(String topic) {
        String suffix = AppConfig.baseUrl.contains("dev.") ? "_dev" : "";
        AppUtils.logError("[FBIDservice] unsubscribeFromTopic " + topic + suffix);
        try {
            if (!TextUtils.isEmpty(topic)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic + suffix);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic + "_android" + suffix);
            }
        } catch (Exception err) {
            // do nothing
        }
    }

}
