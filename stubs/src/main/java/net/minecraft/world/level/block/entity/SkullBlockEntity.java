// Stand-in for Minecraft (not served): the block entity of a head: whose head it is.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {

    private ResolvableProfile owner;

    public SkullBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SKULL, pos, state); }

    /**
     * Unlike Minecraft's, this stub never saves or loads the owner.
     */
    public void setOwner(ResolvableProfile p) {
        owner = p;
        setChanged();
    }
}
