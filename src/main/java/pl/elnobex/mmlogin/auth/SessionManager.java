package pl.elnobex.mmlogin.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.config.BaseApiClient;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.credentials.Credentials;

/**
 * Keeps OAuth tokens (Credentials.accessToken and Credentials.refreshToken) in the private
 * "session" preferences.
 */
public class SessionManager{
	
	public Context context;
	public SessionManager(Context context){
		this.context = context;
	}
	
	public void saveSession(Credentials credentials){
		SharedPreferences session = context.getSharedPreferences("session", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = session.edit();
	    editor.putString("accessToken", credentials.accessToken);
	    editor.putString("refreshToken", credentials.refreshToken);
	    // commit writes synchronously, so loadSession sees the tokens right after.
	    editor.commit();
	}
	
	public void clearSession(){
		SharedPreferences session = context.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		editor.clear();
		editor.commit();
	}
	
	public Credentials loadSession(){
		 SharedPreferences session = context.getSharedPreferences("session", Context.MODE_PRIVATE);
	     	Credentials credentials = new Credentials();
	     	credentials.accessToken = session.getString("accessToken", null);
	     	credentials.refreshToken = session.getString("refreshToken", null);
	     	// A session exists only when both tokens are stored.
	     	if(credentials.accessToken == null || credentials.refreshToken == null)
	     		return null;
	     	else
	     		return credentials;
	}

	void enqueueRequest(JsonObjectRequest request){
    
		// Volley.newRequestQueue creates and starts a new queue on every call; it is stopped once
		// its request has finished, so its threads end.
		RequestQueue queue = Volley.newRequestQueue(context);
		BaseApiClient.stopWhenFinished(queue);
        // 10 s timeout, 2 retries, backoff multiplier 1.0, giving up to 3 attempts of 10 s each.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 
        		2, 1.0F));
        
        queue.add(request);
	}
	
	/**
	 * If a field is missing, nothing is saved and false is returned; the stored session stays.
	 */
	private boolean storeSessionFromJson(JSONObject response){
		Credentials credentials = new Credentials();
        try {
	        credentials.accessToken = response.getString("access_token");
	        credentials.refreshToken = response.getString("refresh_token");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}  
        SessionManager sessionManager = new SessionManager(context);
        sessionManager.saveSession(credentials);
        return true;
	}
	
	public void refreshSession(final ResultCallback callback){
		
		AppUtils.logError("REFRESH SESSION");
		Credentials credentials = loadSession();
		// With no stored session this reports failure with null and sends no request.
		if(credentials == null || credentials.refreshToken == null) {
			callback.onResult(null);
			return;
		}
		
		String form = "client_id=" + AppConfig.clientId + 
				 "&client_secret=" + AppConfig.clientSecret + "&grant_type=refresh_token&refresh_token=" 
				 + credentials.refreshToken;
	
		
		// A POST with the fields in its body, so the refresh token and the secret stay out of the URL.
		JsonObjectRequest jsonObjectRequest = tokenRequest(form,
		    new Response.Listener<JSONObject>() {
		        @Override
		        public void onResponse(JSONObject response) {
		        	AppUtils.logError("REFRESH SESSION SUCCESS");
		            if (!storeSessionFromJson(response)) {
		            	callback.onResult(null);
		            	return;
		            }
		            
		            // Tokens are stored before the broadcast, so receivers of NEW_SESSION read the
		            // new session.
		            Intent broadcastIntent = new Intent("NEW_SESSION");
		            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		            
		            // Success carries no JSON; failure comes through onResult with the
		            // VolleyError, or null.
		            callback.onJsonResult(null);
		        }
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	AppUtils.logError("REFRESH SESSION FAILED");
		        	AppUtils.logException(error);
					callback.onResult(error);
		        }
		    }
		);


        enqueueRequest(jsonObjectRequest);
	}  

	/**
	 * A POST to the OAuth token address with the grant's fields form-encoded in its body, as OAuth
	 * token requests are sent, so no secret, password or token goes into the URL.
	 */
	static JsonObjectRequest tokenRequest(final String form, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		return new JsonObjectRequest(Request.Method.POST, AppConfig.baseUrl + "/oauth/v2/token", null,
				listener, errorListener) {
			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			public byte[] getBody() {
				return form.getBytes(Charset.forName("UTF-8"));
			}
		};
	}
	
}
