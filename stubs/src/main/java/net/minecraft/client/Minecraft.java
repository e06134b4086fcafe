// Stand-in for the game client: one per process, with a world loaded, its managers, the current screen,
// the player's input, and a 960x540 GUI frame drawn with Java2D. Creating it calls the mods' client
// entrypoints, as Fabric does while the game starts.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    public static final int GUI_WIDTH = 960;
    public static final int GUI_HEIGHT = 540;
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final ToastManager toastManager = new ToastManager();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private double mouseX;
    private double mouseY;
    private int pressedButton = -1;

    private Minecraft() {
    }

    /**
     * Unlike the game, whose getInstance only returns the client built at startup, the first call
     * here builds one, loads a world and runs the client entrypoints; the field is set first, so
     * an entrypoint that calls getInstance gets that instance back instead of recursing.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
            instance.loadWorld("New World");
            FabricLoader.getInstance().invokeClientEntrypoints();
        }
        return instance;
    }

    /**
     * Loads a fresh singleplayer world saved in the folder of that name.
     */
    public void loadWorld(String levelId) {
        level = new ClientLevel();
        player = new LocalPlayer();
        singleplayerServer = new IntegratedServer(levelId);
        currentServer = null;
    }

    /**
     * Joins a fresh world on a multiplayer server at that address.
     */
    public void joinServer(String address) {
        loadWorld(address);
        singleplayerServer = null;
        currentServer = new ServerData(address);
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    /**
     * Unlike the game, the old screen gets no removed() call, and null just closes the screen even
     * with no world loaded, where the game opens the title screen.
     */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
        System.out.println("screen: " + (next == null ? "none" : next.getTitle().getString()));
    }

    /**
     * One client tick (20 a second): the world's clocks, the sound engine, then the end-of-tick event.
     */
    public void tick() {
        if (level != null) {
            level.tick();
        }
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void keyPress(int key) {
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, 0, 0));
        } else if (key == InputConstants.KEY_ESCAPE) {
            setScreen(new PauseScreen(true));
        } else {
            KeyMapping.click(key);
        }
    }

    public void charTyped(int codepoint) {
        if (screen != null) {
            screen.charTyped(new CharacterEvent(codepoint, 0));
        }
    }

    public void mouseMove(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public void mouseClick(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        pressedButton = button;
        if (screen != null) {
            screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
        }
    }

    public void mouseDrag(double x, double y) {
        double dx = x - mouseX;
        double dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (screen != null && pressedButton >= 0) {
            screen.mouseDragged(new MouseButtonEvent(x, y, pressedButton), dx, dy);
        }
    }

    public void mouseRelease(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (screen != null && pressedButton >= 0) {
            screen.mouseReleased(new MouseButtonEvent(x, y, pressedButton));
        }
        pressedButton = -1;
    }

    public void mouseScroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        if (screen != null) {
            screen.mouseScrolled(x, y, 0.0, amount);
        }
    }

    /**
     * Draws one frame: the world as a plain backdrop, the screen, then the toasts.
     */
    public GuiGraphicsExtractor extractFrame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        graphics.fill(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF5A7FA8);
        if (screen != null) {
            screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        toastManager.extractRenderState(graphics, this, GUI_WIDTH, System.currentTimeMillis());
        return graphics;
    }
}
