/*
 * Generic callback reporting a typed result, a JSON response, or a cancellation.
 */
package pl.elnobex.mmlogin.auth;

import org.json.JSONObject;

public interface RequestCallback<T> {

	void onResult(T result);

	void onCancel();

	void onJsonResult(JSONObject response);

}
