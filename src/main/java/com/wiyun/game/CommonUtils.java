/*
 * Small helpers for the account screens: enabling or disabling a whole view tree, checking an
 * email address, MD5 digests, intents that crop or take a picture, and JPEG bytes of a bitmap. The
 * methods share no state beyond the compiled email pattern.
 */
package com.wiyun.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Pattern;

public class CommonUtils {
    private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");

    public static void enableViews(ViewGroup group) {
        setViewsEnabled(group, true);
    }

    public static void disableViews(ViewGroup group) {
        setViewsEnabled(group, false);
    }

    /**
     * Walks the tree depth first; the group passed in is not itself changed, but every child,
     * nested groups included, is set before its own children are visited.
     */
    private static void setViewsEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            v.setEnabled(enabled);
            if (v instanceof ViewGroup) {
                setViewsEnabled((ViewGroup) v, enabled);
            }
        }
    }

    public static boolean isValidEmail(String s) {
        // matches() needs the whole string to fit the pattern, so any text around an address makes
        // it invalid.
        return EMAIL.matcher(s).matches();
    }

    /**
     * MD5 of the text's UTF-8 bytes.
     */
    public static byte[] digest(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the crop screen for a picture of the given size and aspect, returned inline as "data";
     * without a source uri the user picks the picture from the gallery first.
     */
    public static Intent createCropIntent(int outputX, int outputY, int aspectX, int aspectY, Uri source) {
        Intent intent;
        if (source == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(source, "image/*");
        }
        // These extras go on the intent in both the gallery case and the crop case, for whichever
        // screen handles it to read.
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("return-data", true);
        return intent;
    }

    public static Intent createCameraIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    /**
     * The bitmap as JPEG, or null when it can't be compressed.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? out.toByteArray() : null;
    }
}
