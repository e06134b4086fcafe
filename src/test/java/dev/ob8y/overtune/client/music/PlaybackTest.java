/*
 * Drives a real OpenAL source through the player bar and reads it back. Before each test, the
 * record 11 is copied into the game dir's assets, the first song is played, and the game is ticked
 * for 600 ms. The tests click the play button, the seek bar and the volume bar, then read the
 * source's state, offset and gain. The static helpers run, channels and source read the sound
 * engine's instance-to-channel map through accessor mixins. Other tests in the package reuse these
 * helpers.
 */
package dev.ob8y.overtune.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.openal.AL10.AL_GAIN;
import static org.lwjgl.openal.AL10.AL_PLAYING;
import static org.lwjgl.openal.AL10.AL_SOURCE_STATE;
import static org.lwjgl.openal.AL10.alGetSourcef;
import static org.lwjgl.openal.AL10.alGetSourcei;
import static org.lwjgl.openal.AL11.AL_SEC_OFFSET;

import dev.ob8y.overtune.client.GameTest;
import dev.ob8y.overtune.client.mixin.ChannelAccessor;
import dev.ob8y.overtune.client.mixin.SoundEngineAccessor;
import dev.ob8y.overtune.client.mixin.SoundManagerAccessor;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The player bar drives a game track's OpenAL source: the first song of the Songs page ("11", 71 s) plays from
 * its file in the game dir's assets/, pause stops it and resume seeks to the paused second, the seek bar moves
 * the offset, the volume bar and fades reach the gain, and other music stops only with suppression on.
 */
class PlaybackTest extends GameTest {
    /**
     * Clicks at (PLAY_X, 485) pause and resume, and clicks on row BAR_Y hit the seek and volume
     * bars.
     */
    private static final int PLAY_X = 480, BAR_Y = 514;

    @BeforeEach
    void playTheFirstSong() throws Exception {
        copySong(gameDir.resolve("assets/minecraft/sounds/records/11.ogg"));
        playFirstSong();
        // The 600 ms of ticks let playback settle, so the tests start from a playing source at
        // full player gain.
        run(600);
    }

    @Test
    void pauseStopsTheSourceAndResumePlaysFromThePausedSecond() throws Exception {
        assertEquals(AL_PLAYING, alGetSourcei(source(), AL_SOURCE_STATE));
        run(700);
        // The pause comes after about 1.3 s of ticking, and resume is expected to continue within
        // 0.15 s of 1.1 s.
        mc.mouseClick(PLAY_X, 485, 0);
        run(600);
        // Once paused and faded out, the sound is stopped, not muted, so no channel remains.
        assertTrue(channels().isEmpty());
        mc.mouseClick(PLAY_X, 485, 0);
        // One tick gives the resumed sound its channel, which source() needs because it asserts
        // exactly one playing sound.
        mc.tick();
        assertEquals(1.1f, alGetSourcef(source(), AL_SEC_OFFSET), 0.15f);
    }

    @Test
    void seekBarMovesTheSourceOffset() {
        // Clicking at x 339 lands 3% along the bar, so the 71 s song should jump to about 2.13 s.
        mc.mouseClick(339, BAR_Y, 0);
        assertEquals(0.03f * 71, alGetSourcef(source(), AL_SEC_OFFSET), 0.1f);
    }

    @Test
    void volumeBarAndFadesReachTheGain() throws Exception {
        int source = source();
        assertEquals(0.8f, alGetSourcef(source, AL_GAIN), 0.01f);
        // A click 56 px into the volume bar sets the volume to 0.5, and the gain follows at once.
        mc.mouseClick(812 + 56, BAR_Y, 0);
        assertEquals(0.5f, alGetSourcef(source, AL_GAIN), 0.01f);
        // Pausing starts a fade-out, so 200 ms later the gain sits partway between the set 0.5 and
        // silence.
        mc.mouseClick(PLAY_X, 485, 0);
        run(200);
        float fading = alGetSourcef(source, AL_GAIN);
        assertTrue(fading > 0.05f && fading < 0.45f, "gain " + fading);
        run(400);
        // Resuming fades back in from near silence and reaches the set 0.5 within 600 ms.
        mc.mouseClick(PLAY_X, 485, 0);
        mc.tick();
        assertTrue(alGetSourcef(source(), AL_GAIN) < 0.1f);
        run(600);
        assertEquals(0.5f, alGetSourcef(source(), AL_GAIN), 0.01f);
    }

    @Test
    void otherMusicIsStoppedOnlyWithSuppressVanillaMusicOn() {
        // Registers a music.menu event backed by the record 11 file, so a MUSIC sound that the
        // player did not start can be played.
        Identifier menu = Identifier.withDefaultNamespace("music.menu");
        WeighedSoundEvents events = new WeighedSoundEvents(menu, null);
        events.addSound(new Sound(Identifier.withDefaultNamespace("records/11"), ConstantFloat.of(1), ConstantFloat.of(1),
            1, Sound.Type.FILE, false, false, 16));
        mc.getSoundManager().register(menu, events);
        SoundInstance other = new SimpleSoundInstance(menu, SoundSource.MUSIC, 1, 1, RandomSource.create(), false, 0,
            SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        mc.getSoundManager().play(other);
        assertTrue(channels().containsKey(other));
        // On the first tick after the sound starts, the suppression that is on by default stops
        // it.
        mc.tick();
        assertFalse(channels().containsKey(other));

        // These clicks open Settings and flip the suppress row, the fifth in the list at y 119 + 4
        // * 26 = 223.
        mc.mouseClick(40, 206, 0);
        mc.mouseClick(360, 223, 0);
        mc.getSoundManager().play(other);
        mc.tick();
        assertTrue(channels().containsKey(other));
        mc.getSoundManager().stop(other);
    }

    /**
     * Ticks the game 20 times a second for that long.
     */
    static void run(long ms) throws InterruptedException {
        // A tick runs and then the loop sleeps 50 ms, so slow ticks make fewer than 20 per second.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Minecraft.getInstance().tick();
        }
    }

    /**
     * The returned map is the engine's own, so its keys are the sound instances holding a channel
     * at the moment of the call.
     */
    static Map<SoundInstance, ChannelAccess.ChannelHandle> channels() {
        return ((SoundEngineAccessor) ((SoundManagerAccessor) Minecraft.getInstance().getSoundManager())
            .overtune$getSoundEngine()).overtune$getInstanceToChannel();
    }

    /**
     * The source of the one sound playing.
     */
    static int source() {
        // The check fails unless exactly one sound is playing, so the source read below is the
        // only candidate.
        assertEquals(1, channels().size(), "sounds playing");
        // The one-element array lets the lambda hand the source id back out.
        int[] source = new int[1];
        channels().values().iterator().next().execute(c -> source[0] = ((ChannelAccessor) c).overtune$getSource());
        return source[0];
    }
}
