/*
 * Adds a button to the options screen that opens AdvancedMusicPlayerScreen, with the options
 * screen passed as its parent. The injection runs at the tail of init, so the button is added
 * after the screen's own widgets each time the screen is initialized.
 */
package dev.ob8y.overtune.client.mixin;

import dev.ob8y.overtune.client.music.AdvancedMusicPlayerScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsScreen.class)
public abstract class OptionsScreenMixin extends Screen {
    protected OptionsScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void overtune$addMusicPlayerButton(CallbackInfo ci) {
        // Skip when no client is attached, since the button's action calls minecraft.setScreen.
        if (minecraft == null) return;
        int buttonWidth = 150;
        int buttonHeight = 20;
        // Puts the button's right edge 2 pixels left of center, e.g. screen width 400 gives x =
        // 200 - 150 - 2 = 48.
        int x = width / 2 - buttonWidth - 2;
        int y = height / 6 + 168;

        addRenderableWidget(Button.builder(Component.literal("♪ Overtune"),
                btn -> minecraft.setScreen(new AdvancedMusicPlayerScreen(this)))
            .bounds(x, y, buttonWidth, buttonHeight)
            .build());
    }
}
