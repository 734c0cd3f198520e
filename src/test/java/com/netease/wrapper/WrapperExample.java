/*
 * Drives the bridge end to end in one Robolectric test and prints results instead of asserting
 * them. The engine, handler and native calls come from the NativeSide shadows. Each native call is
 * read back from that queue right after the step that causes it. Calls that the bridge sends to
 * the main thread are made from a helper thread while the test thread idles the main looper. In
 * Robolectric the main looper runs posted work only when idled, so these calls would otherwise
 * wait forever.
 */
package com.netease.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.common.AudioFrame;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: plays the game's native side (with the shadows of NativeSide) and walks every job of
 * the bridge, printing each input and what came back. Run it with: mvn -q test -Dtest=WrapperExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.netease.wrapper", shadows = {NativeSide.Sdk.class, NativeSide.Events.class})
public class WrapperExample {
    private static void print(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    /** Runs the work on a game thread while the main looper runs the posts that it waits for. */
    private static void onGameThread(Runnable work) throws InterruptedException {
        Thread game = new Thread(work, "game-thread");
        game.start();
        // Loops rather than idling once, because the game thread may post more than once and each
        // idle() runs only what is queued at that moment. join(1) waits a millisecond between
        // rounds, and the loop ends once the work, including its print, has finished.
        while (game.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            game.join(1);
        }
    }

    private static void printConfig(String json, RtcConfig config) {
        // The token can be printed as text because the bridge fills it with the cid's decimal
        // digits: WrapperTest expects the bytes of "12345" for cid 12345.
        print("SetRtcConfigByJson(%s) -> channel=%d token=\"%s\" encrypt_type=%d userType=%d peerUserType=%d turn=%s proxy=%s",
                json, config.channel, new String(config.encryptToken), config.encrypt_type, config.userType,
                config.peerUserType, config.turn, config.proxy);
    }

    @Test
    public void walkEveryJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set first: the creation call below passes NRTCSDK.getContext(), which IRtcEngine.create
        // uses to fetch the AudioManager.
        NRTCSDK.setContext(app);
        print("setContext(%s) -> getContext() = %s", app, NRTCSDK.getContext());

        // Called from a non-main thread, so the bridge posts the creation to the main looper and
        // waits; the shadow then records it on the main thread.
        onGameThread(() -> print("MyRunOnUiThread(\"demo-app-key\", \"/sdcard/nrtc.log\", context) on %s -> %s",
                Thread.currentThread().getName(),
                NRTCSDK.MyRunOnUiThread("demo-app-key", "/sdcard/nrtc.log", NRTCSDK.getContext())));
        print("  native side got %s", NativeSide.next("create_rtc_engine"));
        // Read only after the creation record was taken, since the shadow sets NativeSide.engine
        // before recording.
        IRtcEngine engine = NativeSide.engine;

        // With nothing granted the JSON lists RECORD_AUDIO then CAMERA; after granting
        // RECORD_AUDIO only CAMERA remains.
        print("CheckPermission -> %s", RtcConfigHelper.CheckPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        print("after granting RECORD_AUDIO, CheckPermission -> %s", RtcConfigHelper.CheckPermission(app));

        RtcConfig config = new RtcConfig();
        // The dispatch value is itself a JSON string, hence the double escaping. By WrapperTest's
        // rules this gives channel 900123 and token "900123". It also gives encrypt_type 0, both
        // user types 2, turn [[turn1.example:3478, turn2.example:3478]] with the empty group
        // dropped, and the two proxies.
        String answer = "{\"cid\":900123,\"dispatch\":\"{\\\"turnaddrs\\\":[[\\\"turn1.example:3478\\\",\\\"turn2.example:3478\\\"],[]],"
                + "\\\"proxyaddrs\\\":[\\\"proxy1.example:8080\\\",\\\"proxy2.example:8080\\\"]}\"}";
        RtcConfigHelper.SetRtcConfigByJson(config, answer);
        printConfig(answer, config);
        print("(an answer with no dispatch: its parse error is caught and printed, and the lists stay empty)");
        // The same config is reused to show that the lists are replaced, not appended to: channel
        // becomes 42 and turn and proxy end up empty.
        RtcConfigHelper.SetRtcConfigByJson(config, "{\"cid\":42}");
        printConfig("{\"cid\":42}", config);

        RtcParamHelper paramHelper = new RtcParamHelper();
        RtcParameters params = new RtcParameters();
        paramHelper.setInt(params, "audio.volume", 80);
        paramHelper.setFloat(params, "video.fps", 24.5f);
        paramHelper.setString(params, "session.record_path", "/sdcard/call.aac");
        paramHelper.setBoolean(params, "audio.mute", false);
        paramHelper.setObject(params, "session.extra", Arrays.asList("a", "b"));
        print("RtcParamHelper setInt/setFloat/setString/setBoolean/setObject -> %s", params);
        // Expected answers: audio.volume true and true, audio.quality true and false, no.such.key
        // false and false, as WrapperTest checks.
        for (String key : new String[] {"audio.volume", "audio.quality", "no.such.key"}) {
            print("writeSupported(\"%s\") -> %s, runTimeSupported -> %s", key,
                    paramHelper.writeSupported(key), paramHelper.runTimeSupported(key));
        }

        // On the test thread, which is the main looper's thread, the setter only posts.
        // onGameThread's idle runs that post ahead of the getter's later post, since the looper
        // runs posts in order, so the read gives true.
        NRTCSDK.SetSpeakerOnUiThread(engine, true);
        onGameThread(() -> print("SetSpeakerOnUiThread(engine, true), then GetSpeakerOnUiThread on %s -> %s",
                Thread.currentThread().getName(), NRTCSDK.GetSpeakerOnUiThread(engine)));
        NRTCSDK.SetSpeakerOnUiThread(engine, false);
        onGameThread(() -> print("SetSpeakerOnUiThread(engine, false), then GetSpeakerOnUiThread on %s -> %s",
                Thread.currentThread().getName(), NRTCSDK.GetSpeakerOnUiThread(engine)));

        RtcEventHandler handler = NativeSide.handler;
        print("engine events: onJoinedChannel(200, \"call.aac\", \"\", 35), onUserJoined(10086), "
                + "onReportSpeaker(1, [10086], [72], 64), onAudioFrameFilter(frame)");
        handler.onJoinedChannel(200, "call.aac", "", 35);
        handler.onUserJoined(10086L);
        handler.onReportSpeaker(1, new long[] {10086L}, new int[] {72}, 64);
        // The audio filter records on this thread before returning. The other three events are
        // forwarded on another thread, so the records can arrive in any order. The loop therefore
        // polls four times instead of calling next with fixed names.
        print("  onAudioFrameFilter returned %s", handler.onAudioFrameFilter(new AudioFrame()));
        for (int i = 0; i < 4; i++) {
            print("  native side got %s", NativeSide.calls.poll(5, TimeUnit.SECONDS));
        }

        // From a non-main thread the leave is posted and waited for; leaveChannel then calls the
        // handler's onLeaveChannel, which forwards leave_channel to the native side.
        onGameThread(() -> print("LeaveChannelOnUiThread(engine) on %s -> %s",
                Thread.currentThread().getName(), NRTCSDK.LeaveChannelOnUiThread(engine)));
        print("  native side got %s", NativeSide.next("leave_channel"));
    }
}
