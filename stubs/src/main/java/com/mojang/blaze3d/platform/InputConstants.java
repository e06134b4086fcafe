// Stand-in for the game's key codes (GLFW's numbers).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_M = 77;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;

    private InputConstants() {
    }
}
