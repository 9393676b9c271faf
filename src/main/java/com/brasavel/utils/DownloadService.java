/*
 * Runs one apk download through the platform download manager and reacts to its completion
 * broadcast. onCreate gets the manager and registers the receiver. onStartCommand enqueues the
 * request and stores its id in mDownloadId. The receiver ignores other ids, then opens the
 * installer and stops the service, after which onDestroy unregisters. App.isDownload, shared with
 * DownloadManager, is cleared on completion or when the URL is missing.
 */
package com.brasavel.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

/**
 * 用系统下载管理器下载新版本安装包(extra "downloadUrl")，完成后打开安装界面并清除 App.isDownload。
 */
public class DownloadService extends Service {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private android.app.DownloadManager mDownloadManager;
    /**
     * Stays -1 until a request is enqueued; only the id of the latest enqueue is kept.
     */
    private long mDownloadId = -1;

    private final BroadcastReceiver mCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The completion broadcast arrives for any download in the system, so it is matched
            // against the id this service enqueued.
            long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != mDownloadId) {
                return;
            }
            App.isDownload = false;
            // For a download that did not succeed the manager returns null here, which leads to
            // the failure toast.
            Uri apkUri = mDownloadManager.getUriForDownloadedFile(id);
            if (apkUri != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apkUri, APK_MIME_TYPE);
                // NEW_TASK is needed because a Service starts the activity outside any task; the
                // read grant lets the installer open the content URI.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            } else {
                ToastUtil.show(DownloadService.this, R.string.message_download_failed);
            }
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // 完成广播来自系统下载进程
        if (Build.VERSION.SDK_INT >= 33) {
            // Context.RECEIVER_EXPORTED exists from API 33; older releases use the two-argument
            // form.
            registerReceiver(mCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mCompleteReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent != null ? intent.getStringExtra("downloadUrl") : null;
        if (url == null) {
            // Clears the shared flag so a later confirmation in DownloadManager is not blocked by
            // a download that never started.
            App.isDownload = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
        request.setMimeType(APK_MIME_TYPE);
        request.setTitle(getString(R.string.app_name));
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The current time in milliseconds makes the names of successive downloads differ.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                System.currentTimeMillis() + ".apk");
        mDownloadId = mDownloadManager.enqueue(request);
        ToastUtil.show(this, R.string.set_downloading);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreate.
        unregisterReceiver(mCompleteReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
