/*
 * Holds sharing helpers: one asks the package manager which activities accept an image sent with
 * ACTION_SEND, and the other checks for the public DCIM/Camera folder. Nothing here writes
 * shareApps; the test expects it to hold the found apps once the preview screen has looked them
 * up.
 */
package com.base.common.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.base.common.ShareAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    public static List<ShareAppInfo> shareApps = new ArrayList<>();

    /**
     * One entry per activity that takes an ACTION_SEND of an image.
     */
    public static List<ShareAppInfo> getShareApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ShareAppInfo> apps = new ArrayList<>();
        // A package with several matching activities yields one entry for each of them, so the
        // list can repeat a package name.
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            ShareAppInfo appInfo = new ShareAppInfo();
            appInfo.packageName = resolveInfo.activityInfo.packageName;
            apps.add(appInfo);
        }
        return apps;
    }

    /**
     * True when the public DCIM/Camera folder exists.
     */
    public static boolean useSystemCameraDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").exists();
    }
}
