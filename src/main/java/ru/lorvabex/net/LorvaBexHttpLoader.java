package ru.lorvabex.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Network request handler class.
 *
 */
public class LorvaBexHttpLoader extends AsyncTask<String, Void, Object> {

    /**
     * The Log tag.
     */
    private final static String TAG = "LorvaBexHttpLoader";

    /**
     * The Delegate.
     */
    /* weak */ protected WeakReference<LorvaBexRequestCallback> m_Delegate;
    /**
     * The Buffer size.
     */
    protected int m_BufferSize = 4096;
    /**
     * The Output file.
     */
    protected File m_OutputFile;

    /**
     * Sets delegate object for request callbacks.
     *
     * @param delegate the delegate
     */
    public void setDelegate(LorvaBexRequestCallback delegate) {

        this.m_Delegate = new WeakReference<LorvaBexRequestCallback>(delegate);

    }

    /**
     * Sets output file handle. All downloaded data will be saved in file.
     *
     * @param file file handle
     */
    public void setOutputFile(File file) {
        m_OutputFile = file;
    }

    /**
     * Sets buffer size.
     *
     * @param bufferSize buffer size
     */
    public void setBufferSize(int bufferSize) {
        m_BufferSize = bufferSize;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // setDelegate must be called before execute(), since m_Delegate is read without a null
        // check. Callbacks are skipped once the weakly held delegate has been collected.
        LorvaBexRequestCallback delegate = m_Delegate.get();

        if (delegate != null) delegate.onRequestStarted(LorvaBexHttpLoader.this);

    }

    @Override
    protected Object doInBackground(String... params) {

        Object result = null;
        // getMethod stays true when there is no body. A second parameter sets it false, and that
        // enables output on the connection.
        boolean getMethod = true;
        String urlParameters = null;

        try {

            // a second parameter is sent as the POST body
            if (params.length > 1) {
                urlParameters = params[1];
                getMethod = false;
            }

            URL url = new URL(params[0]);

            // create url connection
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(!getMethod);

            // Connecting and reading each time out after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            connection.connect();

            if (!getMethod) {

                OutputStream output = connection.getOutputStream();

                try {

                    byte[] postData = urlParameters.getBytes();

                    output.write(postData);
                    output.flush();

                } catch (Exception e) {
                    output.close();
                }

            }

            // bad response code
            int responseCode = connection.getResponseCode();

            // Returned rather than thrown, so onPostExecute passes it to onRequestError.
            if (responseCode >= 300) {
                String errorText = connection.getResponseMessage();
                return new ConnectException(errorText);
            }

            InputStream remoteFileStream = connection.getInputStream();
            String charset = charsetOf(connection.getContentType());
            String contentType = connection.getContentType();

            // With no charset in the Content-Type the text is decoded as UTF-8.
            if (charset == null) charset = "UTF-8";

            if(m_OutputFile == null) {

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(remoteFileStream, charset));
                // m_BufferSize must be positive. With 0 each read returns 0, the loop ends at once
                // and the result is an empty string. A negative size is caught below and reported
                // as an error.
                char[] buffer = new char[m_BufferSize];
                int receivedLen = 0;
                StringBuilder output = new StringBuilder();

                while ((receivedLen = streamReader.read(buffer)) > 0) {

                    // For a cancelled task AsyncTask calls onCancelled instead of onPostExecute,
                    // so this value reaches no delegate callback.
                    if(this.isCancelled()) return new Exception();

                    output.append(buffer, 0, receivedLen);

                }

                Log.w(TAG, String.format("Downloaded %d bytes", output.length()));

                result = output.toString();

            }
            else {

                int downloaded = 0;

                BufferedInputStream streamReader = new BufferedInputStream(remoteFileStream);

                try {

                    FileOutputStream outputStream = new FileOutputStream(m_OutputFile);

                    try {

                        int receivedLen = 0;
                        byte data[] = new byte[4096];

                        while ((receivedLen = streamReader.read(data)) > 0) {

                            if(this.isCancelled()) return new Exception();

                            downloaded += receivedLen;
                            outputStream.write(data, 0, receivedLen);

                        }

                    }
                    finally {
                        outputStream.close();
                    }

                }
                finally {
                    streamReader.close();
                }

                Log.w(TAG, String.format("Downloaded %d bytes to file", downloaded));

                // In file mode onRequestSuccess receives the Content-Type, not the body. If that
                // header is absent the value is null, and onPostExecute reports an IOException
                // instead.
                result = contentType;

            }

        } catch (Exception e) {

            Log.w(TAG, e);

            // Any failure, including a malformed URL or a timeout, becomes the result and is
            // delivered through onRequestError.
            result = e;

        }

