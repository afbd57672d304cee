/*
 * Copies chat preferences from a server settings object into default SharedPreferences in one
 * commit. Each key is written only when it is present in the object, so a partial object leaves
 * the other settings as they were.
 */
package ru.lorvabex.citychat.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * Настройки чата, которые присылает сервер (ответы register, login, radar и setStatus).
 */
public class LorvaBexCityChatSettings {

    /**
     * Радиус радара по умолчанию, м (пока сервер не прислал settings.radius).
     */
    public static final int RADAR_RADIUS = 1000;

    /**
     * Сохраняет присланные настройки; ключей, которых нет в ответе, не трогает.
     * Фон чата (background), звуки личных и общих сообщений (sounds_private, sounds_public)
     * и аватар пользователя (avatar_path). Радиус читает сам экран радара.
     */
    public static void importSettings(Context context, JSONObject settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // An explicit JSON null for background stores null; a text value is stored as it is.
        if (settings.has("background"))
            editor.putString("ru.lorvabex.citychat.PROPERTY_SETTINGS_BACKGROUND",
                    settings.isNull("background") ? null : settings.optString("background"));
        // optBoolean also accepts the strings true and false. Any other value falls back to true
        // for private sounds and to false for public ones.
        if (settings.has("sounds_private"))
            editor.putBoolean("ru.lorvabex.citychat.PROPERTY_SETTINGS_SOUNDS_PRIVATE", settings.optBoolean("sounds_private", true));
        if (settings.has("sounds_public"))
            editor.putBoolean("ru.lorvabex.citychat.PROPERTY_SETTINGS_SOUNDS_PUBLIC", settings.optBoolean("sounds_public", false));
        // Unlike background, a null avatar_path keeps the avatar already stored.
        if (settings.has("avatar_path") && !settings.isNull("avatar_path"))
            editor.putString("ru.lorvabex.citychat.PROPERTY_USER_AVATAR", settings.optString("avatar_path"));

        // commit writes synchronously, so the values are stored when this method returns.
        editor.commit();
    }
}
