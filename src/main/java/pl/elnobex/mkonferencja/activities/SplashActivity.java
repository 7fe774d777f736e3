/*
 * Shows the splash screen and decides whether a conference must be chosen and downloaded before
 * MainActivity opens. On an account switch it re-registers the device and refreshes the user's
 * registered flag. If the group list was never loaded (INIT_GROUP false), it fetches conference
 * summaries, then shows an error, configures the only conference, or offers a picker. Configuring
 * points the AppConfig URLs at the chosen slug, fetches the config, syncs initial data and then
 * stores the init flags and slug. Later launches take the short path straight to MainActivity
 * after the delay.
 */
package pl.elnobex.mkonferencja.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.MKApplication;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.ConfigCallback;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.dialog.MessageDialog;
import pl.elnobex.mkonferencja.dialog.SimpleListDialog;
import pl.elnobex.mkonferencja.model.ConferenceSummary;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.RequestCallback;

public class SplashActivity extends BaseActivity {
	/**
	 * Created in openMainActivity; onDestroy clears its pending callbacks so the delayed start of
	 * MainActivity does not fire after the splash is gone.
	 */
	private Handler delayHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);


		// The "switch" extra defaults to false, so the device re-registration and user fetch run
		// only when it is set and an account is logged in.
		boolean isAccountSwitch = getIntent().getBooleanExtra("switch", false);
		final AccountApi accountApi = new AccountApi(this);
		if ( isAccountSwitch && accountApi.isLoggedIn()) {
			MKApplication.registerDevice(this, true);
			accountApi.fetchUser(new RequestCallback() {
				@Override
				public void onResult(Object result) {

				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onJsonResult(JSONObject json) {
					AppUtils.logError("" + json.toString());
					// Only the "registered" key is read; a response without it leaves the saved
					// flag unchanged.
					if (json.has("registered")) {
						accountApi.savePublicFlag(json.optBoolean("registered"));
					}
				}
			});
		}
		// Runs right away without waiting for the user fetch above, which answers through its
		// callback later.
		checkInitialization();

		final ImageView imageViewLogo = (ImageView) findViewById(R.id.imageViewSplash);
		imageViewLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (delayHandler != null) {
			// A null token removes every pending callback and message posted to this handler.
			delayHandler.removeCallbacksAndMessages(null);
		}
	}

	private void checkInitialization() {
		SharedPreferences preferences = AppUtils.getDefaultPreferences(this);
		// INIT_GROUP is written only after a conference's initial data sync succeeds, so a run
		// that fails anywhere repeats the group fetch on the next launch.
		boolean initialized = preferences.getBoolean("INIT_GROUP", false);
		if (!initialized) {
			ConferenceDataLoader dataLoader = new ConferenceDataLoader(this);
			dataLoader.fetchGroups(new ConfigCallback() {
				@Override
				public void onSuccess() {
					DatabaseHelper dbHelper = new DatabaseHelper(SplashActivity.this, true);
					final ArrayList<ConferenceSummary> conferences = dbHelper.getConferenceSummaries();
					dbHelper.close();
					// An empty list after a successful fetch is shown as a connection error.
					// Exactly one conference is configured without asking, and two or more open a
					// picker that cannot be cancelled.
					if (conferences.size() == 0) {
						showConnectionError();
					} else if (conferences.size() > 0 && conferences.size() == 1) {
						ConferenceSummary conference = conferences.get(0);
						selectConference(conference);
					} else {

						try {
							final SimpleListDialog dialog = new SimpleListDialog(conferences, getString(R.string.alert_choose_conference));
							dialog.setCancelable(false);
							dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// position indexes the same list that was handed to the
									// dialog, so it maps straight to the tapped summary.
									ConferenceSummary conference = conferences.get(position);
									selectConference(conference);
									dialog.dismiss();
								}
							});
							// Added even after the splash was put in the background, so the picker
							// waits for the user's return.
							getFragmentManager().beginTransaction().add(dialog, "Dialog").commitAllowingStateLoss();
						} catch (Exception ignored) {
						}
					}
				}

				@Override
				public void onError(VolleyError volleyError) {
					showConnectionError();
				}
			});

		} else {
			// The flag is kept per conference, under "init_" followed by the slug and then the
			// suffix.
			boolean confInit = preferences.getBoolean("init_" + AppConfig.slug + AppConfig.initKeySuffix, false);
			if (confInit) {
				// Already set up: topics are subscribed again, the spinner is tinted and hidden,
				// and MainActivity opens without any network fetch.
				ConfigManager configManager = new ConfigManager(this);
				configManager.subscribeTopics();

				ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
				progress.getIndeterminateDrawable().setColorFilter(ConfigManager.colorAccent, PorterDuff.Mode.SRC_ATOP);
				progress.setVisibility(View.INVISIBLE);
				openMainActivity();
			} else {
				configureConference(AppConfig.slug);
			}
		}
	}

	private void selectConference(ConferenceSummary conference) {
		configureConference(conference.slug);
	}

	private void configureConference(String slug) {
		// With baseUrl S and slug "abc" this gives S/api/1/abc and S/api/1/user/abc. The URLs
		// are set before the fetch chain starts.
		AppConfig.apiRootUrl = AppConfig.baseUrl + "/api/1/" + slug;
		AppConfig.apiUrl = AppConfig.baseUrl + "/api/1";
		AppConfig.slugUserUrl = AppConfig.baseUrl + "/api/1/user/" + slug;
		AppConfig.userUrl = AppConfig.baseUrl + "/api/1/user";
		// The slug is stored here so that the "init_" key written after a successful sync names
		// this conference.
		AppConfig.slug = slug;

		ConfigManager configManager = new ConfigManager(this);
		// The config fetch and the initial data sync run one after the other. A failure at either
		// step shows the error and leaves every flag unset, so the next launch tries again.
		configManager.fetchConfig(true, new ConfigCallback() {
			@Override
			public void onSuccess() {
				final ConferenceDataLoader dataLoader = new ConferenceDataLoader(SplashActivity.this);
				dataLoader.syncInitialData(new ConfigCallback() {
					@Override
					public void onSuccess() {
						SharedPreferences preferences = AppUtils.getDefaultPreferences(SplashActivity.this);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("INIT_GROUP", true);
						editor.putBoolean("init_" + AppConfig.slug + AppConfig.initKeySuffix, true);
						editor.putString("slug", AppConfig.slug);
						// commit writes synchronously, so the flags and slug are stored before
						// MainActivity is scheduled.
						editor.commit();
						new ConfigManager(SplashActivity.this).subscribeTopics();
						openMainActivity();
					}

					@Override
					public void onError(VolleyError volleyError) {
						showConnectionError();
					}
				});
			}

			@Override
			public void onError(VolleyError volleyError) {
				showConnectionError();
			}
		});
	}

	private void showConnectionError() {
		try {
			// commitAllowingStateLoss lets the dialog be added even after the activity's state was
			// saved, and any exception from showing it is swallowed.
			MessageDialog messageDialog = new MessageDialog(null, getString(R.string.error), getString(R.string.error_connection));
			getFragmentManager().beginTransaction().add(messageDialog, "Dialog").commitAllowingStateLoss();
		} catch (Exception ignored) {
		}
	}

	private void openMainActivity() {
		delayHandler = new Handler();
		// MainActivity starts after 1500 ms, and every extra from the launching intent, "switch"
		// included, is forwarded to it.
		delayHandler.postDelayed(new Runnable() {
			public void run() {
				Bundle extras = getIntent().getExtras();
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				if (extras != null) {
					intent.putExtras(extras);
				}
				startActivity(intent);
				SplashActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
			}
		}, 1500);
	}
}
