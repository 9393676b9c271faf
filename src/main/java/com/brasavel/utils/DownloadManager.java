/*
 * Shows a new-version dialog with the given release notes, and on confirmation passes the download
 * URL to DownloadService as an Intent extra. The constructor fixes the URL and the text. The
 * dialog's OK button leads to startDownload. Two static fields on App link this class to the rest
 * of the app, and one of them, App.isDownload, is also cleared by DownloadService.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

/**
 * 新版本提示：显示更新说明，确认后由 DownloadService 下载安装包。
 */
public class DownloadManager {

    /**
     * Used to start the service and show toasts; the dialog itself is built on the Activity passed
     * to showCheckDialog.
     */
    private final Context mContext;
    private final String mDownloadUrl;
    private final String mContent;

    public DownloadManager(Context context, String downloadUrl, String content) {
        mContext = context;
        mDownloadUrl = downloadUrl;
        mContent = content;
    }

    /**
     * status 非 0 表示有新版本。记下下载地址，之后在设置页点检查更新即直接下载。
     */
    public void showCheckDialog(int status, Activity activity) {
        // App.isHasVersion stores the URL string itself, and it is set before the dialog shows, so
        // it stays set even if the user cancels.
        App.isHasVersion = mDownloadUrl;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.set_hasnewversion)
                .setMessage(mContent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void startDownload() {
        // DownloadService clears App.isDownload when the download completes or when its start
        // intent has no URL; while it is set, a second confirmation only shows a toast.
        if (App.isDownload) {
            ToastUtil.show(mContext, R.string.set_downloading);
            return;
        }
        // The flag is set before startService, so a quick second tap is already blocked.
        App.isDownload = true;
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("downloadUrl", mDownloadUrl);
        mContext.startService(intent);
    }
}
