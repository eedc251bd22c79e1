// Stand-in for Minecraft (not served): what hovering a chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {

    public static final class Action<T> {
        /**
         * Only SHOW_TEXT here; Minecraft also has SHOW_ITEM and SHOW_ENTITY.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        private final String name;
        private Action(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public String toString() { return name; }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }


    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{" + action + ", " + value + "}"; }
}
