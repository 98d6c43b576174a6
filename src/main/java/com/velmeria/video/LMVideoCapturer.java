/*
 * Drives an Android camera through the legacy Camera API. It opens a front or back camera and
 * picks a preview size and fps range close to the requested capture size and rate. NV21 preview
 * frames land in fixed callback buffers, and each accepted frame is center-cropped and rotated
 * into an I420 buffer by VideoPortJni, then passed to VideoPortJni.SendI420Frame with timestamps.
 * A copy of the frame goes on a queue that a separate PreviewThread drains into the renderer and
 * GLSurfaceView. startCapture must come first; it only opens the camera and attaches a 1x1
 * SurfaceView, and preview actually begins when that surface's surfaceCreated callback runs.
 * Orientation, crop sizes and buffers are shared by the caller's thread, the camera callback and
 * the preview thread; the view/renderer pair is guarded by one lock and each frame list by its own
 * monitor.
 */
package com.velmeria.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Overrides pause, resume and getDisplayOnTop from LMVideoContainer, and implements
 * SurfaceHolder.Callback for the 1x1 SurfaceView it adds to the caller's container, so preview
 * start and stop follow that surface's lifetime.
 */
public class LMVideoCapturer extends LMVideoContainer implements SurfaceHolder.Callback {

    private Context mCtx = null;
    private Handler mMainLooperHandler = null;
    private LMVideoMgr.LMVideoEvents mVideoEventCallback = null;
    /**
     * Handler on which notifyPlaybackVideoSize posts the size callback; if it or the callback is
     * null, no size notification is sent.
     */
    private Handler mEventsHandler = null;
    /**
     * True between a successful startCapture and stopCapture; toggleCamera, restartVideoCapture,
     * suspendVideoSendOut, resetVideoView, stopCapture, pause and resume all do nothing while it
     * is false.
     */
    private boolean mVideoCapturing = false;
    /**
     * The cropped sizes are the caller's requested width and height as cut from the camera frame.
     * The out sizes are the same pair, swapped for portrait orientations by
     * setOrientationAndVideoOutSize, and describe the rotated I420 frame.
     */
    private int mCaptureCroppedWidth, mCaptureCroppedHeight, mVideoOutWidth, mVideoOutHeight;
    /**
     * Target frames per second; startCapture forces it into 15..30, and it drives both the fps
     * range choice and the send-rate throttle in onPreviewFrame.
     */
    private int mCaptureFps = 15;
    private int mPreviewWidth = 0, mPreviewHeight = 0;
    /**
     * Min and max preview rate in the Camera API's units of frames per second times 1000, read
     * back from the parameters after selection.
     */
    private int[] mFpsRange = new int[2];
    private Camera mCamera = null;
    /**
     * Guards internalStartCapture and internalStopCapture so each runs its body once per
     * start/stop cycle.
     */
    private boolean mCameraPreviewing = false;
    private boolean mCameraFacingFront = false;
    /**
     * Four NV21 buffers of previewWidth*previewHeight*3/2 bytes handed to the camera;
     * onPreviewFrame returns each one after use so it can be filled again.
     */
    private byte[] mPreviewFrameBuf1 = null;
    private byte[] mPreviewFrameBuf2 = null;
    private byte[] mPreviewFrameBuf3 = null;
    private byte[] mPreviewFrameBuf4 = null;
    /**
     * Frames counted since the first preview frame, reset by startCapture and resume; it sets the
     * throttle and the timestamp origin, and suspended frames are counted too.
     */
    private int mSendingFrameNum = 0;
    /**
     * Wall-clock time of the first counted frame; timestamps are measured from it.
     */
    private long mSendingFrameStartTime = 0;
    /**
     * Wall-clock time of the first preview frame, where zero means no frame has arrived yet; the
     * throttle compares the time elapsed since then with mSendingFrameNum.
     */
    private long mFirstGetPreviewFrameTime = 0;
    /**
     * Holds the cropped and rotated I420 frame of mCaptureCroppedWidth*mCaptureCroppedHeight*3/2
     * bytes, which equals the out size because rotation only swaps the two dimensions.
     */
    private byte[] mI420 = null;
    /**
     * A 640x480 I420 frame with Y=0 and U=V=128, rendered once by stopCapture to leave the view
     * black.
     */
    private byte[] mBlackImage = null;
    /**
     * Chooses the rotation used in onPreviewFrame and whether the out size is swapped.
     */
    private LMVideoMgr.UIOrientationType mUIOrientation = LMVideoMgr.UIOrientationType.kUIOrientationPortrait;
    private boolean mSuspendVideoSendOut = false;
    /**
     * Playback view and renderer that the preview thread draws into; resetVideoView replaces them
     * and stopCapture clears them.
     */
    private GLSurfaceView mVideoView = null;
    private VideoRendererGui mRender = null;
    private PreviewThread mPreviewThread = null;
    private boolean mPreviewThreadRun = false;
    /**
     * Guards mVideoView and mRender together, so the preview thread renders with a matching view
     * and renderer while resetVideoView or stopCapture swaps them.
     */
    private Object mViewAndRenderLock = new Object();
    private ViewGroup mSurfaceViewContainer = null;
    /**
     * The hidden preview surface; pause detaches it and resume creates a new one.
     */
    private SurfaceView mSurfaceView = null;
    /**
     * Queue of frames waiting for the preview thread. The camera callback appends and the thread
     * removes from the front, both under this list's monitor.
     */
    private ArrayList<LMVideoFrame> mPreviewFrames = null;
    /**
     * Frames the preview thread has finished rendering, reused by the camera callback to avoid a
     * new allocation per frame.
     */
    private ArrayList<LMVideoFrame> mFreeFrames = null;

