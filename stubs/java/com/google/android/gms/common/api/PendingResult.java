// Stand-in for Google Play services PendingResult: hands its result to the callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private R m_Result;
    private boolean m_Ready;
    private ResultCallback<R> m_Callback;

    public void setResultCallback(ResultCallback<R> callback) {
        synchronized (this) {
            m_Callback = callback;
            if (!m_Ready) {
                return;
            }
        }
        deliver();
    }

    /** Called by the stand-in service, on any thread, once the result is known. */
    public void setResult(R result) {
        synchronized (this) {
            m_Result = result;
            m_Ready = true;
            if (m_Callback == null) {
                return;
            }
        }
        deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(() -> m_Callback.onResult(m_Result));
    }
}
