/*
 * Acts as a single facade over capture, native encode/decode, network and playback for one app,
 * created once and kept in a static field. Room names are prefixed with a key derived from the app
 * id, so setAppId should run before any record or play call. Recording is a small state machine
 * held in _currentStatus; starting one kind of recording first stops the other, and video
 * recording waits for bindPreview when no preview is bound yet. Playback keeps one HDStreamElement
 * per remote user in _streamMap, and changing the listened room stops and drops every stream
 * before the new ones start.
 */
package hd.hdmedia;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能：对外的接口类
 */
public class HDMediaModule {

    /*
    设计为单例类
     */
    private static HDMediaModule _hdMediaModule;
    /**
     * Prefixed room key used for recording, built as _appIdAes + "_" + room; for example key "K"
     * and room "r1" give "K_r1".
     */
    protected String _roomId;
    protected String _userId;
    protected String _appId;
    protected String _appIdAes;
    /**
     * Start methods switch on this value to tear down the running recording first, so at most one
     * of audio-only or video recording is set up at a time.
     */
    protected HDMediaModuleStatus _currentStatus;//当前的状态主要用来，多次点击录制不抛出异常
    /**
     * Prefixed room key used for playback, kept apart from _roomId so listening and recording can
     * target different rooms; any change to it clears _streamMap.
     */
    protected String _currentListenRoom;
    //播放用的类
    protected Map<String,HDStreamElement> _streamMap;//所有的播放的流的集合
    /**
     * The video latency pair is passed to every HDVideoPlayer built in the bind methods; all four
     * values can be changed by range-checked setters.
     */
    protected float _audioPlayLatency;
    protected float _audioMaxLatency;
    protected float _videoPlayLatency;
    protected float _videoMaxLatency;
    //录制时的接口设置
    protected int _audioBitRate;
    protected int _videoBitRate;
    protected int _sampleRate;
    protected int _videoWidth;
    protected int _videoHeight;
    private int _useMediaCodec;//大于0时用mediacodec编码
    //录制预览用的类
    protected SurfaceView preview;
    protected HDVideoPlayer prePlayer;
    //有了preview和player才能录制，否则运行一次startVideoRecord后直到页面的预览界面准备好才开始真正的录制
    private boolean _needRecord;

    /*
    事件的列表
     */
    public enum HDEvent {
        HDEvent_ErrorNoAppId,//错误---appid没有设置
        HDEvent_NewStream,//新的媒体流加入
        HDEvent_LostStream,//媒体流被删除
        HDEvent_FirstVideoFrame,//第一帧加入
        HDEvent_PlayStatusChanged//播放状态改变
    }

    /**
     * Defaults are 26 kbps audio, 300 kbps video, 16000 Hz sampling and 480x360 frames. Because
     * the instance is created only once, the room status send loop is also started only once.
     */
    private HDMediaModule() {
        _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_UNDOING;
        _audioBitRate = 26*1000;
        _videoBitRate = 300*1000;
        //采样频率（Hz）：8000,11025,22050,44100,48000
        _sampleRate = 16000;
        _audioPlayLatency = 0.5f;
        _audioMaxLatency = 2.0f;
        _videoPlayLatency = 2.0f;
        _videoMaxLatency = 3.0f;
        _videoWidth = 480;
        _videoHeight = 360;
        _streamMap = new HashMap<>();
        _needRecord = false;
        HDRoomStatusHelper.getInstance().startSendLoop("203.0.113.10");//开始发送状态
    }

    /**
     * Creation happens under the class lock so two first callers cannot build two instances; the
     * field is returned after the lock is released.
     */
    public static HDMediaModule getInstance() {//返回单例对象
        synchronized (HDMediaModule.class) {
            if (_hdMediaModule == null) {
                _hdMediaModule = new HDMediaModule();
            }
        }
        return _hdMediaModule;
    }

