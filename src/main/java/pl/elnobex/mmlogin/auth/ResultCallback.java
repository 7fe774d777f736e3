/*
 * Two-outcome callback: onJsonResult with a JSON object, or onResult with a T.
 */
package pl.elnobex.mmlogin.auth;

import org.json.JSONObject;

public interface ResultCallback<T> {
	void onJsonResult(JSONObject response);
	void onResult(T result);
}
