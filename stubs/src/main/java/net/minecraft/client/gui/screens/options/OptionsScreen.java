// Stand-in for the game's options screen: its title and Done, which goes back.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;

    public OptionsScreen(Screen lastScreen) {
        super(Component.literal("Options"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        // Only Done is added, unlike the game's options screen, which also shows buttons for its
        // settings pages.
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
            .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF202020);
        graphics.centeredText(font, title.getString(), width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
