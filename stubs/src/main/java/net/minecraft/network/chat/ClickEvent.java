// Stand-in for Minecraft (not served): what clicking a chat text does.
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {

    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /**
     * No getAction here, unlike Minecraft's ClickEvent.
     */
    public String getValue() { return value; }

    @Override public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && c.value.equals(value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "ClickEvent{" + action + ", " + value + "}"; }
}
