// Stand-in for JourneyMap API (not served): mouse events on the fullscreen map, before and after JourneyMap handles them.
package journeymap.api.v2.client.event;

import journeymap.api.v2.common.event.impl.ClientEvent;
import net.minecraft.core.BlockPos;

public abstract class FullscreenMapEvent extends ClientEvent {
    public enum Stage { PRE, POST }

    private final Stage stage;
    private final BlockPos location;

    protected FullscreenMapEvent(Stage stage, BlockPos location) {
        super(stage == Stage.PRE);
        this.stage = stage;
        this.location = location;
    }

    public Stage getStage() { return stage; }
    public BlockPos getLocation() { return location; }

    /** A press or a drag of a mouse button at a screen point over a block. */
    public abstract static class ButtonEvent extends FullscreenMapEvent {
        private final int button;
        private final double mouseX, mouseY;

        protected ButtonEvent(Stage stage, BlockPos location, int button, double mouseX, double mouseY) {
            super(stage, location);
            this.button = button;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public int getButton() { return button; }
        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    public static class ClickEvent extends ButtonEvent {
        public ClickEvent(Stage stage, BlockPos location, int button, double mouseX, double mouseY) {
            super(stage, location, button, mouseX, mouseY);
        }
    }

    public static class MouseDraggedEvent extends ButtonEvent {
        public MouseDraggedEvent(Stage stage, BlockPos location, int button, double mouseX, double mouseY) {
            super(stage, location, button, mouseX, mouseY);
        }
    }

    /** The mouse moved over the map; the info says which block is under it. */
    public static class MouseMoveEvent extends FullscreenMapEvent {
        private final Info info;

        public MouseMoveEvent(BlockPos location) {
            super(Stage.POST, location);
            this.info = location == null ? null : new Info(location);
        }

        public Info getInfo() { return info; }
    }

    public record Info(BlockPos blockPos) {
        public BlockPos getBlockPos() { return blockPos; }
    }
}
