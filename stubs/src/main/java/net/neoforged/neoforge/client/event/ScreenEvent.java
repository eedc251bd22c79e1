// Stand-in for NeoForge (not served): events about a client screen (its init and its frames).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import java.util.function.Consumer;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    /** Around the screen's init; addListener adds a widget to the screen. */
    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        public void addListener(GuiEventListener listener) { add.accept(listener); }

        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add) { super(screen, add); }
        }
    }

    /** Around a frame of the screen. */
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        /**
         * This stub drops mouseX, mouseY and partialTick and offers no getters for them;
         * NeoForge's Render keeps these values and returns them through getMouseX, getMouseY and
         * getPartialTick.
         */
        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }

        /** Cancelling skips the screen's own frame. */
        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick) { super(screen, g, mouseX, mouseY, partialTick); }
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick) { super(screen, g, mouseX, mouseY, partialTick); }
        }
    }
}
