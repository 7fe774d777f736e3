/*
 * Callback interface for four outcomes: refreshed Credentials, a Volley error, a JSON success
 * response, or cancellation.
 */
package pl.elnobex.mmlogin.auth;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import pl.elnobex.mmlogin.credentials.Credentials;

public interface AuthListener {

	void onSessionRefreshed(Credentials credentials);

	void onError(VolleyError exception);

	void onJsonSuccess(JSONObject response);

	void onCancel();

}
