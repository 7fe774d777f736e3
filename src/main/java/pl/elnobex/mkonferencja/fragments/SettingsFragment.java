/*
 * Edits the notification settings and the display language, and keeps alarms for agenda items in
 * step with them. The notification mode (none, favourites or all) and the lead time in minutes
 * live in SharedPreferences named after the package, under "notify_type" and "notify_time".
 * Picking a mode or letting go of the slider calls applyNotifySettings, which saves the mode and
 * then either sets alarms through the static schedule methods or clears them through cancelAlarms.
 * Each alarm is a broadcast to AlarmReceiver whose PendingIntent is keyed by the agenda item's id,
 * so the cancel path can rebuild it. The static methods need only a Context, so they can run
 * without this fragment. Choosing another language saves it, applies it and starts SplashActivity.
 */
package pl.elnobex.mkonferencja.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.MKApplication;
import pl.elnobex.mkonferencja.activities.SplashActivity;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.receiver.AlarmReceiver;
import pl.elnobex.mkonferencja.util.AppConfig;

public class SettingsFragment extends Fragment {

    /**
     * Lead time in minutes, from 1 up; the slider shows it as progress + 1.
     */
    int notifyTime = 3;
    private RadioGroup notifyGroup;
    private SeekBar seekBar;
    private TextView sliderLabel;
    private RadioButton noneButton;
    private RadioButton favButton;
    private RadioButton allButton;

