/*
 * Static bridge between Unity and Android image picking. getLocalImagePath stores which Unity
 * object and method to notify and where copies go, then opens a picker. From Android 13 it starts
 * ImagePickerActivity; earlier it checks the storage read permission and opens the system gallery
 * with request code ImageChoose_request. handleActivityResult turns the gallery's answer into a
 * file path and sends it with UnitySendMessage; on Android 10 it gets that path by re-encoding the
 * image into RootPath. handleUri makes the same kind of copy for a Uri it is given. All state
 * lives in static fields, so a second request overwrites the notify target of the first.
 */
package com.brarotra.image;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.commonedefine.CommonDefine;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageBridge
{
    /**
     * Request code for the gallery pick, which lets the activity's result be matched to
     * handleActivityResult.
     */
    public static final int ImageChoose_request = 30000;
    private static String U3DNotifyClass = null;
    private static String U3DNotifyMethod = null;
    /**
     * Extra key under which ImageChooserActivity returns the picked path. It is public and
     * non-final, so changing it changes that key for both sides.
     */
    public static String ImagePath = "path";
    /**
     * Directory for re-encoded copies, set on each getLocalImagePath call and read by
     * handleActivityResult and handleUri.
     */
    private static String RootPath = null;

    /**
     * Called from Unity3D to let the user pick a local image.
     * The resulting path is sent back to the given Unity3D class and method.
     */
    public static void getLocalImagePath(String notifyClass, String notifyMethod, String rootPath)
    {
        U3DNotifyClass = notifyClass;
        U3DNotifyMethod = notifyMethod;
        RootPath = rootPath;

        // From API 33 the dedicated picker activity is used and no storage permission is checked
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Intent intent = new Intent(UnityPlayer.currentActivity, ImagePickerActivity.class);
            UnityPlayer.currentActivity.startActivity(intent);
        }
        else
        {
            // The permission check and the gallery launch are posted to the UI thread, because
            // this method may be called from Unity off that thread.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        openAlbum();
                    }
                    else
                    {
                        // Without the permission this only requests it; openAlbum is not called
                        // here, so the result must be handled where PERMISSION_REQUEST is
                        // received.
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                CommonDefine.PERMISSION_REQUEST);
                    }
                }
            });
        }
    }

    public static void scanFile(final String filePath)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Asks the media scanner to index the file, so a newly written image shows up in
                // the gallery.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(filePath));
                intent.setData(uri);
                UnityPlayer.currentActivity.sendBroadcast(intent);
            }
        });
    }

    public static void openAlbum()
    {
        // ACTION_PICK on the external images collection; the chosen content Uri comes back as the
        // result's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        UnityPlayer.currentActivity.startActivityForResult(intent, ImageChoose_request);
    }

    private static Bitmap getBitmapFromUri(Uri uri)
    {
        try
        {
            // Opened read-only. A null descriptor or any exception yields null, and BitmapFactory
            // itself returns null for data it can't decode.
            ParcelFileDescriptor parcelFileDescriptor = UnityPlayer.currentActivity.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null)
            {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
                return image;
            }
        }
        catch (Exception e)
        {
            System.out.println("[getBitmapFromUri] error");
        }

        return null;
    }

    /**
     * Always notifies Unity once; an empty path means cancelled or failed.
     */
    public static void handleActivityResult(int resultCode, Intent data)
    {
        String imagePath = "";
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            Uri uri = data.getData();
            // On API 29 the image is copied into RootPath
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            {
                // The millisecond timestamp keeps picks made at different moments from overwriting
                // each other, giving names like RootPath/aoo_<millis>.png.
                imagePath = RootPath + "/aoo_" + System.currentTimeMillis() + ".png";

                System.out.println("image path 2: " + imagePath);

                Bitmap bitmap = getBitmapFromUri(uri);
                try
                {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imagePath));
                    // If decoding fails an empty file is still created, but an empty path is
                    // reported to Unity.
                    if (bitmap != null)
                    {
                        // Images larger than 1024 on either side are scaled down before the PNG
                        // write; PNG is lossless, so the quality of 100 has no effect.
                        Bitmap newResult = compressSize(bitmap, 1024, 1024);
                        newResult.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    }
                    else
                    {
                        imagePath = "";
                    }

                    bos.flush();
                    bos.close();
                }
                catch (IOException e)
                {
                    System.out.println("image error: " + e.getMessage());
                    System.out.println("image error: " + e);
                    // A write failure reports an empty path, the same as a cancel.
                    imagePath = "";
                }
            }
            else
            {
                // On other API levels the real file path is read from the DATA column; if the
                // cursor is null, empty or lacks the column, the path stays empty.
                String[] proj = { MediaStore.Images.Media.DATA };
                if (uri != null)
                {
                    Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null)
                    {
                        int columnIndex = cursor.getColumnIndex(proj[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0)
                        {
                            imagePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                        System.out.println("image path: " + imagePath);
                    }
                }
            }

            //Send Data to Unity3D
            try
            {
                // Exceptions from UnitySendMessage are caught, so a failed notify does not escape
                // the result handling.
                UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, imagePath);
            }
            catch (Exception e)
            {
                System.out.println("SendMessage failed 1");
            }
        }
        else
        {
            try
            {
                UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, imagePath);
            }
            catch (Exception e)
            {
                System.out.println("SendMessage failed 2");
            }
        }
    }

    public static void handleUri(Uri uri)
    {
        // The path is built before decoding and is sent to Unity whatever the outcome of the
        // decode or the write.
        String imagePath = RootPath + "/wao_" + System.currentTimeMillis() + ".png";

        System.out.println("image path 2: " + imagePath);

        Bitmap bitmap = getBitmapFromUri(uri);
        try
        {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imagePath));
            if (bitmap != null)
            {
                Bitmap newResult = compressSize(bitmap, 1024, 1024);
                newResult.compress(Bitmap.CompressFormat.PNG, 100, bos);
            }

            bos.flush();
            bos.close();
        }
        catch (IOException e)
        {
            System.out.println("image error: " + e);
        }

        // There is no try/catch here, so an exception from UnitySendMessage propagates to the
        // caller.
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, imagePath);
    }

    public static Bitmap compressSize(Bitmap image, int pixelW, int pixelH)
    {
        // Width and height are floats, so the ratios below are not integer-divided.
        float width = image.getWidth();
        float height = image.getHeight();
        // an image already within the limits is returned unchanged
        if (width <= pixelW && height <= pixelH)
        {
            return image;
        }
        // The smaller ratio fits both sides within the limits and keeps the aspect ratio:
        // 4000x3000 with 1024x1024 gives scal 0.256 and a 1024x768 result.
        float scal = Math.min(pixelW / width, pixelH / height);

        return Bitmap.createScaledBitmap(image, (int) (width * scal), (int) (height * scal), true);
    }

    /**
     * Finishes the Unity activity, then kills the process and exits the VM, so nothing after this
     * call runs.
     */
    public static void ExitGame()
    {
        UnityPlayer.currentActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
