/*
 * Plays one audio path at a time through a single MediaPlayer and reports start, stop and progress
 * to a PlayListener. play stops any current track and then prepares the new source asynchronously.
 * onPrepared starts playback and posts this Runnable, which reports position and duration once a
 * second while playing. Completion and errors end in onPlayStop. The Handler binds to the Looper
 * of the thread that constructs the player, so construct it on a looper thread.
 */
package com.brasavel.widget;

import android.media.MediaPlayer;
import android.os.Handler;

import com.lidroid.xutils.util.LogUtils;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		Runnable {

	public interface PlayListener {
		public void onPlayStart();

		public void onPlayStop(boolean error);

		public void onProgressUpdate(int position, int duration);
	}

	private MediaPlayer mPlayer;
	/**
	 * True once a data source has been set, so the player must be reset before it is reused.
	 */
	private boolean isPlayed;
	private PlayListener mListener;
	private Handler mHandler;

	public AudioPlayer() {
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mHandler = new Handler();
	}

	public void release() {
		mHandler.removeCallbacks(this);
		if (isPlayed) {
			stop();
		}
		mPlayer.release();
	}

	/**
	 * The old listener hears onPlayStop(false) before the new one replaces it.
	 */
	public void play(String path, PlayListener listener) {
		stop();

		mListener = listener;

		startPlay(path);
	}

	private void startPlay(String path) {
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		if (isPlayed) {
			mPlayer.reset();
		}
		try {
			isPlayed = true;
			mPlayer.setDataSource(path);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			LogUtils.e("playMedia:", e);

			if (mListener != null) {
				mListener.onPlayStop(true);
			}
		}
	}

	public void stop() {
		mHandler.removeCallbacks(this);
		if (mListener != null) {
			mListener.onPlayStop(false);
		}

		if (isPlayed) {
			mHandler.removeCallbacks(this);
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.reset();
			isPlayed = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mListener != null) {
			mListener.onPlayStart();
		}
		mp.start();
		mHandler.post(this);
	}

	@Override
	public void run() {
		if (isPlayed && mPlayer.isPlaying()) {
			int p = mPlayer.getCurrentPosition();
			if (mListener != null) {
				mListener.onProgressUpdate(p, mPlayer.getDuration());
			}
			mHandler.postDelayed(this, 1000);
		}
	}
}
