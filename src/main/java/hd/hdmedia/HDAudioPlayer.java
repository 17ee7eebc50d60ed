/*
 * Singleton mapping tag strings to HDAudioElement players, all at 16000 Hz. startPlay creates an
 * element on first use of a tag; pushData and the queries ignore unknown tags or return 0.
 */
package hd.hdmedia;

import java.util.HashMap;
import java.util.Map;

class HDAudioPlayer {

    private HDAudioPlayer() {
        _playMap = new HashMap<String, HDAudioElement>();
    }
    private static final HDAudioPlayer _HDAudioPlay = new HDAudioPlayer();

    protected static HDAudioPlayer getInstance() {
        return _HDAudioPlay;
    }

    protected void startPlay(String tag) {
        if (!_playMap.containsKey(tag)) {
            // Latencies are read from HDMediaModule at creation, so config changes affect only
            // elements created afterwards.
            HDAudioElement newElement = new HDAudioElement(_sampleRate, HDMediaModule.getInstance()._audioPlayLatency, HDMediaModule.getInstance()._audioMaxLatency);
            _playMap.put(tag, newElement);
        }
        _playMap.get(tag).startPlay();

    }

    protected void stopPlay(String tag) {
        if (_playMap.containsKey(tag)) {
            _playMap.get(tag).stopPlay();
            _playMap.remove(tag);
        }
    }

    protected void stopPlayAll() {
        // Each element stops its scheduler and track before the map is emptied.
        for (String tag : _playMap.keySet()) {
            _playMap.get(tag).stopPlay();
        }
        _playMap.clear();
    }

    protected void pushData(byte []data, String tag) {
        if (_playMap.containsKey(tag)) {
            _playMap.get(tag).pushData(data);
        }
    }


    protected float getCurrentVolume(String tag) {
        if (_playMap.containsKey(tag)) {
            return _playMap.get(tag).getCurrentVolume();
        }
        return 0.0f;
    }

    protected float getBufferTime(String tag) {
        if (_playMap.containsKey(tag)) {
            // Bytes over bytes per second gives seconds: 16000 queued bytes is 0.5 s.
            return _playMap.get(tag).getBufferTime() / (float)(_sampleRate * 2);
        }

        return 0.0f;
    }


    private Map<String, HDAudioElement> _playMap;
    private int _sampleRate = 16000;
};
