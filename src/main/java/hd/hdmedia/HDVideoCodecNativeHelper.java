/*
 * Bridges Java and the native video codecs through one eager singleton that loads three native
 * libraries and initializes the codec layer once. Each stream is keyed by userId: newCodecProcess
 * stores its callback and creates an encoder or decoder, and pushData hands frames to that codec.
 * The two native*Callback methods route output back to the callback under the same userId, and
 * delCodecProcess tears both down.
 */
package hd.hdmedia;

import java.util.HashMap;
import java.util.Map;

// video codec helper, manages native video encoders and decoders
class HDVideoCodecNativeHelper {

    /**
     * Built at class load, so the native libraries load the first time the class is used.
     */
    private final static HDVideoCodecNativeHelper _videoCodecHelper = new HDVideoCodecNativeHelper();

    public interface videoCodecNativeCallback {
        void videoNativeDecodeCallback(byte[] data, long timeStamp, String userId);

        void videoNativeEncodeCallback(byte[] data, long timeStamp, boolean iskey, String userId);
    }

    private Map<String, videoCodecNativeCallback> _callbackMap;

    public static HDVideoCodecNativeHelper getInstance() {
        return _videoCodecHelper;
    }

    private HDVideoCodecNativeHelper() {
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
        initVideoCodec();
        _callbackMap = new HashMap<>();
    }

    public void newCodecProcess(String userId, String roomId, HDVideoCodecType codecType, videoCodecNativeCallback callback) {
        // Storing the callback first means it is already registered when initEncode or initDecode
        // runs; a repeated userId replaces the earlier callback.
        _callbackMap.put(userId, callback);
        switch (codecType) {
            case HD_VIDEO_CODEC_TYPE_ENCODE:
                initEncode(userId, roomId);
                break;
            case HD_VIDEO_CODEC_TYPE_DECODE:
                initDecode(userId);
                break;
        }
    }

    public void delCodecProcess(String userId) {
        // The native codec is deleted before its callback is unregistered.
        deleteCodec(userId);
        _callbackMap.remove(userId);
    }

    public void pushData(byte[] data, long timeStamp, String userId) {
        pushVideoData(userId, data, timeStamp);
    }

    /**
     * Output for a userId with no registered callback, such as one already deleted, is dropped.
     */
    public void nativeDecodeDataCallback(byte[] data, long timeStamp, String userId) {
        if (_callbackMap.containsKey(userId)) {
            _callbackMap.get(userId).videoNativeDecodeCallback(data, timeStamp, userId);
        }
    }

    public void nativeEncodeDataCallback(byte[] data, long timeStamp, boolean iskey, String userId) {
        if (_callbackMap.containsKey(userId)) {
            _callbackMap.get(userId).videoNativeEncodeCallback(data, timeStamp, iskey, userId);
        }
    }

    public enum HDVideoCodecType {
        HD_VIDEO_CODEC_TYPE_ENCODE,
        HD_VIDEO_CODEC_TYPE_DECODE,
    }

    public videoCodecNativeCallback _dataCallback;

    public void setDataCallback(videoCodecNativeCallback cb) {
        this._dataCallback = cb;
    }

    private native void initVideoCodec();

    private native void pushVideoData(String userId, byte[] data, long timeStamp);

    private native void initEncode(String userId, String roomId);

    private native void initDecode(String userId);

    private native void deleteCodec(String userId);
}
