// Stand-in for the game's in-game overlay: only its boss bars.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }
}
