// Stand-in for Google Places AutocompletePredictionBuffer: a plain list.
package com.google.android.gms.location.places;

import java.util.List;

public final class AutocompletePredictionBuffer {
    private final List<AutocompletePrediction> m_Predictions;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        m_Predictions = predictions;
    }

    public int getCount() {
        return m_Predictions.size();
    }

    public AutocompletePrediction get(int index) {
        return m_Predictions.get(index);
    }

    /**
     * This does nothing, while the library's buffer can't be read after release.
     */
    public void release() {
    }
}
