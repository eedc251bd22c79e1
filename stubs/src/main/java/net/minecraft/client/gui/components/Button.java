// Stand-in for Minecraft (not served): a button with a label and an action.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {

    @FunctionalInterface
    public interface OnPress { void onPress(Button b); }

    protected final OnPress onPress;

    protected Button(int x, int y, int w, int h, Component message, OnPress onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    @Override public void onPress() { onPress.onPress(this); }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w = 150, h = 20;
        private Tooltip tooltip;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder width(int w) { this.w = w; return this; }
        public Builder size(int w, int h) { this.w = w; this.h = h; return this; }
        public Builder bounds(int x, int y, int w, int h) { return pos(x, y).size(w, h); }
        public Builder tooltip(Tooltip t) { this.tooltip = t; return this; }

        public Button build() {
            Button b = new Button(x, y, w, h, message, onPress);
            b.setTooltip(tooltip);
            return b;
        }
    }
}
