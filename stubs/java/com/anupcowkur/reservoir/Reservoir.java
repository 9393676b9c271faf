/* Stand-in for Reservoir's Reservoir (not served by Maven Central / native only), written from the callers. */
package com.anupcowkur.reservoir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A small key/value disk cache: each key is one file of Gson JSON in the app's cache dir. When
 * the files pass the size given to init, the oldest written are removed. Async calls run in
 * order on one background thread and call back on the main thread.
 */
public class Reservoir {
    private static final String UTF8 = "UTF-8";
    private static final Gson GSON = new Gson();
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Reservoir");
            t.setDaemon(true);
            return t;
        }
    });

    private static File sDir;
    private static long sMaxSize;

    public static synchronized void init(Context context, long size) throws IOException {
        File dir = new File(context.getCacheDir(), "reservoir");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create cache dir " + dir);
        }
        sDir = dir;
        sMaxSize = size;
    }

    private static File fileOf(String key) throws UnsupportedEncodingException {
        if (sDir == null) {
            throw new IllegalStateException("Reservoir.init has not succeeded");
        }
        return new File(sDir, URLEncoder.encode(key, UTF8));
    }

    public static synchronized boolean contains(String key) throws IOException {
        return fileOf(key).exists();
    }

    public static synchronized void put(String key, Object object) throws IOException {
        byte[] json = GSON.toJson(object).getBytes(UTF8);
        if (json.length > sMaxSize) {
            throw new IOException("Object for key " + key + " is larger than the cache");
        }
        File file = fileOf(key);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(json);
        } finally {
            out.close();
        }
        trim(file);
    }

    /** Removes the oldest entries (never the one just written) until the cache fits its size. */
    private static void trim(File keep) {
        File[] files = sDir.listFiles();
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Entries leave in order of when they were last written, so reading an entry with get does
        // not keep it in the cache; the real Reservoir sits on DiskLruCache, which evicts the
        // least recently used entry, and there a read counts as a use.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > sMaxSize; i++) {
            if (!files[i].equals(keep)) {
                long length = files[i].length();
                if (files[i].delete()) {
                    total -= length;
                }
            }
        }
    }

    /** Throws FileNotFoundException when nothing is stored under the key. */
    public static synchronized <T> T get(String key, Type typeOfT) throws IOException {
        File file = fileOf(key);
        if (!file.exists()) {
            throw new FileNotFoundException("Key not found: " + key);
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] json = new byte[(int) in.length()];
        try {
            in.readFully(json);
        } finally {
            in.close();
        }
        return GSON.fromJson(new String(json, UTF8), typeOfT);
    }

    public static synchronized void delete(String key) throws IOException {
        File file = fileOf(key);
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete key " + key);
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void putAsync(final String key, final Object object, final ReservoirPutCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    put(key, object);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    public static <T> void getAsync(final String key, final Type typeOfT, final ReservoirGetCallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T object = get(key, typeOfT);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(object);
                        }
                    });
                } catch (final Exception e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    public static void deleteAsync(final String key, final ReservoirDeleteCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    delete(key);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }
}
