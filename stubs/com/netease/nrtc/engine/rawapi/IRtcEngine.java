// Stand-in for the voice/video SDK's engine, which no registry serves. The engine itself is not
// rebuilt: the speakerphone is kept on the device's AudioManager, the permission check asks the
// context, and leaving a channel reports to the event handler that the engine was created with.
package com.netease.nrtc.engine.rawapi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.ArrayList;
import java.util.List;

public class IRtcEngine {
    private static final String[] CALL_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    private final AudioManager audioManager;
    private final IRtcEventHandler handler;

    private IRtcEngine(Context context, IRtcEventHandler handler) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.handler = handler;
    }

    public static IRtcEngine create(Context context, String appKey, IRtcEventHandler handler) {
        return new IRtcEngine(context, handler);
    }

    public static List<String> checkPermission(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : CALL_PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public int leaveChannel() {
        handler.onLeaveChannel(new SessionStats());
        return 0;
    }
}
