/*
 * Picks the directory for temporary files, preferring the external cache and falling back to
 * internal storage.
 */
package ru.lorvabex.helpers;

import android.content.Context;

import java.io.File;

/**
 * Общие вспомогательные методы
 */
public class LorvaBexHelper {
    /**
     * Папка для временных файлов: внешний кэш, а если внешнее хранилище недоступно - внутренний.
     *
     * @param context Специфичный Context
     */
    public static File getCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and then the
        // internal cache is used.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }
}
