package app.api;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a loaded image by radius, drawn inside an
 * inset of margin on every side.
 */
public class ImageTransform implements Transformation {
    public int radius;
    public int margin;

    public ImageTransform(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        // The output matches the source size and keeps alpha, so the margin and the cut corners
        // stay transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The clamped shader draws the source unscaled, so the margin crops rather than shrinks
        // it. A 100x80 image with margin 4 keeps x 4..96 and y 4..76.
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();

        return output;
    }

    @Override
    public String key() {
        // The key changes with radius and margin, so Picasso caches each rounding separately.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