    /*
    设置appid的时候初始化网络
     */
    public void setAppId(String appId) {
        // Only the first app id is kept: later calls, even with a different id, are ignored, so
        // the derived key, config fetch and native network init each run once.
        if(_appId == null) {
            _appId = appId;
            _appIdAes = HDSecret.getAesCode(_appId);//设置_appIdAes
            HDMediaConfigHelper.getInstance().getConfig(_appIdAes);//更新配置
            HDNetHelper.getInstance().initNativeNet();//初始化网络
        }
    }

    /**
     * Passes the current _roomId, which stays null until startAudioRecord or startVideoRecord has
     * set it.
     */
    public void setRoomStatusListener(HDRoomStatusListener roomStatusListener) {
        HDRoomStatusHelper.getInstance().setRoom(_roomId);
        HDRoomStatusHelper.getInstance().setListener(roomStatusListener);
    }

    /*
    开始录制音频
     */
    public boolean startAudioRecord(String room,String user) {
        // The key is built before the null check, but the method returns early when room or user
        // is null.
        String roomR = _appIdAes+"_"+room;
        if (room==null||user==null) {//如果roomid或userid为空
            Log.e("hd-startAudioRecord", "roomid or userid is null :roomid is" + room + "~userid is " + user);
            return false;
        }
        // Identity fields are replaced only when they differ, and each change is logged with the
        // old and new values.
        if(_userId==null||_userId.compareTo(user)!=0){
            Log.d("hd-startAudioRecord", "diff userid old is " + _userId + "~new is " + user);
            _userId = user;
        }
        if(_roomId==null||_roomId.compareTo(roomR)!=0){
            Log.d("hd-startAudioRecord", "diff roomid old is " + _roomId + "~new is " + roomR);
            _roomId = roomR;
        }
        // The network layer must know who is sending and to which room before the encoder below is
        // created.
        HDNetHelper.getInstance().setSelf(_userId,_roomId);//设置网络层
        // Restarting audio stops the current audio first, and coming from video stops video first;
        // any other state, such as UNINIT, makes the call fail and return false.
        switch (_currentStatus) {//根据不同的状态
            case HD_MEDIA_MODULE_STATUS_UNDOING:
                //啥都没干，直接开始录音
                break;
            case HD_MEDIA_MODULE_STATUS_AUDIORECORD:
                //之前在录音,要先停了录音
                Log.d("hd-startAudioRecord", "is already record restart");
                stopAudioRecord();
                break;
            case HD_MEDIA_MODULE_STATUS_VIDEORECORD:
                //之前在录制视频，要先停了视频
                stopVideoRecord();
                break;
            default:
                return false;
        }
        /*
        加码器
         */
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE,
                _sampleRate,_userId,_roomId,_audioBitRate,HDNetHelper.getInstance(),0);
        // The encoder is created before the recorder gets its listener and starts, so captured
        // audio has an encoder ready. The final argument is 0 for audio-only work and 1 where
        // audio goes with video.
        HDAudioRecorder.getInstance(_sampleRate).addListener(HDNetHelper.getInstance());//_userId，_roomId的值会在每次start时都更新
        HDAudioRecorder.getInstance(_sampleRate).startRecord();
        // The state is set only after capture has started, so a later stopAudioRecord finds
        // AUDIORECORD.
        _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_AUDIORECORD;
        return true;
    }

    /*
    停止录制音频
     */
    public void stopAudioRecord() {
        // Only the audio-record state is handled, so repeated calls or calls during video
        // recording do nothing. The state is reset before the recorder and encoder are torn down.
        if (_currentStatus == HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_AUDIORECORD) {
            _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_UNDOING;
            HDAudioRecorder.getInstance(_sampleRate).stopRecord();
            if(_userId!=null) {
                HDAudioCodecNativeHelper.getInstance().delCodecProcess(_userId);
            }
        }
    }

    /*
    开始播放音频流，并且会清除已有的流
     */
    public void startAudioPlay(String roomId, ArrayList<String> users,String myId) {
        String roomR = _appIdAes+"_"+roomId;
        // A new own id is pushed to the network layer only when it differs from the stored one.
        if(_userId==null||myId.compareTo(_userId)!=0) {
            _userId = myId;
            HDNetHelper.getInstance().setMyId(_userId);
        }
        // Entering a different room stops every stream and empties the map, so the pruning step
        // below then has nothing to do.
        if(_currentListenRoom==null||_currentListenRoom.compareTo(roomR)!=0) {
            _currentListenRoom = roomR;
            HDNetHelper.getInstance().changeRoom(roomR);
            stopAndClearAll();
        }
        // Keys are gathered first and removed afterwards because removing from a HashMap during
        // its keySet loop throws ConcurrentModificationException.
        ArrayList<String> delList = new ArrayList<>();
        if(_streamMap.size()>0) {
            for (String key : _streamMap.keySet()) {
                if (!users.contains(key)) {//要清除的键值
                    // Only an entry that is playing audio has an audio decoder to delete. An entry
                    // stays in the map when its stopAudioPlay returns false.
                    if (_streamMap.get(key).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
                        HDAudioCodecNativeHelper.getInstance().delCodecProcess(key);
                    }
                    if (_streamMap.get(key).stopAudioPlay())//需要移除key的记录
                        delList.add(key);
                }
            }
            if (delList.size() > 0) {
                for (int pos = 0; pos < delList.size(); pos++) {
                    _streamMap.remove(delList.get(pos));
                }
            }
        }
        // Example: users [a,b] with map {a:AUDIOPLAY, c:AUDIOPLAY}. c is stopped and removed, a is
        // left as it is, and b gets a new element, a decoder and a start.
        for (int i=0; i<users.size(); i++) {//播放play作为参数的所有的user的
            // Your own id is skipped with an error log, so you are never subscribed to yourself.
            if(users.get(i).compareTo(myId)==0){
                Log.e("hd-mediaModule", "the userId that want to play is equal to myId :"+myId);
                continue;
            }
            if (!_streamMap.containsKey(users.get(i))) {
                _streamMap.put(users.get(i), new HDStreamElement(users.get(i)));//开始播放----创建播放的元素
            }
            // A user who is playing video is moved to audio only: video playback and both of its
            // decoders are stopped before the audio decoder is created below.
            if(_streamMap.get(users.get(i)).getCurrentStatus()== HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY||
                    _streamMap.get(users.get(i)).getCurrentStatus()==HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW){
                _streamMap.get(users.get(i)).stopVideoPlay();//停止视频的播放
                HDAudioCodecNativeHelper.getInstance().delCodecProcess(users.get(i));//停止音频解码器
                HDVideoCodecNativeHelper.getInstance().delCodecProcess(users.get(i));//停止视频解码器
            }
            // The decoder is created only when audio is not already playing, so repeating the same
            // list does not create duplicate decoders.
            if(_streamMap.get(users.get(i)).getCurrentStatus()!= HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {//audio的解码器没开
                HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                        _sampleRate, users.get(i), roomR, _audioBitRate, HDNetHelper.getInstance(), 0);
                _streamMap.get(users.get(i)).startAudioPlay();
            }
        }
    }

    /*
    开始播放单个音频流，换房间时会清除已有的流
     */
    public void startAudioPlay(String roomId, String user,String myId) {
        // Unlike the list version, other users' streams are left alone unless the room changes.
        String roomR = _appIdAes+"_"+roomId;
        if(_userId==null||myId.compareTo(_userId)!=0) {
            _userId = myId;
            HDNetHelper.getInstance().setMyId(_userId);
        }
        // The self check comes before the room switch, so a request for your own id leaves the
        // current room and streams untouched.
        if(user.compareTo(myId)==0){
            Log.e("hd-mediaModule","the userId that want to play is equal to myId :"+myId);
            return;
        }
        if(_currentListenRoom==null||_currentListenRoom.compareTo(roomR)!=0) {
            _currentListenRoom = roomR;
            HDNetHelper.getInstance().changeRoom(roomR);
            stopAndClearAll();
        }
        if (!_streamMap.containsKey(user)) {
            _streamMap.put(user, new HDStreamElement(user));//开始播放----创建播放的元素
        }
        // For a video-playing user only the video decoder is deleted here. Since the state is then
        // not AUDIOPLAY, an audio decoder is created in the next step.
        if(_streamMap.get(user).getCurrentStatus()== HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY||
                _streamMap.get(user).getCurrentStatus()==HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW){
            HDVideoCodecNativeHelper.getInstance().delCodecProcess(user);//停止视频解码器
        }
        if(_streamMap.get(user).getCurrentStatus()!= HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {//audio的解码器没开
            HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                    _sampleRate, user, roomR, _audioBitRate, HDNetHelper.getInstance(), 0);
        }
        // startAudioPlay is called on the element even when it is already playing audio.
        _streamMap.get(user).startAudioPlay();//开启播放
    }

    /*
    停止对单个媒体流的播放，要检查该流是不是已经停止了，已经停止了就直接退，不要报错
     */
    public void stopAudioPlay(String roomId,String user,String myId) {
        // When the room differs, every stream is cleared first, so the lookup below finds nothing
        // and the call only switches rooms.
        String roomR = _appIdAes+"_"+roomId;
        if(_userId==null||myId.compareTo(_userId)!=0) {
            _userId = myId;
            HDNetHelper.getInstance().setMyId(_userId);
        }
        if(_currentListenRoom==null||_currentListenRoom.compareTo(roomR)!=0) {
            _currentListenRoom = roomR;
            HDNetHelper.getInstance().changeRoom(roomR);
            stopAndClearAll();
        }
        if (_streamMap.containsKey(user)) {
            // The audio decoder is deleted only for an entry that is playing audio, and the entry
            // is removed only when its stopAudioPlay returns true.
            if(_streamMap.get(user).getCurrentStatus()== HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
                HDAudioCodecNativeHelper.getInstance().delCodecProcess(user);//停止音频解码器
            }
            if (_streamMap.get(user).stopAudioPlay())
                _streamMap.remove(user);//移除音频停止的user
        }
    }

    /*
    停止全部的音频播放
     */
    public void stopAudioPlay() {
        // Every element gets stopAudioPlay and the map is then cleared whatever each call returns,
        // so entries in video states are dropped too.
        for (String key : _streamMap.keySet()) {
            if(_streamMap.get(key).getCurrentStatus()== HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
                HDAudioCodecNativeHelper.getInstance().delCodecProcess(key);//停止音频解码器
            }
            _streamMap.get(key).stopAudioPlay();//停止对音频流的播放
        }
        _streamMap.clear();
    }

    /*
    开始视频录制
    预览界面还没准备好时返回false，等bindPreview时才真正开始录制
     */
    public boolean startVideoRecord(String room,String userId) {
        // Same identity handling as startAudioPlay, but changes are not logged.
        String roomR = _appIdAes+"_"+room;
        if (room==null||userId==null) {//如果roomid或userid为空
            return false;
        }
        if(_userId==null||_userId.compareTo(userId)!=0) {
            _userId = userId;
        }
        if(_roomId==null||_roomId.compareTo(roomR)!=0){
            _roomId = roomR;
        }
        HDNetHelper.getInstance().setSelf(_userId,_roomId);
        switch (_currentStatus) {//根据不同的状态
            case HD_MEDIA_MODULE_STATUS_UNDOING:
                //啥都没干，直接开始录制视频
                break;
            case HD_MEDIA_MODULE_STATUS_AUDIORECORD:
                //之前在录音，要先停了音频
                stopAudioRecord();
                break;
            case HD_MEDIA_MODULE_STATUS_VIDEORECORD:
                //之前在录制视频，要先停了视频，预览界面还在
                SurfaceView boundPreview = preview;
                HDVideoPlayer boundPlayer = prePlayer;
                stopVideoRecord();
                preview = boundPreview;
                prePlayer = boundPlayer;
                break;
            default:
                return false;
        }
        /*
        加解码器
         */
        _useMediaCodec = -1;
        if(_useMediaCodec>0){//用mediacode的编码
            HDNetHelper.getInstance().setUserMediaCodec(_useMediaCodec);
        }
        else{
            // The native encoder for your own stream is registered with the network helper as its
            // output target.
            HDVideoCodecNativeHelper.getInstance().newCodecProcess(_userId,_roomId,
                    HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE,HDNetHelper.getInstance());
        }
        // Audio encoding for video recording uses the final argument 1, unlike 0 in
        // startAudioRecord.
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE,
                _sampleRate,_userId,_roomId,_audioBitRate,HDNetHelper.getInstance(),1);
        // Callbacks are attached before either recorder starts, here or later in bindPreview.
        HDVideoRecorder.getInstance().setDataCallback(HDNetHelper.getInstance());//_userId，_roomId的值会在每次start时都更新
        HDAudioRecorder.getInstance(_sampleRate).addListener(HDNetHelper.getInstance());
        // The state becomes VIDEORECORD even when capture is deferred, so a stop or a restart
        // treats the pending recording as active.
        _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_VIDEORECORD;
        // When no preview is bound, encoders and callbacks are ready but capture waits; the false
        // result means deferred, and bindPreview starts it.
        if(prePlayer==null||preview==null) {
            _needRecord = true;
            return false;
        }
        HDVideoRecorder.getInstance().startRecord(preview, prePlayer);
        HDAudioRecorder.getInstance(_sampleRate).startRecord();
        return true;
    }

    public void stopVideoRecord() {
        // Both recorders are stopped and both encoders for _userId are deleted whatever the state;
        // startAudioRecord calls this when switching away from video.
        HDVideoRecorder.getInstance().stopRecord();
        HDAudioRecorder.getInstance(_sampleRate).stopRecord();
        if(_userId!=null) {
            HDVideoCodecNativeHelper.getInstance().delCodecProcess(_userId);
            HDAudioCodecNativeHelper.getInstance().delCodecProcess(_userId);
        }
        // The state is reset only from VIDEORECORD, so calling this during audio-only recording
        // leaves AUDIORECORD in place.
        if (_currentStatus == HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_VIDEORECORD) {
            _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_UNDOING;
        }
        if(_needRecord){
            _needRecord = false;
        }
        // Dropping the preview means a later startVideoRecord defers until bindPreview runs again,
        // except in the restart path above, which restores both.
        preview = null;
        prePlayer = null;
    }

    /*
    开始播放视频流（含音频），不在列表中的流会被停止
     */
    public void startVideoPlay(String roomId,ArrayList<String> users,String myId ) {
        String roomR = _appIdAes+"_"+roomId;
        if(_userId==null||myId.compareTo(_userId)!=0) {
            _userId = myId;
            HDNetHelper.getInstance().setMyId(_userId);
        }
        if(_currentListenRoom==null||_currentListenRoom.compareTo(roomR)!=0) {
            _currentListenRoom = roomR;
            HDNetHelper.getInstance().changeRoom(roomR);
            stopAndClearAll();
        }
        // Same deferred-removal pattern as the audio list version, but the decoders are deleted
        // only when stopVideoPlay reports the entry can go.
        ArrayList<String> delList = new ArrayList<>();
        if(_streamMap.size()>0) {
            for (String key : _streamMap.keySet()) {
                if (!users.contains(key)) {//要清除的键值
                    if (_streamMap.get(key).stopVideoPlay()) {//需要移除key的记录
                        delList.add(key);
                        HDAudioCodecNativeHelper.getInstance().delCodecProcess(key);
                        HDVideoCodecNativeHelper.getInstance().delCodecProcess(key);
                    }
                }
            }
            if (delList.size() > 0) {
                for (int pos = 0; pos < delList.size(); pos++) {
                    _streamMap.remove(delList.get(pos));
                }
            }
        }
        for (int i=0; i<users.size(); i++) {//播放play作为参数的所有的user的
            if(users.get(i).compareTo(myId)==0){
                Log.e("hd-mediaModule", "the userId that want to play is equal to myId :"+myId);
                continue;
            }
            if (!_streamMap.containsKey(users.get(i))) {
                _streamMap.put(users.get(i), new HDStreamElement(users.get(i)));//开始播放----创建播放的元素
            }
            // Nothing happens for users already in a video state. An audio-only user has audio
            // stopped and its decoder deleted, then gets video and audio decoders (final argument
            // 1) and startVideoPlay.
            if(_streamMap.get(users.get(i)).getCurrentStatus()!= HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY&&
                    _streamMap.get(users.get(i)).getCurrentStatus()!=HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {//视频没开
                if(_streamMap.get(users.get(i)).getCurrentStatus()== HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
                    _streamMap.get(users.get(i)).stopAudioPlay();
                    HDAudioCodecNativeHelper.getInstance().delCodecProcess(users.get(i));
                }
                HDVideoCodecNativeHelper.getInstance().newCodecProcess(users.get(i), roomR,
                        HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE, HDNetHelper.getInstance());
                HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                        _sampleRate, users.get(i), roomR, _audioBitRate, HDNetHelper.getInstance(), 1);
                _streamMap.get(users.get(i)).startVideoPlay();
            }
        }
    }

    /**
     * Single-user form: other users are untouched unless the room changes, and a request for your
     * own id returns before the room check.
     */
    public void startVideoPlay(String roomId,String userId,String myId ) {
        String roomR = _appIdAes+"_"+roomId;
        if(_userId==null||myId.compareTo(_userId)!=0) {
            _userId = myId;
            HDNetHelper.getInstance().setMyId(_userId);
        }
        if(userId.compareTo(myId)==0){
            Log.e("hd-mediaModule", "the userId that want to play is equal to myId :"+myId);
            return;
        }
        if(_currentListenRoom==null||_currentListenRoom.compareTo(roomR)!=0) {
            _currentListenRoom = roomR;
            HDNetHelper.getInstance().changeRoom(roomR);
            stopAndClearAll();
        }
        if (!_streamMap.containsKey(userId)) {
            _streamMap.put(userId, new HDStreamElement(userId));//开始播放----创建播放的元素
        }
        // Audio-only playback is torn down first, so the video branch below starts from a
        // non-audio state.
        if(_streamMap.get(userId).getCurrentStatus()== HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {//有音频
            HDAudioCodecNativeHelper.getInstance().delCodecProcess(userId);//停止音频解码器
            _streamMap.get(userId).stopAudioPlay();//停止对音频流的播放
        }
        // Both decoders and video playback start only when the user is not already in a video
        // state, so repeated calls are no-ops.
        if(_streamMap.get(userId).getCurrentStatus()!= HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY&&
                _streamMap.get(userId).getCurrentStatus()!=HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {//视频没开
            _useMediaCodec = -1;
            HDVideoCodecNativeHelper.getInstance().newCodecProcess(userId, roomR,
                    HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE, HDNetHelper.getInstance());
            HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                    _sampleRate, userId, roomR, _audioBitRate, HDNetHelper.getInstance(), 1);
            _streamMap.get(userId).startVideoPlay();
        }
    }

    /**
     * This variant takes no own id and leaves _userId unchanged; a room mismatch clears every
     * stream, as in the other play methods.
     */
    public void stopVideoPlay(String roomId,String userId) {
        String roomR = _appIdAes+"_"+roomId;
        if(_currentListenRoom==null||_currentListenRoom.compareTo(roomR)!=0) {
            _currentListenRoom = roomR;
            HDNetHelper.getInstance().changeRoom(roomR);
            stopAndClearAll();
        }
        if (_streamMap.containsKey(userId)) {
            // Decoders are deleted only for entries in a video state; the entry is removed only
            // when stopVideoPlay returns true.
            if(_streamMap.get(userId).getCurrentStatus()== HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY||
                    _streamMap.get(userId).getCurrentStatus()==HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {
                HDAudioCodecNativeHelper.getInstance().delCodecProcess(userId);
                HDVideoCodecNativeHelper.getInstance().delCodecProcess(userId);
            }
            if (_streamMap.get(userId).stopVideoPlay())
                _streamMap.remove(userId);
        }
    }

    /**
     * Unlike stopAudioPlay(), only entries whose stopVideoPlay returns true are removed; the rest
     * stay in the map.
     */
    public void stopVideoPlay() {
        ArrayList<String> delList = new ArrayList<>();
        for (String key : _streamMap.keySet()) {
            if(_streamMap.get(key).getCurrentStatus()== HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY||
                    _streamMap.get(key).getCurrentStatus()==HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {
                HDAudioCodecNativeHelper.getInstance().delCodecProcess(key);
                HDVideoCodecNativeHelper.getInstance().delCodecProcess(key);
            }
            if(_streamMap.get(key).stopVideoPlay()){
                delList.add(key);
            }
        }
        if(delList.size()>0) {
            for (int pos = 0; pos < delList.size(); pos++) {
                _streamMap.remove(delList.get(pos));
            }
        }
    }

    /**
     * Callback given to HDRoomStatusHelper through setRoomStatusListener; it receives a room key,
     * a stream id, whether the stream is video, an in/out flag and an HDEvent.
     */
    public interface HDRoomStatusListener {
        void roomStatusChanged(String roomUniId, String streamId, boolean isVideo, boolean isIn, HDEvent event);
    }

    /*
    为userId的流绑定播放用的GLSurfaceView
     */
    public void bindViewToUserId(String userId,GLSurfaceView surfaceView,float aspectRatio){
        // A new player is built on each call from the current sample rate, video latencies and
        // size. An element is created when missing, so a view can be bound before playback starts.
        HDVideoPlayer tempPlayer = new HDVideoPlayer(_sampleRate, _videoPlayLatency, _videoMaxLatency, _videoWidth, _videoHeight,
                surfaceView, aspectRatio,false,userId);
        if(!_streamMap.containsKey(userId)){
            _streamMap.put(userId, new HDStreamElement(userId));
        }
        _streamMap.get(userId).setPlayer(tempPlayer);
        // GLSurfaceView needs the ES 2 context version set before setRenderer, which it accepts
        // only once, so each view can be bound only once.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(tempPlayer.getRender());

    }

    /**
     * The preview player is built with the flag true and the current _userId, so binding after a
     * record start carries the recording user.
     */
    public void bindPreview(SurfaceView surfaceView,GLSurfaceView glSurfaceView,float aspectRatio){
        preview = surfaceView;
        prePlayer = new HDVideoPlayer(_sampleRate, _videoPlayLatency, _videoMaxLatency, _videoWidth, _videoHeight,
                glSurfaceView, aspectRatio,true,_userId);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(prePlayer.getRender());
        // A recording that startVideoRecord deferred begins here, and the flag is cleared so a
        // later bind does not start capture a second time.
        if(_needRecord){
            HDVideoRecorder.getInstance().startRecord(preview, prePlayer);
            HDAudioRecorder.getInstance(_sampleRate).startRecord();
            _needRecord = false;
        }
    }

    /**
     * Returns the recorder's result unchanged.
     */
    public int changeCameraPosition(){
        return HDVideoRecorder.getInstance().changeCameraFacing();
    }

    public void changeTorchStatus(){
        HDVideoRecorder.getInstance().changeFlash();
    }

    /**
     * The input is in kbps and must be 1 to 99; for example 32 stores 32000, while 0 or 150 are
     * ignored without notice. Only codecs created afterwards use the new value.
     */
    public void setAudioBitRate(int audioBitRate) {
        if(audioBitRate>0&&audioBitRate<100)
            _audioBitRate = audioBitRate*1000;
    }

    /**
     * Accepts 1 to 999 kbps and stores bits per second; for example 500 stores 500000.
     */
    public void setVideoBitRate(int videoBitRate) {
        if(videoBitRate>0&&videoBitRate<1000)
            _videoBitRate = videoBitRate*1000;
    }

    /**
     * The bounds are exclusive, and out-of-range values keep the previous setting without any
     * error.
     */
    public void setAudioPlayLatency(float playLatency) {
        if(playLatency>0&&playLatency<10)
            _audioPlayLatency = playLatency;
    }

    public void setAudioMaxLatency(float maxLatency) {
        if(maxLatency>0&&maxLatency<100)
            _audioMaxLatency = maxLatency;
    }

    /**
     * Video latencies are read only when a player is built, so a change affects later bind calls,
     * not players that already exist.
     */
    public void setVideoPlayLatency(float playLatency) {
        if(playLatency>0&&playLatency<20)
            _videoPlayLatency = playLatency;
    }

    public void setVideoMaxLatency(float maxLatency) {
        if(maxLatency>0&&maxLatency<200)
            _videoMaxLatency = maxLatency;
    }

    /**
     * An unknown user yields 0, so a caller cannot tell silence from a missing stream.
     */
    public float getCurrentVolumes(String userId){
        if(_streamMap.containsKey(userId)) {//存在有该userid的键值
            return _streamMap.get(userId).getCurrentVolumes();
        }
        return 0;
    }

    public float getBufferTime(String userId) {
        if(_streamMap.containsKey(userId)) {//存在有该userid的键值
            return _streamMap.get(userId).getBufferTime();
        }
        return 0;
    }

    /**
     * Entries in any state other than NOTPLAY have both decoders deleted; every entry then gets
     * both stop calls and the map is emptied, whatever those calls return.
     */
    private void stopAndClearAll(){
        if(_streamMap.size()>0) {
            for (String key : _streamMap.keySet()) {
                if(_streamMap.get(key).getCurrentStatus()!= HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_NOTPLAY) {//停止解码器
                    HDAudioCodecNativeHelper.getInstance().delCodecProcess(key);
                    HDVideoCodecNativeHelper.getInstance().delCodecProcess(key);
                }
                _streamMap.get(key).stopAudioPlay();
                _streamMap.get(key).stopVideoPlay();
            }
        }
        _streamMap.clear();
    }

    /**
     * Only UNDOING, AUDIORECORD and VIDEORECORD are assigned in this class; any other value makes
     * the start methods return false.
     */
    private enum  HDMediaModuleStatus {
        HD_MEDIA_MODULE_STATUS_UNINIT,//设备检测中/未初始化
        HD_MEDIA_MODULE_STATUS_UNDOING,//无事可做
        HD_MEDIA_MODULE_STATUS_AUDIORECORD,//音频
        HD_MEDIA_MODULE_STATUS_VIDEORECORD//视频
    }

    /**
     * For each stream the audio buffer time is reported under the listened room and app id; the
     * video frame value and both timestamps are added only for streams where isVideoPlay is true.
     */
    protected void getAllStatus(){//可获取状态
        float val;
        if(_streamMap.size()>0) {
            for (String key : _streamMap.keySet()) {
                val = _streamMap.get(key).getBufferTime();
                HDRoomStatusHelper.getInstance().setStatusPoints("media.audioBufferTime", val, _userId, key, _currentListenRoom,_appId);
                if(_streamMap.get(key).isVideoPlay()){
                    val = _streamMap.get(key).getVideoFrame();
                    HDRoomStatusHelper.getInstance().setStatusPoints("meida.videoBufferTime", val, _userId, key, _currentListenRoom,_appId);
                    val = _streamMap.get(key).getAudioTimeStamp();
                    HDRoomStatusHelper.getInstance().setStatusPoints("media.audioTimeStamp", val, _userId, key, _currentListenRoom,_appId);
                    val = _streamMap.get(key).getVideoTimeStamp();
                    HDRoomStatusHelper.getInstance().setStatusPoints("media.videoTimeStamp", val, _userId, key, _currentListenRoom,_appId);
                }
            }
        }
        else{
            Log.d("hd-getallstatus", "_streamMap is empty");
        }
    }

}
