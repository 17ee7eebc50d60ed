/*
 * Holds one stream's decoded audio and video and releases them in step. Audio is released once
 * enough 16-bit PCM has built up to cover the play latency. A video frame is released while its
 * timestamp is earlier than the head audio timestamp, or whenever the buffer is video-only.
 * pushAudio, pushVideo, popAudio and popVideo each hold the write lock while they change the two
 * lists and the byte count, and both pops first call checkPopStatus to recompute the gate flags
 * they read.
 */
package hd.hdmedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// video buffer
// 视频与音频的播放条件：判断音频总缓冲数据量 大于 音频播放光标位置 + 最小延迟长度（单位：s）。满足下一次播放时，先播放时间轴靠前的数据
class HDVideoBuffer {

    private List<HDMediaDataElement> _audioList;
    private List<HDMediaDataElement> _videoList;
    /**
     * Bytes of audio still queued. With 16-bit mono PCM, sampleRate * 2 bytes make one second,
     * which is how the latency limits become byte thresholds.
     */
    private long _totalLength;
    private int _sampleRate;
    private float _playLatency; // s
    private float _maxLatency;  // s
    /**
     * _canPopAudio stays set across calls once reached, while _canPopVideo is cleared and
     * recomputed on every checkPopStatus call.
     */
    private boolean _canPopAudio;
    private boolean _canPopVideo;
    private long _currentAudioTimeStamp;
    private long _currentVideoTimeStamp;
    private ReadWriteLock _rwl;

    // 视频不等待音频，独立出帧
    private boolean _videoOnly;

    public HDVideoBuffer(int sampleRate, float playLatency, float maxLatency, boolean videoOnly) {
        _sampleRate = sampleRate;
        _playLatency = playLatency;
        _maxLatency = maxLatency;
        _audioList = new ArrayList<>();
        _videoList = new ArrayList<>();
        _totalLength = 0;
        _rwl = new ReentrantReadWriteLock();
        _videoOnly = videoOnly;
        _currentAudioTimeStamp = 0;
        _currentVideoTimeStamp = 0;
    }

    // video needs to be a complete frame, not a part of a frame
    public void pushVideo(byte[] videoFrame, long timeStamp) {
        _rwl.writeLock().lock();
        // 超过200帧时丢弃新帧
        if (_videoList.size() > 200) {
            _rwl.writeLock().unlock();
            return;
        }
        _videoList.add(new HDMediaDataElement(videoFrame, timeStamp));
        _rwl.writeLock().unlock();
    }

    public byte[] popVideo() {
        _rwl.writeLock().lock();

        // A pop length of 0 cannot close the audio gate, so this call can only open it or set the
        // video flag.
        checkPopStatus(0);
        if (_canPopVideo && _videoList.size() > 0) {

            byte[] currentVideo = _videoList.get(0).copyData(0);
            _videoList.remove(0);
            _rwl.writeLock().unlock();
            return currentVideo;
        }
        _rwl.writeLock().unlock();
        return null;
    }

    public void pushAudio(byte[] audioData, long timeStamp) {
        _rwl.writeLock().lock();

        // Example at 16000 Hz with maxLatency 1.0 and playLatency 0.2: once more than 32000 bytes
        // are queued, whole chunks are dropped from the head until at most 6400 remain, then the
        // new chunk is appended.
        if (_totalLength > _sampleRate * 2 * _maxLatency) {//_totalLength counts bytes of 16-bit pcm
            while (_totalLength > _sampleRate * 2 * _playLatency) {//drop the oldest audio back to the play latency
                _totalLength -= _audioList.remove(0).getDataLength();
            }
        }

        _audioList.add(new HDMediaDataElement(audioData, timeStamp));
        _totalLength += audioData.length;
        _rwl.writeLock().unlock();
    }

    public byte[] popAudio(int length) {
        _rwl.writeLock().lock();

        checkPopStatus(length);
        if (_canPopAudio) {
            byte[] currentAudio = new byte[length];
            int wPos = 0;
            while (wPos < length) {
                if (_audioList.size() > 0) {
                    int remainLength = _audioList.get(0).getDataLength();
                    // The reported audio timestamp becomes that of the last chunk read in this
                    // pop.
                    _currentAudioTimeStamp = _audioList.get(0).getTimeStamp();
                    // A chunk that fits in the space left is taken whole and removed; otherwise
                    // only length - wPos bytes are taken, the chunk stays at the head and the loop
                    // ends.
                    if (remainLength <= length - wPos) {
                        byte[] tempAudio = _audioList.get(0).copyData(remainLength);
                        System.arraycopy(tempAudio, 0, currentAudio, wPos, remainLength);
                        wPos += remainLength;
                        _totalLength -= remainLength;
                        _audioList.remove(0);
                    } else {
                        byte[] tempAudio = _audioList.get(0).copyData(length - wPos);
                        System.arraycopy(tempAudio, 0, currentAudio, wPos, length - wPos);
                        _totalLength -= (length - wPos);
                        wPos = length;
                    }
                } else {
                    // 不满足长度，在前层持续插入消息
                    break;
                }
            }
            // If the list empties first, the rest of currentAudio stays zero, as new byte arrays
            // start zeroed, and the full length is still returned.
            _rwl.writeLock().unlock();
            return currentAudio;
        } else {
            _rwl.writeLock().unlock();
            return null;
        }
    }

    /**
     * Audio opens once more than the play latency is queued (6400 bytes at 16000 Hz and 0.2 s) and
     * closes only when fewer than popLength bytes remain, so it does not close each time the queue
     * dips below the latency.
     */
    private void checkPopStatus(int popLength) {
        _canPopVideo = false;

        // 判断音频条件
        // 1 当前不可播放音频
        if (!_canPopAudio) {
            // 判断缓冲音频长度是否满足播放
            if (_totalLength > _sampleRate * 2 * _playLatency) {
                _canPopAudio = true;
            }
        }
        // 2 当前没有足够的音频数据
        if (_totalLength < popLength) {
            _canPopAudio = false;
        }

        // 判断视频条件
        if (_canPopAudio && _videoList.size() > 0 && _audioList.size() > 0) {
            // 判断视频时间轴位置早于音频触发
            _currentVideoTimeStamp = _videoList.get(0).getTimeStamp();
            // The comparison is strict, so a frame stamped the same as the head audio waits for a
            // later check.
            if (_videoList.get(0).getTimeStamp() < _audioList.get(0).getTimeStamp()) {
                _canPopVideo = true;
            }
        }

        // 视频独立触发
        if (_videoOnly && _videoList.size() > 0)
            _canPopVideo = true;
    }

    protected long getAudioCurrentTimeStamp() {
        return _currentAudioTimeStamp;
    }

    protected long getVideoCurrentTimeStamp() {
        return _currentVideoTimeStamp;
    }

    /**
     * Returns bytes, not seconds; the player divides by sampleRate * 2.
     */
    protected long getAudioBufferTime() {
        return _totalLength;
    }

    protected int getVideoFramesCount() {
        return _videoList.size();
    }
}
