/*
 * Static, path-keyed cache of small decoded bitmaps, plus PNG saving. getImageFromPath returns the
 * cached bitmap while it is still reachable and not recycled. Otherwise it decodes a down-sampled
 * copy through decodeFile with a 128x128 request and caches that instead. Entries hold weak
 * references, so the garbage collector may drop any bitmap that nothing else still uses.
 * clearCache recycles every bitmap still alive and empties the map.
 */
package com.brarotra.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class ImageCache
{
    /**
     * A plain HashMap with no synchronization, so all calls should come from one thread. Entries
     * whose bitmap was collected stay in the map until they are overwritten or cleared.
     */
    private static HashMap<String, WeakReference<Bitmap>> bitmaps = new HashMap<String, WeakReference<Bitmap>>();

    private static final int ImageWidth = 128;
    private static final int ImageHeight = 128;

    public static Bitmap getImageFromPath(String path)
    {
        WeakReference<Bitmap> bitmap_ref = bitmaps.get(path);
        Bitmap bitmap = null;

        if (bitmap_ref != null)
        {
            bitmap = bitmap_ref.get();
            // A recycled bitmap can't be drawn, so it counts as a miss and the file is decoded
            // again.
            if (bitmap != null && bitmap.isRecycled())
            {
                bitmap = null;
            }
        }

        if (bitmap == null)
        {
            bitmap = decodeFile(path, ImageWidth, ImageHeight);
            // Failed decodes are not cached, so a missing file is retried on every call.
            if (bitmap != null)
            {
                bitmaps.put(path, new WeakReference<Bitmap>(bitmap));
            }
        }

        return bitmap;

    }

    public static void clearCache()
    {
        for (WeakReference<Bitmap> ref: bitmaps.values())
        {
            Bitmap bitmap = ref.get();
            if (bitmap != null && !bitmap.isRecycled())
            {
                // Recycling frees pixel memory at once, so a view still showing one of these
                // bitmaps must not draw it afterwards.
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }

    public static boolean savePng(Bitmap bitmap, String path)
    {
        try
        {
            File file = new File(path);

            if (!file.exists())
            {
                file.createNewFile();
            }

            // Opening with append set to false truncates an existing file, so the PNG replaces its
            // previous contents.
            FileOutputStream stream = new FileOutputStream(file, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();

        }
        catch (Exception e)
        {
            // Any failure returns false, including a null bitmap (caught as an exception) or an
            // unwritable path.
            return false;
        }

        return true;
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at or above the
     * request; e.g. 1000x800 for 128 gives scale 4 (250x200).
     */
    public static Bitmap decodeFile(String path, int image_width, int image_height)
    {
        try
        {
            File file = new File(path);
            //Decode image size
            FileInputStream stream = new FileInputStream(file);
            BitmapFactory.Options optionOfsize = new BitmapFactory.Options();
            optionOfsize.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated. For an unreadable image both are -1, the loop below stops at scale 1,
            // and the final decode returns null.
            BitmapFactory.decodeStream(stream, null, optionOfsize);

            int scale = 1;
            // An image smaller than the request breaks out at once, leaving scale 1.
            while (true)
            {
                // keep doubling the sample size while the halved image still covers the requested size
                if (optionOfsize.outWidth / scale / 2 < image_width || optionOfsize.outHeight / scale / 2 < image_height)
                {
                    break;
                }
                scale = scale * 2;
            }

            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = scale;
            // A fresh stream is opened because the bounds pass has already consumed the first one.
            stream = new FileInputStream(file);

            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, option);
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
            return bitmap;
        }
        catch (FileNotFoundException e)
        {
            // Only a missing file is caught here; it returns null after the stack trace.
            e.printStackTrace();
        }

        return null;
    }
}
