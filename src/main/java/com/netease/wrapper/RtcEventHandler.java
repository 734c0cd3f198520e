/*
 * Receives engine callbacks and forwards each one to a static native method. Most handlers wrap
 * the native call in a Runnable and hand it to a two-thread pool, so the engine's calling thread
 * returns at once and the native code runs later on a worker. Because there are two workers, two
 * events can be forwarded at the same time, and consecutive events are not guaranteed to reach
 * native code in the order they arrived. onAudioFrameFilter is the exception: it calls native code
 * synchronously. Handlers with empty bodies, mostly video, snapshot and live events, stop their
 * events here.
 */
package com.netease.wrapper;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtcEventHandler implements IRtcEventHandler {
    /**
     * One unbounded queue feeds both workers, so execute never blocks the engine's callback
     * thread; every handler instance has its own pool.
     */
    ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);

    @Override
    public void onJoinedChannel(final int code, final String audio_file, final String video_file, final int elapsed) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread after onJoinedChannel has returned, which is why each
                // parameter is captured as final.
                nrtc_jni_joined_channel_cb(code, audio_file, video_file, elapsed);
            }
        };
        fixedThreadPool.execute(r);
    }

    /**
     * Declared static, so the native side gets no handler instance; every handler object feeds the
     * same native function.
     */
    public native static void nrtc_jni_joined_channel_cb(int code, String audioFile, String videoFile, int elapsed);

    @Override
    public void onLeaveChannel(final SessionStats stats) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The same SessionStats reference is handed to the worker, so native code reads it
                // after the engine's callback has returned.
                nrtc_jni_leave_channel_cb(stats);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_leave_channel_cb(SessionStats stats);

    @Override
    public void onUserJoined(final long id) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                nrtc_jni_user_joined_cb(id);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_user_joined_cb(long id);

    @Override
    public void onUserLeave(final long id, final RtcStats stats, final int event) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The id, stats reference and event code are captured together, so they reach
                // native code as one call even though the order across events can vary.
                nrtc_jni_user_leave_cb(id, stats, event);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_user_leave_cb(long id, RtcStats stats, int event);

    @Override
    public void onProtocolIncompatible(final int status) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                nrtc_jni_protocol_incompatible_cb(status);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_protocol_incompatible_cb(int status);

    @Override
    public void onDisconnectServer(final int code) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                nrtc_jni_disconnect_server_cb(code);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_disconnect_server_cb(int code);

    @Override
    public void onNetworkQuality(final long peerUid, final int quality, final NetStats stats) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Network quality can be reported repeatedly; each report becomes its own queued
                // task, so a burst of reports queues up in the unbounded pool queue.
                nrtc_jni_network_quality_cb(peerUid, quality, stats);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_network_quality_cb(long peerUid, int quality, NetStats stats);

    @Override
    public void onCallEstablished() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A callback with no arguments is still queued, so it can reach native code before
                // or after an event that was queued just before it.
                nrtc_jni_call_established_cb();
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_call_established_cb();

    @Override
    public void onDeviceEvent(final int code, final String desc) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                nrtc_jni_device_event_cb(code, desc);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_device_event_cb(int code, String desc);

    @Override
    public void onVideoFpsReported(long peerUid, int fps) {
    }

    public native static void nrtc_jni_video_fps_reported(long channel, int fps);

    @Override
    public void onFirstVideoFrameRendered(long peerUid) {
    }

    public native static void nrtc_jni_first_video_frame_rendered_cb(long channel);

    @Override
    public void onVideoCapturerStarted(boolean result) {
    }

    public native static void nrtc_jni_video_capturer_started_cb(boolean result);

    @Override
    public void onVideoCapturerStopped() {
    }

    public native static void nrtc_jni_video_capturer_stopped_cb();

    @Override
    public void onVideoFrameResolutionChanged(long peerUid, int width, int height, int rotated_degree) {
    }

    public native static void nrtc_jni_video_frame_resolution_changed_cb(long channel, int videoWidth, int videoHeight, int rotated_degree);

    @Override
    public void onUserMuteAudio(final long uid, final boolean muted) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Mute changes for one uid are queued like any other event, so two quick toggles
                // can be handled by the two workers in either order.
                nrtc_jni_user_mute_audio_cb(uid, muted);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_user_mute_audio_cb(long uid, boolean muted);

    @Override
    public void onUserMuteVideo(long uid, boolean mute) {
    }

    public native static void nrtc_jni_user_mute_video_cb(long uid, boolean mute);

    @Override
    public void onUserEnableVideo(long uid, boolean enable) {
    }

    public native static void nrtc_jni_user_enable_video_cb(long uid, boolean enable);

    @Override
    public void onAVRecordingCompletion(final long channelId, final String filePath) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The channel id and file path are captured by value and reference respectively
                // and are read on the worker after this method returns.
                nrtc_jni_av_recording_completion_cb(channelId, filePath);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_av_recording_completion_cb(long channelId, String filePath);

    @Override
    public void onAudioRecordingCompletion(final String filePath) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                nrtc_jni_audio_recording_completion_cb(filePath);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_audio_recording_completion_cb(String filePath);

    @Override
    public void onLowStorageSpaceWarning(final long availableSize) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                nrtc_jni_low_storage_space_warning_cb(availableSize);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_low_storage_space_warning_cb(long availableSize);

    @Override
    public void onFirstVideoFrameAvailable(long uid) {
    }

    public native static void nrtc_jni_first_video_frame_available_cb(long uid);

    @Override
    public void onConnectionTypeChanged(final int newConnectionType) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                nrtc_jni_connection_type_changed_cb(newConnectionType);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_connection_type_changed_cb(int newConnectionType);

    @Override
    public void onTakeSnapshotResult(long uid, final boolean success, String filePath) {
    }

    public native static void nrtc_jni_take_snapshot_result_cb(long uid, boolean success, String filePath);

    @SuppressWarnings("deprecation")
    @Override
    public boolean onVideoFrameFilter(final VideoFrame frame, final boolean maybeDualInput) {
        // Returns false without looking at the frame or calling native code.
        return false;
    }

    public native static boolean nrtc_jni_video_frame_filter_cb(VideoFrame frame, boolean maybeDualInput);

    @Override
    public boolean onAudioFrameFilter(final AudioFrame frame) {
        // Called directly instead of queued, so native code runs on the engine's thread while the
        // frame is being passed in; the native boolean is ignored and true is always returned.
        nrtc_jni_audio_frame_filter_cb(frame);
        return true;
    }

    public native static boolean nrtc_jni_audio_frame_filter_cb(AudioFrame frame);

    @Override
    public void onAudioDeviceChanged(final int selected, final Set<Integer> available) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The Set reference from the engine is passed on as is and read by native code on
                // the worker thread.
                nrtc_jni_audio_device_changed_cb(selected, available);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_audio_device_changed_cb(int selected, Set<Integer> available);

    @Override
    public void onReportSpeaker(final int volume, final long[] channels, final int[] volumes, final int mixedVolume) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The channels and volumes arrays go to the worker as the same references and are
                // read after onReportSpeaker has returned.
                nrtc_jni_report_speaker_cb(volume, channels, volumes, mixedVolume);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_report_speaker_cb(int volume, long[] channels, int[] volumes, int mixedVolume);

    @Override
    public void onAudioMixingEvent(final int event) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                nrtc_jni_audio_mixing_event_cb(event);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_audio_mixing_event_cb(int event);

    @SuppressWarnings("deprecation")
    @Override
    public void onLiveEvent(int uid) {
    }

    public native static void nrtc_jni_live_event_cb(int uid);

    @Override
    public void onSessionStats(final SessionStats sessionStats) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Session statistics are queued like other events; the pool bounds forwarding to
                // two threads, however often stats arrive.
                nrtc_jni_session_stats_cb(sessionStats);
            }
        };
        fixedThreadPool.execute(r);
    }

    public native static void nrtc_jni_session_stats_cb(SessionStats sessionStats);
}
