// Stand-in for Google Maps' Marker: a marker kept in its map's list until remove or clear.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike a real marker, this one drops the options' anchor, which places the icon.
 */
public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private final LatLng position;
    public BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        position = options.position;
        icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
