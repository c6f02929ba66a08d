/*
 * Counts down whole seconds and reports each step to a single listener. A daemon Timer decrements
 * timeLeft once per second and posts tick or finish messages. The Handler, created during the
 * first getInstance call, delivers them on that thread's looper, so that thread needs one.
 * startCountdown(3) gives onTick(3) at once, then 2 and 1 after one and two seconds, then onFinish
 * at three.
 */
package com.tortelix.mcloud.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {
    private static CountdownTimer instance;
    private long timeLeft;
    private TimerTask timerTask;
    private Timer timer;
    private CountdownListener listener;

    public static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    /**
     * Restarting cancels any running timer first. setListener must run before this, since the
     * handler calls the listener without a null check.
     */
    public void startCountdown(long secondsUntilFinished) {
        this.timeLeft = secondsUntilFinished;
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask = new CountdownTask();
        timer = new Timer(true);
        timer.schedule(timerTask, 1000, 1000);
        handler.sendEmptyMessage(WHAT_TICK);
    }

    private static final int WHAT_TICK = 0;
    private static final int WHAT_FINISH = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_TICK:
                    // timeLeft is read when the message is handled, not when it was sent.
                    listener.onTick(timeLeft);
                    break;
                case WHAT_FINISH:
                    listener.onFinish();
                    break;
                default:
                    break;
            }
        }
    };

    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            timeLeft--;
            if (timeLeft <= 0) {
                timer.cancel();
                timerTask.cancel();
                handler.sendEmptyMessage(WHAT_FINISH);
            } else
                handler.sendEmptyMessage(WHAT_TICK);
        }
    }

    public interface CountdownListener {
        void onTick(long secondsUntilFinished);
        void onFinish();
    }
}
