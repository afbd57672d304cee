package ru.lorvabex.citybus.lib.helpers;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Класс для работы с шрифтами
 */
public class LorvaBexFontHelper {
    /**
     * Идентификатор шрифта PT Sans
     */
    public static final int FONT_NORMAL = 0;

    /**
     * Идентификатор шрифта PT Sans Bold
     */
    public static final int FONT_BOLD = 1;

    /**
     * Идентификатор шрифта PT Sans Caption Bold
     */
    public static final int FONT_CAPTION = 2;

    private static boolean fontsLoaded = false;

    /**
     * Набор шрифтов, используемых в приложении
     */
    private static String[] fontPath = {
            "PTSans.ttf",
            "PTSansB.ttf",
            "PTSansCaptionB.ttf"
    };

    /**
     * Получить шрифт по идентификатору.
     * @param fontIdentifier идентификатор шрифта, например {@link #FONT_NORMAL}
     */
    public static Typeface getTypeface(Context context, int fontIdentifier) {
        // Fonts are loaded on first use and cached in static fields for all later calls.
        if (!fontsLoaded) loadFonts(context);

        Typeface result;
        // fontIdentifier indexes the array directly, so it must be one of the FONT_ constants.
        if (fonts[fontIdentifier] == null) {
            // A null entry falls back to a system font: the bold ids get DEFAULT_BOLD and the rest
            // get DEFAULT.
            switch (fontIdentifier) {
                case FONT_BOLD:
                case FONT_CAPTION:
                    result = Typeface.DEFAULT_BOLD;
                    break;
                case FONT_NORMAL:
                default:
                    result = Typeface.DEFAULT;
                    break;
            }
        } else {
            result = fonts[fontIdentifier];
        }
        return result;
    }

    private static Typeface[] fonts;

    private static void loadFonts(Context context) {
        fonts = new Typeface[fontPath.length];
        for (int i = 0; i < fontPath.length; i++) {
            // The index order must match the FONT_ constants and fontPath.
            fonts[i] = Typeface.createFromAsset(context.getAssets(), fontPath[i]);
        }
        fontsLoaded = true;
    }
}
