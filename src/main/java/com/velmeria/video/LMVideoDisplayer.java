/*
 * Shows the decoded frames of one remote stream in a GLSurfaceView. startDisplay stores the view
 * and renderer and starts a DisplayThread. The thread polls VideoPortJni for the newest I420 frame
 * of the current SSRC, pushes it into the renderer and requests a render. It also posts size,
 * network-state and image-capture events to the events handler. mViewAndRenderLock keeps the view
 * and renderer paired while resetVideoView may swap them from another thread. pause and resume
 * only stop and restart the thread, and stopDisplay joins it before writing a black frame and
 * dropping the view.
 */
package com.velmeria.video;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.util.Arrays;

/**
 * Displays the decoded frames of one remote video stream (SSRC) in a GLSurfaceView.
 */
public class LMVideoDisplayer extends LMVideoContainer {

    /**
     * Volatile because the display thread rereads it on every iteration while
     * resetDisplayVideoStreamSsrc writes it from the caller's thread; a new value is used from the
     * next frame fetch on.
     */
    private volatile long mStreamSsrc = 0;
    private LMVideoMgr.LMVideoEvents mVideoEventCallback = null;
    private Handler mEventsHandler = null;
    private boolean mVideoDisplaying = false;
    private GLSurfaceView mVideoView = null;
    private VideoRendererGui mRender = null;
    /**
     * Guards mVideoView and mRender as a pair, so a reset from another thread cannot leave the
     * display thread feeding one view's renderer while asking the other view to render.
     */
    private Object mViewAndRenderLock = new Object();
    private DisplayThread mDisplayThread = null;
    private volatile boolean mDisplayThreadRun = false;
    /**
     * Forces the next displayed frame to be reported through onDisplayVideoSizeReset even if its
     * size equals the last one; set on start, resume, view reset and SSRC reset.
     */
    private volatile boolean mVideoSizeNotifyNeeded = false;
    private volatile boolean mImageCaptureRequested = false;
    private int mFrameWidth = 0, mFrameHeight = 0;
    /**
     * Last network state posted in this run; startDisplay puts it back to -1 before the thread
     * starts.
     */
    private int mNetworkState = -1;
    /**
     * Earliest wall-clock time of the next loss check; 0 lets the first loop iteration check at
     * once.
     */
    private long mNextNetworkCheckTime = 0;

    public LMVideoDisplayer(long streamSsrc, LMVideoMgr.LMVideoEvents cb, Handler eventsHandler) {
        mStreamSsrc = streamSsrc;
        mVideoEventCallback = cb;
        mEventsHandler = eventsHandler;
    }

    public long getStreamSsrc() {
        return mStreamSsrc;
    }

    private void startDisplayThread() {
        mDisplayThreadRun = true;
        mDisplayThread = new DisplayThread();
        mDisplayThread.start();
    }

