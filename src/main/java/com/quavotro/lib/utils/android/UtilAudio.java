/*
 * Plays raw sound resources through cached MediaPlayer instances, and wraps AudioManager and
 * NotificationManager to read and set stream volumes, ringer mode, speakerphone and Do Not
 * Disturb. A sound played with a volume raises the notification and music streams through
 * startAudioVolume. stopAudioVolume then posts a Runnable on the supplied Handler that, two
 * seconds later, puts back the captured volumes and interruption filter. The saved originals, the
 * Do Not Disturb snapshot and the isDynamicVolumeStarted flag are shared by those two methods and
 * the posted Runnable. Volumes are handled either as raw stream indexes or as percentages,
 * converted by calcVolumeIndex, calcVolumePercentage and calculateVolumeIndexFromPercentage.
 */
package com.quavotro.lib.utils.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class UtilAudio {
    public static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    public static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
    public static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";
    private static final String TAG = UtilAudio.class.getSimpleName();

    private Context context;
    private Handler handler;
    private AudioManager audioManager;
    /**
     * One MediaPlayer per raw resource id, created on the first play of that id and reused by
     * later plays.
     */
    private HashMap<Integer, MediaPlayer> players = new HashMap<>();
    /**
     * Volume indexes captured by startAudioVolume before boosting; -1 means nothing is captured,
     * and the restore Runnable sets both back to -1 after restoring them.
     */
    private int originalVolumeNotification = -1;
    private int originalVolumeMusic = -1;
    /**
     * True from stopAudioVolume until its delayed restore runs. While it is set, startAudioVolume
     * does nothing, so a second boost in that window neither captures the boosted volumes as
     * originals nor changes the streams.
     */
    private boolean isDynamicVolumeStarted;

    /**
     * Whether Do Not Disturb was on when the boost began, and its interruption filter then; only
     * then does the restore put that filter back.
     */
    private boolean isDoNotDisturb;
    private int interruptionFilter;

    // [soundResourceKey, resourceId]
    private HashMap<String, Integer> resourcesIds = new HashMap<>();

    public UtilAudio(Context context, Handler handler, AudioManager audioManager) {
        this.context = context;
        this.handler = handler;
        this.audioManager = audioManager;
    }

    /**
     * Looks up a key registered with addSoundResourceId; a missing key, or a stored id of zero or
     * below, throws NotFoundException, which playSound(String, int) does not catch.
     */
    private int getResId(String soundRes) {
        Integer resId = resourcesIds.get(soundRes);

        if (resId == null || resId <= 0) {
            throw new Resources.NotFoundException("Resource for soundRes=" + soundRes + " not found!");
        }

        return resId;
    }

    /**
     * @param key String
     * @param resId raw sound resource id
     */
    public void addSoundResourceId(String key, int resId) {
        resourcesIds.put(key, resId);
    }

    /**
     * Plays the sound registered under soundRes with addSoundResourceId; an unknown key throws
     * Resources.NotFoundException.
     */
    public boolean playSound(String soundRes, int volume) {
        return playSound(getResId(soundRes), volume);
    }

    /**
     * A volume of -1 plays at the current stream volumes. Any other value is a percentage: it goes
     * to startAudioVolume before start, and stopAudioVolume runs right after start, so the streams
     * return about two seconds later whatever the sound's length. Any Throwable is logged and
     * becomes false, such as a MediaPlayer.create that returns null, or the
     * IllegalArgumentException that setStreamVolume throws for a percentage above 100.
     */
    public boolean playSound(int id, int volume) {
        try {
            Log.d(TAG, "playSound: " + id);
            if (volume != -1) {
                startAudioVolume(volume);
            }

            MediaPlayer player = players.get(id);
            if (player == null) {
                player = MediaPlayer.create(context, id);
                player.setLooping(false);
                players.put(id, player);
            }

            player.start();

            if (volume != -1) {
                stopAudioVolume();
            }

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "playSound: ", e);
            return false;
        }
    }

    /**
     * Originals are captured only when none are held (-1), so repeated boosts before a restore
     * keep the first values. If Do Not Disturb is on, the current filter is stored and
     * setDoNotDisturb(false) switches to INTERRUPTION_FILTER_ALL. Example: volume 50 gives
     * round(3.5) = 4 for a notification max of 7, and round(7.5) = 8 for a music max of 15.
     */
    public synchronized void startAudioVolume(int volume) {
        if (!isDynamicVolumeStarted) {
            if (originalVolumeNotification == -1) {
                originalVolumeNotification = getStreamVolumeNotification(false);
            }

            if (originalVolumeMusic == -1) {
                originalVolumeMusic = getStreamVolumeMusic(false);
            }

            isDoNotDisturb = isDoNotDisturb(context);
            if (isDoNotDisturb) {
                interruptionFilter = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();
                setDoNotDisturb(context, false);
            }

            setStreamVolumeNotification(calcVolumeIndex(volume, getStreamMaxVolumeNotification()));
            setStreamVolumeMusic(calcVolumeIndex(volume, getStreamMaxVolumeMusic()));

        }
    }

    /**
     * Restores the original volumes and Do Not Disturb state after a delay.
     */
    public synchronized void stopAudioVolume() {
        // Only the first call before a restore schedules one. The flag blocks new boosts and
        // further schedules until the Runnable clears it 2000 ms later.
        if (!isDynamicVolumeStarted) {
            isDynamicVolumeStarted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDynamicVolumeStarted = false;
                    // A value of -1 means startAudioVolume captured nothing for that stream, so it
                    // is left as it is.
                    if (originalVolumeNotification >= 0) {
                        setStreamVolumeNotification(originalVolumeNotification);
                    }

                    if (originalVolumeMusic >= 0) {
                        setStreamVolumeMusic(originalVolumeMusic);
                    }

                    // Any filter other than ALL counted as on, and that filter is put back.
                    if (isDoNotDisturb) {
                        isDoNotDisturb = false;
                        try {
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setInterruptionFilter(interruptionFilter);
                        } catch (Throwable e) {
                            Log.e(TAG, "stopAudioVolume: interruptionFilter=" + interruptionFilter, e);
                        }
                    }

                    // Resetting to -1 lets the next startAudioVolume capture fresh originals.
                    originalVolumeNotification = -1;
                    originalVolumeMusic = -1;
                }
            }, 2000);
        }
    }

    /**
     * True for both silent and vibrate, the same result as isRingerSilent.
     */
    public boolean isRingerModeSilent1() {
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public boolean isAudioSpeakerPhoneOn() {
        boolean isOnAPI = audioManager.isSpeakerphoneOn();

        // Below API 28 the hidden AudioSystem force-use setting also counts, so either source
        // reporting on gives true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return isOnAPI || isAudioSpeakerReflections();
        }

        return isOnAPI;
    }

    /**
     * Calls the hidden static AudioSystem.getForceUse(0) by reflection and treats a result of 1 as
     * on; any failure, including the method being absent, gives false.
     */
    private boolean isAudioSpeakerReflections() {
        try {
            Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
            Method method_getForceUse = audioSystemClass.getMethod("getForceUse", int.class);
            Integer ret = (Integer) method_getForceUse.invoke(null, 0);
            return (ret == 1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Set Speaker ON.
     */
    public void setAudioSpeaker(boolean on) {
        // Turning on sets MODE_IN_CALL before switching the speakerphone, and turning off sets
        // MODE_NORMAL; below API 28 the same choice is also pushed through
        // setAudioSpeakerReflections.
        if (on) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        audioManager.setSpeakerphoneOn(on);
        setAudioSpeakerReflections(on);

        Log.d(TAG, "setAudioSpeaker: setSpeakerphoneOn=" + on);
    }

    /**
     * From API 28 this does nothing; earlier it calls the hidden AudioSystem.setForceUse(0, 1 or
     * 0) by reflection and only prints failures.
     */
    private void setAudioSpeakerReflections(boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }


        try {
            Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
            Method method_setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
            method_setForceUse.invoke(null, 0, on ? 1 : 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 without an AudioManager. In percent mode the index above the minimum is divided by
     * the index range and truncated, e.g. index 5 in 0..15 gives 33 and index 7 in 1..7 gives 100.
     * The minimum is read only from API 28; earlier it is 0.
     */
    public int getVolumeLevel(int streamType, boolean percentage) {
        int volumeLevel = -1;

        if (audioManager != null) {
            if (percentage) {
                int indexMin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? audioManager.getStreamMinVolume(streamType) : 0;
                int indexMax = audioManager.getStreamMaxVolume(streamType);
                int indexVolume = audioManager.getStreamVolume(streamType);

                Log.d(TAG, "getVolumeLevel: indexMin=" + indexMin + ", indexMax=" + indexMax);
                volumeLevel = (int) ((double) (indexVolume - indexMin) / (indexMax - indexMin) * 100);
            } else {
                volumeLevel = audioManager.getStreamVolume(streamType);
            }
        }

        Log.d(TAG, "getVolumeLevel: volume=" + volumeLevel + ", stream=" + getStreamToString(streamType) + ",percentage=" + percentage);
        return volumeLevel;
    }

    /**
     * Values outside the listed stream constants give STREAM_UNKNOWN; here it is used only in log
     * messages.
     */
    public static String getStreamToString(int streamType) {
        switch (streamType) {
            case AudioManager.STREAM_ACCESSIBILITY: return "STREAM_ACCESSIBILITY";
            case AudioManager.STREAM_ALARM: return "STREAM_ALARM";
            case AudioManager.STREAM_DTMF: return "STREAM_DTMF";
            case AudioManager.STREAM_MUSIC: return "STREAM_MUSIC";
            case AudioManager.STREAM_NOTIFICATION: return "STREAM_NOTIFICATION";
            case AudioManager.STREAM_RING: return "STREAM_RING";
            case AudioManager.STREAM_SYSTEM: return "STREAM_SYSTEM";
            case AudioManager.STREAM_VOICE_CALL: return "STREAM_VOICE_CALL";
        }

        return "STREAM_UNKNOWN";
    }

    /**
     * Writes straight to AudioManager.setStreamVolume, so the range check and notification-policy
     * check in this class's setStreamVolume do not apply. showUI only adds FLAG_PLAY_SOUND, and
     * any Throwable from the platform is logged and returns false.
     */
    public boolean setVolumeLevel(int volume, int streamType, boolean showUI, boolean percentage) {
        int indexVolume = volume;

        if (percentage) {
            indexVolume = calculateVolumeIndexFromPercentage(streamType, volume);
        }

        try {
            Log.d(TAG, "setVolumeLevel: level=" + volume + ",indexVolume=" + indexVolume + ",stream=" + getStreamToString(streamType) + ",playSound=" + showUI + ",percentage=" + percentage);
            audioManager.setStreamVolume(streamType, indexVolume, showUI ? AudioManager.FLAG_PLAY_SOUND : 0);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "setVolumeLevel: level=" + volume, e);
        }

        return false;
    }

    /**
     * Scales by the maximum only, rounds up, then lifts the result to the minimum. Example: max 15
     * and volume 50 give ceil(7.5) = 8, and volume 0 with a minimum of 1 gives 1. Before API 28
     * the minimum is taken as 0.
     */
    public int calculateVolumeIndexFromPercentage(int streamType, int volume) {
        int indexMin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? audioManager.getStreamMinVolume(streamType) : 0;
        int indexMax = audioManager.getStreamMaxVolume(streamType);

        return Math.max(indexMin, (int) Math.ceil((double) indexMax * volume / 100));
    }

    public int getVolumeLevelRing() {
        return getVolumeLevel(AudioManager.STREAM_RING, true);
    }

    public void setVolumeLevelRing(int volume, boolean percentage) {
        setVolumeLevel(volume, AudioManager.STREAM_RING, false, percentage);
    }

    public int getVolumeLevelMusic() {
        return getVolumeLevel(AudioManager.STREAM_MUSIC, true);
    }

    public void setVolumeLevelMusic(int volume, boolean percentage) {
        setVolumeLevel(volume, AudioManager.STREAM_MUSIC, false, percentage);
    }

    public int getVolumeLevelVoiceCall() {
        return getVolumeLevel(AudioManager.STREAM_VOICE_CALL, true);
    }

    public void setVolumeLevelVoiceCall(int volume, boolean percentage) {
        setVolumeLevel(volume, AudioManager.STREAM_VOICE_CALL, false, percentage);
    }

    public static boolean isDoNotDisturb(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int filter = notificationManager.getCurrentInterruptionFilter();

        // Any filter other than INTERRUPTION_FILTER_ALL
        //  means that Do Not Disturb is on
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    /**
     * True selects INTERRUPTION_FILTER_NONE and false selects INTERRUPTION_FILTER_ALL. A platform
     * refusal, such as a SecurityException without notification policy access, is logged and
     * returns false.
     */
    public static boolean setDoNotDisturb(Context context, boolean doNotDisturb) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.setInterruptionFilter(doNotDisturb
                    ? NotificationManager.INTERRUPTION_FILTER_NONE
                    : NotificationManager.INTERRUPTION_FILTER_ALL);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "setDoNotDisturb: " + doNotDisturb, e);
        }
        return false;
    }

    /**
     * Percent mode divides by the maximum only, unlike getVolumeLevel, which subtracts the
     * minimum; for example index 5 of max 7 gives round(71.4) = 71.
     */
    public int getStreamVolumeRing(boolean percentage) {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (percentage) {
            int max = getStreamMaxVolumeRing();
            return calcVolumePercentage(volume, max);
        }
        return volume;
    }

    public int getStreamMaxVolumeRing() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    public void setStreamVolumeRing(int index) {
        setStreamVolume(AudioManager.STREAM_RING, index, 0);
    }

    public int getStreamVolumeNotification(boolean percentage) {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (percentage) {
            int max = getStreamMaxVolumeNotification();
            return calcVolumePercentage(volume, max);
        }
        return volume;
    }

    public int getStreamMaxVolumeNotification() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }
    /**
     * @param index volume index, from 0 to the stream maximum
     */
    public void setStreamVolumeNotification(int index) {
        setStreamVolume(AudioManager.STREAM_NOTIFICATION, index, 0);
    }

    public int getStreamVolumeMusic(boolean percentage) {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (percentage) {
            int max = getStreamMaxVolumeMusic();
            return calcVolumePercentage(volume, max);
        }
        return volume;
    }

    /**
     * @return maximum volume index of the music stream
     */
    public int getStreamMaxVolumeMusic() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     *
     * @param index volume index, from 0 to the stream maximum
     */
    public void setStreamVolumeMusic(int index) {
        Log.d(TAG, "setStreamVolumeMusic: " + index);
        setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
    }

    /**
     * Set volume index for specified stream
     * @param streamType Stream type
     * @param index Volume index
     * @param flags Option flags
     */
    public void setStreamVolume(int streamType, int index, int flags) {

        // An index below 0 or above the stream maximum throws IllegalArgumentException, and a
        // fixed-volume device is only logged. The volume changes only when
        // UtilSystemAndroid.isNotificationPolicyAccessGranted is true; otherwise nothing changes
        // and no error is raised.
        int indexMax = audioManager.getStreamMaxVolume(streamType);
        if (index < 0 || index > indexMax) {
            throw new IllegalArgumentException("Invalid volume index: " + index + ", type:" + streamType);
        }
        if (audioManager.isVolumeFixed()) {
            Log.w(TAG, "setStreamVolume: isVolumeFixed!");
        }
        if (UtilSystemAndroid.isNotificationPolicyAccessGranted(context)) {
            audioManager.setStreamVolume(streamType, index, flags);
        }
    }

    /**
     * Converts a volume index to a percentage of the maximum.
     * @param index volume index
     * @param max maximum volume index
     * @return volume in percent
     */
    public static int calcVolumePercentage(int index, int max) {
        // Example: index 5 with max 15 gives round(33.3) = 33.
        return Math.round((float) index / max * 100);
    }
    /**
     * Inverse of calcVolumePercentage, rounding to the nearest index: 33 percent of max 15 gives
     * round(4.95) = 5. A percent above 100 yields an index above the maximum, which
     * setStreamVolume rejects.
     */
    public static int calcVolumeIndex(int percent, int max) {
        return Math.round((float) percent * max * 0.01f);
    }

    public boolean isRingerSilent() {
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     *
     * @param silent true for silent mode, false for normal mode
     */
    public void setRingerMode(boolean silent) {
        // False sets RINGER_MODE_NORMAL; this method never selects vibrate.
        audioManager.setRingerMode(silent ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
    }
}
