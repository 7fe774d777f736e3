// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps; the served versions
// are built on androidx). A support-library Fragment whose view is a TextView showing the map's
// markers and camera; getMapAsync hands out the map on the main thread as the real one does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView textView;

    public SupportMapFragment() {
        map.setChangeListener(new Runnable() {
            @Override
            public void run() {
                showMap();
            }
        });
    }

    /**
     * Here it can be called from any thread, while the real method throws IllegalStateException
     * off the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        showMap();
        return textView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textView = null;
    }

    private void showMap() {
        if (textView != null) {
            textView.setText(map.describe());
        }
    }
}
