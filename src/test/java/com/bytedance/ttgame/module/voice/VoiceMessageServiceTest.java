/*
 * Tests the voice-message service from ServiceManager end to end: recording with its countdown
 * ticks, upload, playback from the local store or after a download, list playback, stop, release
 * and audio routing. Every assertion reads the shared events list, which the record and play
 * listeners from VoiceTestBase fill with prefixed strings such as "uploaded:<id>". Time moves only
 * when a test idles the main looper, so each test idles or awaits after a service call before it
 * checks events. Each test calls initWithConfig with a store name before using the service, or
 * uses uploadFromAnotherStore, which does so itself.
 */
package com.bytedance.ttgame.module.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSensor;

/** The voice-message jobs, through ServiceManager's IVoiceMessageService against the stand-in server. */
public class VoiceMessageServiceTest extends VoiceTestBase {

    @Test
    public void recordTicksNearTheLimitAndFinishesThere() {
        service.initWithConfig(activity, config("a"));
        beginRecord();
        // Idling 61 s of looper time carries the recording past 60 s; the assertions below expect
        // ticks for 10 000 and 1 000 ms but none for 11 000, so ticks come only in the last ten
        // seconds.
        idleFor(61_000);
        await(() -> last("uploaded:", 0) != null);
        assertEquals("start", events.get(0));
        assertTrue(events.toString(), events.contains("tick:10000") && events.contains("tick:1000"));
        assertFalse(events.toString(), events.contains("tick:11000"));
        // substring(9) drops the 9-character "complete:" prefix, leaving the duration in ms.
        long duration = Long.parseLong(last("complete:", 0).substring(9));
        // The recording must last at least 60 s, and tickFinish must be reported before complete.
        assertTrue(events.toString(), duration >= 60_000 && events.indexOf("tickFinish") < events.indexOf("complete:" + duration));
    }

    @Test
    public void endRecordingUploadsAndGivesTheServersVoiceId() throws Exception {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        long duration = Long.parseLong(last("complete:", 0).substring(9));
        assertTrue(duration >= 1500);
        // The service keeps its own copy of an uploaded voice under <store>/voice/<voiceId>.wav,
        // which must match the server's bytes exactly.
        File copy = new File(storeDir, "voice/" + voiceId + ".wav");
        byte[] stored = server.voice(voiceId);
        assertArrayEquals(Files.readAllBytes(copy.toPath()), stored);
        // A WAV file begins with "RIFF" and has a 44-byte header, so a longer file also holds
        // sample data.
        assertEquals("RIFF", new String(stored, 0, 4, "US-ASCII"));
        assertTrue(stored.length > 44);
    }

    @Test
    public void cancelRecordingDropsTheFileAndUploadsNothing() {
        service.initWithConfig(activity, config("a"));
        beginRecord();
        idleFor(1500);
        service.cancelRecord();
        File dir = new File(storeDir, "voice");
        // The await ends once cancelRecord has deleted the recording; the extra second of idling
        // gives any late callback time to show up.
        await(() -> dir.list().length == 0);
        idleFor(1000);
        // Only the start event may appear: no ticks, no complete and no upload.
        assertEquals(Arrays.asList("start"), events);
    }

