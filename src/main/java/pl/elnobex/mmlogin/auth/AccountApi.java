/*
 * Client for the account endpoints: password login, registration, activation resend, profile reads
 * and edits, visibility changes and logout, plus local storage of the user record. Volley JSON
 * calls go through enqueueRequest, while the two multipart uploads (register and updateProfile)
 * use OkHttp directly, so their callbacks arrive on an OkHttp worker thread instead. Authenticated
 * calls share one recovery pattern: an "access_denied" error body goes straight to the caller, a
 * 401 triggers SessionManager.refreshSession followed by a full re-run of the same method with the
 * same arguments, and a failed refresh ends in onCancel. The cached user lives as JSON under
 * "user" in the "userData" preferences, while the public flag sits in a second file whose name
 * adds AppConfig.userPrefsSuffix.
 */
package pl.elnobex.mmlogin.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.BaseApiClient;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.credentials.Credentials;
import pl.elnobex.mmlogin.credentials.User;

/**
 * Holds only the context; tokens are reached through a new SessionManager each time and the user
 * record through SharedPreferences, so separate instances made from the same context read the same
 * stored user data.
 */
public class AccountApi extends BaseApiClient {
    /**
     * Used for preferences, SessionManager construction, local broadcasts and the logout toast;
     * callbacks use it after the calling method has returned, so it must stay valid while requests
     * are in flight.
     */
    public Context context;

    public AccountApi(Context context) {
        this.context = context;
    }

    /**
     * True only when both a stored session and a parsable cached user exist; login stores only the
     * credentials, so right after login this can stay false until refreshUser or
     * changeNickAndPassword writes the user record.
     */
    public boolean isLoggedIn() {
        SessionManager sm = new SessionManager(this.context);
        Credentials credentials = sm.loadSession();
        User user = getSavedUser();

        if (credentials != null && user != null) {
            return true;
        }

        return false;
    }

    private void enqueueRequest(JsonObjectRequest request) {
        // The session's own queueing: a queue per request, the same retry policy.
        new SessionManager(context).enqueueRequest(request);
    }

