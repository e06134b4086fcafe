// Stand-in for the game's GUI drawing context: draws into an image with Java2D so a frame can be saved.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private static final java.awt.Font TEXT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final Map<Identifier, BufferedImage> TEXTURES = new ConcurrentHashMap<>();

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setFont(TEXT_FONT);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage image() {
        return image;
    }

    /**
     * Every text drawn in this frame, in order, so a run or a test can read what the frame shows.
     */
    public List<String> texts() {
        return texts;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
        prepare(color).drawString(text, x, y + 8);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        BufferedImage source = TEXTURES.computeIfAbsent(texture, GuiGraphicsExtractor::load);
        int sx = (int) (u * source.getWidth() / textureWidth);
        int sy = (int) (v * source.getHeight() / textureHeight);
        int sw = regionWidth * source.getWidth() / textureWidth;
        int sh = regionHeight * source.getHeight() / textureHeight;
        prepare(0xFFFFFFFF).drawImage(source, x, y, x + width, y + height, sx, sy, sx + sw, sy + sh, null);
    }

    /**
     * Pushes the box as given, where the game intersects a new scissor with the one already
     * active, so a nested box here can reach outside its parent.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new Rectangle(x1, y1, x2 - x1, y2 - y1));
    }

    public void disableScissor() {
        scissors.pop();
    }

    private Graphics2D prepare(int color) {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissors.peek());
        Matrix3x2f m = pose;
        graphics.setTransform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        graphics.setColor(new Color(color, true));
        return graphics;
    }

    private static BufferedImage load(Identifier texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = GuiGraphicsExtractor.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("missing texture " + path);
            }
            return ImageIO.read(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
