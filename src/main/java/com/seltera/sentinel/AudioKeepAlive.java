/*
 * Plays a continuous silent PCM stream so the process always holds an active media playback, gated
 * by a preference flag that callers read with isEnabled and write with setEnabled. start builds an
 * 8 kHz mono 16-bit streaming AudioTrack, mutes it, starts playback, then hands it to a daemon
 * ToneWriter thread that keeps writing zeroed buffers while the shared volatile running flag is
 * true. stop clears that flag first, waits briefly for the writer, then stops and releases the
 * track. Both methods are synchronized on the class so they cannot interleave, and callers learn
 * the outcome only through isRunning.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * 常时静音音频流，用于保持后台存活。
 *
 * 开关保存在 SharedPreferences 中，默认关闭。
 * 实现：AudioTrack(USAGE_MEDIA) 音量置 0 后播放，由后台线程持续写入数据。
 */
public final class AudioKeepAlive {
    private AudioKeepAlive() {}

    private static final String PREFS_NAME = "seltera_keep_audio";
    private static final String KEY_ON = "audio_keepalive_on";

    /** 8kHz 单声道 16bit。 */
    private static final int SAMPLE_RATE = 8000;
    /**
     * One fifth of a second of frames: 8000 / 5 = 1600 frames, which ToneWriter turns into 3200
     * bytes of 16-bit samples.
     */
    private static final int BUFFER_FRAMES = SAMPLE_RATE / 5;

    /**
     * The writer thread reads this on every loop pass; volatile so a stop() on another thread ends
     * the loop without extra locking.
     */
    static volatile boolean running = false;
    private static Thread thread;
    static AudioTrack track;

    public static boolean isRunning() {
        return running;
    }

    public static boolean isEnabled(Context context) {
        try {
            // Any failure reading preferences, including a null context, reports disabled.
            return getPrefs(context).getBoolean(KEY_ON, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void setEnabled(Context context, boolean on) {
        try {
            // apply() writes asynchronously, and the flag only records the choice; it does not
            // start or stop playback by itself.
            getPrefs(context).edit().putBoolean(KEY_ON, on).apply();
        } catch (Throwable ignored) {
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 播放常时静音音频流。已在播放时幂等。任何失败静默吞掉。 */
    public static synchronized void start() {
        // Only the running flag guards re-entry, so no second track is built while it is true.
        if (running) {
            return;
        }
        AudioTrack candidate;
        try {
            int minBuf = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for unsupported parameters; the
            // fallback of SAMPLE_RATE bytes is 8000 bytes, half a second of mono 16-bit audio.
            if (minBuf <= 0) {
                minBuf = SAMPLE_RATE;
            }
            int bufferBytes = minBuf;
            candidate = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(bufferBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (Throwable ignored) {
            return;
        }
        // A built track can still be uninitialized, so it is released here rather than kept.
        if (candidate == null || candidate.getState() != AudioTrack.STATE_INITIALIZED) {
            releaseQuietly(candidate);
            return;
        }
        try {
            candidate.setVolume(0f);
            candidate.play();
        } catch (Throwable ignored) {
            releaseQuietly(candidate);
            return;
        }
        // track and running are set only after play() succeeded, so a failed start leaves
        // isRunning false and a later start can try again.
        track = candidate;
        running = true;
        thread = new Thread(new ToneWriter(candidate), "seltera-audio-keepalive");
        thread.setDaemon(true);
        thread.start();
    }

    /** 停止并释放。幂等。 */
    public static synchronized void stop() {
        // The flag is cleared before the join so the writer can leave its loop; the join waits at
        // most 400 ms, and the track is stopped and released even if the writer has not finished
        // by then.
        running = false;
        Thread previous = thread;
        thread = null;
        if (previous != null) {
            try {
                previous.join(400);
            } catch (Throwable ignored) {
            }
        }
        AudioTrack toStop = track;
        track = null;
        if (toStop != null) {
            try {
                toStop.stop();
            } catch (Throwable ignored) {
            }
            releaseQuietly(toStop);
        }
    }

    private static void releaseQuietly(AudioTrack candidate) {
        if (candidate == null) {
            return;
        }
        try {
            candidate.release();
        } catch (Throwable ignored) {
        }
    }

    private static final class ToneWriter implements Runnable {
        private final AudioTrack audioTrack;

        ToneWriter(AudioTrack audioTrack) {
            this.audioTrack = audioTrack;
        }

        @Override
        public void run() {
            // 1600 frames × 2 bytes = 3200 zero bytes, and a zero 16-bit sample is silence.
            byte[] silence = new byte[BUFFER_FRAMES * 2]; // 全 0 = 16bit 静音
            while (running) {
                int written = 0;
                try {
                    // In streaming mode write blocks until the data is queued, so the loop runs at
                    // playback speed instead of spinning.
                    written = audioTrack.write(silence, 0, silence.length);
                } catch (Throwable ignored) {
                    return;
                }
                // A negative count is an error code from write; if this track is still the current
                // one, the thread clears running and releases it so a later start() can play again.
                if (written < 0) {
                    synchronized (AudioKeepAlive.class) {
                        if (track == audioTrack) {
                            thread = null;
                            stop();
                        }
                    }
                    return; // 轨道失效
                }
            }
        }
    }
}
