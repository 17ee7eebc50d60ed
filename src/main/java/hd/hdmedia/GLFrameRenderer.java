/*
 * Shows decoded I420 video on a GLSurfaceView. update(width, height) must run before the first
 * update(y, u, v), because the plane buffers only exist after it. update(y, u, v) copies a frame
 * into the planes under the object lock. onDrawFrame, on the GL thread, reads the planes under the
 * same lock, uploads them as three textures and draws one quad into the viewport set by
 * onSurfaceChanged. _hasFrame is shared between the two threads and stops drawing until a frame of
 * the current size has arrived.
 */
package hd.hdmedia;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// draws the latest I420 frame: three luminance textures, converted to RGB in the fragment shader
class GLFrameRenderer implements GLSurfaceView.Renderer {

	/**
	 * passes each corner's position and texture coordinate straight through to the fragment
	 * shader.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 vPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 tc;\n" +
			"void main() {\n" +
			"  gl_Position = vPosition;\n" +
			"  tc = aTexCoord;\n" +
			"}\n";

	/**
	 * expands studio-range luma, so a Y sample of 0.0625 gives 0 (black), and centres U and V on
	 * zero before the matrix turns them into RGB.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D tex_y;\n" +
			"uniform sampler2D tex_u;\n" +
			"uniform sampler2D tex_v;\n" +
			"varying vec2 tc;\n" +
			"void main() {\n" +
			"  float y = 1.164 * (texture2D(tex_y, tc).r - 0.0625);\n" +
			"  float u = texture2D(tex_u, tc).r - 0.5;\n" +
			"  float v = texture2D(tex_v, tc).r - 0.5;\n" +
			"  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
			"}\n";

	/**
	 * corners for a triangle strip in the order bottom-left, bottom-right, top-left, top-right,
	 * covering the whole viewport.
	 */
	private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	/**
	 * t runs opposite to y, so the first row of each plane is drawn at the top of the quad.
	 */
	private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

	private GLSurfaceView _targetView;
	private float _aspectRatio;
	int _videoWidth;
	int _videoHeight;
	ByteBuffer _yPlane;
	ByteBuffer _uPlane;
	ByteBuffer _vPlane;
	private boolean _hasFrame;
	private int _program;
	private int[] _textures = new int[3];
	private FloatBuffer _vertexBuffer;
	private FloatBuffer _texBuffer;

	public GLFrameRenderer(GLSurfaceView view, float aspectRatio) {
		_targetView = view;
		_aspectRatio = aspectRatio;
		_vertexBuffer = floatBuffer(VERTICES);
		_texBuffer = floatBuffer(TEX_COORDS);
	}

	// sizes the three planes when the frame size changes
	public synchronized void update(int width, int height) {
		// the null check makes the first call allocate even when the size equals the initial 0x0.
		if (width == _videoWidth && height == _videoHeight && _yPlane != null) {
			return;
		}
		_videoWidth = width;
		_videoHeight = height;
		// for 640x480, Y gets 307200 bytes and U and V get 76800 each.
		_yPlane = ByteBuffer.allocateDirect(width * height);
		_uPlane = ByteBuffer.allocateDirect(width * height / 4);
		_vPlane = ByteBuffer.allocateDirect(width * height / 4);
		// the old frame no longer matches the new size, so nothing is drawn until the next frame
		// arrives.
		_hasFrame = false;
	}

	// keeps the latest frame and asks the view to draw it
	public void update(byte[] y, byte[] u, byte[] v) {
		synchronized (this) {
			_yPlane.clear();
			// copies exactly capacity bytes, so each array must hold at least that many. Resetting
			// the position lets glTexImage2D read from the first byte.
			_yPlane.put(y, 0, _yPlane.capacity()).position(0);
			_uPlane.clear();
			_uPlane.put(u, 0, _uPlane.capacity()).position(0);
			_vPlane.clear();
			_vPlane.put(v, 0, _vPlane.capacity()).position(0);
			_hasFrame = true;
		}
		// called outside the lock, so the draw it requests can take the lock straight away.
		_targetView.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		_program = GLES20.glCreateProgram();
		GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(_program);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1); // plane rows of any width
		// texture i holds plane i, in the order Y, U, V, and is bound to unit i in onDrawFrame.
		GLES20.glGenTextures(3, _textures, 0);
		for (int texture : _textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	// a viewport that keeps the aspect ratio, centred in the surface
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		int viewWidth = width;
		int viewHeight = height;
		// for a 1920x1080 surface at 4/3, 1920 > 1440 gives a 1440-wide view at x offset 240. For
		// 1080x1920, the height becomes 810 at y offset 555.
		if (width > height * _aspectRatio) {
			viewWidth = (int) (height * _aspectRatio);
		} else {
			viewHeight = (int) (width / _aspectRatio);
		}
		GLES20.glViewport((width - viewWidth) / 2, (height - viewHeight) / 2, viewWidth, viewHeight);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// clears before the frame check, so the bars and any frameless draw stay black.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			if (!_hasFrame) {
				return;
			}
			GLES20.glUseProgram(_program);
			ByteBuffer[] planes = {_yPlane, _uPlane, _vPlane};
			String[] names = {"tex_y", "tex_u", "tex_v"};
			for (int i = 0; i < 3; i++) {
				// chroma planes are half size in each direction, 320x240 for 640x480, which
				// matches the width*height/4 bytes allocated.
				int width = i == 0 ? _videoWidth : _videoWidth / 2;
				int height = i == 0 ? _videoHeight : _videoHeight / 2;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[i]);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
						GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
				// points each sampler at its own texture unit.
				GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, names[i]), i);
			}
		}
		int position = GLES20.glGetAttribLocation(_program, "vPosition");
		int texCoord = GLES20.glGetAttribLocation(_program, "aTexCoord");
		// a stride of 8 bytes is two floats per vertex.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, _vertexBuffer);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, _texBuffer);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
	}

	private int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// a failed compile is only logged; the handle is returned either way.
		if (compiled[0] == 0) {
			Log.e("hd-renderer", "shader err " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// four bytes per float, in native order so GL reads the values as written.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
