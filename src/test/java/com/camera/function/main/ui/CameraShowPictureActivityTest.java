/*
 * Robolectric tests for CameraShowPictureActivity, the preview shown after a photo: layout by
 * picture shape, save, cancel, back, share, edit, background app lookup, the finish broadcast and
 * usage events. picture writes a blank bitmap file into a per-test temporary folder, optionally
 * tagged with an EXIF orientation. open starts the activity with that path in "saved_image_file"
 * and idles the main looper so posted work runs. Work the activity runs on other threads is
 * awaited with real sleeps, combined with looper idling where its result comes back to the main
 * thread.
 */
package com.camera.function.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.common.ShareActivity;
import com.base.common.ShareAppInfo;
import com.base.common.share.ShareUtils;
import com.camera.function.main.util.ScreenUtils;
import com.camera.momo.cam.R;
import com.edit.imageeditlibrary.editimage.EditImageActivity;

import com.umeng.analytics.MobclickAgent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraShowPictureActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void picturesAreLaidOutByTheirShapeAndTurnedByExif() throws IOException {
        int width = ScreenUtils.getScreenWidth();
        // A square picture gets a width-by-width view with CENTER_INSIDE and black labels.
        assertShown(open(picture("square.png", 300, 300, 0)), 300, 300, width, width, ImageView.ScaleType.CENTER_INSIDE, Color.BLACK);
        CameraShowPictureActivity portrait = open(picture("portrait.jpg", 300, 400, 0));
        // A 3:4 picture gets a 3:4 view; on a 320-pixel-wide screen, 320 / 3 * 4 = 426.67 rounds
        // to 427.
        assertShown(portrait, 300, 400, width, Math.round(width / 3F * 4F), ImageView.ScaleType.CENTER_INSIDE, Color.BLACK);
        // The button bar takes what is left below that view, for example 470 - 427 = 43 on a 320
        // by 470 screen.
        assertEquals(ScreenUtils.getScreenHeight() - Math.round(width * 4F / 3F),
                portrait.findViewById(R.id.btn_layout).getLayoutParams().height);
        // A 320×180 file tagged rotate-90 must be shown turned as 180×320; a picture that tall
        // fills the whole screen, crops to fit and switches to white labels.
        assertShown(open(picture("wide.jpg", 320, 180, ExifInterface.ORIENTATION_ROTATE_90)), 180, 320,
                width, ScreenUtils.getScreenHeight(), ImageView.ScaleType.CENTER_CROP, Color.WHITE);
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void aScreenTooShortForA43PictureKeepsTheButtonBarHeight() {
        CameraShowPictureActivity activity = open(null);
        assertEquals(96, activity.findViewById(R.id.btn_layout).getLayoutParams().height);
    }

    @Test
    public void noPictureLeavesTheScreenOpenAndEmpty() {
        // Both a null path and a path to a file that does not exist must leave the screen open
        // with no drawable.
        for (String path : new String[]{null, new File(folder.getRoot(), "missing.jpg").getPath()}) {
            CameraShowPictureActivity activity = open(path);
            assertFalse(activity.isFinishing());
            assertNull(activity.imageView.getDrawable());
        }
    }

    @Test
    public void saveTurnsTheSpinnerThenOpensTheShareScreen() throws IOException {
        String path = picture("photo.jpg", 400, 300, 0);
        CameraShowPictureActivity activity = open(path);
        View spinner = activity.findViewById(R.id.progress_bar);
        activity.findViewById(R.id.save_layout).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_save).getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertFalse(activity.isFinishing());

        // The share screen opens only after a delay, so the looper is run past it; a grown
        // rotation shows the spinner turned in between.
        idle(500);
        assertTrue(spinner.getRotation() > 0);
        assertEquals(View.GONE, spinner.getVisibility());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("enter_from_camera", false));
        // The share screen gets the same file path, and the file still exists afterwards because a
        // save keeps the picture.
        assertEquals(path, next.getStringExtra("extra_output"));
        assertTrue(activity.isFinishing());
        assertTrue(new File(path).exists());
    }

    @Test
    public void theShareScreenShowsTheSavedPicture() throws IOException {
        CameraShowPictureActivity activity = open(picture("photo.jpg", 400, 300, 0));
        activity.findViewById(R.id.save_layout).performClick();
        idle(500);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Opening the share screen with that intent decodes the same file, so it shows the full
        // 400×300 picture.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_image)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
    }

    @Test
    public void cancelBeforeSaveDeletesThePictureAndItsMediaStoreRow() throws Exception {
        String path = picture("photo.jpg", 400, 300, 0);
        CameraShowPictureActivity activity = open(path);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Two rows are offered, and only the one whose DATA equals this path (id 8) may be
        // deleted, which the single "_id=8" delete below checks.
        resolver.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows(
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                new Object[][]{{"7", new File(folder.getRoot(), "other.jpg").getPath()}, {"8", path}}));

        activity.findViewById(R.id.cancel_layout).performClick();
        assertEquals("Exiting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The deletion runs off the main thread, so the test polls until its result has finished
        // the activity.
        waitUntilFinishing(activity);
        assertFalse(new File(path).exists());
        assertEquals(1, resolver.getDeleteStatements().size());
        assertEquals("_id=8", resolver.getDeleteStatements().get(0).getWhere());
    }

    @Test
    public void cancelAfterSaveKeepsThePicture() throws IOException {
        String path = picture("photo.jpg", 400, 300, 0);
        CameraShowPictureActivity activity = open(path);
        activity.findViewById(R.id.save_layout).performClick();
        // After a save, cancel finishes at once; idling past the save's delay below shows that the
        // file still survives.
        activity.findViewById(R.id.cancel_layout).performClick();
        assertTrue(activity.isFinishing());
        idle(500);
        assertTrue(new File(path).exists());
    }

    @Test
    public void backHidesAnOpenShareBarElseCancels() throws Exception {
        String path = picture("photo.jpg", 400, 300, 0);
        CameraShowPictureActivity activity = open(path);
        activity.findViewById(R.id.share_layout).performClick();
        assertEquals(View.VISIBLE, activity.snackbarLayout.getVisibility());
        // With the share bar open, back is consumed and only hides the bar, which takes under 400
        // ms; a second back then acts as cancel and deletes the picture.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle(400);
        assertEquals(View.GONE, activity.snackbarLayout.getVisibility());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntilFinishing(activity);
        assertFalse(new File(path).exists());
    }

    @Test
    public void theShareBarShowsOnShareAndHidesOnThePictureOrDownButton() throws IOException {
        CameraShowPictureActivity activity = open(picture("photo.jpg", 400, 300, 0));
        // Tapping the picture area and tapping the down button must each hide the bar after it is
        // shown.
        for (int hide : new int[]{R.id.root_view, R.id.down_btn}) {
            activity.findViewById(R.id.share_layout).performClick();
            assertEquals(View.VISIBLE, activity.snackbarLayout.getVisibility());
            activity.findViewById(hide).performClick();
            idle(400);
            assertEquals(View.GONE, activity.snackbarLayout.getVisibility());
        }
    }

    @Test
    public void shareToAnAppSendsThePicturesContentUriToThatApp() throws IOException {
        String path = picture("photo.jpg", 400, 300, 0);
        CameraShowPictureActivity activity = open(path);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // With no cursor set, the picture is not found in MediaStore, so the activity inserts a
        // row with DATA set to the path and shares that row's content URI.
        activity.findViewById(R.id.share_whatsapp).performClick();
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString()
                .startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals(path, resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));

        // A picture already in MediaStore is shared by its own row.
        resolver.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                rows(new String[]{MediaStore.MediaColumns._ID}, new Object[][]{{5}}));
        activity.findViewById(R.id.share_facebook).performClick();
        send = chosen(activity);
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals(Uri.parse("content://media/external/images/media/5"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Still one insert: the second share reused row 5 instead of adding a row.
        assertEquals(1, resolver.getInsertStatements().size());
    }

    @Test
    public void shareMoreOffersEveryAppUnderTheShareTitle() throws IOException {
        CameraShowPictureActivity activity = open(picture("photo.jpg", 400, 300, 0));
        activity.findViewById(R.id.share_more).performClick();
        String title = activity.getString(R.string.image_share);
        // peekNextStartedActivity leaves the chooser in place for chosen to pop next.
        assertEquals(title, shadowOf(activity).peekNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chosen(activity);
        assertNull(send.getPackage());
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editWritesThePictureIntoTheCameraFolderThatExists() throws IOException {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        CameraShowPictureActivity activity = open(picture("photo.jpg", 400, 300, 0));
        assertEdited(activity, new File(dcim, "one hw camera"));
        assertTrue(new File(dcim, "Camera").mkdirs());
        assertEdited(activity, new File(dcim, "Camera"));
    }

    @Test
    public void editIgnoresAPathThatIsNoImage() {
        // The .txt file is never written; clicking edit on this path must start nothing.
        CameraShowPictureActivity activity = open(new File(folder.getRoot(), "photo.txt").getPath());
        activity.findViewById(R.id.edit_layout).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theAppsThatTakeImagesAreFoundOffTheMainThread() throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String packageName : new String[]{"com.whatsapp", "com.instagram.android"}) {
            ComponentName component = new ComponentName(packageName, packageName + ".Share");
            packageManager.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("image/*");
            packageManager.addIntentFilterForActivity(component, filter);
        }
        CameraShowPictureActivity activity = open(null);
        // The lookup runs off the main thread, so the loop sleeps in real time, up to 500 × 10 ms
        // = 5 s, until both flags are set.
        for (int i = 0; i < 500 && !(activity.whatsappInstalled && activity.instagramInstalled); i++) {
            Thread.sleep(10);
        }
        assertTrue(activity.whatsappInstalled);
        assertTrue(activity.instagramInstalled);
        assertFalse(activity.facebookInstalled);
        Set<String> packages = new HashSet<>();
        // shareApps is static; collecting its names into a set ignores their order and any
        // repeats.
        for (ShareAppInfo appInfo : ShareUtils.shareApps) {
            packages.add(appInfo.packageName);
        }
        assertEquals(Set.of("com.whatsapp", "com.instagram.android"), packages);
    }

    @Test
    public void theFinishBroadcastClosesTheScreen() {
        CameraShowPictureActivity activity = open(null);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("receiver_finish"));
        // Local broadcasts arrive through the main looper, so idle(0) is needed before the
        // receiver can finish the activity.
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usageEventsGoToMobclickAgent() throws IOException {
        // Within this block, MobclickAgent's static methods are replaced by recording no-ops, so
        // verify can check the exact calls.
        try (MockedStatic<MobclickAgent> agent = Mockito.mockStatic(MobclickAgent.class)) {
            // start is used instead of open so that the controller stays available to drive
            // onPause.
            ActivityController<CameraShowPictureActivity> controller = start(picture("photo.jpg", 400, 300, 0));
            CameraShowPictureActivity activity = controller.get();
            activity.findViewById(R.id.share_layout).performClick();
            activity.findViewById(R.id.share_whatsapp).performClick();
            controller.pause();
            agent.verify(() -> MobclickAgent.onPageStart("CameraShowPictureActivity"));
            agent.verify(() -> MobclickAgent.onResume(activity));
            agent.verify(() -> MobclickAgent.onEvent(activity, "review_click_share"));
            agent.verify(() -> MobclickAgent.onEvent(activity, "review_click_whatsapp"));
            agent.verify(() -> MobclickAgent.onPageEnd("CameraShowPictureActivity"));
            agent.verify(() -> MobclickAgent.onPause(activity));
        }
    }

    private String picture(String name, int width, int height, int exifOrientation) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap is written as PNG for ".png" names and as JPEG at quality 90
            // otherwise.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 0 writes no tag; the only caller that sets one passes a ".jpg" name.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file.getPath();
    }

    private static ActivityController<CameraShowPictureActivity> start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraShowPictureActivity.class);
        // A null path is put in as is, which lets tests open the screen without a picture.
        intent.putExtra("saved_image_file", path);
        return Robolectric.buildActivity(CameraShowPictureActivity.class, intent).setup();
    }

    private static CameraShowPictureActivity open(String path) {
        CameraShowPictureActivity activity = start(path).get();
        // 100 ms lets the work the activity posts during setup run before assertions look at the
        // layout.
        idle(100);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; 0 runs only
        // tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets deleteAndExit's background work end and its result reach the main thread. */
    private static void waitUntilFinishing(CameraShowPictureActivity activity) throws InterruptedException {
        // Each round sleeps 10 ms so the worker thread can progress, then idles so anything it
        // posted to the main thread runs; it gives up after about 5 s.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(activity.isFinishing());
    }

    private static void assertShown(CameraShowPictureActivity activity, int pictureWidth, int pictureHeight,
                                    int viewWidth, int viewHeight, ImageView.ScaleType scaleType, int labelColour) {
        assertFalse(activity.isFinishing());
        // The bitmap size is the decoded picture after any EXIF turn, so it shows whether the
        // activity rotated the picture.
        Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        assertEquals(pictureWidth, shown.getWidth());
        assertEquals(pictureHeight, shown.getHeight());
        assertEquals(viewWidth, activity.imageView.getLayoutParams().width);
        assertEquals(viewHeight, activity.imageView.getLayoutParams().height);
        assertEquals(scaleType, activity.imageView.getScaleType());
        assertEquals(labelColour, ((TextView) activity.findViewById(R.id.save_text)).getCurrentTextColor());
        // Only a full-screen picture puts the dark bar behind its white labels.
        assertEquals(labelColour == Color.WHITE, activity.findViewById(R.id.bottom_layout).getBackground() != null);
        assertEquals(View.GONE, activity.snackbarLayout.getVisibility());
    }

    private static RoboCursor rows(String[] columns, Object[][] results) {
        // An in-memory cursor: once it is passed to setCursor, queries on that URI return these
        // rows.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(columns));
        cursor.setResults(results);
        return cursor;
    }

    /** The intent wrapped in the chooser the activity started. */
    private static Intent chosen(CameraShowPictureActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertEdited(CameraShowPictureActivity activity, File cameraFolder) {
        activity.findViewById(R.id.edit_layout).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        File output = new File(edit.getStringExtra("extra_output"));
        assertEquals(cameraFolder, output.getParentFile());
        assertTrue(cameraFolder.isDirectory());
        // The file name must be IMG_ followed by eight digits, an underscore, six digits and .jpg.
        assertTrue(output.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // Building the editor runs its onCreate, which writes the source picture to extra_output;
        // decoding that file must give back the 400×300 original.
        Robolectric.buildActivity(EditImageActivity.class, edit).setup();
        Bitmap edited = BitmapFactory.decodeFile(output.getPath());
        assertEquals(400, edited.getWidth());
        assertEquals(300, edited.getHeight());
    }
}
