/*
 * Sends a transport-approach subscription to the city server and turns the reply into a success or
 * failure call on OnOperationComplete. setTransportNotification builds the JSON payload and wraps
 * the caller's callback in a LorvaBexRequestCallback that parses the reply. It then starts a
 * LorvaBexServerConnector for the method setTransportNotification and returns it, so the caller
 * can keep or cancel the request.
 */
package ru.lorvabex.citybus.lib.net;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Готовые запросы к серверу города с разбором ответа.
 */
public class LorvaBexServerHelper {

    /**
     * Receives the outcome. fail gets the parsed reply when the server answered with a Message.
     * When building, sending or parsing failed, it gets null and the exception text instead.
     */
    public interface OnOperationComplete {
        void success(JSONObject response);

        void fail(JSONObject response, String errorDescription);
    }

    /**
     * Подписка на оповещение о приближении транспорта к точке.
     * Ответ {"UUID": ...} - успех, ответ с "Message" или ошибка связи - неудача.
     */
    public static LorvaBexServerConnector setTransportNotification(Context context, String transportId,
            double latitude, double longitude, final OnOperationComplete callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("TransportId", transportId);
            payload.put("Latitude", latitude);
            payload.put("Longitude", longitude);
            payload.put("Token", PreferenceManager.getDefaultSharedPreferences(context).getString("GCMPushToken", ""));
        } catch (Exception e) {
            // Failing here calls fail at once on the caller's thread and returns null instead of a
            // connector, so callers must accept a null result.
            callback.fail(null, e.toString());
            return null;
        }

        final LorvaBexRequestCallback delegate = new LorvaBexRequestCallback() {
            @Override
            public void onRequestStarted(AsyncTask<?, ?, ?> task) {
            }

            @Override
            public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
                JSONObject response;
                try {
                    response = new JSONObject(result);
                } catch (Exception e) {
                    callback.fail(null, e.toString());
                    return;
                }

                // isNull is true both for a missing Message and for an explicit JSON null, so
                // either counts as success. A reply with only UUID goes to success, while one with
                // Message set to some text goes to fail with that text.
                if (response.isNull("Message"))
                    callback.success(response);
                else
                    callback.fail(response, response.optString("Message"));
            }

            @Override
            public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
                // String.valueOf keeps a null error from throwing and passes the text null
                // instead.
                callback.fail(null, String.valueOf(error));
            }
        };

        LorvaBexServerConnector connector = new LorvaBexServerConnector(context) {
            // Соединение хранит делегат слабо, поэтому задача держит его сама до конца запроса
            @SuppressWarnings("unused")
            private final LorvaBexRequestCallback m_Callback = delegate;
        };
        connector.setDelegate(delegate);
        connector.setMethod("setTransportNotification");
        connector.execute(payload);
        return connector;
    }
}
