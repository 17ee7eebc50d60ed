/*
 * Connects the media streams to the network layer. Local recorder data goes to the codec helpers
 * under the own user id as its tag. Encoded output arrives through the encode callbacks and is
 * sent to the network with pushAudio or pushVideo. Network frames are decoded only for ids that
 * have an entry in HDMediaModule's _streamMap, and the decoded output goes to that stream's
 * putAudio or putVideo. setSelf or setMyId must run before recording, because _userId is the tag
 * for local data.
 */
package hd.hdmedia;

class HDNetHelper implements HDAudioCodecNativeHelper.audioCodecNativeCallback, HDVideoCodecNativeHelper.videoCodecNativeCallback, HDAudioRecorder.HDAudioRecordDataCallback, HDVideoRecorder.HDVideoRecordDataCallback {

    public static HDNetHelper getInstance() {
        return _hdNetHelper;
    }

    private static final HDNetHelper _hdNetHelper = new HDNetHelper();
    /**
     * Stays null until setSelf or setMyId sets it, and local recorder data is tagged with it.
     */
    private String _userId;
    private String _roomId;

    /**
     * Loads the same three libraries as the codec helper. The JVM ignores a repeated load of an
     * already loaded library.
     */
    private HDNetHelper() {
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
        recordStatus = 0;
        lastAudioTime = 0;
        lastVideoTime = 0;
    }

    protected void setUserMediaCodec(int colorFormat) {
    }

    protected void delUserMediaCodec() {
    }

    /**
     * Frames for ids without a stream are dropped before they reach the decoder.
     */
    protected void onNetVideo(byte []data, long timeStamp, String id) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(id)) {
            HDVideoCodecNativeHelper.getInstance().pushData(data, timeStamp, id);
        }
    }

    /**
     * Audio is also dropped while the stream is in the not-play state, so nothing is decoded for
     * it.
     */
    protected void onNetAudio(byte []data, long timeStamp, String id, boolean withVideo) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(id)) {
            if (HDMediaModule.getInstance()._streamMap.get(id).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_NOTPLAY) {
                return;
            }
            HDAudioCodecNativeHelper.getInstance().pushData(data, timeStamp, id);
        }
    }

    protected void setSelf(String userId, String roomId) {
        _userId = userId;
        _roomId = roomId;
        setSelfNative(userId, roomId);
    }

    protected void setMyId(String userId) {
        _userId = userId;
        setMyIdNative(userId);
    }

    public native void initNativeNet();
    public native void setSelfNative(String userId, String roomId);
    public native void setMyIdNative(String userId);
    public native void pushAudio(byte []data);
    public native void pushVideo(byte []data, boolean isKey);
    public native void changeRoom(String roomName);

    @Override
    public void audioNativeEncodeCallback(byte[] data, long timeStamp, String tag) {
        pushAudio(data);
    }

    @Override
    public void audioNativeDecodeCallback(byte[] data, long timeStamp, String tag) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(tag)) {
            HDMediaModule.getInstance()._streamMap.get(tag).putAudio(data, timeStamp);
        }
    }

    @Override
    public void videoNativeDecodeCallback(byte[] data, long timeStamp, String tag) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(tag)) {
            HDMediaModule.getInstance()._streamMap.get(tag).putVideo(data, timeStamp);
        }
    }

    @Override
    public void videoNativeEncodeCallback(byte[] data, long timeStamp, boolean isKey, String tag) {
        pushVideo(data, isKey);
    }

    @Override
    public void audioRecordDataCallback(byte[] data, int dataLength, long timeStamp) {
        // Copies just the filled part of the recorder buffer. For example, with a 4096-byte buffer
        // and dataLength 1920, the encoder gets a 1920-byte array.
        byte []realData = new byte[dataLength];
        System.arraycopy(data, 0, realData, 0, dataLength);
        HDAudioCodecNativeHelper.getInstance().pushData(realData, timeStamp, _userId);
    }

    @Override
    public void videoRecordDataCallback(byte[] data, long timeStamp) {
        HDVideoCodecNativeHelper.getInstance().pushData(data, timeStamp, _userId);
    }

    /**
     * Set to zero by the constructor.
     */
    private int recordStatus;
    private long lastAudioTime;
    private long lastVideoTime;
};
