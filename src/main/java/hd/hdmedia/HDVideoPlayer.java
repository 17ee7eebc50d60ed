/*
 * Plays one remote stream: frames and PCM chunks go into an HDVideoBuffer, and after startPlay
 * three single-thread schedulers work on it. One draws the initial black frame once, one pops
 * video every 20 ms and renders it through GLFrameRenderer, and one feeds an AudioTrack one
 * _minBufferSize chunk per period. The first frame shown is reported through HDRoomStatusHelper,
 * and stopPlay tears down the schedulers and track so startPlay can run again.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// video player core
class HDVideoPlayer {

	private HDVideoBuffer videoBuffer;
	private AudioTrack audioTrack;
	private boolean isPlaying;
	private GLFrameRenderer _renderer;
	private int _videoWidth;
	private int _videoHight;
	private int _yLength;
	private int _uLength;
	private int _vLenght;
	private byte[] y;
	private byte[] u;
	private byte[] v;
	private boolean _isSemi;
	private boolean _videoOnly;
	private int _minBufferSize;
	private int _sampleRate;
	private boolean _firstVideo;
	private String _userId;

	private ScheduledExecutorService audioScheduler;
	private ScheduledExecutorService videoScheduler;
	private ScheduledExecutorService firstViewScheduler;
	private byte[] zeroBuffer;
	private volatile float _volume;

	public HDVideoPlayer(int sampleRate, float playLatency, float maxLatency, int videoWidth, int videoHight, GLSurfaceView surfaceView, float aspectRatio, boolean videoOnly, String userId) {
		_renderer = new GLFrameRenderer(surfaceView,aspectRatio);

		// If the platform rejects the format, 1280 bytes serve as both the track buffer size and
		// the size of each audio pop.
		_minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (_minBufferSize == AudioTrack.ERROR_BAD_VALUE || _minBufferSize == AudioTrack.ERROR || _minBufferSize <= 0)
			_minBufferSize = 1280;
		_sampleRate = sampleRate;
		videoBuffer = new HDVideoBuffer(sampleRate, playLatency, maxLatency, videoOnly);
		_videoHight = videoHight;
		_videoWidth = videoWidth;
		// Planes follow I420 layout, so 640x480 gives 307200 Y bytes and 76800 each for U and V,
		// 460800 per frame.
		_yLength = _videoHight * _videoWidth;
		_uLength = _yLength/4;
		_vLenght = _yLength/4;
		// The player's own flag starts false; the videoOnly argument is passed on only to the
		// buffer.
		_videoOnly = false;
		_isSemi = false;
		_firstVideo = true;
		_userId = userId;
		y = new byte[_yLength];
		u = new byte[_uLength];
		v = new byte[_vLenght];

		// Chroma at 0x80 (signed -128) with the zeroed Y plane makes y/u/v a black frame for
		// drawFirstView.
		for (int i = 0; i < _uLength; i++) {
			u[i] = -128;
			v[i] = -128;
		}

		zeroBuffer = new byte[_minBufferSize];
	}

	public GLFrameRenderer getRender() {
		return _renderer;
	}

	public void pushVideo(byte[] videoFrame, long timeStamp) {
		if (!_videoOnly) {
			videoBuffer.pushVideo(videoFrame, timeStamp);
		} else {
			// Here frames skip the buffer and are drawn at once from fresh plane arrays.
			if (_firstVideo) {
				HDRoomStatusHelper.getInstance().drawFirstFrame(_userId);
				_firstVideo = false;
			}
			this._renderer.update(_videoWidth, _videoHight);
			byte[] y = new byte[_yLength];
			byte[] u = new byte[_uLength];
			byte[] v = new byte[_vLenght];
			System.arraycopy(videoFrame, 0, y, 0, _yLength);
			System.arraycopy(videoFrame, _yLength, u, 0, _uLength);
			System.arraycopy(videoFrame, _yLength + _uLength, v, 0, _vLenght);
			if (_renderer != null)
				_renderer.update(y, u, v);
			y = null;
			u = null;
			v = null;
		}
	}

	public void pushAudio(byte[] audioData, long timeStamp) {
		if (_videoOnly) return;
		videoBuffer.pushAudio(audioData, timeStamp);
	}

	public void startPlay() {

		if (isPlaying) return;

		isPlaying = true;
		_renderer.update(_videoWidth, _videoHight);
		firstViewScheduler = Executors.newScheduledThreadPool(1);
		firstViewScheduler.schedule(drawFirstView, 50, TimeUnit.MILLISECONDS);

		videoScheduler = Executors.newScheduledThreadPool(1);
		// With a fixed delay, each pop starts 20 ms after the previous draw ends, so a slow draw
		// pushes later frames back.
		videoScheduler.scheduleWithFixedDelay(videoLoop, 100, 20, TimeUnit.MILLISECONDS);

		if (!_videoOnly) {

			// Any existing track is released before a new one is made.
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, _minBufferSize, AudioTrack.MODE_STREAM);
				Log.d("hdplayer", "after new_+_+_+_+_+_+_+_+_+_+_+_+");
			} catch (Exception e) {
				Log.d("hdplayer", e.getMessage());
				isPlaying = false;//no audio track: stop what has started
				firstViewScheduler.shutdown();
				videoScheduler.shutdown();
				return;
			}

			audioTrack.play();
			// The period is how long one chunk plays: 1280 bytes at 16000 Hz last 1280 * 500 /
			// 16000 = 40 ms. Integer division must leave at least 1 ms, or scheduleAtFixedRate
			// throws.
			audioScheduler = Executors.newScheduledThreadPool(1);
			// 定时触发播放并请求音频数据  之所以500, 是因为要保证不完全播完的数据长度小于播放长度可以满足，只有这样才能创造一个必然写入的空间
			audioScheduler.scheduleAtFixedRate(audioLoop, 0, _minBufferSize * 500 / _sampleRate, TimeUnit.MILLISECONDS);
		}
	}

	public void stopPlay() {
		if (isPlaying) {
			isPlaying = false;
			// Resetting _firstVideo makes the next start report its first frame again.
			_firstVideo = true;
			firstViewScheduler.shutdown();
			firstViewScheduler = null;
			audioScheduler.shutdown();
			audioScheduler = null;
			videoScheduler.shutdown();
			videoScheduler = null;
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	protected float getCurrentVolume() {
		return _volume;
	}

	protected float getBufferTime() {
		// Converts queued bytes to seconds, so 32000 bytes at 16000 Hz is 1.0 s.
		return videoBuffer.getAudioBufferTime() / (float) (_sampleRate * 2);
	}

	protected int getVideoFrames() {
		return videoBuffer.getVideoFramesCount();
	}

	protected long getAudioTimeStamp() {
		return videoBuffer.getAudioCurrentTimeStamp();
	}

	protected long getVideoTimeStamp() {
		return videoBuffer.getVideoCurrentTimeStamp();
	}

	private Runnable audioLoop = new Runnable() {
		@Override
		public void run() {
			// Each tick writes _minBufferSize bytes of audio or silence, feeding the track at the
			// rate it plays.
			byte[] buffer = videoBuffer.popAudio(_minBufferSize);
			if (buffer != null) {
				 int writeReturn = audioTrack.write(buffer,0, buffer.length);
				 _volume = HDAudioElement.getVolume(buffer, buffer.length);
				 if (writeReturn != buffer.length) {
				 	Log.d("hdplayer- write err", "err code is " + writeReturn);
				 }
			} else {
				// 写入0数据，保证播放可持续进行
				audioTrack.write(zeroBuffer, 0, _minBufferSize);
				_volume = 0;
			}
		}
	};

	private Runnable drawFirstView = new Runnable() {
		@Override
		public void run() {
			if (_renderer != null)
				_renderer.update(y, u, v);
		}
	};

	/**
	 * get yuv from the video buffer, then draw this yuv on the GLSurfaceView
	 */
	private Runnable videoLoop = new Runnable() {
		@Override
		public void run() {
			// 复制了一个yuvBuf
			byte[] yuvBuf = videoBuffer.popVideo();

			// 如果出现视频没有数据，放弃该操作，不考虑黑桢固定住
			if (yuvBuf != null) {
				// Frames whose size does not match the I420 layout are skipped and do not count as
				// the first frame.
				if (yuvBuf.length != _yLength + _uLength + _vLenght) {
					Log.d("hdplayer-videoloop", "yuv buffer size is err, is " + yuvBuf.length);
					return;
				}
				if (_firstVideo) {
					HDRoomStatusHelper.getInstance().drawFirstFrame(_userId);
					_firstVideo = false;
				}
				// The shared y, u and v arrays are overwritten each frame and are also read by
				// drawFirstView.
				System.arraycopy(yuvBuf, 0, y, 0, _yLength);
				System.arraycopy(yuvBuf, _yLength, u, 0, _uLength);
				System.arraycopy(yuvBuf, _yLength + _uLength, v, 0, _vLenght);
				if (_renderer != null)
					_renderer.update(y, u, v);
			}
		}
	};
}
