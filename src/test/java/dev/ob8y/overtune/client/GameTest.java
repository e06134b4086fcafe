package dev.ob8y.overtune.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests that run the stand-in game with the mod loaded through the agent: each test gets a
 * game folder of its own, a fresh world and no screen open.
 */
public abstract class GameTest {
    @TempDir
    protected Path gameDir;
    protected Minecraft mc;

    @BeforeEach
    void startGame() {
        System.setProperty("game.dir", gameDir.toString());
        mc = Minecraft.getInstance();
        mc.setScreen(null);
        mc.loadWorld("Test World");
    }

    /**
     * Copies the test song, three seconds of Ogg Vorbis, to that file.
     */
    protected static void copySong(Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (InputStream song = GameTest.class.getResourceAsStream("/song.ogg")) {
            Files.copy(song, target);
        }
    }

    /**
     * Opens the player with M and plays the first row of its Songs page, as a player does.
     */
    protected void playFirstSong() {
        mc.keyPress(InputConstants.KEY_M);
        mc.tick();
        mc.mouseClick(40, 110, 0);
        mc.extractFrame();
        mc.mouseClick(300, 140, 0);
    }

    /**
     * Clicks the middle of the current screen's widget with that label.
     */
    protected void clickWidget(String label) {
        AbstractWidget widget = widget(mc.screen, label);
        mc.mouseClick(widget.getX() + 2, widget.getY() + 2, 0);
    }

    protected static AbstractWidget widget(Screen screen, String label) {
        return screen.children().stream()
            .filter(w -> w.getMessage().getString().equals(label))
            .findFirst()
            .orElseThrow(() -> new AssertionError("no widget " + label + " on " + screen.getTitle().getString()));
    }
}
