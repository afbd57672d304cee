/*
 * Fetches traffic and weather on a background thread, parses the JSON into a YandexInfo and passes
 * it to the OnComplete callback on the UI thread. Each part is filled only when its JSON object is
 * present. The mHasTraffic and mHasWeather flags let callers tell a missing part from one whose
 * values are zero. Any failure in the network, the JSON or a temperature that isn't a number is
 * logged and delivered as a null result.
 */
package ru.lorvabex.citybus.lib.helpers;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.URL;

import ru.lorvabex.net.LorvaBexHttpLoader;

/**
 * Загрузка пробок и погоды для строки главного экрана с сервера пробок города.
 * Ответ сервера: {"traffic":{"level":3,"icon":"green"},"weather":{"temperature":-12,"image":"http://..."}},
 * любая из частей может отсутствовать.
 */
public class LorvaBexYandexBarHelper extends AsyncTask<Void, Void, LorvaBexYandexBarHelper.YandexInfo> {

    private static final String TAG = "LorvaBexYandexBarHelper";

    /**
     * Обработчик результата; вызывается в UI-потоке, info - null при ошибке загрузки.
     */
    public interface OnComplete {
        void complete(YandexInfo info);
    }

    /**
     * Пробки и погода
     */
    public static class YandexInfo {
        /**
         * Балл пробок (-1 - нет данных)
         */
        public int trafficLevel = -1;
        /**
         * Цвет значка пробок: "green", "yellow" или "red"
         */
        public String trafficIcon;
        /**
         * Температура, °C
         */
        public int weatherTemperature;
        /**
         * Адрес картинки погоды (null - картинки нет)
         */
        public String weatherImage;

        /**
         * Set only by doInBackground, when the matching JSON object was present; callers read them
         * through isEmptyTraffic and isEmptyWeather.
         */
        private boolean mHasTraffic;
        private boolean mHasWeather;

        public boolean isEmptyTraffic() {
            return !mHasTraffic;
        }

        public boolean isEmptyWeather() {
            return !mHasWeather;
        }
    }

    private final String mServer;
    private final OnComplete mOnComplete;

    /**
     * @param server адрес сервера пробок города
     * @param onComplete обработчик результата
     */
    public LorvaBexYandexBarHelper(String server, OnComplete onComplete) {
        mServer = server;
        mOnComplete = onComplete;
    }

    @Override
    protected YandexInfo doInBackground(Void... params) {
        try {
            JSONObject data = new JSONObject(LorvaBexHttpLoader.loadString(new URL(mServer)));
            YandexInfo info = new YandexInfo();

            JSONObject traffic = data.optJSONObject("traffic");
            if (traffic != null) {
                info.mHasTraffic = true;
                // A traffic object with no level still counts as present, with level -1 and an
                // empty icon string rather than null.
                info.trafficLevel = traffic.optInt("level", -1);
                info.trafficIcon = traffic.optString("icon", "");
            }

            JSONObject weather = data.optJSONObject("weather");
            // Weather counts only when temperature exists. getInt throws if the value can't be
            // read as an int, and the catch below then turns the whole result, traffic included,
            // into null.
            if (weather != null && weather.has("temperature")) {
                info.mHasWeather = true;
                info.weatherTemperature = weather.getInt("temperature");
                // Picasso refuses an empty path, while null just loads nothing.
                String image = weather.optString("image", "");
                info.weatherImage = image.length() == 0 ? null : image;
            }
            return info;
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(YandexInfo info) {
        // The callback is optional; when it is null the loaded result is dropped.
        if (mOnComplete != null) {
            mOnComplete.complete(info);
        }
    }
}
