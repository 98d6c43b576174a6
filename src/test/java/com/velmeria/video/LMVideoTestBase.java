/*
 * Robolectric base for the LMVideoMgr tests. Every instance works on the same manager singleton,
 * records each call made on mListener, and stops any session after each test. Listener calls may
 * come from another thread, so recorded events and rendered frames sit in lists guarded by their
 * own monitors. await and awaitFrame poll these lists in 100 ms waits for about five seconds and
 * remove what they return. The other helpers build configs and play the host's and the camera's
 * part.
 */
package com.velmeria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.velmeria.stubs.ShadowVideoPortJni;
import com.velmeria.testing.ShadowOpenedCamera;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Drives LMVideoMgr as an app does and records the events that reach its listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class LMVideoTestBase {

    protected final LMVideoMgr mMgr = LMVideoMgr.getInstance();
    protected final Context mCtx = RuntimeEnvironment.getApplication();
    /**
     * Each entry is a method name followed by that call's arguments; await removes an entry when
     * it returns it, so each event is matched at most once.
     */
    private final List<Object[]> mEvents = new ArrayList<>();
    /**
     * The proxy returns null from every call, which only suits listener methods that return void
     * or an object type.
     */
    protected final LMVideoMgr.LMVideoEvents mListener = (LMVideoMgr.LMVideoEvents) Proxy.newProxyInstance(
            LMVideoMgr.LMVideoEvents.class.getClassLoader(), new Class<?>[] {LMVideoMgr.LMVideoEvents.class},
            (proxy, method, args) -> {
                // A call with one argument becomes a two-element array, with the name at index 0
                // and the argument at 1; a call without arguments has null args and gives a
                // one-element array.
                Object[] event = new Object[(args == null ? 0 : args.length) + 1];
                event[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, event, 1, args.length);
                }
                synchronized (mEvents) {
                    mEvents.add(event);
                    // Wakes an await blocked in mEvents.wait so it rescans at once instead of
                    // after its 100 ms.
                    mEvents.notifyAll();
                }
                return null;
            });

    /** A renderer that keeps the frames handed to it. */
    protected static class RecordingRenderer extends VideoRendererGui {
        private final List<ShadowVideoPortJni.Frame> mFrames = new ArrayList<>();

        RecordingRenderer(GLSurfaceView view) {
            super(view);
        }

        @Override
        public void putYuvData(byte[] i420, int width, int height) {
            // The parent renderer still gets every frame, and the recorded copy keeps later writes
            // into the caller's array from changing it.
            super.putYuvData(i420, width, height);
            synchronized (mFrames) {
                mFrames.add(new ShadowVideoPortJni.Frame(i420.clone(), width, height));
                mFrames.notifyAll();
            }
        }

        /** Waits for the next frame handed to the renderer and takes it. */
        ShadowVideoPortJni.Frame awaitFrame() throws InterruptedException {
            synchronized (mFrames) {
                // At most 50 waits of 100 ms, about five seconds; a wait may end early on
                // notifyAll, and the loop then checks again for a frame.
                for (int i = 0; i < 50 && mFrames.isEmpty(); ++i) {
                    mFrames.wait(100);
                }
                if (mFrames.isEmpty()) {
                    fail("no frame rendered");
                }
                return mFrames.remove(0);
            }
        }

        int frameCount() {
            synchronized (mFrames) {
                return mFrames.size();
            }
        }
    }

    protected void startSession() throws InterruptedException {
        // Clearing the port state first keeps a session left by an earlier test from making Init
        // refuse this one.
        ShadowVideoPortJni.reset();
        mMgr.init(mCtx);
        mMgr.startVideoSession(sessionConfig(), mListener);
        idle();
        assertEquals(LMVideoMgr.kVideoErrorNone, await("onVideoSessionStarted")[1]);
    }

    protected static LMVideoMgr.LMVideoSessionConfig sessionConfig() {
        // Each call builds a fresh object, so a test may change fields, as the refusal test does,
        // without affecting other configs.
        LMVideoMgr.LMVideoSessionConfig config = new LMVideoMgr.LMVideoSessionConfig();
        config.mRemoteIP = "127.0.0.1";
        config.mRemoteVideoPort = 9000;
        config.mP2pLocalVideoPort = 9002;
        config.mVideoOutputSsrc = 77;
        return config;
    }

    @After
    public void stopSession() {
        // Runs after each test so the shared singleton never carries a session into the next one;
        // idle lets queued stop work run.
        mMgr.stopVideoSession();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next event of that name and takes it: the name, then the event's arguments. */
    protected Object[] await(String name) throws InterruptedException {
        // Events are scanned oldest first and only the first match is removed, so events of other
        // names stay for later calls.
        synchronized (mEvents) {
            for (int i = 0; i < 50; ++i) {
                for (Iterator<Object[]> it = mEvents.iterator(); it.hasNext(); ) {
                    Object[] event = it.next();
                    if (event[0].equals(name)) {
                        it.remove();
                        return event;
                    }
                }
                mEvents.wait(100);
            }
        }
        fail("no event " + name);
        return null;
    }

    protected void assertNoEvent(String name) throws InterruptedException {
        // The 200 ms pause gives a late event time to be recorded; events already taken by await
        // are not seen here.
        Thread.sleep(200);
        synchronized (mEvents) {
            for (Object[] event : mEvents) {
                if (event[0].equals(name)) {
                    fail("unexpected event " + name);
                }
            }
        }
    }

    protected static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    protected LMVideoMgr.LMVideoCaptureConfig captureConfig(boolean front, LMVideoMgr.UIOrientationType orientation) {
        LMVideoMgr.LMVideoCaptureConfig config = new LMVideoMgr.LMVideoCaptureConfig();
        config.mVideoView = new GLSurfaceView(mCtx);
        config.mRender = new RecordingRenderer(config.mVideoView);
        config.mSurfaceViewContainer = new FrameLayout(mCtx);
        config.mVideoResolutionType = LMVideoMgr.kVideoResolutionLow;
        config.mUsingFrontCamera = front;
        config.mMaxBitRate = 500;
        config.mMinBitrate = 200;
        config.mFps = 15;
        config.mRTPCodecType = LMVideoMgr.kRTPCodecTypeH264;
        config.mUIOrientation = orientation;
        return config;
    }

    /** The host creates the capture's preview surface (Robolectric never does it by itself). */
    protected static void createCaptureSurface(LMVideoMgr.LMVideoCaptureConfig config) {
        // The preview SurfaceView must be the container's first child; any other view there makes
        // the cast throw.
        SurfaceView surfaceView = (SurfaceView) config.mSurfaceViewContainer.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera delivers an NV21 preview frame: Y = 7x + 13y, U = 200, V = 60. */
    protected static byte[] previewFrame(int width, int height) {
        // NV21 is a full Y plane followed by interleaved chroma at half that size: 640x480 gives
        // 307200 Y bytes plus 153600, 460800 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // The byte cast keeps the value modulo 256: x 10 and y 20 give 330, which is
                // stored as 74.
                nv21[y * width + x] = (byte) (7 * x + 13 * y);
            }
        }
        for (int i = width * height; i < nv21.length; i += 2) {
            // NV21 stores V before U in each pair, so even offsets get 60 and odd offsets get 200.
            nv21[i] = 60;
            nv21[i + 1] = (byte) 200;
        }
        return nv21;
    }

    protected static void deliverPreviewFrame() {
        // Puts each delivered frame 100 ms after the previous one on Robolectric's clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // The frame goes to the camera ShadowOpenedCamera last recorded as opened, so a camera
        // must already be open.
        shadowOf(ShadowOpenedCamera.sLastOpened).invokePreviewCallback(previewFrame(640, 480));
    }
}
