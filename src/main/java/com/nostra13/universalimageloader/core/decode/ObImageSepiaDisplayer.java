/*
 * Recolours each loaded bitmap before it is shown, so the target view receives a sepia copy and
 * never the original.
 */
package com.nostra13.universalimageloader.core.decode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/** Shows the loaded image in sepia tones. */
public class ObImageSepiaDisplayer implements BitmapDisplayer {
    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns the image gray first, and postConcat applies the tone scale after
        // that. Red is kept, green is scaled to 0.95 and blue to 0.82, so a gray of 200 becomes
        // about 200, 190, 164.
        matrix.setSaturation(0);
        ColorMatrix tone = new ColorMatrix();
        tone.setScale(1f, 0.95f, 0.82f, 1f);
        matrix.postConcat(tone);
        // A new ARGB_8888 bitmap of the same size receives the filtered drawing, and the source
        // bitmap is left unchanged.
        Bitmap sepia = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(sepia).drawBitmap(bitmap, 0, 0, paint);
        imageAware.setImageBitmap(sepia);
    }
}
