// Stand-in for Google Play services Status: code 0 is success.
package com.google.android.gms.common.api;

public final class Status {
    private final int m_StatusCode;
    private final String m_StatusMessage;

    public Status(int statusCode, String statusMessage) {
        m_StatusCode = statusCode;
        m_StatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success here, while the library also counts negative codes as
        // success.
        return m_StatusCode == 0;
    }

    public String getStatusMessage() {
        return m_StatusMessage;
    }
}
