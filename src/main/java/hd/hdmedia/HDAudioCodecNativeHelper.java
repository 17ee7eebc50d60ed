/*
 * Routes audio through a native encoder or decoder keyed by a string tag. The singleton loads the
 * native libraries and initializes the native codec once. newCodecProcess registers a per-tag
 * callback and creates the native encoder or decoder, and pushData feeds that tag's bytes in. The
 * native side hands results back through nativeEncodeDataCallback and nativeDecodeDataCallback,
 * which forward them to the callback registered for the tag.
 */
package hd.hdmedia;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class HDAudioCodecNativeHelper {

    /**
     * Created eagerly when the class initializes, so the libraries load and initCodec runs on the
     * first use of the class.
     */
    private static final HDAudioCodecNativeHelper _audioCodecHelper = new HDAudioCodecNativeHelper();
    private Map<String, audioCodecNativeCallback> _callbackMap;

    public interface audioCodecNativeCallback {
        void audioNativeEncodeCallback(byte[] data, long timeStamp, String tag);
        void audioNativeDecodeCallback(byte[] data, long timeStamp, String tag);
    }

    /**
     * The libraries must load before initCodec, because a native method can only run once its
     * library is loaded.
     */
    private HDAudioCodecNativeHelper() {
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
        initCodec();
        _callbackMap = new HashMap<String, audioCodecNativeCallback>();
    }

    public static HDAudioCodecNativeHelper getInstance() {
        return _audioCodecHelper;
    }

    public enum HDAudioCodecType {
        HD_AUDIO_CODEC_TYPE_ENCODE,
        HD_AUDIO_CODEC_TYPE_DECODE
    }

    public void newCodecProcess(HDAudioCodecType codecType, int sampleRate,
                                String tag, String inRoom, int bitrate,
                                audioCodecNativeCallback dataCallback,
                                int withVideo) {
        // A repeated tag replaces the earlier callback. Registering before native init means the
        // tag already has a receiver when its codec starts.
        _callbackMap.put(tag, dataCallback);
        switch (codecType) {
            case HD_AUDIO_CODEC_TYPE_DECODE: {
                Log.d("wz-codec", "new decode, tag is " + tag + "~inroom is " + inRoom);
                initDecode(tag, sampleRate, bitrate);
                break;
            }
            case HD_AUDIO_CODEC_TYPE_ENCODE: {
                Log.d("wz-codec", "new encode, tag is " + tag + "~inroom is " + inRoom);
                initEncode(tag, inRoom, sampleRate, bitrate, withVideo);
                break;
            }
        }
    }

    /**
     * The native codec is deleted before its callback is removed, so output reported in between
     * still reaches the old receiver.
     */
    public void delCodecProcess(String tag) {
        deleteCodec(tag);
        _callbackMap.remove(tag);
    }

    /**
     * Reorders the arguments to match the native pushData signature, which takes the tag first.
     */
    public void pushData(byte[] data, long timeStamp, String tag) {
        pushData(tag, data, timeStamp);
    }

    /**
     * Output for a tag with no registered callback is dropped without error.
     */
    public void nativeEncodeDataCallback(byte []data, long timeStamp, String tag) {
        if (_callbackMap.containsKey(tag)) {
            _callbackMap.get(tag).audioNativeEncodeCallback(data, timeStamp, tag);
        }
    }

    public void nativeDecodeDataCallback(byte []data, long timeStamp, String tag) {
        if (_callbackMap.containsKey(tag)) {
            _callbackMap.get(tag).audioNativeDecodeCallback(data, timeStamp, tag);
        }
    }

    /**
     * Called once, from the constructor.
     */
    private native void initCodec();
    private native void pushData(String tag, byte []data, long timeStamp);
    private native void initEncode(String tag, String inRoom, int sampleRate, int bitrate, int withVideo);
    private native void initDecode(String tag, int sampleRate, int bitrate);
    private native void deleteCodec(String tag);
};
