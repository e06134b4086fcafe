// Stand-in for the game's text field: typing and backspace at the end of the text, a hint, a responder.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean over = isMouseOver(event.x(), event.y());
        setFocused(over);
        return over;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused() || !editable || event.key() != InputConstants.KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || !editable) {
            return false;
        }
        // Any code point is appended with no length limit in this stub, while the game's box drops
        // disallowed characters and cuts its text to 32 characters by default.
        setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        if (bordered) {
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
            graphics.outline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint.getString(), textX, textY, 0xFF707070);
        } else {
            // The cursor does not blink in this stub, unlike the game's box.
            graphics.text(font, value + (isFocused() ? "_" : ""), textX, textY, textColor);
        }
    }
}
