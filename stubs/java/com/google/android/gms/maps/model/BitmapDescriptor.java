// Stand-in for Google Maps BitmapDescriptor: a marker image from a resource or a Bitmap.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final int m_ResId;
    private final Bitmap m_Bitmap;

    BitmapDescriptor(int resId, Bitmap bitmap) {
        m_ResId = resId;
        m_Bitmap = bitmap;
    }

    Drawable toDrawable(Resources resources) {
        return m_Bitmap != null ? new BitmapDrawable(resources, m_Bitmap) : resources.getDrawable(m_ResId, null);
    }
}
