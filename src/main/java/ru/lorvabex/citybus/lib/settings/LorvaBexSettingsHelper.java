/*
 * Reads the chosen city and the city list from default SharedPreferences as JSON strings and
 * exposes city fields, features and location from them. Each string is parsed only when it differs
 * from the last parsed one. getInstance makes one instance per process on the application context,
 * and the instance lock guards its caches. refreshCities downloads the list on an AsyncTask and
 * stores it before reporting, and rotateServer cycles a stored server number.
 */
package ru.lorvabex.citybus.lib.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;

import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Настройки выбранного города, список городов и выбор сервера.
 * Выбранный город - JSON-объект из списка городов, хранится в PROPERTY_GENERAL_CITY_JSON
 * (его пишут CitiesSettingsActivity и LorvaBexMigrateHelper) и читается при каждом вызове.
 */
public class LorvaBexSettingsHelper {

    public static final boolean DEFAULT_PRIVACY_BUGSENSE = false;
    public static final Boolean DEFAULT_GENERAL_TARGET_AD = Boolean.FALSE;
    public static final Boolean DEFAULT_GENERAL_UPDATE_AUTO = Boolean.TRUE;

    /**
     * Keys in default SharedPreferences. The city and list values are JSON text; the server id is
     * an int from 0 to 2.
     */
    private static final String PROPERTY_CITY_JSON = "ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY_JSON";
    private static final String PROPERTY_CITIES_JSON = "ru.lorvabex.krasbus.PROPERTY_INT_CITIES_JSON";
    private static final String PROPERTY_SERVERID = "ru.lorvabex.krasbus.PROPERTY_GENERAL_SERVERID";

    /**
     * Цвета значка транспорта по номеру цвета (номер только растёт, поэтому по кругу).
     * 0 - цвет значка по умолчанию.
     */
    private static final int[] ICON_COLORS = {
            Color.rgb(0x1E, 0x5A, 0xA8), // синий
            Color.rgb(0xD3, 0x2F, 0x2F), // красный
            Color.rgb(0x38, 0x8E, 0x3C), // зелёный
            Color.rgb(0xF5, 0x7C, 0x00), // оранжевый
            Color.rgb(0x7B, 0x1F, 0xA2), // фиолетовый
            Color.rgb(0x00, 0x83, 0x8F), // бирюзовый
            Color.rgb(0x5D, 0x40, 0x37), // коричневый
            Color.rgb(0x45, 0x5A, 0x64)  // серый
    };

    /**
     * Made lazily on the first getInstance; later calls ignore their context and return the same
     * instance.
     */
    private static LorvaBexSettingsHelper m_Singleton;

    public static synchronized LorvaBexSettingsHelper getInstance(Context context) {
        // The application context is kept instead of the passed one, so a helper that lives as
        // long as the process holds no activity.
        if (m_Singleton == null) m_Singleton = new LorvaBexSettingsHelper(context.getApplicationContext());
        return m_Singleton;
    }

    /**
     * Exact equality, so any other package name, including one with a suffix, gives false.
     */
    public static boolean isKrasBus(Context context) {
        return "ru.lorvabex.krasbus".equals(context.getPackageName());
    }

    public static boolean isCityChat(Context context) {
        return "ru.lorvabex.citychat".equals(context.getPackageName());
    }

    /**
     * Ключ для проверки покупок в приложении не поставляется.
     */
    public static String getLicenseKey(Context context) {
        return null;
    }

    private final Context m_Context;

    // Разобранные JSON-строки; строка сравнивается при каждом вызове, поэтому смена видна сразу
    private String m_CityJson;
    private JSONObject m_City;
    private String m_CitiesJson;
    private JSONArray m_Cities;

    private LorvaBexSettingsHelper(Context context) {
        m_Context = context;
    }

    /**
     * The context argument decides which preferences are read. getCityInfo passes m_Context, while
     * getCities and rotateServer pass the caller's context.
     */
    private SharedPreferences _preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Сбрасывает разобранные данные города и списка городов.
     */
    public synchronized void reset() {
        // Clearing the stored strings makes the next read parse again, even if preferences still
        // hold the same text.
        m_CityJson = null;
        m_City = null;
        m_CitiesJson = null;
        m_Cities = null;
    }

