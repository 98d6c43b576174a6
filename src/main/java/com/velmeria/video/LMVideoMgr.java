package com.velmeria.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Video manager, the entry point of the video module.
 */
public class LMVideoMgr {

    /**
     * These values match the 0, 1 and 2 documented for onVideoNetworkState.
     */
    public static final int kVideoNetworkStateVeryGood = 0;
    public static final int kVideoNetworkStateOK = 1;
    public static final int kVideoNetworkStateNotGood = 2;

    /**
     * Delivered through the LMVideoEvents callbacks, and returned directly by
     * LMVideoDisplayer.startDisplay.
     */
    public static final int kVideoErrorNone = 0;
    public static final int kVideoErrorUnknown = 1;
    public static final int kVideoErrorAlreadyStarted = 2;
    public static final int kVideoErrorCameraError = 3;
    public static final int kVideoErrorAudioRecordError = 4;
    public static final int kVideoErrorAudioPlayError = 5;
    public static final int kVideoErrorNoMemery = 6;
    public static final int kVideoErrorSessionUninit = 7;
    public static final int kVideoErrorVideoPortError = 8;
    public static final int kVideoErrorInvalidPara = 9;


    public static final int kVideoResolutionPoor = 0;
    public static final int kVideoResolutionLow = 1;
    public static final int kVideoResolutionMedium = 2;
    public static final int kVideoResolutionHigh = 3;
    public static final int kVideoResolutionHD = 4;
    

    public static final int kLevelNolog = -1;
    public static final int kLevelFatal = 0;
    public static final int kLevelError = 1;
    public static final int kLevelWarning = 2;
    public static final int kLevelInfo = 3;
    public static final int kLevelDebug = 4;
    public static final int kLevelFine = 5;
    public static final int kLevelFinest = 6;

    public static final int kVideoViewDisplayModeNone = 0;
    public static final int kVideoViewDisplayModeFixHeight = 1;
    public static final int kVideoViewDisplayModeFixWidth = 2;
    public static final int kVideoViewDisplayModeAspectFill = 3;

    public static final int kRTPCodecTypeVp8 = 100;
    public static final int kRTPCodecTypeH264 = 96;

    /**
     * Bounds that startVideoCapture applies to the caller's config with FIXED_BY_MIN_AND_MAX.
     */
    public static final int kMinVideoFps = 3;
    public static final int kMaxVideoFps = 30;
    public static final int kMaxVideoEncodeBitrateKbps = 8000;
    public static final int kMinVideoEncodeBitrateKbps = 100;

    public enum CameraAvailableTypes {
        kCameraNone,
        kCameraBack,
        kCameraFront,
        kCameraBackAndFront
    }

    public enum UIOrientationType {
        kUIOrientationPortrait,
        kUIOrientationLandscape,
        kUIOrientationReversePortrait,
        kUIOrientationReverseLandscape,
        kUIOrientationUnknown
    }

    /**
     * startVideoCapture writes the clamped bit rates and fps back into this object, so the caller
     * sees the adjusted values afterwards.
     */
    public static class LMVideoCaptureConfig {
        public GLSurfaceView mVideoView;
        public VideoRendererGui mRender;
        public ViewGroup mSurfaceViewContainer;
        public int mVideoResolutionType;
        public boolean mUsingFrontCamera;
        public int mMaxBitRate;
        public int mMinBitrate;
        public int mFps;
        public int mRTPCodecType;
        public UIOrientationType mUIOrientation;
    }

    public static class LMVideoDisplayConfig {
        public GLSurfaceView mVideoView;
        public VideoRendererGui mRender;
        public long mPlayStreamSsrc;
    }

    public static class LMVideoSessionConfig {
        public String mRemoteIP;
        public int mRemoteVideoPort;
        public int mP2pLocalVideoPort;
        public long mVideoOutputSsrc;
    }
    
    /** Video events listener interface, configured by {@link LMVideoMgr#startVideoSession(LMVideoSessionConfig, LMVideoEvents)}
     * 
     * @see LMVideoMgr#startVideoSession
     */
    public interface LMVideoEvents {
        /** Called when video session start try ends.
         * 
         * @param errorCode : result
         */
        void onVideoSessionStarted(int errorCode);
        