        return result;

    }

    @Override
    protected void onPostExecute(Object result) {

        super.onPostExecute(result);

        LorvaBexRequestCallback delegate = m_Delegate.get();

        if (delegate == null) return;

        // A String means success and an Exception is passed on as is. Anything else, such as a
        // null result, becomes a generic IOException.
        if (result instanceof String) {

            delegate.onRequestSuccess(LorvaBexHttpLoader.this, (String) result);

        } else if (result instanceof Exception) {

            delegate.onRequestError(LorvaBexHttpLoader.this, (Exception) result);

        } else {

            delegate.onRequestError(LorvaBexHttpLoader.this, new IOException("Unknown Error Contacting Host"));

        }

    }

    /**
     * The charset parameter of a Content-Type value, or null when it names none. Content-Encoding
     * names a compression, not a charset.
     */
    private static String charsetOf(String contentType) {
        int start = contentType == null ? -1 : contentType.toLowerCase(Locale.US).indexOf("charset=");
        return start < 0 ? null : contentType.substring(start + 8).split(";")[0].replace("\"", "").trim();
    }

	/**
	 * Create URL Connection, perform request and read response.
	 *
	 * @param url url target for web request
	 * @return If successful, return file contents as a String, otherwise throw an Exception.
	 */
	public static String loadString(URL url) throws Exception {
        // A null body means no output is enabled or written.
        return postData(url, null);
	}

	/**
	 * Create URL Connection, perform POST request and read response.
	 *
	 * @param url url target for web request
	 * @param data POST data parameters
	 * @return If successful, return file contents as a String, otherwise throw an Exception.
	 * @throws java.io.IOException
	 */
    public static String postData(URL url, String data) throws IOException {

        // create url connection
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setDoOutput( data != null );

        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        connection.connect();

        if (data != null) {

            OutputStream output = connection.getOutputStream();

            try {

                output.write(data.getBytes());
                output.flush();

            } finally {
                output.close();
            }

        }

        // bad response code
        int responseCode = connection.getResponseCode();

        // Unlike doInBackground, the static helpers throw on status 300 or above.
        if (responseCode >= 300) {
            String errorText = connection.getResponseMessage();
            throw new ConnectException(errorText);
        }

        InputStream remoteFileStream = connection.getInputStream();
        String charset = charsetOf(connection.getContentType());

        if (charset == null) charset = "UTF-8";

        InputStreamReader streamReader = new InputStreamReader(remoteFileStream, charset);
        char[] buffer = new char[4096];
        int receivedLen = 0;
        int downloaded = 0;
        StringBuilder output = new StringBuilder();

        while((receivedLen = streamReader.read(buffer)) > 0) {

            downloaded += receivedLen;
            output.append(buffer, 0, receivedLen);

        }

        Log.w(TAG, String.format("Downloaded %d bytes", downloaded));

        return output.toString();

    }

	/**
	 * Create URL Connection, perform request and save result to the file.
	 *
	 * @param url  url target for web request
	 * @param file output file for response data
	 * @throws Exception
	 */
	public static void loadToFile(URL url, File file) throws Exception {

        // create url connection
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        connection.connect();

        // bad response code
        int responseCode = connection.getResponseCode();

        if (responseCode >= 300) {
            String errorText = connection.getResponseMessage();
            throw new ConnectException(errorText);
        }

        InputStream remoteFileStream = connection.getInputStream();
        OutputStream outputStream = null;

        try {

            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            int downloaded = 0;
            int receivedLen = 0;
            byte data[] = new byte[4096];

            while ((receivedLen = remoteFileStream.read(data)) > 0) {

                downloaded += receivedLen;
                outputStream.write(data, 0, receivedLen);

            }

            Log.w(TAG, String.format("Downloaded %d bytes", downloaded));

        } finally {

            // Both streams are closed even when the copy fails. outputStream is still null if the
            // file could not be opened.
            if (outputStream != null) {
                outputStream.close();
            }

            if (remoteFileStream != null) remoteFileStream.close();

        }

    }

}
