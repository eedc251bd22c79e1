// Stand-in for Minecraft (not served): something on a screen that takes the mouse and keys.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double x, double y, int button) { return false; }
    default boolean mouseReleased(double x, double y, int button) { return false; }
    default boolean mouseDragged(double x, double y, int button, double dx, double dy) { return false; }
    default boolean mouseScrolled(double x, double y, double dx, double dy) { return false; }
    default boolean keyPressed(int key, int scan, int mods) { return false; }
    default boolean charTyped(char c, int mods) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    /**
     * These have no-op defaults here; Minecraft declares setFocused and isFocused without bodies.
     */
    default void setFocused(boolean focused) { }
    default boolean isFocused() { return false; }
}
