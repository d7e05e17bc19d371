package com.shared.core.util.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Helpers for drawables on screen.
 */
public class TintHelper {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setTint(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Name of the density bucket for a display density, as resource folders and theme packages
     * name it.
     */
    public static String getDensityName(float density) {
        return density <= 0.75f ? "ldpi" : density <= 1f ? "mdpi" : density <= 1.5f ? "hdpi"
                : density <= 2f ? "xhdpi" : density <= 3f ? "xxhdpi" : "xxxhdpi";
    }
}
