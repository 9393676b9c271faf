/*
 * Thin wrappers around Glide for showing URL images in ImageViews and for saving an image to a
 * local JPEG. The display methods request caching of both source and transformed images on disk
 * and show a placeholder or error image; the bitmap variant sets the view itself and forwards the
 * ready bitmap to an optional target. downloadImage reuses an existing file keyed by fileId, or
 * otherwise loads the bitmap on a new thread, writes it as JPEG, reports the path on the main
 * thread and registers the file with the media store.
 */
package com.brasavel.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>
 * description: <a href="http://bumptech.github.io/glide/doc/getting-started.html">doc</a><br>
 */
public class GlideUtil {

    /**
     * Private constructor: only the static methods are meant to be used.
     */
    private GlideUtil() {
    }

    public static void showImage(Context context, String url, ImageView view) {
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.color.gray_ccc)
                .error(R.color.gray_ccc).into(view);
    }

    /**
     * Uses the caller's resource for both placeholder and error and turns off Glide's transition
     * animation.
     */
    public static void showImage(Context context, String url, ImageView view, int defaultRes) {
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(defaultRes).error(defaultRes)
                .dontAnimate().into(view);
    }

    public static void loadImageAsBitmap(Context context, String url, final ImageView view, int defaultRes, final SimpleTarget<Bitmap> target) {
        // The request targets an anonymous SimpleTarget rather than the view, so each callback
        // below updates the view by hand; target may be null and receives only the ready bitmap,
        // not the start or failure events.
        Glide.with(context).load(url)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.color.gray_ccc)
                .error(defaultRes)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        view.setImageDrawable(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        view.setImageDrawable(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        view.setImageBitmap(resource);
                        if (target != null)
                            target.onResourceReady(resource, glideAnimation);
                    }
                });
    }

    public static void downloadImage(final Context context, final String fileId, final String url, final OnDownloadListener listener) {
        String basePath = App.getAppSDDir() + "/download";
        File baseFile = new File(basePath);
        if (!baseFile.exists())
            baseFile.mkdirs();
        // Example: fileId "42" maps to <app SD dir>/download/42.jpg; any existing file with that
        // name counts as already downloaded.
        final String filePath = basePath + "/" + fileId + ".jpg";
        File file = new File(filePath);
        // On this path the listener runs at once on the calling thread; otherwise it runs on the
        // main thread.
        if (file.exists()) {
            if (listener != null)
                listener.onDownloadComplete(filePath);
        } else {
            // Each uncached call starts its own thread, so two calls with the same fileId before
            // the file exists both download and write it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        // get() blocks until the load finishes, which is why this runs off the
                        // main thread; a failed load leaves bitmap null, so nothing is saved and
                        // the listener is not called.
                        bitmap = Glide.with(context).load(url).asBitmap().into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        File file = new File(filePath);
                        FileOutputStream out = null;
                        boolean saved = false;
                        try {
                            out = new FileOutputStream(file);
                            // Quality 100; a false result is turned into an exception so the catch
                            // below deletes the file.
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                                throw new IOException("compress failed");
                            out.flush();
                            saved = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Removes a partly written file so a later call does not treat it as
                            // already downloaded through the exists() check.
                            file.delete();
                        } finally {
                            // The listener is called in finally, only when the file was
                            // written.
                            bitmap.recycle();
                            if (listener != null && saved)
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onDownloadComplete(filePath);
                                    }
                                });
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // 最后通知图库更新
                        try {
                            String localFileName = fileId + ".jpg";
                            // Adds a copy to the system gallery using the file path; any failure
                            // is only printed.
                            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), localFileName, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Asks the media scanner to index the saved file so it appears in media
                        // listings.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));
                    }
                }
            }).start();
        }
    }

    /**
     * Receives the absolute path of the saved JPEG, from the cache hit or after a successful save.
     */
    public interface OnDownloadListener {
        void onDownloadComplete(String path);
    }
}
