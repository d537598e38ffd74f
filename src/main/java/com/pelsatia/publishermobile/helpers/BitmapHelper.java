package com.pelsatia.publishermobile.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class BitmapHelper {

    /**
     * Upper bound in pixels for either side of the bitmaps produced by the GL-size methods.
     */
    public static final int MAX_GL_IMAGE_SIZE = 2048;
    
    /**
     * Fetches the bitmap dimension by reading it in bounds mode (hence not fetching and decoding entire pixel data).
     *
     * @param path fullpath to a bitmap file
     * @return dimensions of input bitmap
     */
    private static Point getBitmapDimensions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Removing data for the image (not needed by us) to reduce memory consumption
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        // On a decode error both sizes come back as -1. The caller then sees a scale factor of 1
        // or less and decodes the file without sampling.
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Downscales the bitmap to no more than MAX_GL_IMAGE_SIZE in either direction
     *
     * @param source existing bitmap
     * @return downscaled bitmap
     */
    public static Bitmap downscaleBitmapAtMaxGLSize(Bitmap source)
    {
        int originalWidth = source.getWidth();
        int originalHeight = source.getHeight();


        if (originalWidth <= BitmapHelper.MAX_GL_IMAGE_SIZE && originalHeight <= BitmapHelper.MAX_GL_IMAGE_SIZE)
            return source;

        float scaleWidth = ((float) originalWidth / (float)BitmapHelper.MAX_GL_IMAGE_SIZE);
        float scaleHeight = ((float) originalHeight / (float)BitmapHelper.MAX_GL_IMAGE_SIZE);

        // Both axes use the larger ratio so the aspect ratio is kept. For example, 4096x3072 gives
        // ratios 2.0 and 1.5. Both become 2.0, and the result is 2048x1536.
        if (scaleWidth > scaleHeight)
            scaleHeight = scaleWidth;
        else
            scaleWidth = scaleHeight;

        // The int cast truncates, so a side can end up one pixel short of the limit.
        int newWidth = (int) ((float) originalWidth / scaleWidth);
        int newHeight = (int) ((float) originalHeight / scaleHeight);

        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }
    
 // Downscales the bitmap to the selected thumbnail size
    public static Bitmap downscaleBitmapAtSize(Bitmap source, int thumbnailHeight, int thumbnailWidth)
    {
        int originalWidth = source.getWidth();
        int originalHeight = source.getHeight();


        // Note the argument order: height comes before width. If the image already fits, the same
        // bitmap is returned. For example, 1000x500 fitted into 200x200 becomes 200x100.
        if (originalWidth <= thumbnailWidth && originalHeight <= thumbnailHeight)
            return source;

        float scaleWidth = ((float) originalWidth / (float)thumbnailWidth);
        float scaleHeight = ((float) originalHeight / (float)thumbnailHeight);

        if (scaleWidth > scaleHeight)
            scaleHeight = scaleWidth;
        else
            scaleWidth = scaleHeight;

        int newWidth = (int) ((float) originalWidth / scaleWidth);
        int newHeight = (int) ((float) originalHeight / scaleHeight);

        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

    /**
     * Account for exif rotation
     *
     * @param bitmap Bitmap input bitmap
     * @param orientation int returned from image's exif
     * @return Bitmap rotated (if necessary)
     */
    public static Bitmap getBitmapRotatedWithExif(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // Only the three rotation values are applied. Mirrored orientations and NORMAL return the
        // input bitmap itself, not a copy.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            matrix.postRotate(90);
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            matrix.postRotate(180);
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            matrix.postRotate(270);
        else
            return bitmap;

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                .getHeight(), matrix, true);
    }

    /**
     * read out an image and resize it, no larger than MAX_GL_IMAGE_SIZE in either direction
     *
     * @param path of image to read
     * @return decoded, resized and correctly rotated Bitmap
     */

    public static Bitmap getBitmapAtMaxGLSize(String path)
    {
        // If the EXIF data cannot be read, this default means the image is not rotated.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try
        {
            orientation = (new ExifInterface(path)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
        } catch (IOException e) {
            String msg = e.getMessage();
            Log.i("could not get exif information", (msg != null ? msg : "unknown exception"));
        }

        Point dimensions = BitmapHelper.getBitmapDimensions(path);
        float scaleFactor = Math.max(dimensions.x/(float)BitmapHelper.MAX_GL_IMAGE_SIZE, dimensions.y/(float)BitmapHelper.MAX_GL_IMAGE_SIZE);

        if (scaleFactor <= 1) // image is already small enough, no need to downscale
            return getBitmapRotatedWithExif(BitmapFactory.decodeFile(path), orientation);

        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        // The sample size is rounded up to a power of two so no side exceeds the limit. For
        // example, a 5000 px side gives a factor of 2.44 and a sample size of 4, which decodes to
        // 1250 px.
        while (sampleSize < scaleFactor)
            sampleSize*=2;
        options.inSampleSize = sampleSize;
        return getBitmapRotatedWithExif(BitmapFactory.decodeFile(path, options), orientation);
    }
}
