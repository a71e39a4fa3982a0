/*
 * A Glide bitmap transform. The dp radius is turned into pixels once, at construction, and each
 * transform crops first and then rounds, so the corners sit on the final size.
 */
package com.pelvador.cantonfair.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.pelvador.cantonfair.utils.BaseUtil;

import java.security.MessageDigest;

/**
 * Centre-crops the picture and rounds its corners by a radius given in dp.
 */
public class GlideRoundTransform extends BitmapTransformation {
    private final int radius;

    public GlideRoundTransform(Context context, int dp) {
        // With a density of 3, 8 dp gives (int)(8 × 3 + 0.5) = 24 px.
        radius = BaseUtil.dip2px(context, dp);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool,
                TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight), radius);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The radius is part of the cache key, so images rounded to different radii are cached
        // apart.
        messageDigest.update(("GlideRoundTransform" + radius).getBytes());
    }
}
