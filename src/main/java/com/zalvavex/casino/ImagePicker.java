package com.zalvavex.casino;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the picture that the camera or the gallery gave back.
 */
public class ImagePicker {

    /** The camera's photo file when given, else the image at the result's content Uri. */
    public static Bitmap getImageFromResult(Context context, Intent data, File file) {
        // A camera result can come back with null data, so the photo file is tried first. The
        // result's Uri is read only when no file is given.
        try (InputStream in = file != null ? new FileInputStream(file) : context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            // Null also when the stream cannot be opened or read.
            return null;
        }
    }
}
