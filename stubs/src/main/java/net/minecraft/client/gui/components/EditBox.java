// Stand-in for Minecraft (not served): a one-line text field: typed text kept, filtered, cut to its length,
// each change told to the responder.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class EditBox extends AbstractWidget {

    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;
    private boolean bordered = true, editable = true;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    public EditBox(Font font, int w, int h, Component message) { this(font, 0, 0, w, h, message); }

    public String getValue() { return value; }

    public void setValue(String s) {
        if (!filter.test(s)) return;
        value = s.length() > maxLength ? s.substring(0, maxLength) : s;
        cursor = value.length();
        changed();
    }

    private void changed() { if (responder != null) responder.accept(value); }

    public void setMaxLength(int n) {
        maxLength = n;
        if (value.length() > n) {
            value = value.substring(0, n);
            changed();
        }
        cursor = Math.min(cursor, value.length());
    }

    public void setFilter(Predicate<String> f) { filter = f; }
    public void setResponder(Consumer<String> r) { responder = r; }
    public void setHint(Component h) { hint = h; }
    public void setBordered(boolean b) { bordered = b; }
    public void setTextColor(int c) { textColor = c; }
    public void setCursorPosition(int p) { cursor = Math.max(0, Math.min(value.length(), p)); }
    /**
     * No selection is kept, so select is ignored; Minecraft extends the selection to the new
     * cursor when it is true.
     */
    public void moveCursorToEnd(boolean select) { cursor = value.length(); }
    public void moveCursorToStart(boolean select) { cursor = 0; }
    public boolean canConsumeInput() { return isVisibleAndEditable() && isFocused(); }
    private boolean isVisibleAndEditable() { return visible && editable; }

    /** Inserts at the cursor, as far as the length allows, if the filter takes the result. */
    public void insertText(String s) {
        String t = s.substring(0, Math.max(0, Math.min(s.length(), maxLength - value.length())));
        String v = value.substring(0, cursor) + t + value.substring(cursor);
        if (!filter.test(v)) return;
        value = v;
        cursor += t.length();
        changed();
    }

    /** Deletes {@code n} characters after the cursor (before it when negative). */
    public void deleteChars(int n) {
        int a = Math.max(0, Math.min(cursor, cursor + n)), b = Math.min(value.length(), Math.max(cursor, cursor + n));
        if (a == b) return;
        String v = value.substring(0, a) + value.substring(b);
        if (!filter.test(v)) return;
        value = v;
        cursor = a;
        changed();
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!canConsumeInput() || c < 32 || c == 127 || c == '§') return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!canConsumeInput()) return false;
        // Only Backspace, Delete, the arrows, Home and End are handled, with modifiers ignored;
        // Minecraft also takes select-all, copy, paste, cut and word moves.
        switch (key) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> setCursorPosition(cursor + 1);
            case 263 -> setCursorPosition(cursor - 1);
            case 268 -> moveCursorToStart(false);
            case 269 -> moveCursorToEnd(false);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Only focuses; Minecraft also moves the cursor to the clicked character.
     */
    @Override
    public void onClick(double mx, double my) { setFocused(true); }

    /**
     * No cursor or selection highlight is drawn, which Minecraft draws while focused.
     */
    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        int x = getX(), y = getY();
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (height - 8) / 2 : y;
        int room = bordered ? width - 8 : width;
        if (!value.isEmpty()) g.drawString(font, font.plainSubstrByWidth(value, room), tx, ty, textColor);
        else if (hint != null && !isFocused()) g.drawString(font, font.plainSubstrByWidth(hint.getString(), room), tx, ty, 0xFF707070);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { output.add(NarrationElementOutput.NarratedElementType.TITLE, getMessage()); }
}
