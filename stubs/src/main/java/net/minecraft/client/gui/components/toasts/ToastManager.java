// Stand-in for the game's toast manager: one toast per class and token, updated and drawn each frame,
// sliding in over 600 ms and out again once it asks to hide.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private static final long SLIDE_MS = 600L;
    private final List<Entry> visible = new ArrayList<>();
    private double notificationDisplayTimeMultiplier = 1.0;

    public double getNotificationDisplayTimeMultiplier() {
        return notificationDisplayTimeMultiplier;
    }

    public void setNotificationDisplayTimeMultiplier(double multiplier) {
        this.notificationDisplayTimeMultiplier = multiplier;
    }

    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Entry entry : visible) {
            if (type.isAssignableFrom(entry.toast.getClass()) && entry.toast.getToken().equals(token)) {
                return (T) entry.toast;
            }
        }
        return null;
    }

    public void addToast(Toast toast) {
        // Each toast shows at once in this stub, while the game queues toasts that do not fit its
        // five slots.
        visible.add(new Entry(toast));
    }

    public List<Toast> toasts() {
        return visible.stream().map(entry -> entry.toast).toList();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, Minecraft minecraft, int screenWidth, long timeMs) {
        for (int slot = 0; slot < visible.size(); slot++) {
            Entry entry = visible.get(slot);
            if (entry.shownAt < 0) {
                entry.shownAt = timeMs;
            }
            entry.toast.update(this, timeMs);
            Toast.Visibility wanted = entry.toast.getWantedVisibility();
            if (wanted != entry.visibility) {
                entry.visibility = wanted;
                entry.shownAt = timeMs;
            }
            float slide = Math.min(1.0f, (timeMs - entry.shownAt) / (float) SLIDE_MS);
            float progress = entry.visibility == Toast.Visibility.SHOW ? slide : 1.0f - slide;
            graphics.pose().pushMatrix();
            graphics.pose().translate(entry.toast.xPos(screenWidth, progress), entry.toast.yPos(slot));
            entry.toast.extractRenderState(graphics, minecraft.font, timeMs);
            graphics.pose().popMatrix();
        }
        visible.removeIf(entry -> entry.visibility == Toast.Visibility.HIDE && timeMs - entry.shownAt >= SLIDE_MS);
    }

    private static final class Entry {
        final Toast toast;
        Toast.Visibility visibility = Toast.Visibility.SHOW;
        long shownAt = -1;

        Entry(Toast toast) {
            this.toast = toast;
        }
    }
}
