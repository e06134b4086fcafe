/*
 * Draws a now-playing toast with the track's artist, title, album and cover art. show keeps at
 * most one such toast by looking it up under a shared token: a new track either adds a toast or
 * resets the existing one with fresh settings and a restarted timer. The toast manager calls
 * update to decide when to hide it, extractRenderState to draw it and xPos to slide it in from the
 * configured side.
 */
package dev.ob8y.overtune.client.music;

import dev.ob8y.overtune.client.music.model.MusicTrack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;

public class ModNowPlayingToast implements Toast {
    /**
     * Shared token that lets show find an already visible now-playing toast.
     */
    private static final Object TOKEN = new Object();
    private static final int WIDTH = 258;
    private static final int HEIGHT = 44;
    private static final int BG = 0xEE1E1E1E;
    private static final int BORDER = 0xFF4A4A4A;
    private static final int ACCENT = 0xFF4F9D5D;
    private static final int TEXT = 0xFFEAE7DE;
    private static final int MUTED = 0xFFAAAAAA;

    private MusicTrack track;
    private int durationMs;
    private String side;
    private boolean reducedAnimations;
    /**
     * -1 means the timer has not started; update records the manager's time on its first call
     * after creation or reset.
     */
    private long startedAt = -1;
    private Visibility visibility = Visibility.SHOW;

    private ModNowPlayingToast(MusicTrack track, MusicPlayerConfig.Settings settings) {
        this.track = track;
        apply(settings);
    }

    public static void show(Minecraft minecraft, MusicTrack track, MusicPlayerConfig.Settings settings) {
        // Does nothing when toasts are turned off or any argument is null.
        if (minecraft == null || track == null || settings == null || !settings.showToast) return;
        ToastManager manager = minecraft.getToastManager();
        ModNowPlayingToast toast = manager.getToast(ModNowPlayingToast.class, TOKEN);
        if (toast == null) {
            manager.addToast(new ModNowPlayingToast(track, settings));
        } else {
            toast.reset(track, settings);
        }
    }

    private void reset(MusicTrack track, MusicPlayerConfig.Settings settings) {
        this.track = track;
        apply(settings);
        // Clearing startedAt restarts the display timer on the next update, and SHOW cancels a
        // pending hide.
        this.startedAt = -1;
        this.visibility = Visibility.SHOW;
    }

    private void apply(MusicPlayerConfig.Settings settings) {
        this.durationMs = settings.toastDurationMs;
        this.side = settings.toastSide;
        this.reducedAnimations = settings.reducedAnimations;
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long timeMs) {
        if (startedAt < 0) startedAt = timeMs;
        // Scales the configured duration by the manager's multiplier, e.g. 3600 ms at multiplier
        // 2.0 stays up 7200 ms.
        long duration = (long) (durationMs * manager.getNotificationDisplayTimeMultiplier());
        if (timeMs - startedAt >= duration) {
            visibility = Visibility.HIDE;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long timeMs) {
        g.fill(0, 0, WIDTH, HEIGHT, BG);
        g.outline(0, 0, WIDTH, HEIGHT, BORDER);
        g.centeredText(font, "♪♪", 24, 16, ACCENT);

        var texture = AdvancedMusicPlayerScreen.albumTextureFor(track.albumArtKey());
        if (texture != null) {
            // Draws the whole 256x256 texture scaled down into a 32x32 square; with no texture a
            // grey placeholder with a note is drawn instead.
            g.blit(RenderPipelines.GUI_TEXTURED, texture, 50, 6, 0.0f, 0.0f, 32, 32, 256, 256, 256, 256);
        } else {
            g.fill(50, 6, 82, 38, 0xFF343434);
            g.centeredText(font, "♪", 66, 18, ACCENT);
        }

        // Text starts at x 92 and is trimmed to 162 pixels, ending 4 pixels inside the 258-wide
        // toast.
        g.text(font, trim(font, track.artist() + " - " + track.title(), 162), 92, 11, TEXT);
        g.text(font, trim(font, track.album(), 162), 92, 25, MUTED);
    }

    @Override
    public Object getToken() {
        return TOKEN;
    }

    @Override
    public float xPos(int screenWidth, float animationProgress) {
        // Reduced animations pins progress at 1, so the toast appears at its final spot without
        // sliding.
        float progress = reducedAnimations ? 1.0f : animationProgress;
        if ("right".equals(side)) {
            // Slides in from the right edge until 6 pixels of margin remain, e.g. screen width 400
            // at full progress gives x 400 - 264 = 136.
            return screenWidth - (WIDTH + 6) * progress;
        }
        // Left side starts fully off-screen at -258 and ends at x 6 when progress reaches 1.
        return -WIDTH + (WIDTH + 6) * progress;
    }

    @Override
    public float yPos(int slot) {
        // Each slot is 48 pixels: the 44-pixel toast plus a 4-pixel gap, starting 6 pixels from
        // the top.
        return 6 + slot * 48;
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    /**
     * Returns the text unchanged if it fits; otherwise drops characters from the end until the
     * rest fits within maxWidth minus the dots' width, then appends the dots. Null becomes an
     * empty string.
     */
    private static String trim(Font font, String text, int maxWidth) {
        if (text == null) return "";
        if (font.width(text) <= maxWidth) return text;
        String dots = "...";
        int limit = Math.max(0, maxWidth - font.width(dots));
        StringBuilder out = new StringBuilder(text);
        // If the dots alone are wider than maxWidth, limit is 0 and the loop empties the text,
        // leaving just the dots.
        while (!out.isEmpty() && font.width(out.toString()) > limit) {
            out.setLength(out.length() - 1);
        }
        return out + dots;
    }
}
