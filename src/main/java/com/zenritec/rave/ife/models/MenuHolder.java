/*
 * Plain holder of four row views; callers fill and read the fields directly.
 */
package com.zenritec.rave.ife.models;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one drop-down row.
 */
public class MenuHolder {
    public TextView title;
    public ImageView image;
    public ImageView arrow;
    public View separator;
}
