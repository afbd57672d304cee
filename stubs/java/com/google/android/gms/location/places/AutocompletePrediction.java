// Stand-in for Google Places AutocompletePrediction: full text and place id.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String m_FullText;
    private final String m_PlaceId;

    AutocompletePrediction(String fullText, String placeId) {
        m_FullText = fullText;
        m_PlaceId = placeId;
    }

    /** Matches are not styled. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return m_FullText;
    }

    public String getPlaceId() {
        return m_PlaceId;
    }
}
