/*
 * Tracks one user's playback state and routes that user's incoming audio and video data to either
 * the shared audio player singleton or this stream's own video player. The status moves among not
 * playing, audio, video with a player, and video waiting for a player. The start and stop methods
 * move between these, shutting down the other output first. Starting video before a player is set
 * parks the stream in the waiting state, and a later setPlayer call starts it. The push methods
 * and stat getters switch on the status to pick a target, and give up or return zero when nothing
 * is playing.
 */
package hd.hdmedia;

class HDStreamElement {

    protected enum HDStreamStatus {
        HD_STREAM_STATUS_NOTPLAY,
        HD_STREAM_STATUS_AUDIOPLAY,
        HD_STREAM_STATUS_VIDEOPLAY,
        HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW
    }

    /**
     * Starts as not playing; every push and getter switches on this value to choose where to go.
     */
    private HDStreamStatus _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;

    /**
     * Set only by setPlayer and cleared after being stopped, so a later video start needs a fresh
     * setPlayer call to show anything.
     */
    private HDVideoPlayer _myPlayer;

    /**
     * Key passed to the shared audio player so its per-user calls reach this stream.
     */
    private String _userId;

    protected HDStreamElement(String userId) {
        this._userId = userId;
    }

    protected HDStreamStatus getCurrentStatus() {
        return _currentStatus;
    }

    /**
     * Does nothing when audio is already playing; a running video player is stopped and dropped
     * before audio starts for this user.
     */
    protected void startAudioPlay() {
        if (_currentStatus != HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
            if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
                _myPlayer.stopPlay();
                _myPlayer = null;
            }
            _currentStatus = HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY;
            HDAudioPlayer.getInstance().startPlay(_userId);
        }
    }

    /**
     * Returns true only if audio was playing and is now stopped; any other state is left
     * unchanged.
     */
    protected boolean stopAudioPlay() {
        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
            HDAudioPlayer.getInstance().stopPlay(_userId);
            _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops audio first if it was playing. With no player yet, the stream waits for setPlayer;
     * otherwise the held player starts at once.
     */
    protected void startVideoPlay() {
        if (_currentStatus != HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
            if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
                HDAudioPlayer.getInstance().stopPlay(_userId);
            }

            if (_myPlayer == null) {
                _currentStatus = HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW;
            } else {
                _myPlayer.startPlay();
                _currentStatus = HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY;
            }
        }
    }

    /**
     * Also succeeds from the waiting state, which has no player to stop; returns false when
     * neither video state is active.
     */
    protected boolean stopVideoPlay() {
        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
            _myPlayer.stopPlay();
            _myPlayer = null;
            _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;
            return true;
        } else if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {
            _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;
            return true;
        } else return false;
    }

    /**
     * Storing the player alone does not start it; only a pending video start triggers startPlay
     * here.
     */
    protected void setPlayer(HDVideoPlayer player) {
        _myPlayer = player;
        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {
            _myPlayer.startPlay();
            _currentStatus = HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY;
        }
    }

    /**
     * During video play, audio goes to the video player with its time stamp so both tracks share
     * one player; in other states the data is dropped.
     */
    protected void putAudio(byte[] data, long timeStamp) {
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                HDAudioPlayer.getInstance().pushData(data, _userId);
                break;
            case HD_STREAM_STATUS_VIDEOPLAY:
                _myPlayer.pushAudio(data, timeStamp);
                break;
        }
    }

    /**
     * Frames are discarded unless a video player is running, including while waiting for a view.
     */
    protected void putVideo(byte[] data, long timeStamp) {
        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
            _myPlayer.pushVideo(data, timeStamp);
        }
    }

    /**
     * Returns 0 when idle or still waiting for a player.
     */
    protected float getCurrentVolumes() {
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                return HDAudioPlayer.getInstance().getCurrentVolume(_userId);
            case HD_STREAM_STATUS_VIDEOPLAY:
                return _myPlayer.getCurrentVolume();
            default:
                return 0;
        }
    }

    protected float getBufferTime() {
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                return HDAudioPlayer.getInstance().getBufferTime(_userId);
            case HD_STREAM_STATUS_VIDEOPLAY:
                return _myPlayer.getBufferTime();
            default:
                return 0;
        }
    }

    protected int getVideoFrame() {
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                return 0;
            case HD_STREAM_STATUS_VIDEOPLAY:
                return _myPlayer.getVideoFrames();
            default:
                return 0;
        }
    }

    /**
     * Only the video player knows time stamps, so audio play reports 0 as well.
     */
    protected long getAudioTimeStamp() {
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                return 0L;
            case HD_STREAM_STATUS_VIDEOPLAY:
                return _myPlayer.getAudioTimeStamp();
            default:
                return 0L;
        }
    }

    protected long getVideoTimeStamp() {
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                return 0L;
            case HD_STREAM_STATUS_VIDEOPLAY:
                return _myPlayer.getVideoTimeStamp();
            default:
                return 0L;
        }
    }

    /**
     * False while waiting for a view, even though video has been requested.
     */
    protected boolean isVideoPlay() {
        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY)
            return true;
        else return false;
    }
}