        /** Called after a call to {@link LMVideoMgr#stopVideoSession()} and its
         * internal works(Which internal works includes video capture stream
         * and video display streams) are done;
         */
        void onVideoSessionStopped();
        
        /** Called when video capture start try ends.
         * 
         * @param errorCode : result
         */
        void onVideoCaptureStarted(int errorCode);
        
        /** Called after video capture stream stopped by
         * {@link LMVideoMgr#stopVideoCapture()} or {@link LMVideoMgr#stopVideoSession()}.
         */
        void onVideoCaptureStopped();

        /** Called when capture playback video frame size reset.
         *
         * @param videoView configured video view.
         * @param width new frame width.
         * @param height new frame height.
         */
        void onCapturePlaybackVideoSizeReset(GLSurfaceView videoView, int width, int height);
        
        /** Called when video display start try ends.
         * 
         * @param streamSsrc : video stream id corresponding to the result.
         * @param errorCode : result.
         */
        void onVideoDisplayStarted(long streamSsrc, int errorCode);
        
        /** Called after stopVideoDisplay(see {@link 
         * LMVideoMgr#stopVideoDisplay(long)}) completed
         * the corresponding internal works.
         * 
         * @param streamSsrc : video stream id corresponding to the result
         */
        void onVideoDisplayStopped(long streamSsrc);

        /** Called when  playback video frame size reset.
         *
         * @param videoView configured video view.
         * @param streamSsrc : play stream id.
         * @param width new frame width.
         * @param height new frame height.
         */
        void onDisplayVideoSizeReset(GLSurfaceView videoView, long streamSsrc, int width, int height);

        /** Called after startVideoDisplay called to get the video network condition.
         *
         * @param streamSsrc Corresponding to video stream id
         * @param networkState The network condition corresponding to the return value definition:
         *                     0 for the strongest network, 1 represents the network can be used,
         *                     2 represents the poor signal.
         */
        void onVideoNetworkState(long streamSsrc, int networkState);

        /** After the call requestDisplayingImageCapture, capture the image corresponding to
         * the video stream.
         *
         * @param streamSsrc The video stream corresponding to the stream id of the SSRC id
         * @param bmp Capture of the image
         */
        void onDisplayingImageCaptured(long streamSsrc, Bitmap bmp);

        /**
         * Called when the video RTCP alive packet timed out.
         */
        void onAlivePacketTimeOut();
        
        /** Called after {@link LMVideoMgr#getCaptureStreamLostRate()} got the loss rate successfully.
         * 
         * @param upLoadLostRate : capture stream loss rate value
         */
        void onCaptureStreamLostRateGet(float upLoadLostRate);
        
        /**Called after {@link LMVideoMgr#getPlayStreamLostRate(long)} got the loss rates successfully.
         * 
         * @param streamSsrc : play stream SSRC.
         * @param upLoadLostRate : video upload loss rate.
         * @param downLoadLostRate : video download lost rate.
         */
        void onPlayStreamLostRateGet(long streamSsrc, float upLoadLostRate, float downLoadLostRate);
    }

    /**
     * Writes index 0 of both arrays, so each must hold at least one element. Unknown types fall
     * back to 352x288, the same size as kVideoResolutionLow.
     */
    public static void convertResolutionTypeToSize(int resolutionType, int[]width, int[]height) {
        switch (resolutionType) {
            case kVideoResolutionPoor:
                width[0] = 176;
                height[0] = 144;
                break;
            case kVideoResolutionLow:
                width[0] = 352;
                height[0] = 288;
                break;
            case kVideoResolutionMedium:
                width[0] = 480;
                height[0] = 320;
                break;
            case kVideoResolutionHigh:
                width[0] = 640;
                height[0] = 480;
                break;
            case kVideoResolutionHD:
                width[0] = 1280;
                height[0] = 720;
                break;
            default:
                width[0] = 352;
                height[0] = 288;
                break;
        }
    }

    //Clamps a into the range [min, max]
    public static int FIXED_BY_MIN_AND_MAX(int a, int min, int max) {
        // For example, (9000, 100, 8000) gives 8000 and (50, 100, 8000) gives 100.
        return (a < min) ? min : ((a > max) ? max : a);
    }
    
    public static CameraAvailableTypes enumAvailableCameraTypes() {
        return LMVideoCapturer.enumAvailableCameraTypes();
    }