    private void stopDisplayThread() {
        if (null == mDisplayThread) {
            return;
        }
        // Lowering the flag and then joining waits for the current iteration, including a frame
        // being pushed under the lock, to finish before returning.
        mDisplayThreadRun = false;
        try {
            mDisplayThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mDisplayThread = null;
    }

    public int startDisplay(GLSurfaceView videoView, VideoRendererGui render) {
        // Arguments are checked before the started state, so a call with a null view reports
        // kVideoErrorInvalidPara even while a display runs.
        if (videoView == null || render == null) {
            return LMVideoMgr.kVideoErrorInvalidPara;
        }

        if (mVideoDisplaying) {
            return LMVideoMgr.kVideoErrorAlreadyStarted;
        }

        synchronized (mViewAndRenderLock) {
            mVideoView = videoView;
            mRender = render;
        }
        // A new run reports the size of its first frame and re-reads the loss on its first
        // iteration.
        mVideoSizeNotifyNeeded = true;
        mNetworkState = -1;
        mNextNetworkCheckTime = 0;
        startDisplayThread();

        mVideoDisplaying = true;
        LMVLog.debug("LMVideoDisplayer started! ssrc: " + mStreamSsrc + " Renderer: " + mRender);
        return LMVideoMgr.kVideoErrorNone;
    }

    public boolean resetVideoView(GLSurfaceView newVideoView, VideoRendererGui newRender) {
        // Refused unless a display is running; the thread keeps going and its next frame goes to
        // the new pair, with the size reported against the new view.
        if (!mVideoDisplaying || null == newVideoView || null == newRender) {
            LMVLog.warning("Reset video display video view failed, invalid parameters or state!");
            return false;
        }

        synchronized (mViewAndRenderLock) {
            mVideoView = newVideoView;
            mRender = newRender;
        }
        mVideoSizeNotifyNeeded = true;
        return true;
    }

    public void resetDisplayVideoStreamSsrc(long newStreamSsrc) {
        LMVLog.debug("LMVideoDisplayer ssrc reset from " + mStreamSsrc + " to " + newStreamSsrc);
        // No check is made on the new SSRC; the thread fetches from it on its next iteration and
        // reports that frame's size under the new SSRC.
        mStreamSsrc = newStreamSsrc;
        mVideoSizeNotifyNeeded = true;
    }

    public void requestDisplayingImageCapture() {
        // One-shot: the display thread converts only the next frame it fetches and then clears the
        // flag.
        mImageCaptureRequested = true;
    }

    public void stopDisplay() {
        if (!mVideoDisplaying) {
            return;
        }
        mVideoDisplaying = false;
        // The thread is joined first so it cannot overwrite the black frame or use the view and
        // renderer after they are nulled below.
        stopDisplayThread();

        //fill with black and reset view
        byte[] blackImage = new byte[640 * 480 * 3 / 2];
        // The 640x480 buffer is zero-filled by Java, so the 307200 Y bytes stay 0; the 153600
        // chroma bytes from offset 307200 get 128, neutral chroma, giving a black picture.
        Arrays.fill(blackImage, 640 * 480, 640 * 480 * 3 / 2, (byte) 128);
        synchronized (mViewAndRenderLock) {
            mRender.putYuvData(blackImage, 640, 480);
            mVideoView.requestRender();
            mVideoView = null;
            mRender = null;
        }
        LMVLog.debug("LMVideoDisplayer stopped! ssrc: " + mStreamSsrc);
    }

    @Override
    public void pause() {
        if (!mVideoDisplaying) {
            return;
        }
        // Only the thread stops; mVideoDisplaying and the view stay set so resume can restart it.
        stopDisplayThread();
    }

    @Override
    public void resume() {
        // A non-null thread means the display is not paused, so a second resume does not start a
        // second thread.
        if (!mVideoDisplaying || null != mDisplayThread) {
            return;
        }
        mVideoSizeNotifyNeeded = true;
        startDisplayThread();
    }

    private void post(Runnable event) {
        // Events are dropped when no callback or handler was given; otherwise each runs on the
        // handler's thread, not the display thread.
        if (null == mVideoEventCallback || null == mEventsHandler) {
            return;
        }
        mEventsHandler.post(event);
    }

    //network state from the download loss of the stream, checked once a second
    private void checkNetworkState(final long ssrc) {
        long now = System.currentTimeMillis();
        if (now < mNextNetworkCheckTime) {
            return;
        }
        // The next time is moved on before the query, so a failed query is retried only after
        // another second.
        mNextNetworkCheckTime = now + 1000;
        int[] uploadLostPermillage = new int[1];
        int[] downloadLostPermillage = new int[1];
        if (!VideoPortJni.GetPlayStreamLostRate(ssrc, uploadLostPermillage, downloadLostPermillage)) {
            return;
        }
        // Only the download loss, in per mille, decides: below 20 is very good, 20 to 99 OK, 100
        // and up not good; 50 gives kVideoNetworkStateOK and 300 gives kVideoNetworkStateNotGood.
        final int state = downloadLostPermillage[0] < 20 ? LMVideoMgr.kVideoNetworkStateVeryGood
                : (downloadLostPermillage[0] < 100 ? LMVideoMgr.kVideoNetworkStateOK : LMVideoMgr.kVideoNetworkStateNotGood);
        // Only a change is posted, so a steady loss produces no repeated events.
        if (state == mNetworkState) {
            return;
        }
        mNetworkState = state;
        post(new Runnable() {
            public void run() {
                mVideoEventCallback.onVideoNetworkState(ssrc, state);
            }
        });
    }

    //I420 to ARGB_8888 with the same conversion as VideoRendererGui's shader
    private static Bitmap i420ToBitmap(byte[] i420, int width, int height) {
        int[] argb = new int[width * height];
        int ySize = width * height;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Index into the half-resolution chroma planes, shared by each 2x2 block; for
                // width 8, pixel (5, 3) gives c = 1 * 4 + 2 = 6.
                int c = (y / 2) * (width / 2) + x / 2;
                int luma = i420[y * width + x] & 0xff;
                // U starts at ySize and V at ySize * 5 / 4, for an 8x4 frame at 32 and 40;
                // subtracting 128 makes neutral chroma give u = v = 0, so r = g = b = luma.
                int u = (i420[ySize + c] & 0xff) - 128;
                int v = (i420[ySize * 5 / 4 + c] & 0xff) - 128;
                // Each channel goes through LMVideoMgr.FIXED_BY_MIN_AND_MAX with bounds 0 and 255
                // before being packed into 8 bits with alpha 0xff.
                int r = LMVideoMgr.FIXED_BY_MIN_AND_MAX(Math.round(luma + 1.403f * v), 0, 255);
                int g = LMVideoMgr.FIXED_BY_MIN_AND_MAX(Math.round(luma - 0.344f * u - 0.714f * v), 0, 255);
                int b = LMVideoMgr.FIXED_BY_MIN_AND_MAX(Math.round(luma + 1.770f * u), 0, 255);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private class DisplayThread extends Thread {
        @Override
        public void run() {
            int[] size = new int[2];
            while (mDisplayThreadRun) {
                // One SSRC snapshot per iteration, so the loss check, the fetch and the events
                // posted for this frame all name the same stream even if it is reset meanwhile.
                final long ssrc = mStreamSsrc;
                checkNetworkState(ssrc);
                byte[] frame = VideoPortJni.GetPlayStreamI420Frame(ssrc, size);
                // No new frame: poll again after 10 ms; an interrupt ends the thread.
                if (null == frame) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                final int width = size[0], height = size[1];
                // For frames of 176x144, 176x144 and then 352x288, the first is reported because
                // the flag is set at start, the second is not, and the third is reported because
                // the size changed.
                boolean sizeReset = mVideoSizeNotifyNeeded || width != mFrameWidth || height != mFrameHeight;
                mVideoSizeNotifyNeeded = false;
                mFrameWidth = width;
                mFrameHeight = height;
                synchronized (mViewAndRenderLock) {
                    LMVLog.fine("<<VideoDisplay>> request display render! ssrc: " + ssrc);
                    mRender.putYuvData(frame, width, height);
                    mVideoView.requestRender();
                    if (sizeReset) {
                        // Copied to a final local so the posted event names the view that got this
                        // frame, even if resetVideoView swaps it before the handler runs.
                        final GLSurfaceView videoView = mVideoView;
                        post(new Runnable() {
                            public void run() {
                                mVideoEventCallback.onDisplayVideoSizeReset(videoView, ssrc, width, height);
                            }
                        });
                    }
                }
                if (mImageCaptureRequested) {
                    mImageCaptureRequested = false;
                    // Built from the frame just fetched, so the bitmap matches what was pushed to
                    // the renderer; the conversion runs on the display thread.
                    final Bitmap bmp = i420ToBitmap(frame, width, height);
                    post(new Runnable() {
                        public void run() {
                            mVideoEventCallback.onDisplayingImageCaptured(ssrc, bmp);
                        }
                    });
                }
            }
        }
    }
}
