package com.velmeria.video;

/**
 * JNI bridge to the native video port. The native library is loaded by the embedding app.
 */
public class VideoPortJni {

    public static native boolean InitLog(int adbMaxLevel, String logFileFullName, int fileMaxLevel);

    /**
     * Parameters named Ssrc are long because an RTP SSRC is an unsigned 32-bit value, and a signed
     * Java int cannot hold values above 2^31 - 1.
     */
    public static native boolean Init(String remoteIP, int remoteVideoPort, int p2pLocalVideoPort, long videoOutputSsrc);

    public static native void Uninit();

    public static native boolean CreateCaptureStream(int maxBitRate, int minBitRate, int fps, int rtpCodecType, int reserved);

    public static native void DestroyCaptureStream();

    public static native boolean AddPlayStream(long streamSsrc);

    public static native void RemovePlayStream(long streamSsrc);

    public static native void SetPlayStreamState(long streamSsrc, int playState);

    /**
     * Arrays are passed by reference, so the native side can write the lost rates into them for
     * the caller to read.
     */
    public static native boolean GetCaptureStreamLostRate(int[] uploadLostPermillage);

    public static native boolean GetPlayStreamLostRate(long streamSsrc, int[] uploadLostPermillage, int[] downloadLostPermillage);

    /** Fetches the newest decoded I420 frame of a play stream not fetched yet, null when there is none;
     *  its width and height are put into size[0] and size[1]. */
    public static native byte[] GetPlayStreamI420Frame(long streamSsrc, int[] size);

    //NV21 (width x height) to I420: crop (cropX, cropY, cropWidth, cropHeight), then rotate clockwise
    public static native void NV21ToI420CropRotate0(byte[] nv21, int width, int height, byte[] i420,
                                                    int cropX, int cropY, int cropWidth, int cropHeight);

    /**
     * The i420 buffer must hold cropWidth * cropHeight * 3 / 2 bytes, e.g. 460800 for a 640x480
     * crop. After a 90 or 270 turn the output is cropHeight wide.
     */
    public static native void NV21ToI420CropRotate90(byte[] nv21, int width, int height, byte[] i420,
                                                     int cropX, int cropY, int cropWidth, int cropHeight);

    public static native void NV21ToI420CropRotate180(byte[] nv21, int width, int height, byte[] i420,
                                                      int cropX, int cropY, int cropWidth, int cropHeight);

    public static native void NV21ToI420CropRotate270(byte[] nv21, int width, int height, byte[] i420,
                                                      int cropX, int cropY, int cropWidth, int cropHeight);

    public static native void I420FlipHorizontal(byte[] src, int width, int height, byte[] dst);

    public static native void SendI420Frame(byte[] i420, int width, int height, long absoluteTs, long relativeTs);
}
