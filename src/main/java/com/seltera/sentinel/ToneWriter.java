/*
 * Loops a pre-built tone buffer into the given track until keep-alive stops, the track is
 * replaced, or a write fails.
 */
package com.seltera.sentinel;

import android.media.AudioTrack;

/**
 * 生成一段正弦波缓冲并循环写入音轨，直到保活停止、音轨被替换或写入失败。
 */
class ToneWriter implements Runnable {
    final AudioTrack track;
    private final AudioTrack audioTrack;
    ToneWriter(AudioTrack track) { this.track = track; this.audioTrack = track; }
    @Override public void run() {
        short[] buf = new short[1600];
        // 1600 samples at 8000 Hz last 0.2 s and hold exactly 36 cycles of 180 Hz, so repeated
        // buffers join without a jump.
        for (int i = 0; i < buf.length; i++) buf[i] = (short)(900 * Math.sin(2 * Math.PI * 180.0 * i / 8000f));
        while (AudioKeepAlive.running && audioTrack == AudioKeepAlive.track) {
            try { if (audioTrack.write(buf, 0, buf.length) < 0) break; } catch (Throwable t) { break; }
        }
    }
}
