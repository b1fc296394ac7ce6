package com.selvanix.music.image;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.selvanix.music.image.view.RemoteImageView;
import com.selvanix.music.util.AppContextHolder;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Loads images over Fresco: into a RemoteImageView, to a subscriber, or into the disk cache.
 * Fresco is set up on first use.
 */
public class ImageLoader {
    /** Sets up Fresco once; returns the context for a view's constructor. */
    public static Context init(Context context) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context.getApplicationContext());
        }
        return context;
    }

    private static ImageRequest request(String url, ImageConfig config) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url == null ? "" : url));
        if (config != null && config.getWidth() > 0 && config.getHeight() > 0) {
            builder.setResizeOptions(new ResizeOptions(config.getWidth(), config.getHeight()));
        }
        return builder.build();
    }

    public static void load(RemoteImageView view, String url, ImageConfig config) {
        if (view == null) {
            return;
        }
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request(url, config))
                .setOldController(view.getController())
                .build());
    }

    public static void displayImage(RemoteImageView view, String url, ImageConfig config) {
        load(view, url, config);
    }

    /** Decodes the image and hands it to the subscriber on the main thread. */
    public static void load(String url, ImageConfig config, DataSubscriber<CloseableReference<CloseableImage>> subscriber) {
        init(AppContextHolder.getContext());
        DataSource<CloseableReference<CloseableImage>> source =
                Fresco.getImagePipeline().fetchDecodedImage(request(url, config), null);
        source.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());
    }

    /** Fetches the image into the disk cache. */
    public static void preload(String url) {
        if (!TextUtils.isEmpty(url)) {
            init(AppContextHolder.getContext());
            Fresco.getImagePipeline().prefetchToDiskCache(request(url, null), null);
        }
    }

    /** The URI of a drawable resource, for places that take an image URL. */
    public static String drawableUri(int resId) {
        return "res:///" + resId;
    }

    /** The file of an image: a local path as it is, a URL from the disk cache. */
    public static File getSource(String path) throws FileNotFoundException {
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new File(scheme == null ? path : uri.getPath());
        }
        BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache()
                .getResource(DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request(path, null), null));
        if (resource instanceof FileBinaryResource) {
            return ((FileBinaryResource) resource).getFile();
        }
        throw new FileNotFoundException(path);
    }
}
