/*
 * A Glide bitmap transformation that scales the source to cover the whole output and anchors it at
 * the top. transform picks the larger of the two axis scales and centres the image horizontally.
 * Overflow is cut off at the left and right edges or below the bottom. The ID string, equals and
 * hashCode make every instance interchangeable in Glide's caches.
 */
package online.seldavia.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Top-anchored cover crop for photocard artwork:
 * scale to fill, center horizontally, clip only from the bottom, and never allow vertical offset.
 */
final class TopCropTransformation extends BitmapTransformation {
    private static final String ID = "online.seldavia.widget.TopCropTransformation.1";

    @Override
    protected Bitmap transform(
            BitmapPool pool,
            Bitmap source,
            int outWidth,
            int outHeight
    ) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // Degenerate sizes skip the transform and return the source bitmap unchanged.
        if (sourceWidth <= 0 || sourceHeight <= 0 || outWidth <= 0 || outHeight <= 0) {
            return source;
        }

        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        // A pooled bitmap can still hold old pixels, so the canvas is cleared to transparent
        // before drawing.
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // Example: a 100x200 source into 200x200 gets scale max(2, 1) = 2, a 200x400 draw at left
        // 0, and the lower 200 px cut. A 200x100 source into 100x100 gets scale 1 and left -50.
        float scale = Math.max(
                outWidth / (float) sourceWidth,
                outHeight / (float) sourceHeight
        );
        float drawWidth = sourceWidth * scale;
        float drawHeight = sourceHeight * scale;
        float left = (outWidth - drawWidth) / 2f;
        // Top is always zero; extra height below the output bottom is clipped by the bitmap bounds.
        float top = 0f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, null, new RectF(left, top, left + drawWidth, top + drawHeight), paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The disk cache key comes only from ID, so changing ID is what invalidates disk-cached
        // results of this transform.
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TopCropTransformation;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with equals, which treats all instances as
        // equal.
        return 186971370;
    }
}
