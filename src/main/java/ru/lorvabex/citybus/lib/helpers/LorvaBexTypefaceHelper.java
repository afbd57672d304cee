/*
 * Resolves fonts by name. The names in FONT_HELPER_NAMES go to LorvaBexFontHelper by their array
 * index, and any other name is loaded once from assets as the name plus ".ttf" and kept in a
 * shared cache.
 */
package ru.lorvabex.citybus.lib.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Шрифты по имени из атрибута fontName, из папки assets
 */
public class LorvaBexTypefaceHelper {
    /**
     * Шрифты, которые уже держит {@link LorvaBexFontHelper}, по индексу его идентификаторов
     */
    private static final String[] FONT_HELPER_NAMES = {"PTSans", "PTSansB", "PTSansCaptionB"};

    /**
     * Прочие шрифты, уже загруженные из assets (null - шрифта нет)
     */
    private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

    /**
     * Получить шрифт по имени.
     *
     * @param fontName имя файла в assets, с расширением ".ttf" или без него, например "PTSansB"
     * @return шрифт или null, если такого файла нет
     */
    public static Typeface get(Context context, String fontName) {
        // The suffix is stripped so "PTSansB" and "PTSansB.ttf" share one helper index and one
        // cache key.
        String name = fontName.endsWith(".ttf") ? fontName.substring(0, fontName.length() - 4) : fontName;
        for (int i = 0; i < FONT_HELPER_NAMES.length; i++) {
            if (FONT_HELPER_NAMES[i].equals(name)) {
                // The position in FONT_HELPER_NAMES is the identifier passed on, so reordering the
                // array changes which font each name gets.
                return LorvaBexFontHelper.getTypeface(context, i);
            }
        }

        // Holding the map's lock means concurrent callers create each asset font at most once.
        synchronized (sCache) {
            if (!sCache.containsKey(name)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), name + ".ttf");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // A failed load is cached as null, so a missing file is not tried again and every
                // later call returns null at once.
                sCache.put(name, typeface);
            }
            return sCache.get(name);
        }
    }
}
