// Stand-in for Google Maps UiSettings: keeps the flags; the plain map draws no buttons.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean scrollGestures = true, rotateGestures = true, compass = true, myLocationButton = true, zoomControls = true;

    public void setAllGesturesEnabled(boolean enabled) {
        // Sets only scroll and rotate here; the real call also covers zoom and tilt gestures.
        scrollGestures = rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
