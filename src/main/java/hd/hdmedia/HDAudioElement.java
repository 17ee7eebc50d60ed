/*
 * Plays one stream of 16-bit mono PCM through an AudioTrack. pushData fills an HDAudioBuffer, and
 * a single-thread scheduler calls run() once per block period to pop one minBufferSize block and
 * write it, or write silence while the buffer refills. run also stores an RMS level in _volume for
 * getCurrentVolume on other threads. startPlay builds the track before scheduling, and stopPlay
 * shuts the scheduler down before releasing the track.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class HDAudioElement implements Runnable{
    public HDAudioElement(int sampleRate, float playLatency, float maxLatency) {
        audioBuffer = new HDAudioBuffer(sampleRate, playLatency, maxLatency);
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // On a failed size query the block falls back to 1280 bytes.
        if (minBufferSize == AudioTrack.ERROR_BAD_VALUE || minBufferSize == AudioTrack.ERROR || minBufferSize <= 0) {
            Log.d("wz-audio", "minbuffersize get err :" + minBufferSize);
            minBufferSize = 640 << 1;
        }
        _sampleRate = sampleRate;
        scheduler = null;
        isPlaying = false;

        zeroBuffer = new byte[minBufferSize];
    }

    public void startPlay() {
        if (isPlaying) {
            return;
        }

        // A track left from an earlier session is released before a new one is built.
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    _sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            Log.d("wz", "after new_+_+_+_+_+_+_+_+_+_+_+_+");
        } catch (Exception e) {
            Log.d("wz", e.getMessage());
            return;
        }

        // Reached only when construction succeeded; on an exception isPlaying stays false so a
        // later startPlay can retry.
        isPlaying = true;

        audioTrack.play();

        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
            // Period in ms is (minBufferSize / 2 samples) * 1000 / sampleRate, so one tick plays
            // one block; 1280 bytes at 16000 Hz gives 40 ms, with integer division truncating.
            scheduler.scheduleAtFixedRate(this, 0, (minBufferSize * 500) / _sampleRate, TimeUnit.MILLISECONDS);
        }
    }

    public void stopPlay() {
        // shutdown stops further periodic runs; the field is nulled so the next startPlay
        // schedules afresh.
        if (scheduler != null) {
            if (scheduler.isShutdown() == false) {
                scheduler.shutdown();
            }
            scheduler = null;
        }

        if (isPlaying) {
            isPlaying = false;
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    public void pushData(byte[] data) {
        audioBuffer.pushData(data);
    }

    protected int getBufferTime() {
        return audioBuffer.getBufferTime();
    }

    @Override
    public void run() {
        // Returns null while the buffer is still filling or has fallen short of a block.
        byte[] buffer = audioBuffer.popData(minBufferSize);

        // write one buffer per tick, or silence while the buffer is still filling
        if (buffer != null) {
            int writeReturn = audioTrack.write(buffer, 0, buffer.length);
            _volume = getVolume(buffer, buffer.length);
            if (writeReturn != buffer.length) {
                Log.d("wz- write err", "err code is " + writeReturn);
            }
        } else {
            audioTrack.write(zeroBuffer, 0, minBufferSize);
            _volume = 0;
        }
    }

    protected float getCurrentVolume() {
        return _volume;
    }

    // level (0..1) of 16-bit pcm: its root mean square against full scale
    protected static float getVolume(byte[] pcm, int length) {
        double sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            // Little-endian: low byte masked, high byte shifted with its sign; bytes 0x00, 0x80
            // give -32768.
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        // Divides by the sample count, length / 2; below two bytes the result is 0, avoiding a
        // divide by zero. A full-scale square wave yields 1.0.
        return length < 2 ? 0 : (float) (Math.sqrt(sum / (length / 2)) / 32768.0);
    }

    private AudioTrack audioTrack;
    private ScheduledExecutorService scheduler;
    private int minBufferSize;
    private boolean isPlaying;
    private HDAudioBuffer audioBuffer;
    private byte []zeroBuffer; // keep the audio track alive
    private int _sampleRate;
    /**
     * Written on the scheduler thread and read by callers, hence volatile.
     */
    private volatile float _volume;
};