    /**
     * @return выбранный город или null, если город не выбран
     */
    public synchronized JSONObject getCityInfo() {
        // Read on every call, so a city written elsewhere is seen at once; null here means no city
        // has been chosen.
        String json = _preferences(m_Context).getString(PROPERTY_CITY_JSON, null);
        if (json == null) return null;

        // Parsing only when the text changed keeps repeated getters cheap. On a parse error
        // neither m_CityJson nor m_City changes, so the bad text is parsed again on every call and
        // each call returns null.
        if (!json.equals(m_CityJson)) {
            try {
                m_City = new JSONObject(json);
                m_CityJson = json;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return m_City;
    }

    public String getCityCode() {
        JSONObject city = getCityInfo();
        // isNull covers both a missing key and a JSON null, so either gives null rather than the
        // text null.
        return city == null || city.isNull("code") ? null : city.optString("code");
    }

    public String getCityName() {
        JSONObject city = getCityInfo();
        return city == null || city.isNull("name") ? null : city.optString("name");
    }

    public LatLng getCityLocation() {
        JSONObject city = getCityInfo();
        // optJSONObject gives null when location is missing or not an object. A location without
        // lat or lon gives NaN from optDouble.
        JSONObject location = city == null ? null : city.optJSONObject("location");
        if (location == null) return null;
        return new LatLng(location.optDouble("lat"), location.optDouble("lon"));
    }

    /**
     * @param key имя поля города, например CITY_WEBSITE
     * @return значение поля или null, если его нет
     */
    public String getCityField(String key) {
        JSONObject city = getCityInfo();
        JSONObject fields = city == null ? null : city.optJSONObject("fields");
        // Keys inside fields follow the same rule: a missing or null entry gives null.
        return fields == null || fields.isNull(key) ? null : fields.optString(key);
    }

    public boolean cityHasFeature(String feature) {
        JSONObject city = getCityInfo();
        // A missing or non-array features entry means no feature. Entries are compared as strings,
        // and feature must not be null because equals is called on it.
        JSONArray features = city == null ? null : city.optJSONArray("features");
        if (features == null) return false;

        for (int i = 0; i < features.length(); i++) {
            if (feature.equals(features.optString(i))) return true;
        }
        return false;
    }

    /**
     * @return адрес сервера пробок и погоды города или null
     */
    public String getTrafficServer() {
        JSONObject city = getCityInfo();
        return city == null || city.isNull("traffic_server") ? null : city.optString("traffic_server");
    }

    public int getIconColor(int color) {
        // The remainder wraps the number around the eight colours; for example, 9 % 8 = 1 gives
        // the second colour. A negative number gives a negative remainder and an index out of
        // range.
        return ICON_COLORS[color % ICON_COLORS.length];
    }

    /**
     * @return сохранённый список городов (пустой, если его ещё не загружали)
     */
    public synchronized JSONArray getCities(Context context) {
        // A missing list reads as the text [] and so parses to an empty array.
        String json = _preferences(context).getString(PROPERTY_CITIES_JSON, "[]");

        // Unlike getCityInfo, a parse failure is cached too. m_CitiesJson takes the bad text, so
        // the empty array is returned without parsing again until the stored text changes.
        if (!json.equals(m_CitiesJson)) {
            try {
                m_Cities = new JSONArray(json);
            } catch (Exception e) {
                e.printStackTrace();
                m_Cities = new JSONArray();
            }
            m_CitiesJson = json;
        }
        return m_Cities;
    }

    /**
     * Загружает список городов с сервера и сохраняет его до вызова onRequestSuccess.
     */
    public void refreshCities(final Context context, final LorvaBexRequestCallback callback) {
        // onPreExecute and onPostExecute run on the main thread, so the callback is always called
        // there; only doInBackground runs on a worker.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                callback.onRequestStarted(this);
            }

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Список городов лежит в /api/cities текущего сервера
                    URL url = new URL(new URL(LorvaBexServerConnector.addressForMethod(context, "cities")), "/api/cities");
                    String response = LorvaBexHttpLoader.loadString(url);
                    // Parsing before saving keeps invalid text out of preferences. On any failure
                    // nothing is written and the exception itself becomes the task result.
                    JSONArray cities = new JSONArray(response);

                    // commit writes synchronously, so the list is stored before onPostExecute
                    // reports success and the next getCities sees it. The stored text is the array
                    // re-serialised, while the callback gets the raw reply.
                    _preferences(context).edit().putString(PROPERTY_CITIES_JSON, cities.toString()).commit();
                    return response;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // doInBackground returns either the reply text or the exception, and the result
                // type picks the callback.
                if (result instanceof String)
                    callback.onRequestSuccess(this, (String) result);
                else
                    callback.onRequestError(this, (Exception) result);
            }
        }.execute();
    }

    /**
     * Переключает сервер по кругу: 0 основной, 1 резервный, 2 тестовый.
     */
    public void rotateServer(Context context) {
        SharedPreferences preferences = _preferences(context);
        // Cycles 0 to 1 to 2 and back to 0. A missing value counts as 0, so the first call stores
        // 1.
        int serverId = preferences.getInt(PROPERTY_SERVERID, 0);
        preferences.edit().putInt(PROPERTY_SERVERID, (serverId + 1) % 3).commit();
    }
}
