/* Stand-in for xUtils 2's BitmapUtils (not served by Maven Central), written from the callers. */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads an image from an http(s) URL or a file path on a background thread, scaled down to fit
 * the screen, and shows it on the main thread: as the bitmap of an ImageView, as the background
 * of any other View. Loaded bitmaps are kept in a memory cache. A view that was given another URI
 * meanwhile is left alone. Call display on the main thread.
 */
public class BitmapUtils {
    /**
     * This stub keeps loaded bitmaps only in this memory cache. xUtils' BitmapUtils also keeps a
     * disk cache by default, so here an image is fetched again once the cache evicts it or the
     * process ends.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final Map<View, String> PENDING = new WeakHashMap<View, String>();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context context;
    private final BitmapDisplayConfig config = new BitmapDisplayConfig();

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, null);
    }

    public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
        PENDING.put(container, uri);
        if (callBack != null) {
            callBack.onLoadStarted(container, uri, config);
        }
        Bitmap cached = uri == null ? null : CACHE.get(uri);
        if (cached != null) {
            PENDING.remove(container);
            show(container, uri, cached, BitmapLoadFrom.MEMORY_CACHE, callBack);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int maxSize = Math.max(dm.widthPixels, dm.heightPixels);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                try {
                    loaded = load(uri, maxSize);
                } catch (Exception e) {
                    LogUtils.e("load " + uri, e);
                }
                final Bitmap bitmap = loaded;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PENDING.get(container) != uri) {
                            return;
                        }
                        PENDING.remove(container);
                        if (bitmap == null) {
                            if (callBack != null) {
                                callBack.onLoadFailed(container, uri, null);
                            }
                        } else {
                            CACHE.put(uri, bitmap);
                            show(container, uri, bitmap, BitmapLoadFrom.URI, callBack);
                        }
                    }
                });
            }
        });
    }

    private <T extends View> void show(T container, String uri, Bitmap bitmap, BitmapLoadFrom from,
                                       BitmapLoadCallBack<T> callBack) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageBitmap(bitmap);
        } else {
            container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
        if (callBack != null) {
            callBack.onLoadCompleted(container, uri, bitmap, config, from);
        }
    }

    /**
     * Decoded at the largest power-of-two reduction whose longer side stays at least maxSize.
     */
    private static Bitmap load(String uri, int maxSize) throws Exception {
        InputStream in;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            URLConnection conn = new URL(uri).openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            in = conn.getInputStream();
        } else {
            in = new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] data = bos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
