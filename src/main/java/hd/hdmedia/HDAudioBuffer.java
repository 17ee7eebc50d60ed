/*
 * Buffers 16-bit PCM between a producer that pushes arrays of any size and a consumer that pops
 * fixed-size blocks, counting queued bytes in _bufferTime. pushData trims whole chunks from the
 * front once the queue grows past the max latency. popData returns null while buffering: it
 * resumes only when more than the play latency is queued, and goes back to buffering whenever
 * fewer bytes than requested remain. Both take the write lock, so producer and consumer threads
 * are serialized.
 */
package hd.hdmedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class HDAudioBuffer {

    public HDAudioBuffer(int sampleRate, float playLatency, float maxLatency) {
        // Example: at 16000 Hz a max latency of 0.5 s gives 8000 samples, so 16000 bytes.
        _maxLatency = (int)(maxLatency * sampleRate) * 2;//in bytes of 16-bit pcm, as _bufferTime counts
        _playLtency = (int)(playLatency * sampleRate) * 2;
        _sampleRate = sampleRate;
        _buffering = true;
        _rwl = new ReentrantReadWriteLock();
    }

    public void pushData(byte[] data) {
        _rwl.writeLock().lock();

        // Trimming starts only past the max, then drops whole chunks until at or below the play
        // latency; since chunks are dropped whole, the queue can end up under the play latency.
        if (_bufferTime > _maxLatency) {
            while (_bufferTime > _playLtency) {//drop the oldest audio back to the play latency
                _bufferTime -= dataList.remove(0).getDataLength();
            }
        }

        dataList.add(new HDMediaDataElement(data, 0));
        _bufferTime += data.length;
        _rwl.writeLock().unlock();
    }

    public byte[] popData(int length) {
        _rwl.writeLock().lock();

        int wPos = 0;
        // A queue of exactly the play latency does not resume playback; it must be strictly
        // larger.
        if (_buffering == true) {
            if (_bufferTime > _playLtency) {
                _buffering = false;
            }
        }

        // This runs after the resume check, so a queue above the play latency but shorter than
        // length still yields null.
        if (_bufferTime < length) {
            _buffering = true;
        }

        if (_buffering == false) {
            byte []currentAudio = new byte[length];
            // Whole chunks are copied and removed while they fit; a chunk that overhangs the block
            // is only partly copied and stays at the head of the list.
            while(wPos < length && dataList.size() > 0) {
                int remainLength = dataList.get(0).getDataLength();
                if (remainLength <= length - wPos) {
                    byte []tempAudio = dataList.get(0).copyData(remainLength);
                    System.arraycopy(tempAudio, 0, currentAudio, wPos, remainLength);
                    wPos += remainLength;
                    _bufferTime -= remainLength;
                    dataList.remove(0);
                } else {
                    byte []tempAudio = dataList.get(0).copyData(length - wPos);
                    System.arraycopy(tempAudio, 0, currentAudio, wPos, length - wPos);
                    _bufferTime -= (length - wPos);
                    wPos = length;
                }
            }

            _rwl.writeLock().unlock();
            return currentAudio;
        }

        _rwl.writeLock().unlock();
        return null;
    }

    /**
     * Returns queued bytes, read without taking the lock.
     */
    protected int getBufferTime() {
        return _bufferTime;
    }

    private List<HDMediaDataElement> dataList = new ArrayList<HDMediaDataElement>();
    private int _bufferTime;
    private int _maxLatency;
    private int _playLtency;
    private int _sampleRate;
    private boolean _buffering;
    private ReadWriteLock _rwl;
};
