package pl.elnobex.mkonferencja.common;

import android.content.Context;

/**
 * Sets up the app-wide helpers once, from Application.onCreate.
 */
public class AppInitializer {

    public static void init(Context context) {
        ImageLoader.init(context);
    }
}
