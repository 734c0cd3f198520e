// Stand-in for the voice/video SDK's event handler interface, which no registry serves: the
// callbacks that the engine calls.
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

public interface IRtcEventHandler {
    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    void onLeaveChannel(SessionStats stats);

    void onUserJoined(long uid);

    void onUserLeave(long uid, RtcStats stats, int event);

    void onProtocolIncompatible(int status);

    void onDisconnectServer(int code);

    void onNetworkQuality(long uid, int quality, NetStats stats);

    void onCallEstablished();

    void onDeviceEvent(int code, String desc);

    void onVideoFpsReported(long uid, int fps);

    void onFirstVideoFrameRendered(long uid);

    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    void onUserMuteAudio(long uid, boolean muted);

    void onUserMuteVideo(long uid, boolean muted);

    void onUserEnableVideo(long uid, boolean enabled);

    void onAVRecordingCompletion(long uid, String filePath);

    void onAudioRecordingCompletion(String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onFirstVideoFrameAvailable(long uid);

    void onConnectionTypeChanged(int newConnectionType);

    void onTakeSnapshotResult(long uid, boolean success, String filePath);

    @Deprecated
    boolean onVideoFrameFilter(VideoFrame frame, boolean maybeDualInput);

    boolean onAudioFrameFilter(AudioFrame frame);

    void onAudioDeviceChanged(int selected, Set<Integer> available);

    void onReportSpeaker(int activeCount, long[] uids, int[] volumes, int mixedVolume);

    void onAudioMixingEvent(int event);

    @Deprecated
    void onLiveEvent(int event);

    void onSessionStats(SessionStats stats);
}
