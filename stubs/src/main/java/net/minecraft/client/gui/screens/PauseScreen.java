// Stand-in for the game's pause menu: Back to Game and Options.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal(showPauseMenu ? "Game Menu" : "Game Paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) {
            return;
        }
        // Only two buttons in this stub; the game's menu has more, such as Save and Quit to Title.
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> minecraft.setScreen(null))
            .bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."), button -> minecraft.setScreen(new OptionsScreen(this)))
            .bounds(width / 2 - 102, height / 4 + 80, 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
        graphics.centeredText(font, title.getString(), width / 2, 40, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
