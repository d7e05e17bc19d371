package com.zenritec.rave.ife.utils;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f_2;
import com.zenritec.rave.ife.application.AppEnvironment;

/**
 * This Manages configuration of the Glide library.
 */
public class Module implements com.bumptech.glide.e.a_2 {
    @Override
    public void a(Context context, f_2 builder) {
        b.a.a_2.c("Glide options applied");
        // Each of the three sizes set below is 1024 * 1024 * 20 = 20,971,520 bytes (20 MiB).
        builder.a(new com.bumptech.glide.load.b.b.a_2.a_3() {
            @Override
            public com.bumptech.glide.load.b.b.a_2 a() {
                // The first value is rooted in the AppEnvironment cache directory.
                return com.bumptech.glide.load.b.b.e.a(AppEnvironment.getInstance().getCacheDirectory(), 1024 * 1024 * 20);
            }
        });
        com.bumptech.glide.load.b.a.f bitmapPool = new com.bumptech.glide.load.b.a.f(1024 * 1024 * 20);
        builder.a(bitmapPool);
        builder.a(new com.bumptech.glide.load.b.b.g(1024 * 1024 * 20));
    }

    /**
     * Nothing further is done with the instance here.
     */
    @Override
    public void a(Context context, e_2 glide) {

    }
}
