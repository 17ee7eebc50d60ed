/*
 * Singleton that captures mono 16-bit microphone audio with AudioRecord on a new thread and passes
 * each read to one callback with a timestamp in microseconds. getInstance(sampleRate) rebuilds the
 * recorder when the rate changes. startRecord spawns the read loop; stopRecord clears the volatile
 * flag, after which the loop exits and stops the recorder.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

class HDAudioRecorder {

    private HDAudioRecorder() {
        _sampleRate = 16000;
        _isRecording = false;
        _buffSize = AudioRecord.getMinBufferSize(_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        _recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, _sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, _buffSize);
        _callback = null;
    }
    private static final HDAudioRecorder _HDAudioRecord = new HDAudioRecorder();
    public static HDAudioRecorder getInstance(int sampleRate) {
        // The old recorder is released and a new one built with the matching minimum buffer size;
        // an unchanged rate reuses the instance as is.
        if (_HDAudioRecord._sampleRate != sampleRate) {
            _HDAudioRecord._sampleRate = sampleRate;
            _HDAudioRecord._recorder.release();
            _HDAudioRecord._buffSize = AudioRecord.getMinBufferSize(_HDAudioRecord._sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            _HDAudioRecord._recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, _HDAudioRecord._sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, _HDAudioRecord._buffSize);
        }

        return _HDAudioRecord;
    }

    public void startRecord() {
        if (_isRecording) {
            Log.e("wz-startRecord", "_isRecording is true some thing err");
            return;
        }

        // Reset so each session's timestamps restart at 0.
        startTime = -1;
        _isRecording = true;

        Thread recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One array is reused for every read, so the callback's data is overwritten by
                    // the next read; a listener keeping it must copy it.
                    byte buffer[] = new byte[_buffSize];
                    _recorder.startRecording();
                    Log.d("wz-audiorecord", "real record~~");
                    while (_isRecording == true) {
                        int bufferReadResult = _recorder.read(buffer, 0,
                                buffer.length);
                        if (bufferReadResult > 0) {
                            if (_callback != null) {
                                // Milliseconds times 1000 gives microseconds at millisecond
                                // resolution; a buffer 40 ms after the first gets 40000.
                                long nowTime = System.currentTimeMillis();
                                nowTime = nowTime * 1000;
                                // The zero point is set only when a listener is present, so it is
                                // the first buffer actually delivered.
                                if (startTime < 0) {
                                    startTime = nowTime;
                                }
                                nowTime = nowTime - startTime;
                                _callback.audioRecordDataCallback(buffer, bufferReadResult, nowTime);
                            }
                            continue;
                        } else {
                            // Zero or negative reads are logged and the loop keeps reading until
                            // the flag clears.
                            Log.d("wz", "result is < 0");
                        }
                    }
                    // Runs once the flag is false; any exception in the loop skips it and is only
                    // logged.
                    _recorder.stop();
                } catch (Exception e) {
                    Log.e("wz-audiorecord", "some thing err " + e.toString());
                }
            }
        });
        recordThread.start();
    }

    public void stopRecord() {
        _recLock.lock();
        _isRecording = false;
        _recLock.unlock();
    }

    public interface HDAudioRecordDataCallback {
        void audioRecordDataCallback(byte[] data, int dataLength, long timeStamp);
    }

    /**
     * A single listener; each call replaces the previous one.
     */
    public void addListener(HDAudioRecordDataCallback callback) {
        _callback = callback;
    }

    private int _sampleRate;
    private AudioRecord _recorder;
    private volatile boolean _isRecording;
    private int _buffSize;
    private final ReentrantLock _recLock = new ReentrantLock();

    private HDAudioRecordDataCallback _callback;
    private long startTime;
};
