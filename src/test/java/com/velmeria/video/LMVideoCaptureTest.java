/*
 * Tests the local capture path of LMVideoMgr under Robolectric, with cameras from ShadowCamera and
 * the video port replaced by ShadowVideoPortJni. Each test starts a session with cameras
 * registered, starts capture with a config from the base class, and delivers preview frames by
 * hand. It then checks the frames sent to the port, the frames handed to RecordingRenderer and the
 * listener events, which it fetches by name with await. idle is called after each manager call
 * before its events are awaited.
 */
package com.velmeria.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.velmeria.stubs.ShadowVideoPortJni;
import com.velmeria.testing.ShadowOpenedCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

public class LMVideoCaptureTest extends LMVideoTestBase {

    private static final LMVideoMgr.UIOrientationType PORTRAIT = LMVideoMgr.UIOrientationType.kUIOrientationPortrait;

    @Before
    public void setUp() throws InterruptedException {
        addCameras();
        startSession();
    }

    /**
     * Starts capture for the given facing in portrait, checks that onVideoCaptureStarted carried
     * kVideoErrorNone, then creates the capture surface for the config.
     */
    private LMVideoMgr.LMVideoCaptureConfig startCapture(boolean front) throws InterruptedException {
        LMVideoMgr.LMVideoCaptureConfig config = captureConfig(front, PORTRAIT);
        mMgr.startVideoCapture(config);
        idle();
        assertEquals(LMVideoMgr.kVideoErrorNone, await("onVideoCaptureStarted")[1]);
        createCaptureSurface(config);
        return config;
    }

    private static ShadowVideoPortJni.Frame lastSentFrame() {
        List<ShadowVideoPortJni.Frame> sent = ShadowVideoPortJni.getSentFrames();
        return sent.get(sent.size() - 1);
    }

    /**
     * sizeReset is the event's argument array: the view at index 1, width at 2 and height at 3.
     */
    private void assertSize(Object[] sizeReset, Object view, int width, int height) {
        assertSame(view, sizeReset[1]);
        assertEquals(width, sizeReset[2]);
        assertEquals(height, sizeReset[3]);
    }

    //each {x, y, sourceX, sourceY}: the Y at (x, y) of the frame is the preview's at (sourceX, sourceY)
    private static void assertLuma(ShadowVideoPortJni.Frame frame, int[]... points) {
        // Preview luma at (sx, sy) is expected as (byte) (7 * sx + 13 * sy); for (144, 96) that is
        // 2256, which wraps to (byte) 208.
        for (int[] p : points) {
            assertEquals((byte) (7 * p[2] + 13 * p[3]), frame.data[p[1] * frame.width + p[0]]);
        }
        int ySize = frame.width * frame.height;
        // The first U byte is expected as 200 and the first V byte as 60, whatever the rotation.
        assertEquals((byte) 200, frame.data[ySize]);
        assertEquals((byte) 60, frame.data[ySize * 5 / 4]);
    }

    @Test
    public void backCameraFramesAreCroppedRotatedRenderedAndSent() throws InterruptedException {
        LMVideoMgr.LMVideoCaptureConfig config = startCapture(false);
        assertEquals(LMVideoMgr.CameraAvailableTypes.kCameraBack, mMgr.getCapturingCamera());
        assertSize(await("onCapturePlaybackVideoSizeReset"), config.mVideoView, 288, 352);
        Camera.Parameters params = ShadowOpenedCamera.sLastOpened.getParameters();
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(480, params.getPreviewSize().height);
        assertTrue(shadowOf(ShadowOpenedCamera.sLastOpened).isPreviewing());

        deliverPreviewFrame();
        ShadowVideoPortJni.Frame sent = lastSentFrame();
        // The crop is centered in the 640x480 preview, (640 - 352) / 2 = 144 and (480 - 288) / 2 =
        // 96; after a clockwise quarter turn its bottom-left (144, 383) becomes the top-left and
        // its top-left (144, 96) becomes (287, 0).
        assertEquals(288, sent.width);
        assertEquals(352, sent.height);
        //the 352x288 crop at (144, 96), turned 90 degrees clockwise
        assertLuma(sent, new int[] {0, 0, 144, 383}, new int[] {287, 0, 144, 96}, new int[] {0, 351, 495, 383});
        ShadowVideoPortJni.Frame rendered = ((RecordingRenderer) config.mRender).awaitFrame();
        // The local view renders exactly the bytes sent out for the back camera.
        assertArrayEquals(sent.data, rendered.data);

        mMgr.getCaptureStreamLostRate();
        idle();
        // With no loss set the rate is 0; the 25 per mille set below arrives as the fraction
        // 0.025.
        assertEquals(0f, await("onCaptureStreamLostRateGet")[1]);
        ShadowVideoPortJni.setLostPermillages(-1, 25, 0);
        mMgr.getCaptureStreamLostRate();
        idle();
        assertEquals(0.025f, await("onCaptureStreamLostRateGet")[1]);
    }

