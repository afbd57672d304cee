/*
 * Base AsyncTask for server requests whose doInBackground returns either a reply String or an
 * Exception. onPreExecute and onPostExecute look up the weakly held delegate and forward the start
 * and the outcome to it on the main thread. Subclasses read m_Method, which must be set before
 * execute, to address the request.
 */
package ru.lorvabex.net;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Общая часть запросов к серверам города и чата: метод, обработчик ответа (хранится слабо,
 * как в LorvaBexHttpLoader) и передача ему результата doInBackground - текста ответа или ошибки.
 */
public abstract class LorvaBexConnector<Params> extends AsyncTask<Params, Void, Object> {

    protected String m_Method;
    /* weak */ protected WeakReference<LorvaBexRequestCallback> m_Delegate;

    public void setMethod(String method) {
        m_Method = method;
    }

    /**
     * @param delegate обработчик ответа; null отключает обработку уже отправленного запроса
     */
    public void setDelegate(LorvaBexRequestCallback delegate) {
        // The reference is weak, so the caller must keep the delegate alive until the reply
        // arrives, or the outcome is dropped without notice.
        m_Delegate = new WeakReference<LorvaBexRequestCallback>(delegate);
    }

    private LorvaBexRequestCallback _delegate() {
        // Null both before any setDelegate and after the delegate has been garbage-collected.
        return m_Delegate == null ? null : m_Delegate.get();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        LorvaBexRequestCallback delegate = _delegate();
        if (delegate != null) delegate.onRequestStarted(this);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        LorvaBexRequestCallback delegate = _delegate();
        if (delegate == null) return;

        // Any result that is not a String is cast to Exception, so subclasses must return only
        // these two types. A null result reaches onRequestError as null.
        if (result instanceof String)
            delegate.onRequestSuccess(this, (String) result);
        else
            delegate.onRequestError(this, (Exception) result);
    }
}
