/*
 * Draws the garage terminal block entity from the "borne_garage" model held by DoorModels. It
 * bakes the model's parts once per block entity into a cached Baked object and replays that bake
 * on each frame. The model frame's axes come from the block's FACING, with origin -0.5 so the
 * model is centred. The pose is then moved +0.5 to the block centre. Cache entries are keyed
 * weakly by the block entity, so an entry can be collected once nothing else holds that entity.
 */
package fr.beltavan.territoires.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.beltavan.territoires.garage.GarageTerminalBlock;
import fr.beltavan.territoires.garage.GarageTerminalBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;

public class TerminalRenderer implements BlockEntityRenderer<GarageTerminalBlockEntity> {
    /**
     * The renderer context is not used; all data comes from DoorModels and the block entity.
     */
    public TerminalRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** Le terminal est statique : un seul bake mis en cache par BE, valable tant que l'orientation ne change pas. */
    private static final Map<GarageTerminalBlockEntity, DoorModels.Baked> BAKED = new WeakHashMap<>();

    @Override
    public void render(GarageTerminalBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buf, int light, int overlay) {
        DoorModels.Model m = DoorModels.get("borne_garage");
        // With an empty model nothing is drawn and no cache entry is created.
        if (m.parts().isEmpty()) return;
        Direction facing = be.getBlockState().getValue(GarageTerminalBlock.FACING);
        // Example: facing NORTH gives r = WEST (step -1, 0) and d = SOUTH (step 0, 1), so the
        // model's right axis points west and its depth axis points south.
        Direction r = facing.getCounterClockWise(), d = facing.getOpposite();
        // repère centré sur le bloc
        DoorModels.Frame f = new DoorModels.Frame(r.getStepX(), r.getStepZ(), d.getStepX(), d.getStepZ(),
                -0.5f, -0.5f, 0f);
        DoorModels.Baked baked = BAKED.computeIfAbsent(be, k -> new DoorModels.Baked());
        // A bake is redone only when valid() rejects the current model, offset 0 or facing; begin
        // resets the cached data before every part is baked again.
        if (!baked.valid(m, 0f, facing)) {
            baked.begin(m, 0f, facing);
            for (DoorModels.Part p : m.parts().values())
                DoorModels.bake(p, m.mats(), f, 0f, 0f, be.getBlockPos(), baked);
        }
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Baked geometry is sampled from the block atlas, drawn as cutout.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        DoorModels.emit(baked, pose.last(), vc, light);
        pose.popPose();
    }
}
