// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Maps): only the Builder the
// app calls, which keeps the box around the points it is given.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            // Plain min/max here; the real builder widens by the shorter way across the
            // antimeridian.
            if (Double.isNaN(west) || point.longitude < west) {
                west = point.longitude;
            }
            if (Double.isNaN(east) || point.longitude > east) {
                east = point.longitude;
            }
            return this;
        }
    }
}
