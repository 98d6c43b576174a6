/*
 * Renders I420 frames into a GLSurfaceView with OpenGL ES 2.0. putYuvData copies a frame under
 * mFrameLock from any thread. On the GL thread, onDrawFrame uploads the Y, U and V planes as three
 * luminance textures and draws a full-view quad whose fragment shader converts them to RGB. The
 * view redraws only on request, so each putYuvData has to be followed by requestRender on the
 * view. onSurfaceCreated builds the program, vertex buffer and textures that onDrawFrame then
 * uses.
 */
package com.velmeria.video;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer of a GLSurfaceView, draws the newest I420 frame handed to putYuvData.
 */
public class VideoRendererGui implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * Each plane is read from the red channel of a luminance texture, and chroma is centered by
     * subtracting 0.5; the half-size U and V textures are sampled at the same coordinates, so the
     * GPU upsamples them.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTex;\n" +
            "uniform sampler2D uTex;\n" +
            "uniform sampler2D vTex;\n" +
            "void main() {\n" +
            "    float y = texture2D(yTex, vTexCoord).r;\n" +
            "    float u = texture2D(uTex, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(vTex, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.770 * u, 1.0);\n" +
            "}\n";

    //x, y, s, t of a triangle strip over the whole view
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
    };

    private final Object mFrameLock = new Object();
    /**
     * The renderer's own copy of the newest frame, reallocated only when the frame size changes.
     */
    private byte[] mFrame = null;
    private int mFrameWidth = 0, mFrameHeight = 0;
    private int mProgram = 0;
    private int[] mTextures = new int[3];
    private FloatBuffer mVertices = null;

    /** Sets this renderer on the view: EGL context version 2, render only when dirty. */
    public VideoRendererGui(GLSurfaceView videoView) {
        // GLSurfaceView needs the context version before setRenderer and the render mode after it.
        videoView.setEGLContextClientVersion(2);
        videoView.setRenderer(this);
        videoView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void putYuvData(byte[] i420, int width, int height) {
        // Frame length in bytes, 460800 for 640x480; only that many bytes are copied, so i420 must
        // hold at least len bytes.
        int len = width * height * 3 / 2;
        synchronized (mFrameLock) {
            if (mFrame == null || mFrame.length != len) {
                mFrame = new byte[len];
            }
            System.arraycopy(i420, 0, mFrame, 0, len);
            mFrameWidth = width;
            mFrameHeight = height;
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);

        // glVertexAttribPointer needs a direct buffer in native byte order, at 4 bytes per float.
        mVertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertices.put(VERTICES).position(0);

        // Texture i holds plane i (Y, U, V) and is bound to texture unit i in uploadPlane.
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering without mipmaps and clamp-to-edge wrapping are what OpenGL ES 2.0
            // allows for textures whose sides are not powers of two, such as 176x144.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Rows are tightly packed; a 4x2 frame has 2-byte chroma rows, which the default 4-byte
        // alignment would misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared to black on every draw, so the view stays black until the first frame arrives.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (mFrameLock) {
            if (mFrame == null) {
                return;
            }
            // Plane offsets for 176x144: Y is 25344 bytes from 0, U is 6336 bytes from 25344, and
            // V is 6336 bytes from 31680.
            int ySize = mFrameWidth * mFrameHeight;
            // Uploaded while holding the lock so putYuvData cannot replace or resize mFrame
            // mid-upload.
            uploadPlane(0, ByteBuffer.wrap(mFrame, 0, ySize), mFrameWidth, mFrameHeight);
            uploadPlane(1, ByteBuffer.wrap(mFrame, ySize, ySize / 4), mFrameWidth / 2, mFrameHeight / 2);
            uploadPlane(2, ByteBuffer.wrap(mFrame, ySize * 5 / 4, ySize / 4), mFrameWidth / 2, mFrameHeight / 2);
        }

        GLES20.glUseProgram(mProgram);
        String[] samplers = {"yTex", "uTex", "vTex"};
        for (int i = 0; i < 3; ++i) {
            // Sampler i reads texture unit i, the unit its plane was uploaded to.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, samplers[i]), i);
        }
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mVertices.position(0);
        // Each vertex is 16 bytes (x, y, s, t); position reads the first two floats and texture
        // coordinates start two floats in.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mVertices);
        GLES20.glEnableVertexAttribArray(position);
        mVertices.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mVertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices as a strip make two triangles covering the view; t = 0 at the top edge
        // puts the frame's first row at the top.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void uploadPlane(int index, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
        // glTexImage2D re-specifies the texture on each draw, so a new frame size needs no other
        // change.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }
}
