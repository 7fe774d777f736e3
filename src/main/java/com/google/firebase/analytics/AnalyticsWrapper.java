package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.ay;

/**
 * Every method forwards to the impl reference stored by the constructor; the wrapper keeps no
 * other state.
 */
public final class AnalyticsWrapper {
    private final ay impl;

    public AnalyticsWrapper(ay impl) {
        com.google.android.gms.common.internal.c.a(impl);
        this.impl = impl;
    }

    public static AnalyticsWrapper getInstance(Context ctx) {
        return ay.a(ctx).n();
    }

    public void logEvent(String event, Bundle params) {
        this.impl.m().a(event, params);
    }

    public void setCollectionEnabled(boolean enabled) {
        this.impl.m().a(enabled);
    }

    public static class Param {
    }

    public static class Property {
    }

    public static class Options {

    }
}
