// Stand-in for the game's boss bar overlay: which boss bars show, set by the stand-in start. The ender
// dragon's bar asks for boss music, the wither's darkens the screen, as in the game.
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
    private boolean dragon;
    private boolean wither;

    public boolean shouldPlayMusic() {
        return dragon;
    }

    public boolean shouldDarkenScreen() {
        return wither;
    }

    public void setBossBars(boolean dragon, boolean wither) {
        this.dragon = dragon;
        this.wither = wither;
    }
}
