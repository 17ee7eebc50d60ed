/*
 * Captures camera preview frames as NV21 at a fixed 640x480, crops and rotates each into a 480x360
 * planar YUV 4:2:0 frame, and passes it to an HDVideoPlayer for preview and to an optional data
 * callback with a microsecond timestamp. startRecord schedules run() on a one-thread executor 100
 * ms later. run opens the camera on the view's surface and starts the player, and the camera then
 * feeds frames to onPreviewFrame, which calls cutFrame. The sensor orientation read when a camera
 * is opened is kept in currentOrientation and selects how cutFrame rotates. stopRecord and
 * changeCameraFacing do nothing while holder is null, and changeFlash does nothing while _camera
 * is null.
 */
package hd.hdmedia;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The single shared instance is both the preview callback registered with the camera and the task
 * that startRecord schedules.
 */
class HDVideoRecorder implements Camera.PreviewCallback, Runnable {

	/**
	 * Receives each cropped frame of outWidth*outHeight*3/2 bytes, with a timestamp in
	 * microseconds since the first frame plus 100000.
	 */
	public interface HDVideoRecordDataCallback {
		void videoRecordDataCallback(byte[] data, long timestamp);
	}

	// singleton instance
	private static final HDVideoRecorder _hdvideoRecorder = new HDVideoRecorder();

	public static HDVideoRecorder getInstance() {
		return _hdvideoRecorder;
	}

