/*
 * Downloads a chat voice file for one ChatMsgBean on whatever thread runs it, and records the
 * file's path and duration in the bean. The file goes under a directory derived from the sender
 * and receiver. run drives the whole sequence: loadVoiceFile fetches and writes the file, and
 * AmrRecorder.getAmrDuration measures it. postResult then hands the bean to
 * AmrManager.updateInMessageById on the Handler's thread, and removeTask unregisters the task by
 * URL. The handler and manager references are cleared at the end of run.
 */
package com.brasavel.capsule.ui.chat;

import android.os.Handler;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.bean.ChatMsgBean;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask implements Runnable {
    private ChatMsgBean msgBean;
    private Handler handler;
    private AmrManager manager;
    /**
     * Duration read from the downloaded AMR file; the log divides it by 1000 and rounds up, so
     * 3200 logs a ceil length of 4.0. If the read throws, the field keeps its prior value, 0 for a
     * new task.
     */
    private int length;
    private String filePath;

    public DownloadTask(ChatMsgBean msgBean, Handler handler, AmrManager manager) {
        this.msgBean = msgBean;
        this.handler = handler;
        this.manager = manager;
    }

    @Override
    public void run() {
        String fileName = AmrManager.createFilePath(msgBean.getFrom(), msgBean.getMsgType(), msgBean.getMsgTime());
        String dir = ChatDbFactory.generateFilePath(msgBean.getFrom(), msgBean.getTo());
        LogUtils.e("fileName:" + fileName + ",dir:" + dir + ",url:" + msgBean.getUrl());
        filePath = loadVoiceFile(msgBean.getUrl(), dir, fileName);
        // The path is stored even when it is null, so a failed download leaves the bean's path
        // null.
        msgBean.setPath(filePath);
        LogUtils.e("filePath:" + filePath);

        if (filePath != null) {
            try {
                length = (int) AmrRecorder.getAmrDuration(new File(filePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            msgBean.setLength(length);
            LogUtils.e("origin length:" + length + "  ceil length" + Math.ceil(((double) length) / 1000));
        }

        //回传结果，更新消息的下载完成状态
        postResult();
        //从正在执行的音频任务中移除本任务
        removeTask();
    }

    /**
     * Returns the absolute path of the written file, or null if the file cannot be created or any
     * step of the download throws; the URL is opened through URLConnection and copied in 1024-byte
     * chunks.
     */
    private String loadVoiceFile(String downPath, String dirPath, String fileName) {
        File folder = null;
        File mRecorderFile;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        URL downLoadUrl;
        URLConnection conn;
        folder = new File(dirPath);
        // 创建存放文件夹
        if (!folder.exists()) {
            folder.mkdirs();
        } else if (folder.exists() && folder.isFile()) {
            // A plain file sitting at the directory path is deleted so that mkdirs can create the
            // folder in its place.
            folder.delete();
            folder.mkdirs();
        }
        mRecorderFile = new File(folder, fileName);
        try {
            // If the file already exists, createNewFile returns false without throwing, and the
            // FileOutputStream below overwrites it.
            mRecorderFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("下载语聊文件，创建文件的时候报错：" + e);
            return null;
        }

        try {
            downLoadUrl = new URL(downPath);
            conn = downLoadUrl.openConnection();
            inputStream = conn.getInputStream();
            outputStream = new FileOutputStream(mRecorderFile);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return mRecorderFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("下载语聊文件，写入文件的时候报错：" + e);
        } finally {
            // Both streams are closed however the copy ends; a stream that was never opened is
            // still null and is skipped.
            closeSilent(inputStream);
            closeSilent(outputStream);
        }
        return null;
    }

    /**
     * Close failures are only printed, so they do not replace the path or null that loadVoiceFile
     * returns.
     */
    private void closeSilent(Closeable closeable) {
        if (closeable != null)
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    private void postResult() {
        // Captured into a local because removeTask, which run calls right after this, sets the
        // field to null, possibly before the posted Runnable executes.
        final AmrManager locaManager = manager;
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.e("文件下载完成，更新数据库状态");
                if (locaManager != null) {
                    locaManager.updateInMessageById(msgBean);
                }
            }
        });
    }

    private void removeTask() {
        if (manager != null) {
            manager.removeDownloadTask(msgBean.getUrl());
        }
        // Dropping the Handler and manager references lets them be collected while this object
        // lives on; the Runnable already posted holds its own copy of the manager.
        handler = null;
        manager = null;
    }
}
