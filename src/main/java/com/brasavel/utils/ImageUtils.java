/*
 * Wraps one lazily created xUtils BitmapUtils for asynchronous loading into views. It also has
 * synchronous helpers that decode a downsampled bitmap from a file and save a bitmap as JPEG.
 * compressImage chains these: decodeFile picks a power-of-two sample size, the result is scaled to
 * exactly the requested size, and writeToFile stores it. File errors come back as null or false
 * and are logged through FileLogger.
 */
package com.brasavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片加载(xUtils BitmapUtils)与图片文件读写。
 */
public class ImageUtils {

    /**
     * Shared by every displayImage call; built from the application context, not from the caller's
     * context.
     */
    private static BitmapUtils bitmapUtils;

    /**
     * Mirrors the library callback with the container type fixed by the caller; note that
     * onLoadingStarted takes the url before the view.
     */
    public interface ImageLoadCallback<T extends View> {
        void onLoadingStarted(String url, View view);

        void onLoadCompleted(T container, String url, Bitmap bitmap, BitmapDisplayConfig config,
                             BitmapLoadFrom from);

        void onLoadFailed(T container, String uri, Drawable failedDrawable);
    }

    private static BitmapUtils getBitmapUtils(Context context) {
        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(context.getApplicationContext());
        }
        return bitmapUtils;
    }

    /**
     * ImageView 显示为图片，其它 View 显示为背景。
     */
    public static <T extends View> void displayImage(Context context, T view, String uri) {
        getBitmapUtils(context).display(view, uri);
    }

    /**
     * 图片设置到 view 后再回调 callback。
     */
    public static <T extends View> void displayImage(Context context, T view, String uri,
                                                     final ImageLoadCallback<T> callback) {
        // With this custom callback, the bitmap is put on the view here in onLoadCompleted, and
        // only then is the caller's callback told.
        getBitmapUtils(context).display(view, uri, new BitmapLoadCallBack<T>() {
            @Override
            public void onLoadStarted(T container, String uri, BitmapDisplayConfig config) {
                callback.onLoadingStarted(uri, container);
            }

            @Override
            public void onLoadCompleted(T container, String uri, Bitmap bitmap,
                                        BitmapDisplayConfig config, BitmapLoadFrom from) {
                if (container instanceof ImageView) {
                    ((ImageView) container).setImageBitmap(bitmap);
                } else {
                    container.setBackgroundDrawable(new BitmapDrawable(container.getResources(), bitmap));
                }
                callback.onLoadCompleted(container, uri, bitmap, config, from);
            }

            @Override
            public void onLoadFailed(T container, String uri, Drawable drawable) {
                callback.onLoadFailed(container, uri, drawable);
            }
        });
    }

    /**
     * 按目标宽高取采样率解码，结果不小于 width x height 的一半。
     */
    public static Bitmap decodeFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample size doubles while one more halving still leaves both sides at or above the
        // target. For example, 4000x3000 with target 800x600 goes 1 to 2 (2000x1500) to 4
        // (1000x750) and stops, because 500 is below 800.
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Returns null if the file cannot be decoded, which compressImage checks.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 保存为 JPEG，目录不存在时创建。
     */
    public static boolean writeToFile(String path, Bitmap bitmap, int quality) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent folders are created first, so opening the stream does not fail for a new
        // directory.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // quality is the JPEG quality from 0 to 100; compress returns false if encoding fails.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            FileLogger.e("ImageUtils.writeToFile:" + path, e);
            return false;
        } finally {
            // out stays null when the stream could not be opened, so only an opened stream is
            // closed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    FileLogger.e("ImageUtils.writeToFile:" + path, e);
                }
            }
        }
    }

    /**
     * 缩放到 width x height 后以 quality 重新保存。
     */
    public static boolean compressImage(String srcPath, String destPath, int width, int height, int quality) {
        Bitmap src = decodeFile(srcPath, width, height);
        if (src == null) {
            return false;
        }
        // Scales to exactly width x height, so a source with another aspect ratio is stretched;
        // decodeFile only reduces memory before this step.
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        return writeToFile(destPath, scaled, quality);
    }
}
