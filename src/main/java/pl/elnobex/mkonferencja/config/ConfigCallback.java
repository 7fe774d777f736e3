/*
 * Outcome callback for fetchConfig: success after the config is applied, or the Volley error.
 */
package pl.elnobex.mkonferencja.config;

import com.android.volley.VolleyError;

public interface ConfigCallback {
    void onSuccess();

    void onError(VolleyError error);
}
