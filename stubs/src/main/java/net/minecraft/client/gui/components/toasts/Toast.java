// Stand-in for the game's toast interface.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Object NO_TOKEN = new Object();

    Visibility getWantedVisibility();

    void update(ToastManager manager, long timeMs);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long timeMs);

    default Object getToken() {
        return NO_TOKEN;
    }

    default float xPos(int screenWidth, float animationProgress) {
        return screenWidth - width() * animationProgress;
    }

    default float yPos(int slot) {
        return slot * height();
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
