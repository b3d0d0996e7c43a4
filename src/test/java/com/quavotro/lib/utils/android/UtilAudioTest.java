/*
 * Exercises UtilAudio against Robolectric's AudioManager, NotificationManager and MediaPlayer
 * shadows. setUp registers a one-second clip for the sound resource and records every player the
 * shadow creates. The tests then cover playing a sound with a temporary volume boost, converting
 * volume percent to index within its bounds, and the Do Not Disturb and ringer switches. The
 * boost's timing is checked by advancing the main looper's clock.
 */
package com.quavotro.lib.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilAudioTest {

    /** A raw sound's id; the host's media source for it is set through ShadowMediaPlayer. */
    private static final int SOUND = 0x7f0f0001;

    private final List<MediaPlayer> players = new ArrayList<>();
    private Application context;
    private AudioManager audioManager;
    private UtilAudio audio;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audioManager = context.getSystemService(AudioManager.class);
        // Android lets an app change the interruption filter only once notification policy access
        // is granted, and the playSound and setDoNotDisturb checks below depend on changing it.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // The shadow player plays only a data source it has media info for; this one is 1000 ms
        // long and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + SOUND),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps each created player so the test can check that the first one is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audio = new UtilAudio(context, new Handler(Looper.getMainLooper()), audioManager);
    }

    private void assertVolumes(int notification, int music) {
        assertEquals(notification, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(music, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playSoundStartsThePlayerAndBoostsTheVolumesFor2Seconds() {
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        // A volume of -1 plays without touching the stream volumes, as the unchanged 2 and 3 show.
        assertTrue(audio.playSound(SOUND, -1));
        assertTrue(players.get(0).isPlaying());
        assertVolumes(2, 3);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        audio.addSoundResourceId("beep", SOUND);
        // Playing by name at 80 percent lifts the PRIORITY filter to ALL. It also sets both
        // streams to the index calcVolumeIndex gives for 80 percent of each stream's maximum.
        assertTrue(audio.playSound("beep", 80));
        assertTrue(players.get(0).isPlaying());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        int notification = UtilAudio.calcVolumeIndex(80, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        int music = UtilAudio.calcVolumeIndex(80, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        assertVolumes(notification, music);

        // The boost lasts exactly 2000 ms. After 1999 ms the raised volumes still hold, and the
        // final 1 ms restores 2 and 3 and the PRIORITY filter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertVolumes(notification, music);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertVolumes(2, 3);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());

        // A name never registered through addSoundResourceId throws rather than returning false.
        assertThrows(Resources.NotFoundException.class, () -> audio.playSound("unknown", 80));
    }

    @Test
    public void volumeLevelsByPercentAndIndexBounds() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertTrue(audio.setVolumeLevel(50, AudioManager.STREAM_MUSIC, false, true));
        // The index rounds up: with a maximum of 15, 50 percent gives ceil(7.5) = 8. Reading it
        // back gives 8 * 100 / 15 = 53 by integer division, not 50.
        int index = (int) Math.ceil(max * 0.5);
        assertEquals(index, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(index * 100 / max, audio.getVolumeLevel(AudioManager.STREAM_MUSIC, true));
        // With a stream minimum of 1, the maximum index still reads as 100 percent.
        shadowOf(audioManager).setStreamMinVolume(1);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        assertEquals(100, audio.getVolumeLevel(AudioManager.STREAM_MUSIC, true));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // Indexes above the maximum or below zero are refused with IllegalArgumentException and
        // leave the volume where it was.
        assertThrows(IllegalArgumentException.class, () -> audio.setStreamVolume(AudioManager.STREAM_MUSIC, max + 1, 0));
        assertThrows(IllegalArgumentException.class, () -> audio.setStreamVolume(AudioManager.STREAM_MUSIC, -1, 0));
        assertEquals(index, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void doNotDisturbAndRingerSwitchOnAndBack() {
        // Each switch reports success, and the matching query reads the new state back.
        assertTrue(UtilAudio.setDoNotDisturb(context, true));
        assertTrue(UtilAudio.isDoNotDisturb(context));
        assertTrue(UtilAudio.setDoNotDisturb(context, false));
        assertFalse(UtilAudio.isDoNotDisturb(context));

        audio.setRingerMode(true);
        assertTrue(audio.isRingerSilent());
        audio.setRingerMode(false);
        assertFalse(audio.isRingerSilent());
    }
}