    @Test
    public void playsAnUploadedVoiceFromTheStore() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        // Events before this index belong to the upload, so only those after it are compared.
        int from = events.size();
        service.play(voiceId);
        await(() -> events.contains("played:" + voiceId));
        assertEquals(Arrays.asList("play:" + voiceId, "played:" + voiceId), events.subList(from, events.size()));
    }

    @Test
    public void playDownloadsAVoiceMissingFromTheStore() throws Exception {
        // The voice now exists only on the server, because the service was re-initialised on the
        // empty store "b".
        String voiceId = uploadFromAnotherStore();
        int from = events.size();
        service.play(voiceId);
        await(() -> events.contains("played:" + voiceId));
        assertEquals(Arrays.asList("downloaded:" + voiceId, "play:" + voiceId, "played:" + voiceId),
                events.subList(from, events.size()));
        // Downloaded voices go under cache/, not under voice/ where recordings are kept.
        File cached = new File(storeDir, "cache/" + voiceId + ".wav");
        assertArrayEquals(server.voice(voiceId), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void playsAListInOrder() {
        service.initWithConfig(activity, config("a"));
        String first = recordAndUpload();
        String second = recordAndUpload();
        int from = events.size();
        // The ids are passed in the reverse of their upload order, so the result shows that the
        // list order is followed.
        service.play(Arrays.asList(second, first));
        await(() -> events.contains("played:" + first));
        assertEquals(Arrays.asList("play:" + second, "played:" + second, "play:" + first, "played:" + first),
                events.subList(from, events.size()));
    }

    @Test
    public void stopEndsPlaybackAndTheRestOfTheList() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        // The fake media player now reports a 5 s duration for each source, so stop lands in the
        // middle of the first item.
        playMillis = 5000;
        int from = events.size();
        service.play(Arrays.asList(voiceId, voiceId));
        await(() -> events.contains("play:" + voiceId));
        service.stop();
        // 12 s is enough for both 5 s items to finish if stop were ignored; only the first start
        // may appear, with no completion.
        idleFor(12_000);
        assertEquals(Arrays.asList("play:" + voiceId), events.subList(from, events.size()));
    }

    @Test
    public void releaseSilencesTheServiceAndInitStartsItAgain() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        service.release();
        assertFalse(service.isActive());
        int from = events.size();
        service.play(voiceId);
        service.beginRecord();
        idleFor(2000);
        // After release, play and beginRecord must report nothing at all.
        assertEquals(from, events.size());

        service.initWithConfig(activity, config("a"));
        assertTrue(service.isActive());
        service.play(voiceId);
        await(() -> events.contains("played:" + voiceId));
    }

    @Test
    public void playingAnotherVoiceWhileOneIsFetchedPlaysTheOtherOne() {
        String voiceId = uploadFromAnotherStore();
        int from = events.size();
        service.play("unknown");
        service.play(voiceId);
        // The await also ends on a play error, so a failure shows up in the assertion with the
        // full event list instead of as a timeout.
        await(() -> events.contains("played:" + voiceId) || last("playError:", from) != null);
        // The extra idling gives the abandoned request for "unknown" time to report an error,
        // which the expected list below does not allow.
        idleFor(1000);
        assertEquals(Arrays.asList("downloaded:" + voiceId, "play:" + voiceId, "played:" + voiceId),
                events.subList(from, events.size()));
    }

    @Test
    public void earpiecePlaybackGivesBackSensorFocusAndAudioModeWhenItEnds() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor is added so the service has one to listen to during playback.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audioShadow = shadowOf(audio);
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        playMillis = 5000;
        service.play(voiceId);
        // A reading of 0 is sent as the "near" value that moves playback to the earpiece.
        SensorEvent near = SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build();
        // The event is resent on every step, since when the service registers its sensor listener
        // is not known; the in-call mode shows that earpiece routing took effect.
        await(() -> {
            shadowOf(sensors).sendSensorEventToListeners(near);
            return audio.getMode() == AudioManager.MODE_IN_CALL;
        });
        await(() -> events.contains("played:" + voiceId));
        // When playback ends, the sensor listener is removed, the same focus listener that
        // requested focus abandons it, and mode and speakerphone go back to normal.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertSame(audioShadow.getLastAudioFocusRequest().listener, audioShadow.getLastAbandonedAudioFocusListener());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void releaseDuringPlaybackGivesBackAudioFocus() {
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        playMillis = 5000;
        service.play(voiceId);
        // Waits until playback has requested audio focus before releasing, so the release happens
        // during playback.
        await(() -> audio.getLastAudioFocusRequest() != null);
        service.release();
        await(() -> audio.getLastAbandonedAudioFocusListener() != null);
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }
}
