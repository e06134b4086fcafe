/*
 * Plays MusicTrack lists through Minecraft's SoundManager and keeps queue position, shuffle,
 * repeat, pause and volume state itself. The playback position is computed from wall-clock time
 * through trackStartMs and pausedAtMs, not read from the sound engine. tick must be called
 * regularly: it moves the current fade, fades out and stops replaced sounds, retries pending
 * seeks, and advances once elapsed time reaches the track's duration. Volume and seek changes go
 * straight to the OpenAL channel through mixin accessors. When suppression is on, music-category
 * sounds it does not recognize as its own are stopped each tick and whenever a track starts.
 */
package dev.ob8y.overtune.client.music;

import dev.ob8y.overtune.client.mixin.ChannelAccessor;
import dev.ob8y.overtune.client.mixin.SoundEngineAccessor;
import dev.ob8y.overtune.client.mixin.SoundManagerAccessor;
import dev.ob8y.overtune.client.music.model.MusicTrack;
import dev.ob8y.overtune.client.music.model.RepeatMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.lwjgl.openal.AL11;

public final class PlaybackController {
    private static final long FADE_MS = 450;
    /**
     * Upper bound for user-set fade durations; setFadeSettings clamps to 0..3000, so 5000 becomes
     * 3000 and -20 becomes 0.
     */
    private static final long MAX_FADE_MS = 3000;

    private final Minecraft client;
    private final Random random = new Random();
    private final List<FadingSound> fadingSounds = new ArrayList<>();

    private List<MusicTrack> queue = List.of();
    private int queueIndex = -1;
    private boolean shuffle = false;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private boolean suppressVanillaMusic = true;
    private boolean fadesEnabled = true;
    private long fadeMs = FADE_MS;
    private MusicTrack nowPlaying;
    private SoundInstance nowPlayingInstance;
    private boolean paused = false;
    private float volume = 0.8f;
    /**
     * The level actually applied to the channel; it differs from volume while a fade-in is
     * running.
     */
    private float liveVolume = 0.8f;
    private long trackStartMs = 0;
    private long pausedAtMs = 0;
    /**
     * Negative means no seek is pending; a value of zero or more is retried each tick until a live
     * channel accepts it.
     */
    private float pendingSeekSeconds = -1f;
    /**
     * A currentFadeDurationMs of 0 means no fade is running; setVolume and updateCurrentFade both
     * test this.
     */
    private long currentFadeStartMs = 0;
    private long currentFadeDurationMs = 0;
    private float currentFadeFrom = 0.8f;
    private float currentFadeTo = 0.8f;

    public PlaybackController(Minecraft client) {
        this.client = Objects.requireNonNull(client);
    }

    public void setVolume(float volume) {
        this.volume = clamp01(volume);
        // During a fade the live level keeps following the fade already running, which now ends
        // at the new volume.
        if (currentFadeDurationMs <= 0L) {
            this.liveVolume = this.volume;
            updateVolume(nowPlayingInstance, liveVolume);
        } else {
            currentFadeTo = this.volume;
        }
    }

    public float getVolume() {
        return volume;
    }

    public void setSuppressVanillaMusic(boolean suppressVanillaMusic) {
        this.suppressVanillaMusic = suppressVanillaMusic;
    }

