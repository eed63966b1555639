/*
 * Supplies the empty file a camera capture writes its photo into.
 */
package com.zalvofen;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Helper {

    // A new, uniquely named .jpg file in the public Pictures folder, for the camera to write into.
    public static File createImageFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the Pictures folder if it is missing and leaves an existing one as it is.
        dir.mkdirs();
        try {
            // createTempFile puts a random number between the prefix and the suffix and creates
            // the empty file, so repeated calls give distinct files.
            return File.createTempFile("IMG_", ".jpg", dir);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
