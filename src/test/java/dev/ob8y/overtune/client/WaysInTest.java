package dev.ob8y.overtune.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ob8y.overtune.client.music.AdvancedMusicPlayerScreen;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.junit.jupiter.api.Test;

/**
 * The three ways into the player: the pause menu's button, the options screen's button and the M key,
 * with the mixins applied by the agent; Escape goes back to where the player was opened from.
 */
class WaysInTest extends GameTest {
    @Test
    void pauseMenuButtonOpensPlayerAndEscapeReturns() {
        mc.keyPress(InputConstants.KEY_ESCAPE);
        Screen pause = assertInstanceOf(PauseScreen.class, mc.screen);
        clickWidget("Overtune");
        assertInstanceOf(AdvancedMusicPlayerScreen.class, mc.screen);
        mc.keyPress(InputConstants.KEY_ESCAPE);
        assertSame(pause, mc.screen);
    }

    @Test
    void optionsScreenButtonOpensPlayer() {
        mc.keyPress(InputConstants.KEY_ESCAPE);
        clickWidget("Options...");
        Screen options = assertInstanceOf(OptionsScreen.class, mc.screen);
        clickWidget("\u266a Overtune");
        assertInstanceOf(AdvancedMusicPlayerScreen.class, mc.screen);
        mc.keyPress(InputConstants.KEY_ESCAPE);
        assertSame(options, mc.screen);
    }

    @Test
    void mKeyOpensPlayerOnlyWithNoScreenOpen() {
        mc.keyPress(InputConstants.KEY_M);
        mc.tick();
        assertInstanceOf(AdvancedMusicPlayerScreen.class, mc.screen);
        mc.keyPress(InputConstants.KEY_ESCAPE);
        assertSame(null, mc.screen);
    }
}
