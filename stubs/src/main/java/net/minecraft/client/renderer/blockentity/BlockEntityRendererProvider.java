// Stand-in for Minecraft (not served): makes the renderer of a kind of block entity.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {

    BlockEntityRenderer<T> create(Context ctx);

    /**
     * Carries only the dispatcher, the models and the font, with no getter for the models;
     * Minecraft's also hands out the block, item and entity renderers.
     */
    class Context {
        private final BlockEntityRenderDispatcher dispatcher;
        private final EntityModelSet models;
        private final Font font;

        public Context(BlockEntityRenderDispatcher dispatcher, EntityModelSet models, Font font) {
            this.dispatcher = dispatcher;
            this.models = models;
            this.font = font;
        }

        public static Context of(Minecraft mc) { return new Context(mc.getBlockEntityRenderDispatcher(), mc.getEntityModels(), mc.font); }

        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return dispatcher; }
        public Font getFont() { return font; }
    }
}
