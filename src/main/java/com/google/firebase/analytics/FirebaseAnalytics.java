/*
 * Wraps an AppMeasurement delegate and forwards event logging and the collection switch to it, so
 * callers depend only on this small surface. The nested classes hold string constants for event
 * and parameter names passed to logEvent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;

public final class FirebaseAnalytics {
    private final AppMeasurement impl;

    /**
     * Preconditions.checkNotNull throws on a null delegate, so the forwarding methods below never
     * see a missing impl.
     */
    public FirebaseAnalytics(AppMeasurement impl) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(impl);
        this.impl = impl;
    }

    /**
     * Each call builds a new wrapper around AppMeasurement.getInstance(ctx); nothing is cached
     * here.
     */
    public static FirebaseAnalytics getInstance(Context ctx) {
        return new FirebaseAnalytics(AppMeasurement.getInstance(ctx));
    }

    public void logEvent(String event, Bundle params) {
        this.impl.logEvent(event, params);
    }

    /**
     * Maps straight onto setMeasurementEnabled of the delegate.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.impl.setMeasurementEnabled(enabled);
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class UserProperty {
    }

    public static class Options {

    }
}
