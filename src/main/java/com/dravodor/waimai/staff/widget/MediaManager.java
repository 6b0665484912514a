/*
 * Plays one audio file at a time through a single static MediaPlayer that is reused across calls.
 * playSound resets any earlier playback. It reports back through the listener when playback ends,
 * errors or fails to start. pause and resume act on that player, and release frees it so that the
 * next playSound makes a new one.
 */
package com.dravodor.waimai.staff.widget;

import android.media.MediaPlayer;

/**
 * 播放语音, 同一时间只有一个播放器.
 */
public class MediaManager {

    private static MediaPlayer mPlayer;
    private static boolean isPause;

    /** 播放结束或出错都回调 listener. */
    public static void playSound(String path, final MediaPlayer.OnCompletionListener listener) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        } else {
            mPlayer.reset();
        }
        mPlayer.setOnCompletionListener(listener);
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                listener.onCompletion(mp);
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener as well; it is called here once instead.
                return true;
            }
        });
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
            isPause = false;
        } catch (Exception e) {
            mPlayer.reset();
            listener.onCompletion(mPlayer);
        }
    }

    public static void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            isPause = true;
        }
    }

    public static void resume() {
        if (mPlayer != null && isPause) {
            mPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