    /**
     * Returns the index of the first camera reporting front facing, or -1 when none does or when
     * getCameraInfo throws for any index checked before a match.
     */
    private static int FindFrontCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
            try {
                Camera.getCameraInfo(camIdx, cameraInfo);
            } catch (Exception e) {
                LMVLog.error("getCameraInfo failed on index " + camIdx + e.toString());
                return -1;
            }

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return camIdx;
            }
        }

        return -1;
    }

    /**
     * Same scan as FindFrontCamera but for a back-facing camera, with the same -1 results.
     */
    private static int FindBackCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
            try {
                Camera.getCameraInfo(camIdx, cameraInfo);
            } catch (Exception e) {
                LMVLog.error("getCameraInfo failed on index " + camIdx + e.toString());
                return -1;
            }

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return camIdx;
            }
        }

        return -1;
    }

    /**
     * Combines the two scans: both found gives kCameraBackAndFront, one found gives that type, and
     * neither gives kCameraNone; a getCameraInfo failure counts as not found.
     */
    public static LMVideoMgr.CameraAvailableTypes enumAvailableCameraTypes() {
        boolean backCameraFound = false, frontCameraFound = false;
        backCameraFound = (FindBackCamera() >= 0);
        frontCameraFound = (FindFrontCamera() >= 0);

        if (backCameraFound && frontCameraFound) {
            return LMVideoMgr.CameraAvailableTypes.kCameraBackAndFront;
        }
        if (backCameraFound) {
            return LMVideoMgr.CameraAvailableTypes.kCameraBack;
        }
        if (frontCameraFound) {
            return LMVideoMgr.CameraAvailableTypes.kCameraFront;
        }

        return LMVideoMgr.CameraAvailableTypes.kCameraNone;
    }

    /**
     * Stores the context and event routing only; no camera is opened until startCapture. The
     * main-looper handler is used to run surface callbacks on the main thread.
     */
    public LMVideoCapturer(Context ctx, LMVideoMgr.LMVideoEvents cb, Handler eventsHandler) {
        mCtx = ctx;
        mMainLooperHandler = new Handler(Looper.getMainLooper());
        mVideoEventCallback = cb;
        mEventsHandler = eventsHandler;
    }

    /**
     * The run flag is set before start so the new thread's loop does not exit at once.
     */
    private void startPreviewThread() {
        mPreviewThreadRun = true;
        mPreviewThread = new PreviewThread();
        mPreviewThread.start();
    }

    /**
     * Clears the flag and waits for the thread to finish its current pass, so no render is in
     * flight once this returns. startPreviewThread must have run first, since mPreviewThread is
     * dereferenced.
     */
    private void stopPreviewThread() {
        mPreviewThreadRun = false;
        try {
            mPreviewThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mPreviewThread = null;
    }

    /**
     * Needs an opened camera and the SurfaceView created by startCapture or resume, and is called
     * from surfaceCreated once that view's surface exists. Returns at once if preview is already
     * running.
     */
    private void internalStartCapture() {
        if (null == mCamera) {
            return;
        }
        if (mCameraPreviewing) {
            return;
        }

        try {
            LMVLog.debug("setPreviewDisplay holder: " + mSurfaceView.getHolder());
            // A failure here is only printed, and preview still proceeds.
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // All four buffers are queued before the buffered callback is installed, so the camera has
        // somewhere to write the first frames.
        mCamera.addCallbackBuffer(mPreviewFrameBuf1);
        mCamera.addCallbackBuffer(mPreviewFrameBuf2);
        mCamera.addCallbackBuffer(mPreviewFrameBuf3);
        mCamera.addCallbackBuffer(mPreviewFrameBuf4);
        mCamera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());

        // Posts the current out size before preview starts, so the listener can size the playback
        // view.
        notifyPlaybackVideoSize();
        // The render thread starts before startPreview so that frames queued by the first
        // callbacks are drained.
        startPreviewThread();

        try {
            LMVLog.debug("Starting preview...");
            mCamera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
            LMVLog.error(e.toString());
            // Set to true only so internalStopCapture passes its guard and undoes the callback and
            // the preview thread started above.
            mCameraPreviewing = true;
            internalStopCapture();
            return;
        }
        mCameraPreviewing = true;
    }

    private void internalStopCapture() {
        if (null == mCamera) {
            return;
        }
        if (!mCameraPreviewing) {
            return;
        }

        // Clears the preview callback and stops preview before joining the render thread, so no
        // further frames are queued for the thread being joined.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        stopPreviewThread();
        mCameraPreviewing = false;
    }

    /**
     * Maps the default display's rotation: 0 to portrait, 90 to landscape, 180 to reverse portrait
     * and 270 to reverse landscape. Any other value, or a null display, gives portrait.
     */
    private LMVideoMgr.UIOrientationType getUIOrientation() {
        LMVideoMgr.UIOrientationType uiOrientation = LMVideoMgr.UIOrientationType.kUIOrientationPortrait;
        WindowManager windowManager = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    uiOrientation = LMVideoMgr.UIOrientationType.kUIOrientationPortrait;
                    LMVLog.debug("Display rotation: ROTATION_0");
                    break;
                case Surface.ROTATION_90:
                    uiOrientation = LMVideoMgr.UIOrientationType.kUIOrientationLandscape;
                    LMVLog.debug("Display rotation: ROTATION_90");
                    break;
                case Surface.ROTATION_180:
                    uiOrientation = LMVideoMgr.UIOrientationType.kUIOrientationReversePortrait;
                    LMVLog.debug("Display rotation: ROTATION_180");
                    break;
                case Surface.ROTATION_270:
                    uiOrientation = LMVideoMgr.UIOrientationType.kUIOrientationReverseLandscape;
                    LMVLog.debug("Display rotation: ROTATION_270");
                    break;
                default:
                    uiOrientation = LMVideoMgr.UIOrientationType.kUIOrientationPortrait;
                    LMVLog.debug("Display rotation: UNKNOWN");
                    break;
            }
        }
        return uiOrientation;
    }

    /**
     * kUIOrientationUnknown is resolved from the current display rotation. Portrait, reverse
     * portrait and any other value swap the cropped size, while landscape and reverse landscape
     * keep it; e.g. cropped 640x480 gives out 480x640 in portrait and 640x480 in landscape.
     */
    private void setOrientationAndVideoOutSize(LMVideoMgr.UIOrientationType orientation) {
        if (orientation == LMVideoMgr.UIOrientationType.kUIOrientationUnknown) {
            orientation = getUIOrientation();
        }
        mUIOrientation = orientation;
        switch (mUIOrientation) {
            case kUIOrientationPortrait:
                mVideoOutWidth = mCaptureCroppedHeight;
                mVideoOutHeight = mCaptureCroppedWidth;
                break;
            case kUIOrientationLandscape:
                mVideoOutWidth = mCaptureCroppedWidth;
                mVideoOutHeight = mCaptureCroppedHeight;
                break;
            case kUIOrientationReversePortrait:
                mVideoOutWidth = mCaptureCroppedHeight;
                mVideoOutHeight = mCaptureCroppedWidth;
                break;
            case kUIOrientationReverseLandscape:
                mVideoOutWidth = mCaptureCroppedWidth;
                mVideoOutHeight = mCaptureCroppedHeight;
                break;
            default:
                mVideoOutWidth = mCaptureCroppedHeight;
                mVideoOutHeight = mCaptureCroppedWidth;
                break;
        }
    }

    /**
     * Opens the preferred camera, falling back to the other facing only when the preferred one is
     * absent, not when it fails to open. It then picks and applies the preview size, NV21 format,
     * fps range and focus mode, and allocates the four preview buffers. Each failure after a
     * camera is opened releases it and sets mCamera to null before returning false.
     */
    private boolean openCameraAndGetSettings(int expectedWidth, int expectedHeight, boolean useFrontCamera) {
        int tmpCameraIdx = -1;
        long t1 = 0;

        //open camera
        if (useFrontCamera) {
            tmpCameraIdx = FindFrontCamera();
            if (tmpCameraIdx >= 0) {
                t1 = System.currentTimeMillis();
                try {
                    mCamera = Camera.open(tmpCameraIdx);
                } catch (RuntimeException e) {
                    LMVLog.error("Front camera open failed!");
                    mCamera = null;
                    return false;
                }
                mCameraFacingFront = true;
                LMVLog.debug("Front camera(" + tmpCameraIdx + ") opened!Cost " +
                        (System.currentTimeMillis() - t1) + " ms");
            } else {
                tmpCameraIdx = FindBackCamera();
                if (tmpCameraIdx >= 0) {
                    t1 = System.currentTimeMillis();
                    try {
                        mCamera = Camera.open(tmpCameraIdx);
                    } catch (RuntimeException e) {
                        LMVLog.error("Back camera open failed!");
                        mCamera = null;
                        return false;
                    }
                    mCameraFacingFront = false;
                    LMVLog.debug("Back camera(" + tmpCameraIdx + ") opened!Cost " +
                            (System.currentTimeMillis() - t1) + " ms");
                } else {
                    return false;
                }
            }
        } else {
            tmpCameraIdx = FindBackCamera();
            if (tmpCameraIdx >= 0) {
                t1 = System.currentTimeMillis();
                try {
                    mCamera = Camera.open(tmpCameraIdx);
                } catch (RuntimeException e) {
                    LMVLog.error("Back camera open failed!");
                    mCamera = null;
                    return false;
                }
                mCameraFacingFront = false;
                LMVLog.debug("Back camera(" + tmpCameraIdx + ") opened!Cost " +
                        (System.currentTimeMillis() - t1) + " ms");
            } else {
                tmpCameraIdx = FindFrontCamera();
                if (tmpCameraIdx >= 0) {
                    t1 = System.currentTimeMillis();
                    try {
                        mCamera = Camera.open(tmpCameraIdx);
                    } catch (RuntimeException e) {
                        LMVLog.error("Front camera open failed!");
                        mCamera = null;
                        return false;
                    }
                    mCameraFacingFront = true;
                    LMVLog.debug("Front camera(" + tmpCameraIdx + ") opened!Cost " +
                            (System.currentTimeMillis() - t1) + " ms");
                } else {
                    return false;
                }
            }
        }

        // Target area used to rank the supported preview sizes.
        int expectedPreviewArea = expectedWidth * expectedHeight;

        //get and set parameters
        Camera.Parameters camParams = null;
        try {
            camParams = mCamera.getParameters();
        } catch (RuntimeException e) {
            LMVLog.error("Camera getParameters failed!");
            mCamera.release();
            mCamera = null;
            return false;
        }

        List<Camera.Size> previewSizes = camParams.getSupportedPreviewSizes();
        Camera.Size previewSize = null, chosenSize = null;
        int minAreaDiff = Integer.MAX_VALUE, areaDiff = 0;
        int tmpPreviewArea = 0;
        int bestPreviewArea = expectedPreviewArea;

        // Chooses the supported size whose area is closest to the target, among sizes at least as
        // wide and as tall as requested, keeping the earlier one on ties. E.g. for 640x480
        // (307200), 320x240 is excluded, 800x600 differs by 172800, 1280x720 by 614400, and an
        // exact 640x480 wins with 0.
        for (int idx = 0; idx < previewSizes.size(); ++idx) {
            previewSize = previewSizes.get(idx);
            LMVLog.debug("Supported previewSize width = " + previewSize.width + " height = " + previewSize.height);
            tmpPreviewArea = previewSize.width * previewSize.height;
            areaDiff = (tmpPreviewArea > bestPreviewArea ? (tmpPreviewArea - bestPreviewArea) : (bestPreviewArea - tmpPreviewArea));
            if (areaDiff < minAreaDiff &&
                    previewSize.width >= expectedWidth &&
                    previewSize.height >= expectedHeight) {
                chosenSize = previewSize;
                minAreaDiff = areaDiff;
            }
        }
        // No supported size can contain the requested crop, so the camera is released and opening
        // fails.
        if (null == chosenSize) {
            mCamera.release();
            mCamera = null;
            return false;
        }

        LMVLog.debug("Chosen preview size: width = " + chosenSize.width + ", height = " + chosenSize.height);
        mPreviewWidth = chosenSize.width;
        mPreviewHeight = chosenSize.height;
        try {
            if (mPreviewFrameBuf1 != null) {
                mPreviewFrameBuf1 = null;
            }
            // NV21 uses 12 bits per pixel, so a 1280x720 preview needs 1280*720*3/2 = 1382400
            // bytes per buffer.
            mPreviewFrameBuf1 = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
            if (mPreviewFrameBuf2 != null) {
                mPreviewFrameBuf2 = null;
            }
            mPreviewFrameBuf2 = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
            if (mPreviewFrameBuf3 != null) {
                mPreviewFrameBuf3 = null;
            }
            mPreviewFrameBuf3 = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
            if (mPreviewFrameBuf4 != null) {
                mPreviewFrameBuf4 = null;
            }
            mPreviewFrameBuf4 = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
        } catch (Error e) {
            LMVLog.error("Preview buffers malloc failed!");
            if (mPreviewFrameBuf1 != null) {
                mPreviewFrameBuf1 = null;
            }
            if (mPreviewFrameBuf2 != null) {
                mPreviewFrameBuf2 = null;
            }
            if (mPreviewFrameBuf3 != null) {
                mPreviewFrameBuf3 = null;
            }
            if (mPreviewFrameBuf4 != null) {
                mPreviewFrameBuf4 = null;
            }
            mCamera.release();
            mCamera = null;
            return false;
        }

        camParams.setPreviewSize(mPreviewWidth, mPreviewHeight);
        // NV21 is the layout handed to the VideoPortJni converters in onPreviewFrame.
        camParams.setPreviewFormat(ImageFormat.NV21);

        //preview fps range
        List<int[]> previewFpsRanges = camParams.getSupportedPreviewFpsRange();
        int[] previewFpsRange = null, bestFpsRange = null;
        boolean fpsRangeFound = false;
        // Fps ranges are reported in thousandths, so 24 fps becomes 24000.
        int desiredFps = mCaptureFps * 1000;
        if (previewFpsRanges.size() > 0) {
            LMVLog.debug("supportedPreviewFpsRanges num = " + previewFpsRanges.size());
            bestFpsRange = previewFpsRanges.get(0);
            // Picks the range with the smallest minimum that is still at least the desired rate,
            // or else keeps the first listed range. E.g. desired 24000 with [15000,30000],
            // [24000,24000] and [30000,30000] picks [24000,24000], while [7000,30000] and
            // [15000,30000] leave [7000,30000].
            for (int idx = 0; idx < previewFpsRanges.size(); ++idx) {
                previewFpsRange = previewFpsRanges.get(idx);
                LMVLog.debug("Supported fps range: " + previewFpsRange[0] + " to " + previewFpsRange[1]);
                if (previewFpsRange[0] >= desiredFps) {
                    if (!fpsRangeFound) {
                        fpsRangeFound = true;
                        bestFpsRange = previewFpsRange;
                    } else {
                        if (previewFpsRange[0] < bestFpsRange[0]) {
                            bestFpsRange = previewFpsRange;
                        }
                    }
                }
            }
            LMVLog.debug("chosen fps:  " + bestFpsRange[0] + " to " + bestFpsRange[1]);
            mFpsRange[0] = bestFpsRange[0];
            mFpsRange[1] = bestFpsRange[1];
            // For this one manufacturer string the chosen range is recorded but not applied,
            // leaving the camera's default range in the parameters.
            if (Build.MANUFACTURER.toLowerCase().equals("letv")) {
                LMVLog.debug("LeTV phone detected, don't set fps for brighter image!");
                LMVLog.debug("MODEL: " + android.os.Build.MODEL);
            } else {
                camParams.setPreviewFpsRange(mFpsRange[0], mFpsRange[1]);
            }
        } else {
            LMVLog.warning("No supported preview fps range available, don't select the most suitable one!");
        }
        // Reads back the range now held in the parameters, which is the default one when the
        // choice was skipped above.
        camParams.getPreviewFpsRange(mFpsRange);
        LMVLog.debug("Current fps:" + mFpsRange[0] + "to " + mFpsRange[1]);

        //turn on continuous auto-focus if possible
        List<String> focusModes = camParams.getSupportedFocusModes();
        String curFocusMode = "";
        // Continuous video focus is used only when it is listed; otherwise the focus mode is left
        // unchanged.
        for (int idx = 0; idx < focusModes.size(); ++idx) {
            curFocusMode = focusModes.get(idx);
            if (curFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                LMVLog.debug("Camera focusmode set to: " + camParams.getFocusMode());
                break;
            }
        }

        LMVLog.debug("Camera parameters: " + camParams.flatten());

        //set parameters
        try {
            // Size, format, fps range and focus all take effect in this one call; if it throws,
            // the buffers are dropped and the camera released.
            mCamera.setParameters(camParams);
        } catch (RuntimeException e) {
            if (mPreviewFrameBuf1 != null) {
                mPreviewFrameBuf1 = null;
            }
            if (mPreviewFrameBuf2 != null) {
                mPreviewFrameBuf2 = null;
            }
            if (mPreviewFrameBuf3 != null) {
                mPreviewFrameBuf3 = null;
            }
            if (mPreviewFrameBuf4 != null) {
                mPreviewFrameBuf4 = null;
            }
            mCamera.release();
            mCamera = null;
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no camera is open, so it can follow a failed open.
     */
    private void releaseCamera() {
        if (null != mCamera) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Reports the playback view and out size on the events handler's thread. The runnable reads
     * the fields when it runs, not when it is posted.
     */
    private void notifyPlaybackVideoSize() {
        if (null == mVideoEventCallback ||
                null == mEventsHandler) {
            return;
        }
        mEventsHandler.post(new Runnable() {
            @Override
            public void run() {
                mVideoEventCallback.onCapturePlaybackVideoSizeReset(mVideoView, mVideoOutWidth, mVideoOutHeight);
            }
        });
    }

    /**
     * Validates the arguments, fixes the crop and out sizes for the initial orientation, opens the
     * camera and allocates the encode and black buffers. It then adds a 1x1 media-overlay
     * SurfaceView whose surfaceCreated callback actually starts preview. Returns 0 on success or
     * an LMVideoMgr error code; videoBitRate is only checked to be positive.
     */
    public int startCapture(GLSurfaceView videoView, VideoRendererGui render, ViewGroup surfaceViewContainer,
                            boolean useFrontCamera, int videoWidth, int videoHeight, int videoBitRate, int fps, LMVideoMgr.UIOrientationType initialOrientation) {
        if (videoView == null || render == null || surfaceViewContainer == null ||
                videoWidth <= 0 || videoHeight <= 0 || videoBitRate <= 0 || fps <= 0) {
            return LMVideoMgr.kVideoErrorInvalidPara;
        }

        if (mVideoCapturing) {
            return LMVideoMgr.kVideoErrorAlreadyStarted;
        }

        mCaptureCroppedWidth = videoWidth;
        mCaptureCroppedHeight = videoHeight;
        setOrientationAndVideoOutSize(initialOrientation);
        //skip bit rate now

        if (fps < 15 || fps > 30) {
            fps = 24;
        }
        mCaptureFps = fps;

        if (!openCameraAndGetSettings(mCaptureCroppedWidth, mCaptureCroppedHeight, useFrontCamera)) {
            return LMVideoMgr.kVideoErrorCameraError;
        }

        try {
            // Sized from the cropped size; since rotation only swaps width and height, this also
            // equals out width*height*3/2.
            mI420 = new byte[mCaptureCroppedWidth * mCaptureCroppedHeight * 3 / 2];
        } catch (Error e) {
            LMVLog.error("Encoding buffers malloc failed!");
            releaseCamera();
            return LMVideoMgr.kVideoErrorNoMemery;
        }
        try {
            mBlackImage = new byte[640 * 480 * 3 / 2];
        } catch (Error e) {
            LMVLog.error("Playback black image buffers malloc failed!");
            mI420 = null;
            releaseCamera();
            return LMVideoMgr.kVideoErrorNoMemery;
        }
        // A Y plane of 640*480 bytes set to 0, followed by the two quarter-size chroma planes set
        // to 128, gives an all-black I420 frame.
        Arrays.fill(mBlackImage, 0, 640 * 480, (byte) 0);
        Arrays.fill(mBlackImage, 640 * 480, 640 * 480 * 5 / 4, (byte) 128);
        Arrays.fill(mBlackImage, 640 * 480 * 5 / 4, 640 * 480 * 3 / 2, (byte) 128);

        synchronized (mViewAndRenderLock) {
            mVideoView = videoView;
            mRender = render;
        }

        // Fresh empty lists on each start. The callback and the preview thread synchronize on
        // these objects, so they must exist before preview begins.
        mPreviewFrames = new ArrayList<LMVideoFrame>();
        mFreeFrames = new ArrayList<LMVideoFrame>();

        mSuspendVideoSendOut = false;
        mFirstGetPreviewFrameTime = 0;
        mSendingFrameNum = 0;

        mSurfaceViewContainer = surfaceViewContainer;
        // The 1x1 size keeps the camera's own preview surface out of sight; frames are shown
        // through mRender and mVideoView instead.
        mSurfaceView = new SurfaceView(mCtx);
        mSurfaceView.getHolder().addCallback(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1);
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceViewContainer.addView(mSurfaceView, lp);

        mVideoCapturing = true;
        LMVLog.debug("LMVideoCapturer started!Renderer: " + mRender);

        return 0;
    }

    /**
     * Restarts on the other-facing camera, and openCameraAndGetSettings falls back if that one is
     * absent. If opening fails, preview stays stopped while mVideoCapturing remains true.
     */
    public void toggleCamera() {
        if (!mVideoCapturing) {
            return;
        }

        // Preview and the render thread must stop before the camera is released.
        internalStopCapture();
        releaseCamera();
        if (!openCameraAndGetSettings(mCaptureCroppedWidth, mCaptureCroppedHeight, !mCameraFacingFront)) {
            return;
        }
        internalStartCapture();

    }

    /**
     * Recomputes the orientation and out size, then reopens the same-facing camera. Unlike resume,
     * it reuses the existing SurfaceView and starts preview directly.
     */
    public void restartVideoCapture(LMVideoMgr.UIOrientationType orientation) {
        if (!mVideoCapturing) {
            return;
        }

        internalStopCapture();
        releaseCamera();
        setOrientationAndVideoOutSize(orientation);
        if (!openCameraAndGetSettings(mCaptureCroppedWidth, mCaptureCroppedHeight, mCameraFacingFront)) {
            return;
        }
        internalStartCapture();
    }

    /**
     * Only skips conversion and sending in onPreviewFrame. Frames are still counted, so timestamps
     * and throttling keep advancing.
     */
    public void suspendVideoSendOut(boolean suspend) {
        if (!mVideoCapturing) {
            return;
        }

        mSuspendVideoSendOut = suspend;
    }

    /**
     * Swaps the view and renderer under the lock, so the preview thread switches between frames.
     * If preview is running, the new view is told the out size.
     */
    public boolean resetVideoView(GLSurfaceView newVideoView, VideoRendererGui newRender) {
        if (!mVideoCapturing || null == newVideoView || null == newRender) {
            LMVLog.warning("Reset video capture video view failed, invalid parameters or state!");
            return false;
        }

        synchronized (mViewAndRenderLock) {
            mVideoView = newVideoView;
            mRender = newRender;
        }
        if (mCameraPreviewing) {
            notifyPlaybackVideoSize();
        }

        return true;
    }

    /**
     * Clears mVideoCapturing first and stops preview and the render thread. It then paints the
     * black frame before dropping the view and renderer, so the last image left on screen is black
     * rather than the final camera frame.
     */
    public void stopCapture() {
        if (!mVideoCapturing) {
            return;
        }
        mVideoCapturing = false;
        internalStopCapture();
        releaseCamera();

        //fill with black and reset view
        synchronized (mViewAndRenderLock) {
            mRender.putYuvData(mBlackImage, 640, 480);
            mVideoView.requestRender();
        }
        LMVLog.debug("VideoCapture fill videoview with black color at the end!");

        synchronized (mViewAndRenderLock) {
            mVideoView = null;
            mRender = null;
        }
        mI420 = null;
        mBlackImage = null;
        mPreviewFrames = null;
        mFreeFrames = null;
        // Removing the SurfaceView destroys its surface; surfaceDestroyed then finds
        // mCameraPreviewing false and does nothing.
        mSurfaceViewContainer.removeView(mSurfaceView);
        LMVLog.debug("LMVideoCapturer stopped!");
    }

    //the capture preview surface is a media overlay, so the capturer is resumed after the other containers
    @Override
    public boolean getDisplayOnTop() {
        return true;
    }

    /**
     * Releases the camera and detaches the SurfaceView, but keeps the buffers, lists, view and
     * renderer so resume can reuse them.
     */
    @Override
    public void pause() {
        if (!mVideoCapturing) {
            return;
        }
        internalStopCapture();
        releaseCamera();
        mSurfaceViewContainer.removeView(mSurfaceView);
    }

    /**
     * Reopens the same-facing camera and attaches a new SurfaceView; preview itself restarts from
     * surfaceCreated. The frame counters are reset so throttling and timestamps start over. If
     * reopening fails no view is added, so nothing further starts.
     */
    @Override
    public void resume() {
        if (!mVideoCapturing) {
            return;
        }
        if (!openCameraAndGetSettings(mCaptureCroppedWidth, mCaptureCroppedHeight, mCameraFacingFront)) {
            return;
        }
        mFirstGetPreviewFrameTime = 0;
        mSendingFrameNum = 0;
        mSurfaceView = new SurfaceView(mCtx);
        mSurfaceView.getHolder().addCallback(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1);
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceViewContainer.addView(mSurfaceView, lp);
    }

    //surface view callbacks
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LMVLog.debug("<<VideoCapture preview>> surface created, holder: " + holder);
        // Camera start and stop are kept on the main thread, and a call from any other thread
        // posts the restart to it. Stopping first turns the call into a restart when preview was
        // already running.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            LMVLog.debug("surfaceCreated called on main thread!");
            internalStopCapture();
            internalStartCapture();
        } else {
            mMainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    internalStopCapture();
                    internalStartCapture();
                }

            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LMVLog.debug("<<VideoCapture preview>> surface changed, width = " + width + " height = " + height + "holder: " + holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LMVLog.debug("<<VideoCapture preview>> surface destroyed, holder: " + holder);

        // Same main-thread rule as surfaceCreated. It only stops preview and leaves the camera
        // open for the next surfaceCreated.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            LMVLog.debug("surfaceDestroyed called on main thread!");
            internalStopCapture();
        } else {
            mMainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    internalStopCapture();
                }

            });
        }
    }

    /**
     * One frame to render. mData holds at least mWidth*mHeight*3/2 bytes and may be larger when a
     * bigger buffer is reused.
     */
    private class LMVideoFrame {
        private int mWidth;
        private int mHeight;
        private byte[] mData;
    }

    /**
     * Consumer of mPreviewFrames: it takes the oldest frame, renders it under the view lock and
     * returns it to mFreeFrames. It sleeps 10 ms when the queue is empty and exits once
     * mPreviewThreadRun is cleared.
     */
    private class PreviewThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            int threadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
            LMVLog.debug("Capture preview thread priority: " + threadPriority);
            LMVideoFrame frame = null;
            while (mPreviewThreadRun) {
                frame = null;
                // Only the removal is done under the list monitor, so the camera callback is not
                // blocked while a frame is rendered.
                synchronized (mPreviewFrames) {
                    if (mPreviewFrames.size() > 0) {
                        frame = mPreviewFrames.get(0);
                        mPreviewFrames.remove(0);
                    }
                }
                if (null != frame) {
                    synchronized (mViewAndRenderLock) {
                        LMVLog.fine("<<VideoCapture>> request capture playback render!");
                        mRender.putYuvData(frame.mData, frame.mWidth, frame.mHeight);
                        mVideoView.requestRender();
                    }
                    // The frame is returned only after putYuvData and requestRender have run, so
                    // the callback does not refill it before it is handed over.
                    synchronized (mFreeFrames) {
                        mFreeFrames.add(frame);
                    }
                } else {
                    SystemClock.sleep(10);
                }
            }
        }
    }

    /**
     * Runs for each filled preview buffer. It throttles to mCaptureFps, computes timestamps,
     * converts the frame, queues a copy for rendering and sends it; every path hands the buffer
     * back with addCallbackBuffer.
     */
    private class CameraPreviewCallback implements Camera.PreviewCallback {
        private long _lastSentFrameTime = 0;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            long curTime = System.currentTimeMillis();
            if (mFirstGetPreviewFrameTime == 0) {
                mFirstGetPreviewFrameTime = System.currentTimeMillis(); //first frame will always be sent out
            } else {
                // Drops the frame when sending it would exceed mCaptureFps on average. E.g. at 15
                // fps with 3 frames counted, 150 ms elapsed gives 150*15 = 2250 < 3000 and is
                // dropped, while 200 ms gives 3000 and is kept.
                if (((curTime - mFirstGetPreviewFrameTime) * mCaptureFps) < (1000 * mSendingFrameNum)) {
                    camera.addCallbackBuffer(data);
                    return;
                }
            }
            long absoluteFrameTs = 0, relativeFrameTs = 0;
            // Timestamps are measured from the first counted frame. absoluteFrameTs is in
            // milliseconds, and relativeFrameTs is that value times 90, masked to 32 bits: 40 ms
            // gives 3600, and the value wraps after 2^32.
            if (mSendingFrameNum == 0) {
                mSendingFrameStartTime = curTime;
                absoluteFrameTs = relativeFrameTs = 0; //first frame, ts = 0 absolutely and relatively
            } else {
                absoluteFrameTs = (curTime - mSendingFrameStartTime);
                relativeFrameTs = absoluteFrameTs * 90;
                relativeFrameTs = (relativeFrameTs & 0xFFFFFFFFL);
            }
            // Counted before the suspend check, so suspended frames still advance the throttle.
            ++mSendingFrameNum;

            if (mSuspendVideoSendOut) {
                camera.addCallbackBuffer(data);
                return;
            }

            try {
                // The crop is centered: a 1280x720 preview with a 640x480 crop gives offsets (320,
                // 120). The rotation depends on camera facing: portrait uses 270 for the front
                // camera and 90 for the back, reverse portrait the opposite, and landscape 0 and
                // reverse landscape 180 for both.
                if (mCameraFacingFront) {
                    switch (mUIOrientation) {
                        case kUIOrientationPortrait:
                            VideoPortJni.
                                    NV21ToI420CropRotate270(data, mPreviewWidth, mPreviewHeight, mI420,
                                            (mPreviewWidth - mCaptureCroppedWidth) / 2,
                                            (mPreviewHeight - mCaptureCroppedHeight) / 2,
                                            mCaptureCroppedWidth, mCaptureCroppedHeight
                                    );
                            break;
                        case kUIOrientationLandscape:
                            VideoPortJni.
                                    NV21ToI420CropRotate0(data, mPreviewWidth, mPreviewHeight, mI420,
                                            (mPreviewWidth - mCaptureCroppedWidth) / 2,
                                            (mPreviewHeight - mCaptureCroppedHeight) / 2,
                                            mCaptureCroppedWidth, mCaptureCroppedHeight
                                    );
                            break;
                        case kUIOrientationReversePortrait:
                            VideoPortJni.
                                    NV21ToI420CropRotate90(data, mPreviewWidth, mPreviewHeight, mI420,
                                            (mPreviewWidth - mCaptureCroppedWidth) / 2,
                                            (mPreviewHeight - mCaptureCroppedHeight) / 2,
                                            mCaptureCroppedWidth, mCaptureCroppedHeight
                                    );
                            break;
                        case kUIOrientationReverseLandscape:
                            VideoPortJni.
                                    NV21ToI420CropRotate180(data, mPreviewWidth, mPreviewHeight, mI420,
                                            (mPreviewWidth - mCaptureCroppedWidth) / 2,
                                            (mPreviewHeight - mCaptureCroppedHeight) / 2,
                                            mCaptureCroppedWidth, mCaptureCroppedHeight
                                    );
                            break;
                    }
                } else {
                    switch (mUIOrientation) {
                        case kUIOrientationPortrait:
                            VideoPortJni.
                                    NV21ToI420CropRotate90(data, mPreviewWidth, mPreviewHeight, mI420,
                                            (mPreviewWidth - mCaptureCroppedWidth) / 2,
                                            (mPreviewHeight - mCaptureCroppedHeight) / 2,
                                            mCaptureCroppedWidth, mCaptureCroppedHeight
                                    );
                            break;
                        case kUIOrientationLandscape:
                            VideoPortJni.
                                    NV21ToI420CropRotate0(data, mPreviewWidth, mPreviewHeight, mI420,
                                            (mPreviewWidth - mCaptureCroppedWidth) / 2,
                                            (mPreviewHeight - mCaptureCroppedHeight) / 2,
                                            mCaptureCroppedWidth, mCaptureCroppedHeight
                                    );
                            break;
                        case kUIOrientationReversePortrait:
                            VideoPortJni.
                                    NV21ToI420CropRotate270(data, mPreviewWidth, mPreviewHeight, mI420,
                                            (mPreviewWidth - mCaptureCroppedWidth) / 2,
                                            (mPreviewHeight - mCaptureCroppedHeight) / 2,
                                            mCaptureCroppedWidth, mCaptureCroppedHeight
                                    );
                            break;
                        case kUIOrientationReverseLandscape:
                            VideoPortJni.
                                    NV21ToI420CropRotate180(data, mPreviewWidth, mPreviewHeight, mI420,
                                            (mPreviewWidth - mCaptureCroppedWidth) / 2,
                                            (mPreviewHeight - mCaptureCroppedHeight) / 2,
                                            mCaptureCroppedWidth, mCaptureCroppedHeight
                                    );
                            break;
                    }
                }

                //copy pure-I420 frame for render
                int i420Len = mVideoOutWidth * mVideoOutHeight * 3 / 2;
                // A pooled frame is reused only when it is at least as large in both dimensions as
                // the current out size; otherwise a new buffer is allocated. E.g. a 640x480 frame
                // cannot hold 480x640 output after a rotation change.
                LMVideoFrame frame = null;
                synchronized (mFreeFrames) {
                    if (mFreeFrames.size() > 0) {
                        frame = mFreeFrames.get(0);
                        mFreeFrames.remove(0);
                    }
                }
                if (null == frame ||
                        frame.mWidth < mVideoOutWidth || frame.mHeight < mVideoOutHeight) {
                    frame = new LMVideoFrame();
                    frame.mData = new byte[i420Len];
                }
                frame.mWidth = mVideoOutWidth;
                frame.mHeight = mVideoOutHeight;
                // Front-camera frames are flipped horizontally only in the rendered copy; mI420,
                // which is what gets sent, keeps the unflipped image.
                if (mCameraFacingFront) {
                    VideoPortJni.I420FlipHorizontal(mI420, mVideoOutWidth, mVideoOutHeight, frame.mData);
                } else {
                    System.arraycopy(mI420, 0, frame.mData, 0, i420Len);
                }
                synchronized (mPreviewFrames) {
                    mPreviewFrames.add(frame);
                }

                // Sends mI420 after the render copy is queued; the next callback overwrites mI420.
                VideoPortJni.
                        SendI420Frame(mI420, mVideoOutWidth, mVideoOutHeight, absoluteFrameTs, relativeFrameTs);

                LMVLog.fine(String.format("Sent out frame %5d, ts = %10d, interval = %4d, cost = %5d",
                        mSendingFrameNum, absoluteFrameTs, absoluteFrameTs - _lastSentFrameTime,
                        (System.currentTimeMillis() - curTime)));
                // Kept only to log the interval between sent frames.
                _lastSentFrameTime = absoluteFrameTs;
            } catch (Exception e) {
                LMVLog.error(e.toString());
            }
            camera.addCallbackBuffer(data);
        }
    }
}