    /**
     * Set only by init and never cleared here, so init on the singleton succeeds only once.
     */
    private boolean mInit = false;
    private Context mCtx = null;
    private Handler mMainLooperHandler = null;
    private LMVideoEvents mVideoEventCallback = null;
    private LMVideoCapturer mCapturer = null;
    /**
     * The display map and the container list exist only while mSessionInit is true. They are read
     * and written only on the main thread, in posted runnables and in pause and resume, so they
     * carry no lock.
     */
    private HashMap<Long, LMVideoDisplayer> mDisplayerMap = null;
    private ArrayList<LMVideoContainer> mVideoContainers = null;
    private boolean mSessionInit = false;

    /**
     * Hosts mEventsHandler, so listener callbacks never run on the main thread or on a display
     * thread.
     */
    private class LooperThread extends Thread {
        public Handler mHandler = null;

        @Override
        public void run() {
            Looper.prepare();
            // mHandler is published under the same lock init waits on, which also makes the write
            // visible to init.
            synchronized (mLooperStartedEvent) {
                // The no-argument Handler binds to this thread's looper, which Looper.prepare has
                // just created.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        LMVLog.debug("handleMessage in LMVideoEventsNotifyThread");
                    }
                };
                mLooperStartedEvent.notify();
                LMVLog.debug("Events looper thread started!");
            }
            Looper.loop();
        }
    }
    
    private LooperThread mEventsNotifyThread = null;
    private final Object mLooperStartedEvent = new Object();
    private Handler mEventsHandler = null;
    
    //Video capture and display state management
    private static class CaptureAndDisplayState {
        private CameraAvailableTypes mCapturingCamera = CameraAvailableTypes.kCameraNone;
        private HashMap<Long, Boolean> mDisplayingMap = new HashMap<Long, Boolean>();
        
        public synchronized void setCapturingCamera(CameraAvailableTypes type) {
            mCapturingCamera = type;
        }
        
        /**
         * Leaves kCameraNone and kCameraBackAndFront unchanged.
         */
        public synchronized void toggleCapturingCamera() {
            if (mCapturingCamera == CameraAvailableTypes.kCameraFront) {
                mCapturingCamera = CameraAvailableTypes.kCameraBack;
            }
            else if (mCapturingCamera == CameraAvailableTypes.kCameraBack) {
                mCapturingCamera = CameraAvailableTypes.kCameraFront;
            }
        }
        
        public synchronized CameraAvailableTypes getCapturingCamera() {
            return mCapturingCamera;
        }
        
        /**
         * A missing key means the stream is not displaying; stored values are always true.
         */
        public synchronized void setDisplayingState(long ssrc, boolean state) {
            if (state) {
                mDisplayingMap.put(ssrc, true);
            }
            else {
                mDisplayingMap.remove(ssrc);
            }
        }
        
        public synchronized boolean getDisplayingState(long ssrc) {
            if (mDisplayingMap.containsKey(ssrc)) {
                return true;
            }
            
            return false;
        }
    }
    
    private CaptureAndDisplayState mCaptureAndDisplayStateMgr = new CaptureAndDisplayState();

    private LMVideoMgr() {
    }

    private static final LMVideoMgr instance = new LMVideoMgr();

    /**
     * Takes the listener as a parameter because mVideoEventCallback is set only after a successful
     * start, and failures must still reach the new listener.
     */
    private void notifyVideoSessionStarted(final LMVideoEvents listener, final int error) {
        if (listener != null) {
            mEventsHandler.post(new Runnable() {
                public void run() {
                    listener.onVideoSessionStarted(error);
                }
            });
        }
    }

    private void notifyVideoSessionStopped() {
        // The listener is captured before the field is cleared, so this last event still arrives.
        // Any later notification finds no callback and is dropped.
        final LMVideoEvents listener = mVideoEventCallback;
        if (listener != null) {
            mEventsHandler.post(new Runnable() {
                public void run() {
                    listener.onVideoSessionStopped();
                }
            });
        }
        mVideoEventCallback = null;
    }

    private void notifyAlivePacketTimeOut() {
        final LMVideoEvents listener = mVideoEventCallback;
        if (listener != null) {
            mEventsHandler.post(new Runnable() {
                public void run() {
                    listener.onAlivePacketTimeOut();
                }
            });
        }
    }

    private void notifyVideoCaptureStarted(final int error) {
        // Read once into a local so the posted runnable is not affected if the field is cleared
        // before it runs.
        final LMVideoEvents listener = mVideoEventCallback;
        if (listener != null) {
            mEventsHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoCaptureStarted(error);
                }
            });
        }
    }
    
    private void notifyVideoCaptureStopped() {
        final LMVideoEvents listener = mVideoEventCallback;
        if (listener != null) {
            mEventsHandler.post(new Runnable() {
                public void run() {
                    listener.onVideoCaptureStopped();
                }
            });
        }
    }
    
    private void notifyVideoDisplayStarted(final long streamSsrc, final int error) {
        final LMVideoEvents listener = mVideoEventCallback;
        if (listener != null) {
            mEventsHandler.post(new Runnable() {
                public void run() {
                    listener.onVideoDisplayStarted(streamSsrc, error);
                }
            });
        }
    }

    private void notifyVideoDisplayStopped(final long streamSsrc) {
        final LMVideoEvents listener = mVideoEventCallback;
        if (listener != null) {
            mEventsHandler.post(new Runnable() {
                public void run() {
                    listener.onVideoDisplayStopped(streamSsrc);
                }
            });
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //The following functions runs on calling thread
    public boolean initLog(int adbMaxLevel, int fileMaxLevel, String logFileFullName) {
        // A log file name is passed only when file logging is enabled; otherwise an empty name is
        // passed.
        String logFileFullName_ = "";
        if(fileMaxLevel > kLevelNolog) {
            logFileFullName_ = logFileFullName;
        }
        return VideoPortJni.InitLog(adbMaxLevel, logFileFullName_, fileMaxLevel);
    }

    public static LMVideoMgr getInstance() {
        return instance;
    }

    /** Init instance.
     * 
     * @param context : android context
     * @return true on success, false otherwise
     */
    public synchronized boolean init(Context context) {
        // A second call, or a null context, fails without starting another looper thread.
        if (mInit || context == null) {
            return false;
        }

        mCtx = context;

        //The events notifying thread starts here
        mEventsNotifyThread = new LooperThread();
        mEventsNotifyThread.start();

        synchronized (mLooperStartedEvent) {
            // The loop covers both orders: if the thread publishes mHandler before this wait
            // begins, the check skips the wait. It also absorbs spurious wakeups. An interrupt is
            // only logged, and waiting continues.
            while (mEventsNotifyThread.mHandler == null) {
                try {
                    mLooperStartedEvent.wait();
                } catch (InterruptedException e) {
                    LMVLog.error("Can not start events looper thread!");
                }
            }
        }
        
        LMVLog.debug("Events looper thread handler is ready!");
        mEventsHandler = mEventsNotifyThread.mHandler;

        // Session work is posted here, so it is serialized on the main thread in call order.
        mMainLooperHandler = new Handler(Looper.getMainLooper());

        mInit = true;
        LMVLog.info("LMVideoMgr init OK!");
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Most of the following functions post their work to the main thread
    /** Start video session, must be called after {@link #init(Context)}. The result
     * is notified by {@link LMVideoEvents#onVideoSessionStarted(int)}.
     * 
     * @see LMVideoMgr#stopVideoSession
     * 
     * @param config : session configuration (remote IP and video port, local p2p video port, output SSRC)
     * @param eventsListener : events listener configured by application
     */
    public void startVideoSession(
            final LMVideoSessionConfig config,
            final LMVideoEvents eventsListener
    ) {
        // Calls made before init are dropped without any callback.
        if (!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable() {
            public void run() {
                // A repeated start reports kVideoErrorAlreadyStarted to the new listener and keeps
                // the existing one.
                if (mSessionInit) {
                    notifyVideoSessionStarted(eventsListener, kVideoErrorAlreadyStarted);
                    return;
                }

                // With no listener there is nowhere to send the result, so the start ends
                // silently.
                if (eventsListener == null) {
                    LMVLog.warning("Null eventsListener, failed to start video session!");
                    return;
                }
                
                //init hash map and array list
                mDisplayerMap = new HashMap<Long, LMVideoDisplayer>();
                mVideoContainers = new ArrayList<LMVideoContainer>();
                
                if (VideoPortJni.Init(
                        config.mRemoteIP,
                        config.mRemoteVideoPort, config.mP2pLocalVideoPort, config.mVideoOutputSsrc)) {
                    mSessionInit = true;
                    // The listener is stored only on success; until then no other event can reach
                    // it.
                    mVideoEventCallback = eventsListener;
                    LMVLog.debug("Video session started successfully!");
                    notifyVideoSessionStarted(eventsListener, kVideoErrorNone);
                }
                else {
                    mDisplayerMap = null;
                    mVideoContainers = null;
                    notifyVideoSessionStarted(eventsListener, kVideoErrorVideoPortError);
                }
            }
        });
    }

    /** Stop video session and release all video related resources. Video session stopped after this method called,
     * {@link LMVideoEvents#onVideoSessionStopped()} will be called to notify the caller.
     * 
     * @see LMVideoMgr#startVideoSession
     */
    public void stopVideoSession() {
        if (!mInit) {
            return;
        }

        
        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }

                //Stop capture
                if (mCapturer != null) {
                    mCapturer.stopCapture();
                    mCapturer = null;
                    mCaptureAndDisplayStateMgr.setCapturingCamera(CameraAvailableTypes.kCameraNone);
                    notifyVideoCaptureStopped();
                }
                
                //Stop display
                for (LMVideoDisplayer player : mDisplayerMap.values()) {
                    player.stopDisplay();
                    mCaptureAndDisplayStateMgr.setDisplayingState(player.getStreamSsrc(), false);
                    notifyVideoDisplayStopped(player.getStreamSsrc());
                }
                mDisplayerMap.clear();
                mDisplayerMap = null;
                mVideoContainers.clear();
                mVideoContainers = null;
                VideoPortJni.Uninit();
                mSessionInit = false;
                
                LMVLog.debug("Video session stopped!");
                // Sent after the capture and display stopped events, which are already queued on
                // the same handler. It is therefore the last event the listener receives.
                notifyVideoSessionStopped();
            }
        });
    }

    /**
     * RTCP alive packet timeout
     */
    private void onAlivePacketTimeOut() {
        if (!mInit) {
            return;
        }


        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }

                notifyAlivePacketTimeOut();
            }
        });
    }

    /**
     * RTCP alive packet timeout static method
     */
    public static void onVideoPortRtcpAlivePacketTimeOut() {
        getInstance().onAlivePacketTimeOut();
    }

    /**
     * Start capture and send video stream across the network.
     *
     * @param config : capture configuration; bit rates are clamped to 100~8000 kbps
     *               and frame rate to 3~30 fps.
     */
    public void startVideoCapture(final LMVideoCaptureConfig config) {
        if(!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable(){
            public void run() {
                if (!mSessionInit) {
                    return;
                }

                // Each bound is clamped on its own: a max of 20000 becomes 8000 and an fps of 0
                // becomes 3. The min bit rate is not compared with the max.
                config.mMaxBitRate = FIXED_BY_MIN_AND_MAX(config.mMaxBitRate, kMinVideoEncodeBitrateKbps, kMaxVideoEncodeBitrateKbps);
                config.mMinBitrate = FIXED_BY_MIN_AND_MAX(config.mMinBitrate, kMinVideoEncodeBitrateKbps, kMaxVideoEncodeBitrateKbps);
                config.mFps = FIXED_BY_MIN_AND_MAX(config.mFps, kMinVideoFps, kMaxVideoFps);

                if (mCapturer == null) {
                    // The native capture stream is created before the camera starts. If the camera
                    // fails, the stream is destroyed again so a retry starts from nothing.
                    if (!VideoPortJni.CreateCaptureStream(
                            config.mMaxBitRate, config.mMinBitrate, config.mFps, config.mRTPCodecType, 0
                    )) {
                        LMVLog.error("Create video capture stream failed!");
                        notifyVideoCaptureStarted(kVideoErrorVideoPortError);
                        return;
                    }

                    int[]width = new int[1];
                    int[]height = new int[1];
                    convertResolutionTypeToSize(config.mVideoResolutionType, width, height);
                    mCapturer = new LMVideoCapturer(mCtx, mVideoEventCallback, mEventsHandler);
                    int errResult = mCapturer.startCapture(
                            config.mVideoView, 
                            config.mRender,
                            config.mSurfaceViewContainer,
                            config.mUsingFrontCamera,
                            width[0], 
                            height[0], 
                            config.mMaxBitRate, 
                            config.mFps,
                            config.mUIOrientation
                    );

                    if (errResult != kVideoErrorNone) {
                        mCapturer = null;
                        VideoPortJni.DestroyCaptureStream();
                        notifyVideoCaptureStarted(errResult);
                        return;
                    }
                    
                    //Put into array list for further manipulating other video containers
                    mVideoContainers.add(mCapturer);
                    
                    //Updates capture and display state
                    mCaptureAndDisplayStateMgr.setCapturingCamera(config.mUsingFrontCamera ? CameraAvailableTypes.kCameraFront : CameraAvailableTypes.kCameraBack);
                    notifyVideoCaptureStarted(kVideoErrorNone);
                }
                else {
                    // A second start keeps the running capture and its original settings.
                    notifyVideoCaptureStarted(kVideoErrorAlreadyStarted);
                }
            }
        });
    }

    /**
     * Restart the video capture with a new orientation, takes effect only after capture started.
     * @param orientation : UI orientation used for the restarted capture.
     */
    public void restartVideoCapture(final UIOrientationType orientation) {
        if(!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable(){
            public void run() {
                if (!mSessionInit) {
                    return;
                }

                if (mCapturer != null) {
                    mCapturer.restartVideoCapture(orientation);
                }
            }
        });
    }
    
    /**
     * Toggle camera from front to back,vice versa.
     */
    public void toggleCamera() {
        if(!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable(){
            public void run() {
                if (!mSessionInit) {
                    return;
                }

                if (mCapturer != null) {
                    // The recorded camera flips before the capturer is asked to switch, whatever
                    // the capturer then does.
                    mCaptureAndDisplayStateMgr.toggleCapturingCamera();
                    mCapturer.toggleCamera();
                }
            }
        });
    }

    /**
     * Suspend video send out, video will not send out until resume it.
     * @param flag : true to suspend, false to resume
     */
    public void suspendVideoSendOut(final boolean flag){
        if(!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable(){
            public void run() {
                if (!mSessionInit) {
                    return;
                }
                if(mCapturer != null){
                    mCapturer.suspendVideoSendOut(flag);
                }
            }
        });
    }

    public void resetCaptureVideoView(final GLSurfaceView videoView, final VideoRendererGui render){
        if(!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable(){
            public void run() {
                if (!mSessionInit) {
                    return;
                }
                if(mCapturer != null){
                    mCapturer.resetVideoView(videoView, render);
                }
            }
        });
    }

    /**
     * Get current capturing camera, front or back
     * @return camera type
     */
    public CameraAvailableTypes getCapturingCamera() {
        if (!mInit) {
            return CameraAvailableTypes.kCameraNone;
        }

        // Runs on the calling thread, so it reflects only the changes whose posted runnables have
        // already run.
        return mCaptureAndDisplayStateMgr.getCapturingCamera();
    }

    /**
     * Get upload loss rate, the result is delivered to
     * LMVideoEvents.onCaptureStreamLostRateGet(float upLoadLostRate).
     */
    public void getCaptureStreamLostRate(){
        if(!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable(){
            public void run() {
                if (!mSessionInit) {
                    return;
                }
                int[] uploadLostPermillage = new int[1];
                // The native side reports loss in permille; dividing by 1000 gives a fraction, for
                // example 25 becomes 0.025.
                if(VideoPortJni.GetCaptureStreamLostRate(uploadLostPermillage)){
                    final int uploadLR = uploadLostPermillage[0];
                    final LMVideoEvents listener = mVideoEventCallback;
                    if (listener != null) {
                        mEventsHandler.post(new Runnable() {
                            public void run() {
                                listener.onCaptureStreamLostRateGet((float)(uploadLR / 1000.0));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Stop video capture and send.
     */
    public void stopVideoCapture() {
        if (!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }

                if (mCapturer != null) {
                    mCapturer.stopCapture();
                    mVideoContainers.remove(mCapturer);
                    mCapturer = null;
                    //Destroy the native video capture stream
                    VideoPortJni.DestroyCaptureStream();
                    mCaptureAndDisplayStateMgr.setCapturingCamera(CameraAvailableTypes.kCameraNone);
                }
                
                // Sent even when no capture was running, so every stop request gets an answer.
                notifyVideoCaptureStopped();
            }
        });
    }
    
    /** Start video display
     * 
     * @param config : display configuration (video view, render and source stream ssrc)
     */
    public void startVideoDisplay(final LMVideoDisplayConfig config) {
        if (!mInit) {
            return;
        }
        
        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }

                // A duplicate SSRC is rejected before the native port is touched.
                if (mDisplayerMap.containsKey(config.mPlayStreamSsrc)) {
                    notifyVideoDisplayStarted(config.mPlayStreamSsrc, kVideoErrorAlreadyStarted);
                    return;
                }

                if (!VideoPortJni.AddPlayStream(config.mPlayStreamSsrc)) {
                    notifyVideoDisplayStarted(config.mPlayStreamSsrc, kVideoErrorVideoPortError);
                    return;
                }

                LMVideoDisplayer player = new LMVideoDisplayer(config.mPlayStreamSsrc
                        , mVideoEventCallback, mEventsHandler);
                int errResult = player.startDisplay(
                        config.mVideoView, 
                        config.mRender
                );
                
                if (errResult != kVideoErrorNone) {
                    // Undoes AddPlayStream so a failed start leaves no native play stream behind.
                    VideoPortJni.RemovePlayStream(config.mPlayStreamSsrc);
                    notifyVideoDisplayStarted(config.mPlayStreamSsrc, errResult);
                    return;
                }
                
                mDisplayerMap.put(config.mPlayStreamSsrc, player);
                mVideoContainers.add(player);
                mCaptureAndDisplayStateMgr.setDisplayingState(config.mPlayStreamSsrc, true);
                notifyVideoDisplayStarted(config.mPlayStreamSsrc, kVideoErrorNone);
            }
        });
    }

    /**Reset display video view
     * @param streamSsrc : video stream identifiable id
     * @param videoView : new video view
     * @param render : new renderer
     */
    public void resetDisplayVideoView(
            final long streamSsrc
            ,final GLSurfaceView videoView
            , final VideoRendererGui render) {
        if (!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }
                
                LMVideoDisplayer player = mDisplayerMap.get(streamSsrc);
                if (player == null) {
                    return;
                }
                
                player.resetVideoView(videoView, render);
            }
        });
    }

    /**Reset display video stream SSRC
     * @param oldStreamSsrc : currently displayed video stream id
     * @param newStreamSsrc : video stream id to display instead
     */
    public void resetDisplayVideoStreamSsrc(
            final long oldStreamSsrc
            , final long newStreamSsrc) {
        if (!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }
                
                //check if the new stream ssrc is already in displaying
                if (mDisplayerMap.get(newStreamSsrc) != null){
                    return;
                }
                
                LMVideoDisplayer player = mDisplayerMap.get(oldStreamSsrc);
                if (player == null) {
                    return;
                }
                
                // The new stream is added before the displayer switches to it and the old one is
                // removed after. The display thread, which rereads the SSRC every loop, therefore
                // always polls a stream the port knows.
                VideoPortJni.AddPlayStream(newStreamSsrc);
                player.resetDisplayVideoStreamSsrc(newStreamSsrc);
                VideoPortJni.RemovePlayStream(oldStreamSsrc);
                
                // The same displayer object is re-keyed; mVideoContainers needs no change.
                mDisplayerMap.put(newStreamSsrc, player);
                mDisplayerMap.remove(oldStreamSsrc);

                mCaptureAndDisplayStateMgr.setDisplayingState(newStreamSsrc, true);
                mCaptureAndDisplayStateMgr.setDisplayingState(oldStreamSsrc, false);
            }
        });
    }
    
    public boolean isVideoDisplaying(long streamSsrc) {
        if (!mInit) {
            return false;
        }

        // Reads the synchronized state directly, so it does not yet reflect starts or stops still
        // queued on the main thread.
        return mCaptureAndDisplayStateMgr.getDisplayingState(streamSsrc);
    }

    /**
     * Gets a frame image, the image is delivered to {@link LMVideoEvents#onDisplayingImageCaptured(long, Bitmap)}.
     */
    public void requestDisplayingImageCapture(final long streamSsrc) {
        if (!mInit) {
            return;
        }
        
        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }
                
                LMVideoDisplayer player = mDisplayerMap.get(streamSsrc);
                if (player == null) {
                    return;
                }
                
                player.requestDisplayingImageCapture();
            }
        });
    }

    /**
     * Set play stream state in video port
     *
     * @param streamSsrc Play stream SSRC
     * @param playState Play stream state
     */
    public void setPlayStreamState(final long streamSsrc, final int playState) {
        if (!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }
                VideoPortJni.SetPlayStreamState(streamSsrc, playState);
            }
        });
    }

    /**
     * Get play stream loss rates, the result is delivered to
     * LMVideoEvents.onPlayStreamLostRateGet(long streamSsrc, float upLoadLostRate, float downLoadLostRate).
     */
    public void getPlayStreamLostRate(final long streamSsrc){
        if(!mInit) {
            return;
        }

        mMainLooperHandler.post(new Runnable(){
            public void run() {
                if (!mSessionInit) {
                    return;
                }
                int[] uploadLostPermillage = new int[1];
                int[] downloadLostPermillage = new int[1];
                if(VideoPortJni.GetPlayStreamLostRate(streamSsrc, uploadLostPermillage, downloadLostPermillage)){
                    final int uploadLR = uploadLostPermillage[0];
                    final int downloadLR = downloadLostPermillage[0];
                    final LMVideoEvents listener = mVideoEventCallback;
                    if (listener != null) {
                        mEventsHandler.post(new Runnable() {
                            public void run() {
                                listener.onPlayStreamLostRateGet(
                                        streamSsrc,
                                        (float)(uploadLR / 1000.0),
                                        (float)(downloadLR / 1000.0));
                            }
                        });
                    }
                }
            }
        });
    }

    /** Stop video display
     * 
     * @param streamSsrc : streamSsrc
     */
    public void stopVideoDisplay(final long streamSsrc) {
        if (!mInit) {
            return;
        }
        
        mMainLooperHandler.post(new Runnable() {
            public void run() {
                if (!mSessionInit) {
                    return;
                }

                LMVideoDisplayer player = mDisplayerMap.get(streamSsrc);
                if (player == null) {
                    // An unknown SSRC still receives a stopped event, so every stop request gets
                    // an answer.
                    notifyVideoDisplayStopped(streamSsrc);
                    return;
                }
                
                // The displayer's thread is joined before RemovePlayStream, so it stops polling
                // before the stream goes away.
                player.stopDisplay();
                mDisplayerMap.remove(streamSsrc);
                mVideoContainers.remove(player);
                VideoPortJni.RemovePlayStream(streamSsrc);
                
                //Update states
                mCaptureAndDisplayStateMgr.setDisplayingState(streamSsrc, false);
                
                notifyVideoDisplayStopped(streamSsrc);
            }
        });
    }

    public void pause() {
        if (!mInit) {
            return;
        }

        // Unlike the other calls this runs synchronously, and it must run on the main thread
        // because mVideoContainers is not locked. From any other thread the whole session is
        // stopped instead.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            LMVLog.error("onActivityPause called on non-main thread, stop video session!");
            stopVideoSession();
            return;
        }

        if (!mSessionInit) {
            return;
        }

        // mVideoContainers is non-null here because mSessionInit is true and both change together
        // on the main thread.
        for (LMVideoContainer lmVideoContainer : mVideoContainers) {
            lmVideoContainer.pause();
        }

        LMVLog.debug("LMVideoMgr paused!");
    }

    public void resume() {
        if (!mInit) {
            return;
        }

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            LMVLog.error("onActivityResume called on non-main thread, stop video session!");
            stopVideoSession();
            return;
        }

        if (!mSessionInit) {
            return;
        }
        
        //Call resume for each container except on-top views
        for (LMVideoContainer lmVideoContainer : mVideoContainers) {
            if (!lmVideoContainer.getDisplayOnTop()) {
                lmVideoContainer.resume();
            }
        }
        
        //Call resume for each on-top like container
        for (LMVideoContainer lmVideoContainer : mVideoContainers) {
            if (lmVideoContainer.getDisplayOnTop()) {
                lmVideoContainer.resume();
            }
        }

        LMVLog.debug("LMVideoMgr Resumed!");
    }
}
