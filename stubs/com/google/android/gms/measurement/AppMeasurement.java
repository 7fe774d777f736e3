// Stand-in for the measurement singleton behind Firebase Analytics (play-services-measurement's
// AppMeasurement).
// It sends nothing anywhere: it keeps the events logged in this running application, where a test
// reads them with getLoggedEvents().
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class AppMeasurement {

    private static AppMeasurement instance;

    private final Context context;
    private final List<LoggedEvent> events = new ArrayList<>();
    private boolean measurementEnabled = true;

    private AppMeasurement(Context context) {
        this.context = context;
    }

    /**
     * One instance per running application.
     */
    public static synchronized AppMeasurement getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new AppMeasurement(app);
        }
        return instance;
    }

    /**
     * Keeps the event (with a copy of its parameters) while measurement is enabled. As in the real
     * library, an empty name or one longer than 40 characters is not logged.
     */
    public void logEvent(String name, Bundle params) {
        // Only the length is checked here, while Firebase Analytics also drops names that don't
        // start with a letter, that hold characters other than letters, digits and underscores, or
        // that use the reserved firebase_, google_ or ga_ prefixes.
        if (name == null || name.length() == 0 || name.length() > 40) {
            return;
        }
        synchronized (events) {
            if (measurementEnabled) {
                events.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
            }
        }
    }

    public void setMeasurementEnabled(boolean enabled) {
        synchronized (events) {
            measurementEnabled = enabled;
        }
    }

    /**
     * Stand-in only (not in the real API): the events logged so far, oldest first.
     */
    public List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * Stand-in only: one logged event.
     */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}
