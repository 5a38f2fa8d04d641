package com.camera.function.main.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LayoutUtils {

    /**
     * Gives the button bar the height left below a screen-wide 4:3 picture. When nothing is left,
     * the bar keeps its own height.
     */
    public static void adjustLayout(LinearLayout layout, Context context) {
        int width = ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight() - Math.round(width * 4F / 3F);
        if (height > 0) {
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            layoutParams.height = height;
            layout.setLayoutParams(layoutParams);
        }
    }
}
