// Stand-in for Google Places GeoDataApi: predictions from the geocoder at geocode-maps.yandex.ru, place ids carry "lat,lon".
package com.google.android.gms.location.places;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GeoDataApi {
    private static final String GEOCODER = "http://geocode-maps.yandex.ru/1.x/?format=json&results=5&geocode=";

    /** Bounds and filter (AutocompleteFilter in Places) are not used. The request runs off the main thread. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, final String query,
            LatLngBounds bounds, Object filter) {
        final PendingResult<AutocompletePredictionBuffer> result = new PendingResult<>();
        new Thread(() -> {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            try {
                JSONArray members = new JSONObject(get(GEOCODER + URLEncoder.encode(query, "UTF-8")))
                        .getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
                for (int i = 0; i < members.length(); i++) {
                    JSONObject geoObject = members.getJSONObject(i).getJSONObject("GeoObject");
                    // pos is "lon lat"; the place id is "lat,lon".
                    String[] pos = geoObject.getJSONObject("Point").getString("pos").split(" ");
                    String text = geoObject.optString("name");
                    String description = geoObject.optString("description");
                    if (description.length() > 0) {
                        text += ", " + description;
                    }
                    predictions.add(new AutocompletePrediction(text, pos[1] + "," + pos[0]));
                }
            } catch (IOException | JSONException e) {
                // No answer gives no predictions.
                Log.w("GeoDataApi", e);
                predictions.clear();
            }
            // A failure looks the same as no matches, since this buffer has no status, while the
            // library's buffer reports the failure through getStatus().
            result.setResult(new AutocompletePredictionBuffer(predictions));
        }).start();
        return result;
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            try {
                String[] latLon = placeId.split(",");
                // The place is built only from the coordinates carried in the id, with no lookup.
                places.add(new Place(new LatLng(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]))));
            } catch (RuntimeException e) {
                // Not an id made by getAutocompletePredictions.
            }
        }
        PendingResult<PlaceBuffer> result = new PendingResult<>();
        result.setResult(new PlaceBuffer(places.isEmpty() ? new Status(1, "place not found") : new Status(0, null), places));
        return result;
    }

    private static String get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
