// Stand-in for the game's toast interface.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Visibility getWantedVisibility();

    void update(ToastManager manager, long timeMs);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long timeMs);

    Object getToken();

    float xPos(int screenWidth, float animationProgress);

    float yPos(int slot);

    /**
     * Abstract in this stub; the game's interface gives defaults, 160 by 32.
     */
    int width();

    int height();

    enum Visibility {
        SHOW,
        HIDE
    }
}
