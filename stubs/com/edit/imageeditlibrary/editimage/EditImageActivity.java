/*
 * Stand-in for the image editor library, which no registry serves. It edits nothing: it writes
 * the source picture, unedited, to the output path as JPEG and finishes.
 */
package com.edit.imageeditlibrary.editimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class EditImageActivity extends Activity {

    public static void start(Activity activity, String filePath, String outputPath, String mode) {
        Intent intent = new Intent(activity, EditImageActivity.class);
        intent.putExtra("file_path", filePath);
        intent.putExtra("extra_output", outputPath);
        intent.putExtra("mode", mode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("file_path"));
        int result = RESULT_CANCELED;
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("extra_output"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                result = RESULT_OK;
            } catch (IOException ignored) {
            }
        }
        setResult(result);
        finish();
    }
}
