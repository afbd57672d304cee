// Stand-in for Google Maps SupportMapFragment: a support Fragment whose view is a plain map (no tiles).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap m_Map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_Map = new GoogleMap(inflater.getContext());
        return m_Map.view;
    }

    /** The map, or null before the fragment's view is made. */
    public GoogleMap getMap() {
        return m_Map;
    }
}
