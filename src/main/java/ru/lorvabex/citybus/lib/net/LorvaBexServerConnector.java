package ru.lorvabex.citybus.lib.net;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Запрос к серверу города: POST JSON-параметров на адрес метода, ответ - текст как есть.
 */
public class LorvaBexServerConnector extends AsyncTask<JSONObject, Void, Object> {

    /**
     * Серверы по PROPERTY_GENERAL_SERVERID: 0 основной, 1 резервный, 2 тестовый.
     */
    private static final String[] SERVERS = {
            "transit-data.example",
            "reserve.transit-data.example",
            "test.transit-data.example"
    };

    private final Context m_Context;
    private String m_Method;
    /* weak */ protected WeakReference<LorvaBexRequestCallback> m_Delegate;

    public LorvaBexServerConnector(Context context) {
        m_Context = context.getApplicationContext();
    }

    public void setMethod(String method) {
        m_Method = method;
    }

    /**
     * @param delegate обработчик ответа; null отключает обработку уже отправленного запроса
     */
    public void setDelegate(LorvaBexRequestCallback delegate) {
        m_Delegate = new WeakReference<LorvaBexRequestCallback>(delegate);
    }

    private LorvaBexRequestCallback _delegate() {
        return m_Delegate == null ? null : m_Delegate.get();
    }

    /**
     * @return полный адрес метода на текущем сервере для выбранного города
     */
    public static String addressForMethod(Context context, String method) {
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
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value).getTime() / 1000;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        LorvaBexRequestCallback delegate = _delegate();
        if (delegate != null) delegate.onRequestStarted(this);
    }

    @Override
    protected Object doInBackground(JSONObject... params) {
        try {
            return LorvaBexHttpLoader.postData(new URL(addressForMethod(m_Context, m_Method)), params[0].toString());
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        LorvaBexRequestCallback delegate = _delegate();
        if (delegate == null) return;

        if (result instanceof String)
            delegate.onRequestSuccess(this, (String) result);
        else
            delegate.onRequestError(this, (Exception) result);
    }
}
