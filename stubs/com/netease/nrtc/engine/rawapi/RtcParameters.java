// Stand-in for the voice/video SDK's engine parameters, which no registry serves: keeps each value
// under its key, and answers from its own small key sets which keys may be written and which of
// those may change during a call.
package com.netease.nrtc.engine.rawapi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RtcParameters {
    private static final Set<String> RUNTIME_KEYS = new HashSet<>(Arrays.asList(
            "audio.volume", "audio.mute", "video.fps"));
    private static final Set<String> WRITE_KEYS = new HashSet<>(Arrays.asList(
            "audio.volume", "audio.mute", "video.fps", "audio.quality", "video.max_bitrate",
            "session.record_path", "session.extra"));

    private final Map<String, Object> values = new LinkedHashMap<>();

    public static boolean writeSupported(String key) {
        return WRITE_KEYS.contains(key);
    }

    public static boolean runtimeSupported(String key) {
        return RUNTIME_KEYS.contains(key);
    }

    public void setInteger(String key, Integer value) {
        values.put(key, value);
    }

    public void setFloat(String key, Float value) {
        values.put(key, value);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public void setBoolean(String key, Boolean value) {
        values.put(key, value);
    }

    public void setObject(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
