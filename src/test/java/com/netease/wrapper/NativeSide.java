/*
 * Replaces the bridge's JNI native methods with Robolectric shadows that record each call, so
 * tests can see what the bridge passed to the game's native side and on which thread. Sdk catches
 * engine creation and publishes the new engine and RtcEventHandler through static fields. Events
 * catches the handler's callback natives. All records go into one shared FIFO queue. Tests must
 * clear it first, then read it in call order with next, or by name where forwarding threads may
 * reorder calls.
 */
package com.netease.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side, which loads the bridge and implements its JNI native
 * methods: Robolectric shadows of those methods. Creating the engine keeps the engine and its
 * event handler, and every native call is recorded with its arguments and thread.
 */
public class NativeSide {
    /**
     * Shared by every test in the JVM and never cleared here, so WrapperTest clears it before each
     * test; otherwise an earlier test's leftovers would be read first. As a BlockingQueue, it
     * makes whatever the recording thread wrote before add (such as engine and handler) visible to
     * the thread that takes the record.
     */
    public static final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();
    public static IRtcEngine engine;
    public static RtcEventHandler handler;

    public static final class Call {
        public final String name;
        public final List<Object> args;
        /**
         * Set while the Call is built inside the shadow method, so it names the thread that
         * invoked the native method; tests compare it with the main looper's thread or the test
         * thread.
         */
        public final Thread thread = Thread.currentThread();

        Call(String name, Object... args) {
            this.name = name;
            // Arrays.asList gives a fixed-size list over the varargs array, so tests can compare
            // it with another List element by element; array arguments such as long[] keep their
            // identity and compare by reference.
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            // deepToString prints array arguments by content: report_speaker with long[]{10086}
            // and int[]{72} shows as report_speaker[1, [10086], [72], 64] on its thread's name,
            // not as array hashes.
            return name + Arrays.deepToString(args.toArray()) + " on " + thread.getName();
        }
    }

    private static void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    /** Waits for the next native call, which must be the one named. */
    public static Call next(String name) throws InterruptedException {
        // Five seconds leaves time for callbacks forwarded on another thread. A timeout gives null
        // and fails with the expected name. A call with another name fails too, so callers must
        // know the order in which calls arrive.
        Call call = calls.poll(5, TimeUnit.SECONDS);
        assertNotNull("no native call " + name, call);
        assertEquals(name, call.name);
        return call;
    }

    /**
     * Robolectric runs these static methods in place of NRTCSDK's natives only because the test
     * classes list com.netease.wrapper in instrumentedPackages.
     */
    @Implements(NRTCSDK.class)
    public static class Sdk {
        @Implementation
        protected static boolean nrtc_create_rtc_engine(String appkey, String log_path, Context context) {
            // The handler is built first because IRtcEngine.create takes it; the engine later
            // reports leaveChannel to this same handler, whose natives land in Events below.
            handler = new RtcEventHandler();
            engine = IRtcEngine.create(context, appkey, handler);
            // Recorded only after both fields are set, so a test that has taken this record can
            // read engine and handler.
            record("create_rtc_engine", appkey, log_path, context);
            // Always reports success; the log path is only recorded.
            return true;
        }
    }

    /**
     * Each record name is the native name without nrtc_jni_ and _cb; tests look calls up by these
     * names.
     */
    @Implements(RtcEventHandler.class)
    public static class Events {
        @Implementation
        protected static void nrtc_jni_joined_channel_cb(int code, String audioFile, String videoFile, int elapsed) {
            record("joined_channel", code, audioFile, videoFile, elapsed);
        }

        @Implementation
        protected static void nrtc_jni_leave_channel_cb(SessionStats stats) {
            record("leave_channel", stats);
        }

        @Implementation
        protected static void nrtc_jni_user_joined_cb(long id) {
            record("user_joined", id);
        }

        @Implementation
        protected static void nrtc_jni_user_leave_cb(long id, RtcStats stats, int event) {
            record("user_leave", id, stats, event);
        }

        @Implementation
        protected static void nrtc_jni_protocol_incompatible_cb(int status) {
            record("protocol_incompatible", status);
        }

        @Implementation
        protected static void nrtc_jni_disconnect_server_cb(int code) {
            record("disconnect_server", code);
        }

        @Implementation
        protected static void nrtc_jni_network_quality_cb(long peerUid, int quality, NetStats stats) {
            record("network_quality", peerUid, quality, stats);
        }

        @Implementation
        protected static void nrtc_jni_call_established_cb() {
            record("call_established");
        }

        @Implementation
        protected static void nrtc_jni_device_event_cb(int code, String desc) {
            record("device_event", code, desc);
        }

        @Implementation
        protected static void nrtc_jni_user_mute_audio_cb(long uid, boolean muted) {
            record("user_mute_audio", uid, muted);
        }

        @Implementation
        protected static void nrtc_jni_av_recording_completion_cb(long channelId, String filePath) {
            record("av_recording_completion", channelId, filePath);
        }

        @Implementation
        protected static void nrtc_jni_audio_recording_completion_cb(String filePath) {
            record("audio_recording_completion", filePath);
        }

        @Implementation
        protected static void nrtc_jni_low_storage_space_warning_cb(long availableSize) {
            record("low_storage_space_warning", availableSize);
        }

        @Implementation
        protected static void nrtc_jni_connection_type_changed_cb(int newConnectionType) {
            record("connection_type_changed", newConnectionType);
        }

        /**
         * Always answers false. WrapperTest expects onVideoFrameFilter to make no native call at
         * all, so this shadow is not reached there.
         */
        @Implementation
        protected static boolean nrtc_jni_video_frame_filter_cb(VideoFrame frame, boolean maybeDualInput) {
            record("video_frame_filter", frame, maybeDualInput);
            return false;
        }

        /**
         * Always answers false, yet WrapperTest expects the handler's onAudioFrameFilter to return
         * true, so the handler's result does not come from this value.
         */
        @Implementation
        protected static boolean nrtc_jni_audio_frame_filter_cb(AudioFrame frame) {
            record("audio_frame_filter", frame);
            return false;
        }

        @Implementation
        protected static void nrtc_jni_audio_device_changed_cb(int selected, Set<Integer> available) {
            record("audio_device_changed", selected, available);
        }

        @Implementation
        protected static void nrtc_jni_report_speaker_cb(int volume, long[] channels, int[] volumes, int mixedVolume) {
            // The arrays are recorded as the same objects, which lets a test match them by
            // reference.
            record("report_speaker", volume, channels, volumes, mixedVolume);
        }

        @Implementation
        protected static void nrtc_jni_audio_mixing_event_cb(int event) {
            record("audio_mixing_event", event);
        }

        @Implementation
        protected static void nrtc_jni_session_stats_cb(SessionStats sessionStats) {
            record("session_stats", sessionStats);
        }
    }
}
