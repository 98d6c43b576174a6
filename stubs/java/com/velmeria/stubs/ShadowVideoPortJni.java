/*
 * Stand-in for the native video port behind VideoPortJni, which the embedding app loads: a Robolectric shadow
 * that keeps the session and stream state its callers rely on and answers from it, keeps the frames sent out,
 * and converts pixels for real. What the remote side would send or report (decoded frames, loss permillages)
 * is handed to it by a test's own call. It opens no socket.
 */
package com.velmeria.stubs;

import com.velmeria.video.LMVideoMgr;
import com.velmeria.video.VideoPortJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(VideoPortJni.class)
public class ShadowVideoPortJni {

    public static class Frame {
        public final byte[] data;
        public final int width, height;

        public Frame(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

    private static class PlayStream {
        Frame newest;
        int state;
    }

    private static boolean sSession;
    private static boolean sCaptureStream;
    private static final Map<Long, PlayStream> sPlayStreams = new HashMap<>();
    private static final Map<Long, int[]> sLostPermillages = new HashMap<>();
    private static final List<Frame> sSentFrames = new ArrayList<>();
    private static final long CAPTURE_STREAM = -1;

    @Implementation
    protected static boolean InitLog(int adbMaxLevel, String logFileFullName, int fileMaxLevel) {
        if (fileMaxLevel <= LMVideoMgr.kLevelNolog) {
            return true;
        }
        try {
            new FileOutputStream(logFileFullName, true).close();
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    @Implementation
    protected static synchronized boolean Init(String remoteIP, int remoteVideoPort, int p2pLocalVideoPort, long ssrc) {
        if (sSession || remoteIP == null || remoteIP.isEmpty() || remoteVideoPort < 1 || remoteVideoPort > 65535) {
            return false;
        }
        sSession = true;
        return true;
    }

    @Implementation
    protected static synchronized void Uninit() {
        sSession = false;
        sCaptureStream = false;
        sPlayStreams.clear();
        sLostPermillages.clear();
    }

    @Implementation
    protected static synchronized boolean CreateCaptureStream(int maxBitRate, int minBitRate, int fps, int codecType, int reserved) {
        if (!sSession || sCaptureStream) {
            return false;
        }
        sCaptureStream = true;
        return true;
    }

    @Implementation
    protected static synchronized void DestroyCaptureStream() {
        sCaptureStream = false;
    }

    @Implementation
    protected static synchronized boolean AddPlayStream(long streamSsrc) {
        if (!sSession || sPlayStreams.containsKey(streamSsrc)) {
            return false;
        }
        sPlayStreams.put(streamSsrc, new PlayStream());
        return true;
    }

    @Implementation
    protected static synchronized void RemovePlayStream(long streamSsrc) {
        sPlayStreams.remove(streamSsrc);
    }

    @Implementation
    protected static synchronized void SetPlayStreamState(long streamSsrc, int playState) {
        PlayStream stream = sPlayStreams.get(streamSsrc);
        if (stream != null) {
            stream.state = playState;
        }
    }

    @Implementation
    protected static synchronized boolean GetCaptureStreamLostRate(int[] uploadLostPermillage) {
        if (!sCaptureStream) {
            return false;
        }
        uploadLostPermillage[0] = sLostPermillages.getOrDefault(CAPTURE_STREAM, new int[2])[0];
        return true;
    }

    @Implementation
    protected static synchronized boolean GetPlayStreamLostRate(long streamSsrc, int[] uploadLostPermillage, int[] downloadLostPermillage) {
        if (!sPlayStreams.containsKey(streamSsrc)) {
            return false;
        }
        int[] lost = sLostPermillages.getOrDefault(streamSsrc, new int[2]);
        uploadLostPermillage[0] = lost[0];
        downloadLostPermillage[0] = lost[1];
        return true;
    }

    @Implementation
    protected static synchronized byte[] GetPlayStreamI420Frame(long streamSsrc, int[] size) {
        PlayStream stream = sPlayStreams.get(streamSsrc);
        if (stream == null || stream.newest == null) {
            return null;
        }
        Frame frame = stream.newest;
        stream.newest = null;
        size[0] = frame.width;
        size[1] = frame.height;
        return frame.data;
    }

    @Implementation
    protected static synchronized void SendI420Frame(byte[] i420, int width, int height, long absoluteTs, long relativeTs) {
        if (sCaptureStream) {
            sSentFrames.add(new Frame(Arrays.copyOf(i420, width * height * 3 / 2), width, height));
        }
    }

    @Implementation
    protected static void NV21ToI420CropRotate0(byte[] nv21, int width, int height, byte[] i420, int cropX, int cropY, int cropWidth, int cropHeight) {
        nv21ToI420(nv21, width, height, i420, cropX, cropY, cropWidth, cropHeight, 0);
    }

    @Implementation
    protected static void NV21ToI420CropRotate90(byte[] nv21, int width, int height, byte[] i420, int cropX, int cropY, int cropWidth, int cropHeight) {
        nv21ToI420(nv21, width, height, i420, cropX, cropY, cropWidth, cropHeight, 90);
    }

    @Implementation
    protected static void NV21ToI420CropRotate180(byte[] nv21, int width, int height, byte[] i420, int cropX, int cropY, int cropWidth, int cropHeight) {
        nv21ToI420(nv21, width, height, i420, cropX, cropY, cropWidth, cropHeight, 180);
    }

    @Implementation
    protected static void NV21ToI420CropRotate270(byte[] nv21, int width, int height, byte[] i420, int cropX, int cropY, int cropWidth, int cropHeight) {
        nv21ToI420(nv21, width, height, i420, cropX, cropY, cropWidth, cropHeight, 270);
    }

    @Implementation
    protected static void I420FlipHorizontal(byte[] src, int width, int height, byte[] dst) {
        int ySize = width * height;
        flipPlane(src, dst, 0, width, height);
        flipPlane(src, dst, ySize, width / 2, height / 2);
        flipPlane(src, dst, ySize * 5 / 4, width / 2, height / 2);
    }

    private static void flipPlane(byte[] src, byte[] dst, int offset, int width, int height) {
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                dst[offset + y * width + x] = src[offset + y * width + width - 1 - x];
            }
        }
    }

    //crop, then rotate clockwise; the U and V planes of NV21 are interleaved V first
    private static void nv21ToI420(byte[] nv21, int width, int height, byte[] i420,
                                   int cropX, int cropY, int cropWidth, int cropHeight, int degrees) {
        int ySize = cropWidth * cropHeight;
        rotatePlane(nv21, 0, width, 1, cropX, cropY, cropWidth, cropHeight, i420, 0, degrees);
        rotatePlane(nv21, width * height + 1, width, 2, cropX / 2, cropY / 2, cropWidth / 2, cropHeight / 2, i420, ySize, degrees);
        rotatePlane(nv21, width * height, width, 2, cropX / 2, cropY / 2, cropWidth / 2, cropHeight / 2, i420, ySize * 5 / 4, degrees);
    }

    private static void rotatePlane(byte[] src, int srcOffset, int srcStride, int pixelStride, int cropX, int cropY,
                                    int cropWidth, int cropHeight, byte[] dst, int dstOffset, int degrees) {
        int outWidth = (degrees % 180 == 0) ? cropWidth : cropHeight;
        int outHeight = (degrees % 180 == 0) ? cropHeight : cropWidth;
        for (int oy = 0; oy < outHeight; ++oy) {
            for (int ox = 0; ox < outWidth; ++ox) {
                int sx = ox, sy = oy;
                if (degrees == 90) {
                    sx = oy;
                    sy = cropHeight - 1 - ox;
                } else if (degrees == 180) {
                    sx = cropWidth - 1 - ox;
                    sy = cropHeight - 1 - oy;
                } else if (degrees == 270) {
                    sx = cropWidth - 1 - oy;
                    sy = ox;
                }
                dst[dstOffset + oy * outWidth + ox] = src[srcOffset + (cropY + sy) * srcStride + (cropX + sx) * pixelStride];
            }
        }
    }

    // What the remote side and the network would do, handed in by a test's own call

    /** A decoded frame of a play stream arrives; false when the stream was not added. */
    public static synchronized boolean receivePlayStreamFrame(long streamSsrc, byte[] i420, int width, int height) {
        PlayStream stream = sPlayStreams.get(streamSsrc);
        if (stream == null) {
            return false;
        }
        stream.newest = new Frame(i420.clone(), width, height);
        return true;
    }

    /** Loss permillages that the RTCP reports give; the capture stream's is set with ssrc -1. */
    public static synchronized void setLostPermillages(long streamSsrc, int upload, int download) {
        sLostPermillages.put(streamSsrc, new int[] {upload, download});
    }

    /** The RTCP alive packets stop arriving while a session runs. */
    public static void rtcpAlivePacketTimeOut() {
        synchronized (ShadowVideoPortJni.class) {
            if (!sSession) {
                return;
            }
        }
        LMVideoMgr.onVideoPortRtcpAlivePacketTimeOut();
    }

    public static synchronized List<Frame> getSentFrames() {
        return new ArrayList<>(sSentFrames);
    }

    public static synchronized Integer getPlayStreamState(long streamSsrc) {
        PlayStream stream = sPlayStreams.get(streamSsrc);
        return stream == null ? null : stream.state;
    }

    /** A new process: Robolectric keeps a custom shadow's statics between tests. */
    public static synchronized void reset() {
        Uninit();
        sSentFrames.clear();
    }
}