    /**
     * Sends a password-grant token request through SessionManager.tokenRequest and, on success,
     * chains three steps: store the tokens, fetch the user, then push isPublic to the server. Each
     * path ends in a single listener call: onSessionRefreshed, onJsonSuccess, onError or onCancel.
     */
    public void login(final String username, final String password, final boolean isPublic, final AuthListener listener) {
        String encUsername = username;
        String encPassword = password;

        // Both values are joined into a form string with "&" and "=", so those characters must be
        // escaped; for example "a&b" becomes "a%26b". If encoding throws, the raw strings assigned
        // above are used instead.
        try {
            encUsername = URLEncoder.encode(username, "UTF-8");
            encPassword = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The client id and secret go with every login; the JSON reply must carry both
        // access_token and refresh_token, which the listener below reads.
        String form = "client_id=" + AppConfig.clientId + "&client_secret=" + AppConfig.clientSecret + "&grant_type=password&username="+ encUsername +"&password="+ encPassword;
        JsonObjectRequest req = SessionManager.tokenRequest(form,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // With a null listener the token reply is dropped entirely: nothing is
                        // saved and the user is not fetched.
                        if (listener != null) {
                            try {
                                final Credentials credentials = new Credentials();
                                // getString throws JSONException when either token is missing,
                                // which lands in the catch below and reports onError(null) before
                                // anything is saved.
                                credentials.accessToken = response.getString("access_token");
                                credentials.refreshToken = response.getString("refresh_token");

                                SessionManager sm = new SessionManager(context);
                                // The tokens are persisted before the user is fetched; if a later
                                // step ends in onError the session stays saved, while the onCancel
                                // paths remove it through logout(1).
                                sm.saveSession(credentials);

                                // Load the user, then apply the requested visibility
                                fetchUser(new RequestCallback<VolleyError>() {
                                    @Override
                                    public void onJsonResult(JSONObject jsonObject) {
                                        // The test is a substring match on the whole JSON text,
                                        // not a key lookup, so a reply containing "user" anywhere,
                                        // as a key or a value, counts as a user payload; any other
                                        // reply goes to onJsonSuccess and visibility is left
                                        // untouched.
                                        if (jsonObject.toString().contains("user")) {
                                            updateVisibility(isPublic, new RequestCallback<VolleyError>() {
                                                @Override
                                                public void onJsonResult(JSONObject jsonObject) {
                                                    listener.onSessionRefreshed(credentials);
                                                }

                                                @Override
                                                public void onResult(VolleyError result) {
                                                    // A failed visibility update does not fail the
                                                    // login: only an "access_denied" error body is
                                                    // reported as onError, and any other error still
                                                    // completes with onSessionRefreshed, with the
                                                    // requested flag neither accepted by the server nor
                                                    // stored locally.
                                                    JSONObject json = AppUtils.parseResponse(result);
                                                    if (json != null && AppUtils.optString(json, "error").compareTo("access_denied") == 0) {
                                                        listener.onError(result);
                                                    } else {
                                                        listener.onSessionRefreshed(credentials);
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {
                                                    // Reached when refreshSession failed during the
                                                    // visibility call; logout(1) clears the tokens and
                                                    // cached user and shows the error_session_logout
                                                    // toast before the listener is told.
                                                    new AccountApi(context).logout(1);
                                                    listener.onCancel();
                                                }
                                            });
                                        } else {
                                            listener.onJsonSuccess(jsonObject);
                                        }
                                    }

                                    @Override
                                    public void onResult(VolleyError result) {
                                        // Covers "access_denied" and non-401 failures from
                                        // fetchUser; the tokens saved above are not removed here.
                                        listener.onError(result);
                                    }

                                    @Override
                                    public void onCancel() {
                                        new AccountApi(context).logout(1);
                                        listener.onCancel();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onError(null);
                            }
                        }
                    }
                },
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors from the token endpoint itself, such as rejected credentials,
                        // arrive here with no session saved.
                        listener.onError(error);
                    }
                });
        enqueueRequest(req);
    }

    /**
     * Posts a multipart form to the register endpoint; isPublic is always sent as "false", so a
     * new account starts hidden until updateVisibility is called. A transport failure gives
     * onResult(null), a non-200 status gives onResult with the raw body text, and 200 gives
     * onJsonResult(null) with the body only logged.
     */
    public void register(String email, String nick, String password, File file, final ResultCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("email", email);
        builder.addFormDataPart("plainPassword", password);
        builder.addFormDataPart("nick", nick);
        builder.addFormDataPart("isPublic", String.valueOf(false));

        // The photo part is labelled image/jpeg whatever the file holds and carries the file's own
        // name, e.g. "avatar.jpg".
        if (file != null) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            builder.addFormDataPart("photo", file.getName(), fileBody);
        }

        RequestBody requestBody = builder.build();

        String url = AppConfig.userUrl + "/register.json" + buildQueryString(context, false);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        OkHttpClient httpClient = new OkHttpClient();
        // newBuilder derives a client with 30-second connect and read timeouts; the base client is
        // only a template. enqueue runs its callbacks on an OkHttp background thread, so a
        // callback that touches views must switch to the main thread itself.
        httpClient.newBuilder().readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppUtils.logError(e.toString());
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response body can be read only once, so it is kept as a string and reused both
                // for the log and for the error result.
                String body = response.body().string();
                AppUtils.logError(body);

                // Only exactly 200 counts as success; a 201 or any other 2xx status is reported
                // through onResult like an error.
                if (response.code() != 200) {
                    if (callback != null) {
                        callback.onResult(body);
                    }
                } else {
                    if (callback != null) {
                        callback.onJsonResult(null);
                    }
                }
            }
        });
    }

    /**
     * Asks the server to resend the activation message for email; success reports
     * onJsonResult(null) and discards the reply apart from logging. Like register it passes false
     * to buildQueryString, and errors go straight to onResult with no 401 handling.
     */
    public void resendActivation(String email, final RequestCallback callback) {
        JSONObject jsonData = new JSONObject();
        // JSONObject.put with a String value throws only for a null key, so the catch is not
        // reached here.
        try {
            jsonData.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = AppConfig.userUrl + "/resend.json" + buildQueryString(context, false);
        JsonObjectRequest req = new JsonObjectRequest(Method.POST, url, jsonData,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logError(response.toString());

                        if (callback != null) {
                            callback.onJsonResult(null);
                        }
                    }
                },
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onResult(error);
                        }
                    }
                });
        enqueueRequest(req);
    }

    /**
     * Sets the account's public flag on the server; the local copy is written by savePublicFlag
     * only after the server accepts it, so a failed call leaves the previous local value. A 401
     * refreshes the session and re-sends the same isPublic with the same callback.
     */
    public void updateVisibility(final boolean isPublic, final RequestCallback callback) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("isPublic", isPublic);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = AppConfig.slugUserUrl + "/user.json" + buildQueryString(context, true);
        JsonObjectRequest req = new JsonObjectRequest(Method.POST, url, jsonData,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logError(response.toString());

                        // Written before the callback fires, so a caller reading
                        // getSavedUser().isPublic inside onJsonResult already sees the new value.
                        savePublicFlag(isPublic);

                        if (callback != null) {
                            callback.onJsonResult(null);
                        }
                    }
                },
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        JSONObject json = AppUtils.parseResponse(error);

                        // "access_denied" is checked before the status code, so a 401 carrying
                        // that error body is reported to the caller, not retried.
                        if (json != null && AppUtils.optString(json, "error").compareTo("access_denied") == 0) {
                            callback.onResult(error);
                        } else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            // Token expired: refresh the session and retry
                            SessionManager sm = new SessionManager(context);
                            // A successful refresh repeats the full request; a failed one ends in
                            // onCancel, which login turns into a logout.
                            sm.refreshSession(new ResultCallback<VolleyError>() {

                                @Override
                                public void onJsonResult(JSONObject jsonObject) {
                                    updateVisibility(isPublic, callback);
                                }

                                @Override
                                public void onResult(VolleyError result) {
                                    if (callback != null) {
                                        callback.onCancel();
                                    }
                                }

                            });
                        } else if (callback != null) {
                            callback.onResult(error);
                        }
                    }
                });
        enqueueRequest(req);
    }

    /**
     * Fetches the user from the slug user URL and hands the raw reply to the callback; unlike
     * refreshUser it stores nothing. The boolean result is always false because the request only
     * runs later; the outcome arrives through the callback alone.
     */
    public boolean fetchUser(final RequestCallback callback) {
        String url = AppConfig.slugUserUrl + "/user.json" + buildQueryString(context, true);
        JsonObjectRequest req = new JsonObjectRequest(Method.GET, url, null,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logError(response.toString());

                        if (callback != null) {
                            callback.onJsonResult(response);
                        }
                    }
                },
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        JSONObject json = AppUtils.parseResponse(error);

                        // Same order as updateVisibility: "access_denied" first, then a 401
                        // refresh and retry, then any other error to onResult.
                        if (json != null && AppUtils.optString(json, "error").compareTo("access_denied") == 0) {
                            callback.onResult(error);
                        } else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            SessionManager sm = new SessionManager(context);
                            sm.refreshSession(new ResultCallback<VolleyError>() {

                                @Override
                                public void onJsonResult(JSONObject jsonObject) {
                                    // The retry reuses the same callback, so the caller still gets
                                    // a single final result after any number of refreshes.
                                    fetchUser(callback);
                                }

                                @Override
                                public void onResult(VolleyError result) {
                                    if (callback != null) {
                                        callback.onCancel();
                                    }
                                }

                            });
                        } else if (callback != null) {
                            callback.onResult(error);
                        }
                    }
                });
        enqueueRequest(req);

        return false;
    }

    /**
     * Clears the stored session and the cached user record, then broadcasts "mmlogin-event-login"
     * locally so listening screens can react. The public flag lives in the separate suffixed
     * preferences file and survives this clear. Reason 1 adds a long toast; any other value logs
     * out without one.
     */
    public void logout(int reason) {
        SessionManager sm = new SessionManager(context);
        sm.clearSession();

        SharedPreferences userData = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userData.edit();
        editor.clear();
        // commit writes before returning, so the record is already gone when the broadcast below
        // is sent.
        editor.commit();

        Intent intent = new Intent("mmlogin-event-login");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (reason == 1) {
            Toast.makeText(context, context.getString(R.string.error_session_logout), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the user from the plain user URL, not the slug URL used by fetchUser, and caches it.
     * When callback is null nothing is parsed, saved or broadcast; the reply is only logged. There
     * is no "access_denied" check here, so every 401 triggers a refresh.
     */
    public void refreshUser(final RequestCallback callback) {
        String url = AppConfig.userUrl + "/user.json" + buildQueryString(context, true);
        JsonObjectRequest req = new JsonObjectRequest(Method.GET, url, null,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logError(response.toString());

                        if (callback != null) {
                            // optJSONObject gives null when the reply has no "user" object;
                            // saveUser then writes nothing, yet the callback still receives that
                            // null and the broadcast still goes out.
                            JSONObject user = response.optJSONObject("user");

                            saveUser(user);

                            callback.onJsonResult(user);

                            // "event-user-new-data" tells local receivers that the cache may have
                            // changed; it is sent after the callback returns.
                            Intent intent = new Intent("event-user-new-data");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                },
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            SessionManager sm = new SessionManager(context);
                            sm.refreshSession(new ResultCallback<VolleyError>() {

                                @Override
                                public void onJsonResult(JSONObject jsonObject) {
                                    refreshUser(callback);
                                }

                                @Override
                                public void onResult(VolleyError result) {
                                    if (callback != null) {
                                        callback.onCancel();
                                    }
                                }

                            });
                        } else if (callback != null) {
                            callback.onResult(error);
                        }
                    }
                });
        enqueueRequest(req);
    }

    /**
     * Sends the editable profile as multipart form fields and, on 200, calls refreshUser with the
     * same callback, so the caller's success result is the freshly cached user rather than this
     * reply. A 401 refreshes the session and resends everything with the same arguments; any other
     * status or a transport failure gives onResult(null). It uses a default OkHttpClient, so
     * register's 30-second timeouts do not apply.
     */
    public void updateProfile(final RequestCallback callback, final User user, final File file, final boolean removePhoto, final boolean changePassword) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("nick", user.nick);
        builder.addFormDataPart("contactEmail", user.contactEmail);
        builder.addFormDataPart("firstName", user.firstName);
        builder.addFormDataPart("lastName", user.lastName);
        builder.addFormDataPart("title", user.title);
        builder.addFormDataPart("bio", user.bio);
        builder.addFormDataPart("socialFacebook", user.socialFacebook);
        builder.addFormDataPart("socialTwitter", user.socialTwitter);
        builder.addFormDataPart("socialGoogle", user.socialGoogle);
        builder.addFormDataPart("socialLinkedin", user.socialLinkedin);
        builder.addFormDataPart("socialYouTube", user.socialYouTube);
        builder.addFormDataPart("socialInstagram", user.socialInstagram);

        // Password fields are sent only on request; otherwise currentPassword and newPassword are
        // never read.
        if (changePassword) {
            builder.addFormDataPart("current", user.currentPassword);
            builder.addFormDataPart("new", user.newPassword);
        }

        // A new photo is attached as an image/jpeg part named after the file; when removePhoto is
        // also true, a second "photo" part with "-1" follows it.
        if (file != null) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            builder.addFormDataPart("photo", file.getName(), fileBody);
        }

        // "-1" asks the server to remove the current photo
        if (removePhoto) {
            builder.addFormDataPart("photo", "-1");
        }

        RequestBody requestBody = builder.build();

        String url = AppConfig.userUrl + "/user.json" + buildQueryString(context, true);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        OkHttpClient httpClient = new OkHttpClient();
        // Callbacks arrive on an OkHttp worker thread; the refreshUser call made from there only
        // enqueues a Volley request.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppUtils.logException(e);
                callback.onResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing first releases the connection since the body is never read; the status
                // code stays available after close.
                response.close();
                if (response.code() == 200) {
                    // The 200 reply body is discarded; refreshUser fetches the user anew, caches
                    // it and drives the callback.
                    refreshUser(callback);
                } else if (response.code() == 401) {
                    SessionManager sm = new SessionManager(context);
                    sm.refreshSession(new ResultCallback<VolleyError>() {

                        @Override
                        public void onJsonResult(JSONObject jsonObject) {
                            updateProfile(callback, user, file, removePhoto, changePassword);
                        }

                        @Override
                        public void onResult(final VolleyError result) {
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * JSON alternative to updateProfile for nick and password only. Success caches the returned
     * user, passes it to onJsonResult and broadcasts "event-user-new-data", as refreshUser does,
     * and does nothing when callback is null. Non-401 errors are handed over as the parsed JSON
     * error body, possibly null, not as the VolleyError the other methods pass.
     */
    public void changeNickAndPassword(final String nick, final String currentPassword, final String newPassword, final RequestCallback callback) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("nick", nick);
            jsonData.put("current", currentPassword);
            jsonData.put("new", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = AppConfig.userUrl + "/user.json" + buildQueryString(context, true);
        JsonObjectRequest req = new JsonObjectRequest(Method.POST, url, jsonData,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AppUtils.logError(response.toString());

                        if (callback != null) {
                            JSONObject user = response.optJSONObject("user");

                            saveUser(user);

                            callback.onJsonResult(user);

                            Intent intent = new Intent("event-user-new-data");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                },
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            SessionManager sm = new SessionManager(context);
                            sm.refreshSession(new ResultCallback<VolleyError>() {

                                @Override
                                public void onJsonResult(JSONObject jsonObject) {
                                    // The retry carries the same three strings, so both passwords
                                    // are sent again after a refresh.
                                    changeNickAndPassword(nick, currentPassword, newPassword, callback);
                                }

                                @Override
                                public void onResult(final VolleyError result) {
                                    if (callback != null) {
                                        callback.onCancel();
                                    }
                                }
                            });
                        } else if (callback != null) {
                            JSONObject jsonObject = AppUtils.parseResponse(error);
                            callback.onResult(jsonObject);
                        }
                    }
                });
        enqueueRequest(req);
    }

    /**
     * Rebuilds a User from the cached JSON and returns null when nothing is stored or the text
     * fails to parse. Missing fields get AppUtils.optString's default and a missing id becomes 0.
     * isPublic is not taken from the JSON but from the suffixed preferences file, defaulting to
     * false.
     */
    public User getSavedUser() {
        SharedPreferences prefs = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        try {
            String savedUser = prefs.getString("user", "");

            if (savedUser.length() != 0) {
                JSONObject user = new JSONObject(savedUser);

                User u = new User();
                u.id = user.optInt("id", 0);
                u.nick = AppUtils.optString(user, "nick");
                u.email = AppUtils.optString(user, "email");
                u.contactEmail = AppUtils.optString(user, "contactEmail");
                u.socialFacebook = AppUtils.optString(user, "socialFacebook");
                u.socialGoogle = AppUtils.optString(user, "socialGoogle");
                u.socialLinkedin = AppUtils.optString(user, "socialLinkedin");
                u.socialTwitter = AppUtils.optString(user, "socialTwitter");
                u.socialYouTube = AppUtils.optString(user, "socialYouTube");
                u.socialInstagram = AppUtils.optString(user, "socialInstagram");
                u.firstName = AppUtils.optString(user, "firstName");
                u.lastName = AppUtils.optString(user, "lastName");
                u.title = AppUtils.optString(user, "title");
                u.bio = AppUtils.optString(user, "bio");
                u.photo = AppUtils.optString(user, "photo");
                u.isPublic = readPublicFlag();

                return u;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void saveUser(JSONObject user) {
        // optInt gives 0 when "id" is missing, and such a record is not stored, so a reply without
        // a usable user never overwrites the existing cache.
        if (user != null && user.optInt("id", 0) != 0) {
            SharedPreferences userData = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userData.edit();

            editor.putString("user", user.toString());
            editor.commit();
        }
    }

    /**
     * Stored apart from the user JSON, so saveUser and logout's clearing of "userData" leave it
     * untouched; commit blocks until the value is written.
     */
    public void savePublicFlag(boolean isPublic) {
        context.getSharedPreferences("userData" + AppConfig.userPrefsSuffix, Context.MODE_PRIVATE).edit()
                .putBoolean("isPublic", isPublic)
                .commit();
    }

    /**
     * Defaults to false when never saved, the same value register sends for a new account.
     */
    private boolean readPublicFlag() {
        return context.getSharedPreferences("userData" + AppConfig.userPrefsSuffix, Context.MODE_PRIVATE).getBoolean("isPublic", false);
    }
}
