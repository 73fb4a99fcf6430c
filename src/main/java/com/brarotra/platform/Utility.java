/*
 * Static helpers that take text as UTF-16BE byte arrays, open the Android share chooser or set the
 * clipboard, and encode a bitmap as JPEG. The share and clipboard methods return at once on null
 * or empty content. Otherwise they post their work to the UI thread of Unity's current activity
 * and return before it runs.
 */
package com.brarotra.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Utility {
	public static void shareContent(final byte[] subject, final byte[] content)
    {
        if (content == null || content.length <= 0)
            return;

        // Errors inside the posted runnable are caught and dropped, so the caller never learns
        // whether the chooser opened.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = UnityPlayer.currentActivity;
				if (activity == null)
					return;
		        try {
		            Intent shareIntent = new Intent("android.intent.action.SEND");
		            shareIntent.setType("text/plain");
		        	// A null or empty subject decodes to null, so the subject extra is null.
		        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, convertBytesToString(subject));
		        	shareIntent.putExtra(Intent.EXTRA_TEXT, convertBytesToString(content));
		            // The chooser title is the app's "app_name" string resource, looked up by name
		            // in the activity's own package.
		            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName()))));
		        } catch (Exception e) {	}
			}
        });
    }

    public static void setClipboardContent(final byte[] content){
        if (content == null || content.length <= 0)
            return;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String str = convertBytesToString(content);
                ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The label is null, and the clip holds only the decoded text.
                ClipData clip = ClipData.newPlainText(null, str);
                clipboard.setPrimaryClip(clip);
            }
        });
    }
    
    public static String convertBytesToString(byte[] content)
    {
    	if (content == null || content.length <= 0)
            return null;
    	// Reads two bytes per character, big-endian, so bytes 0x00 0x41 decode to "A". The
    	// fallback below uses the platform default charset instead.
    	if (Charset.isSupported("UTF-16BE"))
    		return new String(content, Charset.forName("UTF-16BE"));

        return new String(content);
    }

	/**
	 * When recycle is true the bitmap is recycled after compressing and must not be used again by the
	 * caller.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// quality is passed straight to Bitmap.compress as the JPEG quality, from 0 to 100.
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		if (recycle) {
			bmp.recycle();
		}
		// Copies the bytes out before the stream is closed.
		byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