    @Test
    public void frontCameraLocalViewIsMirrored() throws InterruptedException {
        LMVideoMgr.LMVideoCaptureConfig config = startCapture(true);
        // Requesting the front camera opens camera id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        deliverPreviewFrame();
        ShadowVideoPortJni.Frame sent = lastSentFrame();
        //turned 270 degrees clockwise for the portrait UI
        assertLuma(sent, new int[] {0, 0, 495, 96}, new int[] {287, 0, 495, 383}, new int[] {0, 351, 144, 96});
        ShadowVideoPortJni.Frame rendered = ((RecordingRenderer) config.mRender).awaitFrame();
        // The rendered copy is the sent frame mirrored left to right: sent (0, 0) appears at
        // rendered (287, 0) and sent (287, 0) at rendered (0, 0).
        assertLuma(rendered, new int[] {287, 0, 495, 96}, new int[] {0, 0, 495, 383}, new int[] {287, 351, 144, 96});
    }

    @Test
    public void captureStartErrorsReachListener() throws InterruptedException {
        LMVideoMgr.LMVideoCaptureConfig invalid = captureConfig(false, PORTRAIT);
        invalid.mVideoView = null;
        mMgr.startVideoCapture(invalid);
        idle();
        assertEquals(LMVideoMgr.kVideoErrorInvalidPara, await("onVideoCaptureStarted")[1]);

        //the video port already has a capture stream and refuses another one
        assertTrue(VideoPortJni.CreateCaptureStream(500, 200, 15, LMVideoMgr.kRTPCodecTypeH264, 0));
        mMgr.startVideoCapture(captureConfig(false, PORTRAIT));
        idle();
        assertEquals(LMVideoMgr.kVideoErrorVideoPortError, await("onVideoCaptureStarted")[1]);
        // The port's stream is destroyed so the following starts are not refused by the port.
        VideoPortJni.DestroyCaptureStream();

        // With no camera registered the start fails with kVideoErrorCameraError and no camera is
        // left capturing.
        ShadowCamera.clearCameraInfo();
        mMgr.startVideoCapture(captureConfig(true, PORTRAIT));
        idle();
        assertEquals(LMVideoMgr.kVideoErrorCameraError, await("onVideoCaptureStarted")[1]);
        assertEquals(LMVideoMgr.CameraAvailableTypes.kCameraNone, mMgr.getCapturingCamera());

        addCameras();
        startCapture(false);
        // A second start while capture runs is answered with kVideoErrorAlreadyStarted through the
        // same event.
        mMgr.startVideoCapture(captureConfig(false, PORTRAIT));
        idle();
        assertEquals(LMVideoMgr.kVideoErrorAlreadyStarted, await("onVideoCaptureStarted")[1]);
    }

