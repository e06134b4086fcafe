/*
 * Music-category sound instance that plays one fixed file rather than picking from a sound event's
 * weighted list. The constructor builds that Sound once; resolve then hands the engine a
 * single-entry WeighedSoundEvents holding it and re-sets the inherited sound field, so playback is
 * that file at the given volume, pitch 1, listener-relative and with no distance attenuation.
 */
package dev.ob8y.overtune.client.music;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;

public class DirectMusicSoundInstance extends AbstractSoundInstance {
	private final Identifier eventId;
	private final Sound sound;

	public DirectMusicSoundInstance(SoundEvent event, Identifier eventId, Identifier soundPath, float volume) {
		super(event, SoundSource.MUSIC, RandomSource.create());
		this.eventId = eventId;
		this.volume = volume;
		this.pitch = 1.0F;
		this.relative = true;
		this.attenuation = SoundInstance.Attenuation.NONE;
		// Weight 1, constant volume and pitch 1, loaded as a file; imported paths are marked for
		// streaming, which sends them through getStream where SoundBufferLibraryMixin supplies
		// them, while other paths load as complete buffers.
		this.sound = new Sound(soundPath, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, isImportedSound(soundPath), false, 16);
		super.sound = this.sound;
	}

	@Override
	public WeighedSoundEvents resolve(SoundManager soundManager) {
		// Reassigned on each resolve so the inherited field the engine reads stays this fixed
		// Sound.
		super.sound = this.sound;
		// No subtitle; with only one sound in the event, any pick from it yields that sound.
		WeighedSoundEvents events = new WeighedSoundEvents(this.eventId, null);
		events.addSound(this.sound);
		return events;
	}

	@Override
	public Sound getSound() {
		return this.sound;
	}

	@Override
	public float getVolume() {
		return this.volume;
	}

	@Override
	public float getPitch() {
		return this.pitch;
	}

	/**
	 * True only for paths under imported/ in the overtune namespace, e.g. overtune:imported/song,
	 * but not minecraft:music/song.
	 */
	private static boolean isImportedSound(Identifier soundPath) {
		return "overtune".equals(soundPath.getNamespace()) && soundPath.getPath().startsWith("imported/");
	}
}
