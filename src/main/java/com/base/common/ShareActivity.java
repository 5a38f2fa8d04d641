/*
 * Displays, at full size, the picture file whose path comes in the "extra_output" extra; after a
 * save, the preview screen starts it with that extra.
 */
package com.base.common;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.camera.momo.cam.R;

/**
 * Shows the saved picture handed in "extra_output".
 */
public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ImageView imageView = findViewById(R.id.share_image);
        // decodeFile returns null for a missing or undecodable file, which leaves the view empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("extra_output")));
    }
}
