package dev.ob8y.overtune.client.music;

import dev.ob8y.overtune.client.GameTest;

import java.util.List;

/**
 * Drives the player screen as a player does: every input is followed by a frame, as the game draws one
 * after each, so the rows and menus clicked next are the ones on screen.
 */
abstract class PlayerPages extends GameTest {
    static final int HOME = 0, SONGS = 2, SETTINGS = 6, EVENTS = 7, IMPORTS = 8;

    List<String> open() {
        mc.setScreen(new AdvancedMusicPlayerScreen(null));
        return frame();
    }

    List<String> frame() {
        return mc.extractFrame().texts();
    }

    List<String> click(int x, int y) {
        return click(x, y, 0);
    }

    List<String> rightClick(int x, int y) {
        return click(x, y, 1);
    }

    /**
     * The pointer moves there in one frame, then the button goes down and up.
     */
    private List<String> click(int x, int y, int button) {
        mc.mouseMove(x, y);
        frame();
        mc.mouseClick(x, y, button);
        mc.mouseRelease(x, y);
        return frame();
    }

    List<String> nav(int entry) {
        return click(40, 70 + entry * 24);
    }

    List<String> key(int key) {
        mc.keyPress(key);
        return frame();
    }

    List<String> type(String text) {
        text.codePoints().forEach(mc::charTyped);
        return frame();
    }

    /**
     * Types into the search box; the first result row is at y 106 to 130.
     */
    List<String> search(String query) {
        click(300, 25);
        return type(query);
    }

    static MusicPlayerConfig.State saved() {
        return MusicPlayerConfig.load();
    }
}
