/*
 * Initialises the shared Universal Image Loader singleton with its default configuration from the
 * application context, and skips this when it is already set up, so any screen can call
 * initIfNeeded before loading images.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Initialises Universal Image Loader once for the whole app.
 */
public class ImageLoaderInit {

    public static void initIfNeeded(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
