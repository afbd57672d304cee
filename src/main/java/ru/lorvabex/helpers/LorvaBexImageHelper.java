/*
 * Decodes an image file scaled to fit a bounding box, with the larger bound matched to the photo's
 * longer side. A bounds-only pass reads the size first. A subsampled decode then saves memory, and
 * createScaledBitmap sets the exact final size.
 */
package ru.lorvabex.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class LorvaBexImageHelper {
    public static Bitmap loadResized(String path, int iWidth, int iHeight) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // The larger bound is matched to the photo's longer side
        int scaleFactor = Math.min(photoW/(photoW > photoH?Math.max(iWidth, iHeight):Math.min(iWidth, iHeight)), photoH/(photoW > photoH?Math.min(iWidth, iHeight):Math.max(iWidth, iHeight)));

        // Example: a 4000x3000 photo with bounds 800x600 gives min(5, 5) = 5, which the decoder
        // may round down to 4, giving 1000x750. A photo smaller than the bounds gives 0, which the
        // decoder treats as 1.
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);

        // The out fields now hold the size actually decoded. Max takes the larger ratio, so both
        // sides fit: in the example, max(1.25, 1.25) gives 800x600.
        photoW = bmOptions.outWidth;
        photoH = bmOptions.outHeight;
        float scale = Math.max(
                (float)photoW/(float)((photoW > photoH) ? Math.max(iWidth, iHeight) : Math.min(iWidth, iHeight)),
                (float)photoH/(float)((photoW > photoH)?Math.min(iWidth, iHeight) : Math.max(iWidth, iHeight))
        );

        return Bitmap.createScaledBitmap(bitmap, (int)(bmOptions.outWidth/scale), (int)(bmOptions.outHeight/scale), false);
    }
}
