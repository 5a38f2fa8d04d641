/*
 * Shows a just-taken photo for review and lets the user keep, edit, share or discard it. The path
 * and rotation arrive as intent extras. The image is decoded, turned upright from its EXIF
 * orientation, and laid out in one of three ways chosen by its aspect ratio. Keeping it marks the
 * picture as saved and, after a half-second spinner, hands the path to the share screen and
 * closes. Leaving without saving deletes the file and its media-store row on a background task,
 * while a slide-up panel offers sharing and a background thread refreshes a shared list of share
 * targets.
 */
package com.camera.function.main.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.common.ShareActivity;
import com.base.common.ShareAppInfo;
import com.base.common.share.ShareUtils;
import com.camera.function.main.loading.RotateLoading;
import com.camera.function.main.util.LayoutUtils;
import com.camera.function.main.util.ScreenUtils;
import com.camera.momo.cam.R;
import com.edit.imageeditlibrary.editimage.EditImageActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 展示照片Activity
 */
public class CameraShowPictureActivity extends AppCompatActivity implements View.OnClickListener {
    private FrameLayout rootLayout;
    private FrameLayout bottomLayout;
    ImageView imageView;
    private LinearLayout buttonLayout;
    private LinearLayout cancelLayout;
    private FrameLayout saveLayout;
    private LinearLayout editLayout;
    private ImageView cancelButton;
    private ImageView saveButton;
    private ImageView editButton;
    private RotateLoading progressBar;

    /**
     * True only when onCreate picks the full-screen crop layout, which also switches the cancel
     * and edit icons and all labels to their light-on-dark variants.
     */
    private boolean fullScreen = false;
    LinearLayout snackbarLayout;
    private LinearLayout instagramLayout;
    private LinearLayout twitterLayout;
    private LinearLayout whatsappLayout;
    private LinearLayout facebookLayout;
    private LinearLayout linkedinLayout;
    private LinearLayout moreLayout;
    private LinearLayout downLayout;

    /**
     * Set on the background thread in loadShareApps when a share target's package name contains
     * the matching package; nothing in this class resets them to false.
     */
    boolean instagramInstalled;
    boolean twitterInstalled;
    boolean whatsappInstalled;
    boolean facebookInstalled;
    boolean linkedinInstalled;

    private TextView backTextView;
    private TextView saveTextView;
    private TextView editTextView;

    /**
     * Names edited copies as IMG_ plus the date and time to the second, so two edits started
     * within the same second produce the same file name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private ProgressDialog exitDialog;
    /**
     * Becomes true on the first save tap; it decides whether cancel or back only closes the screen
     * or deletes the picture first.
     */
    private boolean saved;

    /**
     * Path from the saved_image_file extra; when the extra is absent it stays null and no picture
     * is decoded.
     */
    String imagePath;
    /**
     * The upright copy shown in the image view, owned here and recycled in onDestroy; the decoded
     * original in onCreate is a separate local of the same name.
     */
    Bitmap bitmap;
    /**
     * Last value the orientation listener copied from rotationDegrees.
     */
    int lastRotation;
    /**
     * Rotation from the saved_image_rotation extra, with 90 and 270 folded to 0 in onCreate; 0 and
     * 180 pass through, so 270 becomes 0 while 180 stays 180.
     */
    float rotationDegrees;
    /**
     * Raw extra value, kept before that folding.
     */
    float originalRotation;
    private OrientationEventListener orientationListener;

