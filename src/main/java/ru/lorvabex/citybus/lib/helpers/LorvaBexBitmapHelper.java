/*
 * Loads a bitmap from a file scaled to requested bounds, after a cheap check that the file decodes
 * as an image and that both bounds are positive.
 */
package ru.lorvabex.citybus.lib.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.lorvabex.helpers.LorvaBexImageHelper;

/**
 * Загрузка изображений из файлов
 */
public class LorvaBexBitmapHelper {
    /**
     * Загрузить изображение из файла, уменьшенное под заданные размеры
     * (см. {@link LorvaBexImageHelper#loadResized(String, int, int)}).
     *
     * @return изображение или null, если файл не читается как изображение
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // loadResized fails on a file that has no image and on a zero bound, so both give null
        // here; callers delete such a file.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With this flag the decoder reads only the image header into outWidth and outHeight and
        // allocates no pixels; a file it can't read leaves them non-positive.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return null;
        }
        return LorvaBexImageHelper.loadResized(path, reqWidth, reqHeight);
    }
}
