// Stand-in for Google Maps' Projection: Web-Mercator from the camera target and zoom (a world of
// 256 dp * 2^zoom) and the map view's size, as captured when getProjection was called.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Unlike a real camera, none here has tilt or bearing, so the visible region is just the box
 * between the bottom-left and top-right screen corners.
 */
public final class Projection {
    private final double size;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.size = 256 * density * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
        centerX = x(camera.target.longitude);
        centerY = y(camera.target.latitude);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) - centerX + width / 2.0),
                (int) Math.round(y(location.latitude) - centerY + height / 2.0));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(at(0, height), at(width, 0)));
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * size;
    }

    private double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    private LatLng at(int screenX, int screenY) {
        double worldX = screenX - width / 2.0 + centerX;
        double worldY = screenY - height / 2.0 + centerY;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size)))),
                worldX / size * 360 - 180);
    }
}