    /**
     * Runs on the main thread; message 0 is posted 500 ms after a save tap. It stops the spinner,
     * shows the save button again, opens the share screen with enter_from_camera and the picture
     * path, then finishes so back does not return here.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 0) {
                if (progressBar != null) {
                    progressBar.stop();
                }

                if (saveButton != null) {
                    saveButton.setVisibility(View.VISIBLE);
                    if (fullScreen) {
                        saveButton.setImageResource(R.drawable.bg_showpic_download);
                    } else {
                        saveButton.setImageResource(R.drawable.bg_showpic_download);
                    }
                }

                Intent intent = new Intent(CameraShowPictureActivity.this, ShareActivity.class);
                intent.putExtra("enter_from_camera", true);
                intent.putExtra("extra_output", imagePath);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.activity_in, 0);
            }
        }
    };

    /**
     * Lets other screens close this one with a local broadcast whose action is receiver_finish;
     * null intents and other actions are ignored. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("receiver_finish")) {
                    finish();
                    overridePendingTransition(0, R.anim.activity_out);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception or out-of-memory error during setup closes the screen instead of crashing,
        // for example a full-size decode that exhausts memory. Fields assigned after the failing
        // step stay null, which is why later lifecycle methods guard their calls.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_show_picture);

            IntentFilter filter = new IntentFilter();
            filter.addAction("receiver_finish");
            LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);

            // Built here but shown only while deleteAndExit runs; back can cancel it, a tap
            // outside cannot.
            exitDialog = new ProgressDialog(this);
            exitDialog.setMessage("Exiting...");
            exitDialog.setCancelable(true);
            exitDialog.setCanceledOnTouchOutside(false);

            imagePath = getIntent().getStringExtra("saved_image_file");
            rotationDegrees = getIntent().getIntExtra("saved_image_rotation", 0);
            originalRotation = rotationDegrees;

            if (rotationDegrees == 270F) {
                rotationDegrees = 0;
            } else if (rotationDegrees == 90F) {
                rotationDegrees = 0;
            }

            rootLayout = findViewById(R.id.root_view);
            bottomLayout = findViewById(R.id.bottom_layout);
            imageView = findViewById(R.id.image);
            buttonLayout = findViewById(R.id.btn_layout);
            cancelLayout = findViewById(R.id.cancel_layout);
            saveLayout = findViewById(R.id.save_layout);
            editLayout = findViewById(R.id.edit_layout);
            cancelButton = findViewById(R.id.btn_cancel);
            saveButton = findViewById(R.id.btn_save);
            editButton = findViewById(R.id.btn_edit);
            progressBar = findViewById(R.id.progress_bar);

            backTextView = findViewById(R.id.back_text);
            saveTextView = findViewById(R.id.save_text);
            editTextView = findViewById(R.id.edit_text);

            rootLayout.setOnClickListener(this);
            cancelLayout.setOnClickListener(this);
            saveLayout.setOnClickListener(this);
            editLayout.setOnClickListener(this);

            LayoutUtils.adjustLayout(buttonLayout, this);

            if (imagePath != null) {
                // Decodes at full size; a missing or unreadable file gives null, which leaves the
                // image view empty while the rest of setup continues.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                if (bitmap != null) {
                    // Width over height as a float. The branches compare it exactly, so only pixel
                    // sizes in exact 1:1, 4:3 or 3:4 proportion get a boxed layout: 4000x3000
                    // gives 1.3333334, equal to 4F/3F, while 4000x2992 falls through to full
                    // screen.
                    float ratio = bitmap.getWidth() / (float) bitmap.getHeight();

                    // A square picture gets a screen-width square box, with dark icons and text on
                    // white and the bottom bar without its backdrop.
                    if (ratio == 1F) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.width = ScreenUtils.getScreenWidth();
                        layoutParams.height = ScreenUtils.getScreenWidth();
                        imageView.setLayoutParams(layoutParams);

                        cancelButton.setImageResource(R.drawable.bg_exit_video);
                        saveButton.setImageResource(R.drawable.bg_showpic_download);
                        editButton.setImageResource(R.drawable.bg_edit_picture);

                        rootLayout.setBackgroundColor(Color.WHITE);
                        bottomLayout.setBackground(null);
                        backTextView.setTextColor(Color.BLACK);
                        saveTextView.setTextColor(Color.BLACK);
                        editTextView.setTextColor(Color.BLACK);

                        fullScreen = false;
                    } else if (ratio == 4F / 3F || ratio == 0.75F) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.width = ScreenUtils.getScreenWidth();
                        layoutParams.height = Math.round(ScreenUtils.getScreenWidth() / 3F * 4F);
                        imageView.setLayoutParams(layoutParams);

                        cancelButton.setImageResource(R.drawable.bg_exit_video);
                        saveButton.setImageResource(R.drawable.bg_showpic_download);
                        editButton.setImageResource(R.drawable.bg_edit_picture);

                        rootLayout.setBackgroundColor(Color.WHITE);
                        bottomLayout.setBackground(null);
                        backTextView.setTextColor(Color.BLACK);
                        saveTextView.setTextColor(Color.BLACK);
                        editTextView.setTextColor(Color.BLACK);

                        fullScreen = false;
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.width = ScreenUtils.getScreenWidth();
                        layoutParams.height = ScreenUtils.getScreenHeight();
                        imageView.setLayoutParams(layoutParams);

                        cancelButton.setImageResource(R.drawable.bg_exit_video_fs);
                        saveButton.setImageResource(R.drawable.bg_showpic_download);
                        editButton.setImageResource(R.drawable.bg_edit_picture_fs);

                        rootLayout.setBackgroundColor(Color.WHITE);
                        bottomLayout.setBackgroundResource(R.drawable.ic_bottom_bg);
                        backTextView.setTextColor(Color.WHITE);
                        saveTextView.setTextColor(Color.WHITE);
                        editTextView.setTextColor(Color.WHITE);

                        fullScreen = true;
                    }

                    // Maps the EXIF orientation tag to clockwise degrees. Flipped, transposed or
                    // missing values, and a file the EXIF reader cannot open, all count as 0.
                    int orientation = 0;
                    try {
                        ExifInterface exifInterface = new ExifInterface(imagePath);
                        int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            orientation = 180;
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            orientation = 90;
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            orientation = 270;
                        }
                    } catch (IOException e) {
                        orientation = 0;
                    }

                    // Builds an upright copy with the rotation applied and filtering on; for 90 or
                    // 270 the copy's width and height are swapped relative to the decoded
                    // original.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (this.bitmap != null && !this.bitmap.isRecycled()) {
                        imageView.setImageBitmap(this.bitmap);
                    }
                }
            }

            snackbarLayout = findViewById(R.id.my_snackbar);
            instagramLayout = findViewById(R.id.share_instagram);
            twitterLayout = findViewById(R.id.share_twitter);
            whatsappLayout = findViewById(R.id.share_whatsapp);
            facebookLayout = findViewById(R.id.share_facebook);
            linkedinLayout = findViewById(R.id.share_linkedin);
            moreLayout = findViewById(R.id.share_more);
            downLayout = findViewById(R.id.down_btn);

            // Starts with the share panel hidden: it is made visible, slid down by its own height
            // in 20 ms, and set to GONE when the slide ends.
            snackbarLayout.setVisibility(View.VISIBLE);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(snackbarLayout, "translationY", 0, snackbarLayout.getHeight());
            objectAnimator.setDuration(20);
            objectAnimator.start();
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    snackbarLayout.setVisibility(View.GONE);
                }
            });

            // Share targets are queried off the main thread; the installed flags fill in whenever
            // that finishes, with no callback to the UI.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadShareApps();
                }
            }).start();

            // Each fixed-app button records an analytics event, then sends the picture to one
            // package through shareToApp.
            facebookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(CameraShowPictureActivity.this, "review_click_facebook");
                    shareToApp(CameraShowPictureActivity.this, "com.facebook.katana");
                }
            });

            instagramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(CameraShowPictureActivity.this, "review_click_instagram");
                    shareToApp(CameraShowPictureActivity.this, "com.instagram.android");
                }
            });

            twitterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(CameraShowPictureActivity.this, "review_click_twitter");
                    shareToApp(CameraShowPictureActivity.this, "com.twitter.android");
                }
            });

            whatsappLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(CameraShowPictureActivity.this, "review_click_whatsapp");
                    shareToApp(CameraShowPictureActivity.this, "com.whatsapp");
                }
            });

            linkedinLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(CameraShowPictureActivity.this, "review_click_linkedin");
                    shareToApp(CameraShowPictureActivity.this, "com.linkedin.android");
                }
            });

            // Generic share through the system chooser with no package set. On API level N and
            // later, the media-store content URI from getImageUri is attached; earlier versions
            // get a plain file URI. If the file is missing, neither a stream nor a type is
            // attached.
            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(CameraShowPictureActivity.this, "review_click_share");
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        File file = new File(imagePath);
                        if (file.exists() && file.isFile()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, getImageUri(file));
                            } else {
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            }
                        }

                        intent.putExtra(Intent.EXTRA_SUBJECT, CameraShowPictureActivity.this.getResources().getString(R.string.image_share));
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, CameraShowPictureActivity.this.getResources().getString(R.string.image_share)));
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            });

            // The down arrow hides the panel with a 350 ms slide, but only while it is showing.
            downLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (snackbarLayout != null && snackbarLayout.getVisibility() == View.VISIBLE) {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(snackbarLayout, "translationY", 0, snackbarLayout.getHeight());
                        objectAnimator.setDuration(350);
                        objectAnimator.start();
                        objectAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                super.onAnimationEnd(animator);
                                snackbarLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });

            // Skips readings reported as unknown and copies rotationDegrees into lastRotation; the
            // listener is enabled in onResume and disabled in onPause.
            orientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    if (lastRotation != rotationDegrees) {
                        lastRotation = (int) rotationDegrees;
                    }
                }
            };

            // Removes the window's background drawable, so only what the layout draws shows behind
            // the picture.
            getWindow().setBackgroundDrawable(null);

        } catch (Exception e) {
            finish();
        } catch (OutOfMemoryError e) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_layout:
                // Before the picture is kept, leaving means discarding it: the file and its
                // media-store row are deleted before the screen closes. After a save tap, leaving
                // only closes the screen.
                if (saved) {
                    finish();
                    overridePendingTransition(0, R.anim.activity_out);
                } else {
                    // delete the image & quit
                    deleteAndExit();
                }
                break;

            case R.id.save_layout:
                // Marks the picture kept and disables the save area, so repeated taps cannot queue
                // more messages. The spinner replaces the button until message 0 arrives 500 ms
                // later and opens the share screen.
                saved = true;
                this.saveLayout.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                progressBar.start();
                handler.sendEmptyMessageDelayed(0, 500);
                break;

            case R.id.edit_layout:
                // Edit proceeds only for paths isImageFile accepts; the edited result goes to a
                // new file, and the original path is passed in unchanged.
                if (isImageFile(imagePath)) {
                    String myFilePath;
                    StringBuilder pathStringBuilder = new StringBuilder();

                    // The output folder is DCIM/Camera or DCIM/one hw camera, depending on the
                    // shared setting, and either folder is created when missing.
                    if (ShareUtils.useSystemCameraDir()) {
                        pathStringBuilder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
                        pathStringBuilder.append(File.separator);
                        pathStringBuilder.append("Camera");
                        myFilePath = pathStringBuilder.toString();
                    } else {
                        pathStringBuilder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
                        pathStringBuilder.append(File.separator);
                        pathStringBuilder.append("one hw camera");
                        myFilePath = pathStringBuilder.toString();
                    }

                    File myFile = new File(myFilePath);
                    if (!myFile.exists()) {
                        myFile.mkdirs();
                    }
                    // The name is IMG_, then the date as yyyyMMdd, an underscore and the time as
                    // HHmmss, so an edit at 09:30:05 ends in _093005.jpg.
                    String filePath = new File(myFile, "IMG_" + dateFormat.format(new Date()) + ".jpg").getAbsolutePath();

                    // Passes source and target paths to the editor; this screen is not finished
                    // here.
                    EditImageActivity.start(this, imagePath, filePath, "single_image_to_edit");
                    MobclickAgent.onEvent(this, "picture_preview_click_edit");
                }
                break;

            // A tap anywhere on the root closes the share panel when it is open, using the same
            // 350 ms slide as the down arrow.
            case R.id.root_view:
                if (snackbarLayout != null && snackbarLayout.getVisibility() == View.VISIBLE) {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(snackbarLayout, "translationY", 0, snackbarLayout.getHeight());
                    objectAnimator.setDuration(350);
                    objectAnimator.start();
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            snackbarLayout.setVisibility(View.GONE);
                        }
                    });
                }
                break;

            case R.id.share_layout:
                MobclickAgent.onEvent(this, "review_click_share");
                // Opens the panel: it becomes visible and slides up in 350 ms from one panel
                // height below to its resting place.
                snackbarLayout.setVisibility(View.VISIBLE);
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(snackbarLayout, "translationY", snackbarLayout.getHeight(), 0);
                objectAnimator.setDuration(350);
                objectAnimator.start();
                break;

            default:
                break;
        }
    }

    /**
     * This is a substring test, not a suffix test. "a.jpg.tmp" counts as an image, "a.Jpg" does
     * not. A null path throws inside the try and returns false.
     */
    private static boolean isImageFile(String path) {
        try {
            String[] types = {".jpg", ".png", ".bmp", ".gif", ".JPG", ".PNG", ".BMP", ".GIF"};
            for (int i = 0; i < types.length; i++) {
                if (path.contains(types[i])) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rebuilds the shared static list of share targets and sets the installed flags from it. The
     * list is cleared outside the lock, then replaced and scanned under the class lock. Matching
     * uses contains, so a package name that merely includes a target's name also sets that flag.
     * If the query returns null, the size check throws, the exception is swallowed and the flags
     * stay as they were.
     */
    public final void loadShareApps() {
        try {
            if (ShareUtils.shareApps != null && ShareUtils.shareApps.size() > 0) {
                ShareUtils.shareApps.clear();
            }

            synchronized (CameraShowPictureActivity.class) {
                ShareUtils.shareApps = ShareUtils.getShareApps(getApplicationContext());

                if (ShareUtils.shareApps.size() > 0) {
                    for (ShareAppInfo appInfo : ShareUtils.shareApps) {
                        if (appInfo.packageName.contains("com.facebook.katana")) {
                            facebookInstalled = true;
                        }
                        if (appInfo.packageName.contains("com.instagram.android")) {
                            instagramInstalled = true;
                        }
                        if (appInfo.packageName.contains("com.twitter.android")) {
                            twitterInstalled = true;
                        }
                        if (appInfo.packageName.contains("com.whatsapp")) {
                            whatsappInstalled = true;
                        }
                        if (appInfo.packageName.contains("com.linkedin.android")) {
                            linkedinInstalled = true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page timing starts here and ends in onPause.
        MobclickAgent.onPageStart("CameraShowPictureActivity");
        MobclickAgent.onResume(this);

        // orientationListener is null if onCreate failed before creating it, so enabling it is
        // wrapped in a try.
        try {
            orientationListener.enable();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CameraShowPictureActivity");
        MobclickAgent.onPause(this);

        // Disabled while paused so orientation updates stop when the screen is not in front; the
        // same null guard applies.
        try {
            orientationListener.disable();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver, frees the upright bitmap, and drops any pending message 0, so
        // a save tap just before destruction cannot start the share screen from a destroyed
        // activity.
        try {
            if (finishReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the share panel if it is open; otherwise it acts like cancel. Either
        // way the key is consumed, so the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (snackbarLayout != null && snackbarLayout.getVisibility() == View.VISIBLE) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(snackbarLayout, "translationY", 0, snackbarLayout.getHeight());
                objectAnimator.setDuration(350);
                objectAnimator.start();
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        snackbarLayout.setVisibility(View.GONE);
                    }
                });
            } else {
                if (saved) {
                    finish();
                    overridePendingTransition(0, R.anim.activity_out);
                } else {
                    // delete the image & quit
                    deleteAndExit();
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Looks for the media-store row whose DATA column equals the file's absolute path and returns
     * the images base URI with that row's id appended, so row 42 ends in /42. With no row, an
     * existing file gets a new row holding just its path and the inserted URI is returned; a
     * missing file returns null. The cursor is closed on each path.
     */
    public final Uri getImageUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Discards the unsaved picture, then closes. The dialog shows on the main thread, deletion
     * runs in the background, and the screen finishes when that ends, whether or not deletion
     * succeeded.
     */
    private void deleteAndExit() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final void onPreExecute() {
                super.onPreExecute();

                try {
                    if (exitDialog != null && !exitDialog.isShowing()) {
                        exitDialog.show();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            protected final Void doInBackground(Void... params) {
                try {
                    File file = new File(imagePath);
                    if (file.exists()) {
                        String[] projections = {MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA};
                        // Walks every image row and compares DATA with the path exactly as it was
                        // given, deleting only the first match by its id; a path written
                        // differently from the stored one finds no row.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, null, null, null);
                        if (cursor != null) {

                            while (cursor.moveToNext()) {
                                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                                if (path != null && path.equals(file.getPath())) {
                                    String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + id, null);
                                    break;
                                }
                            }

                            cursor.close();
                        }

                        // The file goes first, so the scan that follows finds it gone and cannot
                        // index it again, and a scanner that fails to connect keeps nothing.
                        file.delete();
                        new MediaScanner(getApplicationContext(), file.getPath());
                    }
                } catch (Exception ignored) {
                }

                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                super.onPostExecute(result);

                try {
                    if (exitDialog != null && exitDialog.isShowing()) {
                        exitDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                finish();
                overridePendingTransition(0, R.anim.activity_out);
            }
        }.execute();
    }

    /**
     * Shares the current picture with the app of the given package.
     */
    static void shareToApp(CameraShowPictureActivity activity, String packageName) {
        // Builds the same intent as the generic share, but setPackage limits the chooser to that
        // one package's targets. Any failure, such as a null path throwing in the File
        // constructor, is swallowed and nothing opens.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            File file = new File(activity.imagePath);
            if (file.exists() && file.isFile()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, activity.getImageUri(file));
                } else {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.setPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the system media scanner to rescan one path. The constructor starts connecting, the
     * scan request is sent once connected, and the connection closes when the scan completes. A
     * null MIME type lets the scanner infer the type from the file name.
     */
    static final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scannerConnection;
        private String filePath;

        public MediaScanner(Context context, String path) {
            this.filePath = path;
            this.scannerConnection = new MediaScannerConnection(context, this);
            this.scannerConnection.connect();
        }

        @Override
        public final void onMediaScannerConnected() {
            this.scannerConnection.scanFile(this.filePath, null);
        }

        @Override
        public final void onScanCompleted(String path, Uri uri) {
            this.scannerConnection.disconnect();
        }
    }

}
