// Stand-in for the game's credits screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class WinScreen extends Screen {
    public WinScreen() {
        super(Component.literal("Credits"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF000000);
        // A fixed label in this stub; the game's screen scrolls the credits text.
        graphics.centeredText(font, "Credits", width / 2, height / 2, 0xFFFFFFFF);
    }
}
