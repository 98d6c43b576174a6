/*
 * Stand-in for lmvCamera's JNI capture library (captureVideoStream, setRecordWidthHeight), which the
 * embedding app loads: a Robolectric shadow, a plain sink that keeps the record size and the frames it receives.
 */
package com.velmeria.stubs;

import com.velmeria.video.lmvCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(lmvCamera.class)
public class ShadowLmvCamera {

    private static int sRecordWidth, sRecordHeight;
    private static final List<ShadowVideoPortJni.Frame> sFrames = new ArrayList<>();

    @Implementation
    protected static synchronized void captureVideoStream(byte[] frameData, int width, int height) {
        sFrames.add(new ShadowVideoPortJni.Frame(frameData.clone(), width, height));
    }

    @Implementation
    protected void setRecordWidthHeight(int width, int height) {
        sRecordWidth = width;
        sRecordHeight = height;
    }

    public static int[] getRecordWidthHeight() {
        return new int[] {sRecordWidth, sRecordHeight};
    }

    public static synchronized List<ShadowVideoPortJni.Frame> getFrames() {
        return new ArrayList<>(sFrames);
    }

    /** A new process: Robolectric keeps a custom shadow's statics between tests. */
    public static synchronized void reset() {
        sRecordWidth = sRecordHeight = 0;
        sFrames.clear();
    }
}