	/**
	 * Defaults of a 0,0 crop origin and 480x360 output make cutFrame keep the top-left region of
	 * the rotated sensor image; the back camera is the starting facing.
	 */
	private HDVideoRecorder() { // always be singleton instance
		videoRawWidth = 640;
		videoRawHeight = 480;
		xPos = 0;
		yPos = 0;
		outWidth = 480;
		outHeight = 360;
		holder = null;
		_camera = null;
		_callback = null;
		flashOn = false;
		isRecording = 0;
		currentFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * Size of the NV21 buffers the camera delivers; initCamera and facingChanged request exactly
	 * this preview size, and every index in cutFrame assumes it.
	 */
	protected int videoRawWidth;  //sensor的宽高固定为 640x480，沿用
	protected int videoRawHeight;
	/**
	 * Crop origin: in the 90 and 270 cases xPos counts along raw rows and yPos along raw columns,
	 * in 0 and 180 the reverse; chroma reads use halved or added offsets, so even values keep them
	 * on whole V/U pairs.
	 */
	protected int xPos;
	protected int yPos;
	protected int outWidth;
	protected int outHeight;
	/**
	 * Sensor orientation in degrees of the camera last opened; cutFrame handles only 0, 90, 180
	 * and 270.
	 */
	private int currentOrientation;

	private SurfaceView preView;
	private SurfaceHolder holder;
	private Camera _camera;
	private HDVideoPlayer _previewPlay;//camera preview flush

	private long frameCount;
	private long lastTime;
	private long lastTimeS;
	private int fps;
	private int fpsC;

	/**
	 * A negative value means no frame yet, so the next frame becomes time zero.
	 */
	private long startTime = -1;
	private HDVideoRecordDataCallback _callback;

	private int currentFacing;
	private boolean flashOn;
	private int isRecording; // 0:stopped, 1:recording, 2:preparing

	private ScheduledExecutorService recordScheduler;

	@Override
	public void run() {//recording executor. don't block the main thread.
		// Proceeds only if still preparing; a stopRecord within the 100 ms delay sets isRecording
		// to 0 and makes this a no-op.
		if(isRecording == 2) {
			isRecording = 1;
			// Setting holder here is what lets changeCameraFacing and stopRecord act on this
			// session.
			holder = preView.getHolder();
			initCamera(holder);
			_previewPlay.startPlay();
		}
	}

	// start video record
	public void startRecord(SurfaceView surface, HDVideoPlayer vPlayer) {
		isRecording = 2;
		preView = surface;
		_previewPlay = vPlayer;
		// Resetting startTime restarts the next session's timestamps at 100000.
		startTime = -1;

		//delay 100ms for ensure video record.
		recordScheduler = Executors.newScheduledThreadPool(1);
		recordScheduler.schedule(this, 100, TimeUnit.MILLISECONDS); //single thread for execute the plan.
	}

	// change camera facing. return the current facing
	protected int changeCameraFacing() {
		// A null holder means no active session, so the camera is left alone and the back facing
		// is reported.
		if (holder == null)
			return Camera.CameraInfo.CAMERA_FACING_BACK;

		if (currentFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			currentFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			currentFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		// The camera is reopened on the same holder with the new facing.
		facingChanged(holder, currentFacing);
		return currentFacing;
	}

	// stop video record
	public void stopRecord() {
		isRecording = 0; // also cancels a start whose camera is not open yet
		if(holder == null)
			return;
		// Releasing the camera first detaches the preview callback before the player is stopped.
		stopCamera();
		holder =null;

		_previewPlay.stopPlay();

	}

	// change the flashlight
	protected void changeFlash() {
		if (_camera == null) {
			return;
		}

		if (flashOn) {
			Camera.Parameters parameters = _camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			_camera.setParameters(parameters);
			flashOn = false;
		} else {
			// Torch is set only on the back camera; with the front camera nothing changes and
			// flashOn stays false.
			if (currentFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				Camera.Parameters parameters = _camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				_camera.setParameters(parameters);
				flashOn = true;
			}
		}
	}

	// set data callback
	public void setDataCallback(HDVideoRecordDataCallback videoCallback) {
		_callback = videoCallback;
	}

	// set surface
	public void setSurface(SurfaceView preView) {
		// Only stores the holder; a non-null holder lets changeCameraFacing reopen the camera.
		holder = preView.getHolder();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// Camera.open() with no argument opens the first back-facing camera; if it throws,
			// _camera stays null and no preview starts.
			_camera = Camera.open();
			Log.i("Camera", "surface open");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			_camera.setPreviewDisplay(surfaceHolder);
			Camera.Parameters parameters = _camera.getParameters();
			List<Integer> suppf = parameters.getSupportedPreviewFormats();
			// NV21 is the layout cutFrame expects: a W*H luma plane followed by half-resolution
			// rows of interleaved V,U byte pairs.
			parameters.setPreviewFormat(ImageFormat.NV21);
			List<int[]> suppFps = parameters.getSupportedPreviewFpsRange();
			List<Camera.Size> supSize = parameters.getSupportedPreviewSizes();
			List<Camera.Size> supPictureSize = parameters.getSupportedPictureSizes();
			List<Camera.Size> supVideoSize = parameters.getSupportedVideoSizes();
			Log.i("wz-videoRecord", "sup preview formates:" + suppf.toString());
			Log.i("wz-videoRecord", "sup preview fps : " + suppFps.toString());
			Log.i("wz-videoRecord", "sup preview size : " + supSize.toString());
			parameters.setPreviewSize(videoRawWidth, videoRawHeight);
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			_camera.setParameters(parameters);
			_camera.setPreviewCallback(this);

			// display orientation follows the back camera's sensor orientation
			int numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int defaultCameraId = 0;//后置id
			// Finds the first back-facing camera, falling back to id 0 if none reports that
			// facing.
			for(int i = 0;i < numberOfCameras;i++){
				Camera.getCameraInfo(i, cameraInfo);
				if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ){
					defaultCameraId = i;
					break;
				}
			}
			Camera.getCameraInfo(defaultCameraId, cameraInfo);
			int result = 0;
			int degrees =0;//TODO 这里应该是详细检测机型的degree
			switch(degrees){
				case Surface.ROTATION_0:degrees = 0;break;
				case Surface.ROTATION_90:degrees = 90;break;
				case Surface.ROTATION_180:degrees = 180;break;
				case Surface.ROTATION_270:degrees = 270;break;
			}
			// Read here so cutFrame rotates frames to match the camera just opened.
			currentOrientation = cameraInfo.orientation; //这个orientation，是当前摄像头和屏幕的角度差
			// With degrees at 0, a back camera with orientation 90 gets display orientation 90,
			// while a front camera with orientation 270 gets (360-270)%360 = 90, mirroring the
			// front image.
			if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				result = (cameraInfo.orientation + degrees)%360;
				result = (360 - result)%360;
			}else{
				result = (cameraInfo.orientation - degrees + 360)%360;
			}
			_camera.setDisplayOrientation(result);

			_camera.startPreview();

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

	}

