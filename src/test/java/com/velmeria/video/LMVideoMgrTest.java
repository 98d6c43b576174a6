/*
 * Exercises the LMVideoMgr singleton through the harness in LMVideoTestBase. Each call that should
 * produce a listener event is followed by idle(), which runs the main looper's queued work. await
 * then takes the first recorded event of that name and returns it as the name followed by the
 * arguments, so index 1 holds the event's first argument.
 */
package com.velmeria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velmeria.stubs.ShadowVideoPortJni;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LMVideoMgrTest extends LMVideoTestBase {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void initOnceAndLogToFileOnlyWhenAsked() {
        assertSame(mMgr, LMVideoMgr.getInstance());
        assertFalse(mMgr.init(null));
        // The result is left unchecked because the shared singleton may already be initialised;
        // either way the next call must report false.
        mMgr.init(mCtx);
        assertFalse(mMgr.init(mCtx));

        File log = new File(mTmp.getRoot(), "video.log");
        // With kLevelNolog as the file level, initLog succeeds without creating the file, as the
        // next assertion checks.
        assertTrue(mMgr.initLog(LMVideoMgr.kLevelDebug, LMVideoMgr.kLevelNolog, log.getPath()));
        assertFalse(log.exists());
        assertTrue(mMgr.initLog(LMVideoMgr.kLevelDebug, LMVideoMgr.kLevelInfo, log.getPath()));
        assertTrue(log.exists());
        // The parent directory "missing" does not exist, so the file cannot be created and initLog
        // must report false.
        assertFalse(mMgr.initLog(LMVideoMgr.kLevelDebug, LMVideoMgr.kLevelInfo,
                new File(mTmp.getRoot(), "missing/video.log").getPath()));
    }

    @Test
    public void sessionStartsOnceAndStopReports() throws InterruptedException {
        startSession();
        // A second start on a running session is still answered through the listener, with
        // kVideoErrorAlreadyStarted as its first argument.
        mMgr.startVideoSession(sessionConfig(), mListener);
        idle();
        assertEquals(LMVideoMgr.kVideoErrorAlreadyStarted, await("onVideoSessionStarted")[1]);
        mMgr.stopVideoSession();
        idle();
        await("onVideoSessionStopped");
        startSession();
    }

    @Test
    public void quickRestartKeepsTheNewSessionsListener() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        // Every method of this listener blocks for up to 5 seconds on the latch, holding up
        // whatever thread delivers the first session's events.
        LMVideoMgr.LMVideoEvents first = (LMVideoMgr.LMVideoEvents) Proxy.newProxyInstance(
                LMVideoMgr.LMVideoEvents.class.getClassLoader(), new Class<?>[] {LMVideoMgr.LMVideoEvents.class},
                (proxy, method, args) -> release.await(5, TimeUnit.SECONDS));
        ShadowVideoPortJni.reset();
        mMgr.init(mCtx);
        mMgr.startVideoSession(sessionConfig(), first);
        idle();
        //the events thread is still busy with the first session while the app restarts it
        mMgr.stopVideoSession();
        mMgr.startVideoSession(sessionConfig(), mListener);
        idle();
        // The blocked delivery is released only after the restart, and the new listener must still
        // receive the success of its own start.
        release.countDown();
        assertEquals(LMVideoMgr.kVideoErrorNone, await("onVideoSessionStarted")[1]);
        // ShadowVideoPortJni forwards this timeout only while its session is open, so the event
        // shows the second session is the live one.
        ShadowVideoPortJni.rtcpAlivePacketTimeOut();
        idle();
        await("onAlivePacketTimeOut");
        // The first session's stop must not reach the new session's listener.
        assertNoEvent("onVideoSessionStopped");
    }

    @Test
    public void sessionRefusedByVideoPortOrWithoutListener() throws InterruptedException {
        mMgr.init(mCtx);
        LMVideoMgr.LMVideoSessionConfig noAddress = sessionConfig();
        // The video port's Init refuses an empty remote address and a port one past 65535; the
        // manager reports each refusal as kVideoErrorVideoPortError.
        noAddress.mRemoteIP = "";
        LMVideoMgr.LMVideoSessionConfig badPort = sessionConfig();
        badPort.mRemoteVideoPort = 65536;
        for (LMVideoMgr.LMVideoSessionConfig config : new LMVideoMgr.LMVideoSessionConfig[] {noAddress, badPort}) {
            mMgr.startVideoSession(config, mListener);
            idle();
            assertEquals(LMVideoMgr.kVideoErrorVideoPortError, await("onVideoSessionStarted")[1]);
        }
        // With no listener nothing can be observed; startSession then expects kVideoErrorNone, so
        // this call must leave the manager free to start.
        mMgr.startVideoSession(sessionConfig(), null);
        idle();
        startSession();
    }

    @Test
    public void alivePacketTimeOutReachesListener() throws InterruptedException {
        startSession();
        ShadowVideoPortJni.rtcpAlivePacketTimeOut();
        idle();
        await("onAlivePacketTimeOut");
    }

    @Test
    public void resolutionSizesAndClamping() {
        // Types 0 to 5 in order; type 5 gives 352x288 again, the same as type 1.
        int[][] sizes = {{176, 144}, {352, 288}, {480, 320}, {640, 480}, {1280, 720}, {352, 288}};
        int[] width = new int[1], height = new int[1];
        for (int type = 0; type < sizes.length; ++type) {
            LMVideoMgr.convertResolutionTypeToSize(type, width, height);
            assertEquals(sizes[type][0], width[0]);
            assertEquals(sizes[type][1], height[0]);
        }
        // The argument order is value, minimum, maximum: 50 rises to 100, 9000 falls to 8000, and
        // 500 already lies in range.
        assertEquals(100, LMVideoMgr.FIXED_BY_MIN_AND_MAX(50, 100, 8000));
        assertEquals(8000, LMVideoMgr.FIXED_BY_MIN_AND_MAX(9000, 100, 8000));
        assertEquals(500, LMVideoMgr.FIXED_BY_MIN_AND_MAX(500, 100, 8000));
    }
}
