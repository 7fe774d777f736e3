/*
 * Shared base for API clients. It builds request query strings, runs Volley requests on
 * short-lived queues, keeps per-app, per-language integer counters in default preferences and logs
 * failed responses. Subclasses must set the public context field before calling enqueueRequest,
 * getSavedInt or saveMaxInt, because these read that field instead of taking a context.
 */
package pl.elnobex.mkonferencja.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.common.OkHttpStack;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.credentials.Credentials;
import pl.elnobex.mmlogin.auth.SessionManager;

public class BaseApiClient {
    public Context context;

    /**
     * The result always starts with the lang parameter. The token is appended only when withLogin
     * is set and a saved session exists, giving "?lang=<language>&access_token=<token>"; otherwise
     * the result is just "?lang=<language>".
     */
    protected String buildQueryString(Context context, boolean withLogin) {
        StringBuilder sb = new StringBuilder();
        sb.append("?lang=").append(AppConfig.language);
        if (withLogin) {
            SessionManager sessionManager = new SessionManager(context);
            Credentials credentials = sessionManager.loadSession();
            if (credentials != null) {
                sb.append("&access_token=").append(credentials.accessToken);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a new queue for each request, stopped once the request has finished (after
     * cacheListener). Timeout is 10000 ms with 2 retries; backoff multiplier 1 keeps every retry
     * at 10 s.
     */
    protected void enqueueRequest(Request req, RequestQueue.RequestFinishedListener<JsonObjectRequest> cacheListener) {
        RequestQueue queue = Volley.newRequestQueue(context, new OkHttpStack());
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1f));
        if (cacheListener != null) {
            queue.addRequestFinishedListener(cacheListener);
        }
        // This runs before queue.add, so the stopping listener is in place before the request can
        // finish.
        stopWhenFinished(queue);
        queue.add(req);
    }

    /**
     * Stops a queue made for one request once that request has finished, so that the threads
     * Volley started for it end.
     */
    public static void stopWhenFinished(final RequestQueue queue) {
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }

    /**
     * The stored key is the given key followed by AppConfig.appId and AppConfig.language, so each
     * app and language keeps its own value. When nothing is stored the result is 0.
     */
    public int getSavedInt(String key) {
        return AppUtils.getDefaultPreferences(context).getInt(key + AppConfig.appId + AppConfig.language, 0);
    }

    /**
     * Keeps a running maximum under the same key scheme as getSavedInt. With 5 stored, 3 leaves it
     * at 5 and 8 replaces it. With nothing stored, the 0 default means only positive values get
     * written.
     */
    public void saveMaxInt(int value, String key) {
        SharedPreferences prefs = AppUtils.getDefaultPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        int savedValue = prefs.getInt(key + AppConfig.appId + AppConfig.language, 0);
        if (value > savedValue) {
            editor.putInt(key + AppConfig.appId + AppConfig.language, value);
            editor.commit();
        }
    }

    /**
     * A response body is parsed as JSON and logged. A body that isn't JSON prints a stack trace
     * and logs "ERROR null". Without a body, the VolleyError itself is logged.
     */
    protected void logError(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(new String(error.networkResponse.data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppUtils.logError("ERROR " + json);
        } else {
            AppUtils.logError("ERROR " + error);
        }
    }
}