	protected void facingChanged(SurfaceHolder surfaceHolder, int facing) {
		try {
			// The current camera is released first, since Camera.open fails on a camera that is
			// still held.
			stopCamera();
			int cameraCount = Camera.getNumberOfCameras();
			for(int i = 0; i < cameraCount; i++ ){//强制用某facing的摄像头
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, cameraInfo);
				// If no camera has the requested facing, _camera stays null, setPreviewDisplay
				// throws, and the catch below logs it with no camera open.
				if(cameraInfo.facing == facing){
					_camera = Camera.open(i);
				}
			}
			_camera.setPreviewDisplay(surfaceHolder);
			Camera.Parameters parameters = _camera.getParameters();
			List<Integer> suppf = parameters.getSupportedPreviewFormats();
			parameters.setPreviewFormat(ImageFormat.NV21);
			List<int[]> suppFps = parameters.getSupportedPreviewFpsRange();
			List<Camera.Size> supSize = parameters.getSupportedPreviewSizes();
			List<Camera.Size> supPictureSize = parameters.getSupportedPictureSizes();
			List<Camera.Size> supVideoSize = parameters.getSupportedVideoSizes();
			Log.i("wz-videoRecord", "sup preview formates:" + suppf.toString());
			Log.i("wz-videoRecord", "sup preview fps : " + suppFps.toString());
			Log.i("wz-videoRecord", "sup preview size : " + supSize.toString());
			parameters.setPreviewSize(videoRawWidth, videoRawHeight);
			_camera.setParameters(parameters);
			_camera.setPreviewCallback(this);

			// display orientation follows the selected camera's sensor orientation
			int numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int defaultCameraId = 0;
			// Orientation is taken from the first camera with the requested facing.
			for(int i = 0;i < numberOfCameras;i++){
				Camera.getCameraInfo(i, cameraInfo);
				if(cameraInfo.facing == facing){
					defaultCameraId = i;
					break;
				}
			}
			Camera.getCameraInfo(defaultCameraId, cameraInfo);
			int result = 0;
			currentOrientation = cameraInfo.orientation; //这个orientation是当前摄像头和屏幕的角度差
			int degrees =0;//TODO 这里应该是详细检测机型的degree
			switch(degrees){
				case Surface.ROTATION_0:degrees = 0;break;
				case Surface.ROTATION_90:degrees = 90;break;
				case Surface.ROTATION_180:degrees = 180;break;
				case Surface.ROTATION_270:degrees = 270;break;
			}
			if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				result = (cameraInfo.orientation + degrees)%360;
				result = (360 - result)%360;
			}else{
				result = (cameraInfo.orientation - degrees + 360)%360;
			}
			_camera.setDisplayOrientation(result);

			_camera.startPreview();

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	// stop camera
	private void stopCamera() {
		if (_camera != null) {
			// Clearing the callback first stops onPreviewFrame from running while the camera is
			// stopped and released.
			_camera.setPreviewCallback(null);
			_camera.stopPreview();
			_camera.lock();
			_camera.release();
		}
		// Always nulled so later null checks see that no camera is held.
		_camera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		long nowTime = System.currentTimeMillis();
		nowTime *= 1000;
		if (startTime < 0) {
			startTime = nowTime;
		}
		// Milliseconds times 1000 give microseconds; the first frame gets 100000, and a frame 40
		// ms later gets 140000.
		nowTime = (nowTime - startTime) + 100000;

		// One new array per frame is shared by the player and the callback.
		byte[] dataCuted = cutFrame(data);
		if (_previewPlay != null) {
			_previewPlay.pushVideo(dataCuted, 0);
		}
		if (_callback != null)
			_callback.videoRecordDataCallback(dataCuted, nowTime);
	}

