// Stand-in for Minecraft (not served): draws nothing, records the text and rectangles of a frame
// at their place on screen (the pose applied; what the scissor hides is left out).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;

public class GuiGraphics {

    /** A text drawn: its screen position, its width on screen, colour (ARGB). */
    public record Text(String text, float x, float y, float width, int color) { }

    /** A filled rectangle, on screen. */
    public record Fill(float x0, float y0, float x1, float y1, int color) { }

    private final int width, height;
    private final PoseStack pose = new PoseStack();
    private final Font font;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();

    public GuiGraphics(Font font, int width, int height) {
        this.font = font;
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }
    /**
     * Does nothing here; Minecraft draws the batched geometry when flushed.
     */
    public void flush() { }

    private Vector3f at(float x, float y) { return pose.last().pose().transformPosition(new Vector3f(x, y, 0)); }

    /** Whether a screen rectangle shows through the scissor. */
    private boolean shown(float x0, float y0, float x1, float y1) {
        int[] s = scissors.peek();
        return s == null || Math.max(x0, x1) > s[0] && Math.min(x0, x1) < s[2] && Math.max(y0, y1) > s[1] && Math.min(y0, y1) < s[3];
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector3f a = at(x0, y0), b = at(x1, y1);
        int[] r = {(int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y)};
        int[] s = scissors.peek();
        if (s != null) r = new int[]{Math.max(r[0], s[0]), Math.max(r[1], s[1]), Math.min(r[2], s[2]), Math.min(r[3], s[3])};
        scissors.push(r);
    }

    /**
     * With no scissor to pop this does nothing here, while Minecraft throws an
     * IllegalStateException.
     */
    public void disableScissor() { scissors.poll(); }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector3f a = at(x0, y0), b = at(x1, y1);
        if (shown(a.x, a.y, b.x, b.y)) fills.add(new Fill(a.x, a.y, b.x, b.y, color));
    }

    /**
     * The render type is ignored here; Minecraft fills using that type.
     */
    public void fill(RenderType type, int x0, int y0, int x1, int y1, int color) { fill(x0, y0, x1, y1, color); }

    /**
     * Only the from colour is recorded; Minecraft draws a vertical gradient from the top colour to
     * the bottom one.
     */
    public void fillGradient(int x0, int y0, int x1, int y1, int from, int to) { fill(x0, y0, x1, y1, from); }

    /**
     * Draws and records nothing, while Minecraft draws the texture region.
     */
    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) { }

    /**
     * Records nothing; Minecraft draws the item's model at that place.
     */
    public void renderItem(ItemStack stack, int x, int y) { }

    public int drawString(Font f, String s, int x, int y, int color, boolean shadow) {
        if (s == null || s.isEmpty()) return x;
        Vector3f a = at(x, y), b = at(x + f.width(s), y + f.lineHeight);
        if (shown(a.x, a.y, b.x, b.y)) texts.add(new Text(s, a.x, a.y, b.x - a.x, color));
        return x + f.width(s);
    }

    public int drawString(Font f, String s, int x, int y, int color) { return drawString(f, s, x, y, color, true); }
    public int drawString(Font f, Component c, int x, int y, int color, boolean shadow) { return drawString(f, c.getString(), x, y, color, shadow); }
    public int drawString(Font f, Component c, int x, int y, int color) { return drawString(f, c.getString(), x, y, color, true); }
    public int drawString(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return drawString(f, Font.text(s), x, y, color, shadow); }
    public int drawString(Font f, FormattedCharSequence s, int x, int y, int color) { return drawString(f, Font.text(s), x, y, color, true); }

    public void drawCenteredString(Font f, String s, int cx, int y, int color) { drawString(f, s, cx - f.width(s) / 2, y, color, true); }
    public void drawCenteredString(Font f, Component c, int cx, int y, int color) { drawCenteredString(f, c.getString(), cx, y, color); }
    public void drawCenteredString(Font f, FormattedCharSequence s, int cx, int y, int color) { drawCenteredString(f, Font.text(s), cx, y, color); }

    /** A tooltip: its lines drawn beside the mouse, above the rest. */
    private void tooltip(Font f, List<String> lines, int mx, int my) {
        // The lines get no background box and no shift to keep them on screen, both of which
        // Minecraft gives a tooltip.
        int y = my - 12;
        for (String l : lines) {
            drawString(f, l, mx + 12, y, 0xFFFFFFFF, true);
            y += f.lineHeight + 1;
        }
    }

    public void renderTooltip(Font f, Component c, int mx, int my) { tooltip(f, f.wrap(c.getString(), Integer.MAX_VALUE), mx, my); }

    public void renderTooltip(Font f, List<? extends FormattedCharSequence> lines, int mx, int my) {
        tooltip(f, lines.stream().map(Font::text).toList(), mx, my);
    }

    public void renderComponentTooltip(Font f, List<Component> lines, int mx, int my) {
        tooltip(f, lines.stream().map(Component::getString).toList(), mx, my);
    }

    /** The text of the frame as lines: pieces on the same row joined, left to right, a space where they stand apart. */
    public List<String> lines() {
        TreeMap<Integer, List<Text>> rows = new TreeMap<>();
        java.util.Set<String> drawn = new java.util.HashSet<>(); // the same text drawn again on itself is read once
        for (Text t : texts)
            if (drawn.add(t.text + "@" + Math.round(t.x) + "," + Math.round(t.y)))
                rows.computeIfAbsent(Math.round(t.y), k -> new ArrayList<>()).add(t);
        List<String> out = new ArrayList<>();
        for (List<Text> row : rows.values()) {
            row.sort(Comparator.comparingDouble(Text::x));
            StringBuilder sb = new StringBuilder();
            float end = Float.NEGATIVE_INFINITY;
            for (Text t : row) {
                if (sb.length() > 0 && t.x - end > 6) sb.append("  ");
                sb.append(t.text);
                end = t.x + t.width;
            }
            out.add(sb.toString());
        }
        return out;
    }
}
