package ru.lorvabex.citychat.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Запрос к серверу чата. Параметр execute: JSONObject - POST его текста, null - GET,
 * File - POST содержимого файла как application/octet-stream. Ответ - текст как есть.
 */
public class LorvaBexCityChatConnector extends AsyncTask<Object, Void, Object> {

    private static final String SERVER = "http://chat.example/api/";

    private String m_Method;
    /* weak */ protected WeakReference<LorvaBexRequestCallback> m_Delegate;

    public LorvaBexCityChatConnector(Context context) {
    }

    public static String addressForMethod(String method) {
        return SERVER + method;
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

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        LorvaBexRequestCallback delegate = _delegate();
        if (delegate != null) delegate.onRequestStarted(this);
    }

    @Override
    protected Object doInBackground(Object... params) {
        Object body = params == null || params.length == 0 ? null : params[0];
        try {
            URL url = new URL(addressForMethod(m_Method));

            if (body instanceof File) return _upload(url, (File) body);
            if (body == null) return LorvaBexHttpLoader.loadString(url);
            return LorvaBexHttpLoader.postData(url, body.toString());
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

    /**
     * Отправляет файл телом POST (postData передаёт только текст) и возвращает ответ в UTF-8.
     */
    private static String _upload(URL url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/octet-stream");

        byte[] buffer = new byte[4096];
        int length;
        OutputStream output = connection.getOutputStream();
        InputStream input = new FileInputStream(file);
        try {
            while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length);
        } finally {
            input.close();
            output.close();
        }

        if (connection.getResponseCode() >= 300)
            throw new ConnectException(connection.getResponseMessage());

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        input = connection.getInputStream();
        try {
            while ((length = input.read(buffer)) > 0) response.write(buffer, 0, length);
        } finally {
            input.close();
        }
        return response.toString("UTF-8");
    }
}
