// Stand-in for Superb Warfare (not served): the BLU-43 mine as an item: used on a block, it lays the mine on that face,
// the player who laid it its owner.
package com.atsuishio.superbwarfare.item;

import com.atsuishio.superbwarfare.entity.projectile.Blu43Entity;
import com.atsuishio.superbwarfare.init.SbwContent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Blu43Item extends Item {
    public Blu43Item(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        if (level.isClientSide() || ctx.getPlayer() == null) return InteractionResult.SUCCESS;
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        Blu43Entity mine = new Blu43Entity(SbwContent.BLU_43, level);
        mine.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, ctx.getPlayer().getYRot(), 0);
        mine.setOwnerUUID(ctx.getPlayer().getUUID());
        level.addFreshEntity(mine);
        ctx.getItemInHand().consume(1, ctx.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
