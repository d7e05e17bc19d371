package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility for fonts and short messages. Fonts are read from the asset folder "fonts/" by file name
 * and each is loaded only once per process.
 */
public class FontUtils {

    private static final String FONT_FOLDER = "fonts/";
    private static final String SEPARATOR = " \u00B7 ";
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static Typeface loadTypeface(String fontFile, Context context) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(fontFile);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_FOLDER + fontFile);
                typefaces.put(fontFile, typeface);
            }
            return typeface;
        }
    }

    public static void applyFont(TextView textView, String fontFile) {
        textView.setTypeface(loadTypeface(fontFile, textView.getContext()));
    }

    /**
     * Appends the separator placed between two values on one line, e.g. author and publisher.
     */
    public static void appendSeparator(SpannableStringBuilder builder) {
        builder.append(SEPARATOR);
    }

    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
