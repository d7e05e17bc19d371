// Shim for the image slider library (com.daimajia.slider:library:1.1.5, used by
// views/ImageSliderView and the home fragments), which still calls KeyEventCompat.
package android.support.v4.view;

import android.view.KeyEvent;

/** Removed from the support library in 27; AndroidImageSlider 1.1.5 still calls it. */
public final class KeyEventCompat {
    private KeyEventCompat() {}

    public static boolean hasNoModifiers(KeyEvent event) {
        return event.hasNoModifiers();
    }

    public static boolean hasModifiers(KeyEvent event, int modifiers) {
        return event.hasModifiers(modifiers);
    }
}
