/*
 * Tests lmvCamera under Robolectric by calling the surface views' SurfaceHolder.Callback methods
 * directly, as the system would. The capture view opens the camera on surfaceCreated and starts
 * previewing on surfaceChanged. The render view's drawing is read back from a bitmap kept by
 * ShadowDrawableSurfaceView. ShadowLmvCamera records the record size and every frame passed to
 * captureVideoStream, and setUp resets it because its statics outlive a test.
 */
package com.velmeria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.velmeria.stubs.ShadowLmvCamera;
import com.velmeria.testing.ShadowDrawableSurfaceView;
import com.velmeria.testing.ShadowOpenedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawableSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LmvCameraTest {

    private final Context mCtx = RuntimeEnvironment.getApplication();
    private final lmvCamera mCamera = new lmvCamera();
    private final FrameLayout mCaptureFrame = new FrameLayout(mCtx);
    private final FrameLayout mRenderFrame = new FrameLayout(mCtx);
    /**
     * Incremented by the CameraSetListener each time lmvCamera reports the camera as set.
     */
    private int mCameraSetDone = 0;

    @Before
    public void setUp() {
        ShadowLmvCamera.reset();
        mCamera.lmvSettingImageviews(mCtx, mCaptureFrame, mRenderFrame, (CameraSetListener) () -> mCameraSetDone++);
    }

    @After
    public void tearDown() {
        mCamera.lmvStopCamera();
    }

    private static SurfaceHolder holder(FrameLayout frame) {
        return shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
    }

    private Camera createCaptureSurface() {
        // Creating the surface and then changing it at 640x480 NV21 is the sequence that opens the
        // camera and starts its preview.
        SurfaceHolder holder = holder(mCaptureFrame);
        ((SurfaceHolder.Callback) mCaptureFrame.getChildAt(0)).surfaceCreated(holder);
        ((SurfaceHolder.Callback) mCaptureFrame.getChildAt(0)).surfaceChanged(holder, ImageFormat.NV21, 640, 480);
        return ShadowOpenedCamera.sLastOpened;
    }

    @Test
    public void settingImageviewsPutsSurfacesIntoFrames() {
        // A second call with a null listener still leaves exactly one view in each frame.
        mCamera.lmvSettingImageviews(mCtx, mCaptureFrame, mRenderFrame, null);
        assertEquals(1, mCaptureFrame.getChildCount());
        assertTrue(mCaptureFrame.getChildAt(0) instanceof lmvCamera.lmvCaptureSurfaceView);
        assertEquals(1, mRenderFrame.getChildCount());
        assertTrue(mRenderFrame.getChildAt(0) instanceof lmvCamera.lmvRenderSurfaceView);

        FrameLayout renderOnly = new FrameLayout(mCtx);
        // A null capture frame is accepted, and the render frame is still filled.
        new lmvCamera().lmvSettingImageviews(mCtx, null, renderOnly, null);
        assertEquals(1, renderOnly.getChildCount());
    }

    @Test
    public void captureSurfaceStartsCameraAt640x480() {
        SurfaceHolder holder = holder(mCaptureFrame);
        ((SurfaceHolder.Callback) mCaptureFrame.getChildAt(0)).surfaceCreated(holder);
        Camera camera = ShadowOpenedCamera.sLastOpened;
        // The record size is already set by surfaceCreated, before any surfaceChanged.
        assertEquals(640, ShadowLmvCamera.getRecordWidthHeight()[0]);
        assertEquals(480, ShadowLmvCamera.getRecordWidthHeight()[1]);
        Camera.Parameters params = camera.getParameters();
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(480, params.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, params.getPreviewFormat());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        // Creating the surface calls the listener once, but the preview waits for surfaceChanged.
        assertEquals(1, mCameraSetDone);
        assertFalse(shadowOf(camera).isPreviewing());

        ((SurfaceHolder.Callback) mCaptureFrame.getChildAt(0)).surfaceChanged(holder, ImageFormat.NV21, 640, 480);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void cameraHeldByAnotherAppIsNotOpened() {
        // Makes the next open fail; the finally block restores it so later tests get a working
        // camera even if this one throws.
        ShadowOpenedCamera.sHeldElsewhere = true;
        try {
            createCaptureSurface();
        } finally {
            ShadowOpenedCamera.sHeldElsewhere = false;
        }
        // A failed open calls no listener, and autofocus has no camera to use.
        assertEquals(0, mCameraSetDone);
        assertFalse(lmvCamera.lmvSetAutofocus(null));
    }

    @Test
    public void framesArePacedTo15Fps() {
        Camera camera = createCaptureSurface();
        //a 30 fps camera: past the first frames, every other one is dropped
        for (int i = 0; i < 10; ++i) {
            // Each frame's first byte is its index, so the kept frames can be identified.
            shadowOf(camera).invokePreviewCallback(new byte[] {(byte) i});
            ShadowSystemClock.advanceBy(Duration.ofMillis(33));
        }
        // Ten frames 33 ms apart span 297 ms; six reach captureVideoStream and the sixth is frame
        // 8, so frame 9 was dropped.
        assertEquals(6, ShadowLmvCamera.getFrames().size());
        assertEquals(640, ShadowLmvCamera.getFrames().get(0).width);
        assertEquals(480, ShadowLmvCamera.getFrames().get(0).height);
        assertEquals(8, ShadowLmvCamera.getFrames().get(5).data[0]);
    }

    @Test
    public void renderDrawsDecodedImage() {
        // ShadowDrawableSurfaceView exposes what the render view draws as this bitmap.
        Bitmap screen = ((ShadowDrawableSurfaceView) Shadow.extract(mRenderFrame.getChildAt(0))).screen;
        // Three bytes decode to no image, so nothing is drawn and the pixel stays transparent 0.
        mCamera.lmvOnRender(new byte[] {1, 2, 3});
        assertEquals(0, screen.getPixel(0, 0));

        // Row 0 is red then green and row 1 is blue then white; PNG is lossless, so the colours
        // arrive exactly.
        Bitmap image = Bitmap.createBitmap(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff},
                2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        mCamera.lmvOnRender(png.toByteArray());
        assertEquals(0xffff0000, screen.getPixel(0, 0));
        // getPixel takes x then y, so (0, 1) is the blue pixel below the red one.
        assertEquals(0xff0000ff, screen.getPixel(0, 1));
        // (3, 3) lies outside the 2x2 image and stays empty, so the image is not stretched across
        // the view.
        assertEquals(0, screen.getPixel(3, 3));
    }

    @Test
    public void destroyedSurfaceReleasesCamera() {
        Camera camera = createCaptureSurface();
        ((SurfaceHolder.Callback) mCaptureFrame.getChildAt(0)).surfaceDestroyed(holder(mCaptureFrame));
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        // A preview frame that arrives after destruction must not reach captureVideoStream.
        shadowOf(camera).invokePreviewCallback(new byte[1]);
        assertEquals(0, ShadowLmvCamera.getFrames().size());

        //back from the background: the surface is created again and the camera reopens
        Camera reopened = createCaptureSurface();
        // A new surface opens a new Camera instead of reusing the released one.
        assertNotSame(camera, reopened);
        assertTrue(shadowOf(reopened).isPreviewing());
    }

    @Test
    public void autofocusOnlyWithCamera() {
        Camera camera = createCaptureSurface();
        // The autofocus calls are static and act on the camera lmvCamera currently holds; a null
        // callback is accepted.
        assertTrue(lmvCamera.lmvSetAutofocus(null));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertTrue(lmvCamera.lmvCancelAutofocus());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        // Once the camera is stopped, both calls return false because no camera is open.
        mCamera.lmvStopCamera();
        assertFalse(lmvCamera.lmvSetAutofocus(null));
        assertFalse(lmvCamera.lmvCancelAutofocus());
    }
}
