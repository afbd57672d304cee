// Stand-in for Google Places PlaceBuffer: a plain list.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class PlaceBuffer {
    private final Status m_Status;
    private final List<Place> m_Places;

    PlaceBuffer(Status status, List<Place> places) {
        m_Status = status;
        m_Places = places;
    }

    public Status getStatus() {
        return m_Status;
    }

    public int getCount() {
        return m_Places.size();
    }

    public Place get(int index) {
        return m_Places.get(index);
    }

    /**
     * Empty here, while the real buffer frees its data on release.
     */
    public void release() {
    }
}
