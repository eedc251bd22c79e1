// Stand-in for Minecraft (not served): draws nothing, records the text and rectangles of a frame
// at their place on screen (the pose applied).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.Comparator;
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

    private Vector3f at(float x, float y) { return pose.last().pose().transformPosition(new Vector3f(x, y, 0)); }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector3f a = at(x0, y0), b = at(x1, y1);
        fills.add(new Fill(a.x, a.y, b.x, b.y, color));
    }

    public int drawString(Font f, String s, int x, int y, int color, boolean shadow) {
        if (s == null || s.isEmpty()) return x;
        Vector3f a = at(x, y), b = at(x + f.width(s), y);
        texts.add(new Text(s, a.x, a.y, b.x - a.x, color));
        return x + f.width(s);
    }

    public int drawString(Font f, String s, int x, int y, int color) { return drawString(f, s, x, y, color, true); }
    public int drawString(Font f, Component c, int x, int y, int color, boolean shadow) { return drawString(f, c.getString(), x, y, color, shadow); }
    public int drawString(Font f, Component c, int x, int y, int color) { return drawString(f, c.getString(), x, y, color, true); }

    public void drawCenteredString(Font f, String s, int cx, int y, int color) { drawString(f, s, cx - f.width(s) / 2, y, color, true); }
    public void drawCenteredString(Font f, Component c, int cx, int y, int color) { drawCenteredString(f, c.getString(), cx, y, color); }

    /** The text of the frame as lines: pieces on the same row joined, left to right, a space where they stand apart. */
    public List<String> lines() {
        TreeMap<Integer, List<Text>> rows = new TreeMap<>();
        for (Text t : texts) rows.computeIfAbsent(Math.round(t.y), k -> new ArrayList<>()).add(t);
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
