/*
 * Checks the bridge's contracts against the NativeSide shadows: which thread each call runs on,
 * what it returns, and what reaches the native side. A fresh engine is created before every test
 * on the test thread, which Robolectric makes the main looper's thread. Direct calls therefore run
 * on the main thread, while fromWorker supplies a second thread. Posted work waits in the main
 * looper until a test idles it, which lets tests tell inline calls from posted ones. Native calls
 * are read from the shared queue in order with next, or by name where forwarded callbacks may
 * reorder them.
 */
package com.netease.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.netease.wrapper", shadows = {NativeSide.Sdk.class, NativeSide.Events.class})
public class WrapperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Also the thread running the tests; used to check where a native call ran.
    private final Thread mainThread = Looper.getMainLooper().getThread();

    @Before
    public void createEngine() throws Exception {
        // Drops records left by a previous test, which next would otherwise read before this
        // test's own calls.
        NativeSide.calls.clear();
        // On the main thread the creation runs inline with no idle, so next finds the record at
        // once and NativeSide.engine and handler now belong to this test.
        assertTrue(NRTCSDK.MyRunOnUiThread("app-key", "/log", app));
        NativeSide.next("create_rtc_engine");
    }

    /** Runs the call on a worker thread, checks that it waits for the main looper, then lets the looper run. */
    private static <T> T fromWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Spins until the worker has posted to the main looper (the looper stops being idle) or
        // has finished. If it finishes without posting, the next assertion fails, which catches a
        // call that should wait for the main thread but ran elsewhere.
        while (looper.isIdle() && !task.isDone()) {
            Thread.sleep(1);
        }
        assertFalse(task.isDone());
        // Runs the posted work here on the main thread; the worker then gets its answer and the
        // future completes.
        looper.idle();
        // The bound turns a worker that stays blocked into a TimeoutException rather than a hung
        // test.
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void keepsTheContext() {
        NRTCSDK.setContext(app);
        assertSame(app, NRTCSDK.getContext());
    }

    @Test
    public void createsTheEngineOnTheMainThread() throws Exception {
        // The @Before record has already been taken, so this is the second creation; it must
        // arrive through a post and run on the main thread.
        assertTrue(fromWorker(() -> NRTCSDK.MyRunOnUiThread("key-2", "/log-2", app)));
        NativeSide.Call call = NativeSide.next("create_rtc_engine");
        // Arguments are recorded in the order key, log path, context.
        assertEquals(Arrays.asList("key-2", "/log-2", app), call.args);
        assertSame(mainThread, call.thread);
    }

    @Test
    public void setsTheSpeakerphoneOnceTheMainLooperRuns() {
        // Unlike the getter and LeaveChannelOnUiThread, the setter posts even when called on the
        // main thread, so the speakerphone stays off until idle() runs the post.
        NRTCSDK.SetSpeakerOnUiThread(NativeSide.engine, true);
        assertFalse(NativeSide.engine.isSpeakerphoneOn());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeSide.engine.isSpeakerphoneOn());
    }

    @Test
    public void readsTheSpeakerphoneFromAWorkerAndFromTheMainThread() throws Exception {
        // Set on the engine directly so that only the bridge's read path is under test.
        NativeSide.engine.setSpeakerphoneOn(true);
        assertTrue(fromWorker(() -> NRTCSDK.GetSpeakerOnUiThread(NativeSide.engine)));
        // On the main thread with no idle after it, the getter must answer inline; a post it
        // waited on would never run.
        assertTrue(NRTCSDK.GetSpeakerOnUiThread(NativeSide.engine));
    }

    @Test
    public void leavesTheChannelFromAWorkerAndFromTheMainThread() throws Exception {
        // The (int) cast unboxes fromWorker's Integer so assertEquals(long, long) is chosen.
        assertEquals(0, (int) fromWorker(() -> NRTCSDK.LeaveChannelOnUiThread(NativeSide.engine)));
        // The engine reports the leave through the handler, which forwards a SessionStats to the
        // native side; next waits because that may come from another thread.
        assertTrue(NativeSide.next("leave_channel").args.get(0) instanceof SessionStats);
        // From the main thread the call runs inline and returns 0 with no idle.
        assertEquals(0, NRTCSDK.LeaveChannelOnUiThread(NativeSide.engine));
        NativeSide.next("leave_channel");
    }

    @Test
    public void listsTheMissingPermissionsAsJson() {
        // A fresh Robolectric application has neither permission granted, so both are listed,
        // RECORD_AUDIO first.
        assertEquals("[\"android.permission.RECORD_AUDIO\",\"android.permission.CAMERA\"]",
                RtcConfigHelper.CheckPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertEquals("[]", RtcConfigHelper.CheckPermission(app));
    }

    @Test
    public void fillsTheConfigFromTheServerAnswer() throws Exception {
        RtcConfig config = new RtcConfig();
        // dispatch is put as a string, so JSONObject escapes it and the bridge must parse it a
        // second time.
        String dispatch = "{\"turnaddrs\":[[\"t1\",\"t2\"],[],[\"t3\"]],\"proxyaddrs\":[\"p1\",\"p2\"]}";
        RtcConfigHelper.SetRtcConfigByJson(config, new JSONObject().put("cid", 12345).put("dispatch", dispatch).toString());
        assertEquals(12345, config.channel);
        // The token is the cid written as decimal text: 12345 gives the bytes of "12345".
        assertArrayEquals("12345".getBytes(), config.encryptToken);
        assertEquals(Arrays.asList(0, 2, 2), Arrays.asList(config.encrypt_type, config.userType, config.peerUserType));
        // The empty middle group is dropped: [[t1,t2],[],[t3]] becomes [[t1,t2],[t3]].
        assertEquals(Arrays.asList(Arrays.asList("t1", "t2"), Collections.singletonList("t3")), config.turn);
        assertEquals(Arrays.asList("p1", "p2"), config.proxy);

        // Same config again: with no dispatch both lists end empty, so earlier entries are not
        // kept.
        RtcConfigHelper.SetRtcConfigByJson(config, "{\"cid\":7}");
        assertEquals(7, config.channel);
        assertTrue(config.turn.isEmpty() && config.proxy.isEmpty());

        // Without cid the channel is 0, yet the dispatch is still read.
        RtcConfigHelper.SetRtcConfigByJson(config, new JSONObject().put("dispatch", dispatch).toString());
        assertEquals(0, config.channel);
        assertEquals(Arrays.asList("p1", "p2"), config.proxy);
    }

    @Test
    public void setsTypedParameters() {
        RtcParamHelper helper = new RtcParamHelper();
        RtcParameters params = new RtcParameters();
        helper.setInt(params, "i", 5);
        helper.setFloat(params, "f", 1.5f);
        helper.setString(params, "s", "x");
        helper.setBoolean(params, "b", true);
        helper.setObject(params, "o", Collections.singletonList(9));
        // Keys appear in the order they were set.
        assertEquals("{i=5, f=1.5, s=x, b=true, o=[9]}", params.toString());
    }

    @Test
    public void answersWhichKeysMayBeWrittenOrChangedAtRunTime() {
        RtcParamHelper helper = new RtcParamHelper();
        // audio.quality may be written but not changed during a call; an unknown key may not be
        // written at all.
        assertTrue(helper.writeSupported("audio.quality"));
        assertFalse(helper.runTimeSupported("audio.quality"));
        assertTrue(helper.runTimeSupported("audio.volume"));
        assertFalse(helper.writeSupported("no.such.key"));
    }

    @Test
    public void forwardsEngineEventsToTheNativeSideOnThePool() throws Exception {
        RtcEventHandler handler = NativeSide.handler;
        SessionStats session = new SessionStats();
        RtcStats rtc = new RtcStats();
        NetStats net = new NetStats();
        Set<Integer> devices = new HashSet<>(Arrays.asList(1, 2));
        long[] uids = {4L};
        int[] volumes = {60};
        Map<String, List<Object>> expected = new HashMap<>();
        // One event of each forwarded kind. Each name is used once, so expected.size() equals the
        // number of native calls to wait for.
        handler.onJoinedChannel(1, "a.aac", "v.mp4", 30);
        expected.put("joined_channel", Arrays.asList(1, "a.aac", "v.mp4", 30));
        handler.onLeaveChannel(session);
        expected.put("leave_channel", Arrays.asList(session));
        handler.onUserJoined(4L);
        expected.put("user_joined", Arrays.asList(4L));
        handler.onUserLeave(4L, rtc, 2);
        expected.put("user_leave", Arrays.asList(4L, rtc, 2));
        handler.onProtocolIncompatible(3);
        expected.put("protocol_incompatible", Arrays.asList(3));
        handler.onDisconnectServer(5);
        expected.put("disconnect_server", Arrays.asList(5));
        handler.onNetworkQuality(4L, 1, net);
        expected.put("network_quality", Arrays.asList(4L, 1, net));
        handler.onCallEstablished();
        expected.put("call_established", Arrays.asList());
        handler.onDeviceEvent(6, "mic");
        expected.put("device_event", Arrays.asList(6, "mic"));
        handler.onUserMuteAudio(4L, true);
        expected.put("user_mute_audio", Arrays.asList(4L, true));
        handler.onAVRecordingCompletion(8L, "av.mp4");
        expected.put("av_recording_completion", Arrays.asList(8L, "av.mp4"));
        handler.onAudioRecordingCompletion("a.aac");
        expected.put("audio_recording_completion", Arrays.asList("a.aac"));
        handler.onLowStorageSpaceWarning(1024L);
        expected.put("low_storage_space_warning", Arrays.asList(1024L));
        handler.onConnectionTypeChanged(7);
        expected.put("connection_type_changed", Arrays.asList(7));
        handler.onAudioDeviceChanged(1, devices);
        expected.put("audio_device_changed", Arrays.asList(1, devices));
        handler.onReportSpeaker(1, uids, volumes, 70);
        expected.put("report_speaker", Arrays.asList(1, uids, volumes, 70));
        handler.onAudioMixingEvent(9);
        expected.put("audio_mixing_event", Arrays.asList(9));
        handler.onSessionStats(session);
        expected.put("session_stats", Arrays.asList(session));

        Set<Thread> threads = new HashSet<>();
        // Calls are matched by name because forwarding on other threads may reorder them. List
        // equality compares the uids and volumes arrays by reference, so the handler must pass the
        // same arrays through.
        for (int i = 0; i < expected.size(); i++) {
            NativeSide.Call call = NativeSide.calls.poll(5, TimeUnit.SECONDS);
            assertEquals(call.name, expected.get(call.name), call.args);
            threads.add(call.thread);
        }
        // No forwarded call may run on the test thread, and all of them together use at most two
        // threads.
        assertFalse(threads.contains(Thread.currentThread()));
        assertTrue(threads.size() <= 2);
    }

    @Test
    public void filtersAudioFramesOnTheCallersThreadAndNoVideoFrames() throws Exception {
        AudioFrame frame = new AudioFrame();
        // The handler answers true even though the native shadow answers false.
        assertTrue(NativeSide.handler.onAudioFrameFilter(frame));
        // poll without a timeout: the record must already be queued, so the native call ran on
        // this thread before onAudioFrameFilter returned.
        NativeSide.Call call = NativeSide.calls.poll();
        assertEquals(Arrays.asList("audio_frame_filter", frame, Thread.currentThread()),
                Arrays.asList(call.name, call.args.get(0), call.thread));
        assertFalse(NativeSide.handler.onVideoFrameFilter(new VideoFrame(), false));
        // The video filter makes no native call; 200 ms gives a forwarded call time to show up.
        assertNull(NativeSide.calls.poll(200, TimeUnit.MILLISECONDS));
    }
}
