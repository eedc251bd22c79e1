// Stand-in for Minecraft (not served): the game client: its player, the open screen and the HUD.
// Nothing is drawn: a screen that opens is initialised and rendered once, and its text is printed.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;

import java.util.List;
import java.util.function.Consumer;

public class Minecraft {

    /** The size of the GUI (a 854x480 window at GUI scale 2). */
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;

    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();
    private final LanguageManager languageManager = new LanguageManager();
    public LocalPlayer player;
    public Screen screen;
    /** Where the host prints what the client shows. */
    public Consumer<String> out = System.out::println;

    public static Minecraft getInstance() { return INSTANCE; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public void setScreen(Screen s) {
        if (screen != null) screen.removed();
        screen = s;
        if (s == null) return;
        s.init(this, GUI_WIDTH, GUI_HEIGHT);
        show();
    }

    /** Renders the open screen once and returns the frame. */
    public GuiGraphics renderScreen() {
        GuiGraphics g = new GuiGraphics(font, GUI_WIDTH, GUI_HEIGHT);
        if (screen != null) screen.render(g, -1, -1, 0f);
        return g;
    }

    /** Renders the HUD layers once and returns the frame. */
    public GuiGraphics renderHud() {
        GuiGraphics g = new GuiGraphics(font, GUI_WIDTH, GUI_HEIGHT);
        gui.render(g, DeltaTracker.ONE);
        return g;
    }

    /** Prints the open screen: its title, then its text. */
    public void show() {
        if (screen == null) {
            out.accept("[screen] none");
            return;
        }
        out.accept("[screen] " + screen.getTitle().getString());
        List<String> lines = renderScreen().lines();
        for (String l : lines) out.accept("  | " + l);
    }
}
