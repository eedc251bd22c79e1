// Stand-in for Minecraft (not served): a text area: typed text kept (Enter starts a line), cut to its limit,
// each change told to the listener; it shows the lines that fit, wrapped.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class MultiLineEditBox extends AbstractWidget {

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int limit = Integer.MAX_VALUE;
    private Consumer<String> listener = s -> { };

    public MultiLineEditBox(Font font, int x, int y, int w, int h, Component placeholder, Component message) {
        super(x, y, w, h, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int n) {
        limit = n;
        if (value.length() > n) setValue(value.substring(0, n));
    }

    public void setValueListener(Consumer<String> l) { listener = l; }
    public String getValue() { return value; }

    public void setValue(String s) {
        value = s.length() > limit ? s.substring(0, limit) : s;
        listener.accept(value);
    }

    /**
     * Text is only added at the end, and Backspace only removes the last character; Minecraft
     * keeps a cursor, a selection and arrow-key movement.
     */
    private void insert(String s) { if (value.length() + s.length() <= limit) setValue(value + s); }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!visible || !isFocused() || c < 32 || c == 127 || c == '§') return false;
        insert(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!visible || !isFocused()) return false;
        if (key == 257 || key == 335) insert("\n");
        else if (key == 259 && !value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        else return false;
        return true;
    }

    @Override
    public void onClick(double mx, double my) { setFocused(true); }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        int x = getX(), y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        if (value.isEmpty() && !isFocused()) {
            g.drawString(font, placeholder.getString(), x + 4, y + 4, 0xCCE0E0E0);
            return;
        }
        int ly = y + 4;
        // Lines below the box are dropped, with none of the scrolling Minecraft offers.
        for (String l : font.wrap(value, width - 8)) {
            if (ly + font.lineHeight > y + height) break;
            g.drawString(font, l, x + 4, ly, 0xFFE0E0E0);
            ly += font.lineHeight;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { output.add(NarrationElementOutput.NarratedElementType.TITLE, getMessage()); }
}
