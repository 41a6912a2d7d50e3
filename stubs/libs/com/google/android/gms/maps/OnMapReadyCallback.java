// Stand-in for Google Maps' OnMapReadyCallback (the map renderer needs the device's Play Services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
