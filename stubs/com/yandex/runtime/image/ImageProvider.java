// Stand-in for Yandex runtime's ImageProvider (not served here): holds the bitmap of an icon.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public final class ImageProvider {
    public final Bitmap bitmap;

    private ImageProvider(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap);
    }
}
