/*
 * GLSurfaceView on OpenGL ES 2 that splits a planar YUV frame into its Y, U and V planes and hands
 * them to a GLFrameRenderer. Callers set the width, height and three plane-length fields before
 * calling drawFrame.
 */
package hd.hdmedia;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

class HDGLSurfaceView extends GLSurfaceView {
    public HDGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);

        _renderer = new GLFrameRenderer(this, 4 / 3f);//the SDK's 480x360 frames
        setRenderer(_renderer);
    }

    public HDGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        _renderer = new GLFrameRenderer(this, 4 / 3f);
        setRenderer(_renderer);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    /**
     * data must hold Y, then U, then V back to back, at least _yLength + _uLength + _vLenght
     * bytes; for a 4:2:0 480x360 frame that is 172800 + 43200 + 43200.
     */
    protected void drawFrame(byte []data) {
        _renderer.update(_videoWidth, _videoHight);

        //分别取出yuv数据并送往三个texture
        byte[] y = new byte[_yLength];
        byte[] u = new byte[_uLength];
        byte[] v = new byte[_vLenght];
        System.arraycopy(data, 0, y, 0, _yLength);
        System.arraycopy(data, _yLength, u, 0, _uLength);
        System.arraycopy(data, _yLength + _uLength, v, 0, _vLenght);
        if (_renderer != null) {
            _renderer.update(y,u,v);
        }
        y = null;
        u = null;
        v = null;
    }

    int _videoWidth;
    int _videoHight;
    int _yLength;
    int _uLength;
    int _vLenght;

    boolean _isCreated;
    GLFrameRenderer _renderer;
};
