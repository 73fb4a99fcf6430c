/*
 * Tests ImageBridge's image-picking, media-scan and exit calls, and ImageChooserActivity's paged
 * grid of pictures. At the default level, where SDK_INT is set back to 35, getLocalImagePath
 * starts ImagePickerActivity, which opens the system photo picker. At level 32 it first needs the
 * storage permission and then starts an album screen from the main activity. Every path ends in a
 * plain path string in UnityMessages, and that string is empty when nothing usable came back.
 * SDK_INT is a static field, so each test that lowers it restores it in a finally block.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brarotra.image.ImageBridge;
import com.brarotra.image.ImageChooserActivity;
import com.brarotra.image.ImagePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ImageBridgeTest {
    private Activity activity;
    private File root;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The files directory is the folder passed to getLocalImagePath, where the scaled copy is
        // written.
        root = activity.getFilesDir();
    }

    @Test
    public void pickedImageIsCopiedScaledAndItsPathSent() throws Exception {
        File picked = new File(root, "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 2048x1024 PNG, big enough that the copy must be scaled down.
            Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageBridge.getLocalImagePath("Gallery", "OnImage", root.getPath());
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), start.getComponent().getClassName());

        // Building the picker with the intent the bridge started runs its onCreate, which launches
        // ACTION_PICK_IMAGES for a result.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, start).setup().get();
        ShadowActivity.IntentForResult photoPicker = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, photoPicker.intent.getAction());
        // Returns a file URI as if the user had chosen the PNG; the picker then copies it and
        // finishes.
        shadowOf(picker).receiveResult(photoPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertTrue(picker.isFinishing());
        String path = UnityMessages.all().get(0);
        // The message is the bare path, not JSON: a "wao_" file with digits and ".png", inside
        // root.
        assertTrue(path, path.matches(root.getPath() + "/wao_\\d+\\.png"));
        Bitmap copy = BitmapFactory.decodeFile(path);
        // In this case 2048x1024 comes back as 1024x512, keeping the 2:1 shape.
        assertEquals(1024, copy.getWidth());
        assertEquals(512, copy.getHeight());
    }

    @Test
    public void belowApi33StoragePermissionComesBeforeTheAlbum() {
        // Setting the field by reflection changes the level for all code in this test until
        // finally restores 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            ImageBridge.getLocalImagePath("Gallery", "OnImage", root.getPath());
            shadowOf(Looper.getMainLooper()).idle();
            // Without the permission, only a permission request with code 1111 is made and no
            // album opens.
            assertEquals(1111, shadowOf(activity).getLastRequestedPermission().requestCode);

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            ImageBridge.getLocalImagePath("Gallery", "OnImage", root.getPath());
            shadowOf(Looper.getMainLooper()).idle();
            // Once the permission is granted, the same call starts a screen for a result with
            // request code 30000.
            assertEquals(30000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void albumResultWithNoPathRowSendsAnEmptyPath() {
        // The "media.test" provider answers every query with an empty cursor that has the
        // requested columns, so the album result resolves to no file path.
        ShadowContentResolver.registerProviderInternal("media.test", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            ImageBridge.getLocalImagePath("Gallery", "OnImage", root.getPath());
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/images/1")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Checked after finally, since the message was already sent when the result arrived.
        assertEquals("", UnityMessages.all().get(0));
    }

    @Test
    public void cancelledPickSendsAnEmptyPath() {
        ImageBridge.getLocalImagePath("Gallery", "OnImage", root.getPath());
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // A cancelled picker result with null data still finishes the picker and sends an empty
        // path.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        assertEquals("", UnityMessages.all().get(0));
    }

    @Test
    public void scanFileAnnouncesTheFile() {
        // The broadcast is posted to the looper, so the looper must run before it shows up.
        ImageBridge.scanFile("/sdcard/shot.png");
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/shot.png", scan.getDataString());
    }

    @Test
    public void chooserPagesImagesAndReturnsTheTappedPath() throws Exception {
        // 15 files in Pictures alternate ".PNG" and ".jpeg", plus a text file, and DCIM/Camera
        // holds last.jpg. The title of 16 shows that the nested file and upper-case extensions
        // count and that the text file does not.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File nested = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        nested.mkdirs();
        pictures.mkdirs();
        for (int i = 0; i < 15; i++) {
            new File(pictures, "p" + i + (i % 2 == 0 ? ".PNG" : ".jpeg")).createNewFile();
        }
        new File(pictures, "notes.txt").createNewFile();
        File last = new File(nested, "last.jpg");
        last.createNewFile();

        ActivityController<ImageChooserActivity> controller = Robolectric.buildActivity(ImageChooserActivity.class).setup();
        ImageChooserActivity chooser = controller.get();
        // Views are looked up by resource name, so the test needs no generated R class.
        TextView title = chooser.findViewById(chooser.getResources().getIdentifier("title", "id", chooser.getPackageName()));
        TextView count = chooser.findViewById(chooser.getResources().getIdentifier("count", "id", chooser.getPackageName()));
        GridView grid = chooser.findViewById(chooser.getResources().getIdentifier("grid_view", "id", chooser.getPackageName()));
        View left = chooser.findViewById(chooser.getResources().getIdentifier("leftBtn", "id", chooser.getPackageName()));
        View right = chooser.findViewById(chooser.getResources().getIdentifier("rightBtn", "id", chooser.getPackageName()));
        assertEquals("16", title.getText().toString());
        assertEquals("1/2", count.getText().toString());
        // 15 per page: 16 pictures make two pages, "1/2", with one picture left over for page two.
        assertEquals(15, grid.getAdapter().getCount());

        // Left on the first page and a second right on the last page both keep the count at its
        // limit.
        left.performClick();
        assertEquals("1/2", count.getText().toString());
        right.performClick();
        right.performClick();
        assertEquals("2/2", count.getText().toString());
        assertEquals(1, grid.getAdapter().getCount());

        // On page two the only entry is the DCIM file; tapping it finishes the chooser with
        // RESULT_OK and a "path" extra.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(last.getAbsolutePath(), shadowOf(chooser).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void backFromTheChooserCancels() {
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
        TextView count = chooser.findViewById(chooser.getResources().getIdentifier("count", "id", chooser.getPackageName()));
        // With no pictures found, the counter shows "0/0".
        assertEquals("0/0", count.getText().toString());
        chooser.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        // Back sets RESULT_CANCELED and sets no result intent.
        assertFalse(shadowOf(chooser).getResultIntent() != null);
    }

    @Test
    public void exitGameFinishesTheActivityAndEndsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        int[] status = {-1};
        // checkExit records the code and throws, so System.exit cannot end the test JVM; the empty
        // checkPermission allows every other check, including setting the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            ImageBridge.ExitGame();
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally, so later tests run without this manager.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        // ExitGame finishes the activity before asking to exit with status 0.
        assertEquals(0, status[0]);
    }
}
