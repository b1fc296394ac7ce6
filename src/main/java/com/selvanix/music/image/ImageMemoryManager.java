package com.selvanix.music.image;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Frees the image caches to the given trim level.
 */
public class ImageMemoryManager {
    public static void trimMemory(MemoryTrimType trimType) {
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipelineFactory().getBitmapCountingMemoryCache().trim(trimType);
            Fresco.getImagePipelineFactory().getEncodedCountingMemoryCache().trim(trimType);
        }
    }
}
