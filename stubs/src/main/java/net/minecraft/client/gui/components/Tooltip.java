// Stand-in for Minecraft (not served): the tooltip of a widget, shown while the mouse is over it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {

    private final Component message, narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) { return new Tooltip(message, message); }

    public static Tooltip create(Component message, Component narration) { return new Tooltip(message, narration); }

    public Component message() { return message; }
}