    /**
     * Set to true so the first item-selected callback from the language spinner is ignored, not
     * taken as a user's choice.
     */
    private boolean skipLanguageChange = true;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        sliderLabel = (TextView) rootView.findViewById(R.id.sliderLabel);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        noneButton = (RadioButton) rootView.findViewById(R.id.radioBtnNone);
        favButton = (RadioButton) rootView.findViewById(R.id.radioBtnFav);
        allButton = (RadioButton) rootView.findViewById(R.id.radioBtnAll);
        notifyGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);

        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        String notifyType = sharedPref.getString("notify_type", "notify_type_none");

        // The three checks do not depend on each other. A saved value that matches none of them
        // leaves every button unchecked, so the applyNotifySettings call below saves
        // "notify_type_none" and cancels the alarms.
        if (notifyType != null && notifyType.equals("notify_type_fav")) {
            favButton.setChecked(true);
        }
        if (notifyType != null && notifyType.equals("notify_type_all")) {
            allButton.setChecked(true);
        }
        if (notifyType == null || notifyType.equals("notify_type_none")) {
            noneButton.setChecked(true);
        }


        // This runs each time the view is created, so opening the screen sets or cancels alarms
        // again. It also runs before the radio listener is attached, so the setChecked calls above
        // do not call it twice.
        applyNotifySettings();

        notifyTime = sharedPref.getInt("notify_time", 3);
        // The slider is 0-based: a stored 3 minutes becomes progress 2. The seek listener is not
        // attached yet, so the label is set by hand further down.
        seekBar.setProgress(notifyTime - 1);


        notifyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                applyNotifySettings();
            }
        });

        sliderLabel.setText(getString(R.string.settings_slider_title, notifyTime));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the field and the label change. Saving and setting alarms
                // wait until the touch is released.
                notifyTime = progress + 1;
                sliderLabel.setText(getString(R.string.settings_slider_title, notifyTime));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = sharedPref.edit();

                prefEdit.putInt("notify_time", notifyTime);
                // commit writes synchronously, which matters because the schedule methods that
                // applyNotifySettings calls read "notify_time" back from the preferences.
                prefEdit.commit();
                applyNotifySettings();
            }
        });

        //language selection
        final Spinner languageSpinner = (Spinner) rootView.findViewById(R.id.spinnerLang);
        ConfigManager cm = new ConfigManager(getActivity());
        cm.loadSavedConfig();

        // The spinner's order is the iteration order of the map's values, and the same list maps a
        // position back to a Locale in the listener.
        final ArrayList<Locale> languages = new ArrayList<>(cm.languages.values());
        int selectedIndex = 0;
        String[] languageTitles = new String[languages.size()];
        int index = 0;
        for (Locale locale : languages) {
            // Matches by language code. If several locales match, the last one wins, and if none
            // does, the first entry is preselected.
            if (locale.getLanguage().compareTo(AppConfig.language) == 0) {
                selectedIndex = index;
            }
            languageTitles[index++] = locale.getDisplayLanguage();
        }

        // With a single language the whole row is hidden, but the spinner is still set up.
        if (!cm.hasMultipleLanguages()) {
            rootView.findViewById(R.id.linearLangugage).setVisibility(View.GONE);
        }

        skipLanguageChange = true;
        ArrayAdapter languageAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, languageTitles);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The first callback after setup only clears the flag. A later one saves and
                // applies the chosen locale, then starts SplashActivity in a new task.
                if (!skipLanguageChange) {
                    Locale locale = languages.get(position);
                    MKApplication.setLanguage(getActivity(), locale);
                    MKApplication.applyLocale(getActivity(), locale);
                    Intent intent = new Intent(getActivity(), SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                skipLanguageChange = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Passing false selects the entry without animation. The callback this may cause is the
        // one the flag above absorbs.
        languageSpinner.setSelection(selectedIndex, false);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    private void applyNotifySettings() {
        final Activity activity = getActivity();

        SharedPreferences sharedPref = activity.getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = sharedPref.edit();


        // Favourites is checked first, then all. Any other state, including none, saves
        // "notify_type_none" and clears every alarm.
        if (favButton.isChecked()) {
            prefEdit.putString("notify_type", "notify_type_fav");
            scheduleFavAlarms(activity);
        } else if (allButton.isChecked()) {
            prefEdit.putString("notify_type", "notify_type_all");
            scheduleAllAlarms(activity);
        } else {
            prefEdit.putString("notify_type", "notify_type_none");
            cancelAlarms(activity);
        }

        prefEdit.commit();
    }

    /**
     * Cancels every agenda alarm first, then sets one RTC alarm per item at its date minus the
     * lead time, if that time is still ahead. A 10:00 session with a lead time of 3 fires at 09:57.
     */
    public static void scheduleAllAlarms(Context context) {
        // All agenda alarms are cleared first, so items that no longer qualify keep no earlier
        // alarm.
        cancelAlarms(context);

        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int notifyTime = sharedPref.getInt("notify_time", 3);

        DatabaseHelper db = new DatabaseHelper(context);
        ArrayList<AgendaItem> items = db.getAgendaItems();
        db.close();

        for (AgendaItem item : items) {
            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.putExtra("title", item.title);
            myIntent.putExtra("id", item.id);
            // A PendingIntent is matched by request code and intent, without comparing extras.
            // Using the item id as request code lets a new alarm replace that item's old one, and
            // lets cancelAlarms build an equal PendingIntent to cancel it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(item.startDate);
            calendar.add(Calendar.MINUTE, -1 * notifyTime);

            // RTC does not wake a sleeping device. A trigger time already in the past would fire
            // right away, so no alarm is set for it.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) continue;
            alarmManager.set(AlarmManager.RTC, calendar.getTime().getTime(), pendingIntent);
        }
    }

    /**
     * Works like scheduleAllAlarms but sets alarms only for favourite items. The cancel step
     * covers every agenda item, so items that are no longer favourites lose their alarms.
     */
    public static void scheduleFavAlarms(Context context) {
        cancelAlarms(context);

        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int notifyTime = sharedPref.getInt("notify_time", 3);

        DatabaseHelper db = new DatabaseHelper(context);
        ArrayList<AgendaItem> items = db.getFavoriteAgendaItems();
        db.close();

        for (AgendaItem item : items) {
            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.putExtra("title", item.title);
            myIntent.putExtra("id", item.id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(item.startDate);
            calendar.add(Calendar.MINUTE, -1 * notifyTime);

            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) continue;
            alarmManager.set(AlarmManager.RTC, calendar.getTime().getTime(), pendingIntent);
        }

    }

    /**
     * Builds, for each agenda item in the database, the same PendingIntent that the schedule
     * methods set, and cancels it with AlarmManager.
     */
    public static void cancelAlarms(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        ArrayList<AgendaItem> items = db.getAgendaItems();
        db.close();

        for (AgendaItem item : items) {
            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.putExtra("title", item.title);
            myIntent.putExtra("id", item.id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    // Schedules the alarms again according to the saved notification type.
    public static void rescheduleAlarms(Context context) {
        // For "notify_type_none" or any other value, nothing is scheduled or cancelled. Any
        // exception is dropped.
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String notifyType = sharedPref.getString("notify_type", "notify_type_none");

            if (notifyType != null && notifyType.equals("notify_type_fav")) {
                scheduleFavAlarms(context);
            }
            if (notifyType != null && notifyType.equals("notify_type_all")) {
                scheduleAllAlarms(context);
            }
        } catch (Exception ignored) {
        }
    }

}