    @Test
    public void cameraOpenFallsBackToTheOtherFacing() throws InterruptedException {
        // Only a back camera with id 0 is registered, yet a front request still succeeds by
        // opening it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        assertEquals(LMVideoMgr.CameraAvailableTypes.kCameraBack, LMVideoMgr.enumAvailableCameraTypes());
        startCapture(true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void enumAvailableCameraTypes() {
        assertEquals(LMVideoMgr.CameraAvailableTypes.kCameraBackAndFront, LMVideoMgr.enumAvailableCameraTypes());
        ShadowCamera.clearCameraInfo();
        assertEquals(LMVideoMgr.CameraAvailableTypes.kCameraNone, LMVideoMgr.enumAvailableCameraTypes());
    }

    @Test
    public void toggleAndRestartChangeCameraAndOutSize() throws InterruptedException {
        LMVideoMgr.LMVideoCaptureConfig config = startCapture(false);
        await("onCapturePlaybackVideoSizeReset");
        Camera back = ShadowOpenedCamera.sLastOpened;
        // Toggling releases the back camera before opening id 1, and the portrait out size stays
        // 288x352.
        mMgr.toggleCamera();
        idle();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(LMVideoMgr.CameraAvailableTypes.kCameraFront, mMgr.getCapturingCamera());
        assertSize(await("onCapturePlaybackVideoSizeReset"), config.mVideoView, 288, 352);

        // Restarting in landscape keeps the front camera but drops the rotation: the sent frame is
        // 352x288, with (0, 0) from (144, 96) and (351, 287) from (495, 383).
        mMgr.restartVideoCapture(LMVideoMgr.UIOrientationType.kUIOrientationLandscape);
        idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertSize(await("onCapturePlaybackVideoSizeReset"), config.mVideoView, 352, 288);
        deliverPreviewFrame();
        ShadowVideoPortJni.Frame sent = lastSentFrame();
        assertEquals(352, sent.width);
        assertLuma(sent, new int[] {0, 0, 144, 96}, new int[] {351, 287, 495, 383});
    }

    @Test
    public void suspendedFramesAreNotSentOut() throws InterruptedException {
        startCapture(false);
        deliverPreviewFrame();
        assertEquals(1, ShadowVideoPortJni.getSentFrames().size());
        // While suspended, delivered frames are not passed to SendI420Frame, so the count stays at
        // 1 until send-out resumes.
        mMgr.suspendVideoSendOut(true);
        idle();
        deliverPreviewFrame();
        assertEquals(1, ShadowVideoPortJni.getSentFrames().size());
        mMgr.suspendVideoSendOut(false);
        idle();
        deliverPreviewFrame();
        assertEquals(2, ShadowVideoPortJni.getSentFrames().size());
    }

    @Test
    public void resetViewThenStopLeavesBlackFrame() throws InterruptedException {
        LMVideoMgr.LMVideoCaptureConfig config = startCapture(false);
        LMVideoMgr.LMVideoCaptureConfig other = captureConfig(false, PORTRAIT);
        await("onCapturePlaybackVideoSizeReset");
        // After the view reset the size is reported against the new view, and frames reach only
        // the new renderer.
        mMgr.resetCaptureVideoView(other.mVideoView, other.mRender);
        idle();
        assertSize(await("onCapturePlaybackVideoSizeReset"), other.mVideoView, 288, 352);
        deliverPreviewFrame();
        RecordingRenderer render = (RecordingRenderer) other.mRender;
        assertEquals(288, render.awaitFrame().width);
        assertEquals(0, ((RecordingRenderer) config.mRender).frameCount());

        Camera camera = ShadowOpenedCamera.sLastOpened;
        // Stopping puts a 640x480 black frame (Y 0, chroma 128) into the current renderer,
        // releases the camera and removes the capture surface from its container.
        mMgr.stopVideoCapture();
        idle();
        await("onVideoCaptureStopped");
        ShadowVideoPortJni.Frame black = render.awaitFrame();
        assertEquals(640, black.width);
        assertEquals(0, black.data[0]);
        assertEquals((byte) 128, black.data[640 * 480]);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, config.mSurfaceViewContainer.getChildCount());
        assertEquals(LMVideoMgr.CameraAvailableTypes.kCameraNone, mMgr.getCapturingCamera());
    }

    @Test
    public void pauseReleasesCameraAndResumeReopensIt() throws InterruptedException {
        LMVideoMgr.LMVideoCaptureConfig config = startCapture(false);
        Camera camera = ShadowOpenedCamera.sLastOpened;
        // pause and resume act at once, without idle; pause releases the camera and removes the
        // surface.
        mMgr.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, config.mSurfaceViewContainer.getChildCount());

        // resume opens a new camera; the surface is created again before a frame can be delivered,
        // and that one frame is the only one sent in this test.
        mMgr.resume();
        assertNotSame(camera, ShadowOpenedCamera.sLastOpened);
        createCaptureSurface(config);
        deliverPreviewFrame();
        assertEquals(1, ShadowVideoPortJni.getSentFrames().size());
    }
}
