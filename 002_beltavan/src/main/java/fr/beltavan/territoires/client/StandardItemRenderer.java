/*
 * Draws the standard item as a pole and a flag mesh, choosing the layout from the display context:
 * GUI, item frame and ground get a small still icon, and every other context gets a larger,
 * lowered, animated flag. The flag texture comes from FlagRenderer for whatever StandardItem.shown
 * reports for the stack, with white wool as the fallback. All transforms sit inside one push/pop
 * pair, so the caller's pose is left as it was.
 */
package fr.beltavan.territoires.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fr.beltavan.territoires.registry.StandardItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Rendu de l'étendard en item : hampe et drapeau. En main, le drapeau flotte ;
 * en icône (inventaire, cadre, sol), il reste au repos.
 */
public class StandardItemRenderer extends BlockEntityWithoutLevelRenderer {

    /** Rotation autour de Y appliquée hors première personne. */
    static final float FORWARD_DEG = 150f;

    public StandardItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack st, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buf, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        ResourceLocation tex = FlagRenderer.texture(StandardItem.shown(st));
        // FlagRenderer.texture may return null for the shown value, so a vanilla white wool
        // texture keeps the flag visible.
        if (tex == null) tex = ResourceLocation.withDefaultNamespace("textures/block/white_wool.png");
        // With no level loaded the tick count starts at 0, so the animation time is then only the
        // partial tick; otherwise it is game ticks plus the fraction of the current tick.
        float time = (mc.level == null ? 0L : mc.level.getGameTime()) + mc.getTimer().getGameTimeDeltaPartialTick(false);

        boolean icon = ctx == ItemDisplayContext.GUI || ctx == ItemDisplayContext.FIXED
                || ctx == ItemDisplayContext.GROUND;

        pose.pushPose();
        // Moves the origin to the centre of the item's unit cube on X and Z; both branches work
        // from this point.
        pose.translate(0.5, 0, 0.5);
        if (icon) {
            // icône : hampe réduite, drapeau au repos
            pose.translate(-0.3, 0.05, 0.0);
            // Uniform 0.3 scale, so the pole height of 3 passed below ends up 0.9 units tall.
            pose.scale(0.3f, 0.3f, 0.3f);
            FlagRenderer.standardPole(pose, buf, 3f, light);
            // The icon passes a time of 0 and false where the held branch passes the running time
            // and true, which keeps the icon flag still.
            FlagRenderer.mesh(buf.getBuffer(RenderType.entityCutoutNoCull(tex)), pose,
                    0.06f, 3f, 2.0f, 1.33f, 0f, false, 0xFFFFFF, light);
        } else {
            // en main : hampe abaissée, drapeau animé
            pose.translate(0.0, -0.9, 0.0);
            // Only the two first-person hand contexts skip the Y rotation; third person and any
            // other non-icon context turn the pole by FORWARD_DEG.
            boolean firstPerson = ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            if (!firstPerson) pose.mulPose(Axis.YP.rotationDegrees(FORWARD_DEG));
            FlagRenderer.standardPole(pose, buf, 3.2f, light);
            // Same mesh call as the icon but with a taller pole (3.2), a smaller flag (1.2 by 0.8)
            // and the live time, so this flag moves.
            FlagRenderer.mesh(buf.getBuffer(RenderType.entityCutoutNoCull(tex)), pose,
                    0.06f, 3.2f, 1.2f, 0.8f, time, true, 0xFFFFFF, light);
        }
        // Pairs with the push above so later items render in the caller's pose.
        pose.popPose();
    }
}
