// Stand-in for Google Maps' MarkerOptions: position, anchor (default bottom centre) and icon.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }
}
