/*
 * Runs one chat-server request on an AsyncTask. doInBackground builds the address from the method
 * set through setMethod and sends the single execute parameter according to its type. The base
 * class then hands the String reply or the caught exception to the delegate on the main thread.
 * GET and text POST go through LorvaBexHttpLoader, while files are streamed here through
 * HttpURLConnection.
 */
package ru.lorvabex.citychat.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexConnector;

/**
 * Запрос к серверу чата. Параметр execute: JSONObject - POST его текста, null - GET,
 * File - POST содержимого файла как application/octet-stream. Ответ - текст как есть.
 */
public class LorvaBexCityChatConnector extends LorvaBexConnector<Object> {

    private static final String SERVER = "http://chat.example/api/";

    public LorvaBexCityChatConnector(Context context) {
    }

    public static String addressForMethod(String method) {
        // Plain concatenation: the method name is appended to the base address as it is, without
        // encoding.
        return SERVER + method;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // A missing or empty parameter list counts as null and so makes a GET.
        Object body = params == null || params.length == 0 ? null : params[0];
        try {
            URL url = new URL(addressForMethod(m_Method));

            // File is checked first. Any other non-null object, such as a JSONObject, is posted as
            // its toString text.
            if (body instanceof File) return _upload(url, (File) body);
            if (body == null) return LorvaBexHttpLoader.loadString(url);
            return LorvaBexHttpLoader.postData(url, body.toString());
        } catch (Exception e) {
            // Returning the exception instead of throwing it lets the base onPostExecute pass it
            // to onRequestError.
            return e;
        }
    }

    /**
     * Отправляет файл телом POST (postData передаёт только текст) и возвращает ответ в UTF-8.
     */
    private static String _upload(URL url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        // Ten seconds each for connecting and for every read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/octet-stream");

        byte[] buffer = new byte[4096];
        int length;
        OutputStream output = connection.getOutputStream();
        InputStream input = new FileInputStream(file);
        // Copies the file in 4096-byte chunks; both streams are closed even when a write fails.
        try {
            while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length);
        } finally {
            input.close();
            output.close();
        }

        // Any status of 300 or above fails with the server's reason phrase, so redirects are
        // errors too. The status is read only after the whole body has been sent.
        if (connection.getResponseCode() >= 300)
            throw new ConnectException(connection.getResponseMessage());

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        input = connection.getInputStream();
        try {
            while ((length = input.read(buffer)) > 0) response.write(buffer, 0, length);
        } finally {
            input.close();
        }
        // The whole body is collected as bytes before decoding, so a multi-byte UTF-8 character
        // split across two reads still decodes correctly.
        return response.toString("UTF-8");
    }
}
