// Stand-in for Google Play services GoogleApiClient: connects at once, telling the callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context m_Context;
        private final List<ConnectionCallbacks> m_Callbacks = new ArrayList<>();

        public Builder(Context context) {
            m_Context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            m_Callbacks.add(callbacks);
            return this;
        }

        /** The stand-in connection never fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API is ignored and build() accepts a client with none added, while the library's
         * build rejects a client with no API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(m_Context, m_Callbacks);
        }
    }

    private final Context m_Context;
    private final List<ConnectionCallbacks> m_Callbacks;
    private boolean m_Connecting, m_Connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        m_Context = context;
        m_Callbacks = callbacks;
    }

    public Context getContext() {
        return m_Context;
    }

    public void connect() {
        if (m_Connecting || m_Connected) {
            return;
        }
        m_Connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            // A disconnect() before this runs cancels the connection.
            if (m_Connecting) {
                m_Connecting = false;
                m_Connected = true;
                for (ConnectionCallbacks callbacks : m_Callbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        m_Connecting = m_Connected = false;
    }

    public boolean isConnected() {
        return m_Connected;
    }
}
