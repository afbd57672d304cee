/*
 * Sends requests to the city server. doInBackground posts the first JSON parameter as text to the
 * address that addressForMethod builds from the chosen server, the city code and m_Method. It
 * returns either the loader's response or the caught exception as its result. parseDateTime turns
 * server timestamps into epoch seconds.
 */
package ru.lorvabex.citybus.lib.net;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexConnector;

/**
 * Запрос к серверу города: POST JSON-параметров на адрес метода, ответ - текст как есть.
 */
public class LorvaBexServerConnector extends LorvaBexConnector<JSONObject> {

    /**
     * Серверы по PROPERTY_GENERAL_SERVERID: 0 основной, 1 резервный, 2 тестовый.
     */
    private static final String[] SERVERS = {
            "transit-data.example",
            "reserve.transit-data.example",
            "test.transit-data.example"
    };

    private final Context m_Context;

    public LorvaBexServerConnector(Context context) {
        // The application context is kept so that a connector running in the background holds no
        // Activity.
        m_Context = context.getApplicationContext();
    }

    /**
     * @return полный адрес метода на текущем сервере для выбранного города
     */
    public static String addressForMethod(Context context, String method) {
        // The server index defaults to 0 and selects an entry of SERVERS. The address is plain
        // HTTP: that host, then "api", the city code from LorvaBexSettingsHelper and the method
        // name, joined by slashes.
        int serverId = PreferenceManager.getDefaultSharedPreferences(context).getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_SERVERID", 0);
        String city = LorvaBexSettingsHelper.getInstance(context).getCityCode();
        return String.format("http://%s/api/%s/%s", SERVERS[serverId], city, method);
    }

    /**
     * @param value дата и время сервера, например 2026-12-15T08:15:00+07:00
     * @return секунды от начала эпохи или null, если строку не разобрать
     */
    public static Long parseDateTime(String value) {
        if (value == null) return null;
        try {
            // A new formatter is made per call because SimpleDateFormat keeps state while parsing.
            // XXX accepts offsets such as +07:00 or Z. The division drops milliseconds, and any
            // parse failure gives null.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value).getTime() / 1000;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Object doInBackground(JSONObject... params) {
        try {
            return LorvaBexHttpLoader.postData(new URL(addressForMethod(m_Context, m_Method)), params[0].toString());
        } catch (Exception e) {
            return e;
        }
    }
}
