// Stand-in for Minecraft (not served): display entities (a block or a text shown in the world, no collision).
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {

    public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /**
     * These settings live in plain fields that are neither synced to clients nor saved, unlike
     * Minecraft, whose display entities keep them in entity data and write them to NBT.
     */
    private Transformation transformation = Transformation.identity();
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    private int interpolationDuration, interpolationDelay;
    private float viewRange = 1f;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    private void setTransformation(Transformation t) { transformation = t; }
    private void setBillboardConstraints(BillboardConstraints c) { billboardConstraints = c; }
    private void setTransformationInterpolationDuration(int t) { interpolationDuration = t; }
    private void setTransformationInterpolationDelay(int t) { interpolationDelay = t; }
    private void setViewRange(float r) { viewRange = r; }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }
        private void setBlockState(BlockState s) { blockState = s; }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int lineWidth = 200;

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        private void setText(Component c) { text = c; }
        /** What the client draws: the text the server gave it. */
        public Component getText() { return text; }
        private void setLineWidth(int w) { lineWidth = w; }
    }
}
