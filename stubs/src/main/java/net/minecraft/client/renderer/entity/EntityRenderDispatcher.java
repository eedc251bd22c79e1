// Stand-in for Minecraft (not served): draws entities with their renderers (nothing is drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public <E extends Entity> void render(E entity, double x, double y, double z, float yRot, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) { }
}
