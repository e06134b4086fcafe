/*
 * Registers the M key mapping for the music player and adds one end-of-client-tick callback. That
 * callback opens the player only when no screen is showing, then advances playback and the event
 * soundtrack watcher, in that order, on every tick.
 */
package dev.ob8y.overtune.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ob8y.overtune.client.music.AdvancedMusicPlayerScreen;
import dev.ob8y.overtune.client.music.EventSoundtrackWatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;

/**
 * The client entrypoint: M opens the player; playback and the event soundtrack move on at the end of every
 * client tick.
 */
public class OvertuneClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The mapping is registered once at startup and captured by the tick callback; the two
        // translation keys name it and its category in the controls screen.
        KeyMapping openKey = KeyBindingHelper.registerKeyBinding(
            new KeyMapping("key.overtune.open", InputConstants.KEY_M, "key.category.overtune.overtune"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Draining every queued press keeps presses from piling up across ticks; once the
            // first one opens the player, client.screen is no longer null, so later presses in the
            // same tick do nothing.
            while (openKey.consumeClick()) {
                if (client.screen == null) {
                    // client.screen is null at this point, so the player gets no parent and Escape
                    // returns straight to the game.
                    client.setScreen(new AdvancedMusicPlayerScreen(client.screen));
                }
            }
            // These two calls sit outside any screen check, so they run every tick even while a
            // menu or the player itself is open.
            AdvancedMusicPlayerScreen.clientTick(client);
            EventSoundtrackWatcher.tick(client);
        });
    }
}
