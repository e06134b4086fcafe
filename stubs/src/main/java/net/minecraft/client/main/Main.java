// Stand-in client start: creates the game with a world loaded (which starts the mod), ticks it 20 times a
// second, draws a frame each tick, and reads what a player does as typed commands on standard input.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class Main {
    private static final Map<String, Integer> KEYS = Map.of(
        "M", InputConstants.KEY_M, "ESCAPE", InputConstants.KEY_ESCAPE, "ENTER", InputConstants.KEY_RETURN,
        "BACKSPACE", InputConstants.KEY_BACKSPACE, "TAB", InputConstants.KEY_TAB);

    private static final String END = new String("end of input");

    private Main() {
    }

    /**
     * The game's entry point parses launch options such as the game folder and runs the client's
     * own loop; this one ignores its arguments.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Minecraft minecraft = Minecraft.getInstance();
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    commands.add(line.strip());
                }
            } catch (IOException ignored) {
            }
            commands.add(END);
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            long tickStart = System.currentTimeMillis();
            minecraft.tick();
            minecraft.extractFrame();
            // One command a tick, so each sees the frame drawn after the one before, as a player's input does.
            String line = tickStart >= waitUntil ? commands.poll() : null;
            if (line == END || "quit".equals(line)) {
                System.out.println("quit");
                System.exit(0);
            } else if (line != null) {
                waitUntil = tickStart + run(minecraft, line, commands.peek());
            }
            Thread.sleep(Math.max(1, tickStart + 50 - System.currentTimeMillis()));
        }
    }

    /**
     * Runs one command and returns how many milliseconds to wait before the next.
     */
    private static long run(Minecraft mc, String line, String next) throws IOException {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "key" -> mc.keyPress(KEYS.getOrDefault(w[1].toUpperCase(), (int) w[1].toUpperCase().charAt(0)));
            case "type" -> line.substring(5).codePoints().forEach(mc::charTyped);
            case "click" -> {
                // The pointer moves there first; the button is let go at once unless a drag follows.
                mc.mouseMove(num(w[1]), num(w[2]));
                mc.extractFrame();
                mc.mouseClick(num(w[1]), num(w[2]), w.length > 3 && w[3].equals("right") ? 1 : 0);
                if (next == null || !next.startsWith("drag")) {
                    mc.mouseRelease(num(w[1]), num(w[2]));
                }
            }
            case "drag" -> mc.mouseDrag(num(w[1]), num(w[2]));
            case "release" -> mc.mouseRelease(num(w[1]), num(w[2]));
            case "scroll" -> mc.mouseScroll(num(w[1]), num(w[2]), num(w[3]));
            case "wait" -> {
                return (long) (num(w[1]) * 1000);
            }
            case "shot" -> ImageIO.write(mc.extractFrame().image(), "png", new File(w[1]));
            case "music" -> mc.getMusicManager().startPlaying(Identifier.withDefaultNamespace(w[1]));
            case "weather" -> mc.level.setWeather(!w[1].equals("clear"), w[1].equals("thunder"));
            case "time" -> mc.level.setOverworldClockTime(Long.parseLong(w[1]));
            case "dimension" -> mc.level.setDimension(switch (w[1]) {
                case "nether" -> Level.NETHER;
                case "end" -> Level.END;
                default -> Level.OVERWORLD;
            });
            case "pos" -> mc.player.setPosition(new BlockPos((int) num(w[1]), (int) num(w[2]), (int) num(w[3])));
            case "health" -> mc.player.setHealth((float) num(w[1]));
            case "fire" -> mc.player.setOnFire(w[1].equals("on"));
            case "lava" -> mc.player.setInLava(w[1].equals("on"));
            case "water" -> mc.player.setUnderWater(w[1].equals("on"));
            case "gliding" -> mc.player.setFallFlying(w[1].equals("on"));
            case "boss" -> mc.gui.getBossOverlay().setBossBars(w[1].equals("dragon"), w[1].equals("wither"));
            case "credits" -> mc.setScreen(new WinScreen());
            case "biome" -> mc.level.setBiome(ResourceKey.create(w[1]));
            case "world" -> mc.loadWorld(w[1]);
            case "server" -> mc.joinServer(w[1]);
            case "" -> {
            }
            default -> System.out.println("unknown command: " + line);
        }
        return 0;
    }

    private static double num(String value) {
        return Double.parseDouble(value);
    }
}
