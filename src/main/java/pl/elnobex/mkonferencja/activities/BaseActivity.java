/*
 * Shared base for the app's screens. On create it tints the status bar and action bar with
 * ConfigManager colors and gets a Firebase Analytics instance. While a screen is in the foreground
 * it publishes itself through the static currentActivity and isActive fields and listens for local
 * broadcasts. Each broadcast shows an indefinite Snackbar, and tapping the Snackbar's text loads
 * an agenda item from DatabaseHelper and opens AgendaDetailActivity. onResume registers the
 * receiver and onPause unregisters it, so the two overrides must stay paired. onResume also starts
 * SplashActivity once when AppConfig.restartRequired is set.
 */
package pl.elnobex.mkonferencja.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.util.AppConfig;
import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends AppCompatActivity {
    /**
     * Held weakly so this static field does not keep a destroyed activity in memory; it is set in
     * onResume and set to null in onPause, so it is non-null only while some subclass is resumed.
     */
    public static WeakReference<BaseActivity> currentActivity;
    public static boolean isActive = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread after the current click handling returns.
     */
    final Handler handler = new Handler();
    public FirebaseAnalytics analytics;
    private IntentFilter intentFilter;
    /**
     * Expects a "message" string extra for the Snackbar text and an optional "agendaItemId" int
     * extra that decides which item the message text opens.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // A missing extra gives 0. The detail screen opens only if getAgendaItem finds the
            // item (an unknown id gives an empty item without a start date).
            final int agendaItemId = intent.getIntExtra("agendaItemId", 0);
            // The content root is the Snackbar's anchor; without it the broadcast is dropped and
            // nothing is shown.
            final View rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                final Snackbar bar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
                // OK only dismisses the bar; the detail screen opens only from a tap on the
                // message text.
                bar.setAction("OK", new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                bar.dismiss();

                            }
                        });
                View v = bar.getView();
                // snackbar_text is the Snackbar's own message view, so making it clickable turns
                // the whole message into a link to the agenda item.
                TextView text = (TextView) v.findViewById(R.id.snackbar_text);
                text.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        bar.dismiss();
                        // The database lookup is queued to run after the dismiss call, instead of
                        // running inside the click callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A new helper is opened for each tap and closed at the end,
                                // whether or not the item was found.
                                DatabaseHelper db = new DatabaseHelper(context);
                                AgendaItem agendaItem = db.getAgendaItem(agendaItemId);
                                if (agendaItem.startDate != null) {
                                    // Speakers and materials come from separate queries and are
                                    // attached before the item is put into the intent, so the
                                    // detail screen gets the item with both lists filled.
                                    agendaItem.speakers = db.getAgendaItemSpeakers(agendaItemId);
                                    agendaItem.materials = db.getMaterialsForAgendaItem(agendaItemId);
                                    Intent intent = new Intent(context, AgendaDetailActivity.class);
                                    intent.putExtra("tag_agenda_item", agendaItem);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                                }
                                db.close();
                            }
                        });
                    }
                });
                bar.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window.setStatusBarColor exists only from Lollipop on, hence the version check
            // around it.
            getWindow().setStatusBarColor(ConfigManager.colorPrimaryDark);
            // Development server builds get a red status bar
            if (AppConfig.apiUrl.contains("dev.")) {
                getWindow().setStatusBarColor(Color.RED);
            }
        }

        // Set after super.onCreate, so subclasses can use analytics once their own onCreate has
        // called super.
        analytics = FirebaseAnalytics.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ConfigManager.colorPrimary));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        currentActivity = new WeakReference<>(this);
        isActive = true;

        intentFilter = new IntentFilter();
        // Broadcasts must be sent through LocalBroadcastManager with exactly this action string to
        // reach the receiver.
        intentFilter.addAction("pl.elnobex.mkonferencja.Activities.BaseActivity");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver, intentFilter);

        // The flag is cleared before SplashActivity starts, so only the first activity to resume
        // after it is set triggers the restart.
        if (AppConfig.restartRequired) {
            AppConfig.restartRequired = false;

            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentActivity = null;
        isActive = false;
        // Broadcasts sent while the screen is paused are not queued; they are simply not shown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }
}
