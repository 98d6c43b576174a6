/*
 * Tests remote display through LMVideoMgr. Each test starts a session, starts displays for SSRCs
 * with a RecordingRenderer on a fresh GLSurfaceView, injects decoded frames with
 * ShadowVideoPortJni.receivePlayStreamFrame, and checks what the renderer received and which
 * events were posted. receivePlayStreamFrame is expected to return false for an SSRC with no
 * running display. Frames are taken by the displayer's own thread, so checks wait on awaitFrame
 * and await rather than on idle alone.
 */
package com.velmeria.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.velmeria.stubs.ShadowVideoPortJni;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class LMVideoDisplayTest extends LMVideoTestBase {

    private static final long SSRC = 1001;

    @Before
    public void setUp() throws InterruptedException {
        startSession();
    }

    /**
     * A fresh view and renderer per config, so tests can tell which display received a frame.
     */
    private LMVideoMgr.LMVideoDisplayConfig displayConfig(long ssrc) {
        LMVideoMgr.LMVideoDisplayConfig config = new LMVideoMgr.LMVideoDisplayConfig();
        config.mVideoView = new GLSurfaceView(mCtx);
        config.mRender = new RecordingRenderer(config.mVideoView);
        config.mPlayStreamSsrc = ssrc;
        return config;
    }

    private LMVideoMgr.LMVideoDisplayConfig startDisplay(long ssrc) throws InterruptedException {
        LMVideoMgr.LMVideoDisplayConfig config = displayConfig(ssrc);
        mMgr.startVideoDisplay(config);
        idle();
        Object[] started = await("onVideoDisplayStarted");
        assertEquals(ssrc, started[1]);
        assertEquals(LMVideoMgr.kVideoErrorNone, started[2]);
        return config;
    }

    //I420 with Y = 10x + 30y and neutral chroma: a gray picture
    private static byte[] remoteFrame(int width, int height) {
        // For 8x4, (5, 3) gets 50 + 90 = 140 (0x8c); values above 127 wrap in the byte but read
        // back unsigned.
        byte[] i420 = new byte[width * height * 3 / 2];
        for (int i = 0; i < i420.length; ++i) {
            i420[i] = (byte) (i < width * height ? 10 * (i % width) + 30 * (i / width) : 128);
        }
        return i420;
    }

    /**
     * onDisplayVideoSizeReset arguments: the view at 1, the SSRC at 2, the width at 3 and the
     * height at 4.
     */
    private void assertSizeReset(Object view, long ssrc, int width, int height) throws InterruptedException {
        Object[] sizeReset = await("onDisplayVideoSizeReset");
        assertSame(view, sizeReset[1]);
        assertEquals(ssrc, sizeReset[2]);
        assertEquals(width, sizeReset[3]);
        assertEquals(height, sizeReset[4]);
    }

    @Test
    public void remoteFramesAreDisplayedAndSizeReported() throws InterruptedException {
        LMVideoMgr.LMVideoDisplayConfig config = startDisplay(SSRC);
        assertTrue(mMgr.isVideoDisplaying(SSRC));
        RecordingRenderer render = (RecordingRenderer) config.mRender;

        byte[] frame = remoteFrame(176, 144);
        assertTrue(ShadowVideoPortJni.receivePlayStreamFrame(SSRC, frame, 176, 144));
        assertArrayEquals(frame, render.awaitFrame().data);
        // The first frame is reported because a started display always reports; the repeated
        // 176x144 frame is not, the 352x288 one is, and after that no size event is pending.
        assertSizeReset(config.mVideoView, SSRC, 176, 144);

        ShadowVideoPortJni.receivePlayStreamFrame(SSRC, remoteFrame(176, 144), 176, 144);
        render.awaitFrame();
        ShadowVideoPortJni.receivePlayStreamFrame(SSRC, remoteFrame(352, 288), 352, 288);
        assertEquals(352, render.awaitFrame().width);
        assertSizeReset(config.mVideoView, SSRC, 352, 288);
        assertNoEvent("onDisplayVideoSizeReset");

        mMgr.startVideoDisplay(displayConfig(SSRC));
        idle();
        assertEquals(LMVideoMgr.kVideoErrorAlreadyStarted, await("onVideoDisplayStarted")[2]);
    }

    @Test
    public void invalidDisplayConfigGivesDisplayerError() throws InterruptedException {
        LMVideoMgr.LMVideoDisplayConfig config = displayConfig(SSRC);
        // A null renderer fails with kVideoErrorInvalidPara and leaves no display or play stream
        // for the SSRC; a valid start afterwards still works.
        config.mRender = null;
        mMgr.startVideoDisplay(config);
        idle();
        assertEquals(LMVideoMgr.kVideoErrorInvalidPara, await("onVideoDisplayStarted")[2]);
        assertFalse(mMgr.isVideoDisplaying(SSRC));
        assertFalse(ShadowVideoPortJni.receivePlayStreamFrame(SSRC, remoteFrame(2, 2), 2, 2));
        startDisplay(SSRC);
    }

    @Test
    public void networkStateFollowsDownloadLoss() throws InterruptedException {
        startDisplay(SSRC);
        // The first loss check runs on the first loop iteration; each one-second clock advance
        // lets the next check run, so 50 per mille maps to OK, 300 to NotGood, and an unchanged
        // 300 posts nothing.
        assertEquals(LMVideoMgr.kVideoNetworkStateVeryGood, await("onVideoNetworkState")[2]);
        ShadowVideoPortJni.setLostPermillages(SSRC, 0, 50);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertEquals(LMVideoMgr.kVideoNetworkStateOK, await("onVideoNetworkState")[2]);
        ShadowVideoPortJni.setLostPermillages(SSRC, 0, 300);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertEquals(LMVideoMgr.kVideoNetworkStateNotGood, await("onVideoNetworkState")[2]);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertNoEvent("onVideoNetworkState");
    }

    @Test
    public void lostRatesAndPlayStateGoThroughVideoPort() throws InterruptedException {
        startDisplay(SSRC);
        // Per-mille losses reach the listener as fractions, 50 as 0.05 and 125 as 0.125; an SSRC
        // with no display produces no event.
        ShadowVideoPortJni.setLostPermillages(SSRC, 50, 125);
        mMgr.getPlayStreamLostRate(SSRC);
        idle();
        Object[] rates = await("onPlayStreamLostRateGet");
        assertEquals(SSRC, rates[1]);
        assertEquals(0.05f, rates[2]);
        assertEquals(0.125f, rates[3]);
        mMgr.getPlayStreamLostRate(99);
        idle();
        assertNoEvent("onPlayStreamLostRateGet");

        mMgr.setPlayStreamState(SSRC, 1);
        idle();
        assertEquals(Integer.valueOf(1), ShadowVideoPortJni.getPlayStreamState(SSRC));
    }

    @Test
    public void resetSsrcAndViewMoveTheDisplay() throws InterruptedException {
        startDisplay(SSRC);
        // The SSRC reset moves the display and its play stream to 1002, so frames for the old SSRC
        // are refused.
        mMgr.resetDisplayVideoStreamSsrc(SSRC, 1002);
        idle();
        assertTrue(mMgr.isVideoDisplaying(1002));
        assertFalse(mMgr.isVideoDisplaying(SSRC));
        assertFalse(ShadowVideoPortJni.receivePlayStreamFrame(SSRC, remoteFrame(2, 2), 2, 2));

        LMVideoMgr.LMVideoDisplayConfig other = displayConfig(1002);
        // After the view reset, 1002's frames go to the new renderer and the size is reported
        // against the new view.
        mMgr.resetDisplayVideoView(1002, other.mVideoView, other.mRender);
        idle();
        ShadowVideoPortJni.receivePlayStreamFrame(1002, remoteFrame(4, 2), 4, 2);
        assertEquals(4, ((RecordingRenderer) other.mRender).awaitFrame().width);
        assertSizeReset(other.mVideoView, 1002, 4, 2);
    }

    @Test
    public void imageCaptureGivesDisplayedPixels() throws InterruptedException {
        startDisplay(SSRC);
        mMgr.requestDisplayingImageCapture(SSRC);
        idle();
        ShadowVideoPortJni.receivePlayStreamFrame(SSRC, remoteFrame(8, 4), 8, 4);
        Object[] captured = await("onDisplayingImageCaptured");
        assertEquals(SSRC, captured[1]);
        Bitmap bmp = (Bitmap) captured[2];
        assertEquals(8, bmp.getWidth());
        assertEquals(4, bmp.getHeight());
        // Neutral chroma makes each pixel gray at its luma: (0, 0) is 0, (2, 3) is 20 + 90 = 110
        // (0x6e) and (5, 3) is 140 (0x8c).
        assertEquals(0xff000000, bmp.getPixel(0, 0));
        assertEquals(0xff6e6e6e, bmp.getPixel(2, 3));
        assertEquals(0xff8c8c8c, bmp.getPixel(5, 3));
    }

    @Test
    public void pausedDisplayTakesNoFramesUntilResumed() throws InterruptedException {
        LMVideoMgr.LMVideoDisplayConfig config = startDisplay(SSRC);
        // pause stops the display thread, so the frame waiting in the port is not rendered within
        // 100 ms; resume starts a new thread that fetches it.
        mMgr.pause();
        ShadowVideoPortJni.receivePlayStreamFrame(SSRC, remoteFrame(4, 2), 4, 2);
        Thread.sleep(100);
        RecordingRenderer render = (RecordingRenderer) config.mRender;
        assertEquals(0, render.frameCount());
        mMgr.resume();
        assertEquals(4, render.awaitFrame().width);
    }

    @Test
    public void stopDisplayLeavesBlackFrameAndReports() throws InterruptedException {
        LMVideoMgr.LMVideoDisplayConfig config = startDisplay(SSRC);
        // Stopping an SSRC with no display still reports onVideoDisplayStopped with that SSRC.
        mMgr.stopVideoDisplay(999);
        idle();
        assertEquals(999L, await("onVideoDisplayStopped")[1]);

        mMgr.stopVideoDisplay(SSRC);
        idle();
        assertEquals(SSRC, await("onVideoDisplayStopped")[1]);
        assertFalse(mMgr.isVideoDisplaying(SSRC));
        // The stopped display's renderer gets the 640x480 black frame, with Y 0 and chroma 128.
        ShadowVideoPortJni.Frame black = ((RecordingRenderer) config.mRender).awaitFrame();
        assertEquals(640, black.width);
        assertEquals(0, black.data[0]);
        assertEquals((byte) 128, black.data[640 * 480]);
    }

    @Test
    public void stopSessionStopsCaptureAndEveryDisplay() throws InterruptedException {
        addCameras();
        mMgr.startVideoCapture(captureConfig(false, LMVideoMgr.UIOrientationType.kUIOrientationPortrait));
        idle();
        await("onVideoCaptureStarted");
        startDisplay(SSRC);
        startDisplay(1002);
        mMgr.stopVideoSession();
        idle();
        await("onVideoCaptureStopped");
        // The two display stops may arrive in either order, so only their sum is checked.
        long first = (Long) await("onVideoDisplayStopped")[1];
        long second = (Long) await("onVideoDisplayStopped")[1];
        assertEquals(SSRC + 1002, first + second);
        await("onVideoSessionStopped");
        assertFalse(mMgr.isVideoDisplaying(SSRC));
        assertEquals(LMVideoMgr.CameraAvailableTypes.kCameraNone, mMgr.getCapturingCamera());
    }
}
