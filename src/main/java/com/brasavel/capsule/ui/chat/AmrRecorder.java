/*
 * Records microphone audio to AMR-NB files in a given directory and reports progress to a
 * RecordListener. startRecord moves the recorder from idle to recording, and a failure during
 * setup or stop moves it to error. stopRecord moves it to record-end, and reset returns it to idle
 * so the same MediaRecorder can take the next recording. While recording, a runnable on the
 * main-thread handler samples the peak amplitude every sampleGapTime milliseconds and reports it
 * as a decibel value. getAmrDuration separately estimates a file's length in milliseconds by
 * walking its frame headers.
 */
package com.brasavel.capsule.ui.chat;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AmrRecorder {

    public static final int STATE_IDLE = 0x0;
    public static final int STATE_RECORDING = 0x1;
    public static final int STATE_RECORD_END = 0x2;
    public static final int STATE_ERROR = -1;

    private MediaRecorder mRecorder;
    /**
     * Only startRecord, stopRecord, changeState and reset write this. reset sets it back to idle
     * directly, so listeners get no callback for that change.
     */
    private int mState = STATE_IDLE;
    private RecordListener mListener;
    private Handler mHandler;
    private AmrNameGenerator mNameGenerator;
    private int mDBBase;
    private int mSampleGapTime;
    private String dir;

    private String recordPath;

    /**
     * Calls updateMicStatus, which posts this same runnable again; that forms the sampling loop,
     * and stopRecord ends it with removeCallbacks.
     */
    private Runnable mUpdateRunable = new Runnable() {

        @Override
        public void run() {
            updateMicStatus();
        }
    };

    public static interface RecordListener {
        public void onRecordStateChanged(int oldState, int newState);

        public void onRecordMicStatusUpdate(int db);
    }

    public static interface AmrNameGenerator {
        public String generateName(long timestamp);
    }

    public static class DefaultAmrNameGenerator implements AmrNameGenerator {
        /**
         * One formatter is shared by all default generators. Names are only distinct to the
         * second, so two recordings started in the same second get the same file name.
         */
        private static SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINESE);

        @Override
        public String generateName(long timestamp) {
            return df.format(new Date(timestamp));
        }
    }

    public AmrRecorder(String dir, RecordListener listener) {
        // Uses generated names, an amplitude divisor of 600 and a 200 ms sampling interval.
        this(dir, listener, null, 600, 200);
    }

    public AmrRecorder(String dir, RecordListener listener, AmrNameGenerator nameGenerator, int db_base, int sampleGapTime) {
        mListener = listener;
        if (nameGenerator == null) {
            mNameGenerator = new DefaultAmrNameGenerator();
        }else {
            mNameGenerator = nameGenerator;
        }
        // Bound to the main looper, so every amplitude callback after the first runs on the main
        // thread, whatever thread started the recording.
        mHandler = new Handler(Looper.getMainLooper());
        mDBBase = db_base;
        mSampleGapTime = sampleGapTime;
        this.dir = dir;

        // The directory is created once, here; startRecord writes into it without checking again.
        checkDirExists(dir);
        initMediaRecorder();
    }

    public void release() {
        relaseMediaRecorder();

        mNameGenerator = null;
        mListener = null;
    }

    private void initMediaRecorder() {
        if (mRecorder != null) {
            release();
        }
        mRecorder = new MediaRecorder();
    }

    private void relaseMediaRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void checkDirExists(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    private String generateAmrFileName() {
        // If a custom generator returns an empty name, it is replaced for good by the default one
        // and the call retries. A name without the .amr suffix gets it appended, so "abc" becomes
        // "abc.amr".
        String name = mNameGenerator.generateName(System.currentTimeMillis());
        if (TextUtils.isEmpty(name)) {
            mNameGenerator = new DefaultAmrNameGenerator();
            name = generateAmrFileName();
        }else {
            if (!name.endsWith(".amr")) {
                name = String.format("%s%s", name, ".amr");
            }
        }
        return name;
    }

    public void startRecord() {
        if (mState != STATE_IDLE) {
            throw new IllegalStateException("This recorder state is not idle, call reset() before startRecord");
        }
        // Listeners see the recording state before prepare runs, so a failed setup shows up as
        // recording followed by error.
        changeState(STATE_RECORDING);
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // The path is set before prepare, so a failed start still leaves a value here;
            // getRecordPath hides it while the state is error.
            recordPath = dir + "/" + generateAmrFileName();
            mRecorder.setOutputFile(recordPath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.prepare();
            mRecorder.start();
            // The first sample runs synchronously on the caller's thread and schedules the later
            // ones.
            updateMicStatus();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("startRecording", e);
            changeState(STATE_ERROR);
        }
    }

    public void stopRecord() {
        try {
            // Sampling is stopped before stop, so no amplitude read reaches a recorder that is
            // being reset.
            mHandler.removeCallbacks(mUpdateRunable);
            if (mRecorder != null) {
                mRecorder.stop();
            }
            // Resetting rather than releasing keeps the MediaRecorder usable for the next
            // startRecord after reset.
            resetMediaRecorder();
            changeState(STATE_RECORD_END);
        } catch (Exception e) {
            LogUtils.e("stopRecording", e);
            changeState(STATE_ERROR);
        }
    }

    public void resetMediaRecorder() {
        if (mRecorder != null) {
            mRecorder.reset();
        }
    }

    public void reset() {
        resetMediaRecorder();
        recordPath = null;
        mState = STATE_IDLE;
    }

    public String getRecordPath() {
        if (mState == STATE_ERROR) {
            return null;
        }
        return recordPath;
    }

    private void changeState(int newState) {
        int oldState = mState;
        mState = newState;
        mListener.onRecordStateChanged(oldState, mState);
    }

    private void updateMicStatus() {
        if (mRecorder != null) {
            // Integer division by mDBBase gives the ratio. With the default 600, a peak of 12000
            // gives 20, and 20 * log10(20) gives 26 dB; any peak below 1200 gives a ratio of at
            // most 1 and reports 0.
            int base  = mRecorder.getMaxAmplitude() / mDBBase;
            int db = 0;
            if (base > 1) {
                db = (int) (20 * Math.log10(base));
            }
            if (mListener != null) {
                mListener.onRecordMicStatusUpdate(db);
                // Rescheduling depends on a listener, so once release clears it the loop stops by
                // itself.
                mHandler.postDelayed(mUpdateRunable, mSampleGapTime);
            }
        }
    }

    /** 
     * 获取amr文件时长 
     *  
     * @return 毫秒 
     */  
    public static long getAmrDuration(File file) throws IOException {  
        long duration = 0;  
        int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0,  
                0, 0 };  
        RandomAccessFile randomAccessFile = null;  
        try {  
            randomAccessFile = new RandomAccessFile(file, "r");  
            long length = file.length();// 文件的长度  
            int pos = 6;// 设置初始位置  
            int frameCount = 0;// 初始帧数  
            int packedPos = -1;  
            byte[] datas = new byte[1];// 初始数据值  
            while (pos < length) {  
                randomAccessFile.seek(pos);  
                // The walk stops at the end of the file, so a complete file counts its frames
                // alone; only a failed read takes this branch and uses the length-based estimate.
                if (randomAccessFile.read(datas, 0, 1) != 1) {  
                    duration = length > 0 ? ((length - 6) / 650) : 0;  
                    break;  
                }  
                // The shift and mask keep four bits, so the index is always 0 to 15 and inside the
                // 16-entry table, even when the byte is negative.
                packedPos = (datas[0] >> 3) & 0x0F;  
                // Each frame takes its one header byte plus the table entry; for a field of 7, pos
                // moves ahead by 32 bytes.
                pos += packedSize[packedPos] + 1;  
                frameCount++;  
            }  
            // Each counted frame adds 20 ms. This line also runs after the early break, adding to
            // the length-based estimate.
            duration += frameCount * 20;// 帧数*20  
        } finally {  
            if (randomAccessFile != null) {  
                randomAccessFile.close();  
            }  
        }  
        return duration;  
    } 

}
