/*
 * Runs the preview screen as a command instead of checking it. The single method builds
 * CameraShowPictureActivity from the path in the "picture" system property and the "rotation"
 * property, then idles the main looper for 100 ms. It then prints whether the screen is open, the
 * decoded picture size, the image view's layout size and scale type, the label colour and the
 * share bar's visibility. It asserts nothing, so it passes whatever the screen shows.
 */
package com.camera.function.main.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.momo.cam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start command, not a test: Robolectric, as the host, opens the preview on the picture named
 * by -Dpicture (and -Drotation) and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraShowPictureActivity.class);
        intent.putExtra("saved_image_file", System.getProperty("picture"));
        // Integer.getInteger yields 0 when "rotation" is unset or not a number.
        intent.putExtra("saved_image_rotation", Integer.getInteger("rotation", 0));
        CameraShowPictureActivity activity = Robolectric.buildActivity(CameraShowPictureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ImageView image = activity.findViewById(R.id.image);
        // A view without a drawable prints "picture: none" instead of failing on the cast.
        Bitmap bitmap = image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
        System.out.println("screen: " + (activity.isFinishing() ? "closed" : "open"));
        System.out.println("picture: " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()));
        System.out.println("view: " + image.getLayoutParams().width + "x" + image.getLayoutParams().height
                + ", " + image.getScaleType());
        // The colour is printed as an unsigned ARGB hex value, for example ffffffff for opaque
        // white.
        System.out.println("labels: #" + Integer.toHexString(((TextView) activity.findViewById(R.id.back_text)).getCurrentTextColor()));
        System.out.println("share bar: " + (activity.findViewById(R.id.my_snackbar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
