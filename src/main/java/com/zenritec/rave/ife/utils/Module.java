/*
 * Configures Glide's caches when Glide picks up this module: a disk cache in the app cache
 * directory, plus an in-memory bitmap pool and resource cache. registerComponents adds nothing, so
 * Glide keeps its default loaders.
 */
package com.zenritec.rave.ife.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;
import com.zenritec.rave.ife.application.AppEnvironment;

import timber.log.Timber;

/**
 * This Manages configuration of the Glide library.
 */
public class Module implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        Timber.i("Glide options applied");
        // Glide runs this factory when it first needs the disk cache, so getCacheDirectory is read
        // at that point, not while options are applied.
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // 1024 * 1024 * 20 is 20,971,520 bytes (20 MiB). The bitmap pool and memory cache
                // below use the same size, so together they are capped at about 40 MiB in memory.
                return DiskLruCacheWrapper.get(AppEnvironment.getInstance().getCacheDirectory(), 1024 * 1024 * 20);
            }
        });
        LruBitmapPool bitmapPool = new LruBitmapPool(1024 * 1024 * 20);
        builder.setBitmapPool(bitmapPool);
        builder.setMemoryCache(new LruResourceCache(1024 * 1024 * 20));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