    public void setFadeSettings(boolean enabled, int durationMs) {
        this.fadesEnabled = enabled;
        this.fadeMs = Math.max(0, Math.min(MAX_FADE_MS, durationMs));
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void toggleShuffle() {
        shuffle = !shuffle;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void cycleRepeat() {
        repeatMode = repeatMode.next();
    }

    public MusicTrack getNowPlaying() {
        return nowPlaying;
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getElapsedSeconds() {
        if (nowPlaying == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        // While paused, elapsed time freezes at the pause moment: started at 10000 ms and paused
        // at 25000 ms gives 15 seconds however much later this is called.
        long elapsedMs = paused ? (pausedAtMs - trackStartMs) : (now - trackStartMs);
        if (elapsedMs < 0) {
            elapsedMs = 0;
        }
        return (int) (elapsedMs / 1000);
    }

    public void playQueue(List<MusicTrack> tracks, int startIndex) {
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        // An out-of-range start index falls back to the first track instead of rejecting the
        // queue.
        if (startIndex < 0 || startIndex >= tracks.size()) {
            startIndex = 0;
        }
        this.queue = new ArrayList<>(tracks);
        this.queueIndex = startIndex;
        playTrack(queue.get(queueIndex));
    }

    public void playQueueIndex(int index) {
        if (index < 0 || index >= queue.size()) {
            return;
        }
        this.queueIndex = index;
        playTrack(queue.get(queueIndex));
    }

    public void playTrack(MusicTrack track) {
        if (track == null) {
            return;
        }

        SoundInstance old = nowPlayingInstance;
        if (old != null) {
            // The old instance keeps playing in fadingSounds while the new one fades in, giving a
            // crossfade; with fades off it is stopped at once.
            fadeOut(old, liveVolume);
            nowPlayingInstance = null;
        }

        suppressVanillaMusic();
        long fadeDuration = fadeDurationMs();
        // With fades on, the new instance starts silent and startCurrentFade ramps it up to volume
        // over the fade duration.
        startInstance(track, fadeDuration > 0L ? 0.0f : volume);
        this.nowPlaying = track;
        this.paused = false;
        this.trackStartMs = System.currentTimeMillis();
        this.pausedAtMs = 0;
        this.pendingSeekSeconds = -1f;
        startCurrentFade(fadeDuration > 0L ? 0.0f : volume, volume, fadeDuration);
    }

    private void startInstance(MusicTrack track, float initialVolume) {
        startInstance(track, initialVolume, 0.0f);
    }

    private void startInstance(MusicTrack track, float initialVolume, float startSeconds) {
        SoundManager sm = client.getSoundManager();
        suppressVanillaMusic();
        // Tracks with a soundPath are streamed by ImportSongManager, which can start at an offset;
        // the SimpleSoundInstance path ignores startSeconds, so that case needs a seek afterwards.
        if (track.soundPath() != null) {
            ImportSongManager.startImportedStreamAt(track.soundPath(), startSeconds);
            nowPlayingInstance = new DirectMusicSoundInstance(track.soundEvent(), track.id(), track.soundPath(), initialVolume);
        } else {
            nowPlayingInstance = new SimpleSoundInstance(
                    track.id(),
                    SoundSource.MUSIC,
                    initialVolume,
                    1.0f,
                    RandomSource.create(),
                    false,
                    0,
                    SoundInstance.Attenuation.NONE,
                    0.0,
                    0.0,
                    0.0,
                    true
            );
        }
        suppressVanillaMusic();
        sm.play(nowPlayingInstance);
        liveVolume = initialVolume;
    }

    public void stop() {
        if (nowPlayingInstance != null) {
            fadeOut(nowPlayingInstance, liveVolume);
        }
        this.nowPlayingInstance = null;
        this.nowPlaying = null;
        this.paused = false;
        this.trackStartMs = 0;
        this.pausedAtMs = 0;
        this.pendingSeekSeconds = -1f;
        // Clearing the fade makes a later setVolume apply directly instead of retargeting a fade
        // for a sound that is gone.
        this.currentFadeDurationMs = 0;
    }

    public void togglePause() {
        if (nowPlaying == null) {
            return;
        }
        if (!paused) {
            paused = true;
            pausedAtMs = System.currentTimeMillis();
            if (nowPlayingInstance != null) {
                fadeOut(nowPlayingInstance, liveVolume);
                nowPlayingInstance = null;
            }
        } else {
            // Elapsed time must be read before paused is cleared, because getElapsedSeconds uses
            // pausedAtMs only while paused.
            int elapsed = getElapsedSeconds();
            paused = false;
            long fadeDuration = fadeDurationMs();
            startInstance(nowPlaying, fadeDuration > 0L ? 0.0f : volume, elapsed);
            long now = System.currentTimeMillis();
            // Rebasing the start time keeps elapsed time continuous, but whole seconds are used,
            // so pausing at 42.7 s resumes at 42 s.
            trackStartMs = now - (elapsed * 1000L);
            pausedAtMs = 0;
            // Imported streams already begin at the offset; other tracks start at zero and are
            // moved by the seek that tick retries.
            pendingSeekSeconds = isImportedTrack(nowPlaying) ? -1f : elapsed;
            startCurrentFade(fadeDuration > 0L ? 0.0f : volume, volume, fadeDuration);
        }
    }

    public void next() {
        if (queue.isEmpty()) {
            return;
        }
        // With repeat ONE, both manual skips and the end-of-track advance from tick restart the
        // same track from the beginning.
        if (repeatMode == RepeatMode.ONE && nowPlaying != null) {
            playTrack(nowPlaying);
            return;
        }
        if (shuffle) {
            queueIndex = nextShuffleIndex();
        } else {
            queueIndex++;
            if (queueIndex >= queue.size()) {
                if (repeatMode == RepeatMode.QUEUE) {
                    queueIndex = 0;
                } else {
                    // At the end of the queue without queue repeat, the index stays on the last
                    // track and playback stops.
                    queueIndex = queue.size() - 1;
                    stop();
                    return;
                }
            }
        }
        playTrack(queue.get(queueIndex));
    }

    public void previous() {
        if (queue.isEmpty()) {
            return;
        }
        // More than three seconds into a track, previous restarts it instead of moving back.
        if (getElapsedSeconds() > 3 && nowPlaying != null) {
            playTrack(nowPlaying);
            return;
        }
        // With shuffle on, previous also picks a random track; no shuffle history is kept.
        if (shuffle) {
            queueIndex = nextShuffleIndex();
        } else {
            queueIndex--;
            if (queueIndex < 0) {
                if (repeatMode == RepeatMode.QUEUE) {
                    queueIndex = queue.size() - 1;
                } else {
                    queueIndex = 0;
                    stop();
                    return;
                }
            }
        }
        playTrack(queue.get(queueIndex));
    }

    // Picks a random index, skipping over the current one.
    private int nextShuffleIndex() {
        // Returns 0 for a single-track queue; callers return early on an empty queue before
        // reaching here.
        if (queue.size() <= 1) {
            return 0;
        }
        if (queueIndex < 0) {
            // No queue position is playing, so there is none to skip.
            return random.nextInt(queue.size());
        }
        // Drawing from size minus one and shifting values at or above the current index skips it
        // evenly: size 5 and index 2 draws 0..3, and 2 and 3 become 3 and 4.
        int next = random.nextInt(queue.size() - 1);
        return next >= queueIndex ? next + 1 : next;
    }

    public void setQueue(List<MusicTrack> tracks) {
        this.queue = tracks == null ? List.of() : new ArrayList<>(tracks);
        // The current sound keeps playing; with no position set, a non-shuffled next moves from -1
        // to index 0.
        this.queueIndex = -1;
    }

    public List<MusicTrack> getQueue() {
        return Collections.unmodifiableList(queue);
    }

    public void removeFromQueue(int index) {
        if (index < 0 || index >= queue.size()) {
            return;
        }
        // The queue is copied before removal because it may be the immutable List.of.
        List<MusicTrack> nextQueue = new ArrayList<>(queue);
        nextQueue.remove(index);
        this.queue = nextQueue;
        if (queue.isEmpty()) {
            stop();
            queueIndex = -1;
        } else if (index == queueIndex) {
            // Removing the playing track starts the one that moved into its place, or the new last
            // one: removing index 2 from three tracks plays index min(2, 1) = 1.
            queueIndex = Math.min(index, queue.size() - 1);
            playTrack(queue.get(queueIndex));
        } else if (index < queueIndex) {
            // Removing an earlier entry shifts the index down so it still points at the same
            // track.
            queueIndex--;
        }
    }

    public void moveInQueue(int index, int delta) {
        int target = index + delta;
        if (index < 0 || target < 0 || index >= queue.size() || target >= queue.size()) {
            return;
        }
        List<MusicTrack> nextQueue = new ArrayList<>(queue);
        Collections.swap(nextQueue, index, target);
        this.queue = nextQueue;
        // The index follows the playing track if it was one of the two swapped.
        if (queueIndex == index) {
            queueIndex = target;
        } else if (queueIndex == target) {
            queueIndex = index;
        }
    }

    public boolean seekToFraction(float progress01) {
        if (nowPlaying == null || nowPlaying.durationSeconds() <= 0) {
            return false;
        }
        float clamped = clamp01(progress01);
        // For example, a fraction of 0.25 on a 200-second track gives a target of 50 seconds.
        float targetSeconds = clamped * nowPlaying.durationSeconds();

        long now = System.currentTimeMillis();
        trackStartMs = now - (long) (targetSeconds * 1000.0f);
        if (paused) {
            // While paused only the saved position moves; resuming starts the new instance from
            // there.
            pausedAtMs = now;
            return true;
        }

        if (isImportedTrack(nowPlaying)) {
            // Imported tracks are restarted at the target instead of having the OpenAL source
            // moved.
            restartImportedAt(targetSeconds);
            pendingSeekSeconds = -1f;
            return true;
        }

        try {
            if (seekLive(targetSeconds)) {
                pendingSeekSeconds = -1f;
            } else {
                pendingSeekSeconds = targetSeconds;
            }
            return true;
        } catch (RuntimeException ignored) {
            // A seek that throws is kept pending, so tick retries it until it succeeds.
            pendingSeekSeconds = targetSeconds;
            return true;
        }
    }

    private void restartImportedAt(float targetSeconds) {
        if (nowPlaying == null) {
            return;
        }
        if (nowPlayingInstance != null) {
            // The old instance is stopped at once without a fade, and the new one starts at full
            // volume with any running fade cancelled.
            client.getSoundManager().stop(nowPlayingInstance);
            nowPlayingInstance = null;
        }
        currentFadeDurationMs = 0;
        startInstance(nowPlaying, volume, targetSeconds);
        liveVolume = volume;
        updateVolume(nowPlayingInstance, liveVolume);
    }

    public void tick() {
        if (nowPlaying != null && !paused) {
            suppressVanillaMusic();
        }
        updateCurrentFade();
        updateFadingSounds();
        // A channel may not exist yet right after play, so the pending seek is retried on later
        // ticks.
        if (!paused && pendingSeekSeconds >= 0f) {
            if (seekLive(pendingSeekSeconds)) {
                pendingSeekSeconds = -1f;
            }
        }
        if (!paused && nowPlaying != null && nowPlaying.durationSeconds() > 0) {
            // End of track is detected from wall-clock elapsed time against the declared duration,
            // not from the sound finishing.
            if (getElapsedSeconds() >= nowPlaying.durationSeconds()) {
                next();
            }
        }
    }

    private void startCurrentFade(float from, float to, long durationMs) {
        if (durationMs <= 0L) {
            liveVolume = to;
            currentFadeDurationMs = 0;
            updateVolume(nowPlayingInstance, liveVolume);
            return;
        }
        currentFadeFrom = from;
        currentFadeTo = to;
        currentFadeStartMs = System.currentTimeMillis();
        currentFadeDurationMs = durationMs;
    }

    private void updateCurrentFade() {
        if (nowPlayingInstance == null || currentFadeDurationMs <= 0L) {
            return;
        }
        long elapsed = System.currentTimeMillis() - currentFadeStartMs;
        // Linear interpolation: 225 ms into a 450 ms fade from 0 to 0.8 sets the level to 0.4.
        float progress = clamp01((float) elapsed / currentFadeDurationMs);
        liveVolume = currentFadeFrom + (currentFadeTo - currentFadeFrom) * progress;
        updateVolume(nowPlayingInstance, liveVolume);
        // Once the fade is complete the level is set exactly to its target and the fade is marked
        // finished.
        if (progress >= 1f) {
            liveVolume = currentFadeTo;
            currentFadeDurationMs = 0;
            updateVolume(nowPlayingInstance, liveVolume);
        }
    }

    private void fadeOut(SoundInstance instance, float startVolume) {
        if (instance == null) {
            return;
        }
        long duration = fadeDurationMs();
        if (duration <= 0L) {
            client.getSoundManager().stop(instance);
            return;
        }
        fadingSounds.add(new FadingSound(instance, clamp01(startVolume), System.currentTimeMillis(), duration));
    }

    private void updateFadingSounds() {
        if (fadingSounds.isEmpty()) {
            return;
        }
        SoundManager sm = client.getSoundManager();
        Iterator<FadingSound> it = fadingSounds.iterator();
        while (it.hasNext()) {
            FadingSound fading = it.next();
            // Each fading sound falls linearly from its start level to zero and is stopped and
            // removed through the iterator when its fade completes.
            float progress = clamp01((float) (System.currentTimeMillis() - fading.startedAtMs) / fading.durationMs);
            updateVolume(fading.instance, fading.startVolume * (1f - progress));
            if (progress >= 1f) {
                sm.stop(fading.instance);
                it.remove();
            }
        }
    }

    // Stops any music-category sound that was not started by this controller.
    private void suppressVanillaMusic() {
        if (!suppressVanillaMusic) {
            return;
        }
        try {
            // The vanilla music manager is stopped first, then the engine's channel map is scanned
            // for music sounds still playing.
            client.getMusicManager().stopPlaying();

            SoundManager sm = client.getSoundManager();
            SoundEngine engine = ((SoundManagerAccessor) sm).overtune$getSoundEngine();
            Map<SoundInstance, ChannelAccess.ChannelHandle> channels = ((SoundEngineAccessor) engine).overtune$getInstanceToChannel();

            // Stop calls are made after the loop, so the channel map is not iterated while those
            // calls run.
            List<SoundInstance> toStop = new ArrayList<>();
            for (SoundInstance instance : channels.keySet()) {
                if (instance == null || instance.getSource() != SoundSource.MUSIC) {
                    continue;
                }
                if (isOvertuneSound(instance)) {
                    continue;
                }
                toStop.add(instance);
            }

            for (SoundInstance instance : toStop) {
                sm.stop(instance);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private boolean isOvertuneSound(SoundInstance instance) {
        if (instance == nowPlayingInstance) {
            return true;
        }
        for (FadingSound fading : fadingSounds) {
            if (fading.instance == instance) {
                return true;
            }
        }
        // Any DirectMusicSoundInstance counts as its own, even one not tracked in
        // nowPlayingInstance or fadingSounds.
        return instance instanceof DirectMusicSoundInstance;
    }

    private long fadeDurationMs() {
        return fadesEnabled ? fadeMs : 0L;
    }

    private void updateVolume(SoundInstance instance, float targetVolume) {
        if (instance == null) {
            return;
        }
        try {
            ChannelAccess.ChannelHandle handle = channelHandle(instance);
            if (handle != null) {
                // The volume is set on the channel itself rather than on the SoundInstance, so it
                // applies to a sound that is already playing.
                handle.execute(channel -> channel.setVolume(targetVolume));
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Moves the playback position of the live OpenAL source.
    private boolean seekLive(float targetSeconds) {
        ChannelAccess.ChannelHandle handle = channelHandle(nowPlayingInstance);
        if (handle == null) {
            return false;
        }
        handle.execute(channel -> {
            int source = ((ChannelAccessor) channel).overtune$getSource();
            // AL_SEC_OFFSET sets the source's playback position in seconds; true is returned once
            // the change is submitted to the channel.
            AL11.alSourcef(source, AL11.AL_SEC_OFFSET, targetSeconds);
        });
        return true;
    }

    private boolean isImportedTrack(MusicTrack track) {
        return track != null && ImportSongManager.isImportedSoundPath(track.soundPath());
    }

    private ChannelAccess.ChannelHandle channelHandle(SoundInstance instance) {
        if (instance == null) {
            return null;
        }
        SoundManager sm = client.getSoundManager();
        SoundEngine engine = ((SoundManagerAccessor) sm).overtune$getSoundEngine();
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels = ((SoundEngineAccessor) engine).overtune$getInstanceToChannel();
        ChannelAccess.ChannelHandle handle = channels.get(instance);
        // Stopped handles are treated as absent, so callers get null and skip or retry.
        return handle != null && !handle.isStopped() ? handle : null;
    }

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    private record FadingSound(
            SoundInstance instance,
            float startVolume,
            long startedAtMs,
            long durationMs
    ) {
    }
}
