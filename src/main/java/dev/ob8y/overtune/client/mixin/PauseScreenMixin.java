/*
 * Adds a centered button to the pause screen that opens AdvancedMusicPlayerScreen with the pause
 * screen as parent, injected at the tail of init so it follows the vanilla widgets.
 */
package dev.ob8y.overtune.client.mixin;

import dev.ob8y.overtune.client.music.AdvancedMusicPlayerScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class PauseScreenMixin extends Screen {
    protected PauseScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void overtune$addMusicPlayerButton(CallbackInfo ci) {
        // Also skipped when the pause screen is shown without its menu, so no button appears
        // there.
        if (minecraft == null || !((PauseScreen) (Object) this).showsPauseMenu()) return;
        int buttonWidth = 204;
        // Centers the 204-pixel button by shifting half its width left of the middle.
        int x = width / 2 - buttonWidth / 2;
        // Takes the higher of two positions on screen, keeping the button at least 28 pixels above
        // the bottom; e.g. height 240 gives min(212, 218) = 212.
        int y = Math.min(height - 28, height / 4 + 158);
        addRenderableWidget(Button.builder(Component.literal("Overtune"),
                button -> minecraft.setScreen(new AdvancedMusicPlayerScreen(this)))
            .bounds(x, y, buttonWidth, 20)
            .build());
    }
}