	/*
		通过orientation，取得x，y，宽高，并且对帧数据进行裁剪
		#PreviewCallback#onPreviewFrame():This calls back the camera sensor source size 640x480.
	*/
	private byte[] cutFrame(byte[] rawData) {
		// With 480x360 this is 259200 bytes: 172800 luma, then a 43200-byte plane at 172800 and
		// another at 216000; a Java array starts zero-filled.
		byte[] cutedFrame = new byte[(int) (outHeight*outWidth*1.5)];
		//以下的运算都依赖outWidth,outHeight，即最终裁剪出来的宽高，不再考虑width和height
		switch(currentOrientation) {
			// With 0 offsets, output pixel (0,0) comes from raw row 479, column 0; output row i
			// reads raw column yPos+i from bottom to top. In chroma, the odd byte of each NV21
			// pair (U) fills the first plane and the even byte (V) the second.
			case 90:
				for (int i = 0; i < outHeight; i++) {
					for (int j = 0; j < outWidth; j++) {
						cutedFrame[i * outWidth + j] = rawData[(videoRawHeight-xPos-j-1) * videoRawWidth +  yPos + i];
					}
				}
				for (int i = 0; i < outHeight / 2; i++) {
					for (int j = 0; j < outWidth / 2; j++) {
						cutedFrame[outHeight * outWidth + i * outWidth/2 + j] = rawData[videoRawWidth * videoRawHeight + (videoRawHeight/2-xPos/2-j-1)*videoRawWidth + i*2 + 1 + yPos];
						cutedFrame[outHeight * outWidth * 5 / 4 + i * outWidth / 2 + j] = rawData[videoRawWidth * videoRawHeight + (videoRawHeight/2-xPos/2-j-1)*videoRawWidth + i*2 + yPos];
					}
				}
				break;
			// With 0 offsets, output pixel (0,0) comes from raw row 0, column 639; output row i
			// reads raw column 639-yPos-i from top to bottom.
			case 270:
				for (int i = 0; i < outHeight; i++) {
					for (int j = 0; j < outWidth; j++) {
						cutedFrame[i * outWidth + j] = rawData[(xPos+j)*videoRawWidth + videoRawWidth-yPos-i-1];
					}
				}
				for (int i = 0; i < outHeight / 2; i++) {
					for (int j = 0; j < outWidth / 2; j++) {
						cutedFrame[outHeight * outWidth + i * outWidth/2 + j] = rawData[videoRawWidth * videoRawHeight + (xPos/2+j)*videoRawWidth + videoRawWidth-yPos-i*2 - 1];
						cutedFrame[outHeight * outWidth * 5 / 4 + i * outWidth / 2 + j] = rawData[videoRawWidth * videoRawHeight + (xPos/2+j)*videoRawWidth + videoRawWidth-yPos-i*2 - 2];
					}
				}
				break;
			// Both axes are reversed, so output pixel (0,0) comes from raw row 479, column 639
			// with 0 offsets.
			case 180:
				for (int i = 0; i < outHeight; i++) {
					for (int j = 0; j < outWidth; j++) {
						cutedFrame[i * outWidth + j] = rawData[(videoRawHeight-yPos-i-1)*videoRawWidth  + videoRawWidth-xPos-1-j];
					}
				}
				for (int i = 0; i < outHeight / 2; i++) {
					for (int j = 0; j < outWidth / 2; j++) {
						cutedFrame[outHeight * outWidth + i * outWidth/2 + j] = rawData[videoRawWidth*videoRawHeight + (videoRawHeight/2-yPos/2-i-1)*videoRawWidth  + videoRawWidth-xPos-j*2 - 1];
						cutedFrame[outHeight * outWidth * 5 / 4 + i * outWidth / 2 + j] = rawData[videoRawWidth*videoRawHeight + (videoRawHeight/2-yPos/2-i-1)*videoRawWidth  + videoRawWidth-xPos-j*2 - 2];
					}
				}
				break;
			// No rotation: each luma row is a straight copy of outWidth bytes starting at raw row
			// yPos+i, column xPos.
			case 0:
				for (int i = 0; i < outHeight; i++) {
					System.arraycopy(rawData, (yPos + i) * videoRawWidth + xPos, cutedFrame, i * outWidth, outWidth);
				}
				for (int i = 0; i < outHeight / 2; i++) {
					for (int j = 0; j < outWidth / 2; j++) {
						cutedFrame[outHeight * outWidth + i*outWidth/2 + j] = rawData[videoRawWidth*videoRawHeight + (i+yPos/2)*videoRawWidth + j*2 + 1 + xPos];
						cutedFrame[outHeight * outWidth * 5 / 4 + i*outWidth/2 + j] = rawData[videoRawWidth*videoRawHeight + (i+yPos/2)*videoRawWidth + j*2 + xPos];
					}
				}
				break;
			// Any other orientation is only logged, and the frame goes out all zeros.
			default:
				Log.e("wz-cutFrame", "currentOrientation is err value :" + currentOrientation);
		}
		return cutedFrame;
	}

}
