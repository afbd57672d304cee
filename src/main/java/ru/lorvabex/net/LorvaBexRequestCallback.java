package ru.lorvabex.net;

import android.os.AsyncTask;

/**
 * The interface Request callback.
 */
public interface LorvaBexRequestCallback {

    /**
     * Callback method called before it to initiate the network request.
     *
     * @param requestHandle Request object
     */
    public void onRequestStarted(AsyncTask<?, ?, ?> requestHandle);

    /**
     * Callback method called after completion download.
     *
     * @param requestHandle Request object
     * @param result Result data
     */
    public void onRequestSuccess(AsyncTask<?, ?, ?> requestHandle, String result);

    /**
     * Callback method called if during downloading an error occurs.
     *
     * @param requestHandle Request object
     * @param error Exception object
     */
    public void onRequestError(AsyncTask<?, ?, ?> requestHandle, Exception error);

}
