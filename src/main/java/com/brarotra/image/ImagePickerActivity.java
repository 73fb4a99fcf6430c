package com.brarotra.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Started by ImageBridge on API 33 and up: lets the user pick one image with the system photo
 * picker, hands its Uri to ImageBridge.handleUri (a cancel to handleActivityResult) and finishes.
 */
public class ImagePickerActivity extends Activity
{
    private static final int PICK_IMAGE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null)
        {
            ImageBridge.handleUri(data.getData());
        }
        else if (requestCode == PICK_IMAGE_REQUEST)
        {
            ImageBridge.handleActivityResult(RESULT_CANCELED, null);
        }
        finish();
    }
}
