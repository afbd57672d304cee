/*
 * Keeps one session object per process, backed by the default shared preferences. The session
 * token is saved together with the time it was written, in seconds, and is returned only while it
 * is at most one day old. placeId and privateId are plain in-memory fields that are not persisted.
 */
package ru.lorvabex.citychat.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LorvaBexCityChatSession {
	
	private static LorvaBexCityChatSession m_Singleton;
	/**
	 * Lazily created; the context from the first call supplies the preferences for every later
	 * call.
	 */
	public static LorvaBexCityChatSession getInstance(Context context) {
		if (m_Singleton == null) m_Singleton = new LorvaBexCityChatSession(context);
		return m_Singleton;
	}
	
	private SharedPreferences m_Settings;
	private LorvaBexCityChatSession(Context context) {
       m_Settings = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public String placeId;
	public Long privateId;
	
	public String getSession() {
		Long timestamp = m_Settings.getLong("ru.lorvabex.citychat.PROPERTY_SESSION_TIMESTAMP", 0);
		Long current = System.currentTimeMillis() / 1000;
		// Example: delta 86400 still returns the token, while 86401 returns null. A timestamp that
		// was never saved reads as 0, which makes delta huge and yields null.
		Long delta = current - timestamp;
		if (delta <= 60 * 60 * 24)
			return m_Settings.getString("ru.lorvabex.citychat.PROPERTY_SESSION", null);
		else
			return null;
	}
	
	public void setSession(String session) {
		Long current = System.currentTimeMillis() / 1000;
		// stored synchronously together with its timestamp
		m_Settings.edit().
			putString("ru.lorvabex.citychat.PROPERTY_SESSION", session).
			putLong("ru.lorvabex.citychat.PROPERTY_SESSION_TIMESTAMP", current).
			commit();		
	}
	
	public void reset() {
		// Only the token is cleared, and asynchronously; the timestamp stays, but getSession then
		// reads a null string.
		m_Settings.edit().putString("ru.lorvabex.citychat.PROPERTY_SESSION", null).apply();
	}
}
