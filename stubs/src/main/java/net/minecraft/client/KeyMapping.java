// Stand-in for the game's key mapping: counts presses of its key while no screen is open.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
    }

    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
